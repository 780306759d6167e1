package unnamed;

/**
 * A theme entry with its name, path and a remote flag.
 */
public class ThemeItem {
    public String name;
    public String path;
    public boolean isRemote;
}
