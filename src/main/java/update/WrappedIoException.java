package update;

import java.io.IOException;

/**
 * IOException that wraps another throwable as its cause, so that error can pass through
 * IOException-only signatures.
 */
public final class WrappedIoException extends IOException {

    public WrappedIoException(Throwable cause) {
        super(cause);
    }
}
