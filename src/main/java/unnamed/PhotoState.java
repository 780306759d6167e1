/*
 * Holds the edit state of one photo: the transform matrix, drawn paths, texts and colour
 * adjustment values.
 */
package unnamed;

import android.graphics.Matrix;

import java.util.ArrayList;

public class PhotoState {
    public Matrix matrix;
    public ArrayList<DrawPath> paths;
    public int brightness;
    public int contrast;
    public int saturation = 256;
    public ArrayList<TextData> texts;
}
