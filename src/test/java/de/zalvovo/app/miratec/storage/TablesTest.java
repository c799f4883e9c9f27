/*
 * Checks the SQL that the table definitions generate and the rules SQLiteTable enforces when
 * columns and references are added. The create statements are compared as text, so any change to
 * quoting, tabs, newlines or column order in buildCreateQuery breaks these assertions. Conflicting
 * keys and duplicate column names raise IllegalArgumentException. Additions to the tables defined
 * in Tables raise IllegalStateException.
 */
package de.zalvovo.app.miratec.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class TablesTest {

    @Test
    public void connectionTablesGetACompositeKeyAndSingleKeysStayInline() {
        // Two key columns are each written NOT NULL and gathered into a trailing PRIMARY KEY
        // clause. A single key, such as the mensa's text _id or the price's autoincrement _id,
        // stays inline on its column, and no separate clause appears.
        String additives = Tables.MEAL_ADDITIVE_TABLE.buildCreateQuery(true);
        assertTrue(additives, additives.contains("\"meal_id\" TEXT NOT NULL"));
        assertTrue(additives, additives.contains("\"additive_id\" INTEGER NOT NULL"));
        assertTrue(additives, additives.endsWith("PRIMARY KEY (\n\t\t\"meal_id\", \n\t\t\"additive_id\"\n\t)\n);"));

        String prices = Tables.PRICE_TABLE.buildCreateQuery(false);
        assertTrue(prices, prices.startsWith("CREATE TABLE \"price\" (\n\t\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT, \n\t\"meal_id\" TEXT NOT NULL"));
        String mensas = Tables.MENSA_TABLE.buildCreateQuery(false);
        assertTrue(mensas, mensas.contains("\"_id\" TEXT PRIMARY KEY, "));
        assertTrue(mensas, mensas.contains("\"favourite\" INTEGER NOT NULL DEFAULT \"0\""));
        assertTrue(mensas, mensas.contains("\"street\" TEXT, "));
        assertFalse(mensas, mensas.contains("PRIMARY KEY ("));
    }

    @Test
    public void anAutoincrementKeyMustBeTheOnlyKey() {
        // A table built with the extra true argument refuses any further key column. The reverse
        // order is refused too: once the table has key column d, it refuses ID_COLUMN. A second
        // column named d is refused even though it is not a key.
        SQLiteTable withId = new SQLiteTable("a", true);
        try {
            withId.addColumn(new SQLiteColumn("b", SQLiteDatatype.Text, false, true));
            fail();
        } catch (IllegalArgumentException expected) {
        }
        SQLiteTable withKey = new SQLiteTable("c");
        withKey.addColumn(new SQLiteColumn("d", SQLiteDatatype.Text, false, true));
        try {
            withKey.addColumn(SQLiteTable.ID_COLUMN);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            withKey.addColumn(new SQLiteColumn("d", SQLiteDatatype.Integer));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void sealedTablesTakeNoColumnsAndUnknownReferencesThrow() {
        // The tables in Tables are sealed, so adding a column or a reference throws
        // IllegalStateException. Asking for a reference the table lacks throws
        // IllegalArgumentException, while an existing reference resolves to its column, here
        // menu_id.
        try {
            Tables.MENU_TABLE.addColumn(new SQLiteColumn("extra", SQLiteDatatype.Text));
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            Tables.MEAL_TABLE.addReference(Tables.MENSA_TABLE);
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            Tables.MENU_TABLE.getReferenceColumn(Tables.MEAL_TABLE);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertEquals("menu_id", Tables.MEAL_TABLE.getReferenceColumn(Tables.MENU_TABLE).getName());
    }
}
