/*
 * Shows one row per state from the mensas/states query and switches between the list and a message
 * according to the cursor's row count. A content observer on the mensas URI requeries that cursor
 * and updates the message on any change; it is registered in onCreate and removed in onDestroy. A
 * click opens the city selection for that state, and under ACTION_PICK a successful result is
 * passed up the parent chain.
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

/**
 * Lists the states that have mensas, with a message while there are none. Picking a state opens
 * its cities; under ACTION_PICK the picked mensa is handed on to the outermost activity.
 */
public class MensaStateSelectionActivity extends ListActivity {

	private Uri statesUri;
	private Cursor cursor;
	private TextView noMensasMessage;
	private ContentObserver mensasObserver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_with_message_layout);

		Uri mensasUri = MiraTec.getContentProviderUri(this).buildUpon().appendPath("mensas").build();
		statesUri = mensasUri.buildUpon().appendPath("states").build();

		noMensasMessage = (TextView) findViewById(android.R.id.text1);
		noMensasMessage.setText(R.string.mensa_state_list_no_mensas_message);

		// managedQuery ties the cursor to this activity's life cycle.
		cursor = managedQuery(statesUri, null, null, null, null);
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor,
				new String[] { Tables.MENSA_COL_STATE.getName() }, new int[] { android.R.id.text1 }));

		// The states are grouped from the mensas, so a change of any mensa refreshes them.
		mensasObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				cursor.requery();
				updateMessage();
			}
		};
		// true also reports changes to descendant URIs, so a change under mensas/42 reaches this
		// observer. The Handler was made on the main thread, so onChange runs there.
		getContentResolver().registerContentObserver(mensasUri, true, mensasObserver);
		updateMessage();
	}

	private void updateMessage() {
		boolean empty = cursor.getCount() == 0;
		noMensasMessage.setVisibility(empty ? View.VISIBLE : View.GONE);
		getListView().setVisibility(empty ? View.GONE : View.VISIBLE);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		cursor.moveToPosition(position);
		String state = cursor.getString(cursor.getColumnIndex(Tables.MENSA_COL_STATE.getName()));
		Intent intent = new Intent(this, MiraTec.getActivityClass(this, R.string.activity_mensa_city_selection));
		// The state name becomes one more path segment: the state Bayern gives
		// mensas/states/Bayern.
		intent.setData(statesUri.buildUpon().appendPath(state).build());
		if (Intent.ACTION_PICK.equals(getIntent().getAction())) {
			intent.setAction(Intent.ACTION_PICK);
			startActivityForResult(intent, 1);
		} else {
			startActivity(intent);
		}
	}

	@Override
	protected void onDestroy() {
		getContentResolver().unregisterContentObserver(mensasObserver);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result, such as a cancelled city selection, leaves the user on this list.
		if (resultCode == Activity.RESULT_OK) {
			Activity target = this;
			// Inside the selection tabs this list is a child activity. Climbing to the topmost
			// parent makes the whole tabbed screen return the pick and close.
			while (target.getParent() != null) {
				target = target.getParent();
			}
			target.setResult(resultCode, data);
			target.finish();
		}
	}
}
