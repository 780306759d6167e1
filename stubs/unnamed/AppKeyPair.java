// Stand-in for the Dropbox SDK's app key pair (the Dropbox service is not available here).
package unnamed;

public class AppKeyPair {
    public final String key;
    public final String secret;

    public AppKeyPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
