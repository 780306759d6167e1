/*
 * One album entry's bucket, image and link data; order is -1 until something assigns it.
 */
package unnamed;

import android.net.Uri;

public class AlbumItem {
    public String bucketName;
    public String bucketId;
    public Uri uri;
    public int imageId;
    public int count;
    public String url;
    public String id;
    public int order = -1;
}
