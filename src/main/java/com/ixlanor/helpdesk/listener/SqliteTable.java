package com.ixlanor.helpdesk.listener;

/** Interface used for accessing SqLite table management like create column save data etc.. */
public interface SqliteTable {
    /**
     * Implementations return SQL pieces as plain strings. Running them is left to callers.
     */
    public String getTableName();
    public String getCreateTable();
    public String getColumns();
    public String getValues();
}
