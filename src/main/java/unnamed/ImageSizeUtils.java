package unnamed;

import picture.videomakerthree.tovideo.utils.PreferenceManager;

public class ImageSizeUtils {
    public static void applyImageSizeLimit(int actionBarSize) {
        int imageWidth = AppState.getScreenWidth();
        if (imageWidth >= 1080) {
            PreferenceManager.setSquareWidth(1080);
        } else {
            PreferenceManager.setSquareWidth(imageWidth);
        }
    }
}
