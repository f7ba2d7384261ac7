package unnamed;

public interface StatusListener {
    void onStatus(final int status, final int action, final String cookie);
}
