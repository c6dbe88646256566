package update;

import adb.AdbTransport;
/** Holds a ConnectionConfig's transport; current is null until connect succeeds and after close. */
public final class TransportRef {
    public final Object lock = new Object();
    public AdbTransport current;
}
