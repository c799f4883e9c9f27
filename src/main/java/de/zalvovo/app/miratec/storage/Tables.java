/*
 * Declares the app's database schema as static tables and columns and wires them together in a
 * static initializer. Order in that block matters: addReference copies the referenced table's key
 * columns at call time, so a referenced table must have its key column before another table
 * references it. The connection tables can only be built once both of their tables are filled.
 * Every table the block fills is sealed right after, so any later addColumn or addReference on it
 * throws IllegalStateException.
 */
package de.zalvovo.app.miratec.storage;

public abstract class Tables {
    public static final int VERSION = 6;
    
    @Deprecated
    public static final SQLiteTable IMPORTER_TABLE = new SQLiteTable("importer", true);
    
    public static final SQLiteTable MENSA_TABLE = new SQLiteTable("mensa", false);
    /**
     * Same name as ID_COLUMN, but a separate TEXT key without autoincrement.
     */
    public static final SQLiteColumn MENSA_COL_ID = new SQLiteColumn(SQLiteTable.ID_COLUMN.getName(), SQLiteDatatype.Text, false, true, false);
    public static final SQLiteColumn MENSA_COL_NAME = new SQLiteColumn("name", SQLiteDatatype.Text);
    /**
     * The boolean argument allows nulls; columns built with only a name and a type are NOT NULL.
     */
    public static final SQLiteColumn MENSA_COL_STATE = new SQLiteColumn("state", SQLiteDatatype.Text, true);
    public static final SQLiteColumn MENSA_COL_CITY = new SQLiteColumn("city", SQLiteDatatype.Text, true);
    public static final SQLiteColumn MENSA_COL_POSTAL_CODE = new SQLiteColumn("postalCode", SQLiteDatatype.Text, true);
    public static final SQLiteColumn MENSA_COL_STREET = new SQLiteColumn("street", SQLiteDatatype.Text, true);
    public static final SQLiteColumn MENSA_COL_LONGITUDE = new SQLiteColumn("longitude", SQLiteDatatype.Real, true);
    public static final SQLiteColumn MENSA_COL_LATITUDE = new SQLiteColumn("latitude", SQLiteDatatype.Real, true);
    /**
     * Built with a default, so it stays NOT NULL and renders DEFAULT "0".
     */
    public static final SQLiteColumn MENSA_COL_FAVOURITE = new SQLiteColumn("favourite", SQLiteDatatype.Integer, "0");

    public static final SQLiteTable MENU_TABLE = new SQLiteTable("menu", false);
    /**
     * Because menu's key is TEXT, the menu_id column copied into mensa and meal is TEXT too.
     */
    public static final SQLiteColumn MENU_COL_ID = new SQLiteColumn(SQLiteTable.ID_COLUMN.getName(), SQLiteDatatype.Text, false, true, false);
    public static final SQLiteColumn MENU_COL_NAME = new SQLiteColumn("name", SQLiteDatatype.Text);
    public static final SQLiteColumn MENU_COL_LAST_UPDATE = new SQLiteColumn("lastUpdate", SQLiteDatatype.Text, true);
    public static final SQLiteColumn MENU_COL_ETAG = new SQLiteColumn("etag", SQLiteDatatype.Text, true);
    
    public static final SQLiteTable MEAL_TABLE= new SQLiteTable("meal", false);
    /**
     * This TEXT key is what price, photo and both connection tables copy as meal_id.
     */
    public static final SQLiteColumn MEAL_COL_ID = new SQLiteColumn(SQLiteTable.ID_COLUMN.getName(), SQLiteDatatype.Text, false, true, false);
    public static final SQLiteColumn MEAL_COL_NAME = new SQLiteColumn("name", SQLiteDatatype.Text);
    public static final SQLiteColumn MEAL_COL_TYPE = new SQLiteColumn("category", SQLiteDatatype.Text, true);
    public static final SQLiteColumn MEAL_COL_DATE = new SQLiteColumn("date", SQLiteDatatype.Text);
    public static final SQLiteColumn MEAL_COL_OWN_RATING = new SQLiteColumn("ownRating", SQLiteDatatype.Integer, true);
    public static final SQLiteColumn MEAL_COL_OWN_COMMENT = new SQLiteColumn("ownComment", SQLiteDatatype.Text, true);
    public static final SQLiteColumn MEAL_COL_AVERAGE_RATING = new SQLiteColumn("rating", SQLiteDatatype.Real, true);
    public static final SQLiteColumn MEAL_COL_NUMBER_OF_RATINGS = new SQLiteColumn("ratingCount", SQLiteDatatype.Integer, "0");
    
    /**
     * Gets the shared autoincrement _id, so its reference to meal must not be a key column, which
     * the one-argument addReference ensures.
     */
    public static final SQLiteTable PRICE_TABLE = new SQLiteTable("price", true);
    public static final SQLiteColumn PRICE_COL_CURRENCY = new SQLiteColumn("currency", SQLiteDatatype.Text, true);
    public static final SQLiteColumn PRICE_COL_TYPE = new SQLiteColumn("type", SQLiteDatatype.Text, true);
    public static final SQLiteColumn PRICE_COL_VALUE = new SQLiteColumn("value", SQLiteDatatype.Real);
    
    public static final SQLiteTable ADDITIVE_TABLE = new SQLiteTable("additive", true);
    public static final SQLiteColumn ADDITIVE_COL_NAME = new SQLiteColumn("name", SQLiteDatatype.Text);
    /**
     * Not final because it can only be built in the static block, after meal and additive have
     * their key columns.
     */
    public static SQLiteConnectionTable MEAL_ADDITIVE_TABLE;
    
    @Deprecated
    public static final SQLiteTable PHOTO_TABLE = new SQLiteTable("photo", true);
    public static final SQLiteColumn PHOTO_COL_URL = new SQLiteColumn("url", SQLiteDatatype.Text);
    
    public static final SQLiteTable USER_PHOTO_TABLE = new SQLiteTable("user_photo", false);
    public static final SQLiteColumn USER_PHOTO_COL_ID = new SQLiteColumn(SQLiteTable.ID_COLUMN.getName(), SQLiteDatatype.Text, false, true, false);
    public static final SQLiteColumn USER_PHOTO_COL_URL_THUMB = new SQLiteColumn("thumbUrl", SQLiteDatatype.Text);
    public static final SQLiteColumn USER_PHOTO_COL_URL_FULL = new SQLiteColumn("fullUrl", SQLiteDatatype.Text);
    /**
     * The only nullable photo column; it uses Blob, paired with InputStream in SQLiteDatatype.
     */
    public static final SQLiteColumn USER_PHOTO_COL_THUMBNAIL = new SQLiteColumn("thumbnail", SQLiteDatatype.Blob, true);
    public static final SQLiteColumn USER_PHOTO_COL_DATE_TIME = new SQLiteColumn("dateTime", SQLiteDatatype.Text);
    public static final SQLiteColumn USER_PHOTO_COL_VERIFIED = new SQLiteColumn("verified", SQLiteDatatype.Integer, "0");
    public static final SQLiteColumn USER_PHOTO_COL_OWN = new SQLiteColumn("own", SQLiteDatatype.Integer, "0");
    public static final SQLiteColumn USER_PHOTO_COL_REPORTED = new SQLiteColumn("reported", SQLiteDatatype.Integer, "0");
    public static final SQLiteColumn USER_PHOTO_COL_DELETED = new SQLiteColumn("deleted", SQLiteDatatype.Integer, "0");

    public static SQLiteConnectionTable MEAL_USER_PHOTO_TABLE;
    
    
    static {
        // menu is filled first because mensa and meal reference it.
        MENU_TABLE.addColumn(MENU_COL_ID);
        MENU_TABLE.addColumn(MENU_COL_NAME);
        MENU_TABLE.addColumn(MENU_COL_LAST_UPDATE);
        MENU_TABLE.addColumn(MENU_COL_ETAG);
        MENU_TABLE.seal();

        // Referencing before adding its own columns puts menu_id first, so mensa renders as
        // "menu_id" TEXT NOT NULL, "_id" TEXT PRIMARY KEY, then the remaining columns.
        MENSA_TABLE.addReference(MENU_TABLE);
        MENSA_TABLE.addColumn(MENSA_COL_ID);
        MENSA_TABLE.addColumn(MENSA_COL_NAME);
        MENSA_TABLE.addColumn(MENSA_COL_STATE);
        MENSA_TABLE.addColumn(MENSA_COL_CITY);
        MENSA_TABLE.addColumn(MENSA_COL_POSTAL_CODE);
        MENSA_TABLE.addColumn(MENSA_COL_STREET);
        MENSA_TABLE.addColumn(MENSA_COL_LONGITUDE);
        MENSA_TABLE.addColumn(MENSA_COL_LATITUDE);
        MENSA_TABLE.addColumn(MENSA_COL_FAVOURITE);
        MENSA_TABLE.seal();

        MEAL_TABLE.addReference(MENU_TABLE);
        MEAL_TABLE.addColumn(MEAL_COL_ID);
        MEAL_TABLE.addColumn(MEAL_COL_NAME);
        MEAL_TABLE.addColumn(MEAL_COL_TYPE);
        MEAL_TABLE.addColumn(MEAL_COL_DATE);
        // Call order, not declaration order, sets column order: ownComment comes before ownRating.
        MEAL_TABLE.addColumn(MEAL_COL_OWN_COMMENT);
        MEAL_TABLE.addColumn(MEAL_COL_OWN_RATING);
        MEAL_TABLE.addColumn(MEAL_COL_AVERAGE_RATING);
        MEAL_TABLE.addColumn(MEAL_COL_NUMBER_OF_RATINGS);
        MEAL_TABLE.seal();
        
        // Adds meal_id as a plain TEXT NOT NULL column next to price's autoincrement _id.
        PRICE_TABLE.addReference(MEAL_TABLE);
        PRICE_TABLE.addColumn(PRICE_COL_CURRENCY);
        PRICE_TABLE.addColumn(PRICE_COL_TYPE);
        PRICE_TABLE.addColumn(PRICE_COL_VALUE);
        PRICE_TABLE.seal();
        
        ADDITIVE_TABLE.addColumn(ADDITIVE_COL_NAME);
        ADDITIVE_TABLE.seal();
        // Named meal_additive, with no id column and both references as keys: meal_id TEXT and
        // additive_id INTEGER under a composite PRIMARY KEY clause. An id column here would make
        // the second key reference throw.
        MEAL_ADDITIVE_TABLE = new SQLiteConnectionTable(MEAL_TABLE, ADDITIVE_TABLE);
        MEAL_ADDITIVE_TABLE.seal();
        
        PHOTO_TABLE.addReference(MEAL_TABLE);
        PHOTO_TABLE.addColumn(PHOTO_COL_URL);
        PHOTO_TABLE.seal();
        
        USER_PHOTO_TABLE.addColumn(USER_PHOTO_COL_ID);
        // fullUrl is added before thumbUrl, so it comes first in the CREATE statement.
        USER_PHOTO_TABLE.addColumn(USER_PHOTO_COL_URL_FULL);
        USER_PHOTO_TABLE.addColumn(USER_PHOTO_COL_URL_THUMB);
        USER_PHOTO_TABLE.addColumn(USER_PHOTO_COL_THUMBNAIL);
        USER_PHOTO_TABLE.addColumn(USER_PHOTO_COL_DATE_TIME);
        USER_PHOTO_TABLE.addColumn(USER_PHOTO_COL_VERIFIED);
        USER_PHOTO_TABLE.addColumn(USER_PHOTO_COL_OWN);
        USER_PHOTO_TABLE.addColumn(USER_PHOTO_COL_DELETED);
        USER_PHOTO_TABLE.addColumn(USER_PHOTO_COL_REPORTED);
        USER_PHOTO_TABLE.seal();
        // meal_user_photo joins meal_id and user_photo_id, both TEXT, as a composite key.
        MEAL_USER_PHOTO_TABLE = new SQLiteConnectionTable(MEAL_TABLE, USER_PHOTO_TABLE);
        MEAL_USER_PHOTO_TABLE.seal();
    }
}
