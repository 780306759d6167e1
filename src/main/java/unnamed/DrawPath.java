package unnamed;

import android.graphics.PointF;

import java.util.ArrayList;

// a stroke; points and width are fractions of the canvas width and height, so any canvas size redraws it
public class DrawPath {
    public ArrayList<PointF> points = new ArrayList<PointF>();
    public int color;
    public float width;
}
