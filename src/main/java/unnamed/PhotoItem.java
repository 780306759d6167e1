/*
 * A plain record of one photo row, and getSortKey orders items by position.
 */
package unnamed;

public class PhotoItem {
    public int id;
    public int imageId;
    public String path;
    public int folderId;
    public boolean isFile;
    public int position;
    public boolean isCaptured;
    public boolean selected;

    public int getSortKey() {
        return position;
    }
}
