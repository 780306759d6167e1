package unnamed;

import android.view.View;
import android.widget.FrameLayout;

public interface StickerViewListener {
    void onFocusGained(TextSticker textView);

    void onFocusLost();

    void onLayoutParamsChanged(FrameLayout.LayoutParams lpt);

    void onUpdateLayout();

    void onTapListener(View v);

    void onEditModeChanged();

    boolean onEditableChanged(boolean isEditable);
}
