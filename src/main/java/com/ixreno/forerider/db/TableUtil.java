package com.ixreno.forerider.db;

import android.util.Log;

import com.ixreno.forerider.bean.Device;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;

/**
 * Device table helpers. The device name is the key: a scanned device carries no id, so rows are
 * found by name. Errors are logged, none is thrown.
 */
public class TableUtil {

    private static final String TAG = TableUtil.class.getSimpleName();

    /**
     * @return the row with that name, or null if there is none
     */
    public static Device query(Dao<Device, Integer> dao, String name) {
        try {
            return dao.queryBuilder().where().eq("name", new SelectArg(name)).queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, "query " + name, e);
            return null;
        }
    }

    /**
     * Updates the row with the device's name, or inserts the device if no row has that name.
     */
    public static void update(Dao<Device, Integer> dao, Device device) {
        try {
            Device stored = query(dao, device.getName());
            if (stored == null) {
                dao.create(device);
            } else {
                device.setId(stored.getId());
                dao.update(device);
            }
        } catch (SQLException e) {
            Log.e(TAG, "update " + device.getName(), e);
        }
    }

    /**
     * Inserts the device; it then carries its generated id.
     */
    public static void add(Dao<Device, Integer> dao, Device device) {
        try {
            dao.create(device);
        } catch (SQLException e) {
            Log.e(TAG, "add " + device.getName(), e);
        }
    }
}
