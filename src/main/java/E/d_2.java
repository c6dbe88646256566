package E;

import java.io.IOException;
import java.io.InputStream;

/** Reads from the ADB stream in b. */
public final class d_2 extends InputStream {
    public i_2 b;

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return this.b.read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return length == 0 ? 0 : this.b.read(buffer, offset, length);
    }
}
