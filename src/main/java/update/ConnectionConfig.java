package update;

import adb.AdbTransport;
import adb.AdbStream;
import adb.AdbOutputStream;
import adb.AdbInputStream;
import android.content.Context;
import android.os.Build;

import app.collect.TaggedFunction;
import app.io.ResultMapper;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

import javax.net.ssl.SSLHandshakeException;

import kotlin.jvm.functions.Function1;

import org.bouncycastle.tls.TlsClientProtocol;

/**
 * The app's own ADB client for one TV: TCP with ADB's messages, authorised with this phone's RSA
 * key, or in TLS after the TV's STLS (wireless debugging). One shell: stream per command, sync:
 * for files.
 */
public final class ConnectionConfig {
    /**
     * Starts the line with a command's exit code after its output (TaggedFunction kind 5 finds
     * it). Letters only: it goes into a regular expression and a shell word unquoted.
     */
    static final String EXIT_PREFIX = "ADBEXIT";
    static final int MAX_PAYLOAD = 1024 * 1024;
    // The ASN.1 DigestInfo head of a SHA-1 digest: adbd takes the 20-byte token as the digest.
    static final byte[] SHA1_DIGEST_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};

    public final TransportRef transportRef = new TransportRef();
    /** How long the TV's "allow debugging?" prompt is waited for once the key was offered. */
    public int authWaitMillis = 60000;
    final Context context;

    public ConnectionConfig(Context context) {
        this.context = context;
    }

    /**
     * A TV that does not know the key shows a prompt; when nobody allows it in authWaitMillis the
     * connect fails with NonRetryableIOException, so no other port is tried.
     */
    public void connect(String host, int port) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), 10000);
            socket.setSoTimeout(10000);
            socket.setTcpNoDelay(true);
            AdbTransport transport = new AdbTransport(socket);
            transport.send(AdbTransport.CNXN, 0x01000001, MAX_PAYLOAD, "host::\0".getBytes(StandardCharsets.UTF_8));
            KeyPair key = null;
            boolean offered = false;
            while (true) {
                try {
                    transport.read();
                    if (transport.command == AdbTransport.STLS && !transport.tls) {
                        // Wireless debugging: the same socket goes on in TLS 1.3, where the TV
                        // knows the phone by the key in its certificate (paired with the code).
                        KeyPair own = adbKey(this.context);
                        transport.send(AdbTransport.STLS, 0x01000000, 0, null);
                        transport.tls = true;
                        TlsClientProtocol tls = PairingClient.Tls.connect(transport.in, transport.out, own).protocol;
                        transport.in = new DataInputStream(new BufferedInputStream(tls.getInputStream()));
                        transport.out = tls.getOutputStream();
                        continue;
                    }
                } catch (IOException e) {
                    if (offered) {
                        throw new NonRetryableIOException(e);
                    }
                    // A TV that has not paired the key ends TLS before its CNXN (in TLS 1.3 the
                    // client's part of the handshake is done by then); TvSetupController looks
                    // for this exception to ask for pairing.
                    if (transport.tls && !(e instanceof SocketTimeoutException)) {
                        SSLHandshakeException failure = new SSLHandshakeException("the TV did not take this phone's key: " + e);
                        failure.initCause(e);
                        throw failure;
                    }
                    throw e;
                }
                if (transport.command == AdbTransport.CNXN) {
                    break;
                }
                // Only a token (AUTH type 1) is expected here.
                if (transport.command != AdbTransport.AUTH || transport.arg0 != 1 || offered) {
                    throw new IOException("unexpected ADB message 0x" + Integer.toHexString(transport.command));
                }
                if (key == null) {
                    key = adbKey(this.context);
                    transport.send(AdbTransport.AUTH, 2, 0, sign(key, transport.data));
                } else {
                    // A second token: the TV does not know the key yet.
                    String text = adbPublicKey((RSAPublicKey) key.getPublic()) + "\0";
                    transport.send(AdbTransport.AUTH, 3, 0, text.getBytes(StandardCharsets.UTF_8));
                    socket.setSoTimeout(this.authWaitMillis);
                    offered = true;
                }
            }
            // A TV older than 0x01000001 takes 4096 bytes at most and says so here.
            transport.maxPayload = Math.min(MAX_PAYLOAD, transport.arg1);
            synchronized (this.transportRef.lock) {
                this.transportRef.current = transport;
            }
        } catch (Throwable e) {
            socket.close();
            throw e;
        }
    }

    public boolean isConnected() {
        synchronized (this.transportRef.lock) {
            AdbTransport transport = this.transportRef.current;
            return transport != null && !transport.closed;
        }
    }

    public void close() {
        AdbTransport transport;
        synchronized (this.transportRef.lock) {
            transport = this.transportRef.current;
            this.transportRef.current = null;
        }
        if (transport != null) {
            transport.close();
        }
    }

    /**
     * Runs one shell command, its arguments quoted; the reply holds its output and exit code. Its
     * IOException is not declared (its callers were Kotlin, which has no checked exceptions).
     */
    public Reply exec(String... args) {
        ResultMapper quote = new ResultMapper(2);
        StringBuilder command = new StringBuilder("shell:");
        for (String arg : args) {
            command.append((String) quote.invoke(arg)).append(' ');
        }
        // $? is kept before the echo that puts the code on a line of its own.
        command.append("2>&1; r=$?; echo; echo ").append(EXIT_PREFIX).append("$r");
        // Five minutes: pm install may wait for the user on the TV.
        try {
            return (Reply) sync(command.toString(), 300L, new TaggedFunction(this, EXIT_PREFIX));
        } catch (IOException e) {
            throw ConnectionConfig.<RuntimeException>sneakyThrow(e);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Opens a stream to service, runs block on it and closes it. A TV that takes longer than
     * seconds in all fails the stream with SocketTimeoutException and ends the connection.
     */
    public <R> R sync(String service, long seconds, Function1<? super AdbStream, ? extends R> block) throws IOException {
        AdbTransport transport;
        synchronized (this.transportRef.lock) {
            transport = this.transportRef.current;
        }
        if (transport == null || transport.closed) {
            throw new IOException("not connected to the TV");
        }
        synchronized (transport) {
            AdbStream stream = null;
            transport.deadline = System.currentTimeMillis() + seconds * 1000;
            try {
                stream = new AdbStream(transport, service);
                return block.invoke(stream);
            } finally {
                if (stream != null) {
                    stream.close();
                }
                transport.deadline = 0;
            }
        }
    }

    /** A sync request or reply head: 4 ASCII letters and a little-endian int. */
    public static void writeSyncHeader(OutputStream out, String id, int value) throws IOException {
        byte[] header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put(id.getBytes(StandardCharsets.US_ASCII)).putInt(value).array();
        out.write(header);
    }

    /** Reads a sync reply head; a FAIL brings its message, which is read too. */
    public static SyncReply readSyncReply(DataInputStream in) throws IOException {
        byte[] id = new byte[4];
        in.readFully(id);
        SyncReply reply = new SyncReply(new String(id, StandardCharsets.US_ASCII), Integer.reverseBytes(in.readInt()));
        if (reply.id.equals("FAIL")) {
            byte[] message = new byte[reply.value];
            in.readFully(message);
            reply.message = new String(message, StandardCharsets.UTF_8);
        }
        return reply;
    }

    /** Copies remotePath on the TV into file over a sync: stream (RECV, then DATA until DONE). */
    public static void pull(AdbStream stream, String remotePath, File file) throws IOException {
        byte[] path = remotePath.getBytes(StandardCharsets.UTF_8);
        ByteBuffer request = ByteBuffer.allocate(8 + path.length).order(ByteOrder.LITTLE_ENDIAN);
        request.put("RECV".getBytes(StandardCharsets.US_ASCII)).putInt(path.length).put(path);
        new AdbOutputStream(stream).write(request.array());
        AdbInputStream input = new AdbInputStream();
        input.stream = stream;
        DataInputStream in = new DataInputStream(input);
        FileOutputStream out = new FileOutputStream(file);
        try {
            while (true) {
                SyncReply reply = readSyncReply(in);
                if (reply.id.equals("DONE")) {
                    break;
                }
                if (!reply.id.equals("DATA")) {
                    throw new IOException("TV did not send " + remotePath + ": " + reply.message);
                }
                byte[] data = new byte[reply.value];
                in.readFully(data);
                out.write(data);
            }
        } finally {
            out.close();
        }
    }

    /**
     * This phone's ADB key: RSA 2048, kept as PKCS#8 in the app's files ("adbkey") and made on
     * first use. Every TV that allowed it once knows the phone by it.
     */
    public static KeyPair adbKey(Context context) throws IOException {
        File file = new File(context.getFilesDir(), "adbkey");
        try {
            if (file.exists()) {
                KeyFactory factory = KeyFactory.getInstance("RSA");
                RSAPrivateCrtKey key = (RSAPrivateCrtKey) factory.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(file.toPath())));
                return new KeyPair(factory.generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent())), key);
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair key = generator.generateKeyPair();
            Files.write(file.toPath(), key.getPrivate().getEncoded());
            return key;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * The public key as adbd keeps it: base64 of {64, n0inv, n, rr, e} in little-endian words
     * (n0inv = -1/n mod 2^32, rr = 2^4096 mod n), a space and a name.
     */
    public static String adbPublicKey(RSAPublicKey key) {
        BigInteger modulus = key.getModulus();
        BigInteger word = BigInteger.ONE.shiftLeft(32);
        ByteBuffer struct = ByteBuffer.allocate(524).order(ByteOrder.LITTLE_ENDIAN);
        struct.putInt(64).putInt(modulus.mod(word).modInverse(word).negate().intValue());
        putLittleEndian(struct, modulus);
        putLittleEndian(struct, BigInteger.ONE.shiftLeft(4096).mod(modulus));
        struct.putInt(key.getPublicExponent().intValue());
        return Base64.getEncoder().encodeToString(struct.array()) + " assistant@" + Build.MODEL;
    }

    private static void putLittleEndian(ByteBuffer out, BigInteger value) {
        byte[] bigEndian = value.toByteArray();
        for (int i = 0; i < 256; i++) {
            out.put(i < bigEndian.length ? bigEndian[bigEndian.length - 1 - i] : 0);
        }
    }

    /** PKCS#1 v1.5 signature of the token as a SHA-1 digest, as adbd checks it. */
    static byte[] sign(KeyPair key, byte[] token) throws IOException {
        try {
            Signature signature = Signature.getInstance("NONEwithRSA");
            signature.initSign(key.getPrivate());
            signature.update(SHA1_DIGEST_INFO);
            signature.update(token);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** A sync reply: id (OKAY, FAIL, DATA, DONE) and its int; message is a FAIL's text. */
    public static final class SyncReply {
        public final String id;
        public final int value;
        public String message = "";

        public SyncReply(String id, int value) {
            this.id = id;
            this.value = value;
        }
    }
}
