/*
 * Resizes and rotates a target view around its center as a handle view is dragged. ACTION_DOWN
 * records the touch point, the target center, and the layout parameters of the handle, the target
 * and the enclosing SingleFingerView's border. Each move of at least 5 raw pixels scales the
 * target by the change in the touch's distance from the center and rotates it by the angle swept
 * since touch-down. It then puts the handle on the rotated bottom-right corner and the border at
 * the target's top-right. Every event returns false.
 */
package unnamed;

import android.annotation.TargetApi;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import picture.videomakerthree.video.sticker.SingleFingerView;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class StickerTouchListener implements View.OnTouchListener {
    int startHeight;
    int startLeftMargin;
    int startParamsHeight;
    int startParamsLeft;
    int startParamsTop;
    int startParamsWidth;
    TouchPoint startPoint;
    int startRotation;
    int startTopMargin;
    int startWidth;
    /**
     * Angle from the previous move before startRotation is added; it decides between 0 and 180
     * when the cosine yields NaN.
     */
    double lastAngle;
    int startOuterLeft;
    int startOuterTop;
    /**
     * Last raw position that was acted on; moves closer than 5 pixels to it on both axes are
     * ignored.
     */
    float lastRawX = -1.0f;
    float lastRawY = -1.0f;
    private TouchPoint centerPoint;
    private View targetView;
    private FrameLayout.LayoutParams targetParams;
    private FrameLayout.LayoutParams viewParams;
    private FrameLayout.LayoutParams outerParams;

    public StickerTouchListener(View targetView) {
        this.targetView = targetView;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                this.viewParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                this.targetParams = (FrameLayout.LayoutParams) this.targetView.getLayoutParams();
                // The touched view must sit two levels inside a SingleFingerView, whose borderView
                // is moved along with the target.
                this.outerParams = (FrameLayout.LayoutParams) ((SingleFingerView) view.getParent().getParent()).borderView.getLayoutParams();
                this.startPoint = getTouchPoint(this.viewParams, event);
                this.startWidth = this.targetParams.width;
                this.startHeight = this.targetParams.height;
                this.startLeftMargin = this.targetParams.leftMargin;
                this.startTopMargin = this.targetParams.topMargin;
                this.startRotation = (int) this.targetView.getRotation();
                this.startParamsLeft = this.viewParams.leftMargin;
                this.startParamsTop = this.viewParams.topMargin;
                this.startOuterLeft = this.outerParams.leftMargin;
                this.startOuterTop = this.outerParams.topMargin;
                this.startParamsWidth = this.viewParams.width;
                this.startParamsHeight = this.viewParams.height;
                this.lastRawX = event.getRawX();
                this.lastRawY = event.getRawY();
                // The center is fixed once per gesture, so scaling and rotation pivot on the
                // target's position at touch-down.
                captureCenter();
                break;
            case MotionEvent.ACTION_MOVE:
                float rawX = event.getRawX();
                float rawY = event.getRawY();
                if (this.lastRawX == -1.0f || Math.abs(rawX - this.lastRawX) >= 5.0d || Math.abs(rawY - this.lastRawY) >= 5.0d) {
                    double angle;
                    this.lastRawX = rawX;
                    this.lastRawY = rawY;
                    TouchPoint centerPoint = this.centerPoint;
                    TouchPoint startPoint = this.startPoint;
                    TouchPoint currentPoint = getTouchPoint(this.viewParams, event);
                    float startDistance = distance(centerPoint, startPoint);
                    float currentDistance = distance(centerPoint, currentPoint);
                    // A touch starting 100 px from the center and now 150 px away gives 1.5. A 200
                    // px wide target then becomes 300, and its left margin drops by 50, keeping
                    // the center in place.
                    float ratio = currentDistance / startDistance;
                    int desiredWidth = (int) (this.startWidth * ratio);
                    int desiredHeight = (int) (ratio * this.startHeight);
                    this.targetParams.leftMargin = this.startLeftMargin - ((desiredWidth - this.startWidth) / 2);
                    this.targetParams.topMargin = this.startTopMargin - ((desiredHeight - this.startHeight) / 2);
                    this.targetParams.width = desiredWidth;
                    this.targetParams.height = desiredHeight;
                    this.targetView.setLayoutParams(this.targetParams);
                    // Dot product over the product of lengths gives the cosine of the swept angle,
                    // and acos yields 0 to 180 degrees. Truncation in distance can push the cosine
                    // just past 1, which gives NaN.
                    double cosaVal = (((startPoint.x - centerPoint.x) * (currentPoint.x - centerPoint.x)) + ((startPoint.y - centerPoint.y) * (currentPoint.y - centerPoint.y))) / (startDistance * currentDistance);
                    double angleDegrees = (180.0d * Math.acos(cosaVal)) / 3.14159265359d;
                    if (Double.isNaN(angleDegrees)) {
                        if (this.lastAngle < 90.0d || this.lastAngle > 270.0d) {
                            angle = 0.0d;
                        } else {
                            angle = 180.0d;
                        }
                    } else if ((currentPoint.y - centerPoint.y) * (startPoint.x - centerPoint.x) < (startPoint.y - centerPoint.y) * (currentPoint.x - centerPoint.x)) {
                        // The cross-product sign gives the turn direction. With y pointing down,
                        // start (1,0) and current (0,1) give 90, while current (0,-1) gives 360 -
                        // 90 = 270.
                        angle = 360.0d - angleDegrees;
                    } else {
                        angle = angleDegrees;
                    }
                    this.lastAngle = angle;
                    angle += this.startRotation;
                    float desiredAngle = ((float) angle) % 360.0f;
                    this.targetView.setRotation(desiredAngle);
                    TouchPoint rightBottom = new TouchPoint(this.targetView.getLeft() + this.targetView.getWidth(), this.targetView.getTop() + this.targetView.getHeight());
                    rightBottom = rotatePoint(centerPoint, rightBottom, desiredAngle);
                    // Centers the handle on the rotated corner by offsetting half of its start
                    // size.
                    this.viewParams.leftMargin = (int) (rightBottom.x - this.startParamsWidth / 2);
                    this.viewParams.topMargin = (int) (rightBottom.y - this.startParamsHeight / 2);
                    this.outerParams.leftMargin = this.targetView.getRight();
                    this.outerParams.topMargin = this.targetView.getTop();
                    view.setLayoutParams(this.viewParams);
                    ((SingleFingerView) view.getParent().getParent()).borderView.setLayoutParams(this.outerParams);
                    break;
                }
                return false;
        }
        return false;
    }

    private void captureCenter() {
        this.centerPoint = new TouchPoint(this.targetView.getLeft() + (this.targetView.getWidth() / 2), this.targetView.getTop() + (this.targetView.getHeight() / 2));
    }

    private TouchPoint getTouchPoint(FrameLayout.LayoutParams viewParams, MotionEvent event) {
        // Adds the view's margins to the event's local coordinates, so points are in the parent's
        // space and comparable with the center.
        return new TouchPoint(viewParams.leftMargin + ((int) event.getX()), viewParams.topMargin + ((int) event.getY()));
    }

    private float distance(TouchPoint startPoint, TouchPoint endPoint) {
        double val = Math.sqrt(((startPoint.x - endPoint.x) * (startPoint.x - endPoint.x)) + ((startPoint.y - endPoint.y) * (startPoint.y - endPoint.y)));
        // Truncates to two decimals: 3.14159 becomes 3.14.
        return ((int) (val * 100.0d)) / 100.0f;
    }

    /**
     * Finds the source's angle from the center with acos of the x offset over the radius, adds the
     * given degrees, and places the point at the same radius. Center (0,0), source (10,0) and 90
     * give (0,10).
     */
    private TouchPoint rotatePoint(TouchPoint center, TouchPoint source, float angle) {
        float radius = distance(center, source);
        double alpha = Math.acos((source.x - center.x) / radius);
        return new TouchPoint((int) (center.x + radius * Math.cos(alpha + (angle * 3.14159265359d) / 180.0d)), (int) (center.y + Math.sin(alpha + (angle * 3.14159265359d) / 180.0d) * radius));
    }
}
