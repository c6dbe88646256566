/*
 * IOException that carries another throwable as its cause, so any failure can travel as an
 * IOException.
 */
package update;

import java.io.IOException;

public final class WrappedIOException extends IOException {
    public WrappedIOException(Throwable th) {
        super(th);
    }
}
