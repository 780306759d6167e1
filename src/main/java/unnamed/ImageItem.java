/*
 * One image's uri, id, size and selection flag; index stays -1 until set.
 */
package unnamed;

import android.net.Uri;

public class ImageItem {
    public Uri uri;
    public int id;
    public int index = -1;
    public int width;
    public int height;
    public boolean selected;
}
