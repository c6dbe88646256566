/*
 * Names three projection states: requested, on the TV and changed.
 */
package update;

public enum ProjectionState {
   REQUESTED,
   ON_TV,
   CHANGED;
}
