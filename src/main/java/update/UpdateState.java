/*
 * Phases of the update flow, held in the manager's state field.
 */
package update;

public enum UpdateState {
    CHECKING,
    IDLE,
    DOWNLOADING,
    READY,
    SOURCES,
    INSTALLER;

    UpdateState() {
    }
}
