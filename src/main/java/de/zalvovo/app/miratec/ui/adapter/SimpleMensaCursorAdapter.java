/*
 * Lists mensas from a cursor, each row showing its name, its city and a favourite star checkbox.
 * Toggling the star writes the favourite flag back through the content provider in the background.
 * The context menu's add or remove entry simply flips the star, which takes the same write path. A
 * tap on a row passes the mensa id to the listener. The context menu can also open a map screen
 * for that single mensa, and a constructor flag can hide the star.
 */
package de.zalvovo.app.miratec.ui.adapter;

import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import de.zalvovo.app.miratec.MiraTec;
import de.zalvovo.app.miratec.R;
import de.zalvovo.app.miratec.storage.Tables;
import de.zalvovo.app.miratec.utils.ViewHolder;

public class SimpleMensaCursorAdapter extends SimpleCursorAdapter {
	
	public static interface OnItemClickListener {
		
		void onItemClick(long mensaId);
		
	}
	
	/**
	 * May be null, in which case row taps do nothing.
	 */
	private OnItemClickListener listener = null;
	private boolean hideStar = false;
	
	public SimpleMensaCursorAdapter(Context context, Cursor c, OnItemClickListener listener) {
		// The layout id is what super.newView inflates; this class's bindView sets the name and
		// city texts itself.
		super(
			context,
			R.layout.mensa_list_item,
			c,
			new String[] { Tables.MENSA_COL_NAME.getName(), Tables.MENSA_COL_CITY.getName() },
			new int[] { R.id.MensaName, R.id.MensaCity }
		);
		
		this.listener = listener;
	}
	
	public SimpleMensaCursorAdapter(Context context, Cursor c, OnItemClickListener listener, boolean hideStar) {
		this(context, c, listener);
		this.hideStar = hideStar;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = super.newView(context, cursor, parent);
		ViewHolder.put(v, R.id.MensaName);
		ViewHolder.put(v, R.id.MensaCity);
		ViewHolder.put(v, R.id.MensaFavourite);
		return v;
	}
	
	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		TextView nameView = ViewHolder.getTextView(view, R.id.MensaName);
		TextView cityView = ViewHolder.getTextView(view, R.id.MensaCity);
		final CheckBox favouriteView = ViewHolder.getCheckBox(view, R.id.MensaFavourite);
		
		// All rows share the flag, so hiding the star never needs to be undone for a recycled row.
		if (hideStar) {
			favouriteView.setVisibility(View.GONE);
		}
		
		// Any value above zero in the favourite column counts as a favourite.
		boolean isFavourite = cursor.getInt(cursor.getColumnIndex(Tables.MENSA_COL_FAVOURITE.getName())) > 0;
		final long id = cursor.getLong(cursor.getColumnIndex(Tables.MENSA_COL_ID.getName()));
		final String name = cursor.getString(cursor.getColumnIndex(Tables.MENSA_COL_NAME.getName()));
		String city = cursor.getString(cursor.getColumnIndex(Tables.MENSA_COL_CITY.getName()));
		nameView.setText(name);
		cityView.setText(city);
		
		// The old listener is detached before setChecked, so binding a recycled row does not fire
		// the previous row's listener and write its state to the wrong mensa.
		favouriteView.setOnCheckedChangeListener(null);
		favouriteView.setChecked(isFavourite);
		favouriteView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Fires on every checked change, including the flip made by the context menu, and
				// each one writes to the provider.
				changeFavourite(context, id, isChecked);
			}
		});
		
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onItemClick(id);
				}
			}
		});
		// Built again on each long press from the values captured for this row.
		view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(
				ContextMenu menu,
				View v,
				ContextMenu.ContextMenuInfo menuInfo
			) {
				MenuInflater inflater = new MenuInflater(context);
				inflater.inflate(R.menu.mensa_context_menu, menu);
				
				menu.setHeaderTitle(name);
				
				MenuItem favItem;
				// The star's current state decides whether the remove entry or the add entry is
				// made visible.
				if (favouriteView.isChecked())
					favItem = menu.findItem(R.id.remove_from_favourites);
				else
					favItem = menu.findItem(R.id.add_to_favourites);
				
				favItem.setVisible(true);
				
				favItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Flipping the star triggers its change listener, which does the actual
						// write.
						favouriteView.setChecked(!favouriteView.isChecked());
						return true;
					}
				});
				
				MenuItem showOnMap = menu.findItem(R.id.show_on_map);
				showOnMap.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						Uri mensaUri = MiraTec.getContentProviderUri(context).buildUpon()
							.appendPath("mensas").appendPath(Long.toString(id)).build();
						Intent intent = new Intent(context, MiraTec.getActivityClass(context,
							R.string.activity_mensa_map_single));
						intent.setData(mensaUri);
						intent.setAction(Intent.ACTION_VIEW);
						context.startActivity(intent);
						
						// Returning false leaves the click unconsumed, so normal menu handling
						// still runs after the activity is started.
						return false;
					}
				});
			}
		});
	}
	
	private void changeFavourite(Context ctx, long mensaId, boolean favourite) {
		// An empty subclass of the abstract handler, with no completion callbacks, so the update
		// runs in the background and its result is not observed.
		AsyncQueryHandler query = new AsyncQueryHandler(ctx.getContentResolver()) { };
		
		Uri mensaUri = MiraTec.getContentProviderUri(ctx).buildUpon()
			.appendPath("mensas").appendPath(Long.toString(mensaId)).build();
		
		ContentValues values = new ContentValues();
		// Stored as a boolean, while reads treat any value above zero as true.
		values.put(Tables.MENSA_COL_FAVOURITE.getName(), favourite);
		
		// Token 0, no cookie and no selection: the row is chosen by the mensa URI alone.
		query.startUpdate(0, null, mensaUri, values, null, null);
	}
	
}
