/*
 * Stand-in for the madvertise SDK's MadView (ad services are not rebuilt): it never has an ad, so
 * it reports onLoaded(false) on the main thread once a listener is set.
 */
package de.madvertise.android.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MadView extends FrameLayout {

    public interface MadViewCallbackListener {
        void onLoaded(boolean succeed, MadView view);
    }

    public MadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMadViewCallbackListener(final MadViewCallbackListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onLoaded(false, MadView.this);
            }
        });
    }
}
