/*
 * Four stages to which a failure is attributed.
 */
package update;

public enum FailureStage {
    CONNECTION,
    AUTHORIZATION,
    PAIRING,
    INSPECTION
}
