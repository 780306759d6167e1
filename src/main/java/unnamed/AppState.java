/*
 * Process-wide static state shared between screens: album and photo lists, the current selection,
 * filter, theme and dates. It also has helpers that convert dp to pixels and compute screen-based
 * positions from the system display metrics, and one that checks connectivity.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

public class AppState {
    public static ArrayList<AlbumBucket> albumBuckets = new ArrayList<AlbumBucket>();
    public static ArrayList<AlbumBucket> groups = new ArrayList<AlbumBucket>();
    public static ArrayList<AlbumItem> albumItems = new ArrayList<AlbumItem>();
    public static ArrayList<DownloadItem> pendingItems = new ArrayList<DownloadItem>();
    public static ArrayList<DownloadItem> otherItems = new ArrayList<DownloadItem>();
    public static ArrayList<PhotoItem> renderPhotos = new ArrayList<PhotoItem>();
    public static ArrayList<PhotoState> photoStates = new ArrayList<PhotoState>();
    public static ArrayList<String> selectedPaths = new ArrayList<String>();
    public static ArrayList<SelectedItem> selectedItems = new ArrayList<SelectedItem>();
    public static ArrayList<PhotoItem> draftItems = new ArrayList<PhotoItem>();
    public static ArrayList<Integer> cellOffsets = new ArrayList<Integer>();
    public static ArrayList<Integer> timeOffsets = new ArrayList<Integer>();
    public static ArrayList<Integer> frameOffsets = new ArrayList<Integer>();
    public static int selectedCount = 0;
    /**
     * -1 is FilterPanel's "None"; 0 and up index FrameBitmapProcessor's filters.
     */
    public static int filterIndex = -1;
    public static String backgroundUri = null;
    public static String type = "";
    public static long startDate = 0;
    public static long endDate = 0;
    public static int selectionMode = 0;
    public static int editMode = 0;
    public static int selectedIndex = -1;
    public static Object instantData = null;
    public static String selectedThemeName = null;
    public static int selectedThemeIndex = -1;

    public static int getScreenWidth() {
        // Taken from system resources, so no Context is needed.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int dpToPx(int dp) {
        // The cast truncates: 30dp at density 1.5 is 45, and 5dp at density 1.5 gives 7, not 7.5.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    // the album list's reveal starts where the create button stands: its centre and top, as its click gives them
    public static int getRevealX() {
        // 44dp in from the right edge: on a 1080-wide screen at density 3 that is 1080 - 132 =
        // 948.
        return getScreenWidth() - dpToPx(16 + 28);
    }

    public static int getRevealY() {
        // 72dp up from the bottom of the display height.
        return Resources.getSystem().getDisplayMetrics().heightPixels - dpToPx(16 + 56);
    }

    public static int getRevealOffset() {
        return getScreenWidth();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return info != null && info.isConnected();
    }
}
