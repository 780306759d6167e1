/*
 * Builds the text-editing panel for PhotoEditorActivity as three stacked rows of controls, and
 * turns every tap into a callback on the activity instead of keeping any text state itself.
 * getView creates new views on each call, so the bold and italic fields refer only to the boxes of
 * the latest view. Fonts from assets are loaded while the view is built, and if listing the folder
 * fails, only the default font button appears.
 */
package unnamed;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.io.IOException;

import picture.videomakerthree.images.editpack.PhotoEditorActivity;

// the text controls: edit, bold, italic, Done; the colours; the default font and those in assets/fonts
public class TextPanel {
    /**
     * The order of this palette is the order of the swatches in the colour row.
     */
    static final int[] COLORS = {Color.WHITE, Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE};
    PhotoEditorActivity activity;
    CheckBox boldBox;
    CheckBox italicBox;

    public TextPanel(PhotoEditorActivity activity) {
        this.activity = activity;
    }

    public View getView() {
        LinearLayout view = new LinearLayout(this.activity);
        view.setOrientation(LinearLayout.VERTICAL);

        LinearLayout actionRow = new LinearLayout(this.activity);
        Button editButton = new Button(this.activity);
        editButton.setText("Edit");
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openTextEditor();
            }
        });
        actionRow.addView(editButton);
        // One listener serves both boxes and always sends both current states, so the activity
        // gets the full style and not just the box that changed.
        View.OnClickListener styleClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onTextStyleChanged(boldBox.isChecked(), italicBox.isChecked());
            }
        };
        this.boldBox = new CheckBox(this.activity);
        this.boldBox.setText("Bold");
        this.boldBox.setOnClickListener(styleClickListener);
        actionRow.addView(this.boldBox);
        this.italicBox = new CheckBox(this.activity);
        this.italicBox.setText("Italic");
        this.italicBox.setOnClickListener(styleClickListener);
        actionRow.addView(this.italicBox);
        Button doneButton = new Button(this.activity);
        doneButton.setText("Done");
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onTextsChanged();
            }
        });
        actionRow.addView(doneButton);
        view.addView(actionRow);

        LinearLayout colorRow = new LinearLayout(this.activity);
        // Declaring the loop variable final lets each swatch's listener capture its own colour.
        for (final int color : COLORS) {
            View colorView = new View(this.activity);
            // Each swatch is a 32dp square with a 4dp margin on every side, so it takes 40dp of
            // row width.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(AppState.dpToPx(32), AppState.dpToPx(32));
            params.setMargins(AppState.dpToPx(4), AppState.dpToPx(4), AppState.dpToPx(4), AppState.dpToPx(4));
            colorView.setLayoutParams(params);
            colorView.setBackgroundColor(color);
            colorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onTextColorChanged(color);
                }
            });
            colorRow.addView(colorView);
        }
        view.addView(colorRow);

        LinearLayout fontRow = new LinearLayout(this.activity);
        // The default font passes an empty path, which the activity receives in place of an asset
        // path.
        addFontButton(fontRow, "Default", Typeface.DEFAULT, "");
        try {
            for (String name : this.activity.getAssets().list("fonts")) {
                // The path passed on is the same asset path the typeface was loaded from, fonts/
                // followed by the listed name.
                addFontButton(fontRow, name, Typeface.createFromAsset(this.activity.getAssets(), "fonts/" + name), "fonts/" + name);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        view.addView(fontRow);
        return view;
    }

    /**
     * Adds one button drawn in its own typeface, and a tap on it hands that typeface and its path
     * to the activity.
     */
    private void addFontButton(LinearLayout fontRow, String name, final Typeface typeface, final String path) {
        Button fontButton = new Button(this.activity);
        fontButton.setText(name);
        fontButton.setTypeface(typeface);
        fontButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onTextFontChanged(typeface, path);
            }
        });
        fontRow.addView(fontButton);
    }
}
