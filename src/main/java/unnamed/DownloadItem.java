/*
 * A path and title pair whose index stays -1 until set.
 */
package unnamed;

public class DownloadItem {
    public String path;
    public String title;
    public int index = -1;
}
