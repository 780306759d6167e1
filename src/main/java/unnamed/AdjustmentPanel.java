/*
 * Holds brightness, contrast and saturation for the photo editor and builds a panel with one seek
 * bar for each and a Done button. Moving any bar rereads all three bars, turns them into one
 * colour matrix and hands it to the activity as a preview filter. Done passes the three values
 * back through onAdjustmentChanged. setValues must come before getView, which reads the fields to
 * place the bars.
 */
package unnamed;

import android.graphics.ColorMatrix;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import picture.videomakerthree.images.editpack.PhotoEditorActivity;

// brightness -100..100, contrast -20..100, saturation 0..512 (256 = unchanged), shown live on the photo
public class AdjustmentPanel implements SeekBar.OnSeekBarChangeListener {
    PhotoEditorActivity activity;
    int brightness;
    int contrast;
    int saturation = 256;
    SeekBar brightnessBar;
    SeekBar contrastBar;
    SeekBar saturationBar;

    public AdjustmentPanel(PhotoEditorActivity activity) {
        this.activity = activity;
    }

    public void setValues(int brightness, int contrast, int saturation) {
        this.brightness = brightness;
        this.contrast = contrast;
        this.saturation = saturation;
    }

    public View getView() {
        LinearLayout view = new LinearLayout(this.activity);
        view.setOrientation(LinearLayout.VERTICAL);
        // A SeekBar starts at 0, so each value is shifted to a non-negative progress: brightness
        // -30 becomes 70, and contrast -20 becomes 0.
        this.brightnessBar = addSeekBar(view, "Brightness", 200, this.brightness + 100);
        this.contrastBar = addSeekBar(view, "Contrast", 120, this.contrast + 20);
        this.saturationBar = addSeekBar(view, "Saturation", 512, this.saturation);
        Button doneButton = new Button(this.activity);
        doneButton.setText("Done");
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onAdjustmentChanged(brightness, contrast, saturation);
            }
        });
        view.addView(doneButton);
        return view;
    }

    private SeekBar addSeekBar(LinearLayout view, String label, int max, int progress) {
        TextView labelView = new TextView(this.activity);
        labelView.setText(label);
        view.addView(labelView);
        SeekBar seekBar = new SeekBar(this.activity);
        seekBar.setMax(max);
        // Progress is set before the listener is attached, so building the panel doesn't call
        // onProgressChanged while the later bars are still null.
        seekBar.setProgress(progress);
        seekBar.setOnSeekBarChangeListener(this);
        view.addView(seekBar);
        return seekBar;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        this.brightness = this.brightnessBar.getProgress() - 100;
        this.contrast = this.contrastBar.getProgress() - 20;
        this.saturation = this.saturationBar.getProgress();
        // the same matrix as the editor's and the frame's
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.postConcat(this.activity.brightnessMatrix(this.brightness));
        // Integer division maps contrast -20..100 to -1..5: 50 gives 2, and anything from -19 to
        // 19 gives 0.
        colorMatrix.postConcat(this.activity.contrastMatrix(this.contrast / 20));
        colorMatrix.postConcat(this.activity.saturationMatrix(this.saturation));
        this.activity.setColorFilter(colorMatrix);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
