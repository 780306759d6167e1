// Stand-in for the Instagram API: the photos of the folder named by the system property "instagram.root" are the user's; sign-in always succeeds.
package unnamed;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class InstagramClient {

    public interface AuthListener {
        void onAuthSuccess();

        void onAuthFailure(String message);
    }

    private static boolean loggedIn = false;

    public ArrayList<String> imageUrls = new ArrayList<String>();
    public ArrayList<String> mediaIds = new ArrayList<String>();
    private AuthListener authListener;
    private final long startDate;
    private final long endDate;
    private final boolean filterByDate;

    public InstagramClient(Context context, String clientId, String clientSecret, String redirectUri, boolean videos,
                           long startDate, long endDate, boolean filterByDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.filterByDate = filterByDate;
    }

    public void setAuthListener(AuthListener authListener) {
        this.authListener = authListener;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void login() {
        loggedIn = true;
        requestAccess();
    }

    // lists the user's photos (those modified between the dates when filtering), then reports success
    public void requestAccess() {
        File[] files = new File(System.getProperty("instagram.root")).listFiles();
        Arrays.sort(files);
        for (File file : files) {
            if (file.isFile() && (!filterByDate || (file.lastModified() >= startDate && file.lastModified() <= endDate))) {
                imageUrls.add("file://" + file.getAbsolutePath());
                mediaIds.add(file.getName());
            }
        }
        authListener.onAuthSuccess();
    }

    public int getPhotoCount() {
        return imageUrls.size();
    }
}
