/*
 * Reads and writes the app's settings in the private shared-preferences file "videomaker", with
 * one typed getter or setter per key. Every call opens the file through
 * VideoMakerApplication.appContext, so nothing here works before the Application's onCreate has
 * stored it. Setters use apply, which updates the in-memory values at once and writes to disk in
 * the background.
 */
package picture.videomakerthree.tovideo.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {

    private static SharedPreferences prefs() {
        return VideoMakerApplication.appContext.getSharedPreferences("videomaker", Context.MODE_PRIVATE);
    }

    private static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static int getSquareWidth() {
        return prefs().getInt("square_width", 0);
    }

    public static void setSquareWidth(int width) {
        putInt("square_width", width);
    }

    public static String getImageMode() {
        return prefs().getString("image_mode", "square");
    }

    public static int getPortraitWidth() {
        // Unless a portrait_width value is stored, the default follows the current square width:
        // square 1080 gives 1080*3/4 = 810 in integer division, and with no square width stored it
        // is 0.
        return prefs().getInt("portrait_width", getSquareWidth() * 3 / 4);
    }

    public static int getPortraitHeight() {
        // Defaults to the square width, so an unset portrait size is 3:4, width to height.
        return prefs().getInt("portrait_height", getSquareWidth());
    }

    public static int getCounter() {
        return prefs().getInt("counter", 0);
    }

    public static void setCounter(int counter) {
        putInt("counter", counter);
    }

    public static int getIndexId() {
        return prefs().getInt("index_id", 0);
    }

    public static void setIndexId(int id) {
        putInt("index_id", id);
    }

    public static void setCropIndex(int index) {
        putInt("crop_index", index);
    }

    public static boolean isMusicEnabled() {
        return prefs().getBoolean("music_enabled", false);
    }

    public static void setMusicEnabled(boolean enabled) {
        prefs().edit().putBoolean("music_enabled", enabled).apply();
    }

    public static int getImportGuideState() {
        // Defaults to 1, not 0, when nothing has been stored.
        return prefs().getInt("import_guide", 1);
    }

    public static void setImportGuideState(int state) {
        putInt("import_guide", state);
    }

    public static String getAuthToken() {
        return prefs().getString("auth_token", null);
    }

    public static void setAuthToken(String token) {
        prefs().edit().putString("auth_token", token).apply();
    }

    public static boolean isUseOauth() {
        return prefs().getBoolean("use_oauth", false);
    }

    public static void setUseOauth(boolean useOauth) {
        prefs().edit().putBoolean("use_oauth", useOauth).apply();
    }

    public static void setDropboxUsername(String name) {
        prefs().edit().putString("dropbox_username", name).apply();
    }
}
