/*
 * Keeps photo items in one SQLite table in photos.db and reads them back, ordered by position,
 * into the shared AppState.renderPhotos list. A single writable connection is opened lazily by
 * db() or eagerly by open(), and it is kept in the database field. close() resets that field so
 * that the next access reopens the connection. insertImage replaces any row that has the same id,
 * so saving an item twice overwrites it instead of duplicating it. updatePosition changes only the
 * ordering column.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

public class PhotoDatabase extends SQLiteOpenHelper {

    private SQLiteDatabase database;

    public PhotoDatabase(Context context) throws IOException {
        super(context, "photos.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Booleans are stored as INTEGER 0 or 1, which insertImage writes and loadPhotos reads
        // back with == 1.
        db.execSQL("CREATE TABLE photos (id INTEGER PRIMARY KEY, imageId INTEGER, path TEXT, folderId INTEGER,"
                + " isFile INTEGER, position INTEGER, isCaptured INTEGER, selected INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() throws IOException {
        database = getWritableDatabase();
    }

    private SQLiteDatabase db() {
        if (database == null) {
            database = getWritableDatabase();
        }
        return database;
    }

    public void insertImage(PhotoItem item) {
        ContentValues values = new ContentValues();
        values.put("id", item.id);
        values.put("imageId", item.imageId);
        values.put("path", item.path);
        values.put("folderId", item.folderId);
        values.put("isFile", item.isFile ? 1 : 0);
        values.put("position", item.position);
        values.put("isCaptured", item.isCaptured ? 1 : 0);
        values.put("selected", item.selected ? 1 : 0);
        db().insertWithOnConflict("photos", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updatePosition(int id, int position) {
        ContentValues values = new ContentValues();
        values.put("position", position);
        db().update("photos", values, "id = ?", new String[]{String.valueOf(id)});
    }

    public void loadPhotos() {
        Cursor cursor = db().query("photos", null, null, null, null, null, "position ASC");
        while (cursor.moveToNext()) {
            PhotoItem item = new PhotoItem();
            item.id = cursor.getInt(cursor.getColumnIndex("id"));
            item.imageId = cursor.getInt(cursor.getColumnIndex("imageId"));
            item.path = cursor.getString(cursor.getColumnIndex("path"));
            item.folderId = cursor.getInt(cursor.getColumnIndex("folderId"));
            item.isFile = cursor.getInt(cursor.getColumnIndex("isFile")) == 1;
            item.position = cursor.getInt(cursor.getColumnIndex("position"));
            item.isCaptured = cursor.getInt(cursor.getColumnIndex("isCaptured")) == 1;
            item.selected = cursor.getInt(cursor.getColumnIndex("selected")) == 1;
            // Each row is appended to AppState.renderPhotos without clearing the list first, so
            // entries already in the list stay ahead of these.
            AppState.renderPhotos.add(item);
        }
        cursor.close();
    }

    @Override
    public synchronized void close() {
        super.close();
        // Clearing the field makes db() open a fresh connection after close instead of reusing the
        // closed one.
        database = null;
    }
}
