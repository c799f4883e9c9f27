/*
 * Describes one table column (name, SQLite type, primary-key, autoincrement, nullability and
 * default) and renders it as one column definition inside a CREATE TABLE statement. The overloaded
 * constructors chain into one another, each longer one delegating to a shorter one and then
 * setting one more field, so any flag not passed keeps its field default: not null, not a key, no
 * autoincrement, no default.
 */
package de.zalvovo.app.miratec.storage;

public class SQLiteColumn {
    private String name;
    private SQLiteDatatype type;
    private boolean primaryKey = false;
    private boolean autoincrement = false;
    private boolean allowNull = false;
    private boolean unique = false;
    private String defaultValue = null;
    
    public SQLiteColumn(String name_, SQLiteDatatype type_) {
        this.name = name_;
        this.type = type_;
    }
    
    public SQLiteColumn(String name_, SQLiteDatatype type_, String defaultValue_) {
        this(name_, type_);
        this.defaultValue = defaultValue_;
    }
    
    public SQLiteColumn(String name_, SQLiteDatatype type_, boolean nullAllowed_) {
        this(name_, type_);
        this.allowNull = nullAllowed_;
    }
    
    public SQLiteColumn(String name_, SQLiteDatatype type_, String defaultValue_, boolean nullAllowed_) {
        this(name_, type_, defaultValue_);
        this.allowNull = nullAllowed_;
    }
    
    public SQLiteColumn(String name_, SQLiteDatatype type_, boolean nullAllowed_, boolean pk) {
        this(name_, type_, nullAllowed_);
        this.primaryKey = pk;
    }

    public SQLiteColumn(String name_, SQLiteDatatype type_, String defaultValue_, boolean nullAllowed_, boolean pk) {
        this(name_, type_, defaultValue_, nullAllowed_);
        this.primaryKey = pk;
    }
    
    public SQLiteColumn(String name_, SQLiteDatatype type_, boolean nullAllowed_, boolean pk, boolean ai) {
        this(name_, type_, nullAllowed_, pk);
        this.autoincrement = ai;
    }
    
    public SQLiteColumn(String name_, SQLiteDatatype type_, String defaultValue_, boolean nullAllowed_, boolean pk, boolean ai) {
        this(name_, type_, defaultValue_, nullAllowed_, pk);
        this.autoincrement = ai;
    }
    
    public String getName() {
        return this.name;
    }
    
    public SQLiteDatatype getType() {
        return this.type;
    }
    
    public boolean isPrimaryKey() {
        return this.primaryKey;
    }
    
    public boolean isAutoincrement() {
        return this.autoincrement;
    }
    
    public boolean isNullAllowed() {
        return this.allowNull;
    }
    
    public boolean isUnique() {
        return this.unique;
    }
    
    public String getDefaultValue() {
        return defaultValue;
    }
    
    /**
     * Returns the bare name, so appending a column to a StringBuilder, as
     * SQLiteConnectionTable.buildView does, inserts the unquoted column name.
     */
    @Override
    public String toString() {
        return getName();
    }
    
    /**
     * ignorePrimaryKey is true when the table declares a composite key separately, and a key
     * column is then rendered like an ordinary one. For ID_COLUMN this gives "_id" INTEGER PRIMARY
     * KEY AUTOINCREMENT, or "_id" INTEGER NOT NULL when ignored.
     */
    public String buildColumnDefinition(boolean ignorePrimaryKey) {
        StringBuilder sb = new StringBuilder();
        sb.append("\"");
        sb.append(getName());
        sb.append("\" ");
        sb.append(getType().getName());
        // NOT NULL is only added in the non-key branch, so a rendered primary key carries no
        // explicit NOT NULL even when nulls are disallowed.
        if (isPrimaryKey() && !ignorePrimaryKey) {
            sb.append(" PRIMARY KEY");
            if (isAutoincrement()) {
                sb.append(" AUTOINCREMENT");
            }
        }
        else {
            if (!isNullAllowed()) {
                sb.append(" NOT NULL");
            }
        }
        // The default is wrapped in double quotes: a column favourite of type Integer with default
        // 0 renders as "favourite" INTEGER NOT NULL DEFAULT "0".
        if (getDefaultValue() != null) {
            sb.append(" DEFAULT \"" + getDefaultValue() + "\"");
        }
        return sb.toString();
    }
}
