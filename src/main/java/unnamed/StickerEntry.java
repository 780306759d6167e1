/*
 * Pairs a sticker view with an integer index, both public and set by the constructor.
 */
package unnamed;

import picture.videomakerthree.video.sticker.SingleFingerView;

public class StickerEntry {
    public int index;
    public SingleFingerView view;

    public StickerEntry(SingleFingerView view, int index) {
        this.view = view;
        this.index = index;
    }
}
