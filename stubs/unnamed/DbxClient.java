// Stand-in for the Dropbox SDK's API client: serves the folder named by the system property "dropbox.root" as the account.
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DbxClient<S extends DbxSession> {

    public enum ThumbnailSize {
        ICON_128x128(128, 128);

        final int width;
        final int height;

        ThumbnailSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public enum ThumbnailFormat {
        JPEG
    }

    public static class Entry {
        public String path;
        public boolean isDir;
        public boolean thumbExists;
        public List<Entry> contents;

        public String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    public static class Account {
        public String userName;
    }

    private final S session;

    public DbxClient(S session) {
        this.session = session;
    }

    public S getSession() {
        return session;
    }

    public Account getAccountInfo() throws DbxException {
        Account account = new Account();
        account.userName = root().getName();
        return account;
    }

    /**
     * fileLimit, hash and rev are ignored here, whereas the Dropbox SDK uses them to cap the
     * listing, report an unchanged folder and pick a file revision.
     */
    public Entry getMetadata(String path, int fileLimit, String hash, boolean list, String rev) throws DbxException {
        File file = file(path);
        Entry entry = entry(file);
        if (list && entry.isDir) {
            entry.contents = new ArrayList<Entry>();
            File[] children = file.listFiles();
            Arrays.sort(children);
            for (File child : children) {
                entry.contents.add(entry(child));
            }
        }
        return entry;
    }

    public void getThumbnail(String path, OutputStream os, ThumbnailSize size, ThumbnailFormat format, Object listener) throws DbxException {
        Bitmap bitmap = BitmapFactory.decodeFile(file(path).getAbsolutePath());
        // Scales to exactly the given size and ignores the aspect ratio and the format, whereas
        // Dropbox fits the thumbnail within the size.
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, size.width, size.height, true);
        thumb.compress(Bitmap.CompressFormat.JPEG, 90, os);
    }

    public InputStream getStream(String path, String rev) throws DbxException {
        try {
            return new FileInputStream(file(path));
        } catch (FileNotFoundException e) {
            throw new DbxException("Not found: " + path);
        }
    }

    private File root() {
        return new File(System.getProperty("dropbox.root"));
    }

    private File file(String path) throws DbxException {
        File file = new File(root(), path);
        if (!file.exists()) {
            throw new DbxException("Not found: " + path);
        }
        return file;
    }

    // Dropbox paths start at the account's root: "/", "/Trip", "/Trip/a.jpg"
    private Entry entry(File file) {
        Entry entry = new Entry();
        entry.path = "/" + root().getAbsoluteFile().toPath().relativize(file.getAbsoluteFile().toPath());
        entry.isDir = file.isDirectory();
        if (!entry.isDir) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            entry.thumbExists = options.outWidth > 0;
        }
        return entry;
    }
}
