/*
 * Builds a movable text from two stacked TextViews in an inner frame, with the back one drawn as
 * an outline, plus two corner handles. A press and drag on the text moves the sticker by changing
 * its margins, and a drag on the zoom handle scales it and turns it about its centre. Every layout
 * change goes through setLayoutParams, which fits the text size to the new box. The listeners are
 * the context itself: a TextEditorListener gets taps, layout changes and removal; without one,
 * StickerViewListener gets taps and layout, and the delete handle removes the view itself. fitText
 * does nothing until layout params exist; setIcons sets the first ones.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import picture.videomakerthree.tovideo.view.LabelImageButton;

// a movable text over the photo: the text in a border, a delete handle at the top left and a zoom/turn handle at the bottom right
public class TextSticker extends FrameLayout {
    /**
     * Both listeners are the context, cast in the constructor; either is null when the context
     * lacks that interface, and every use checks for this.
     */
    TextEditorListener editorListener;
    StickerViewListener viewListener;
    /**
     * Holds the outline view beneath the text view; setIcons insets it by half an icon so the
     * handles can sit on its corners.
     */
    FrameLayout frame;
    TextView textView;
    // the text's outline, shown under it when stroked
    TextView strokeView;
    ImageView zoomHandle;
    ImageView deleteHandle;
    /**
     * Border drawable shown around frame while the controls are shown; 0 means no background.
     */
    int borderRes;
    /**
     * Handle width and height in pixels; it also sets frame's margins and padding, and the space
     * fitText subtracts.
     */
    int iconSize;
    boolean controlsShown;
    int textColor = Color.WHITE;
    Typeface font = Typeface.DEFAULT;
    String fontPath = "";
    int textStyle = Typeface.NORMAL;
    /**
     * Gesture state at the start of a drag: the layout params, the raw touch point, the centre on
     * screen, the distance, the angle and the rotation. Each move is applied relative to these
     * rather than added up step by step.
     */
    LayoutParams startParams;
    float startRawX;
    float startRawY;
    float centerX;
    float centerY;
    float startDistance;
    float startAngle;
    float startRotation;
    /**
     * The scale last applied during a zoom drag; it holds the size when growth is refused.
     */
    float lastScale;

    public TextSticker(Context context, String text) {
        super(context);
        // Listeners are found by type on the context, so a context implementing both interfaces
        // fills both fields.
        if (context instanceof TextEditorListener) {
            this.editorListener = (TextEditorListener) context;
        }
        if (context instanceof StickerViewListener) {
            this.viewListener = (StickerViewListener) context;
        }
        this.frame = new FrameLayout(context);
        this.strokeView = createTextView(context, text);
        // strokeView is added to frame first, so it is drawn beneath textView. Its paint draws
        // only 2dp glyph outlines, and it stays GONE until setStroked(true).
        this.strokeView.getPaint().setStyle(Paint.Style.STROKE);
        this.strokeView.getPaint().setStrokeWidth(AppState.dpToPx(2));
        this.strokeView.setVisibility(GONE);
        this.textView = createTextView(context, text);
        // Only the text view takes the move gesture; the outline view has no touch listener.
        this.textView.setOnTouchListener(this.moveTouchListener);
        this.frame.addView(this.strokeView);
        this.frame.addView(this.textView);
        addView(this.frame);
        // A defStyleAttr of 0 gives the handles no default image-button style.
        this.deleteHandle = new LabelImageButton(context, null, 0);
        this.deleteHandle.setContentDescription("DELETE");
        this.deleteHandle.setOnClickListener(this.deleteClickListener);
        addView(this.deleteHandle);
        this.zoomHandle = new LabelImageButton(context, null, 0);
        this.zoomHandle.setContentDescription("ZOOM");
        this.zoomHandle.setOnTouchListener(this.zoomTouchListener);
        addView(this.zoomHandle);
        // a new sticker in the editor is the one being edited
        showControls(this.editorListener != null);
        if (this.editorListener != null) {
            this.editorListener.onStickerSelected(this);
        }
    }

    /**
     * Both views get the same text, colour and centring, so the outline lines up with the fill.
     */
    private TextView createTextView(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(this.textColor);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    /**
     * Gives the handles images and a size, and gives the sticker its first box. For example, size
     * 48 and a text 200px wide with 56px font spacing at 20sp give a 272 by 128 box.
     */
    public void setIcons(int zoomRes, int deleteRes, int borderRes, int size) {
        this.zoomHandle.setImageResource(zoomRes);
        this.deleteHandle.setImageResource(deleteRes);
        this.borderRes = borderRes;
        this.iconSize = size;
        // Each handle sits in an opposite corner of the sticker, and frame is inset by half an
        // icon on every side, so each handle's centre falls on a corner of frame.
        this.zoomHandle.setLayoutParams(new LayoutParams(size, size, Gravity.RIGHT | Gravity.BOTTOM));
        this.deleteHandle.setLayoutParams(new LayoutParams(size, size, Gravity.LEFT | Gravity.TOP));
        LayoutParams frameParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        frameParams.setMargins(size / 2, size / 2, size / 2, size / 2);
        this.frame.setLayoutParams(frameParams);
        // Reapplies the border and padding, which depend on the borderRes and iconSize just set.
        showControls(this.controlsShown);
        // the first size fits the text at 20sp
        Paint paint = new Paint(this.textView.getPaint());
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics()));
        // Both sizes add 1.5 icons, made of two half-icon margins and two quarter-icon paddings.
        // This call goes through the overridden setLayoutParams, so fitText then sizes the text.
        setLayoutParams(new LayoutParams((int) paint.measureText(getTextString()) + size * 3 / 2, (int) paint.getFontSpacing() + size * 3 / 2));
    }

    private void showControls(boolean show) {
        this.controlsShown = show;
        // The padding is set whether or not the controls show, so hiding them does not move the
        // text.
        this.frame.setBackgroundResource(show ? this.borderRes : 0);
        this.frame.setPadding(this.iconSize / 4, this.iconSize / 4, this.iconSize / 4, this.iconSize / 4);
        // INVISIBLE rather than GONE keeps the handles' place in the layout.
        this.zoomHandle.setVisibility(show ? VISIBLE : INVISIBLE);
        this.deleteHandle.setVisibility(show ? VISIBLE : INVISIBLE);
    }

    // the text fills its box: near the largest size at which one line fits the box's width and height
    private void fitText() {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            return;
        }
        Paint paint = new Paint(this.textView.getPaint());
        paint.setTextSize(100);
        // Measures at 100px and scales. A text 400px wide at 100px, in a box whose inner width is
        // 200px, gives 200*90/400 = 45px; the height gives a second bound and the smaller wins,
        // leaving about 10% spare. Math.max(1, ...) keeps an empty text from dividing by zero.
        float size = Math.min((params.width - this.iconSize * 3 / 2) * 90 / Math.max(1, paint.measureText(getTextString())), (params.height - this.iconSize * 3 / 2) * 90 / paint.getFontSpacing());
        // Both views get the same pixel size so the outline stays over the fill; the size is at
        // least 1px even when the box is smaller than the handle space.
        this.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(1, size));
        this.strokeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(1, size));
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // Stores the box first, because fitText reads it back through getLayoutParams; this way
        // setIcons, moves and zooms all fit the text again.
        super.setLayoutParams(params);
        fitText();
    }

    public void setBorder(int borderRes) {
        this.borderRes = borderRes;
        // Shows the controls at once with the new border.
        showControls(true);
    }

    /**
     * Hides the controls and tells only the view listener; the editor listener is not told here.
     */
    public void deselect() {
        showControls(false);
        if (this.viewListener != null) {
            this.viewListener.onFocusLost();
        }
    }

    public void setText(String text) {
        setText(text, text);
    }

    /**
     * The outline may carry a different text from the fill; the size is fitted from the fill's
     * text.
     */
    public void setText(String text, String strokeText) {
        this.textView.setText(text);
        this.strokeView.setText(strokeText);
        fitText();
    }

    public String getTextString() {
        return this.textView.getText().toString();
    }

    public void setTextColor(int color) {
        this.textColor = color;
        this.textView.setTextColor(color);
        this.strokeView.setTextColor(color);
    }

    public int getTextColor() {
        return this.textColor;
    }

    public void setTextFont(Typeface typeface, String path) {
        this.font = typeface;
        this.fontPath = path;
        applyTypeface();
    }

    public String getTextFontPath() {
        return this.fontPath;
    }

    public void setStyle(boolean isBold, boolean isItalic) {
        // The flags combine, so bold and italic together give BOLD|ITALIC, which is 3.
        this.textStyle = (isBold ? Typeface.BOLD : Typeface.NORMAL) | (isItalic ? Typeface.ITALIC : Typeface.NORMAL);
        applyTypeface();
    }

    private void applyTypeface() {
        // The style is applied on top of the chosen font each time, so changing one keeps the
        // other; the new glyph widths then need a new fit.
        Typeface typeface = Typeface.create(this.font, this.textStyle);
        this.textView.setTypeface(typeface);
        this.strokeView.setTypeface(typeface);
        fitText();
    }

    /**
     * Only the fill gets the shader; the outline keeps its plain colour.
     */
    public void setTextShader(Shader shader) {
        this.textView.getPaint().setShader(shader);
        this.textView.invalidate();
    }

    public void clearTextShader() {
        setTextShader(null);
    }

    public void setStroked(boolean stroked) {
        this.strokeView.setVisibility(stroked ? VISIBLE : GONE);
    }

    // the text's size in sp
    public float getTextSize() {
        // Converts pixels back to sp: 60px at a scaledDensity of 2 gives 30.
        return this.textView.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
    }

    public void setTextParams(LayoutParams params, float rotation) {
        // Applies a copy of params, so the caller's object is not tied to this view.
        setLayoutParams(new LayoutParams(params));
        setRotation(rotation);
    }

    public LayoutParams getTextParams() {
        // Returns a copy that callers may change and then apply. The cast needs the current params
        // to be FrameLayout.LayoutParams.
        return new LayoutParams((LayoutParams) getLayoutParams());
    }

    public float getTextRotation() {
        return getRotation();
    }

    public void setLayoutParmasExistView(LayoutParams params) {
        setLayoutParams(params);
    }

    private void changeLayout(LayoutParams params) {
        // The editor listener comes first; the view listener hears of the change only when there
        // is no editor listener.
        setLayoutParams(params);
        if (this.editorListener != null) {
            this.editorListener.onStickerLayoutChanged(params);
        } else if (this.viewListener != null) {
            this.viewListener.onLayoutParamsChanged(params);
        }
    }

    OnTouchListener moveTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A press on a sticker whose controls are hidden asks to select it. With an
                    // editor listener the gesture goes on only if controls are shown after its
                    // onTapListener; with a view listener, onEditableChanged(true) decides whether
                    // the border and focus are given here.
                    if (!controlsShown) {
                        if (editorListener != null) {
                            editorListener.onTapListener(textView);
                        } else if (viewListener != null) {
                            viewListener.onTapListener(textView);
                            if (viewListener.onEditableChanged(true)) {
                                setBorder(borderRes);
                                viewListener.onFocusGained(TextSticker.this);
                            }
                        }
                        // not chosen: the touch goes to the views below
                        if (!controlsShown) {
                            return false;
                        }
                    }
                    // The params and raw screen point at the press are the base every move is
                    // measured from.
                    startParams = getTextParams();
                    startRawX = event.getRawX();
                    startRawY = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    LayoutParams params = getTextParams();
                    // Raw screen coordinates are used because the sticker moves under the finger,
                    // and view-relative ones would shift with it. Pressing at x 300 and moving to
                    // 340 adds 40 to the starting left margin.
                    params.leftMargin = startParams.leftMargin + (int) (event.getRawX() - startRawX);
                    params.topMargin = startParams.topMargin + (int) (event.getRawY() - startRawY);
                    changeLayout(params);
                    break;
            }
            // Consuming the press is what makes the following moves arrive here.
            return true;
        }
    };

    OnTouchListener zoomTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    int[] location = new int[2];
                    ((View) getParent()).getLocationOnScreen(location);
                    centerX = location[0] + getLeft() + getWidth() / 2f;
                    centerY = location[1] + getTop() + getHeight() / 2f;
                    startParams = getTextParams();
                    startDistance = (float) Math.hypot(event.getRawX() - centerX, event.getRawY() - centerY);
                    startAngle = angle(event);
                    startRotation = getRotation();
                    lastScale = 1f;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Scale is the finger's distance from the centre over its distance at the
                    // press: pressing 100px out and dragging to 150px gives 1.5.
                    float scale = (float) Math.hypot(event.getRawX() - centerX, event.getRawY() - centerY) / startDistance;
                    // When the editor refuses growth, a growing scale is held at the last one;
                    // shrinking is still allowed.
                    if (scale > lastScale && editorListener != null && !editorListener.canGrowText(false)) {
                        scale = lastScale;
                    }
                    lastScale = scale;
                    LayoutParams params = getTextParams();
                    params.width = (int) (startParams.width * scale);
                    params.height = (int) (startParams.height * scale);
                    // The margins shift by half the size change so the centre stays put: growing
                    // from 200 to 300 wide moves the left margin 50 to the left.
                    params.leftMargin = startParams.leftMargin - (params.width - startParams.width) / 2;
                    params.topMargin = startParams.topMargin - (params.height - startParams.height) / 2;
                    // The rotation is the one at the press plus the change in the finger's angle
                    // about the centre since then.
                    setRotation(startRotation + angle(event) - startAngle);
                    changeLayout(params);
                    break;
            }
            return true;
        }
    };

    private float angle(MotionEvent event) {
        // The angle from the positive x axis in degrees; it runs clockwise on screen because y
        // grows downwards.
        return (float) Math.toDegrees(Math.atan2(event.getRawY() - centerY, event.getRawX() - centerX));
    }

    OnClickListener deleteClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // With an editor listener, removal is left to it; otherwise the sticker removes itself
            // from its parent.
            if (editorListener != null) {
                editorListener.onStickerRemoved();
            } else {
                ((ViewGroup) getParent()).removeView(TextSticker.this);
            }
        }
    };
}
