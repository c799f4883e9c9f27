/*
 * Builds tab indicator views from one inflated layout, filling its label text view and icon image
 * view from strings, drawables or resource IDs. Every overload starts from the bare inflated view
 * and makes visible only the parts it fills. The combined overloads reuse the label-only variants
 * before adding the icon.
 */
package de.zalvovo.app.miratec.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.zalvovo.app.miratec.R;

public class CustomTabHelper {

	public static View createTabIndicator(Context ctx, CharSequence label) {
		View view = createTabIndicator(ctx);
		TextView text = (TextView) view.findViewById(android.R.id.text1);
		text.setVisibility(View.VISIBLE);
		text.setText(label);
		return view;
	}
	
	public static View createTabIndicator(Context ctx, CharSequence label, int drawableResId) {
		View view = createTabIndicator(ctx, label);
		ImageView img = (ImageView) view.findViewById(android.R.id.icon);
		img.setImageResource(drawableResId);
		img.setVisibility(View.VISIBLE);
		return view;
	}
	
	public static View createTabIndicator(Context ctx, CharSequence label, Drawable drawable) {
		View view = createTabIndicator(ctx, label);
		ImageView img = (ImageView) view.findViewById(android.R.id.icon);
		img.setImageDrawable(drawable);
		img.setVisibility(View.VISIBLE);
		return view;
	}
	
	public static View createTabIndicator(Context ctx, Drawable drawable) {
		View view = createTabIndicator(ctx);
		ImageView img = (ImageView) view.findViewById(android.R.id.icon);
		img.setImageDrawable(drawable);
		img.setVisibility(View.VISIBLE);
		return view;
	}
	
	public static View createTabIndicator(Context ctx) {
		// With a null parent, the view comes back unattached, ready to be handed to a tab host,
		// and layout parameters on the layout's root element are not applied.
		return LayoutInflater.from(ctx).inflate(R.layout.custom_tab_layout, null);
	}

	/**
	 * isResText decides what resId names. True puts a string resource into the label, and false
	 * puts a drawable resource into the icon and leaves the label as inflated.
	 */
	public static View createTabIndicator(Context ctx, int resId, boolean isResText) {
		View view = createTabIndicator(ctx);
		if (isResText) {
			TextView text = (TextView) view.findViewById(android.R.id.text1);
			text.setVisibility(View.VISIBLE);
			text.setText(resId);
		} else {
			ImageView img = (ImageView) view.findViewById(android.R.id.icon);
			img.setImageResource(resId);
			img.setVisibility(View.VISIBLE);
		}
		return view;
	}
	
	public static View createTabIndicator(Context ctx, int labelResId, int drawableResId) {
		View view = createTabIndicator(ctx, labelResId, true);
		ImageView img = (ImageView) view.findViewById(android.R.id.icon);
		img.setImageResource(drawableResId);
		img.setVisibility(View.VISIBLE);
		return view;
	}
	
}
