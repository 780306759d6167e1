/*
 * Callbacks a TextSticker makes to its context, when the context implements this, about focus,
 * taps, edit state and layout.
 */
package unnamed;

import android.view.View;
import android.widget.FrameLayout;

public interface StickerViewListener {
    void onFocusGained(TextSticker sticker);

    void onFocusLost();

    void onLayoutParamsChanged(FrameLayout.LayoutParams params);

    void onUpdateLayout();

    void onTapListener(View v);

    void onEditModeChanged();

    boolean onEditableChanged(boolean isEditable);
}
