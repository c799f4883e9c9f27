/*
 * One TakePhotoHelper carries the whole flow. onCreate creates it and starts the camera only when
 * there is no saved state; onSaveInstanceState parcels the helper; onActivityResult passes every
 * result to it.
 */
package de.zalvovo.app.miratec.ui;

import android.content.Intent;
import android.os.Bundle;

import de.zalvovo.app.errorreporter.ReportingActivity;
import de.zalvovo.app.miratec.utils.TakePhotoHelper;

/**
 * Takes a photo of the meal in the intent data (ACTION_EDIT) and hands it on to the upload. It
 * shows nothing of its own: the camera starts on its first creation, and the helper finishes it
 * after the disclaimer's answer.
 */
public class TakePhotoActivity extends ReportingActivity {

	/**
	 * Bundle key, prefixed with the class name to keep it apart from other keys in the saved
	 * state.
	 */
	private static final String TAKE_PHOTO_HELPER_PROPERTY = TakePhotoActivity.class.getName() + ".takePhotoHelper";
	private TakePhotoHelper takePhotoHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The helper that started the camera is kept across recreation, so it gets the result.
		if (savedInstanceState != null) {
			// No new photo is started here, so recreating the activity does not open the camera a
			// second time.
			takePhotoHelper = (TakePhotoHelper) savedInstanceState.get(TAKE_PHOTO_HELPER_PROPERTY);
		} else {
			takePhotoHelper = new TakePhotoHelper(getIntent().getData());
			takePhotoHelper.takePhoto(this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelable(TAKE_PHOTO_HELPER_PROPERTY, takePhotoHelper);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled camera or confirmation leaves nothing to do.
		if (!takePhotoHelper.handleActivityResult(this, requestCode, resultCode, data, this)) {
			// When the helper answers false, this screen closes, since it shows nothing of its
			// own.
			finish();
		}
	}
}
