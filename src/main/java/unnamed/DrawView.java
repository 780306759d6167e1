/*
 * Shows freehand strokes stored in canvas-relative units and, in state 1, records new ones from
 * touch. Each touch point is divided by the canvas size and each stroke width by the canvas width,
 * and onDraw multiplies them back, so the same paths redraw at whatever canvas size the
 * constructor was given. A stroke's colour is fixed when the stroke starts.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class DrawView extends View {
    int viewState;
    int canvasWidth;
    int canvasHeight;
    int paintColor = Color.RED;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Paths in drawing order; the last one is the stroke in progress.
     */
    ArrayList<DrawPath> paths = new ArrayList<DrawPath>();

    // state 1: a finger draws new paths, 0: the paths are only shown
    public DrawView(Context context, int state, int width, int height) {
        super(context);
        this.viewState = state;
        this.canvasWidth = width;
        this.canvasHeight = height;
        setLayoutParams(new FrameLayout.LayoutParams(width, height));
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setViewState(int state) {
        this.viewState = state;
    }

    public void setPathArr(ArrayList<DrawPath> pathArr) {
        this.paths.clear();
        if (pathArr != null) {
            // Copies the entries into this view's own list, so adding to or removing from either
            // list leaves the other alone; null just clears.
            this.paths.addAll(pathArr);
        }
        invalidate();
    }

    public ArrayList<DrawPath> getPaths() {
        return this.paths;
    }

    public void setPaintColor(int color) {
        this.paintColor = color;
    }

    public void reset() {
        this.paths.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (DrawPath drawPath : this.paths) {
            Path path = new Path();
            for (int i = 0; i < drawPath.points.size(); i++) {
                PointF point = drawPath.points.get(i);
                // The first point gets both moveTo and lineTo, so a one-point stroke still has a
                // segment.
                if (i == 0) {
                    path.moveTo(point.x * this.canvasWidth, point.y * this.canvasHeight);
                }
                path.lineTo(point.x * this.canvasWidth, point.y * this.canvasHeight);
            }
            this.paint.setColor(drawPath.color);
            // A width of 0.01 on an 800-wide canvas draws 8 pixels.
            this.paint.setStrokeWidth(drawPath.width * this.canvasWidth);
            canvas.drawPath(path, this.paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.viewState != 1) {
            // Returning false leaves the touch unhandled, so it can go to other views.
            return false;
        }
        PointF point = new PointF(event.getX() / this.canvasWidth, event.getY() / this.canvasHeight);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                DrawPath drawPath = new DrawPath();
                drawPath.color = this.paintColor;
                // 4dp as a fraction of the canvas width: density 2 and canvas 800 give 8/800 =
                // 0.01.
                drawPath.width = (float) AppState.dpToPx(4) / this.canvasWidth;
                drawPath.points.add(point);
                this.paths.add(drawPath);
                break;
            case MotionEvent.ACTION_MOVE:
                // This relies on ACTION_DOWN having added a path; ACTION_UP adds no point and only
                // redraws.
                this.paths.get(this.paths.size() - 1).points.add(point);
                break;
        }
        invalidate();
        return true;
    }
}
