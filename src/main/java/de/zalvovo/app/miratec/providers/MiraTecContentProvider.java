/*
 * Serves a SQLite database of menus, mensas, meals, additives, prices and user photos, plus one
 * in-memory sync-state row, through content URIs. onCreate builds the UriMatcher, and query,
 * insert, update, delete and bulkInsert switch on its match codes, turning path segments into
 * bound WHERE arguments that go ahead of the caller's own. Deletes of menus and meals recurse
 * through delete on child URIs, so linked rows go in the same transaction. Every change passes
 * through notifyChange, which sends at once or, while suspension is on, queues the URI until it is
 * switched off.
 */
package de.zalvovo.app.miratec.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import de.zalvovo.app.errorreporter.ExceptionReporter;
import de.zalvovo.app.miratec.MiraTec;
import de.zalvovo.app.miratec.storage.SQLiteColumn;
import de.zalvovo.app.miratec.storage.SQLiteTable;
import de.zalvovo.app.miratec.storage.Tables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;

/**
 * Most write cases build a WHERE of the form "<column>=? AND (<caller clause>)" and put the path
 * value first in the argument array, so the placeholders and values line up.
 */
public class MiraTecContentProvider extends ContentProvider {
	/**
	 * Match codes returned by uriMatcher for the paths registered in createMatcher. query, delete,
	 * update, insert, bulkInsert and getType switch on them, so a new path needs a code here, a
	 * line in createMatcher and a case in each method that should accept it.
	 */
	protected static final int MENU = 1;
	protected static final int MENU_ID = 2;
	protected static final int MENU_MENSA = 3;
	protected static final int MENSA = 4;
	protected static final int MENSA_ID = 5;
	protected static final int MENU_MEAL = 6;
	protected static final int MEAL_ID = 7;
	protected static final int MEAL_DATE_MIN = 8;
	protected static final int MEAL_DATE_BETWEEN = 9;
	protected static final int MEAL_DATE_MAX = 10;
	protected static final int ADDITIVE = 13;
	protected static final int ADDITIVE_ID = 14;
	protected static final int PRICE = 15;
	protected static final int PRICE_ID = 16;
	protected static final int MENU_MEAL_DATE = 17;
	protected static final int MEAL_PHOTO = 18;
	protected static final int PHOTO = 19;
	protected static final int PHOTO_ID = 20;
	/**
	 * SUSPENSION is handled only by update, the three mensa state and city codes only by query,
	 * and SYNC_STATE by query and update. getType has no case for any of these five and throws for
	 * them.
	 */
	private static final int SUSPENSION = 21;
	private static final int MENSA_STATES = 22;
	private static final int STATE_CITIES = 23;
	private static final int CITY_MENSAS = 24;
	private static final int SYNC_STATE = 25;

	/**
	 * File name opened by the helper. onCreate deletes a file with a different name, so changing
	 * this string starts from an empty database.
	 */
	private static final String DATABASE_NAME = "miratec2";
	/**
	 * Any change to Tables.VERSION makes SQLiteOpenHelper call onUpgrade on the next open, which
	 * drops and recreates the tables unless the step is exactly 5 to 6.
	 */
	private static final int DATABASE_VERSION = Tables.VERSION;

	private static final String TAG = MiraTecContentProvider.class.getSimpleName();

	private String authority;

	/**
	 * Created in onCreate. The database itself opens on the first getReadableDatabase or
	 * getWritableDatabase call that a CRUD method makes.
	 */
	private DatabaseHelper mOpenHelper;

	/**
	 * Suspended notification URIs in the order they will be sent. A URI is in here at most once,
	 * because notifyChange moves a repeated one to the tail.
	 */
	private ConcurrentLinkedQueue<Uri> suspendedNotifications = new ConcurrentLinkedQueue<Uri>();
	/**
	 * Mirrors the queue's contents for quick membership checks. Both collections are changed only
	 * while holding this set's monitor.
	 */
	private HashSet<Uri> suspendedNotificationsSet = new HashSet<Uri>();
	/**
	 * Volatile because notifyChange reads it without a lock, while update on the suspension URI
	 * may switch it from another thread.
	 */
	private volatile boolean suspendNotifications = false;

	/**
	 * Built by createMatcher. Because of NO_MATCH, an unregistered path reaches the default case
	 * of each switch, which throws IllegalArgumentException.
	 */
	private UriMatcher uriMatcher;
	/**
	 * Base provider URI. appendPath adds segments to it to build the URIs that receive change
	 * notifications.
	 */
	private Uri contentUri;

	/**
	 * Null means there is no sync-state row. Otherwise it holds one value per entry of
	 * SYNC_STATE_COLS, in the same order; update writes it and SyncStateCursor reads it live.
	 */
	private String[] syncState = null;

	public static final String SYNC_STATE_COL_TYPE = "type";
	public static final String SYNC_STATE_COL_PROGRESS = "progress";
	public static final String SYNC_STATE_COL_URL = "url";
	/**
	 * Each name's array index is both the column index SyncStateCursor uses and the slot update
	 * fills, so reordering the array changes both together.
	 */
	private static final String[] SYNC_STATE_COLS = { SYNC_STATE_COL_TYPE, SYNC_STATE_COL_PROGRESS, SYNC_STATE_COL_URL };
	public static final String SYNC_STATE_TYPE_MENU = "menus";
	public static final String SYNC_STATE_TYPE_MENSAS = "mensas";

	/**
	 * Creates the schema from the Tables definitions on first open, and migrates or rebuilds it
	 * when DATABASE_VERSION changes.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		private Context context;

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The plain tables are created before the bridge tables that link meals to additives
			// and to user photos.
			db.execSQL(Tables.MENU_TABLE.buildCreateQuery(true));
			db.execSQL(Tables.MENSA_TABLE.buildCreateQuery(true));
			db.execSQL(Tables.MEAL_TABLE.buildCreateQuery(true));
			db.execSQL(Tables.ADDITIVE_TABLE.buildCreateQuery(true));
			db.execSQL(Tables.MEAL_ADDITIVE_TABLE.buildCreateQuery(true));
			db.execSQL(Tables.PRICE_TABLE.buildCreateQuery(true));
			// Index on the meal date column, named index_<table>_<column>. With IF NOT EXISTS the
			// statement does nothing when an index of that name is already there.
			db.execSQL(String.format("CREATE INDEX IF NOT EXISTS index_%s_%s ON %s (%s);", Tables.MEAL_TABLE.getName(), Tables.MEAL_COL_DATE.getName(), Tables.MEAL_TABLE.getName(), Tables.MEAL_COL_DATE.getName()));
			db.execSQL(Tables.USER_PHOTO_TABLE.buildCreateQuery(true));
			db.execSQL(Tables.MEAL_USER_PHOTO_TABLE.buildCreateQuery(true));
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only the exact step from version 5 to 6 keeps data: it adds the number-of-ratings
			// column to meals and sets the ETag of every menu row to NULL. Any other pair, such as
			// 5 to 7 or 4 to 6, drops the tables and recreates them empty.
			if (oldVersion == 5 && newVersion == 6) {
				String updateSql1 = "ALTER TABLE " + Tables.MEAL_TABLE.getName() + " ADD COLUMN " + Tables.MEAL_COL_NUMBER_OF_RATINGS.buildColumnDefinition(true);
				String updateSql2 = "UPDATE " + Tables.MENU_TABLE.getName() + " SET " + Tables.MENU_COL_ETAG.getName() + "= NULL";
				db.execSQL(updateSql1);
				db.execSQL(updateSql2);
			} else {
				dropTables(db);
				onCreate(db);
			}
		}

		/**
		 * Besides the tables onCreate makes, this also drops IMPORTER_TABLE and PHOTO_TABLE, which
		 * onCreate does not recreate.
		 */
		private void dropTables(SQLiteDatabase db) {
			db.execSQL(Tables.IMPORTER_TABLE.buildDropQuery(true));
			db.execSQL(Tables.MENSA_TABLE.buildDropQuery(true));
			db.execSQL(Tables.MENU_TABLE.buildDropQuery(true));
			db.execSQL(Tables.MEAL_TABLE.buildDropQuery(true));
			db.execSQL(Tables.ADDITIVE_TABLE.buildDropQuery(true));
			db.execSQL(Tables.MEAL_ADDITIVE_TABLE.buildDropQuery(true));
			db.execSQL(Tables.PRICE_TABLE.buildDropQuery(true));

			db.execSQL(Tables.PHOTO_TABLE.buildDropQuery(true));
			db.execSQL(Tables.MEAL_USER_PHOTO_TABLE.buildDropQuery(true));

			db.execSQL(Tables.USER_PHOTO_TABLE.buildDropQuery(true));
		}
	}

	/**
	 * Registers the error reporter first, then builds the helper and reads the authority and base
	 * URI. createMatcher must come after the authority is read, because every path it registers
	 * uses it.
	 */
	@Override
	public boolean onCreate() {
		ExceptionReporter.register(getContext());
		// This deletes the database file named "miratec" on every start. The helper uses
		// "miratec2", so it does not touch the current data.
		getContext().deleteDatabase("miratec");
		mOpenHelper = new DatabaseHelper(getContext());
		authority = MiraTec.getContentProviderAuthority(getContext());
		contentUri = MiraTec.getContentProviderUri(getContext());
		createMatcher();
		return true;
	}

	/**
	 * Each path maps to one code. "#" accepts only a segment of digits and "*" any text, so a menu
	 * or meal id that is not a number gives NO_MATCH. Calling this again replaces the matcher with
	 * a fresh one for the current authority.
	 */
	public void createMatcher() {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(authority, "menus", MENU);
		uriMatcher.addURI(authority, "menus/#", MENU_ID);
		uriMatcher.addURI(authority, "mensas", MENSA);
		uriMatcher.addURI(authority, "mensas/states", MENSA_STATES);
		uriMatcher.addURI(authority, "mensas/states/*/cities", STATE_CITIES);
		uriMatcher.addURI(authority, "mensas/states/*/cities/*/mensas", CITY_MENSAS);
		uriMatcher.addURI(authority, "menus/#/mensas", MENU_MENSA);
		uriMatcher.addURI(authority, "mensas/#", MENSA_ID);
		uriMatcher.addURI(authority, "menus/#/meals", MENU_MEAL);
		uriMatcher.addURI(authority, "menus/#/mealdates", MENU_MEAL_DATE);
		uriMatcher.addURI(authority, "menus/#/meals/date-min/#/#/#", MEAL_DATE_MIN);
		uriMatcher.addURI(authority, "menus/#/meals/date-between/#/#/#/#", MEAL_DATE_BETWEEN);
		uriMatcher.addURI(authority, "menus/#/meals/date-max/#/#/#", MEAL_DATE_MAX);
		uriMatcher.addURI(authority, "meals/#", MEAL_ID);
		uriMatcher.addURI(authority, "meals/#/additives", ADDITIVE);
		uriMatcher.addURI(authority, "meals/#/photos", MEAL_PHOTO);
		uriMatcher.addURI(authority, "additives/#", ADDITIVE_ID);
		uriMatcher.addURI(authority, "meals/#/prices", PRICE);
		uriMatcher.addURI(authority, "prices/#", PRICE_ID);
		uriMatcher.addURI(authority, "photos", PHOTO);
		uriMatcher.addURI(authority, "photos/#", PHOTO_ID);
		uriMatcher.addURI(authority, "suspension", SUSPENSION);
		uriMatcher.addURI(authority, "syncstate", SYNC_STATE);
	}

	private void notifyChange(Uri uri) {
		// While suspended, a URI whose last segment is "syncstate" still goes out at once, so sync
		// progress keeps reaching observers; any other URI is queued. A URI already queued is
		// removed and appended again, so with A, B, A arriving, the flush sends B and then A.
		if (suspendNotifications) {
			if (uri.getLastPathSegment().equals("syncstate")) {
				getContext().getContentResolver().notifyChange(uri, null);
			} else {
				synchronized (suspendedNotificationsSet) {
					if (suspendedNotificationsSet.contains(uri)) {
						suspendedNotifications.remove(uri);
					}
					suspendedNotifications.add(uri);
					suspendedNotificationsSet.add(uri);
				}
			}
		} else {
			getContext().getContentResolver().notifyChange(uri, null);
		}
	}

	/**
	 * Polls under the same monitor notifyChange holds while enqueueing. A concurrent enqueue
	 * therefore waits until the drain ends, and the queue and set cannot disagree.
	 */
	private void notifyOutstandingChanges() {
		Uri uri;
		synchronized (suspendedNotificationsSet) {
			while ((uri = suspendedNotifications.poll()) != null) {
				getContext().getContentResolver().notifyChange(uri, null);
				suspendedNotificationsSet.remove(uri);
			}
		}
	}

	/**
	 * Does nothing when the state is unchanged. Switching from suspended to live sends every
	 * queued URI in queue order.
	 */
	private void setSuspended(boolean suspended) {
		if (suspendNotifications == suspended)
			return;
		suspendNotifications = suspended;
		if (!suspended) {
			notifyOutstandingChanges();
		}
	}

	/**
	 * Builds a SQLiteQueryBuilder per match code: the table, WHERE fragments with "?"
	 * placeholders, an optional projection map and a default sort. The builder wraps the appended
	 * WHERE in parentheses and ANDs it with the caller's selection.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Values for the placeholders written by appendWhere, in the order they appear in the
		// WHERE text.
		List<String> selectionArgsList = new ArrayList<String>();
		String defaultOrder = null;
		// Set only by MENSA_STATES.
		String groupBy = null;

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (uriMatcher.match(uri)) {
		case MENU_ID:
			// The id goes into the SQL text rather than as a bound argument; the "#" pattern lets
			// only digits through. The case then falls through to MENU for the table and order.
			qb.appendWhere(SQLiteTable.ID_COLUMN.getName() + "=" + uri.getPathSegments().get(1));
		case MENU:
			qb.setTables(Tables.MENU_TABLE.getName());
			defaultOrder = Tables.MENU_COL_NAME.getName();
			break;

		case MENU_MENSA:
			// Mensas whose menu reference column equals the menu id from path segment 1.
			qb.setTables(Tables.MENSA_TABLE.getName());
			String menu_id_col = Tables.MENSA_TABLE.getReferenceColumn(Tables.MENU_TABLE).getName();
			defaultOrder = Tables.MENSA_COL_NAME.getName();
			qb.appendWhere(menu_id_col + "=?");
			selectionArgsList.add(uri.getPathSegments().get(1));
			break;

		case MENSA_ID:
			// Falls through to MENSA, which sets the table and order; MENSA on its own has no
			// filter.
			qb.appendWhere(SQLiteTable.ID_COLUMN.getName() + "=?");
			selectionArgsList.add(uri.getPathSegments().get(1));
		case MENSA:
			qb.setTables(Tables.MENSA_TABLE.getName());
			defaultOrder = Tables.MENSA_COL_NAME.getName();
			break;

		case MENSA_STATES:
			// Returns one row per state through GROUP BY on the state column. The projection map
			// passes the caller's columns through unchanged and adds state and id. With a null
			// projection the builder selects every map value, so the result has just the state and
			// id columns.
			qb.setTables(Tables.MENSA_TABLE.getName());
			defaultOrder = Tables.MENSA_COL_STATE.getName();
			Map<String, String> stateColsMap = new HashMap<String, String>();
			if (projection != null) {
				for (String col : projection) {
					stateColsMap.put(col, col);
				}
			}
			stateColsMap.put(Tables.MENSA_COL_STATE.getName(), Tables.MENSA_COL_STATE.getName());
			stateColsMap.put(Tables.MENSA_COL_ID.getName(), Tables.MENSA_COL_ID.getName());
			groupBy = Tables.MENSA_COL_STATE.getName();

			qb.setProjectionMap(stateColsMap);
			break;

		case STATE_CITIES:
			// Distinct cities of the state in path segment 2, as in
			// .../mensas/states/<state>/cities. Only the caller's own columns and the city column
			// are in the map.
			qb.setTables(Tables.MENSA_TABLE.getName());
			defaultOrder = Tables.MENSA_COL_CITY.getName();
			qb.setDistinct(true);
			Map<String, String> projectionMap = new HashMap<String, String>();
			if (projection != null) {
				for (String col : projection) {
					projectionMap.put(col, col);
				}
			}
			String state = uri.getPathSegments().get(2);

			String stateCol = Tables.MENSA_COL_STATE.getName();
			qb.appendWhere(stateCol + "=?");

			projectionMap.put(Tables.MENSA_COL_CITY.getName(), Tables.MENSA_COL_CITY.getName());
			qb.setProjectionMap(projectionMap);

			selectionArgsList.add(state);
			break;

		case CITY_MENSAS:
			// All mensas of one state and city. For
			// .../mensas/states/<state>/cities/<city>/mensas, the state is segment 2 and the city
			// segment 4. The second fragment carries its own " AND " because appendWhere only
			// concatenates.
			qb.setTables(Tables.MENSA_TABLE.getName());
			defaultOrder = Tables.MENSA_COL_STATE.getName();

			state = uri.getPathSegments().get(2);
			String city = uri.getPathSegments().get(4);

			stateCol = Tables.MENSA_COL_STATE.getName();
			String cityCol = Tables.MENSA_COL_CITY.getName();

			qb.appendWhere(stateCol + "=?");
			qb.appendWhere(" AND " + cityCol + "=?");

			selectionArgsList.add(state);
			selectionArgsList.add(city);
			break;

		case MENU_MEAL:
			// All meals of the menu in segment 1, sorted by date, then type, then name.
			qb.setTables(Tables.MEAL_TABLE.getName());
			defaultOrder = Tables.MEAL_COL_DATE.getName() + ", " + Tables.MEAL_COL_TYPE.getName() + ", " + Tables.MEAL_COL_NAME.getName();
			String menu_col = Tables.MEAL_TABLE.getReferenceColumn(Tables.MENU_TABLE).getName();
			qb.appendWhere(menu_col + "=?");
			selectionArgsList.add(uri.getPathSegments().get(1));
			break;

		case MENU_MEAL_DATE:
			// One row per distinct meal date of the menu. The id column is replaced by
			// strftime('%s', date), which is the date as seconds since 1970, so each date row gets
			// its own numeric id. DISTINCT works on all projected columns, so asking for more
			// columns can give several rows per date.
			qb.setTables(Tables.MEAL_TABLE.getName());
			defaultOrder = Tables.MEAL_COL_DATE.getName();
			String menu_id_columnName = Tables.MEAL_TABLE.getReferenceColumn(Tables.MENU_TABLE).getName();
			String menu_id = uri.getPathSegments().get(1);
			qb.appendWhere(menu_id_columnName + "=?");
			selectionArgsList.add(menu_id);
			qb.setDistinct(true);
			Map<String, String> columnMap = new HashMap<String, String>();
			if (projection != null) {
				for (String col : projection) {
					columnMap.put(col, col);
				}
			}
			columnMap.put(SQLiteTable.ID_COLUMN.getName(), "strftime('%s'," + Tables.MEAL_COL_DATE.getName() + ") AS " + SQLiteTable.ID_COLUMN.getName());
			columnMap.put(Tables.MEAL_COL_DATE.getName(), Tables.MEAL_COL_DATE.getName());
			columnMap.put(menu_id_columnName, menu_id_columnName);
			qb.setProjectionMap(columnMap);
			break;

		case MEAL_DATE_MIN: {
			// For .../menus/<id>/meals/date-min/<year>/<month>/<day>, the menu id is segment 1 and
			// the date parts are segments 4 to 6. Selects meals on or after that day.
			qb.setTables(Tables.MEAL_TABLE.getName());
			defaultOrder = Tables.MEAL_COL_DATE.getName() + ", " + Tables.MEAL_COL_TYPE.getName() + ", " + Tables.MEAL_COL_NAME.getName();
			String menuId_column = Tables.MEAL_TABLE.getReferenceColumn(Tables.MENU_TABLE).getName();
			qb.appendWhere(menuId_column + "=?");

			String year = uri.getPathSegments().get(4);
			String month = uri.getPathSegments().get(5);
			// SQLite's date() parses only zero-padded YYYY-MM-DD text, so month "3" and day "7"
			// become "03" and "07". The year is used as given.
			if (month.length() == 1) {
				month = "0" + month;
			}
			String day = uri.getPathSegments().get(6);
			if (day.length() == 1) {
				day = "0" + day;
			}
			String date = year + "-" + month + "-" + day;
			qb.appendWhere(" AND " + "date(" + Tables.MEAL_COL_DATE + ") >= date(?)");
			// Added in placeholder order: the menu id first, then the date.
			selectionArgsList.add(uri.getPathSegments().get(1));
			selectionArgsList.add(date);
		}
			break;

		case MEAL_DATE_BETWEEN: {
			// Same layout as date-min, plus a day count N in segment 7. Selects meals from the
			// start day up to, but not including, the day N days later. With N = 1 only the start
			// day matches, which is the form that insertMeal and delete notify.
			qb.setTables(Tables.MEAL_TABLE.getName());
			defaultOrder = Tables.MEAL_COL_DATE.getName() + ", " + Tables.MEAL_COL_TYPE.getName() + ", " + Tables.MEAL_COL_NAME.getName();
			String menuId_column = Tables.MEAL_TABLE.getReferenceColumn(Tables.MENU_TABLE).getName();
			String menuId = uri.getPathSegments().get(1);
			qb.appendWhere(menuId_column + "=?");

			String year = uri.getPathSegments().get(4);
			String month = uri.getPathSegments().get(5);
			if (month.length() == 1) {
				month = "0" + month;
			}
			String day = uri.getPathSegments().get(6);
			if (day.length() == 1) {
				day = "0" + day;
			}
			String date = year + "-" + month + "-" + day;

			// Becomes the SQLite date modifier used as the second argument of date(?, ?). For
			// example, segment "7" gives "+7 days".
			String days = "+" + uri.getPathSegments().get(7) + " days";

			qb.appendWhere(" AND " + "date(" + Tables.MEAL_COL_DATE + ") >= date(?)");
			qb.appendWhere(" AND " + "date(" + Tables.MEAL_COL_DATE + ") < date(?, ?)");
			// Four values for four placeholders: the menu id, the start date for the lower bound,
			// then the start date and the modifier for the upper bound.
			selectionArgsList.add(menuId);
			selectionArgsList.add(date);
			selectionArgsList.add(date);
			selectionArgsList.add(days);
		}
			break;

		case MEAL_DATE_MAX: {
			// Meals of the menu strictly before the given day, using the same segment layout as
			// date-min.
			qb.setTables(Tables.MEAL_TABLE.getName());
			defaultOrder = Tables.MEAL_COL_DATE.getName() + ", " + Tables.MEAL_COL_TYPE.getName() + ", " + Tables.MEAL_COL_NAME.getName();
			String menuId_column = Tables.MEAL_TABLE.getReferenceColumn(Tables.MENU_TABLE).getName();
			qb.appendWhere(menuId_column + "=?");

			String year = uri.getPathSegments().get(4);
			String month = uri.getPathSegments().get(5);
			if (month.length() == 1) {
				month = "0" + month;
			}
			String day = uri.getPathSegments().get(6);
			if (day.length() == 1) {
				day = "0" + day;
			}
			String date = year + "-" + month + "-" + day;

			qb.appendWhere(" AND " + "date(" + Tables.MEAL_COL_DATE + ") < date(?)");
			selectionArgsList.add(uri.getPathSegments().get(1));
			selectionArgsList.add(date);
		}
			break;

		case MEAL_ID:
			// A single meal by the id in segment 1. There is no default order because at most one
			// row matches.
			qb.setTables(Tables.MEAL_TABLE.getName());
			qb.appendWhere(SQLiteTable.ID_COLUMN.getName() + "=?");
			selectionArgsList.add(uri.getPathSegments().get(1));
			break;

		case ADDITIVE:
			// An implicit join of the meal-additive bridge and the additive table. The bridge's
			// additive reference must equal the unprefixed id column, and the bridge's meal
			// reference must equal the meal id from segment 1.
			qb.setTables(Tables.MEAL_ADDITIVE_TABLE.getName() + ", " + Tables.ADDITIVE_TABLE.getName());
			defaultOrder = Tables.ADDITIVE_COL_NAME.getName();
			String mealIdColumnName = Tables.MEAL_ADDITIVE_TABLE.getReferenceColumn(Tables.MEAL_TABLE).getName();
			String additiveIdColumnName = Tables.MEAL_ADDITIVE_TABLE.getReferenceColumn(Tables.ADDITIVE_TABLE).getName();
			qb.appendWhere(mealIdColumnName + "=?");
			qb.appendWhere(" AND " + additiveIdColumnName + "=" + SQLiteTable.ID_COLUMN.getName());
			selectionArgsList.add(uri.getPathSegments().get(1));
			break;

		case ADDITIVE_ID:
			qb.setTables(Tables.ADDITIVE_TABLE.getName());
			qb.appendWhere(SQLiteTable.ID_COLUMN + "=?");
			selectionArgsList.add(uri.getPathSegments().get(1));
			break;

		case PRICE:
			// Prices of the meal in segment 1, ordered by value and then type.
			qb.setTables(Tables.PRICE_TABLE.getName());
			defaultOrder = Tables.PRICE_COL_VALUE.getName() + ", " + Tables.PRICE_COL_TYPE.getName();
			String priceMealIdColumnName = Tables.PRICE_TABLE.getReferenceColumn(Tables.MEAL_TABLE).getName();
			qb.appendWhere(priceMealIdColumnName + "=?");
			selectionArgsList.add(uri.getPathSegments().get(1));
			break;

		case PRICE_ID:
			qb.setTables(Tables.PRICE_TABLE.getName());
			qb.appendWhere(SQLiteTable.ID_COLUMN + "=?");
			selectionArgsList.add(uri.getPathSegments().get(1));
			break;

		case MEAL_PHOTO:
			// Photos linked to the meal in segment 1 through the bridge table, leaving out rows
			// whose deleted flag is not 0.
			qb.setTables(Tables.USER_PHOTO_TABLE.getName() + ", " + Tables.MEAL_USER_PHOTO_TABLE.getName());
			String userPhotoIdColumnName = Tables.MEAL_USER_PHOTO_TABLE.getReferenceColumn(Tables.USER_PHOTO_TABLE).getName();
			String mealPhotoIdColumnName = Tables.MEAL_USER_PHOTO_TABLE.getReferenceColumn(Tables.MEAL_TABLE).getName();
			qb.appendWhere(SQLiteTable.ID_COLUMN.getName() + "=" + userPhotoIdColumnName);
			qb.appendWhere(" AND " + mealPhotoIdColumnName + "=?");
			qb.appendWhere(" AND " + Tables.USER_PHOTO_COL_DELETED + "=0");
			selectionArgsList.add(uri.getPathSegments().get(1));
			break;

		case PHOTO_ID:
			// Falls through to PHOTO for the table. PHOTO on its own returns every user photo
			// matching the caller's selection, with no filter on the deleted flag.
			qb.appendWhere(SQLiteTable.ID_COLUMN + "=?");
			selectionArgsList.add(uri.getPathSegments().get(1));

		case PHOTO:
			qb.setTables(Tables.USER_PHOTO_TABLE.getName());
			break;

		case SYNC_STATE:
			// Sync state is held in memory, not in the database. Each query gets its own cursor
			// over it, so closing one leaves the others open.
			Cursor syncStateCursor = new SyncStateCursor();
			syncStateCursor.setNotificationUri(getContext().getContentResolver(), uri);
			return syncStateCursor;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		String orderBy;
		// The caller's sort order wins when it is not empty. Otherwise the default set above is
		// used, which stays null for cases that set none.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = defaultOrder;
		} else {
			orderBy = sortOrder;
		}

		// The URI arguments come first, as their placeholders precede the given selection
		String[] newSelectionArgs = combineArrays(selectionArgsList.toArray(new String[selectionArgsList.size()]), selectionArgs);

		// delete calls this method from inside its own transactions, on the same thread, to find
		// the rows it is about to remove.
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, newSelectionArgs, groupBy, null, orderBy);
		// Ties the cursor to the requested URI, so its observers learn of a notifyChange on that
		// URI. During suspension that notice waits until the queue is flushed.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * Concatenates two nullable arrays, the first one first. It returns null, not an empty array,
	 * when both are null or empty; for example, {"5"} and {"x", "y"} give {"5", "x", "y"}.
	 */
	private String[] combineArrays(String[] array1, String[] array2) {
		int array1Len = array1 == null ? 0 : array1.length;
		int array2Len = array2 == null ? 0 : array2.length;
		int totalLength = array1Len + array2Len;
		if (totalLength == 0) {
			return null;
		}
		String[] result = new String[totalLength];
		if (array1 != null) {
			System.arraycopy(array1, 0, result, 0, array1Len);
		}
		if (array2 != null) {
			System.arraycopy(array2, 0, result, array1Len, array2Len);
		}
		return result;
	}

	/**
	 * Each case deletes inside a transaction and returns the number of rows its own delete
	 * removed. Menus and meal groups recurse through delete on child URIs, and each recursive call
	 * opens a nested transaction on the same database, so a child that fails rolls back the whole
	 * outer delete. Recursive calls notify their own URIs.
	 */
	@Override
	public int delete(Uri uri, String whereClause, String[] whereArgs) {
		int count = 0;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
		// For every matching menu, deletes its mensas and its meals (and, through them, prices,
		// additive links and photos) before deleting the menu rows with the same clause.
		case MENU:
			db.beginTransaction();
			try {
				// query on the MENU URI applies the same whereClause and whereArgs, so the ids
				// found are those of the rows the final delete removes.
				Cursor c = query(uri, new String[] { SQLiteTable.ID_COLUMN.getName() }, whereClause, whereArgs, null);
				try {
					c.moveToFirst();
					while (!c.isAfterLast()) {
						int menuId = c.getInt(c.getColumnIndex(SQLiteTable.ID_COLUMN.getName()));
						Uri deleteMensaUri = Uri.parse("content://" + authority + "/menus/" + menuId + "/mensas");
						delete(deleteMensaUri, null, null);
						Uri deleteMealsUri = Uri.parse("content://" + authority + "/menus/" + menuId + "/meals");
						delete(deleteMealsUri, null, null);
						c.moveToNext();
					}
				} finally {
					c.close();
				}

				count = db.delete(Tables.MENU_TABLE.getName(), whereClause, whereArgs);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			break;

		case MENU_ID:
			db.beginTransaction();
			try {
				Cursor c = query(uri, new String[] { SQLiteTable.ID_COLUMN.getName() }, whereClause, whereArgs, null);
				try {
					c.moveToFirst();
					while (!c.isAfterLast()) {
						int menuId = c.getInt(c.getColumnIndex(SQLiteTable.ID_COLUMN.getName()));
						Uri deleteMensaUri = Uri.parse("content://" + authority + "/menus/" + menuId + "/mensas");
						delete(deleteMensaUri, null, null);
						Uri deleteMealsUri = Uri.parse("content://" + authority + "/menus/" + menuId + "/meals");
						delete(deleteMealsUri, null, null);
						c.moveToNext();
					}
				} finally {
					c.close();
				}
				// The query above used the MENU_ID URI, so it found at most this one menu. For
				// example, menu 5 with whereClause "x=?" and {"y"} becomes "<id column>=? AND
				// (x=?)" with {"5", "y"}.
				String menuId = uri.getPathSegments().get(1);
				String finalWhere = SQLiteTable.ID_COLUMN.getName() + "=?" + (!TextUtils.isEmpty(whereClause) ? " AND (" + whereClause + ')' : "");
				whereArgs = combineArrays(new String[] { menuId }, whereArgs);
				count = db.delete(Tables.MENU_TABLE.getName(), finalWhere, whereArgs);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			break;

		case MENU_MENSA:
			db.beginTransaction();
			try {
				// Deletes only the mensa rows of the menu in segment 1; nothing else is cascaded.
				String menu_idColumnName = Tables.MENSA_TABLE.getReferenceColumn(Tables.MENU_TABLE).getName();
				String menuId = uri.getPathSegments().get(1);

				String finalWhere = menu_idColumnName + "=?" + (!TextUtils.isEmpty(whereClause) ? " AND (" + whereClause + ')' : "");
				whereArgs = combineArrays(new String[] { menuId }, whereArgs);
				count = db.delete(Tables.MENSA_TABLE.getName(), finalWhere, whereArgs);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			break;

		case MENSA:
			db.beginTransaction();
			try {
				count = db.delete(Tables.MENSA_TABLE.getName(), whereClause, whereArgs);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			break;

		case MENSA_ID:
			db.beginTransaction();
			try {
				String mensaId = uri.getPathSegments().get(1);

				String finalWhere = SQLiteTable.ID_COLUMN.getName() + "=?" + (!TextUtils.isEmpty(whereClause) ? " AND (" + whereClause + ')' : "");
				whereArgs = combineArrays(new String[] { mensaId }, whereArgs);
				count = db.delete(Tables.MENSA_TABLE.getName(), finalWhere, whereArgs);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			// Besides the requested URI notified at the end, the list of all mensas is notified,
			// since it contained the removed row.
			Uri mensasUri = contentUri.buildUpon().appendPath("mensas").build();
			notifyChange(mensasUri);
			break;

		// Reads the ids and dates of the meals that will go and removes each meal's prices,
		// additive links and photos, then the meals, all in one transaction. After the commit it
		// notifies one single-day date-between URI per affected date, plus the menu's meal-date
		// list.
		case MENU_MEAL: {
			db.beginTransaction();
			String menuId = uri.getPathSegments().get(1);
			HashSet<String> dates = new HashSet<String>();
			Uri menuUri = contentUri.buildUpon().appendPath("menus").appendPath(menuId).build();
			String menu_idColumnName = Tables.MEAL_TABLE.getReferenceColumn(Tables.MENU_TABLE).getName();
			try {
				// The projection needs the id for deleteMealsMembers and the date for the
				// notifications. The set drops repeated dates.
				Cursor c = query(uri, new String[] { SQLiteTable.ID_COLUMN.getName(), Tables.MEAL_COL_DATE.getName() }, whereClause, whereArgs, null);
				try {
					int dateColumnIndex = c.getColumnIndexOrThrow(Tables.MEAL_COL_DATE.getName());
					for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
						dates.add(c.getString(dateColumnIndex));
					}

					// deleteMealsMembers moves the cursor back to the first row itself, so it does
					// not matter that the date loop left it past the end.
					deleteMealsMembers(c);
				} finally {
					c.close();
				}

				String finalWhere = menu_idColumnName + "=?" + (!TextUtils.isEmpty(whereClause) ? " AND (" + whereClause + ')' : "");
				whereArgs = combineArrays(new String[] { menuId }, whereArgs);
				count = db.delete(Tables.MEAL_TABLE.getName(), finalWhere, whereArgs);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			for (String date : dates) {
				// Splits the stored date into year, month and day with groups 1 to 3 of
				// DB_DATE_PATTERN; a date that does not match makes group() throw
				// IllegalStateException. The URI built,
				// .../menus/<id>/meals/date-between/<y>/<m>/<d>/1, matches the one insertMeal
				// notifies for a new meal on that day.
				Matcher matcher = MiraTec.DB_DATE_PATTERN.matcher(date);
				matcher.matches();
				String year = matcher.group(1);
				String month = matcher.group(2);
				String day = matcher.group(3);
				Uri updateUri = uri.buildUpon().appendPath("date-between").appendPath(year).appendPath(month).appendPath(day).appendPath("1").build();
				notifyChange(updateUri);
			}
			Uri mealDatesUri = menuUri.buildUpon().appendPath("mealdates").build();
			notifyChange(mealDatesUri);
		}
			break;

		case MEAL_ID:
			db.beginTransaction();
			// Declared at switch scope, so the date cases below assign this same variable instead
			// of declaring their own.
			String menuId = null;
			try {
				String mealId = uri.getPathSegments().get(1);
				// The children are removed first. The menu id is read before the meal row is
				// deleted, because after that the query would find nothing.
				deleteMealMembers(mealId);

				Cursor menuIdCursor = query(uri, new String[] { Tables.MEAL_TABLE.getReferenceColumn(Tables.MENU_TABLE).getName() }, null, null, null);
				try {
					if (menuIdCursor.moveToFirst()) {
						menuId = menuIdCursor.getString(0);
					}
				} finally {
					menuIdCursor.close();
				}

				String finalWhere = SQLiteTable.ID_COLUMN.getName() + "=?" + (!TextUtils.isEmpty(whereClause) ? " AND (" + whereClause + ')' : "");
				whereArgs = combineArrays(new String[] { mealId }, whereArgs);
				count = db.delete(Tables.MEAL_TABLE.getName(), finalWhere, whereArgs);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				// This sits in the finally block, so the notifications still go out after a
				// failure, as long as the menu id was already read.
				if (menuId != null) {
					Uri menuUri = contentUri.buildUpon().appendPath("menus").appendPath(menuId).build();
					notifyChange(menuUri);
					Uri mealDatesUri = menuUri.buildUpon().appendPath("mealdates").build();
					notifyChange(mealDatesUri);
				}
			}
			break;

		case MEAL_DATE_MIN:
			db.beginTransaction();
			try {
				// The query uses the same date-min URI and caller clause, so its ids are exactly
				// the meals the delete below removes. Their prices, additive links and photos are
				// removed first.
				Cursor c = query(uri, new String[] { SQLiteTable.ID_COLUMN.getName() }, whereClause, whereArgs, null);
				try {
					deleteMealsMembers(c);
				} finally {
					c.close();
				}

				// db.delete cannot use the query builder, so the same menu and date condition is
				// written out again, with the same padding and argument order as in query.
				String menuId_column = Tables.MEAL_TABLE.getReferenceColumn(Tables.MENU_TABLE).getName();
				menuId = uri.getPathSegments().get(1);

				String year = uri.getPathSegments().get(4);
				String month = uri.getPathSegments().get(5);
				if (month.length() == 1) {
					month = "0" + month;
				}
				String day = uri.getPathSegments().get(6);
				if (day.length() == 1) {
					day = "0" + day;
				}
				String date = year + "-" + month + "-" + day;

				String datewhere = "date(" + Tables.MEAL_COL_DATE + ") >= date(?)";
				String finalWhere = menuId_column + "=?" + " AND " + datewhere + (!TextUtils.isEmpty(whereClause) ? " AND (" + whereClause + ')' : "");
				whereArgs = combineArrays(new String[] { menuId, date }, whereArgs);
				count = db.delete(Tables.MEAL_TABLE.getName(), finalWhere, whereArgs);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			break;

		case MEAL_DATE_BETWEEN:
			db.beginTransaction();
			try {
				// Same steps as date-min. The start date and the "+N days" modifier bound the
				// range as in query.
				Cursor c = query(uri, new String[] { SQLiteTable.ID_COLUMN.getName() }, whereClause, whereArgs, null);
				try {
					deleteMealsMembers(c);
				} finally {
					c.close();
				}

				String menuId_column = Tables.MEAL_TABLE.getReferenceColumn(Tables.MENU_TABLE).getName();
				menuId = uri.getPathSegments().get(1);
				String year = uri.getPathSegments().get(4);
				String month = uri.getPathSegments().get(5);
				if (month.length() == 1) {
					month = "0" + month;
				}
				String day = uri.getPathSegments().get(6);
				if (day.length() == 1) {
					day = "0" + day;
				}
				String date = year + "-" + month + "-" + day;

				String days = "+" + uri.getPathSegments().get(7) + " days";

				String datewhere1 = "date(" + Tables.MEAL_COL_DATE + ") >= date(?)";
				String datewhere2 = "date(" + Tables.MEAL_COL_DATE + ") < date(?, ?)";
				String finalWhere = menuId_column + "=?" + " AND " + datewhere1 + " AND " + datewhere2 + (!TextUtils.isEmpty(whereClause) ? " AND (" + whereClause + ')' : "");
				whereArgs = combineArrays(new String[] { menuId, date, date, days }, whereArgs);
				count = db.delete(Tables.MEAL_TABLE.getName(), finalWhere, whereArgs);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			break;

		case MEAL_DATE_MAX:
			db.beginTransaction();
			try {
				// Same steps, for meals strictly before the given day.
				Cursor c = query(uri, new String[] { SQLiteTable.ID_COLUMN.getName() }, whereClause, whereArgs, null);
				try {
					deleteMealsMembers(c);
				} finally {
					c.close();
				}

				String menuId_column = Tables.MEAL_TABLE.getReferenceColumn(Tables.MENU_TABLE).getName();
				menuId = uri.getPathSegments().get(1);

				String year = uri.getPathSegments().get(4);
				String month = uri.getPathSegments().get(5);
				if (month.length() == 1) {
					month = "0" + month;
				}
				String day = uri.getPathSegments().get(6);
				if (day.length() == 1) {
					day = "0" + day;
				}
				String date = year + "-" + month + "-" + day;

				String datewhere = "date(" + Tables.MEAL_COL_DATE + ") < date(?)";
				String finalWhere = menuId_column + "=?" + " AND " + datewhere + (!TextUtils.isEmpty(whereClause) ? " AND (" + whereClause + ')' : "");
				whereArgs = combineArrays(new String[] { menuId, date }, whereArgs);
				count = db.delete(Tables.MEAL_TABLE.getName(), finalWhere, whereArgs);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			break;

		case ADDITIVE:
			db.beginTransaction();
			try {
				// Removes only the bridge rows linking this meal to additives. The additive rows
				// stay and can still be linked from other meals.
				String mealId_column = Tables.MEAL_ADDITIVE_TABLE.getReferenceColumn(Tables.MEAL_TABLE).getName();
				String mealId = uri.getPathSegments().get(1);
				String finalWhere = mealId_column + "=?" + (!TextUtils.isEmpty(whereClause) ? " AND (" + whereClause + ')' : "");
				whereArgs = combineArrays(new String[] { mealId }, whereArgs);
				count = db.delete(Tables.MEAL_ADDITIVE_TABLE.getName(), finalWhere, whereArgs);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			break;

		case ADDITIVE_ID:
			db.beginTransaction();
			try {
				String additiveId = uri.getPathSegments().get(1);

				// First removes every bridge row that refers to the additive, then the additive
				// row itself. The caller's whereClause is applied to both deletes, so it must be
				// valid for both tables; only the additive rows are counted.
				String additiveId_column = Tables.MEAL_ADDITIVE_TABLE.getReferenceColumn(Tables.ADDITIVE_TABLE).getName();
				String finalWhere2 = additiveId_column + "=?" + (!TextUtils.isEmpty(whereClause) ? " AND (" + whereClause + ')' : "");
				db.delete(Tables.MEAL_ADDITIVE_TABLE.getName(), finalWhere2, combineArrays(new String[] { additiveId }, whereArgs));

				String finalWhere = SQLiteTable.ID_COLUMN.getName() + "=?" + (!TextUtils.isEmpty(whereClause) ? " AND (" + whereClause + ')' : "");
				whereArgs = combineArrays(new String[] { additiveId }, whereArgs);
				count = db.delete(Tables.ADDITIVE_TABLE.getName(), finalWhere, whereArgs);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			break;

		case PRICE:
			db.beginTransaction();
			try {
				String mealId_column = Tables.PRICE_TABLE.getReferenceColumn(Tables.MEAL_TABLE).getName();
				String mealId = uri.getPathSegments().get(1);
				String finalWhere = mealId_column + "=?" + (!TextUtils.isEmpty(whereClause) ? " AND (" + whereClause + ')' : "");
				whereArgs = combineArrays(new String[] { mealId }, whereArgs);
				count = db.delete(Tables.PRICE_TABLE.getName(), finalWhere, whereArgs);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			break;

		case PRICE_ID:
			db.beginTransaction();
			try {
				String priceId = uri.getPathSegments().get(1);

				String finalWhere = SQLiteTable.ID_COLUMN.getName() + "=?" + (!TextUtils.isEmpty(whereClause) ? " AND (" + whereClause + ')' : "");
				whereArgs = combineArrays(new String[] { priceId }, whereArgs);
				count = db.delete(Tables.PRICE_TABLE.getName(), finalWhere, whereArgs);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			break;

		// Unlinks all photos from the meal in segment 1, then deletes every user photo that no
		// bridge row refers to any more, from any meal. Photos still linked to other meals stay.
		// The count is the number of links removed.
		case MEAL_PHOTO:
			db.beginTransaction();
			try {
				String mealId = uri.getPathSegments().get(1);

				String mealImageId_column = Tables.MEAL_USER_PHOTO_TABLE.getReferenceColumn(Tables.MEAL_TABLE).getName();
				String imageId_column = Tables.MEAL_USER_PHOTO_TABLE.getReferenceColumn(Tables.USER_PHOTO_TABLE).getName();

				String finalWhere = mealImageId_column + "=?" + (!TextUtils.isEmpty(whereClause) ? " AND (" + whereClause + ')' : "");
				whereArgs = combineArrays(new String[] { mealId }, whereArgs);
				count = db.delete(Tables.MEAL_USER_PHOTO_TABLE.getName(), finalWhere, whereArgs);

				db.delete(Tables.USER_PHOTO_TABLE.getName(), "NOT EXISTS (SELECT 1 FROM " + Tables.MEAL_USER_PHOTO_TABLE.getName() + " WHERE " + imageId_column + "=" + SQLiteTable.ID_COLUMN.getName() + ")", null);

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			break;

		case PHOTO:
			db.beginTransaction();
			try {
				// Collects the ids of the matching photos as a comma list before the rows are gone
				// (ids 4 and 9 give "4,9"); their bridge rows are then removed with an IN clause.
				// The list is used only when count is above 0. Both statements use the same clause
				// inside the transaction, so the list then holds at least one id.
				Cursor c = db.query(Tables.USER_PHOTO_TABLE.getName(), new String[] { SQLiteTable.ID_COLUMN.getName() }, whereClause, whereArgs, null, null, null);
				StringBuilder sb = new StringBuilder();
				try {
					for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
						if (!c.isFirst()) {
							sb.append(",");
						}
						sb.append(c.getString(0));
					}
				} finally {
					c.close();
				}

				count = db.delete(Tables.USER_PHOTO_TABLE.getName(), whereClause, whereArgs);

				if (count > 0) {
					String photoBridgeTableId = Tables.MEAL_USER_PHOTO_TABLE.getReferenceColumn(Tables.USER_PHOTO_TABLE).getName();

					db.delete(Tables.MEAL_USER_PHOTO_TABLE.getName(), photoBridgeTableId + " IN (" + sb.toString() + ")", null);
				}

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			break;

		case PHOTO_ID:
			Set<Long> mealIds = null;
			db.beginTransaction();
			try {
				// Deletes the photo row. If a row went, reads the meals linked to it before
				// removing those links, so that after the commit each of those meals' photo lists
				// can be notified.
				String photoId = uri.getPathSegments().get(1);

				String finalWhere = SQLiteTable.ID_COLUMN.getName() + "=?" + (!TextUtils.isEmpty(whereClause) ? " AND (" + whereClause + ')' : "");
				whereArgs = combineArrays(new String[] { photoId }, whereArgs);
				count = db.delete(Tables.USER_PHOTO_TABLE.getName(), finalWhere, whereArgs);
				if (count > 0) {
					String photoIdColumnName = Tables.MEAL_USER_PHOTO_TABLE.getReferenceColumn(Tables.USER_PHOTO_TABLE).getName();
					String mealIdColumnName = Tables.MEAL_USER_PHOTO_TABLE.getReferenceColumn(Tables.MEAL_TABLE).getName();
					Cursor mealIdCursor = db.query(Tables.MEAL_USER_PHOTO_TABLE.getName(), new String[] { mealIdColumnName }, photoIdColumnName + "=?", new String[] { photoId }, null, null, null);
					try {
						mealIds = getIdsList(mealIdCursor, mealIds);
						db.delete(Tables.MEAL_USER_PHOTO_TABLE.getName(), photoIdColumnName + "=?", new String[] { photoId });
					} finally {
						mealIdCursor.close();
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			if (mealIds != null) {
				for (Long mealId : mealIds) {
					Uri photosUri = contentUri.buildUpon().appendPath("meals").appendPath(Long.toString(mealId)).appendPath("photos").build();
					notifyChange(photosUri);
				}
			}
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Reached by each case that ends with break, including each recursive call. While
		// suspended, the many URIs sent this way collapse in the queue.
		notifyChange(uri);
		return count;
	}

	/**
	 * List URIs return vnd.android.cursor.dir types and single-row URIs return
	 * vnd.android.cursor.item types.
	 */
	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case MENU:
			return "vnd.android.cursor.dir/vnd.miratec.menu";

		case MENU_ID:
			return "vnd.android.cursor.item/vnd.miratec.menu";

		case MENU_MENSA:
		case MENSA:
			return "vnd.android.cursor.dir/vnd.miratec.mensa";

		case MENSA_ID:
			return "vnd.android.cursor.item/vnd.miratec.mensa";

		case MENU_MEAL:
		case MEAL_DATE_MIN:
		case MEAL_DATE_BETWEEN:
		case MEAL_DATE_MAX:
			return "vnd.android.cursor.dir/vnd.miratec.meal";

		case MEAL_ID:
			return "vnd.android.cursor.item/vnd.miratec.meal";

		case ADDITIVE:
			return "vnd.android.cursor.dir/vnd.miratec.additive";

		case ADDITIVE_ID:
			return "vnd.android.cursor.item/vnd.miratec.additive";

		case PRICE:
			return "vnd.android.cursor.dir/vnd.miratec.price";

		case PRICE_ID:
			return "vnd.android.cursor.item/vnd.miratec.price";

		case MENU_MEAL_DATE:
			return "vnd.android.cursor.dir/vnd.miratec.date";

		case MEAL_PHOTO:
			return "vnd.android.cursor.dir/vnd.miratec.photo";

		case PHOTO:
			return "vnd.android.cursor.dir/vnd.miratec.photo";

		case PHOTO_ID:
			return "vnd.android.cursor.item/vnd.miratec.photo";

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * Only mensas of a menu and prices of a meal have a batch path: all their rows go in one
	 * transaction, with one set of notifications at the end. Other URIs use the default, which
	 * calls insert once per row.
	 */
	@Override
	public int bulkInsert(Uri url, ContentValues[] values) {
		switch (uriMatcher.match(url)) {
		case MENU_MENSA: {
			String menuId = url.getPathSegments().get(1);
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			int insertCount = 0;
			db.beginTransaction();
			try {
				for (ContentValues val : values) {
					// Writes the foreign key from the path into each of the caller's ContentValues
					// objects, so the caller's array is changed.
					val.put(Tables.MENSA_TABLE.getReferenceColumn(Tables.MENU_TABLE).getName(), menuId);
					try {
						// A row missing a required field throws IllegalArgumentException and is
						// skipped. A row that db.insert rejects returns -1 and is not counted, so
						// the result can be lower than values.length.
						checkForRequiredFields(Tables.MENSA_TABLE, val);
						if (db.insert(Tables.MENSA_TABLE.getName(), null, val) > 0) {
							insertCount++;
						}
					} catch (IllegalArgumentException e) {
						continue;
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}

			// Sent after the transaction ends. Unlike insertMensa, this path does not notify the
			// state and city URIs.
			Uri menuMensaUri = contentUri.buildUpon().appendPath("menus").appendPath(menuId).appendPath("mensas").build();
			Uri mensaUri = contentUri.buildUpon().appendPath("mensas").build();
			notifyChange(menuMensaUri);
			notifyChange(mensaUri);
			return insertCount;
		}

		case PRICE: {
			String mealId = url.getPathSegments().get(1);
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			int insertCount = 0;
			db.beginTransaction();
			try {
				for (ContentValues val : values) {
					val.put(Tables.PRICE_TABLE.getReferenceColumn(Tables.MEAL_TABLE).getName(), mealId);
					try {
						checkForRequiredFields(Tables.PRICE_TABLE, val);
						if (db.insert(Tables.PRICE_TABLE.getName(), null, val) > 0) {
							insertCount++;
						}
					} catch (IllegalArgumentException e) {
						continue;
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}

			Uri mealPricesUri = contentUri.buildUpon().appendPath("meals").appendPath(mealId).appendPath("prices").build();
			notifyChange(mealPricesUri);
			return insertCount;
		}

		default:
			return super.bulkInsert(url, values);
		}
	}

	/**
	 * Copies the caller's values, so the foreign key put in below does not change the caller's
	 * object, then hands off to one insert helper per URI kind. The requested URI is notified in
	 * the finally block, so an insert that throws still notifies it.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		ContentValues values;
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}
		Uri insertedUri = null;

		try {
			switch (uriMatcher.match(uri)) {
			case MENU:
				insertedUri = insertMenu(uri, values);
				break;

			case MENU_MENSA:
				// Declared in this case and reused by MENU_MEAL below, since all cases share the
				// switch scope.
				String menuId = uri.getPathSegments().get(1);
				values.put(Tables.MENSA_TABLE.getReferenceColumn(Tables.MENU_TABLE).getName(), menuId);
				insertedUri = insertMensa(uri, values);
				break;

			case MENU_MEAL:
				menuId = uri.getPathSegments().get(1);
				values.put(Tables.MEAL_TABLE.getReferenceColumn(Tables.MENU_TABLE).getName(), menuId);
				insertedUri = insertMeal(uri, values);
				break;

			case ADDITIVE:
				String mealId = uri.getPathSegments().get(1);
				values.put(Tables.MEAL_ADDITIVE_TABLE.getReferenceColumn(Tables.MEAL_TABLE).getName(), mealId);
				insertedUri = insertAdditive(uri, values);
				break;

			case PRICE:
				String priceMealId = uri.getPathSegments().get(1);
				values.put(Tables.PRICE_TABLE.getReferenceColumn(Tables.MEAL_TABLE).getName(), priceMealId);
				insertedUri = insertPrice(uri, values);
				break;

			case MEAL_PHOTO:
				// Unlike the cases above, the meal id is not put into values here; insertPhoto
				// reads it from the path for the bridge row.
				insertedUri = insertPhoto(uri, values);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		} finally {
			notifyChange(uri);
		}

		return insertedUri;
	}

	/**
	 * Requires every required MENU_TABLE field in values. The returned URI ends with the menu id
	 * column value from values, not the SQLite row id that insert returned. getAsLong yields null
	 * if that key is absent, and unboxing it then throws.
	 */
	public Uri insertMenu(Uri url, ContentValues values) {
		checkForRequiredFields(Tables.MENU_TABLE, values);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long rowId = db.insert(Tables.MENU_TABLE.getName(), Tables.MENU_COL_NAME.getName(), values);
		if (rowId < 0) {
			throw new SQLException("Failed to insert row into " + url);
		}
		rowId = values.getAsLong(Tables.MENU_COL_ID.getName());
		Uri uri = ContentUris.withAppendedId(url, rowId);
		notifyChange(uri);
		return uri;
	}

	/**
	 * Inserts one mensa and notifies three lists that show it: all mensas, the mensas of its state
	 * and city, and the mensas of its menu. The returned URI is .../mensas/<id>, built from the id
	 * value in values whatever URI was passed in.
	 */
	public Uri insertMensa(Uri url, ContentValues values) {
		checkForRequiredFields(Tables.MENSA_TABLE, values);
		String menuIdColumnName = Tables.MENSA_TABLE.getReferenceColumn(Tables.MENU_TABLE).getName();
		// insert has just put the menu id from the path under this column.
		String menuId = values.getAsString(menuIdColumnName);

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		long rowId = db.insert(Tables.MENSA_TABLE.getName(), Tables.MENSA_COL_NAME.getName(), values);
		Uri allMensasUri = contentUri.buildUpon().appendPath("mensas").build();
		if (rowId < 0) {
			throw new SQLException("Failed to insert row into " + url);
		}
		rowId = values.getAsLong(Tables.MENSA_COL_ID.getName());

		notifyChange(allMensasUri);
		Uri uri = ContentUris.withAppendedId(allMensasUri, rowId);

		String state = values.getAsString(Tables.MENSA_COL_STATE.getName());
		String city = values.getAsString(Tables.MENSA_COL_CITY.getName());
		// The state and city are appended as percent-escaped segments, and this URI matches the
		// CITY_MENSAS pattern used by query.
		Uri stateCityMensas = allMensasUri.buildUpon().appendPath("states").appendPath(state).appendPath("cities").appendPath(city).appendPath("mensas").build();
		notifyChange(stateCityMensas);

		Uri menuMensasUri = contentUri.buildUpon().appendPath("menus").appendPath(menuId).appendPath("mensas").build();
		notifyChange(menuMensasUri);

		return uri;
	}

	/**
	 * Inserts one meal inside a transaction, then notifies the meal, the menu's meals, the
	 * single-day date-between URI for its date and the menu's date list. A constraint violation
	 * rolls the transaction back and returns null instead of throwing.
	 */
	public Uri insertMeal(Uri url, ContentValues values) {
		checkForRequiredFields(Tables.MEAL_TABLE, values);
		String menuIdColumnName = Tables.MEAL_TABLE.getReferenceColumn(Tables.MENU_TABLE).getName();
		// The cast holds for values that come through insert, which puts the menu id as the String
		// path segment.
		String menuId = (String) values.get(menuIdColumnName);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long rowId;
		Uri mealUri;
		db.beginTransaction();
		try {
			rowId = db.insertOrThrow(Tables.MEAL_TABLE.getName(), Tables.MEAL_COL_TYPE.getName(), values);
			Uri allMealsUri = contentUri.buildUpon().appendPath("meals").build();
			if (rowId < 0) {
				throw new SQLException("Failed to insert row into " + url);
			}
			rowId = values.getAsLong(Tables.MEAL_COL_ID.getName());
			mealUri = ContentUris.withAppendedId(allMealsUri, rowId);
			notifyChange(mealUri);

			Uri menuUri = contentUri.buildUpon().appendPath("menus").appendPath(menuId).build();
			Uri menuMealsUri = menuUri.buildUpon().appendPath("meals").build();

			notifyChange(menuMealsUri);

			String date = values.getAsString(Tables.MEAL_COL_DATE.getName());
			// The stored date must match DB_DATE_PATTERN. Otherwise group() throws
			// IllegalStateException, which is not a constraint exception, so it propagates after
			// the rollback.
			Matcher matcher = MiraTec.DB_DATE_PATTERN.matcher(date);
			matcher.matches();
			String year = matcher.group(1);
			String month = matcher.group(2);
			String day = matcher.group(3);
			Uri mealDatesUri = menuMealsUri.buildUpon().appendPath("date-between").appendPath(year).appendPath(month).appendPath(day).appendPath("1").build();
			notifyChange(mealDatesUri);

			Uri menuDatesUri = menuUri.buildUpon().appendPath("mealdates").build();
			notifyChange(menuDatesUri);

			db.setTransactionSuccessful();
		} catch (SQLiteConstraintException e) {
			return null;
		} finally {
			db.endTransaction();
		}

		return mealUri;
	}

	/**
	 * Reuses an existing additive with the same name, or inserts a new one holding just that name.
	 * It then links the additive to the meal through a new bridge row, all in one transaction. The
	 * returned URI is the request URI with the additive id appended, as in
	 * .../meals/12/additives/3.
	 */
	public Uri insertAdditive(Uri uri, ContentValues values) {
		checkForRequiredFields(Tables.ADDITIVE_TABLE, values);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long additiveId;
		db.beginTransaction();
		try {
			Cursor c = db.query(Tables.ADDITIVE_TABLE.getName(), new String[] { SQLiteTable.ID_COLUMN.getName() }, Tables.ADDITIVE_COL_NAME.getName() + "=?", new String[] { (String) values.get(Tables.ADDITIVE_COL_NAME.getName()) }, null, null, null);
			if (c.moveToFirst()) {
				additiveId = c.getLong(c.getColumnIndex(SQLiteTable.ID_COLUMN.getName()));
			} else {
				ContentValues additiveValues = new ContentValues();
				additiveValues.put(Tables.ADDITIVE_COL_NAME.getName(), values.getAsString(Tables.ADDITIVE_COL_NAME.getName()));
				additiveId = db.insert(Tables.ADDITIVE_TABLE.getName(), null, additiveValues);
			}
			c.close();
			String additiveIdColumn = Tables.MEAL_ADDITIVE_TABLE.getReferenceColumn(Tables.ADDITIVE_TABLE).getName();
			String mealIdColumn = Tables.MEAL_ADDITIVE_TABLE.getReferenceColumn(Tables.MEAL_TABLE).getName();

			// The meal id that insert put from the path, as a String. It is also used to build the
			// meal's additives URI for the notification.
			String mealId = (String) values.get(mealIdColumn);

			ContentValues newMealAdditiveBridgeValues = new ContentValues();
			newMealAdditiveBridgeValues.put(mealIdColumn, mealId);
			newMealAdditiveBridgeValues.put(additiveIdColumn, additiveId);

			// A failed bridge insert throws, so the transaction ends unmarked and a newly inserted
			// additive row is rolled back too.
			if (db.insert(Tables.MEAL_ADDITIVE_TABLE.getName(), null, newMealAdditiveBridgeValues) < 0) {
				throw new SQLException("Failed to insert row into " + uri);
			}

			uri = ContentUris.withAppendedId(uri, additiveId);
			notifyChange(uri);
			Uri mealUri = contentUri.buildUpon().appendPath("meals").appendPath(mealId).build();
			Uri mealAdditivesUri = mealUri.buildUpon().appendPath("additives").build();
			notifyChange(mealAdditivesUri);

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		return uri;
	}

	/**
	 * Inserts one price row. The returned URI is the request URI with the new SQLite row id
	 * appended, unlike menus, mensas and meals, which use the id value supplied in values.
	 */
	public Uri insertPrice(Uri uri, ContentValues values) {
		checkForRequiredFields(Tables.PRICE_TABLE, values);
		String mealId_column = Tables.PRICE_TABLE.getReferenceColumn(Tables.MEAL_TABLE).getName();
		String mealId = (String) values.get(mealId_column);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long rowId = db.insert(Tables.PRICE_TABLE.getName(), Tables.MEAL_COL_TYPE.getName(), values);
		if (rowId < 0) {
			throw new SQLException("Failed to insert row into " + uri);
		}
		Uri priceUri = ContentUris.withAppendedId(uri, rowId);
		notifyChange(priceUri);
		Uri mealUri = contentUri.buildUpon().appendPath("meals").appendPath(mealId).build();
		Uri mealPricesUri = mealUri.buildUpon().appendPath("prices").build();
		notifyChange(mealPricesUri);
		return priceUri;
	}

	/**
	 * Inserts or updates the photo, then links it to the meal in segment 1, in one transaction. If
	 * the photo row already exists, the constraint exception leads to update on .../photos/<id>.
	 * That update opens a nested transaction and notifies the photo lists of the meals already
	 * linked to the photo.
	 */
	private Uri insertPhoto(Uri uri, ContentValues values) {
		checkForRequiredFields(Tables.USER_PHOTO_TABLE, values);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		String mealId = uri.getPathSegments().get(1);
		String photoId = values.getAsString(SQLiteTable.ID_COLUMN.getName());
		Uri photoUri = contentUri.buildUpon().appendPath("photos").appendPath(photoId).build();
		String imageIdColumn = Tables.MEAL_USER_PHOTO_TABLE.getReferenceColumn(Tables.USER_PHOTO_TABLE).getName();
		String mealIdColumn = Tables.MEAL_USER_PHOTO_TABLE.getReferenceColumn(Tables.MEAL_TABLE).getName();

		try {
			try {
				db.insertOrThrow(Tables.USER_PHOTO_TABLE.getName(), null, values);
			} catch (SQLiteConstraintException e) {
				update(photoUri, values, null, null);
			}

			ContentValues bridgeValues = new ContentValues();
			bridgeValues.put(imageIdColumn, photoId);
			bridgeValues.put(mealIdColumn, mealId);

			// If the meal-to-photo link already exists, the constraint exception is swallowed and
			// the insert or update above is kept.
			try {
				db.insertOrThrow(Tables.MEAL_USER_PHOTO_TABLE.getName(), null, bridgeValues);
			} catch (SQLiteConstraintException e) {
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		return photoUri;
	}

	/**
	 * A column is required when it is a primary key without autoincrement, or a non-key column
	 * that disallows NULL and has no default. Only the key's presence is checked, so a key mapped
	 * to null passes. The first missing column raises an IllegalArgumentException naming it.
	 */
	private void checkForRequiredFields(SQLiteTable table, ContentValues values) {
		for (SQLiteColumn col : table.getColumns()) {
			if (((col.isPrimaryKey() && !col.isAutoincrement()) || (!col.isPrimaryKey() && !col.isNullAllowed() && col.getDefaultValue() == null)) && !values.containsKey(col.getName())) {
				throw new IllegalArgumentException("The value '" + col.getName() + "' is not defined.");
			}
		}
	}

	/**
	 * Most cases bind the path id first and AND the caller's clause after it, as delete does. Only
	 * MENSA and PHOTO_ID use a transaction, and SUSPENSION and SYNC_STATE touch no table.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String whereClause, String[] whereArgs) {
		int count;

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
		case MENU:
			// Updates with the caller's clause alone and notifies only the requested URI.
			count = db.update(Tables.MENU_TABLE.getName(), values, whereClause, whereArgs);
			break;

		case MENU_ID:
			// Declared here at switch scope, together with finalWhere, and reused by the
			// menu-mensa, menu-meal and date cases below.
			String menuId = uri.getPathSegments().get(1);

			String finalWhere = SQLiteTable.ID_COLUMN.getName() + "=?" + (!TextUtils.isEmpty(whereClause) ? " AND (" + whereClause + ')' : "");
			whereArgs = combineArrays(new String[] { menuId }, whereArgs);
			count = db.update(Tables.MENU_TABLE.getName(), values, finalWhere, whereArgs);
			break;

		case MENU_MENSA:
			menuId = uri.getPathSegments().get(1);
			String menu_idColumnName = Tables.MENSA_TABLE.getReferenceColumn(Tables.MENU_TABLE).getName();

			finalWhere = menu_idColumnName + "=?" + (!TextUtils.isEmpty(whereClause) ? " AND (" + whereClause + ')' : "");
			whereArgs = combineArrays(new String[] { menuId }, whereArgs);
			count = db.update(Tables.MENSA_TABLE.getName(), values, finalWhere, whereArgs);
			break;

		case MENSA:
			// Before updating, collects the distinct menu ids of the mensas the caller's clause
			// selects, so each of those menus' URIs can be notified. Because the ids are read
			// before the update, a change to the menu column notifies the old menus.
			db.beginTransaction();
			try {
				String menuColumn = Tables.MENSA_TABLE.getReferenceColumn(Tables.MENU_TABLE).getName();
				Cursor c = db.query(Tables.MENSA_TABLE.getName(), new String[] { menuColumn }, whereClause, whereArgs, null, null, null);
				HashSet<Long> menuIds = new HashSet<Long>();
				try {
					for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
						menuIds.add(c.getLong(0));
					}
				} finally {
					c.close();
				}

				count = db.update(Tables.MENSA_TABLE.getName(), values, whereClause, whereArgs);

				for (long currentMenuId : menuIds) {
					Uri menuUri = contentUri.buildUpon().appendPath("menus").appendPath(currentMenuId + "").build();
					notifyChange(menuUri);
				}

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			break;

		case MENSA_ID:
			String mensaId = uri.getPathSegments().get(1);

			finalWhere = SQLiteTable.ID_COLUMN.getName() + "=?" + (!TextUtils.isEmpty(whereClause) ? " AND (" + whereClause + ')' : "");
			whereArgs = combineArrays(new String[] { mensaId }, whereArgs);
			count = db.update(Tables.MENSA_TABLE.getName(), values, finalWhere, whereArgs);

			// After a successful update, reads the mensa's menu id through query and notifies that
			// menu's mensas list. The value read is the one after the update.
			if (count > 0) {
				String menuIdColumn = Tables.MENSA_TABLE.getReferenceColumn(Tables.MENU_TABLE).getName();
				Cursor menuIdCursor = query(uri, new String[] { menuIdColumn }, null, null, null);
				try {
					if (menuIdCursor.moveToFirst()) {
						long id = menuIdCursor.getLong(0);
						Uri menuMensasUri = contentUri.buildUpon().appendPath("menus").appendPath(id + "").appendPath("mensas").build();
						notifyChange(menuMensasUri);
					}
				} finally {
					menuIdCursor.close();
				}
			}
			break;

		case MENU_MEAL:
			// Updates all meals of the menu in segment 1, with the caller's clause ANDed.
			menuId = uri.getPathSegments().get(1);
			String menuId_column = Tables.MEAL_TABLE.getReferenceColumn(Tables.MENU_TABLE).getName();

			finalWhere = menuId_column + "=?" + (!TextUtils.isEmpty(whereClause) ? " AND (" + whereClause + ')' : "");
			whereArgs = combineArrays(new String[] { menuId }, whereArgs);
			count = db.update(Tables.MEAL_TABLE.getName(), values, finalWhere, whereArgs);
			break;

		case MEAL_ID:
			String mealId = uri.getPathSegments().get(1);

			finalWhere = SQLiteTable.ID_COLUMN.getName() + "=?" + (!TextUtils.isEmpty(whereClause) ? " AND (" + whereClause + ')' : "");
			whereArgs = combineArrays(new String[] { mealId }, whereArgs);
			count = db.update(Tables.MEAL_TABLE.getName(), values, finalWhere, whereArgs);
			break;

		case MEAL_DATE_MIN: {
			// The date cases rebuild the same padded date and placeholder order as query and
			// delete, with each date condition wrapped in parentheses.
			menuId_column = Tables.MEAL_TABLE.getReferenceColumn(Tables.MENU_TABLE).getName();
			menuId = uri.getPathSegments().get(1);

			String year = uri.getPathSegments().get(4);
			String month = uri.getPathSegments().get(5);
			if (month.length() == 1) {
				month = "0" + month;
			}
			String day = uri.getPathSegments().get(6);
			if (day.length() == 1) {
				day = "0" + day;
			}
			String date = year + "-" + month + "-" + day;

			String datewhere1 = "(" + "date(" + Tables.MEAL_COL_DATE + ") >= date(?)" + ")";
			finalWhere = menuId_column + "=?" + " AND " + datewhere1 + (!TextUtils.isEmpty(whereClause) ? " AND (" + whereClause + ')' : "");
			whereArgs = combineArrays(new String[] { menuId, date }, whereArgs);
			count = db.update(Tables.MEAL_TABLE.getName(), values, finalWhere, whereArgs);
		}
			break;

		case MEAL_DATE_BETWEEN: {
			menuId_column = Tables.MEAL_TABLE.getReferenceColumn(Tables.MENU_TABLE).getName();
			menuId = uri.getPathSegments().get(1);

			String year = uri.getPathSegments().get(4);
			String month = uri.getPathSegments().get(5);
			if (month.length() == 1) {
				month = "0" + month;
			}
			String day = uri.getPathSegments().get(6);
			if (day.length() == 1) {
				day = "0" + day;
			}
			String date = year + "-" + month + "-" + day;

			String days = "+" + uri.getPathSegments().get(7) + " days";

			String datewhere1 = "(" + "date(" + Tables.MEAL_COL_DATE + ") >= date(?)" + ")";
			String datewhere2 = "(" + "date(" + Tables.MEAL_COL_DATE + ") < date(?, ?)" + ")";
			finalWhere = menuId_column + "=?" + " AND " + datewhere1 + " AND " + datewhere2 + (!TextUtils.isEmpty(whereClause) ? " AND (" + whereClause + ')' : "");
			whereArgs = combineArrays(new String[] { menuId, date, date, days }, whereArgs);
			count = db.update(Tables.MEAL_TABLE.getName(), values, finalWhere, whereArgs);
		}
			break;

		case MEAL_DATE_MAX: {
			menuId_column = Tables.MEAL_TABLE.getReferenceColumn(Tables.MENU_TABLE).getName();
			menuId = uri.getPathSegments().get(1);

			String year = uri.getPathSegments().get(4);
			String month = uri.getPathSegments().get(5);
			if (month.length() == 1) {
				month = "0" + month;
			}
			String day = uri.getPathSegments().get(6);
			if (day.length() == 1) {
				day = "0" + day;
			}
			String date = year + "-" + month + "-" + day;

			String datewhere = "(" + "date(" + Tables.MEAL_COL_DATE + ") < date(?)" + ")";
			finalWhere = menuId_column + "=?" + " AND " + datewhere + (!TextUtils.isEmpty(whereClause) ? " AND (" + whereClause + ')' : "");
			whereArgs = combineArrays(new String[] { menuId, date }, whereArgs);
			count = db.update(Tables.MEAL_TABLE.getName(), values, finalWhere, whereArgs);
		}
			break;

		case ADDITIVE_ID:
			String additiveId = uri.getPathSegments().get(1);

			finalWhere = SQLiteTable.ID_COLUMN.getName() + "=?" + (!TextUtils.isEmpty(whereClause) ? " AND (" + whereClause + ')' : "");
			whereArgs = combineArrays(new String[] { additiveId }, whereArgs);
			count = db.update(Tables.ADDITIVE_TABLE.getName(), values, finalWhere, whereArgs);
			break;

		case PRICE_ID:
			String priceId = uri.getPathSegments().get(1);

			finalWhere = SQLiteTable.ID_COLUMN.getName() + "=?" + (!TextUtils.isEmpty(whereClause) ? " AND (" + whereClause + ')' : "");
			whereArgs = combineArrays(new String[] { priceId }, whereArgs);
			count = db.update(Tables.PRICE_TABLE.getName(), values, finalWhere, whereArgs);
			break;

		case PRICE:
			String priceMealId = uri.getPathSegments().get(1);
			String priceMealId_column = Tables.PRICE_TABLE.getReferenceColumn(Tables.MEAL_TABLE).getName();

			finalWhere = priceMealId_column + "=?" + (!TextUtils.isEmpty(whereClause) ? " AND (" + whereClause + ')' : "");
			whereArgs = combineArrays(new String[] { priceMealId }, whereArgs);
			count = db.update(Tables.PRICE_TABLE.getName(), values, finalWhere, whereArgs);
			break;

		case SUSPENSION:
			// Expects a Boolean under "enabled". getAsBoolean returns null when the key is
			// missing, and unboxing null then throws NullPointerException. When suspension is
			// switched on, the notifyChange for this URI at the end of update is itself queued and
			// goes out only at the flush.
			boolean suspended = values.getAsBoolean("enabled");
			setSuspended(suspended);
			count = 1;
			break;

		case PHOTO_ID:
			// Reads the meals linked to the photo first, then updates the photo row. After the
			// commit, each of those meals' photo lists is notified.
			db.beginTransaction();
			Set<Long> mealIds = null;
			try {
				String photoId = uri.getPathSegments().get(1);
				String mealIdColumn = Tables.MEAL_USER_PHOTO_TABLE.getReferenceColumn(Tables.MEAL_TABLE).getName();
				String photoIdColumn = Tables.MEAL_USER_PHOTO_TABLE.getReferenceColumn(Tables.USER_PHOTO_TABLE).getName();
				Cursor mealIdCursor = db.query(Tables.MEAL_USER_PHOTO_TABLE.getName(), new String[] { mealIdColumn }, photoIdColumn + "=?", new String[] { photoId }, null, null, null);
				try {
					mealIds = getIdsList(mealIdCursor, null);
				} finally {
					mealIdCursor.close();
				}
				String finalWhere2 = SQLiteTable.ID_COLUMN.getName() + "=?" + (!TextUtils.isEmpty(whereClause) ? " AND (" + whereClause + ')' : "");
				whereArgs = combineArrays(new String[] { photoId }, whereArgs);
				count = db.update(Tables.USER_PHOTO_TABLE.getName(), values, finalWhere2, whereArgs);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}

			if (mealIds != null) {
				for (Long mealIdToUpdate : mealIds) {
					Uri mealPhotosUri = contentUri.buildUpon().appendPath("meals").appendPath(mealIdToUpdate.toString()).appendPath("photos").build();
					notifyChange(mealPhotosUri);
				}
			}
			break;

		case SYNC_STATE:
			// Reads type, progress and url in SYNC_STATE_COLS order. If each is null or empty, the
			// state is cleared and the cursor reports no row; otherwise the new array replaces the
			// old one whole, so type "menus" and progress "40" give {"menus", "40", null}. The
			// last segment is "syncstate", so the notification at the end goes out even during
			// suspension.
			String[] newValue = new String[SYNC_STATE_COLS.length];
			boolean allNull = true;
			for (int i = 0; i < SYNC_STATE_COLS.length; i++) {
				newValue[i] = values.getAsString(SYNC_STATE_COLS[i]);
				if (newValue[i] != null && !newValue[i].equals("")) {
					allNull = false;
				}
			}
			Log.d(TAG, "New sync state: " + values);
			if (allNull) {
				syncState = null;
			} else {
				syncState = newValue;
			}
			count = 1;
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Sent for each case that ends with break, SUSPENSION and SYNC_STATE included.
		notifyChange(uri);
		return count;
	}

	/**
	 * Adds column 0 of every row, as a long, to the given set, or to a new set when the given one
	 * is null. Returns the set, which is empty for an empty cursor.
	 */
	private Set<Long> getIdsList(Cursor c, Set<Long> mealIds) {
		if (mealIds == null) {
			mealIds = new HashSet<Long>();
		}
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			Long mealId = c.getLong(0);
			mealIds.add(mealId);
		}
		return mealIds;
	}

	/**
	 * Starts at the first row whatever the cursor's position. For each row it reads the id column
	 * and removes that meal's prices, additive links and photos.
	 */
	private void deleteMealsMembers(Cursor c) {
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			int mealId = c.getInt(c.getColumnIndex(SQLiteTable.ID_COLUMN.getName()));
			deleteMealMembers(Integer.toString(mealId));
		}
	}

	/**
	 * Calls delete on the meal's prices, additives and photos URIs; each runs in its own nested
	 * transaction and notifies its URI. The photos delete also removes photos that are no longer
	 * linked to any meal.
	 */
	private void deleteMealMembers(String mealId) {
		Uri pricesUri = Uri.parse("content://" + authority + "/meals/" + mealId + "/prices");
		Uri additivesUri = Uri.parse("content://" + authority + "/meals/" + mealId + "/additives");
		Uri photosUri = Uri.parse("content://" + authority + "/meals/" + mealId + "/photos");
		delete(pricesUri, null, null);
		delete(additivesUri, null, null);
		delete(photosUri, null, null);
	}

	/**
	 * Reads the outer syncState field on every call rather than a copy, so an open cursor reflects
	 * a later update. Its count is 1 while a state is set and 0 otherwise.
	 */
	private class SyncStateCursor extends AbstractCursor {

		@Override
		public String[] getColumnNames() {
			return SYNC_STATE_COLS;
		}

		@Override
		public int getCount() {
			return syncState == null ? 0 : 1;
		}

		@Override
		public double getDouble(int column) {
			// The numeric getters parse the stored text and throw if it is null or not a number.
			return Double.parseDouble(syncState[column]);
		}

		@Override
		public float getFloat(int column) {
			return Float.parseFloat(syncState[column]);
		}

		@Override
		public int getInt(int column) {
			return Integer.parseInt(syncState[column]);
		}

		@Override
		public long getLong(int column) {
			return Long.parseLong(syncState[column]);
		}

		@Override
		public short getShort(int column) {
			return Short.parseShort(syncState[column]);
		}

		@Override
		public String getString(int column) {
			// Returns the text as stored, null included.
			return syncState[column];
		}

		@Override
		public boolean isNull(int column) {
			return syncState[column] == null;
		}

	}
}
