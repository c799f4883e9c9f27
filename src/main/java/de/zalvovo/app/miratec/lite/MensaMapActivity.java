/*
 * Subclass of the ui MensaMapActivity in which each setContentView call is redirected through
 * AdFrameActivityHelper. The parent is handed the frame holding both an ad container and the
 * content.
 */
package de.zalvovo.app.miratec.lite;

import android.view.View;
import android.view.ViewGroup;

public class MensaMapActivity extends de.zalvovo.app.miratec.ui.MensaMapActivity {

    private AdFrameActivityHelper adHelper = new AdFrameActivityHelper(this);

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(adHelper.createContentView(layoutResID));
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(adHelper.createContentView(view));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // The supplied layout params lay out the wrapper frame; the content view goes into the
        // container without them.
        super.setContentView(adHelper.createContentView(view), params);
    }

}
