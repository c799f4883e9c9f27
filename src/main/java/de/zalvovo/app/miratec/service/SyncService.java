/*
 * Keeps a local copy of remote menu, location and meal data in the app's content provider, running
 * as an intent service. onHandleIntent picks a sync by the intent's action. The mensa sync
 * reconciles the menu list and each menu's locations, writing progress rows as it goes. The meal
 * sync turns a mensa URI into its menu id and then replaces that menu's meals, prices, additives
 * and photos. Both syncs send started and stopped broadcasts, switch a notification-suspension
 * flag in the provider, and use stored ETags so that a null result from the API writes nothing.
 * Each run's outcome goes to an optional ResultReceiver as one of the result codes.
 */
package de.zalvovo.app.miratec.service;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import de.zalvovo.app.errorreporter.ReportingIntentService;
import de.zalvovo.app.miratec.MiraTec;
import de.zalvovo.app.miratec.Prefs;
import de.zalvovo.app.miratec.api.MiraTecApi;
import de.zalvovo.app.miratec.storage.SQLiteTable;
import de.zalvovo.app.miratec.storage.Tables;

import eu.miratec.api.ApiServerException;
import eu.miratec.api.CachableApiResult;
import eu.miratec.api.model.Additive;
import eu.miratec.api.model.DateAndMeal;
import eu.miratec.api.model.Location;
import eu.miratec.api.model.Meal;
import eu.miratec.api.model.Menu;
import eu.miratec.api.model.MenuInfo;
import eu.miratec.api.model.Photo;
import eu.miratec.api.model.Price;
import eu.miratec.api.model.Rating;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SyncService extends ReportingIntentService {
	/**
	 * Result codes sent to the caller's ResultReceiver. OK and CANCELED have the same values as
	 * Activity's result constants, and the two error codes are positive so they never clash with
	 * them.
	 */
	public static final int RESULT_CANCELED = 0;
	public static final int RESULT_OK = -1;
	public static final int RESULT_IO_ERROR = 1;
	public static final int RESULT_SERVER_ERROR = 2;

	/**
	 * Both sync kinds send the STARTED and STOPPED broadcasts with the same data URI, the provider
	 * URI with "mensas" appended.
	 */
	public static final String ACTION_SYNC_MENSAS = "de.zalvovo.app.miratec.service.SyncService.syncMensas";
	public static final String ACTION_SYNC_STARTED = "de.zalvovo.app.miratec.service.SyncService.syncStarted";
	public static final String ACTION_SYNC_STOPPED = "de.zalvovo.app.miratec.service.SyncService.syncStopped";
	/**
	 * Key of the optional ResultReceiver extra; every send in onHandleIntent first checks that it
	 * is present.
	 */
	public static final String EXTRA_RESULT_RECEIVER = "de.zalvovo.app.miratec.service.SyncService.extra.resultReceiver";

	public static final String ACTION_SYNC_MEAL_MENU = "de.zalvovo.app.miratec.service.SyncService.syncMealMenu";

	private static final String SERVICE_NAME = "SyncService";
	private static final String TAG = SyncService.class.getName();

	/**
	 * Column names are resolved once here because mealPhotoToContentValues is static and public
	 * and cannot use instance state.
	 */
	private static final String PHOTO_COL_ID = Tables.USER_PHOTO_COL_ID.getName();
	private static final String PHOTO_COL_URL_FULL = Tables.USER_PHOTO_COL_URL_FULL.getName();
	private static final String PHOTO_COL_URL_THUMB = Tables.USER_PHOTO_COL_URL_THUMB.getName();
	private static final String PHOTO_COL_DATE_TIME = Tables.USER_PHOTO_COL_DATE_TIME.getName();
	private static final String PHOTO_COL_VERIFIED = Tables.USER_PHOTO_COL_VERIFIED.getName();
	private static final String PHOTO_COL_OWN = Tables.USER_PHOTO_COL_OWN.getName();

	/**
	 * Set only by the Context constructor; while it is null, the overridden getters below fall
	 * back to the service's own context.
	 */
	private Context context;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * The framework creates intent services through this no-argument constructor; the name becomes
	 * the name of the worker thread.
	 */
	public SyncService() {
		super(SERVICE_NAME);
	}

	/**
	 * Lets other code create the service with new and call mensaSync or mealSync directly, with
	 * provider, resource and system lookups going through the given context.
	 */
	public SyncService(Context context) {
		this();
		this.context = context;
	}

	/**
	 * A service created with new has no base context of its own, so this getter and the four below
	 * forward to the given context instead.
	 */
	@Override
	public ContentResolver getContentResolver() {
		return context != null ? context.getContentResolver() : super.getContentResolver();
	}

	@Override
	public Object getSystemService(String name) {
		return context != null ? context.getSystemService(name) : super.getSystemService(name);
	}

	@Override
	public PackageManager getPackageManager() {
		return context != null ? context.getPackageManager() : super.getPackageManager();
	}

	@Override
	public String getPackageName() {
		return context != null ? context.getPackageName() : super.getPackageName();
	}

	@Override
	public Resources getResources() {
		return context != null ? context.getResources() : super.getResources();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// May be null; every result send in this method checks for that first.
		ResultReceiver resultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);

		try {
			// An action that matches neither branch does no work and still reaches the RESULT_OK
			// send below.
			if (intent.getAction().equals(ACTION_SYNC_MENSAS)) {
				try {
					Intent started = new Intent(ACTION_SYNC_STARTED);
					started.setData(MiraTec.getContentProviderUri(this).buildUpon()
							.appendPath("mensas").build());
					sendBroadcast(started);
					// Suspension is switched on only after the started broadcast, and the finally
					// block always switches it off again, even when mensaSync throws.
					beginSuspendNotification();
					mensaSync();
				} finally {
					// A negative progress writes an empty values set to the syncstate URI, which
					// marks the end of the mensa sync whether it finished or failed.
					updateMensaSyncProgress(-1, null);
					endSuspendNotification();
					Intent stopped = new Intent(ACTION_SYNC_STOPPED);
					stopped.setData(MiraTec.getContentProviderUri(this).buildUpon()
							.appendPath("mensas").build());
					sendBroadcast(stopped);
				}
			} else if (intent.getAction().equals(ACTION_SYNC_MEAL_MENU)) {
				// As in the mensa branch, the stopped broadcast is sent even when mealSync throws.
				Intent started = new Intent(ACTION_SYNC_STARTED);
				started.setData(MiraTec.getContentProviderUri(this).buildUpon()
						.appendPath("mensas").build());
				sendBroadcast(started);
				try {
					mealSync(intent.getData());
				} finally {
					Intent stopped = new Intent(ACTION_SYNC_STOPPED);
					stopped.setData(MiraTec.getContentProviderUri(this).buildUpon()
							.appendPath("mensas").build());
					sendBroadcast(stopped);
				}
			}
			// Reached only when no exception left either branch, so OK is never sent after a
			// failed sync.
			if (resultReceiver != null)
				resultReceiver.send(RESULT_OK, null);
		} catch (IOException e) {
			Log.w(TAG, e);
			if (resultReceiver != null)
				resultReceiver.send(RESULT_IO_ERROR, null);
		} catch (ApiServerException e) {
			Log.e(TAG, "Server-Error while syncing meals: " + e.getMessage(), e);
			if (resultReceiver != null)
				resultReceiver.send(RESULT_SERVER_ERROR, null);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Error while syncing meals", e);
			if (resultReceiver != null) {
				resultReceiver.send(RESULT_SERVER_ERROR, null);
				getExceptionReporter().reportException(Thread.currentThread(), e);
			}
		}
	}

	/**
	 * Reconciles local menus with the server list in a fixed order: update known menus, insert new
	 * ones, delete those no longer listed, and save the ETag last. If anything throws earlier, the
	 * old ETag stays and the next run downloads the full list again.
	 */
	public void mensaSync() throws IOException, ApiServerException {
		Log.d(TAG, "Synchronizing mensa list...");
		MiraTecApi api = new MiraTecApi(this);
		Prefs prefs = new Prefs(this);
		String etag = prefs.getMenusListEtag();
		CachableApiResult<List<MenuInfo>> menus = null;
		// With no stored ETag the request is unconditional; otherwise the ETag is sent along.
		if (etag == null) {
			menus = api.getMenuInfos();
		} else {
			menus = api.getMenuInfos(etag);
		}
		// A null result leaves both the database and the stored ETag unchanged.
		if (menus != null) {
			Log.v(TAG, "Downloaded list of mensas");
			ContentResolver cr = getContentResolver();
			Uri menusUri = MiraTec.getContentProviderUri(this).buildUpon()
					.appendPath("menus").build();
			// inList holds the server ids as a quoted, comma-separated list, for example ids 3 and
			// 7 give "3", "7". The same list drives the IN query here and the NOT IN delete at the
			// end.
			StringBuilder inList = new StringBuilder();
			boolean first = true;
			HashMap<Long, MenuInfo> menusMap = new HashMap<>();
			for (MenuInfo i : menus.getResult()) {
				menusMap.put(i.getId(), i);
				if (!first)
					inList.append(", ");
				first = false;
				inList.append("\"");
				inList.append(i.getId());
				inList.append("\"");
			}
			String idCol = Tables.MENU_COL_ID.getName();
			int totalMensas = menus.getResult().size();
			int processedMensas = 0;
			int progress = 0;
			Cursor c = cr.query(menusUri, null, idCol + " IN (" + inList.toString() + ")", null,
					null);
			try {
				ContentValues values = new ContentValues();
				c.moveToFirst();
				while (!c.isAfterLast()) {
					// Each matched id is removed from menusMap, so afterwards the map holds only
					// menus that have no local row yet.
					long menuId = c.getLong(c.getColumnIndex(idCol));
					if (menusMap.containsKey(menuId)) {
						Uri existingMenuInfo = ContentUris.withAppendedId(menusUri, menuId);
						MenuInfo menuInfo = menusMap.remove(menuId);
						String name = c.getString(c.getColumnIndex(Tables.MENU_COL_NAME.getName()));
						// The name is written only when it differs, but the menu's locations are
						// reconciled every time.
						if (!name.equals(menuInfo.getName())) {
							values.clear();
							values.put(Tables.MENU_COL_NAME.getName(), menuInfo.getName());
							cr.update(existingMenuInfo, values, null, null);
						}
						updateMensas(existingMenuInfo, menuInfo);
						processedMensas++;
						// Integer percentage of the server list processed: for example, 3 of 8
						// menus gives 37. Progress is written only when this number changes, which
						// limits writes to the syncstate URI.
						int newProgress = (processedMensas * 100) / totalMensas;
						if (newProgress != progress) {
							// The values object is passed in to be reused; updateMensaSyncProgress
							// clears it before filling it.
							updateMensaSyncProgress(newProgress, values);
							progress = newProgress;
						}
					}
					c.moveToNext();
				}
			} finally {
				c.close();
			}
			ContentValues values = new ContentValues();
			for (MenuInfo menuInfo : menusMap.values()) {
				values.clear();
				values.put(idCol, menuInfo.getId());
				values.put(Tables.MENU_COL_NAME.getName(), menuInfo.getName());
				// insert returns the new row's URI, which updateMensas needs to attach the
				// locations under this menu.
				Uri newMenu = cr.insert(menusUri, values);
				updateMensas(newMenu, menuInfo);
				processedMensas++;
				int newProgress = (processedMensas * 100) / totalMensas;
				if (newProgress != progress) {
					updateMensaSyncProgress(newProgress, values);
					progress = newProgress;
				}
			}
			// Menus absent from the server list are deleted, and the deleted rows count towards
			// progress. An empty server list deletes every menu, which is all there is to do.
			int count = cr.delete(menusUri, idCol + " NOT IN (" + inList.toString() + ")", null);
			// The loops above run only for a non-empty list, so their division is always safe; the
			// zero check here covers the one division that happens even when the list is empty.
			int newProgress = totalMensas == 0 ? 100 : ((processedMensas + count) * 100) / totalMensas;
			if (newProgress != progress)
				updateMensaSyncProgress(newProgress, values);
			prefs.setMenusListEtag(menus.getEtag());
			Log.d(TAG, "Synchronization of mensa list finished.");
		}
	}

	/**
	 * Reuses the given values object or makes a new one. A progress of zero or more writes a
	 * "mensas" type and the percentage; a negative progress writes an empty update.
	 */
	private void updateMensaSyncProgress(int progress, ContentValues values) {
		if (values != null)
			values.clear();
		else
			values = new ContentValues();
		if (progress >= 0) {
			values.put("type", "mensas");
			values.put("progress", progress);
		}
		getContentResolver().update(
				MiraTec.getContentProviderUri(this).buildUpon().appendPath("syncstate").build(),
				values, null, null);
	}

	/**
	 * Reconciles one menu's locations in three steps. Existing rows missing from the server are
	 * deleted, the others have all their fields overwritten, and the remaining new locations are
	 * bulk-inserted under the menu's own nested URI. A menu with no locations loses all its rows
	 * and gets an empty bulk insert.
	 */
	private void updateMensas(Uri menuUri, MenuInfo menuInfo) {
		ContentResolver cr = getContentResolver();
		// Locations are removed from this map as they are matched, so what remains at the end is
		// exactly what must be inserted.
		HashMap<Long, Location> mensaMap = new HashMap<>();
		for (Location m : menuInfo.getLocations()) {
			mensaMap.put(m.getId(), m);
		}
		Uri mensasUri = MiraTec.getContentProviderUri(this).buildUpon().appendPath("mensas")
				.build();
		String idCol = Tables.MENSA_COL_ID.getName();
		String nameCol = Tables.MENSA_COL_NAME.getName();
		Uri menuMensas = menuUri.buildUpon().appendPath("mensas").build();
		Cursor c = cr.query(menuMensas, null, null, null, null);
		try {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				long mensaId = c.getLong(c.getColumnIndex(idCol));
				// Existing rows are updated or deleted through the top-level mensas URI by id, not
				// through the menu's nested URI.
				Uri mensaUri = ContentUris.withAppendedId(mensasUri, mensaId);
				if (!mensaMap.containsKey(mensaId)) {
					cr.delete(mensaUri, null, null);
				} else {
					Location mensa = mensaMap.remove(mensaId);
					ContentValues values = new ContentValues();
					values.put(nameCol, mensa.getName());
					values.put(Tables.MENSA_COL_STATE.getName(), mensa.getState());
					values.put(Tables.MENSA_COL_POSTAL_CODE.getName(), mensa.getZip());
					values.put(Tables.MENSA_COL_CITY.getName(), mensa.getCity());
					values.put(Tables.MENSA_COL_STREET.getName(), mensa.getStreet());
					values.put(Tables.MENSA_COL_LATITUDE.getName(), mensa.getLat());
					values.put(Tables.MENSA_COL_LONGITUDE.getName(), mensa.getLon());
					cr.update(mensaUri, values, null, null);
				}
				c.moveToNext();
			}
		} finally {
			c.close();
		}
		ArrayList<ContentValues> valuesList = new ArrayList<>();
		for (Location mensa : mensaMap.values()) {
			ContentValues values = new ContentValues();
			values.put(idCol, mensa.getId());
			values.put(nameCol, mensa.getName());
			values.put(Tables.MENSA_COL_STATE.getName(), mensa.getState());
			values.put(Tables.MENSA_COL_POSTAL_CODE.getName(), mensa.getZip());
			values.put(Tables.MENSA_COL_CITY.getName(), mensa.getCity());
			values.put(Tables.MENSA_COL_STREET.getName(), mensa.getStreet());
			values.put(Tables.MENSA_COL_LATITUDE.getName(), mensa.getLat());
			values.put(Tables.MENSA_COL_LONGITUDE.getName(), mensa.getLon());
			valuesList.add(values);
		}
		// New rows go through the menu's nested URI, so the provider gets the menu along with each
		// location.
		cr.bulkInsert(menuMensas, valuesList.toArray(new ContentValues[valuesList.size()]));
	}

	/**
	 * Reads the menu reference from the mensa row and then syncs that menu. A null cursor, a
	 * missing row or a missing column all become IllegalArgumentException, including the one
	 * thrown inside the try, which is wrapped again by the catch.
	 */
	public void mealSync(Uri mensaUri) throws IOException {
		ContentResolver cr = getContentResolver();
		long menuId;
		String menuIdCol = Tables.MENSA_TABLE.getReferenceColumn(Tables.MENU_TABLE).getName();
		Cursor c = null;
		try {
			c = cr.query(mensaUri, new String[]{menuIdCol}, null, null, null);
			if (!c.moveToFirst()) {
				throw new IllegalArgumentException("No mensa with uri " + mensaUri);
			}
			menuId = c.getLong(c.getColumnIndex(menuIdCol));
		} catch (Exception e) {
			throw new IllegalArgumentException("No mensa with uri " + mensaUri, e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		// Called outside the try, so IOException from the menu sync reaches onHandleIntent
		// unchanged instead of turning into IllegalArgumentException.
		menuSync(menuId);
	}

	private void beginSuspendNotification() {
		suspendNotification(true);
	}

	private void endSuspendNotification() {
		suspendNotification(false);
	}

	/**
	 * Writes a single boolean "enabled" value to the provider's suspension URI; begin and end
	 * calls are paired through finally blocks.
	 */
	private void suspendNotification(boolean enabled) {
		ContentValues values = new ContentValues(1);
		values.put("enabled", enabled);
		Uri uri = MiraTec.getContentProviderUri(this).buildUpon().appendPath("suspension").build();
		getContentResolver().update(uri, values, null, null);
	}

	/**
	 * Reads the menu's stored ETag and fetches the menu conditionally. When something changed, it
	 * deletes meals that are no longer listed, inserts or updates each listed meal along with its
	 * prices, additives and photos, and finally stores the update time and the new ETag.
	 * Suspension is switched off in finally on every path.
	 */
	private void menuSync(long menuId) throws IOException {
		Uri menuUri = MiraTec.getContentProviderUri(this).buildUpon().appendPath("menus")
				.appendPath(Long.toString(menuId)).build();
		Log.d(TAG, "Synchronizing meal list for " + menuUri + "...");
		beginSuspendNotification();
		try {
			ContentResolver cr = getContentResolver();
			MiraTecApi api = new MiraTecApi(this);
			String etag = null;
			Cursor c = null;
			try {
				c = cr.query(menuUri, new String[]{Tables.MENU_COL_ETAG.getName()}, null, null,
						null);
				// If the menu row is missing, etag stays null and the request is unconditional.
				if (c.moveToFirst()) {
					etag = c.getString(c.getColumnIndex(Tables.MENU_COL_ETAG.getName()));
				}
			} finally {
				if (c != null)
					c.close();
			}
			CachableApiResult<Menu> syncedMenu;
			try {
				syncedMenu = api.getMenu(menuId, etag);
			} catch (ApiServerException e) {
				// A 404 means the menu no longer exists on the server, so its local row is
				// removed. Every server error, 404 or not, is rethrown as the cause of an
				// IOException, so this path reports RESULT_IO_ERROR rather than RESULT_SERVER_ERROR.
				if (e.getStatusCode() == 404) // menu not found
					getContentResolver().delete(menuUri, null, null);
				throw new IOException(e);
			}

			Log.d(TAG, "Downloaded list of meals");
			if (syncedMenu == null) {
				Log.d(TAG, "Nothing changed...");
			} else {
				// Unquoted comma-separated meal ids, for example "12,15", used to delete this
				// menu's meals that the server no longer lists.
				StringBuilder sb = new StringBuilder();
				boolean first = true;
				for (DateAndMeal m : syncedMenu.getResult().getMeals()) {
					if (!first)
						sb.append(",");
					sb.append(m.meal.getId());
					first = false;
				}
				String idCol = SQLiteTable.ID_COLUMN.getName();
				Uri mensaMealsUri = Uri.withAppendedPath(menuUri, "meals");
				Uri mealsUri = Uri.withAppendedPath(MiraTec.getContentProviderUri(this), "meals");
				int count = cr.delete(mensaMealsUri, idCol + " NOT IN " + "(" + sb.toString() + ")",
						null);
				Log.v(TAG, "Deleted " + count + " outdated meals");
				ContentValues values = new ContentValues();
				int insertCount = 0;
				int updateCount = 0;
				for (DateAndMeal m : syncedMenu.getResult().getMeals()) {
					values.clear();
					// An empty or missing type is stored as SQL null, not as an empty string.
					if (!TextUtils.isEmpty(m.meal.getType()))
						values.put(Tables.MEAL_COL_TYPE.getName(), m.meal.getType());
					else
						values.put(Tables.MEAL_COL_TYPE.getName(), (String) null);

					values.put(Tables.MEAL_COL_NAME.getName(), m.meal.getName());
					values.put(idCol, m.meal.getId());
					values.put(Tables.MEAL_COL_DATE.getName(), MiraTec.DB_DATE_FORMAT.format(m.date));
					if (m.meal.getAverage() == null)
						values.putNull(Tables.MEAL_COL_AVERAGE_RATING.getName());
					else
						values.put(Tables.MEAL_COL_AVERAGE_RATING.getName(), m.meal.getAverage());
					values.put(Tables.MEAL_COL_NUMBER_OF_RATINGS.getName(),
							m.meal.getNumberOfRatings());
					// Without the user's own rating, both the own comment and the own rating are
					// cleared, so a rating removed on the server is removed locally too.
					if (m.meal.getOwnRating() == null) {
						values.putNull(Tables.MEAL_COL_OWN_COMMENT.getName());
						values.putNull(Tables.MEAL_COL_OWN_RATING.getName());
					} else {
						Rating rating = m.meal.getOwnRating();
						if (TextUtils.isEmpty(rating.getComment()))
							values.putNull(Tables.MEAL_COL_OWN_COMMENT.getName());
						else
							values.put(Tables.MEAL_COL_OWN_COMMENT.getName(), rating.getComment());
						values.put(Tables.MEAL_COL_OWN_RATING.getName(), rating.getRating());
					}

					// The insert is tried first. The code takes a null URI to mean the meal
					// already exists, and then updates it through the top-level meals URI by id.
					Uri mealUri = cr.insert(mensaMealsUri, values);
					if (mealUri != null) {
						insertCount++;
					} else {
						mealUri = ContentUris.withAppendedId(mealsUri, m.meal.getId());
						cr.update(mealUri, values, null, null);
						updateCount++;
					}

					// Child rows are refreshed for every meal, whether it was inserted or updated,
					// using whichever URI was chosen above.
					updatePrices(mealUri, m.meal);
					updateAdditives(mealUri, m.meal);
					updatePhotos(mealUri, m.meal);
				}

				// Written only after all meals are stored, so a sync that throws midway keeps the
				// old ETag and fetches the full menu next time.
				ContentValues menuValues = new ContentValues(1);
				menuValues.put(Tables.MENU_COL_LAST_UPDATE.getName(),
						MiraTec.DB_DATE_TIME_FORMAT.format(new Date()));
				menuValues.put(Tables.MENU_COL_ETAG.getName(), syncedMenu.getEtag());
				cr.update(menuUri, menuValues, null, null);

				Log.v(TAG, "Inserted " + insertCount + " meals and updated " + updateCount
						+ " existing meals");
				Log.d(TAG, "Synchronization of meal list finished.");
			}
		} finally {
			endSuspendNotification();
		}
	}

	/**
	 * Deletes the meal's photo links whose photo id is not in the server list. It then
	 * bulk-inserts every photo of the meal, including ones already present; how a duplicate id is
	 * handled is up to the provider.
	 */
	private void updatePhotos(Uri mealUri, Meal m) {
		ContentResolver cr = getContentResolver();
		Uri mealPhotosUri = Uri.withAppendedPath(mealUri, "photos");
		ArrayList<ContentValues> valuesList = new ArrayList<>();

		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Photo p : m.getPhotos()) {
			if (!first)
				sb.append(",");
			sb.append(p.getId());
			valuesList.add(mealPhotoToContentValues(p, null));
			first = false;
		}
		cr.delete(mealPhotosUri,
				Tables.MEAL_USER_PHOTO_TABLE.getReferenceColumn(Tables.USER_PHOTO_TABLE).getName()
						+ " NOT IN (" + sb.toString() + ")", null);

		cr.bulkInsert(mealPhotosUri, valuesList.toArray(new ContentValues[valuesList.size()]));
	}

	/**
	 * Fills the recycled values object after clearing it, or a new one when recycle is null. URLs
	 * are stored as strings, the time is stored in the database date-time format, and the flags
	 * are stored as booleans.
	 */
	public static ContentValues mealPhotoToContentValues(Photo p, ContentValues recycle) {
		ContentValues values;
		if (recycle != null) {
			values = recycle;
			recycle.clear();
		} else {
			values = new ContentValues();
		}
		values.put(PHOTO_COL_ID, p.getId());
		values.put(PHOTO_COL_URL_FULL, p.getSrc().toString());
		values.put(PHOTO_COL_URL_THUMB, p.getThumb().toString());
		values.put(PHOTO_COL_DATE_TIME, MiraTec.DB_DATE_TIME_FORMAT.format(p.getDateTime()));
		values.put(PHOTO_COL_VERIFIED, p.isVerified());
		values.put(PHOTO_COL_OWN, p.isOwn());
		return values;
	}

	/**
	 * Additives are fully replaced like prices: the meal's links are deleted before inserting.
	 */
	private void updateAdditives(Uri mealUri, Meal m) {
		ContentResolver cr = getContentResolver();
		Uri mealAdditivesUri = Uri.withAppendedPath(mealUri, "additives");
		// With no additives, the delete still runs and the bulk insert gets an empty array,
		// leaving the meal with none.
		cr.delete(mealAdditivesUri, null, null);
		ArrayList<ContentValues> valuesList = new ArrayList<>();
		for (Additive a : m.getAdditives()) {
			ContentValues values = new ContentValues();
			values.put(Tables.ADDITIVE_COL_NAME.getName(), a.getName());
			valuesList.add(values);
		}
		cr.bulkInsert(mealAdditivesUri, valuesList.toArray(new ContentValues[valuesList.size()]));
	}

	/**
	 * Prices are fully replaced: every price row of the meal is deleted and the server's list is
	 * inserted. An empty currency or type is left out of the values, so the provider decides what
	 * that column gets.
	 */
	private void updatePrices(Uri mealUri, Meal m) {
		ContentResolver cr = getContentResolver();
		Uri mealPricesUri = Uri.withAppendedPath(mealUri, "prices");
		cr.delete(mealPricesUri, null, null);
		String currencyCol = Tables.PRICE_COL_CURRENCY.getName();
		String typeCol = Tables.PRICE_COL_TYPE.getName();
		String valueCol = Tables.PRICE_COL_VALUE.getName();
		ArrayList<ContentValues> valuesList = new ArrayList<>();
		for (Price p : m.getPrices()) {
			ContentValues values = new ContentValues();
			if (!TextUtils.isEmpty(p.getCurrency()))
				values.put(currencyCol, p.getCurrency());
			if (!TextUtils.isEmpty(p.getType()))
				values.put(typeCol, p.getType());
			values.put(valueCol, p.getValue());
			valuesList.add(values);
		}
		cr.bulkInsert(mealPricesUri, valuesList.toArray(new ContentValues[valuesList.size()]));
	}

}
