/*
 * Draws two vertical and two horizontal half-transparent white lines across whatever rectangle
 * setGridBounds last supplied, splitting it into a three-by-three grid; until then the bounds are
 * an empty rectangle at the origin.
 */
package picture.videomakerthree.images.editpack;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

// guide lines dividing the photo's bounds into thirds
public class IGridLines extends View {
	Paint paint = new Paint();
	RectF gridBounds = new RectF();

	public IGridLines(Context context) {
		super(context);
		paint.setColor(Color.argb(128, 255, 255, 255));
	}

	public IGridLines(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.argb(128, 255, 255, 255));
	}

	/**
	 * Keeps the caller's RectF object itself, not a copy of its values, and redraws.
	 */
	public void setGridBounds(RectF bounds) {
		gridBounds = bounds;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (int i = 1; i < 3; i++) {
			// With left 10 and width 300, i=1 gives 110 and i=2 gives 210.
			float x = gridBounds.left + gridBounds.width() * i / 3;
			float y = gridBounds.top + gridBounds.height() * i / 3;
			canvas.drawLine(x, gridBounds.top, x, gridBounds.bottom, paint);
			canvas.drawLine(gridBounds.left, y, gridBounds.right, y, paint);
		}
	}
}
