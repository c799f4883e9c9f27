package de.zalvovo.app.miratec.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import de.zalvovo.app.miratec.MiraTec;
import de.zalvovo.app.miratec.R;
import de.zalvovo.app.miratec.service.InteractiveFeaturesService;

public class MealPhotoActionsHelper {

	/**
	 * Deletes the specified photo after confirmation of the user. If
	 * finishActivityOnPositive is set, the activity is finished after the
	 * deletion was confirmed.
	 * @param activity The activity in that the photo was shown (the dialog may
	 * appear in the specified dialogContext)
	 * @param dialogContext The context where to show the dialog
	 * @param photoUri The URI of the photo to delete
	 * @param finishActivityOnPositive Whether to finish the activity after confirmation
	 */
	public static void deletePhoto(final Activity activity, Context dialogContext, final Uri photoUri, final boolean finishActivityOnPositive) {
		// The dialog lives in dialogContext, which may differ from the activity; starting the
		// service and finishing use the activity.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(dialogContext);
		alertDialog.setIcon(android.R.drawable.ic_delete);
		alertDialog.setTitle(R.string.delete_photo_confirm_title);
		alertDialog.setMessage(R.string.delete_photo_confirm_message);
		alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Deletion is left to InteractiveFeaturesService as an explicit ACTION_DELETE
				// intent whose data is the photo URI.
				Intent i = new Intent();
				i.setAction(Intent.ACTION_DELETE);
				i.setData(photoUri);
				i.setClass(activity, InteractiveFeaturesService.class);
				activity.startService(i);
				// Dismiss before finishing, so the dialog does not outlive its activity.
				dialog.dismiss();
				if (finishActivityOnPositive)
					activity.finish();
			}
		});
		alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling fires a cancel listener if one is set; nothing is deleted.
				dialog.cancel();
			}
		});
		alertDialog.show();
	}

	/**
	 * Starts the report photo activity from the specified activity.
	 * @param activity The activity in that the photo was shown
	 * @param photoUri The URI of the photo to report
	 */
	public static void reportPhoto(Activity activity, Uri photoUri) {
		Intent i = new Intent();
		i.setData(photoUri);
		// The target activity class is looked up from a string resource rather than named
		// directly.
		i.setClass(activity, MiraTec.getActivityClass(activity, R.string.activity_report_photo));
		activity.startActivity(i);
	}

	/**
	 * Starts the meal photo activity from the specified activity.
	 * @param activity The activity in that the photo was shown
	 * @param photoUri The URI of the photo to show
	 */
	public static void showImage(Activity activity, Uri photoUri) {
		Intent photoIntent = new Intent();
		photoIntent.setClass(activity, MiraTec.getActivityClass(activity, R.string.activity_meal_photo));
		photoIntent.setData(photoUri);
		activity.startActivity(photoIntent);
	}
	
}
