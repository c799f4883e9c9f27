/*
 * A CursorAdapter whose newView inflates the rating row and whose bindView sets the RatingBar from
 * the own-rating column of the current cursor row.
 */
package de.zalvovo.app.miratec.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.RatingBar;

import de.zalvovo.app.miratec.R;
import de.zalvovo.app.miratec.storage.Tables;

/**
 * Shows the user's own rating of a meal as stars, all empty while there is none.
 */
public class MealRatingAdapter extends CursorAdapter {

	public MealRatingAdapter(Context context, Cursor meal) {
		// true turns on auto-requery, so a new rating shows at once.
		super(context, meal, true);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		RatingBar ratingBar = (RatingBar) view.findViewById(R.id.MealRating);
		int ratingCol = cursor.getColumnIndex(Tables.MEAL_COL_OWN_RATING.getName());
		// A NULL rating shows as 0 stars; a stored 4 shows as 4 stars.
		ratingBar.setRating(cursor.isNull(ratingCol) ? 0 : cursor.getInt(ratingCol));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflated with attachToRoot false, because the list view attaches the rows itself.
		return LayoutInflater.from(context).inflate(R.layout.meal_info_own_rating_item, parent, false);
	}

}
