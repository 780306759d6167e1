/*
 * Holds a chosen item's path together with an integer id.
 */
package unnamed;

public class SelectedItem {
    public String path;
    public int id;
}
