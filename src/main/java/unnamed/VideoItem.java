package unnamed;

import android.net.Uri;

/**
 * A video's title, file path and content Uri, kept together.
 */
public class VideoItem {
    public String title;
    public String path;
    public Uri uri;

    public VideoItem(String title, String path, Uri uri) {
        this.title = title;
        this.path = path;
        this.uri = uri;
    }
}
