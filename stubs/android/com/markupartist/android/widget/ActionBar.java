/*
 * Stand-in for the markupartist ActionBar widget, which no registry serves: a row with a home
 * button, a title and action buttons. Only the members the app calls.
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActionBar extends LinearLayout {

    public interface Action {
        int getDrawable();

        void performAction(View view);
    }

    private final ImageView home;
    private final TextView title;

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0x22, 0x44, 0x66));
        home = new ImageView(context);
        home.setVisibility(GONE);
        addView(home);
        title = new TextView(context);
        title.setTextColor(Color.WHITE);
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setTitle(CharSequence text) {
        title.setText(text);
    }

    public void setHomeAction(Action action) {
        bind(home, action);
        home.setVisibility(VISIBLE);
    }

    public ImageView addAction(Action action) {
        ImageView view = new ImageView(getContext());
        bind(view, action);
        addView(view);
        return view;
    }

    private static void bind(ImageView view, final Action action) {
        view.setImageResource(action.getDrawable());
        view.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                action.performAction(v);
            }
        });
    }
}
