/*
 * Opens the SQLite file gcwebpay.db through ORMLite as one shared helper. It creates the gcorder
 * table the first time the file is made and hands out a single cached DAO for GCOrder rows.
 */
package com.renmevex.webpay.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.renmevex.webpay.beans.GCOrder;

import java.sql.SQLException;

/**
 * The local order database, one table of GCOrder.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "gcwebpay.db";
    private static final int DATABASE_VERSION = 1;

    private static DatabaseHelper instance;
    private Dao<GCOrder, Integer> orderDao;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The instance is created lazily, with the first call's application context.
     */
    public static synchronized DatabaseHelper getHelper(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the static helper holds no activity.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, GCOrder.class);
        } catch (SQLException e) {
            // onCreate can't throw a checked exception, so a failed table creation is rethrown
            // unchecked and opening the database fails.
            throw new RuntimeException(e);
        }
    }

    /**
     * Version 1 is the only version, so there is nothing to upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    public synchronized Dao<GCOrder, Integer> getOrderDao() throws SQLException {
        // The DAO is created on first use and reused after that; the method is synchronized so two
        // threads can't build two DAOs.
        if (orderDao == null) {
            orderDao = getDao(GCOrder.class);
        }
        return orderDao;
    }
}
