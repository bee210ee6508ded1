package store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import beltador.DeviceLabel;

import java.util.ArrayList;
import java.util.List;

/**
 * The favourites store: one row per device name (the key), holding the device's address, its class
 * and the RSSI as text, listed in the order they were added. A null name has no row. Each call
 * opens the database and closes it again, so a store needs no closing by its callers.
 */
public class DeviceStore extends SQLiteOpenHelper {
    private static final String DB_NAME = "favourites.db";
    private static final String TABLE = "favourites";

    public DeviceStore(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (name TEXT PRIMARY KEY, address TEXT, device_class TEXT, rssi TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean isFavorite(String name) {
        if (name == null) return false;
        try {
            return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE, "name = ?", new String[]{name}) > 0;
        } finally {
            close();
        }
    }

    /** Adding a name already stored replaces its row: new address, class and RSSI, listed last. */
    public void addFavorite(String name, String address, String deviceClass, String rssi) {
        if (name == null) return;
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("address", address);
        values.put("device_class", deviceClass);
        values.put("rssi", rssi);
        try {
            getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            close();
        }
    }

    public void removeFavorite(String name) {
        if (name == null) return;
        try {
            getWritableDatabase().delete(TABLE, "name = ?", new String[]{name});
        } finally {
            close();
        }
    }

    /**
     * Each entry carries the address as id, the name as label and name, and the device class and
     * RSSI, as FavouriteAdapter reads them.
     */
    public List<DeviceLabel> getFavourites() {
        List<DeviceLabel> favourites = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"name", "address", "device_class", "rssi"},
                null, null, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                DeviceLabel label = new StoredLabel(cursor.getString(1));
                label.setLabel(cursor.getString(0));
                label.setName(cursor.getString(0));
                label.setDeviceClass(cursor.getString(2));
                label.setRssi(cursor.getString(3));
                favourites.add(label);
            }
        } finally {
            cursor.close();
            close();
        }
        return favourites;
    }

    /** DeviceLabel's id has no setter outside its package: the stored address is given as the id. */
    private static class StoredLabel extends DeviceLabel {
        private final String key;

        StoredLabel(String key) {
            this.key = key;
        }

        @Override
        public String getId() {
            return key;
        }
    }
}
