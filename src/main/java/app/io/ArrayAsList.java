package app.io;

/**
 * Guava's AbstractFuture, as the abstract atomic-helper methods of SecurityUtils name it; nothing in
 * the app makes one.
 */
public final class ArrayAsList {
}
