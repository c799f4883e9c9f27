/*
 * Builds three tabs, each an intent to another activity, and then waits for the mensa sync to end.
 * onCreate registers the sync-stopped receiver before it checks the stored mensas and before it
 * starts SyncService, so a stop broadcast cannot arrive unheard. The receiver and onDestroy share
 * progressDialog, which is non-null only while the dialog shows.
 */
package de.zalvovo.app.miratec.ui;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.TabHost;

import com.markupartist.android.widget.ActionBar;

import de.zalvovo.app.miratec.MiraTec;
import de.zalvovo.app.miratec.R;
import de.zalvovo.app.miratec.service.SyncService;
import de.zalvovo.app.miratec.utils.CustomTabHelper;

/**
 * Offers the ways to choose a mensa as tabs: by state, on the map and from the favourites. Each
 * tab gets this activity's action, so a pick reaches the lists. Opening it syncs the mensa list;
 * while no mensa is stored a progress dialog waits for that sync.
 */
public class MensaSelectionOptionsActivity extends TabActivity {

	private ProgressDialog progressDialog;

	private BroadcastReceiver syncStoppedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mensa_selection_options);

		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle(getTitle());

		TabHost tabHost = getTabHost();
		addTab(tabHost, "states", R.string.mensa_selection_tab_state_list, R.drawable.folder,
				MiraTec.getActivityClass(this, R.string.activity_mensa_state_selection));
		addTab(tabHost, "map", R.string.mensa_selection_tab_map, R.drawable.globe,
				MiraTec.getActivityClass(this, R.string.activity_mensa_map));
		addTab(tabHost, "favourites", R.string.mensa_selection_tab_favourites, R.drawable.heart,
				FavouriteMensasActivity.class);

		IntentFilter filter = new IntentFilter(SyncService.ACTION_SYNC_STOPPED);
		// A filter with a data scheme matches only intents whose data has that scheme, so the stop
		// broadcast must carry a content URI to reach the receiver.
		filter.addDataScheme("content");
		registerReceiver(syncStoppedReceiver, filter);

		Cursor mensas = getContentResolver().query(
				MiraTec.getContentProviderUri(this).buildUpon().appendPath("mensas").build(), null,
				null, null, null);
		try {
			// Only an empty mensa table shows the dialog. It is indeterminate and cancelable, so
			// the back key dismisses it without stopping the sync.
			if (mensas.getCount() == 0) {
				progressDialog = ProgressDialog.show(this, getText(R.string.loading_mensas_title),
						getText(R.string.loading_mensas_message), true, true);
			}
		} finally {
			mensas.close();
		}

		// The sync starts on every creation, even when mensas are already stored.
		Intent sync = new Intent(this, SyncService.class);
		sync.setAction(SyncService.ACTION_SYNC_MENSAS);
		startService(sync);
	}

	private void addTab(TabHost tabHost, String tag, int labelResId, int iconResId, Class<?> activity) {
		Intent intent = new Intent(this, activity);
		// Copying this activity's action, such as ACTION_PICK, tells each tab's activity that it
		// is being used to pick.
		intent.setAction(getIntent().getAction());
		tabHost.addTab(tabHost.newTabSpec(tag)
				.setIndicator(CustomTabHelper.createTabIndicator(this, labelResId, iconResId))
				.setContent(intent));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(syncStoppedReceiver);
		// A dialog still showing when its activity is destroyed leaks its window, so it is
		// dismissed here.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
}
