/*
 * Keeps looked-up child views and arbitrary objects in a ViewHolder stored as a view's tag, so
 * later lookups by resource id or key skip findViewById. from creates the holder on first use, and
 * put must come before the matching get, which otherwise returns null.
 */
package de.zalvovo.app.miratec.utils;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.HashMap;

public class ViewHolder {
    private HashMap<String, Object> objects = new HashMap<String, Object>();
    private HashMap<Integer, View> views = new HashMap<Integer, View>();

    private ViewHolder() {
    }

    private static ViewHolder from(View v) {
        Object tag = v.getTag();
        // Any tag that is not a ViewHolder is replaced, so a tag set elsewhere is lost.
        if (tag == null || !(tag instanceof ViewHolder)) {
            tag = new ViewHolder();
            v.setTag(tag);
        }
        return (ViewHolder) tag;
    }

    public static View put(View v, int resId) {
        // Returns the view previously stored for this id, as HashMap.put does, not the one just
        // found.
        return from(v).views.put(resId, v.findViewById(resId));
    }
    
    public static Object put(View v, String key, Object value) {
        return from(v).objects.put(key, value);
    }

    public static Object getObject(View v, String key) {
        return from(v).objects.get(key);
    }

    public static View getView(View v, int resId) {
        return from(v).views.get(resId);
    }
    
    /**
     * The typed getters cast the cached view and throw ClassCastException if the id holds another
     * widget type.
     */
    public static RatingBar getRatingBar(View v, int resId) {
        return (RatingBar) getView(v, resId);
    }
    
    public static TextView getTextView(View v, int resId) {
        return (TextView) getView(v, resId);
    }
    
    public static ImageView getImageView(View v, int resId) {
        return (ImageView) getView(v, resId);
    }
    
    public static ProgressBar getProgressBar(View v, int resId) {
        return (ProgressBar) getView(v, resId);
    }
    
    public static CheckBox getCheckBox(View v, int resId) {
        return (CheckBox) getView(v, resId);
    }

}
