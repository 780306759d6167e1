/*
 * One browsable listing entry with its name, thumbnail, path and folder flag, all set by the
 * constructor and left as writable public fields.
 */
package unnamed;

import android.graphics.Bitmap;

public class DropBoxEntry {
    public String name;
    public Bitmap thumbnail;
    public String path;
    public boolean isFolder;

    public DropBoxEntry(String name, Bitmap thumbnail, String path, boolean isFolder) {
        this.name = name;
        this.thumbnail = thumbnail;
        this.path = path;
        this.isFolder = isFolder;
    }
}
