/*
 * IOException that only wraps another throwable as its cause.
 */
package update;

import java.io.IOException;

public final class WrappedIoException2 extends IOException {
    public WrappedIoException2(Throwable cause) {
        super(cause);
    }
}
