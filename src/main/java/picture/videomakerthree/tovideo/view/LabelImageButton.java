package picture.videomakerthree.tovideo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

// an image button that writes its content description over its image: the app's icons are plain
// stand-in shapes, so a button that shows by its image alone says in a word what it does
public class LabelImageButton extends ImageButton {

    /**
     * The same paint serves every draw. Colour, face and alignment are set once in the
     * constructor, and the size is reset on each onDraw.
     */
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LabelImageButton(Context context) {
        this(context, null);
    }

    public LabelImageButton(Context context, AttributeSet attrs) {
        // Passes the platform image-button style, so an inflated button keeps the usual button
        // look.
        this(context, attrs, android.R.attr.imageButtonStyle);
    }

    public LabelImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        labelPaint.setColor(Color.parseColor("#212121"));
        labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
        labelPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no description, only the image is drawn.
        if (getContentDescription() == null) {
            return;
        }
        String label = getContentDescription().toString();
        // the largest size up to 14sp at which the word fits inside the button's square middle
        labelPaint.setTextSize(100);
        // Measuring at 100px makes each quotient the size itself. Width gets 80% of the shorter
        // side and line spacing 60% of the height. E.g. on a 100px square, a label 300px wide at
        // 100 gives 100*80/300 = 26.7px. An empty label measures 0, so the quotient is infinite
        // and the 14sp cap decides.
        float size = Math.min(Math.min(getWidth(), getHeight()) * 80 / labelPaint.measureText(label), getHeight() * 60 / labelPaint.getFontSpacing());
        labelPaint.setTextSize(Math.min(size, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics())));
        // Ascent is negative, so (height - ascent - descent) / 2 sets the baseline where the
        // glyphs sit evenly about the vertical middle.
        canvas.drawText(label, getWidth() / 2f, (getHeight() - labelPaint.ascent() - labelPaint.descent()) / 2f, labelPaint);
    }
}
