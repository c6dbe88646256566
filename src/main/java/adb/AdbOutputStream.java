package adb;

import java.io.IOException;
import java.io.OutputStream;

/** Writes into an ADB stream; each write goes out as WRTE messages of at most the max payload. */
public final class AdbOutputStream extends OutputStream {
    public final AdbStream stream;

    public AdbOutputStream(AdbStream stream) {
        this.stream = stream;
    }

    @Override
    public void write(int b) throws IOException {
        this.stream.write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        this.stream.write(buffer, offset, length);
    }
}
