/*
 * Builds the drawing controls as one row: a clickable swatch for each colour in COLORS, then Done.
 * A swatch only sets the colour of strokes started after it on the given DrawView. Done passes
 * that view's path list to the editor through onDrawPathsChanged.
 */
package unnamed;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import picture.videomakerthree.images.editpack.PhotoEditorActivity;

// the drawing controls: the stroke colour and Done
public class DrawPanel {
    static final int[] COLORS = {Color.RED, Color.WHITE, Color.BLACK, Color.YELLOW, Color.GREEN, Color.BLUE};
    PhotoEditorActivity activity;
    DrawView drawView;

    public DrawPanel(PhotoEditorActivity activity, DrawView drawView, int index) {
        this.activity = activity;
        this.drawView = drawView;
    }

    public View getView() {
        LinearLayout view = new LinearLayout(this.activity);
        // final lets each click listener keep its own swatch's colour.
        for (final int color : COLORS) {
            View colorView = new View(this.activity);
            // Each swatch is 32dp square, with 4dp of margin on every side.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(AppState.dpToPx(32), AppState.dpToPx(32));
            params.setMargins(AppState.dpToPx(4), AppState.dpToPx(4), AppState.dpToPx(4), AppState.dpToPx(4));
            colorView.setLayoutParams(params);
            colorView.setBackgroundColor(color);
            colorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawView.setPaintColor(color);
                }
            });
            view.addView(colorView);
        }
        Button doneButton = new Button(this.activity);
        doneButton.setText("Done");
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getPaths returns DrawView's own list, not a copy, so strokes drawn later also
                // land in what the editor received.
                activity.onDrawPathsChanged(drawView.getPaths());
            }
        });
        view.addView(doneButton);
        return view;
    }
}
