/*
 * A CursorAdapter that inflates one row layout in newView and, in bindView, fills the row's
 * CommentText view from the own-comment column of the current cursor row.
 */
package de.zalvovo.app.miratec.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import de.zalvovo.app.miratec.R;
import de.zalvovo.app.miratec.storage.Tables;

/**
 * Shows the user's own comment on a meal under its label. The cursor has a row only when there is
 * a comment.
 */
public class MealCommentAdapter extends CursorAdapter {

	public MealCommentAdapter(Context context, Cursor c) {
		// true turns on auto-requery, so a new comment shows at once.
		super(context, c, true);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView commentText = (TextView) view.findViewById(R.id.CommentText);
		// The column is looked up by name on each bind, so the cursor's column order does not
		// matter.
		commentText.setText(cursor.getString(cursor.getColumnIndex(Tables.MEAL_COL_OWN_COMMENT.getName())));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// attachToRoot is false because the list adds the row itself; the parent is still passed
		// so the row gets its layout parameters.
		return LayoutInflater.from(context).inflate(R.layout.meal_info_own_comment_item, parent, false);
	}

}
