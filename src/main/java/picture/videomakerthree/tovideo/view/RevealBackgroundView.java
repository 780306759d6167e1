/*
 * Fills the view with one colour, either at once or through a circle that grows from a given
 * point. startFromLocation animates the radius through the setCurrentRadius setter, and when the
 * animation ends it switches to drawing the whole rectangle. showImmediately jumps straight to
 * that last state. Each real change of state is passed to the listener, if one is set.
 */
package picture.videomakerthree.tovideo.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

public class RevealBackgroundView extends View {

    /**
     * Reported through OnStateChangeListener; onDraw paints the full rectangle only in
     * STATE_FINISHED and draws a circle in both other states.
     */
    public static final int STATE_NOT_STARTED = 0;
    public static final int STATE_FILL_STARTED = 1;
    public static final int STATE_FINISHED = 2;

    private int state = STATE_NOT_STARTED;
    private Paint fillPaint;
    private int currentRadius;
    private int startLocationX;
    private int startLocationY;
    private OnStateChangeListener onStateChangeListener;

    public RevealBackgroundView(Context context) {
        super(context);
        init();
    }

    public RevealBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
    }

    public void setFillPaintColor(int color) {
        fillPaint.setColor(color);
    }

    /**
     * location holds x then y in the view's own drawing coordinates, because drawCircle uses them
     * as given, so it needs at least two entries.
     */
    public void startFromLocation(int[] location) {
        changeState(STATE_FILL_STARTED);
        startLocationX = location[0];
        startLocationY = location[1];
        // The end radius of width plus height is never less than the diagonal, so the circle
        // covers every corner from any start point inside the view: for 720 by 1280, 2000 exceeds
        // the diagonal of about 1469. ObjectAnimator finds setCurrentRadius through the property
        // name, so renaming that setter breaks the animation.
        ObjectAnimator revealAnimator = ObjectAnimator.ofInt(this, "currentRadius", 0, getWidth() + getHeight()).setDuration(400);
        revealAnimator.setInterpolator(new AccelerateInterpolator());
        revealAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                changeState(STATE_FINISHED);
            }
        });
        revealAnimator.start();
    }

    public void showImmediately() {
        changeState(STATE_FINISHED);
        // changeState does not redraw, so this invalidate is what repaints the full rectangle.
        invalidate();
    }

    /**
     * Called on every animation frame; the invalidate makes onDraw run again with the new radius.
     */
    public void setCurrentRadius(int radius) {
        currentRadius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (state == STATE_FINISHED) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), fillPaint);
        } else {
            canvas.drawCircle(startLocationX, startLocationY, currentRadius, fillPaint);
        }
    }

    private void changeState(int state) {
        // A repeated state is dropped, so the listener hears each change only once;
        // showImmediately after a finished animation reports nothing.
        if (this.state == state) {
            return;
        }
        this.state = state;
        if (onStateChangeListener != null) {
            onStateChangeListener.onStateChange(state);
        }
    }

    public void setOnStateChangeListener(OnStateChangeListener onStateChangeListener) {
        this.onStateChangeListener = onStateChangeListener;
    }

    public interface OnStateChangeListener {
        void onStateChange(int state);
    }
}
