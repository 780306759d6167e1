// Stand-in for Animoto's open-source DraggableGridView, written from its caller (SelectImageActivity).
package picture.videomakerthree.animoto.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class DraggableGridView extends ViewGroup {
    /**
     * Always three columns here; the real view works out its column count from its width.
     */
    static final int COLUMN_COUNT = 3;

    int cellSize;
    int dragged = -1;
    float downX, downY;
    OnRearrangeListener rearrangeListener;

    Runnable pickUp = new Runnable() {
        @Override
        public void run() {
            dragged = indexAt(downX, downY);
            if (dragged >= 0 && getParent() != null)
                getParent().requestDisallowInterceptTouchEvent(true);
            invalidate();
        }
    };

    public DraggableGridView(Context context) {
        super(context);
        setChildrenDrawingOrderEnabled(true);
    }

    public DraggableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChildrenDrawingOrderEnabled(true);
    }

    public void setOnRearrangeListener(OnRearrangeListener listener) {
        rearrangeListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        cellSize = width / COLUMN_COUNT;
        int rows = (getChildCount() + COLUMN_COUNT - 1) / COLUMN_COUNT;
        int cellSpec = MeasureSpec.makeMeasureSpec(cellSize, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).measure(cellSpec, cellSpec);
        setMeasuredDimension(width, resolveSize(rows * cellSize, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            int left = (i % COLUMN_COUNT) * cellSize;
            int top = (i / COLUMN_COUNT) * cellSize;
            getChildAt(i).layout(left, top, left + cellSize, top + cellSize);
        }
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // the picked-up cell is drawn last, over the others
        if (dragged < 0 || dragged >= childCount)
            return i;
        if (i == childCount - 1)
            return dragged;
        return i >= dragged ? i + 1 : i;
    }

    // the index of the cell under the point, or -1 if no cell is there
    int indexAt(float x, float y) {
        if (cellSize <= 0 || x < 0 || y < 0 || x >= COLUMN_COUNT * cellSize)
            return -1;
        int index = (int) (y / cellSize) * COLUMN_COUNT + (int) (x / cellSize);
        return index < getChildCount() ? index : -1;
    }

    // touches the cells keep (their edit and delete corners) never reach here
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                postDelayed(pickUp, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragged >= 0) {
                    View child = getChildAt(dragged);
                    child.setTranslationX(event.getX() - downX);
                    child.setTranslationY(event.getY() - downY);
                } else if (Math.hypot(event.getX() - downX, event.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    removeCallbacks(pickUp);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(pickUp);
                if (dragged >= 0) {
                    int oldIndex = dragged;
                    int newIndex = event.getActionMasked() == MotionEvent.ACTION_UP ? indexAt(event.getX(), event.getY()) : -1;
                    View child = getChildAt(oldIndex);
                    child.setTranslationX(0);
                    child.setTranslationY(0);
                    dragged = -1;
                    if (newIndex >= 0 && newIndex != oldIndex) {
                        // the listener sees the cells in their old order, then the cell moves
                        if (rearrangeListener != null)
                            rearrangeListener.onRearrange(oldIndex, newIndex);
                        // The other cells move only on drop; the real view slides them aside
                        // during the drag.
                        removeViewAt(oldIndex);
                        addView(child, newIndex);
                    }
                    invalidate();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
