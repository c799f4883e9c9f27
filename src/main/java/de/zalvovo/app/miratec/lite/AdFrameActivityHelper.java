/*
 * Wraps an activity's content in the ad_main frame and fills its ad container with a Madvertise
 * banner, falling back to an AdMob banner when Madvertise reports no ad. createContentView puts
 * the content into content_container and adds a hidden MadView. The MadView's onLoaded callback
 * then shows it, or creates or reloads the AdMob view, whose listener callbacks show or hide that
 * view. Both ad views live in the shared adContainer, and the callbacks synchronize on the helper
 * so their visibility changes do not interleave.
 */
package de.zalvovo.app.miratec.lite;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import de.madvertise.android.sdk.MadView;
import de.zalvovo.app.miratec.R;

public class AdFrameActivityHelper implements AdListener, MadView.MadViewCallbackListener {

    private static final String TAG = AdFrameActivityHelper.class.getSimpleName();

    private Activity activity;

    private ViewGroup adContainer;
    private AdView admobView;
    private MadView madView;

    public AdFrameActivityHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Inflating with a null parent drops the content layout's own root layout parameters.
     * adContainer is replaced on each call, but the MadView is created only once and stays in the
     * container of the first frame.
     */
    public View createContentView(int layoutResID) {
        LayoutInflater inflater = activity.getLayoutInflater();
        ViewGroup frame = (ViewGroup) inflater.inflate(R.layout.ad_main, null);
        adContainer = (ViewGroup) frame.findViewById(R.id.ad_container);
        ViewGroup content = (ViewGroup) frame.findViewById(R.id.content_container);
        content.addView(inflater.inflate(layoutResID, null));
        initAd();
        return frame;
    }

    public View createContentView(View view) {
        ViewGroup frame = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.ad_main, null);
        adContainer = (ViewGroup) frame.findViewById(R.id.ad_container);
        ViewGroup contentContainer = (ViewGroup) frame.findViewById(R.id.content_container);
        contentContainer.addView(view);
        initAd();
        return frame;
    }

    private void initAd() {
        createMadView();
        // The container is shown at once, while the MadView inside it stays hidden until onLoaded
        // reports success.
        adContainer.setVisibility(View.VISIBLE);
    }

    private void createMadView() {
        if (madView == null) {
            madView = (MadView) activity.getLayoutInflater().inflate(R.layout.madvertise, null);
            madView.setMadViewCallbackListener(this);
            madView.setVisibility(View.GONE);
            adContainer.addView(madView);
        }
    }

    @Override
    public void onDismissScreen(Ad ad) {
        // Do nothing
    }

    @Override
    public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode code) {
        synchronized (this) {
            // admobView is set here because only createAdmobView registers this helper as the
            // AdMob listener.
            admobView.setVisibility(View.GONE);
            Log.d(TAG, "No Admob Ad available");
        }
    }

    @Override
    public void onLeaveApplication(Ad ad) {
        // Do nothing
    }

    @Override
    public void onLoaded(boolean succeed, MadView view) {
        synchronized (this) {
            // On a successful Madvertise load, an AdMob view that already exists is hidden and
            // stopped, giving Madvertise priority.
            if (succeed) {
                Log.d(TAG, "Received Madvertise Ad");
                view.setVisibility(View.VISIBLE);
                if (admobView != null) {
                    admobView.setVisibility(View.GONE);
                    admobView.stopLoading();
                }
            } else {
                Log.d(TAG, "No Madvertise Ad available");
                view.setVisibility(View.GONE);
                // show admob view
                createAdmobView();
            }
        }
    }

    /**
     * The AdMob view is created only once, but each call issues a new request, so every failed
     * Madvertise load triggers another AdMob request.
     */
    private void createAdmobView() {
        if (admobView == null) {
            admobView = (AdView) activity.getLayoutInflater().inflate(R.layout.admob, null);
            admobView.setVisibility(View.GONE);
            admobView.setAdListener(this);
            adContainer.addView(admobView);
        }
        admobView.loadAd(new AdRequest());
    }

    @Override
    public void onPresentScreen(Ad ad) {
        // Do nothing
    }

    @Override
    public void onReceiveAd(Ad ad) {
        Log.d(TAG, "Received Admob Ad");
        synchronized (this) {
            // An AdMob ad is shown only while the MadView is not visible, so a Madvertise ad that
            // is already showing keeps its place.
            if (madView.getVisibility() != View.VISIBLE) {
                admobView.setVisibility(View.VISIBLE);
            }
        }
    }

}
