/*
 * A text's content, colour, font file path, layout and rotation together.
 */
package unnamed;

import android.widget.FrameLayout;

public class TextData {
    public String text;
    public int color;
    public String fontPath;
    public FrameLayout.LayoutParams params;
    public float rotation;
}
