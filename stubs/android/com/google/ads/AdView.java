/*
 * Stand-in for the AdMob SDK's AdView (ad services are not rebuilt): it never has an ad, so each
 * loadAd answers "no fill" through the listener.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {

    private AdListener listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        if (listener != null) {
            // The listener is called synchronously inside loadAd, whereas the SDK reports the
            // failure later, after its request.
            listener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
        }
    }

    public void stopLoading() {
    }
}
