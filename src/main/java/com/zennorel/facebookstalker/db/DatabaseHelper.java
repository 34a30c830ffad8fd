/*
 * Opens facebookstalker.db through ORMLite and creates the RowItem table when the database is
 * first made. It hands out a DAO for RowItem keyed by its long userID.
 */
package com.zennorel.facebookstalker.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.zennorel.facebookstalker.RowItem;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "facebookstalker.db";
    /**
     * onUpgrade does nothing, so raising this number alone leaves the existing table as it is.
     */
    private static final int DATABASE_VERSION = 1;

    private Dao<RowItem, Long> rowItemDao = null;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, RowItem.class);
        } catch (SQLException e) {
            // onCreate cannot throw the checked SQLException, so it is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Version 1 is the only one.
    }

    public Dao<RowItem, Long> getRowItemDao() throws SQLException {
        // Fetched once, then kept in the field for later calls.
        if (rowItemDao == null) {
            rowItemDao = getDao(RowItem.class);
        }
        return rowItemDao;
    }
}
