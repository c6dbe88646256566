package app.io;

/**
 * AbstractFuture's waiter node, as the abstract atomic-helper methods of SecurityUtils name it;
 * nothing in the app makes one.
 */
public final class WaitNode {
}
