/*
 * Runs a two-step photo flow for a meal. takePhoto opens the camera and has it write to a
 * temporary file on external storage. The host activity forwards its results to
 * handleActivityResult, which sends a camera result to the MealPhotoActivity confirm screen. A
 * confirm result either reopens the camera on retry or, once the disclaimer is accepted, starts
 * PhotoUploadService with the meal URI and the photo. When the camera returns no intent, the
 * temporary file is first copied into the media store in the background and the new URI is
 * confirmed. Being Parcelable lets the meal URI and temporary file path be written out and
 * restored between these steps.
 */
package de.zalvovo.app.miratec.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;

import de.zalvovo.app.miratec.R;
import de.zalvovo.app.miratec.service.PhotoUploadService;
import de.zalvovo.app.miratec.ui.MealPhotoActivity;
import de.zalvovo.app.miratec.ui.TakePhotoActivity;

import java.io.File;
import java.io.FileNotFoundException;

public class TakePhotoHelper implements Parcelable {
	/**
	 * Request codes for the camera and confirm steps, told apart in handleActivityResult.
	 */
	private static final int TAKE_PHOTO_REQUEST_CODE = 52332454;
	public static final Creator<TakePhotoHelper> CREATOR = new Parcelable.Creator<TakePhotoHelper>() {
		public TakePhotoHelper createFromParcel(Parcel in) {
			return new TakePhotoHelper(in);
		}

		public TakePhotoHelper[] newArray(int size) {
			return new TakePhotoHelper[size];
		}
	};

	private static final int CONFIRM_PHOTO_REQUEST_CODE = 52332455;
	private Uri mealUri;
	/**
	 * Null when external storage was not mounted at construction; takePhoto tries to create it
	 * again.
	 */
	private File photoFile;

	public TakePhotoHelper(Uri mealUri) {
		this.mealUri = mealUri;

		setPhotoFile();
	}

	private void setPhotoFile() {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			File sdcard = Environment.getExternalStorageDirectory();
			// The uptime suffix gives each helper its own temporary file name in the storage root.
			photoFile = new File(sdcard, "miratec" + SystemClock.uptimeMillis()
					+ ".tmp");
		}
	}

	private TakePhotoHelper(Parcel in) {
		readFromParcel(in);
	}

	public void takePhoto(Activity activity) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);

		boolean bug = true;
		if (bug && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (photoFile == null) {
				setPhotoFile();
			}
			// The camera writes the full image to photoFile. handleTakePhotoResult treats a null
			// result intent as meaning the image is in that file.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
		} else if (!bug) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}

		// The result must be passed back through handleActivityResult with the same Activity so
		// TAKE_PHOTO_REQUEST_CODE is recognised.
		activity.startActivityForResult(intent, TAKE_PHOTO_REQUEST_CODE);
	}

	/**
	 * Returns true only for the two request codes with RESULT_OK or RESULT_RETRY; anything else is
	 * left to the caller.
	 */
	public boolean handleActivityResult(Activity activity, int requestCode,
			int resultCode, Intent data, Context dialogContext) {
		boolean handled = false;

		// MealPhotoActivity.RESULT_RETRY asks for the photo to be taken again
		if (resultCode == Activity.RESULT_OK
				|| resultCode == MealPhotoActivity.RESULT_RETRY) {
			if (requestCode == TAKE_PHOTO_REQUEST_CODE) {
				handleTakePhotoResult(activity, data, dialogContext);
				handled = true;
			} else if (requestCode == CONFIRM_PHOTO_REQUEST_CODE) {
				handleConfirmPhotoResult(activity, resultCode, data,
						dialogContext);
				handled = true;
			}
		}

		return handled;
	}

	private void handleConfirmPhotoResult(Activity activity, int resultCode,
			Intent data, Context dialogContext) {
		// A retry reuses the same photoFile path for the new capture.
		if (resultCode == MealPhotoActivity.RESULT_RETRY) {
			takePhoto(activity);
		} else {
			// The upload starts only after the disclaimer is accepted. dialogContext is where that
			// dialog, like the progress dialog, is shown.
			Disclaimer.checkDisclaimer(dialogContext,
					new Disclaimer.DisclaimerCallback() {
						@Override
						public void onAccept() {
							Intent intent = new Intent(
									PhotoUploadService.ACTION_UPLOAD_PHOTO,
									mealUri);
							intent.setClass(activity,
									PhotoUploadService.class);
							// Whatever the confirm screen returned goes along to the service: a
							// content URI string, a thumbnail bitmap under "data", or both.
							if (data.getDataString() != null) {
								intent.putExtra(
										PhotoUploadService.EXTRA_IMAGE_URI,
										data.getDataString());
							}
							if (data.getExtras() != null
									&& data.getExtras().get("data") != null) {
								intent.putExtra(
										"data",
										(Bitmap) data.getExtras().get(
												"data"));
							}
							activity.startService(intent);
							// Only a dedicated TakePhotoActivity host is closed; other hosts stay
							// open after an upload or a decline.
							if (activity instanceof TakePhotoActivity) {
								activity.finish();
							}
						}

						@Override
						public void onDecline() {
							if (activity instanceof TakePhotoActivity) {
								activity.finish();
							}
						}
					});
		}
	}

	private void handleTakePhotoResult(Activity activity, Intent data,
			Context dialogContext) {
		// A null intent means the image exists only in photoFile, so it is first copied into the
		// media store.
		if (data == null) {
			data = new Intent();
			SaveImageTask task = new SaveImageTask() {
				private ProgressDialog progressDialog;

				@Override
				protected void onPostExecute(Uri uri) {
					try {
						// dismiss can throw IllegalArgumentException once the dialog's window is
						// already detached; it is ignored so the URI is still handled.
						progressDialog.dismiss();
					} catch (IllegalArgumentException e) {
					}
					if (uri != null) {
						// The temporary file is deleted only after the media store copy succeeded.
						// On a null URI nothing follows, no confirm step opens, and the file
						// remains.
						photoFile.delete();
						Intent i = new Intent();
						i.setData(uri);
						confirmPhoto(activity, i);
					}
				}

				@Override
				protected void onPreExecute() {
					CharSequence title = activity
							.getText(R.string.processing_photo_progress_title);
					CharSequence text = activity
							.getText(R.string.processing_photo_progress_text);
					progressDialog = ProgressDialog.show(dialogContext, title,
							text);
				}
			};
			// The activity serves as the Context whose content resolver doInBackground uses.
			task.execute(activity);
		} else {
			confirmPhoto(activity, data);
		}
	}

	/**
	 * Copies the image URI and any "data" bitmap into an ACTION_PICK intent for MealPhotoActivity,
	 * whose answer returns with CONFIRM_PHOTO_REQUEST_CODE.
	 */
	private void confirmPhoto(Activity activity, Intent data) {
		Intent confirmPhotoIntent = new Intent(Intent.ACTION_PICK);
		if (data.getData() != null) {
			confirmPhotoIntent.setData(data.getData());
		}
		confirmPhotoIntent.setClass(activity, MealPhotoActivity.class);
		if (data.hasExtra("data")) {
			confirmPhotoIntent.putExtra("data",
					(Bitmap) data.getExtras().get("data"));
		}
		activity.startActivityForResult(confirmPhotoIntent,
				CONFIRM_PHOTO_REQUEST_CODE);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// Writes two strings, the meal URI and then the photo path, with an empty string standing
		// for no file. readFromParcel reads them back in the same order.
		dest.writeString(mealUri.toString());
		if (photoFile != null) {
			dest.writeString(photoFile.toString());
		} else {
			dest.writeString("");
		}
	}

	private void readFromParcel(Parcel in) {
		String mealUriString = in.readString();
		this.mealUri = Uri.parse(mealUriString);

		String photoFileString = in.readString();
		// An empty path string restores photoFile as null, mirroring writeToParcel.
		if (!photoFileString.equals("")) {
			photoFile = new File(photoFileString);
		} else {
			photoFile = null;
		}
	}

	/**
	 * Yields null when photoFile cannot be found or the media store does not take it, which skips
	 * the confirm step.
	 */
	private class SaveImageTask extends AsyncTask<Context, Void, Uri> {

		@Override
		protected Uri doInBackground(Context... params) {
			Context ctx = params[0];
			Uri uri = null;
			try {
				System.gc();
				// insertImage copies the file into the media store and returns the new content URI
				// as a string, or null on failure.
				String insertedUri = MediaStore.Images.Media.insertImage(
						ctx.getContentResolver(), photoFile.getAbsolutePath(),
						null, null);
				if (insertedUri != null)
					uri = Uri.parse(insertedUri);
			} catch (FileNotFoundException e) {
			}
			return uri;
		}

	}

}
