package adb;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * One ADB stream on a transport (AdbTransport): OPEN "service", the TV's OKAY gives its id; data goes as
 * WRTE, each answered by OKAY before the next (ADB's flow control), and CLSE ends it. Reading
 * after close() fails with "Stream closed.", which the shell reply reader takes as the end.
 */
public final class AdbStream {
    public final AdbTransport transport;
    public final int localId;
    public int remoteId;
    private byte[] pending = new byte[0];
    private int position;
    private boolean acknowledged;
    private boolean remoteClosed;
    private boolean closed;

    public AdbStream(AdbTransport transport, String service) throws IOException {
        this.transport = transport;
        this.localId = transport.newId();
        transport.send(AdbTransport.OPEN, this.localId, 0, (service + "\0").getBytes(StandardCharsets.UTF_8));
        while (this.remoteId == 0) {
            receive();
            if (this.remoteClosed) {
                throw new IOException("TV refused " + service);
            }
        }
    }

    /** Handles the next message of the transport; messages of earlier streams are dropped. */
    private void receive() throws IOException {
        AdbTransport transport = this.transport;
        transport.read();
        if (transport.arg1 != this.localId) {
            return;
        }
        switch (transport.command) {
            case AdbTransport.OKAY:
                this.remoteId = transport.arg0;
                this.acknowledged = true;
                break;
            case AdbTransport.WRTE:
                byte[] rest = Arrays.copyOfRange(this.pending, this.position, this.pending.length);
                this.pending = Arrays.copyOf(rest, rest.length + transport.data.length);
                System.arraycopy(transport.data, 0, this.pending, rest.length, transport.data.length);
                this.position = 0;
                transport.send(AdbTransport.OKAY, this.localId, this.remoteId, null);
                break;
            case AdbTransport.CLSE:
                this.remoteClosed = true;
                break;
        }
    }

    /** Returns -1 once the TV closed the stream and everything it sent was read. */
    public int read(byte[] buffer, int offset, int length) throws IOException {
        while (this.position >= this.pending.length) {
            if (this.closed) {
                throw new IOException("Stream closed.");
            }
            if (this.remoteClosed) {
                return -1;
            }
            receive();
        }
        int count = Math.min(length, this.pending.length - this.position);
        System.arraycopy(this.pending, this.position, buffer, offset, count);
        this.position += count;
        return count;
    }

    public void write(byte[] buffer, int offset, int length) throws IOException {
        while (length > 0) {
            int count = Math.min(length, this.transport.maxPayload);
            this.acknowledged = false;
            this.transport.send(AdbTransport.WRTE, this.localId, this.remoteId, Arrays.copyOfRange(buffer, offset, offset + count));
            while (!this.acknowledged) {
                if (this.closed || this.remoteClosed) {
                    throw new IOException("Stream closed.");
                }
                receive();
            }
            offset += count;
            length -= count;
        }
    }

    public void close() {
        if (this.closed) {
            return;
        }
        this.closed = true;
        if (!this.remoteClosed && !this.transport.closed) {
            try {
                this.transport.send(AdbTransport.CLSE, this.localId, this.remoteId, null);
            } catch (IOException ignored) {
                // The transport is closed by the failed send; nothing is left to end.
            }
        }
    }
}
