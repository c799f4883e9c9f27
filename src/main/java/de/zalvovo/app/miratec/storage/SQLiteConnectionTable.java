package de.zalvovo.app.miratec.storage;

/**
 * Join table between two tables. It has no own _id column, only one NOT NULL column per primary
 * key of each side, and together these form a composite primary key.
 */
public class SQLiteConnectionTable extends SQLiteTable {
    private SQLiteTable table1 = null;
    private SQLiteTable table2 = null;
    
    public SQLiteConnectionTable(SQLiteTable table1_, SQLiteTable table2_) {
        // e.g. meal and additive give "meal_additive".
        super(table1_.getName() + "_" + table2_.getName(), false);
        this.table1 = table1_;
        this.table2 = table2_;
        this.addReference(table1_, true);
        this.addReference(table2_, true);
    }
    
    public String getViewName() {
        return table1.getName() + "_" + table2.getName() + "_view";
    }

    /**
     * e.g. SELECT meal_additive.meal_id AS meal_id, additive.* FROM meal_additive, additive WHERE
     * additive_id=_id;
     */
    public String buildView(boolean ifNotExists) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE VIEW");
        if (ifNotExists) {
            sb.append(" IF NOT EXISTS");
        }
        sb.append(" \"");
        sb.append(this.getViewName());
        sb.append("\" AS \n\tSELECT ");
        // Always present, since the constructor adds both references.
        SQLiteColumn table1Ref = getReferenceColumn(table1);
        sb.append(getName()); // Name of the connection table
        sb.append(".");
        sb.append(table1Ref); // Column of the first table (usually meal)
        sb.append(" AS "); // To overcome a name clash
        sb.append(table1Ref); // Column of the first table (usually meal) - newly named
        sb.append(", "); // Comma to divide columns
        sb.append(table2.getName()); // name of the second table
        sb.append(".*"); // All columns of the second table
        sb.append("\n\tFROM ");
        sb.append(getName()); // Name of the connection table
        sb.append(", "); // Comma to divide tables
        sb.append(table2.getName()); // name of the second table
        sb.append("\n\tWHERE ");
        // Join the connection table's reference to the second table with that table's id
        sb.append(getReferenceColumn(table2));
        sb.append("=");
        // Unqualified "_id" can only mean the second table's column, because the connection table
        // has none.
        sb.append(SQLiteTable.ID_COLUMN.getName());
        sb.append(";");
        return sb.toString();
    }
}
