package update;

/**
 * How the TV was reached: WIRELESS is wireless debugging (TLS after STLS, paired with a code),
 * LEGACY is plain ADB over TCP (network debugging, key allowed on the TV's prompt), UNKNOWN is
 * not known yet. Saved by name under "mode" in the "devices" preferences.
 */
public enum ConnectionMode {
    WIRELESS,
    LEGACY,
    UNKNOWN
}
