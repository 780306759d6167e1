/*
 * Keeps the application context in a package-visible static for PreferenceManager; it is null
 * until onCreate runs.
 */
package picture.videomakerthree.tovideo.utils;

import android.app.Application;
import android.content.Context;

public class VideoMakerApplication extends Application {

    static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
