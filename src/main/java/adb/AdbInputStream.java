/*
 * Adapts an ADB stream to InputStream by handing each read to the stream, which returns -1 once
 * the TV closed it and everything was read.
 */
package adb;

import java.io.IOException;
import java.io.InputStream;

/** Reads from the ADB stream in b. */
public final class AdbInputStream extends InputStream {
    public AdbStream stream;

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        // The mask keeps a 0xff byte from reading as -1.
        return this.stream.read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // A zero length returns 0 at once instead of waiting on the TV.
        return length == 0 ? 0 : this.stream.read(buffer, offset, length);
    }
}
