package picture.videomakerthree.tovideo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

// the frame the edited photo, its strokes and texts are laid out in at the canvas size
public class SizedFrameLayout extends FrameLayout {
    public SizedFrameLayout(Context context) {
        super(context);
    }

    public SizedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
