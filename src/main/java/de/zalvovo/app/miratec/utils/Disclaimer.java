/*
 * checkDisclaimer reports through one of two callbacks. onAccept runs at once when Prefs already
 * records an accept; otherwise onAccept or onDecline runs when one of the dialog's buttons is
 * pressed.
 */
package de.zalvovo.app.miratec.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import de.zalvovo.app.miratec.Prefs;
import de.zalvovo.app.miratec.R;

/**
 * Asks once for the terms of use before the user's own content is sent; an accept is kept in the
 * preferences, so later checks go straight on.
 */
public class Disclaimer {

	public interface DisclaimerCallback {
		void onAccept();

		void onDecline();
	}

	public static void checkDisclaimer(Context context, final DisclaimerCallback callback) {
		final Prefs prefs = new Prefs(context);
		if (prefs.isDisclaimerAccepted()) {
			callback.onAccept();
			return;
		}
		// The dialog cannot be cancelled, so the back key does not dismiss it without a choice.
		new AlertDialog.Builder(context)
				.setTitle(R.string.disclaimer_title)
				.setMessage(R.string.disclaimer)
				.setCancelable(false)
				.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.setDisclaimerAccepted(true);
						callback.onAccept();
					}
				})
				.setNegativeButton(R.string.refuse, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// A refusal is not stored, so the next check asks again.
						callback.onDecline();
					}
				})
				.show();
	}
}
