package com.zennorel.facebookstalker.db;

import android.content.Context;

import com.zennorel.facebookstalker.RowItem;

import java.util.List;

public class DatabaseManager {

    private static DatabaseManager instance;
    private DatabaseHelper helper;

    public static void init(Context ctx) {
        if (instance == null) {
            instance = new DatabaseManager(ctx);
        }
    }

    /**
     * Only the first call builds the instance; the ctx passed on later calls is ignored.
     */
    public static DatabaseManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new DatabaseManager(ctx);
        }

        return instance;
    }

    private DatabaseManager(Context ctx) {
        helper = new DatabaseHelper(ctx);
    }

    public DatabaseHelper getHelper() {
        return helper;
    }

    public List<RowItem> getAllRowItems() {
        // Stays null if the query throws, so callers must handle null as well as an empty list.
        List<RowItem> rowItems = null;
        try {
            rowItems = getHelper().getRowItemDao().queryForAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowItems;
    }

    /**
     * Failures are only printed, and the caller gets no signal.
     */
    public void addRowItem(RowItem item) {
        try {
            getHelper().getRowItemDao().create(item);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteRowItem(RowItem item) {
        try {
            getHelper().getRowItemDao().delete(item);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateRowItem(RowItem item) {
        try {
            getHelper().getRowItemDao().update(item);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends time to the row's log in column ("online" or "offline"), comma-separated.
     */
    public void addLog(RowItem item, String column, String time) {
        try {
            getHelper().getRowItemDao().updateRaw("UPDATE rowitems SET " + column + " = COALESCE(" + column + " || ',', '') || ? WHERE userID = ?",
                    time, String.valueOf(item.getUserID()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteAll() {
        try {
            // Only rows loaded by this query are deleted; rows added before the next line runs are
            // kept.
            List<RowItem> list = getHelper().getRowItemDao().queryForAll();
            getHelper().getRowItemDao().delete(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
