package update;

/** Closes a connection that is no longer used, on the controller's executor (never on main). */
public final class CloseTask implements Runnable {
    public final ConnectionConfig connection;

    /** kind 1 is the only kind. */
    public CloseTask(ConnectionConfig connection, int kind) {
        this.connection = connection;
    }

    @Override
    public final void run() {
        if (this.connection != null) {
            this.connection.close();
        }
    }
}
