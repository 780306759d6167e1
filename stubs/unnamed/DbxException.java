// Stand-in for the Dropbox SDK's exception (the Dropbox service is not available here).
package unnamed;

public class DbxException extends Exception {
    public DbxException(String message) {
        super(message);
    }
}
