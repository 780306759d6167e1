// Stand-in for the Dropbox SDK's Android auth session: sign-in always succeeds.
package unnamed;

import android.content.Context;

public class DbxSession {
    private String accessToken;
    private boolean authenticated = false;

    public DbxSession(AppKeyPair appKeyPair, Storage.Type type) {
    }

    /**
     * Marks sign-in as successful at once, whereas the Dropbox SDK opens its sign-in page.
     */
    public void startAuthentication(Context context) {
        authenticated = true;
    }

    public boolean authenticationSuccessful() {
        return authenticated;
    }

    public void finishAuthentication() {
        authenticated = false;
        accessToken = "local";
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean isLinked() {
        return accessToken != null;
    }
}
