/*
 * Lists the mensas whose favourite column equals 1, sorted by city and then name, from a cursor
 * managed by the activity. The screen shows either the list or a "no favourites" message,
 * depending on whether that cursor is empty. A content observer requeries the cursor on every
 * change and applies the same visibility rule used at startup. Clicking an item builds the mensa's
 * URI from its row id. Under a pick intent, that URI becomes the result of the outermost parent
 * activity, which then finishes; otherwise the meal menu activity is opened for it.
 */
package de.zalvovo.app.miratec.ui;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import de.zalvovo.app.miratec.MiraTec;
import de.zalvovo.app.miratec.R;
import de.zalvovo.app.miratec.storage.Tables;
import de.zalvovo.app.miratec.ui.adapter.SimpleMensaCursorAdapter;

public class FavouriteMensasActivity extends ListActivity {

	/**
	 * The handler is bound to the thread that creates the activity, and the content observer
	 * delivers onChange through it, so the view changes there run on that thread.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_with_message_layout);

		Uri mensasUri = MiraTec.getContentProviderUri(this).buildUpon()
				.appendPath("mensas").build();

		final TextView noMensasMessage = (TextView) findViewById(android.R.id.text1);
		noMensasMessage.setText(R.string.mensa_favourite_list_no_favourites_message);

		final Cursor cursor = managedQuery(mensasUri, null,
				Tables.MENSA_COL_FAVOURITE.getName() + "=1", null,
				Tables.MENSA_COL_CITY.getName() + ","
						+ Tables.MENSA_COL_NAME.getName());

		final SimpleCursorAdapter adapter = new SimpleMensaCursorAdapter(this,
				cursor, new SimpleMensaCursorAdapter.OnItemClickListener() {
					@Override
					public void onItemClick(long itemId) {
						// The adapter's callback supplies only the row id, and this class's
						// onListItemClick reads only id, so the list view and position 0 fill the
						// other arguments.
						onListItemClick(getListView(), getListView(), 0, itemId);
					}
				}, true);
		setListAdapter(adapter);

		cursor.registerContentObserver(new ContentObserver(mHandler) {
			@Override
			public void onChange(boolean selfChange) {
				// The rows are reloaded before counting; without requery, getCount would still
				// report the old result.
				cursor.requery();
				if (cursor.getCount() == 0) {
					noMensasMessage.setVisibility(View.VISIBLE);
					getListView().setVisibility(View.GONE);
				} else {
					noMensasMessage.setVisibility(View.GONE);
					getListView().setVisibility(View.VISIBLE);
				}
			}
		});

		// The same rule is applied once here, because the observer only reacts to later changes.
		if (cursor.getCount() == 0) {
			noMensasMessage.setVisibility(View.VISIBLE);
			getListView().setVisibility(View.GONE);
		} else {
			noMensasMessage.setVisibility(View.GONE);
			getListView().setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Uri mensaUri = MiraTec.getContentProviderUri(this).buildUpon()
				.appendPath("mensas").appendPath(Long.toString(id)).build();
		Intent intent = new Intent();
		intent.setData(mensaUri);
		if (Intent.ACTION_PICK.equals(getIntent().getAction())) {
			// When this list runs inside another activity, the result is set on the outermost one,
			// so it reaches whatever started that activity for a result.
			Activity resultTarget = getResultActivity();
			resultTarget.setResult(RESULT_OK, intent);
			resultTarget.finish();
		} else {
			intent.setClass(this, MiraTec.getActivityClass(this, R.string.activity_meal_menu));
			startActivity(intent);
		}
	}
	
	/**
	 * Follows getParent until it is null, so it returns this when the activity is not embedded.
	 */
	private Activity getResultActivity() {
		Activity target = this;
		while (target.getParent() != null) {
			target = target.getParent();
		}
		return target;
	}

}
