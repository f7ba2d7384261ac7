package unnamed;

/**
 * Callback pair reporting a change, one with one flag, one with two.
 */
public interface StateListener {
    public void onChanged(boolean showOnline);
    public void onChangedWithFlag(boolean showOfflineWithInvites, boolean dataChanged);
}
