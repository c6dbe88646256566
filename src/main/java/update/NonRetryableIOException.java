/*
 * Marks a wrapped I/O failure that the connect step rethrows without retrying.
 */
package update;

import java.io.IOException;

public final class NonRetryableIOException extends IOException {
    public NonRetryableIOException(Throwable cause) {
        super(cause);
    }
}
