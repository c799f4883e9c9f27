/*
 * onFetch picks a photo URI with selectPhoto, reads that photo's row and delivers one or two
 * Results through returnResult. It delivers either the thumbnail alone, or the thumbnail as a
 * preview followed by the full image, or the full image alone. A thumbnail comes from the row's
 * stored blob, otherwise from download, which writes the fetched bytes back into the row; full
 * images are only downloaded. download checks MiraTec.IMAGE_CACHE before it goes to the network.
 */
package de.zalvovo.app.miratec.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import de.zalvovo.app.miratec.MiraTec;
import de.zalvovo.app.miratec.storage.SQLiteTable;
import de.zalvovo.app.miratec.storage.Tables;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

/**
 * Fetches the photo of a meals/&lt;id&gt; or photos/&lt;id&gt; URI: its thumbnail, or its full
 * image, optionally preceded by the thumbnail as a preview. For a meal the newest photo is taken, or
 * a random one, and the pick is kept in selectedPhotos until the fetch runs without the cache.
 * Equality and hash use the URI and the mode, so equal specifications share one cache entry.
 */
public class MealPhotoFetchSpec extends ConcurrentFetcher.Specification<MealPhotoFetchSpec.Result> {

	private static final String TAG = MealPhotoFetchSpec.class.getSimpleName();
	private static final Random RANDOM = new Random();

	public static class Result {
		/**
		 * Null when there is no photo or its download failed.
		 */
		public Bitmap bitmap;
		public Uri photoUri;
		public boolean isPreview;

		Result(Bitmap bitmap, Uri photoUri, boolean isPreview) {
			this.bitmap = bitmap;
			this.photoUri = photoUri;
			this.isPreview = isPreview;
		}
	}

	private Uri uri;
	private boolean thumbnail;
	private boolean preview;
	private boolean randomPhoto;
	/**
	 * Maps a meal URI to its picked photo URI. It may be null, in which case every fetch picks
	 * again.
	 */
	private Hashtable<Uri, Uri> selectedPhotos;

	public MealPhotoFetchSpec(Uri uri, boolean thumbnail, boolean preview, boolean randomPhoto,
			Hashtable<Uri, Uri> selectedPhotos) {
		this.uri = uri;
		this.thumbnail = thumbnail;
		this.preview = preview;
		this.randomPhoto = randomPhoto;
		this.selectedPhotos = selectedPhotos;
	}

	/**
	 * True for the meals/&lt;id&gt; and photos/&lt;id&gt; URIs of this app's content provider.
	 */
	public static boolean accepts(Uri uri) {
		// Only URIs whose authority ends with .MiraTecContentProvider qualify, and the path must
		// have exactly two segments: meals/42 and photos/7 pass, meals/42/photos does not.
		if (uri == null || uri.getAuthority() == null || !uri.getAuthority().endsWith(".MiraTecContentProvider"))
			return false;
		List<String> segments = uri.getPathSegments();
		return segments.size() == 2 && (segments.get(0).equals("meals") || segments.get(0).equals("photos"))
				&& TextUtils.isDigitsOnly(segments.get(1));
	}

	@Override
	protected void onFetch() throws InterruptedException {
		ContentResolver cr = getContext().getContentResolver();
		Uri photoUri = selectPhoto(cr);
		Cursor c = photoUri == null ? null : cr.query(photoUri, null, null, null, null);
		try {
			// A meal with no photo, or a photo with no row, gives a Result with a null bitmap, so
			// the caller still receives an answer.
			if (c == null || !c.moveToFirst()) {
				returnResult(new Result(null, photoUri, false));
				return;
			}
			if (thumbnail || preview) {
				Bitmap thumb;
				int thumbCol = c.getColumnIndex(Tables.USER_PHOTO_COL_THUMBNAIL.getName());
				// A stored blob is decoded directly. Without one, the thumbnail is downloaded and,
				// through cr and photoUri, written into the row, so the next fetch reads the blob.
				if (!c.isNull(thumbCol)) {
					byte[] data = c.getBlob(thumbCol);
					thumb = BitmapFactory.decodeByteArray(data, 0, data.length);
				} else {
					thumb = download(c.getString(c.getColumnIndex(Tables.USER_PHOTO_COL_URL_THUMB.getName())), cr, photoUri);
				}
				if (thumbnail) {
					returnResult(new Result(thumb, photoUri, false));
					return;
				}
				// The preview is not cached: a cache hit must deliver the full image.
				returnResult(new Result(thumb, photoUri, true), false);
			}
			// The full image gets no content resolver, so it is kept in the memory cache but never
			// written to the row.
			Bitmap full = download(c.getString(c.getColumnIndex(Tables.USER_PHOTO_COL_URL_FULL.getName())), null, null);
			returnResult(new Result(full, photoUri, false));
		} finally {
			if (c != null)
				c.close();
		}
	}

	/**
	 * The photo URI itself, or for a meal URI the kept pick, else a new pick among the meal's
	 * photos that are not deleted; null when the meal has none.
	 */
	private Uri selectPhoto(ContentResolver cr) {
		if (uri.getPathSegments().get(0).equals("photos"))
			return uri;
		// The kept pick is used only while the fetch may use the cache. A fetch without the cache
		// picks again and replaces the entry.
		if (selectedPhotos != null && isUseCache() && selectedPhotos.containsKey(uri))
			return selectedPhotos.get(uri);
		Cursor c = cr.query(uri.buildUpon().appendPath("photos").build(),
				new String[] { SQLiteTable.ID_COLUMN.getName() }, null, null,
				Tables.USER_PHOTO_COL_DATE_TIME.getName() + " DESC");
		try {
			// Photos are sorted newest first. With randomPhoto and 3 photos, nextInt(3) gives a
			// position from 0 to 2. With no photos the position is 0, the move fails, and any
			// earlier pick is removed.
			if (!c.moveToPosition(randomPhoto && c.getCount() > 0 ? RANDOM.nextInt(c.getCount()) : 0)) {
				if (selectedPhotos != null)
					selectedPhotos.remove(uri);
				return null;
			}
			Uri photoUri = MiraTec.getContentProviderUri(getContext()).buildUpon().appendPath("photos")
					.appendPath(c.getString(0)).build();
			if (selectedPhotos != null)
				selectedPhotos.put(uri, photoUri);
			return photoUri;
		} finally {
			c.close();
		}
	}

	/**
	 * Takes the image from MiraTec.IMAGE_CACHE or downloads it; null when that fails. With a photo
	 * URI the downloaded bytes are stored in that row as its thumbnail.
	 */
	private static Bitmap download(String url, ContentResolver cr, Uri thumbnailOf) {
		// A cache hit skips both the network and the write back to the row.
		Bitmap bitmap = MiraTec.IMAGE_CACHE.get(url);
		if (bitmap != null)
			return bitmap;
		try {
			InputStream in = new URL(url).openStream();
			byte[] data;
			try {
				data = in.readAllBytes();
			} finally {
				in.close();
			}
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			// Bytes that do not decode into a bitmap are neither cached nor stored.
			if (bitmap == null)
				return null;
			MiraTec.IMAGE_CACHE.put(url, bitmap);
			if (thumbnailOf != null) {
				ContentValues values = new ContentValues();
				values.put(Tables.USER_PHOTO_COL_THUMBNAIL.getName(), data);
				cr.update(thumbnailOf, values, null, null);
			}
			return bitmap;
		} catch (IOException e) {
			Log.w(TAG, "Could not download " + url, e);
			return null;
		}
	}

	@Override
	public int hashCode() {
		// randomPhoto and selectedPhotos are left out, as in equals. thumbnail adds 2 and preview
		// adds 1, so for a URI hash of 10 the four flag combinations give 310 to 313.
		return (uri == null ? 0 : uri.hashCode()) * 31 + (thumbnail ? 2 : 0) + (preview ? 1 : 0);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof MealPhotoFetchSpec))
			return false;
		MealPhotoFetchSpec other = (MealPhotoFetchSpec) obj;
		return (uri == null ? other.uri == null : uri.equals(other.uri)) && thumbnail == other.thumbnail
				&& preview == other.preview;
	}
}
