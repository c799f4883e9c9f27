/*
 * Builds an in-memory table schema and renders CREATE and DROP statements from it. Columns keep
 * their insertion order, which becomes their order in the CREATE statement. Primary-key columns
 * are also tracked in a separate list, and a reference to another table becomes a copy of that
 * table's key columns. After seal(), addColumn and addReference throw IllegalStateException.
 */
package de.zalvovo.app.miratec.storage;

import java.util.HashMap;
import java.util.Vector;

public class SQLiteTable {
    private String name;
    private boolean sealed = false;
    /**
     * Subset of columns in insertion order; more than one entry makes buildCreateQuery emit a
     * table-level PRIMARY KEY clause instead of per-column keys.
     */
    private Vector<SQLiteColumn> primaryKeys = new Vector<SQLiteColumn>();
    private Vector<SQLiteColumn> columns = new Vector<SQLiteColumn>();
    /**
     * Maps each referenced table to its copied column; SQLiteTable does not override equals or
     * hashCode, so lookup is by instance.
     */
    private HashMap<SQLiteTable, SQLiteColumn> references = new HashMap<SQLiteTable, SQLiteColumn>();
    /**
     * Shared by every table built with add_id_column set: a non-null integer primary key named _id
     * with autoincrement.
     */
    public static final SQLiteColumn ID_COLUMN = new SQLiteColumn("_id", SQLiteDatatype.Integer, false, true, true);
    
    public SQLiteTable(String name_) {
        this.name = name_;
    }
    
    public SQLiteTable(String name_, boolean add_id_column) {
        this(name_);
        if (add_id_column) {
            this.addColumn(ID_COLUMN);
        }
    }
    
    public String getName() {
        return this.name;
    }
    
    public Iterable<SQLiteColumn> getColumns() {
        return this.columns;
    }
    
    public void addColumn(SQLiteColumn column) {
        if (this.sealed) {
            throw new IllegalStateException("The object is already sealed.");
        }
        for (SQLiteColumn col : this.columns) {
            if (col.getName().equals(column.getName())) {
                throw new IllegalArgumentException("Column already exists.");
            }
        }
        if (column.isPrimaryKey()) {
            // An autoincrement key must be the only key, and this is checked both ways: a new
            // autoincrement key is refused once any key exists, and any key is refused once an
            // autoincrement key exists. So a table built with the id column accepts no further key
            // column.
            if (column.isAutoincrement() && this.primaryKeys.size() > 0) {
                throw new IllegalArgumentException("There can only be one primary key when using autoincrement");
            }
        
            for (SQLiteColumn pk : this.primaryKeys) {
                if (pk.isAutoincrement()) {
                    throw new IllegalArgumentException(
                                "There can only be one primary key when using autoincrement. Column "
                                    + pk.getName() + " already uses autoincrement.");
                }
            }
            
            this.primaryKeys.add(column);
            this.columns.add(column);
        }
        else {
            this.columns.add(column);
        }
    }
    
    public void addReference(SQLiteTable referenced) {
        this.addReference(referenced, false);
    }
    
    public SQLiteColumn getReferenceColumn(SQLiteTable referenced) {
        if (!this.references.containsKey(referenced)) {
            throw new IllegalArgumentException("The table has no reference to " + referenced.getName());
        }
        return this.references.get(referenced);
    }
    
    /**
     * Copies each key column of the referenced table under the table name plus column name, so
     * menu's _id becomes menu_id with the same type, not null and no autoincrement;
     * referencePrimaryKey makes the copy part of this table's key. The copy goes through
     * addColumn, so the duplicate-name and autoincrement rules still apply.
     */
    public void addReference(SQLiteTable referenced, boolean referencePrimaryKey) {
        if (this.sealed) {
            throw new IllegalStateException("The object is already sealed.");
        }
        // A referenced table without key columns adds nothing and no map entry, and
        // getReferenceColumn for it then throws. No foreign-key clause is ever generated for the
        // link.
        for (SQLiteColumn col : referenced.primaryKeys) {
            SQLiteColumn newCol = new SQLiteColumn(referenced.getName() + col.getName(), col.getType(), false, referencePrimaryKey, false);
            this.addColumn(newCol);
            // If the referenced table has several key columns, each put replaces the previous one,
            // so only the last copy stays mapped.
            references.put(referenced, newCol);
        }
    }
    
    public void seal() {
        this.sealed = true;
    }
    
    public String getCreateQuery() {
        return this.buildCreateQuery(false);
    }
    
    public String buildDropQuery(boolean ifExists) {
        StringBuilder sb = new StringBuilder();
        sb.append("DROP TABLE");
        if (ifExists) {
            sb.append(" IF EXISTS");
        }
        sb.append(" \"");
        sb.append(this.getName());
        sb.append("\"");
        return sb.toString();
    }
    
    public String buildCreateQuery(boolean ifNotExists) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE");
        if (ifNotExists) {
            sb.append(" IF NOT EXISTS");
        }
        sb.append(" \"");
        sb.append(this.getName());
        sb.append("\" (\n");
        // Example: a connection table holding meal_id and additive_id as keys renders both as
        // plain NOT NULL columns, followed by PRIMARY KEY ("meal_id", "additive_id").
        boolean multiplePK = this.primaryKeys.size() > 1;
        boolean first = true;
        for (SQLiteColumn col : this.columns) {
            if (!first) {
                sb.append(", \n");
            }
            first = false;
            sb.append("\t");
            sb.append(col.buildColumnDefinition(multiplePK));
        }
        if (multiplePK) {
            sb.append(", \n\tPRIMARY KEY (\n");
            first = true;
            for (SQLiteColumn col : this.primaryKeys) {
                if (!first) {
                    sb.append(", \n");
                }
                first = false;
                sb.append("\t\t\"");
                sb.append(col.getName());
                sb.append("\"");
            }
            sb.append("\n\t)");
        }
        sb.append("\n);");
        return sb.toString();
    }
    
    public String getDeleteQuery() {
        return this.getDeleteQuery(false);
    }
    
    /**
     * Same statement as buildDropQuery, except that this form ends with a semicolon.
     */
    public String getDeleteQuery(boolean ifExists) {
        String query = "DROP TABLE";
        if (ifExists) {
            query += " IF EXISTS";
        }
        query += " \"" + this.getName() + "\";";
        return query;
    }
    
    @Override
    public String toString() {
        return this.getName();
    }
}
