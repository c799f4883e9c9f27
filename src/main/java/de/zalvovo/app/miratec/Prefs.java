/*
 * Typed access to one SharedPreferences file, PREFS_NAME, which holds the selected mensa URI, the
 * last importer update time, the menus list ETag and a disclaimer flag. Each call reopens the file
 * through the stored Context, and each setter commits synchronously, so a following get sees the
 * new value.
 */
package de.zalvovo.app.miratec;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * Own class for all preferences.
 *
 */
public class Prefs {
	
	private static final String MENUS_LIST_ETAG = "menusListEtag";
	private static final String LAST_IMPORTER_UPDATE = "importerUpdate";
	private static final String DISCLAIMER_ACCEPTED = "disclaimerAccepted";
	/**
	 * Public so other code can open the same file and read the same key.
	 */
	public static final String PREFS_NAME = "MensaPreferences";
	public static final String PREF_URI = "mensaUri";
	private Context context;

	public Prefs(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Returns the empty string when no mensa has been selected.
	 */
	public String getSelectedUrl() {
		String mensaUrl = context.
			getSharedPreferences(PREFS_NAME, 0).
			getString(PREF_URI, "");
		return mensaUrl;
	}
	
	public void setSelectedUrl(String url) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREF_URI, url);
	
		// Commit the edits!
		editor.commit();
	}
	
	public void setLastImporterUpdate(Date date) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		// Stored as epoch milliseconds, so date must not be null.
		editor.putLong(LAST_IMPORTER_UPDATE, date.getTime());
		editor.commit();
	}
	
	public Date getLastImporterUpdate() {
		long lastUpdate = context.
			getSharedPreferences(PREFS_NAME, 0).getLong(LAST_IMPORTER_UPDATE, 0);
		// Gives epoch zero when no update has been stored, so any real timestamp compares as
		// later.
		return new Date(lastUpdate);
	}
	
	public String getMenusListEtag() {
		// Null until setMenusListEtag stores a value.
		return context.getSharedPreferences(PREFS_NAME, 0).getString(MENUS_LIST_ETAG, null);
	}
	
	public void setMenusListEtag(String etag) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		// On Android, putting null removes the key, so the getter returns null again.
		SharedPreferences.Editor editor = settings.edit().putString(MENUS_LIST_ETAG, etag);
		editor.commit();
	}
	
	public boolean isDisclaimerAccepted() {
		// False until setDisclaimerAccepted(true) has been committed.
		return context.getSharedPreferences(PREFS_NAME, 0).getBoolean(DISCLAIMER_ACCEPTED, false);
	}
	
	public void setDisclaimerAccepted(boolean accepted) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit().putBoolean(DISCLAIMER_ACCEPTED, accepted);
		editor.commit();
	}
}
