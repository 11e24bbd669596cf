package com.ixreno.forerider.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.ixreno.forerider.bean.Device;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The app's database: one table of known devices. Obtained through OpenHelperManager.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String TAG = DatabaseHelper.class.getSimpleName();
    private static final String DATABASE_NAME = "forerider.db";
    private static final int DATABASE_VERSION = 1;

    private Dao<Device, Integer> deviceDao;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Device.class);
        } catch (SQLException e) {
            Log.e(TAG, "cannot create the device table", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Only one schema version exists so far: make sure its table is there.
        try {
            TableUtils.createTableIfNotExists(connectionSource, Device.class);
        } catch (SQLException e) {
            Log.e(TAG, "cannot upgrade the device table", e);
        }
    }

    /**
     * The device DAO. Callers use it without a try block, so a failure is logged and gives null.
     */
    public Dao<Device, Integer> getDao() {
        if (deviceDao == null) {
            try {
                deviceDao = getDao(Device.class);
            } catch (SQLException e) {
                Log.e(TAG, "cannot get the device dao", e);
            }
        }
        return deviceDao;
    }
}
