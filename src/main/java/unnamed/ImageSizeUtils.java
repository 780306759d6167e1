/*
 * Saves the screen width, capped at 1080, as the preferred square width: 720 stays 720, while 1440
 * becomes 1080.
 */
package unnamed;

import picture.videomakerthree.tovideo.utils.PreferenceManager;

public class ImageSizeUtils {
    public static void applyImageSizeLimit(int actionBarSize) {
        int screenWidth = AppState.getScreenWidth();
        if (screenWidth >= 1080) {
            PreferenceManager.setSquareWidth(1080);
        } else {
            PreferenceManager.setSquareWidth(screenWidth);
        }
    }
}
