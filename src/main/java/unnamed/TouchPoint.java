package unnamed;

/**
 * A mutable x, y pair. The public fields can change after construction.
 */
public class TouchPoint {
    public float x;
    public float y;

    public TouchPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
