package adb;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The ADB transport to one TV: messages of a 24-byte header (six little-endian ints: command,
 * arg0, arg1, payload length, payload byte sum, command ^ 0xffffffff) and the payload. There is
 * no reader thread: the thread that runs a stream (AdbStream) reads the socket itself, since every
 * caller runs on the controller's single executor, one stream at a time.
 */
public final class AdbTransport {
    public static final int CNXN = 0x4e584e43;
    public static final int AUTH = 0x48545541;
    public static final int OPEN = 0x4e45504f;
    public static final int OKAY = 0x59414b4f;
    public static final int CLSE = 0x45534c43;
    public static final int WRTE = 0x45545257;
    public static final int STLS = 0x534c5453;

    public final Socket socket;
    // Not final: after STLS the messages go through TLS on the same socket.
    public DataInputStream in;
    public OutputStream out;
    /** True when the messages run over TLS (wireless debugging). */
    public boolean tls;
    /** Largest payload both sides accept, from the TV's CNXN. */
    public int maxPayload = 4096;
    /** When the running stream must be done (System.currentTimeMillis()), or 0 for no limit. */
    public long deadline;
    public volatile boolean closed;
    // The last message read.
    public int command;
    public int arg0;
    public int arg1;
    public byte[] data;
    private int lastId;

    public AdbTransport(Socket socket) throws IOException {
        this.socket = socket;
        this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        this.out = socket.getOutputStream();
    }

    public synchronized int newId() {
        return ++this.lastId;
    }

    public synchronized void send(int command, int arg0, int arg1, byte[] data) throws IOException {
        int length = data != null ? data.length : 0;
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += data[i] & 0xff;
        }
        ByteBuffer header = ByteBuffer.allocate(24 + length).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(command).putInt(arg0).putInt(arg1).putInt(length).putInt(sum).putInt(~command);
        if (length > 0) {
            header.put(data);
        }
        try {
            this.out.write(header.array());
            this.out.flush();
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    /** Reads the next message into command, arg0, arg1 and data. */
    public void read() throws IOException {
        try {
            if (this.deadline != 0) {
                long left = this.deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new SocketTimeoutException("TV did not finish in time");
                }
                this.socket.setSoTimeout((int) Math.min(left, Integer.MAX_VALUE));
            }
            byte[] header = new byte[24];
            this.in.readFully(header);
            ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            int command = buffer.getInt();
            int arg0 = buffer.getInt();
            int arg1 = buffer.getInt();
            int length = buffer.getInt();
            buffer.getInt();
            if (buffer.getInt() != ~command || length < 0) {
                throw new IOException("bad ADB message from the TV");
            }
            byte[] data = new byte[length];
            this.in.readFully(data);
            this.command = command;
            this.arg0 = arg0;
            this.arg1 = arg1;
            this.data = data;
        } catch (IOException e) {
            // Part of a message may be left unread, so the transport cannot go on.
            close();
            throw e;
        }
    }

    public void close() {
        this.closed = true;
        try {
            this.socket.close();
        } catch (IOException ignored) {
            // Closing is best effort; the socket is unusable either way.
        }
    }
}
