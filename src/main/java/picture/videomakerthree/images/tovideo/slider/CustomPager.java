/*
 * A ViewPager that pages on vertical swipes and animates pages with a zoom-out effect. Both
 * constructors run init, which installs the transformer and turns off overscroll. onTouchEvent
 * swaps each event's x and y before the base pager handles it. The transformer then counters the
 * pager's horizontal slide, so pages appear to move up and down.
 */
package picture.videomakerthree.images.tovideo.slider;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CustomPager extends ViewPager
{
    /**
     * The scale a page shrinks to when it is a full page away from the centre. The transformer
     * reads it for every page.
     */
    private static float minScale;
    
    static
    {
        CustomPager.minScale = 0.75f;
    }
    
    public CustomPager(final Context context) {
        super(context);
        this.init();
    }
    
    public CustomPager(final Context context, final AttributeSet set) {
        super(context, set);
        this.init();
    }
    
    private void init() {
        // The true flag asks the pager to draw its child pages in reverse order.
        this.setPageTransformer(true, new ZoomOutPageTransformer());
        this.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }
    
    public boolean onTouchEvent(final MotionEvent motionEvent) {
        // Swap the axes so vertical swipes drive the pager
        motionEvent.setLocation(motionEvent.getY(), motionEvent.getX());
        return super.onTouchEvent(motionEvent);
    }
    
    class ZoomOutPageTransformer implements ViewPager.PageTransformer
    {
        public void transformPage(final View view, final float position) {
            final int width = view.getWidth();
            final int height = view.getHeight();
            // A page beyond one width to the left is hidden, and its scale is reset to full size.
            if (position < -1.0f) {
                view.setAlpha(0.0f);
                view.setScaleX(1.0f);
                view.setScaleY(1.0f);
            }
            else if (position <= 1.0f) {
                view.setAlpha(1.0f);
                // These two lines cancel the pager's own horizontal shift and move the page
                // vertically instead. At position 0.5 on a 1000x800 page, x shifts by -500 and y
                // by +400.
                view.setTranslationX(width * -position);
                view.setTranslationY(height * position);
                // The scale falls linearly from 1 at position 0 to minScale at ±1. At position 0.5
                // it is 0.75 + 0.25 * 0.5 = 0.875.
                final float scaleFactor = CustomPager.minScale + (1.0f - CustomPager.minScale) * (1.0f - Math.abs(position));
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
            }
            else {
                view.setAlpha(0.0f);
            }
        }
    }
}
