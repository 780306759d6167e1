package unnamed;

public interface RearrangeListener {
    void onRearrange(int oldIndex, int newIndex);
}
