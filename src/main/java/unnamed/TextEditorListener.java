/*
 * Callbacks a TextSticker makes to a context that implements this; for taps and layout changes it
 * comes before StickerViewListener.
 */
package unnamed;

import android.view.View;
import android.widget.FrameLayout;

public interface TextEditorListener {
    void onTapListener(View stickerText);

    void onStickerRemoved();

    void openTextEditor();

    boolean canGrowText(boolean isFreeOFf);

    void onTextEditDone();

    void onStickerLayoutChanged(FrameLayout.LayoutParams layoutParams);

    void onStickerSelected(TextSticker textSticker);
}
