// A stand-in for the TV (not part of the app): a small ADB daemon that speaks what the app's ADB
// client speaks (CNXN, AUTH, STLS and TLS, OPEN/OKAY/WRTE/CLSE, shell: and sync:) for the
// in-memory TV (Tv), and the pairing port of wireless debugging.
//   java -cp <test classes> tv.TvDaemon <address> <port> [--keys FILE] [--allow] [--stls]
//        [--pair PORT [CODE]] [--prop NAME=VALUE]... [--tv DESCRIPTION]
// --tv: the TV's props, settings, packages and desktop from a description file (see Tv).
// --keys: the allowed keys, one "<base64 key> <name>" line each (adbd's adb_keys); an unknown key
// waits, as a TV showing its "allow debugging?" prompt, until its line is appended to the file.
// --allow: every offered key is allowed at once (as "always allow" pressed) and saved to the file.
// --stls: wireless debugging: the phone's CNXN is answered with STLS, then TLS 1.3 that takes only
// a client certificate whose key is in the keys file (paired), with no prompt.
// --pair: the pairing port open ("pair device with pairing code"), showing CODE (six digits;
// random if not given, printed at start); a phone that pairs with it gets its key into the file.
// Pairing and TLS reuse the app's pairing pieces (update.Spake2, update.PairingClient): the SPAKE2
// there was checked against BoringSSL's, which real TVs run.
package tv;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;

import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.Certificate;
import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.DefaultTlsServer;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.TlsCredentials;
import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.TlsServerProtocol;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;

import update.PairingClient;
import update.Spake2;

public final class TvDaemon implements Closeable {
    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f, CLSE = 0x45534c43, WRTE = 0x45545257, STLS = 0x534c5453;
    static final byte[] SHA1_DIGEST_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};

    public final Tv tv;
    public final ServerSocket server;
    public final File keysFile;
    public volatile boolean allowNew;
    /** Wireless debugging on the ADB port: STLS, then TLS for paired keys only. */
    public volatile boolean stls;
    /** The pairing port and the code the TV shows; null until startPairing. */
    public ServerSocket pairServer;
    public String pairCode;
    KeyPair tvKey;
    public final Set<Socket> links = new HashSet<Socket>();

    public TvDaemon(String address, int port, File keysFile, Tv tv) throws IOException {
        this.keysFile = keysFile;
        this.tv = tv;
        server = new ServerSocket();
        server.bind(new InetSocketAddress(address, port));
    }

    public static void main(String[] args) throws Exception {
        File keys = new File("tv_adb_keys");
        boolean allow = false;
        boolean stls = false;
        int pairPort = -1;
        String code = String.format("%06d", new SecureRandom().nextInt(1000000));
        Tv tv = new Tv();
        for (int i = 2; i < args.length; i++) {
            if (args[i].equals("--keys")) keys = new File(args[++i]);
            else if (args[i].equals("--allow")) allow = true;
            else if (args[i].equals("--stls")) stls = true;
            else if (args[i].equals("--pair")) {
                pairPort = Integer.parseInt(args[++i]);
                if (i + 1 < args.length && args[i + 1].matches("[0-9]{6}")) code = args[++i];
            }
            else if (args[i].equals("--prop")) tv.props.put(args[++i].split("=", 2)[0], args[i].split("=", 2)[1]);
            else if (args[i].equals("--tv")) tv.load(new File(args[++i]));
        }
        TvDaemon daemon = new TvDaemon(args[0], Integer.parseInt(args[1]), keys, tv);
        daemon.allowNew = allow;
        daemon.stls = stls;
        System.out.println("stand-in TV: ADB on " + daemon.server.getLocalSocketAddress() + (stls ? " (wireless debugging, TLS)" : "") + ", allowed keys in " + keys.getAbsolutePath());
        daemon.start();
        if (pairPort >= 0) {
            daemon.startPairing(args[0], pairPort, code);
            System.out.println("stand-in TV: pairing on " + daemon.pairServer.getLocalSocketAddress() + ", code " + code);
        }
        Thread.sleep(Long.MAX_VALUE);
    }

    public int port() {
        return server.getLocalPort();
    }

    public void start() {
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    synchronized (links) {
                        links.add(socket);
                    }
                    Thread thread = new Thread(() -> serve(socket));
                    thread.setDaemon(true);
                    thread.start();
                }
            } catch (IOException closed) {
                // close() ended the listening socket.
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    /** Opens the pairing port, showing code; each phone that connects runs pair(). */
    public void startPairing(String address, int port, String code) throws IOException {
        pairCode = code;
        pairServer = new ServerSocket();
        pairServer.bind(new InetSocketAddress(address, port));
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = pairServer.accept();
                    Thread thread = new Thread(() -> pair(socket));
                    thread.setDaemon(true);
                    thread.start();
                }
            } catch (IOException closed) {
                // close() ended the pairing port.
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    /**
     * The TV's side of adb pairing (SPAKE2's bob, "adb pair server"). The phone's PeerInfo is read
     * and its key saved before the TV's own goes out, so the key is known once the phone is done;
     * the TV's goes out either way, and a phone with another code cannot open it.
     */
    void pair(Socket socket) {
        try {
            socket.setSoTimeout(30000);
            TlsServer server = new TlsServer(false);
            TlsServerProtocol tls = new TlsServerProtocol(socket.getInputStream(), socket.getOutputStream());
            tls.accept(server);
            DataInputStream in = new DataInputStream(tls.getInputStream());
            DataOutputStream out = new DataOutputStream(tls.getOutputStream());
            byte[] password = Arrays.copyOf(pairCode.getBytes(StandardCharsets.US_ASCII), 6 + 64);
            System.arraycopy(server.exported, 0, password, 6, 64);
            Spake2 spake = new Spake2(false, password);
            byte[] theirs = PairingClient.readPacket(in, PairingClient.SPAKE2_MSG);
            PairingClient.writePacket(out, PairingClient.SPAKE2_MSG, spake.message);
            byte[] secret = spake.process(theirs);
            byte[] sealed = PairingClient.readPacket(in, PairingClient.PEER_INFO);
            byte[] guid = Arrays.copyOf(new byte[]{1}, 8192);
            byte[] name = "adb-standin-tv".getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(name, 0, guid, 1, name.length);
            try {
                byte[] info = PairingClient.seal(Cipher.DECRYPT_MODE, secret, sealed);
                String line = new String(info, 1, info.length - 1, StandardCharsets.UTF_8).replace("\0", "").trim();
                try (FileWriter writer = new FileWriter(keysFile, true)) {
                    writer.write(line + "\n");
                }
                System.out.println("stand-in TV: paired with " + line.substring(line.indexOf(' ') + 1));
            } finally {
                PairingClient.writePacket(out, PairingClient.PEER_INFO, PairingClient.seal(Cipher.ENCRYPT_MODE, secret, guid));
            }
        } catch (Exception failed) {
            System.out.println("stand-in TV: pairing failed: " + failed);
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    synchronized KeyPair tvKey() throws IOException {
        try {
            if (tvKey == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                tvKey = generator.generateKeyPair();
            }
            return tvKey;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** The TV's TLS 1.3 side: its own key; the phone shows a certificate, paired if pairedOnly. */
    final class TlsServer extends DefaultTlsServer {
        final boolean pairedOnly;
        byte[] exported;

        TlsServer(boolean pairedOnly) {
            super(new BcTlsCrypto(new SecureRandom()));
            this.pairedOnly = pairedOnly;
        }

        @Override
        protected ProtocolVersion[] getSupportedVersions() {
            return ProtocolVersion.TLSv13.only();
        }

        @Override
        public TlsCredentials getCredentials() throws IOException {
            return PairingClient.signer(context, tvKey(), TlsUtils.EMPTY_BYTES);
        }

        @Override
        public CertificateRequest getCertificateRequest() throws IOException {
            return new CertificateRequest(TlsUtils.EMPTY_BYTES, TlsUtils.getDefaultSupportedSignatureAlgorithms(context), null, null);
        }

        @Override
        public void notifyClientCertificate(Certificate chain) throws IOException {
            if (chain.isEmpty() || pairedOnly && !paired(chain.getCertificateAt(0).getEncoded())) {
                throw new TlsFatalAlert(AlertDescription.certificate_unknown);
            }
        }

        @Override
        public void notifyHandshakeComplete() throws IOException {
            super.notifyHandshakeComplete();
            // adb's exporter; BouncyCastle drops its secret once the handshake is done.
            exported = context.exportKeyingMaterial("adb-label\0", null, 64);
        }
    }

    /** Whether the key in this certificate is one in the keys file. */
    boolean paired(byte[] certificate) throws IOException {
        byte[] key = org.bouncycastle.asn1.x509.Certificate.getInstance(certificate).getSubjectPublicKeyInfo().getEncoded();
        try {
            BigInteger modulus = ((RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key))).getModulus();
            for (String allowed : allowedKeys()) {
                if (publicKey(allowed).getModulus().equals(modulus)) return true;
            }
        } catch (Exception notRsa) {
            // Not a key adb uses.
        }
        return false;
    }

    @Override
    public void close() throws IOException {
        server.close();
        if (pairServer != null) pairServer.close();
        synchronized (links) {
            for (Socket socket : links) socket.close();
        }
    }

    void serve(Socket socket) {
        try {
            new Link(socket).run();
        } catch (Exception end) {
            // The phone went away or broke the protocol: the TV drops the connection.
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            synchronized (links) {
                links.remove(socket);
            }
        }
    }

    /** The allowed keys (base64 part only): the keys file, read again on each look. */
    Set<String> allowedKeys() throws IOException {
        Set<String> keys = new HashSet<String>();
        if (keysFile.exists()) {
            for (String line : Files.readAllLines(keysFile.toPath())) {
                if (!line.trim().isEmpty()) keys.add(line.trim().split(" ")[0]);
            }
        }
        return keys;
    }

    /** A key in adbd's form: base64 of {words, n0inv, n, rr, e}, little-endian. */
    static RSAPublicKey publicKey(String key) throws Exception {
        ByteBuffer struct = ByteBuffer.wrap(Base64.getDecoder().decode(key)).order(ByteOrder.LITTLE_ENDIAN);
        byte[] modulus = new byte[struct.getInt() * 4];
        struct.getInt();
        struct.get(modulus);
        struct.position(struct.position() + modulus.length);
        int exponent = struct.getInt();
        for (int i = 0; i < modulus.length / 2; i++) {
            byte b = modulus[i];
            modulus[i] = modulus[modulus.length - 1 - i];
            modulus[modulus.length - 1 - i] = b;
        }
        return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(1, modulus), BigInteger.valueOf(exponent)));
    }

    static boolean verify(String key, byte[] token, byte[] signature) {
        try {
            Signature check = Signature.getInstance("NONEwithRSA");
            check.initVerify(publicKey(key));
            check.update(SHA1_DIGEST_INFO);
            check.update(token);
            return check.verify(signature);
        } catch (Exception badKey) {
            return false;
        }
    }

    /** The phone ended the stream it was using (CLSE). */
    static final class StreamClosed extends Exception {
    }

    /** One phone's connection. */
    final class Link {
        final Socket socket;
        // Not final: after STLS the messages go through TLS.
        DataInputStream in;
        OutputStream out;
        int command, arg0, arg1, maxPayload, lastId;
        byte[] data;
        // The running stream: ids and what the phone wrote that is not taken yet.
        int local, remote;
        byte[] incoming = new byte[0];

        Link(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = socket.getOutputStream();
        }

        void send(int command, int arg0, int arg1, byte[] data) throws IOException {
            int sum = 0;
            for (byte b : data) sum += b & 0xff;
            ByteBuffer message = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
            message.putInt(command).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum).putInt(~command).put(data);
            out.write(message.array());
            out.flush();
        }

        void read() throws IOException {
            byte[] header = new byte[24];
            in.readFully(header);
            ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            command = buffer.getInt();
            arg0 = buffer.getInt();
            arg1 = buffer.getInt();
            data = new byte[buffer.getInt()];
            in.readFully(data);
        }

        void run() throws Exception {
            read();
            if (command != CNXN) return;
            maxPayload = Math.min(arg1, 1024 * 1024);
            if (stls) {
                // Wireless debugging: TLS on this socket; a key never paired fails the handshake.
                send(STLS, 0x01000000, 0, new byte[0]);
                read();
                if (command != STLS) return;
                TlsServerProtocol tls = new TlsServerProtocol(in, out);
                tls.accept(new TlsServer(true));
                in = new DataInputStream(new BufferedInputStream(tls.getInputStream()));
                out = tls.getOutputStream();
            } else {
                byte[] token = new byte[20];
                new SecureRandom().nextBytes(token);
                send(AUTH, 1, 0, token);
                while (true) {
                    read();
                    if (command != AUTH) return;
                    if (arg0 == 2) {
                        boolean known = false;
                        for (String key : allowedKeys()) known |= verify(key, token, data);
                        if (known) break;
                        new SecureRandom().nextBytes(token);
                        send(AUTH, 1, 0, token);
                    } else if (arg0 == 3) {
                        String line = new String(data, StandardCharsets.UTF_8).replace("\0", "").trim();
                        if (!waitForAllow(line)) return;
                        break;
                    }
                }
            }
            String banner = "device::ro.product.name=standin;ro.product.model=" + tv.props.get("ro.product.model") + ";ro.product.device=standin;\0";
            send(CNXN, 0x01000001, maxPayload, banner.getBytes(StandardCharsets.UTF_8));
            while (true) {
                read();
                // Messages of streams that are over are dropped.
                if (command == OPEN) open(arg0, new String(data, StandardCharsets.UTF_8).replace("\0", ""));
            }
        }

        /** The TV's prompt: the key waits until its line is in the keys file (or --allow). */
        boolean waitForAllow(String line) throws IOException {
            String key = line.split(" ")[0];
            if (allowNew && !allowedKeys().contains(key)) {
                try (FileWriter writer = new FileWriter(keysFile, true)) {
                    writer.write(line + "\n");
                }
            }
            if (!allowedKeys().contains(key)) {
                System.out.println("stand-in TV: allow debugging from this phone? To allow, append to " + keysFile + ":\n" + line);
            }
            socket.setSoTimeout(200);
            try {
                while (!allowedKeys().contains(key)) {
                    try {
                        if (in.read() < 0) return false;
                    } catch (SocketTimeoutException stillWaiting) {
                        // Nobody answered the prompt yet.
                    }
                }
            } finally {
                socket.setSoTimeout(0);
            }
            return true;
        }

        void open(int remoteId, String service) throws IOException {
            local = ++lastId;
            remote = remoteId;
            incoming = new byte[0];
            if (!service.startsWith("shell:") && !service.equals("sync:")) {
                send(CLSE, 0, remote, new byte[0]);
                return;
            }
            send(OKAY, local, remote, new byte[0]);
            try {
                if (service.startsWith("shell:")) {
                    write(tv.shell(service.substring(6)).getBytes(StandardCharsets.UTF_8));
                } else {
                    sync();
                }
                send(CLSE, local, remote, new byte[0]);
            } catch (StreamClosed closed) {
                // The phone closed the stream first; the TV's CLSE would be dropped anyway.
            }
        }

        /** Writes to the phone in WRTE messages, each waiting for the phone's OKAY. */
        void write(byte[] bytes) throws IOException, StreamClosed {
            for (int offset = 0; offset < bytes.length; offset += maxPayload) {
                send(WRTE, local, remote, Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + maxPayload)));
                do next(); while (command != OKAY);
            }
        }

        /** Reads the next message of the running stream; the phone's WRTE data is kept and acknowledged. */
        void next() throws IOException, StreamClosed {
            do read(); while (arg1 != local);
            if (command == CLSE) throw new StreamClosed();
            if (command == WRTE) {
                byte[] joined = Arrays.copyOf(incoming, incoming.length + data.length);
                System.arraycopy(data, 0, joined, incoming.length, data.length);
                incoming = joined;
                send(OKAY, local, remote, new byte[0]);
            }
        }

        byte[] take(int count) throws IOException, StreamClosed {
            while (incoming.length < count) next();
            byte[] taken = Arrays.copyOf(incoming, count);
            incoming = Arrays.copyOfRange(incoming, count, incoming.length);
            return taken;
        }

        byte[] syncHeader(String id, int value) {
            return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put(id.getBytes(StandardCharsets.US_ASCII)).putInt(value).array();
        }

        /** sync: SEND "path,mode" DATA... DONE -> OKAY; RECV path -> DATA... DONE or FAIL; STAT; QUIT. */
        void sync() throws IOException, StreamClosed {
            while (true) {
                ByteBuffer head = ByteBuffer.wrap(take(8)).order(ByteOrder.LITTLE_ENDIAN);
                String id = new String(head.array(), 0, 4, StandardCharsets.US_ASCII);
                String argument = new String(take(head.getInt(4)), StandardCharsets.UTF_8);
                if (id.equals("SEND")) {
                    ByteArrayOutputStream file = new ByteArrayOutputStream();
                    while (true) {
                        ByteBuffer part = ByteBuffer.wrap(take(8)).order(ByteOrder.LITTLE_ENDIAN);
                        String partId = new String(part.array(), 0, 4, StandardCharsets.US_ASCII);
                        if (partId.equals("DONE")) break;
                        if (!partId.equals("DATA")) return;
                        file.write(take(part.getInt(4)));
                    }
                    tv.files.put(argument.substring(0, argument.lastIndexOf(',')), file.toByteArray());
                    write(syncHeader("OKAY", 0));
                } else if (id.equals("RECV")) {
                    byte[] file = tv.files.get(argument);
                    if (file == null) {
                        byte[] message = "No such file or directory".getBytes(StandardCharsets.UTF_8);
                        ByteArrayOutputStream fail = new ByteArrayOutputStream();
                        fail.write(syncHeader("FAIL", message.length));
                        fail.write(message);
                        write(fail.toByteArray());
                        continue;
                    }
                    for (int offset = 0; offset < file.length; offset += 65536) {
                        int length = Math.min(65536, file.length - offset);
                        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
                        chunk.write(syncHeader("DATA", length));
                        chunk.write(file, offset, length);
                        write(chunk.toByteArray());
                    }
                    write(syncHeader("DONE", 0));
                } else if (id.equals("STAT")) {
                    // For adb's own client (push and pull ask first): mode, size, mtime; zeros when absent.
                    byte[] file = tv.files.get(argument);
                    ByteBuffer stat = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).put(syncHeader("STAT", file != null ? 0100644 : 0));
                    write(stat.putInt(file != null ? file.length : 0).putInt(0).array());
                } else {
                    return;
                }
            }
        }
    }
}
