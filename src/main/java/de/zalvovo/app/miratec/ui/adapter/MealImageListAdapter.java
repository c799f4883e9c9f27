/*
 * Binds each meal-photo cursor row to a gallery item that shows the picture and a relative date. A
 * thumbnail blob stored in the row is decoded on the spot. When there is none, or it cannot be
 * decoded, a progress bar shows while a fetch for the full photo is queued on a background
 * fetcher. The fetcher is started in the constructor and must be stopped through onDestroy. The
 * row's image tag records which photo it waits for, so a late result is applied only if the row
 * was not rebound in the meantime.
 */
package de.zalvovo.app.miratec.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.zalvovo.app.miratec.MiraTec;
import de.zalvovo.app.miratec.R;
import de.zalvovo.app.miratec.storage.Tables;
import de.zalvovo.app.miratec.utils.ConcurrentFetcher;
import de.zalvovo.app.miratec.utils.MealPhotoFetchSpec;
import de.zalvovo.app.miratec.utils.RelativeDateFormat;
import de.zalvovo.app.miratec.utils.ViewHolder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MealImageListAdapter extends CursorAdapter {
	
	private RelativeDateFormat dateFormat;
	
	/**
	 * Lives as long as the adapter, and every bind without a usable thumbnail enqueues into it.
	 */
	private ConcurrentFetcher<MealPhotoFetchSpec, MealPhotoFetchSpec.Result> photoFetcher;
	
	public MealImageListAdapter(Context context, Cursor mealPhotosCursor) {
		// Passing true asks CursorAdapter to requery its cursor when the content changes.
		super(context, mealPhotosCursor, true);
		
		photoFetcher = new ConcurrentFetcher<MealPhotoFetchSpec, MealPhotoFetchSpec.Result>(context, 3);
		photoFetcher.start();
		
		SimpleDateFormat dateFormat = new SimpleDateFormat(context.getString(R.string.meal_photo_date_format));
		SimpleDateFormat timeFormat = new SimpleDateFormat(context.getString(R.string.meal_photo_time_format));
		
		this.dateFormat = new RelativeDateFormat(context, dateFormat, timeFormat);
	}
	
	/**
	 * Stops the background fetcher; the owning screen calls this when it is torn down so no more
	 * fetches run.
	 */
	public void onDestroy() {
		if (photoFetcher != null) {
			photoFetcher.stop();
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.meal_info_gallery_item, parent, false);
		// Registers the three child views with ViewHolder, whose getters bindView then uses on new
		// and recycled rows alike.
		ViewHolder.put(view, R.id.MealPhotoItem);
		ViewHolder.put(view, R.id.progress);
		ViewHolder.put(view, R.id.MealPhotoDate);
		
		return view;
	}
	
	@Override
	public void bindView(final View view, final Context context, Cursor cursor) {
		final ImageView image = ViewHolder.getImageView(view, R.id.MealPhotoItem);
		final ProgressBar progress = ViewHolder.getProgressBar(view, R.id.progress);
		TextView dateView = ViewHolder.getTextView(view, R.id.MealPhotoDate);
		
		int thumbnailCol = cursor.getColumnIndex(Tables.USER_PHOTO_COL_THUMBNAIL.getName());
		Bitmap bmp = null;
		// A null thumbnail leaves bmp null, which sends the row down the fetch path below.
		if (!cursor.isNull(thumbnailCol)) {
			byte[] data = cursor.getBlob(thumbnailCol);
			
			// decodeByteArray returns null for data it cannot decode, and running out of memory is
			// caught, so both cases fall through to fetching the full photo.
			try {
				bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
			} catch (OutOfMemoryError e) {
				System.gc();
			}
		}
		
		String dateString = cursor.getString(cursor.getColumnIndex(Tables.USER_PHOTO_COL_DATE_TIME.getName()));
		Date date = null;
		// An unparsable date is ignored and leaves the date text empty.
		try {
			date = MiraTec.DB_DATE_TIME_FORMAT.parse(dateString);
		} catch (ParseException e) { }
		if (date != null) {
			dateView.setText(dateFormat.format(date, true));
		} else {
			dateView.setText("");
		}
		
		// A row hidden for a photo that failed to load is shown again for the next one.
		view.setVisibility(View.VISIBLE);
		if (bmp != null) {
			// Clearing the tag makes a fetch still pending for this recycled row's previous photo
			// drop its result.
			image.setTag(null);
			progress.setVisibility(View.GONE);
			image.setVisibility(View.VISIBLE);
			image.setImageBitmap(bmp);
			adjustImageSize(bmp, image);
		} else {
			progress.setVisibility(View.VISIBLE);
			image.setVisibility(View.GONE);
			
			int idCol = cursor.getColumnIndex(Tables.USER_PHOTO_COL_ID.getName());
			
			String photoId = cursor.getString(idCol);
			
			// The fetch target is the content provider URI ending in photos/<photo id>.
			final Uri photoUri = MiraTec.getContentProviderUri(context).buildUpon().appendPath("photos").appendPath(photoId).build();
			
			// The tag is the row's claim on this photo; onPostExecute compares against it before
			// touching the views.
			image.setTag(photoUri);
			MealPhotoFetchSpec photoFetcherUnit = new MealPhotoFetchSpec(photoUri, true, false, false, null) {
				@Override
				protected void onPostExecute(Result result) {
					// A recycled row that now shows another photo keeps it.
					if (!photoUri.equals(image.getTag())) return;
					if (result.bitmap == null) {
						// With no bitmap the whole row is hidden.
						view.setVisibility(View.GONE);
					} else {
						progress.setVisibility(View.GONE);
						image.setVisibility(View.VISIBLE);
						image.setImageBitmap(result.bitmap);
						adjustImageSize(result.bitmap, image);
					}
				}
			};
			
			progress.setVisibility(View.VISIBLE);
			
			photoFetcher.enqueue(photoFetcherUnit);
		}
		
	}
	
	/**
	 * Sets the image height from its layout width so the view keeps the bitmap's aspect ratio. For
	 * example, a 400x300 bitmap gives a ratio of 1.333, and a width of 200 gives a height of 150.
	 * The layout width must be a fixed pixel size, because it is divided directly.
	 */
	private void adjustImageSize(Bitmap bmp, ImageView image) {
		// Resize image to keep ratio
		float imageRatio = (float) bmp.getWidth() / bmp.getHeight();
		ViewGroup.LayoutParams params = image.getLayoutParams();
		params.height = Math.round(params.width / imageRatio);
		image.setLayoutParams(params);
	}

}
