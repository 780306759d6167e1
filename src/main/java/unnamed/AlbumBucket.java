/*
 * One album's images, plus how many of them are selected, starting at none.
 */
package unnamed;

import java.util.ArrayList;

public class AlbumBucket {
    public String bucketId;
    public ArrayList<ImageItem> images = new ArrayList<ImageItem>();
    public int selectedCount = 0;
}
