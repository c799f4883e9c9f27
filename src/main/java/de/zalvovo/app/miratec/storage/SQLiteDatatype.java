/*
 * Lists the four SQLite storage types used by the schema code, pairing the SQL type name that
 * column definitions print with a Java class.
 */
package de.zalvovo.app.miratec.storage;

import java.io.InputStream;

public enum SQLiteDatatype {
    Integer("INTEGER", java.lang.Integer.class), 
    Real("REAL", java.lang.Double.class),
    Text("TEXT", java.lang.String.class),
    Blob("BLOB", InputStream.class);
    
    private String name;
    private Class<?> type;
    
    private SQLiteDatatype(String name_, Class<?> java_type) {
        this.name = name_;
        this.type = java_type; 
    }
    
    public String getName() {
        return this.name;
    }
    
    public Class<?> getType() {
        return this.type;
    }
}
