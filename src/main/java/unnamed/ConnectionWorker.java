/*
 * Thread that calls loadProfiles on the ProfileSettings it was given, so profile loading runs
 * outside the caller's thread.
 */
package unnamed;

final class ConnectionWorker extends Thread {

    private final ProfileSettings connection;

    private ConnectionWorker(ProfileSettings connection, byte menu) {
        this.connection = connection;
    }

    public final void run() {
        connection.loadProfiles();
    }

    ConnectionWorker(ProfileSettings connection) {
        this(connection, (byte) 0);
    }
}
