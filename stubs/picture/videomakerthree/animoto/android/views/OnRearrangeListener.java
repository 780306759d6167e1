// Stand-in for Animoto's open-source DraggableGridView: the listener it tells when a cell is dragged to a new place.
package picture.videomakerthree.animoto.android.views;

public interface OnRearrangeListener {
    void onRearrange(int oldIndex, int newIndex);
}
