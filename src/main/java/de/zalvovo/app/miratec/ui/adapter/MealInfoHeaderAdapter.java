/*
 * Binds one meal cursor row to a header that shows the name, the category, a short date in the
 * device's locale, and the average rating with its count. The date is parsed with the app's
 * database date format and formatted again for display. The rating bar and the count label are
 * shown or hidden together, depending on whether the average column is null.
 */
package de.zalvovo.app.miratec.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import de.zalvovo.app.miratec.MiraTec;
import de.zalvovo.app.miratec.R;
import de.zalvovo.app.miratec.storage.Tables;
import de.zalvovo.app.miratec.utils.ViewHolder;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MealInfoHeaderAdapter extends CursorAdapter {
	
	/**
	 * Short date style for the default locale, taken once when the class loads and shared by all
	 * instances.
	 */
	private static final DateFormat DATE_FORMAT = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
	
	private static final String TAG = MealInfoHeaderAdapter.class.getCanonicalName();
	
	public MealInfoHeaderAdapter(Context context, Cursor c) {
		// True turns on CursorAdapter's automatic requery on content changes.
		super(context, c, true);
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView nameView = ViewHolder.getTextView(view, R.id.MealName);
		TextView categoryView = ViewHolder.getTextView(view, R.id.MealCategory);
		TextView dateView = ViewHolder.getTextView(view, R.id.MealDate);
		RatingBar ratingBar = ViewHolder.getRatingBar(view, R.id.MealRating);
		TextView ratingCount = ViewHolder.getTextView(view, R.id.MealRatingCount);
		
		nameView.setText(cursor.getString(cursor.getColumnIndex(Tables.MEAL_COL_NAME.getName())));
		categoryView.setText(cursor.getString(cursor.getColumnIndex(Tables.MEAL_COL_TYPE.getName())));
		String dateString = cursor.getString(cursor.getColumnIndex(Tables.MEAL_COL_DATE.getName()));
		// A null date, or a parse failure (which is logged), leaves the date view with whatever
		// text it already holds.
		if (dateString != null) {
			try {
				Date date = MiraTec.DB_DATE_FORMAT.parse(dateString);
				dateView.setText(DATE_FORMAT.format(date));
			} catch (ParseException e) {
				Log.e(TAG, "Could not parse meal date \"" + dateString + "\"", e);
			}
		}
		
		int ratingCol = cursor.getColumnIndex(Tables.MEAL_COL_AVERAGE_RATING.getName());
		// A null average means the meal has no rating, so the bar and the count are both hidden.
		if (cursor.isNull(ratingCol)) {
			ratingBar.setVisibility(View.GONE);
			ratingCount.setVisibility(View.GONE);
		} else {
			ratingBar.setVisibility(View.VISIBLE);
			ratingBar.setRating(cursor.getFloat(ratingCol));
			
			// The count column is read only when an average exists.
			int ratingCountCol = cursor.getColumnIndex(Tables.MEAL_COL_NUMBER_OF_RATINGS.getName());
			
			ratingCount.setVisibility(View.VISIBLE);
			int ratings = cursor.getInt(ratingCountCol);
			// expandTemplate replaces ^1 in the string resource with the count, so a template "^1
			// ratings" with 12 gives "12 ratings".
			ratingCount.setText(
				TextUtils.expandTemplate(
					context.getText(R.string.meal_info_rating_count_template),
					Integer.toString(ratings)
				)
			);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.meal_info_general_item, parent, false);
		ViewHolder.put(view, R.id.MealName);
		ViewHolder.put(view, R.id.MealCategory);
		ViewHolder.put(view, R.id.MealDate);
		ViewHolder.put(view, R.id.MealRating);
		ViewHolder.put(view, R.id.MealRatingCount);
		
		return view;
	}

}
