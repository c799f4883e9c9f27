/*
 * Shows one placeholder row only while the photo cursor is empty, so it can sit next to a photo
 * list and vanish once photos exist. The cursor's change notifications are forwarded, so the count
 * is read again whenever the photos change.
 */
package de.zalvovo.app.miratec.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.zalvovo.app.miratec.R;

public class NoPhotoAdapter extends BaseAdapter {
	
	private Cursor photoCursor;
	
	private View createPhotoView;
	
	public NoPhotoAdapter(Context ctx, Cursor photoCursor) {
		this.photoCursor = photoCursor;
		photoCursor.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
		
		// Inflated once without a parent, so the root's layout parameters from the XML are not
		// applied.
		createPhotoView = LayoutInflater.from(ctx).inflate(R.layout.meal_info_no_photos_item, null);
	}

	@Override
	public int getCount() {
		// The count is 1 when the cursor is empty and 0 otherwise.
		return photoCursor.getCount() > 0 ? 0 : 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The same view is returned every time, and convertView is ignored.
		return createPhotoView;
	}

}
