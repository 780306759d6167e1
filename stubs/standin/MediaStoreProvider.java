/*
 * Rebuilds an in-memory table of the matching files under external storage on every query, whereas
 * the platform's MediaStore keeps a persistent index that its own scanner updates. A row's _id
 * stays fixed only for the life of this provider instance.
 */
package standin;

// Stand-in for the device's MediaStore: the image, audio and video files on the emulated external storage, under authority "media".

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {
    static final Map<String, List<String>> EXTENSIONS = new HashMap<String, List<String>>();
    static {
        EXTENSIONS.put("images", Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp"));
        EXTENSIONS.put("audio", Arrays.asList("mp3", "wav", "m4a", "aac", "amr", "ogg", "3gpp"));
        EXTENSIONS.put("video", Arrays.asList("mp4", "3gp", "mkv", "webm"));
    }
    static final String COLUMNS = "_id INTEGER, _data TEXT, _display_name TEXT, _size INTEGER, title TEXT, title_key TEXT,"
            + " mime_type TEXT, bucket_id TEXT, bucket_display_name TEXT, width INTEGER, height INTEGER, duration INTEGER,"
            + " date_added INTEGER, date_modified INTEGER, datetaken INTEGER, artist TEXT, album TEXT,"
            + " is_ringtone INTEGER, is_alarm INTEGER, is_notification INTEGER, is_music INTEGER";

    SQLiteDatabase db;
    Map<String, Long> ids = new HashMap<String, Long>(); // a file keeps its _id between queries

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (" + COLUMNS + ")");
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        db.delete("files", null, null);
        if (segments.get(0).equals("external") && EXTENSIONS.containsKey(segments.get(1))) {
            db.beginTransaction();
            scan(Environment.getExternalStorageDirectory(), EXTENSIONS.get(segments.get(1)), segments.get(1));
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        if (segments.size() > 3) {
            selection = "_id = " + segments.get(3) + (selection == null ? "" : " AND (" + selection + ")");
        }
        Cursor cursor = db.query("files", projection, selection, selectionArgs, null, null, sortOrder);
        cursor.getCount(); // reads the rows now, before the next query refills the table
        return cursor;
    }

    private void scan(File folder, List<String> extensions, String kind) {
        File[] files = folder.listFiles();
        if (files == null || new File(folder, ".nomedia").exists()) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
            if (file.isDirectory()) {
                scan(file, extensions, kind);
            } else if (extensions.contains(extension)) {
                String path = file.getAbsolutePath();
                if (!ids.containsKey(path)) {
                    ids.put(path, (long) ids.size() + 1);
                }
                String title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
                ContentValues row = new ContentValues();
                row.put("_id", ids.get(path));
                row.put("_data", path);
                row.put("_display_name", name);
                row.put("_size", file.length());
                row.put("title", title);
                row.put("title_key", title.toLowerCase());
                row.put("mime_type", kind.replace("images", "image") + "/" + extension.replace("jpg", "jpeg").replace("mp3", "mpeg"));
                row.put("bucket_id", String.valueOf(folder.getAbsolutePath().toLowerCase().hashCode()));
                row.put("bucket_display_name", folder.getName());
                if (kind.equals("images")) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);
                    row.put("width", options.outWidth);
                    row.put("height", options.outHeight);
                }
                // Duration is always 0 here, whereas MediaStore reports the length of audio and
                // video files.
                row.put("duration", 0);
                row.put("date_added", file.lastModified() / 1000);
                row.put("date_modified", file.lastModified() / 1000);
                // datetaken comes from the file's modification time in milliseconds, not from the
                // capture date that MediaStore reads from the file's metadata.
                row.put("datetaken", file.lastModified());
                row.put("artist", "<unknown>");
                row.put("album", folder.getName());
                row.put("is_ringtone", 0);
                row.put("is_alarm", 0);
                row.put("is_notification", 0);
                row.put("is_music", 1);
                db.insert("files", null, row);
            }
        }
    }

    private String valueOf(Uri uri, String column) {
        Cursor cursor = query(uri, new String[]{column}, null, null, null);
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    @Override
    public String getType(Uri uri) {
        return uri.getPathSegments().size() > 3 ? valueOf(uri, "mime_type") : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = valueOf(uri, "_data");
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    // a video's thumbnail (MediaStore.Video.Thumbnails.getThumbnail asks through ContentResolver.loadThumbnail):
    // its first frame as a JPEG, made with ffmpeg; other rows give their own file
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        String path = valueOf(uri, "_data");
        if (path == null || !getType(uri).startsWith("video/")) {
            return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
        }
        File thumbnail = new File(getContext().getCacheDir(), "video_thumb_" + uri.getLastPathSegment() + ".jpg");
        try {
            Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-i", path, "-frames:v", "1",
                    thumbnail.getAbsolutePath()).inheritIO().start();
            if (ffmpeg.waitFor() != 0) {
                throw new FileNotFoundException("no thumbnail for " + uri);
            }
        } catch (IOException | InterruptedException e) {
            throw new FileNotFoundException(e.toString());
        }
        return new AssetFileDescriptor(ParcelFileDescriptor.open(thumbnail, ParcelFileDescriptor.MODE_READ_ONLY), 0,
                AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = query(uri, new String[]{"_data"}, selection, selectionArgs, null);
        int count = 0;
        while (cursor.moveToNext()) {
            if (new File(cursor.getString(0)).delete()) {
                count++;
            }
        }
        cursor.close();
        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
