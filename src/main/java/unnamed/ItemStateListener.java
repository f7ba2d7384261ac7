package unnamed;

/**
* Changes in ScreenItem states
*/
public interface ItemStateListener {
    void onItemStateChanged(ScreenItem item, int action);
}
