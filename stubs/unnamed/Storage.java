// Stand-in for the Dropbox SDK's access type (the Dropbox service is not available here).
package unnamed;

public class Storage {
    public enum Type {
        DROPBOX
    }
}
