/*
 * Builds a sticker from an image, a border and a rotate handle inside one inner frame, each placed
 * only by its left and top margins. A drag on the image shifts all three by the same pixel delta.
 * Touches on the handle go to a StickerTouchListener given the image view. The image starts 0 by
 * 0, so setDrawable must run before the position and size getters mean anything.
 */
package picture.videomakerthree.video.sticker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import unnamed.AppState;
import unnamed.StickerTouchListener;

// A sticker over the preview: one finger drags the image; the handle at its corner turns and scales it.
public class SingleFingerView extends FrameLayout {
    public View borderView;
    private ImageView imageView;
    private ImageView handleView;
    private int handleSize;
    /**
     * Raw screen coordinates of the last drag step. They are raw, not view-local, so moving the
     * image under the finger doesn't shift the reference.
     */
    private float lastRawX;
    private float lastRawY;

    public SingleFingerView(Context context) {
        this(context, null);
    }

    public SingleFingerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SingleFingerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.handleSize = AppState.dpToPx(30);
        // the handle's parent's parent is this view, as StickerTouchListener expects
        FrameLayout container = new FrameLayout(context);
        this.imageView = new ImageView(context);
        this.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // dragListener is declared below, but as a field initializer it is already set when this
        // constructor body runs.
        this.imageView.setOnTouchListener(this.dragListener);
        this.borderView = new View(context);
        GradientDrawable border = new GradientDrawable();
        border.setStroke(AppState.dpToPx(2), Color.WHITE);
        this.borderView.setBackgroundDrawable(border);
        this.handleView = new ImageView(context);
        this.handleView.setImageResource(android.R.drawable.ic_menu_rotate);
        this.handleView.setClickable(true);
        this.handleView.setOnTouchListener(new StickerTouchListener(this.imageView));
        // LayoutParams here is FrameLayout's, which the casts in the drag listener and setMargins
        // rely on; the size stays zero until setDrawable.
        container.addView(this.imageView, new LayoutParams(0, 0));
        container.addView(this.borderView, new LayoutParams(this.handleSize, this.handleSize));
        container.addView(this.handleView, new LayoutParams(this.handleSize, this.handleSize));
        // The inner frame fills this view, so every margin counts from this view's top-left
        // corner.
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private OnTouchListener dragListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Deltas are truncated to whole pixels and the reference moves by the truncated
                // amount, so the fraction carries over: from 100.0, raw 102.7 moves 2 to 102.0,
                // then raw 103.5 moves 1.
                int dx = (int) (event.getRawX() - lastRawX);
                int dy = (int) (event.getRawY() - lastRawY);
                lastRawX += dx;
                lastRawY += dy;
                // Moving all three together keeps the border and the handle in place relative to
                // the image.
                for (View child : new View[]{imageView, borderView, handleView}) {
                    LayoutParams params = (LayoutParams) child.getLayoutParams();
                    params.leftMargin += dx;
                    params.topMargin += dy;
                    child.setLayoutParams(params);
                }
            }
            // Consuming ACTION_DOWN is what makes the following ACTION_MOVE events arrive here.
            return true;
        }
    };

    public void setViewTag(String tag) {
        this.imageView.setTag(tag);
    }

    // the sticker starts a third of the screen wide, in the middle of the square frame
    public void setDrawable(Drawable drawable) {
        this.imageView.setImageDrawable(drawable);
        int width = AppState.getScreenWidth() / 3;
        // Keeps the drawable's aspect ratio in integer math, so it needs a positive intrinsic
        // width and height: a 1080 screen gives width 360, and a 400x300 drawable gives height
        // 270.
        int height = width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
        setMargins(this.imageView, width, width, width, height);
        setMargins(this.borderView, width + width, width, this.handleSize, this.handleSize);
        // Centres the handle on the image's bottom-right corner, where the right edge is width +
        // width: with a 90 handle, left is 720-45 = 675 and top is 360+270-45 = 585.
        setMargins(this.handleView, width + width - this.handleSize / 2, width + height - this.handleSize / 2, this.handleSize, this.handleSize);
    }

    private void setMargins(View child, int left, int top, int width, int height) {
        LayoutParams params = (LayoutParams) child.getLayoutParams();
        params.leftMargin = left;
        params.topMargin = top;
        params.width = width;
        params.height = height;
        child.setLayoutParams(params);
    }

    public void showControls() {
        this.borderView.setVisibility(View.VISIBLE);
        this.handleView.setVisibility(View.VISIBLE);
    }

    public void hideControls() {
        this.borderView.setVisibility(View.GONE);
        this.handleView.setVisibility(View.GONE);
    }

    // where the turned image's bounds stand in the frame, as rotateAndScale draws it
    private RectF getImageBounds() {
        LayoutParams params = (LayoutParams) this.imageView.getLayoutParams();
        RectF bounds = new RectF(params.leftMargin, params.topMargin, params.leftMargin + params.width, params.topMargin + params.height);
        Matrix matrix = new Matrix();
        matrix.postRotate(this.imageView.getRotation(), bounds.centerX(), bounds.centerY());
        matrix.mapRect(bounds);
        return bounds;
    }

    public float getImageX() {
        return getImageBounds().left;
    }

    public float getImageY() {
        return getImageBounds().top;
    }

    /**
     * This is the unrotated layout size, not the turned box: at 90 degrees it is still 360 while
     * the box is 270 wide.
     */
    public float getImageWidth() {
        return this.imageView.getLayoutParams().width;
    }

    public float getImageHeight() {
        return this.imageView.getLayoutParams().height;
    }

    // the sticker turns by its image
    @Override
    public float getRotation() {
        return this.imageView.getRotation();
    }

    public Drawable getBitmapDrawable() {
        return this.imageView.getDrawable();
    }
}
