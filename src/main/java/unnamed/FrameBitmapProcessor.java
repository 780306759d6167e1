/*
 * Draws its bitmap through one of the fixed colour matrices into a new ARGB_8888 bitmap of the
 * same size. With recycle true the source is freed, and after that this processor can't be used
 * again.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public class FrameBitmapProcessor {
    // one colour matrix per filter FilterPanel lists: gray, sepia, invert, cool
    static final float[][] filters = {
            {0.299f, 0.587f, 0.114f, 0, 0, 0.299f, 0.587f, 0.114f, 0, 0, 0.299f, 0.587f, 0.114f, 0, 0, 0, 0, 0, 1, 0},
            {0.393f, 0.769f, 0.189f, 0, 0, 0.349f, 0.686f, 0.168f, 0, 0, 0.272f, 0.534f, 0.131f, 0, 0, 0, 0, 0, 1, 0},
            {-1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0},
            {0.8f, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1.2f, 0, 30, 0, 0, 0, 1, 0}
    };
    Context context;
    Bitmap bitmap;

    public FrameBitmapProcessor(Context context, Bitmap bitmap) {
        this.context = context;
        this.bitmap = bitmap;
    }

    /**
     * index must be 0 to 3; FilterPanel's -1 has no row here.
     */
    public Bitmap applyFilter(int index, boolean recycle) {
        Bitmap filtered = Bitmap.createBitmap(this.bitmap.getWidth(), this.bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(filters[index]));
        new Canvas(filtered).drawBitmap(this.bitmap, 0, 0, paint);
        if (recycle) {
            this.bitmap.recycle();
        }
        return filtered;
    }
}
