package update;

import android.content.Context;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.tls.Certificate;
import org.bouncycastle.tls.CertificateEntry;
import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.DefaultTlsClient;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.SignatureAndHashAlgorithm;
import org.bouncycastle.tls.TlsAuthentication;
import org.bouncycastle.tls.TlsClientProtocol;
import org.bouncycastle.tls.TlsContext;
import org.bouncycastle.tls.TlsCredentialedSigner;
import org.bouncycastle.tls.TlsCredentials;
import org.bouncycastle.tls.TlsServerCertificate;
import org.bouncycastle.tls.crypto.TlsCryptoParameters;
import org.bouncycastle.tls.crypto.impl.bc.BcDefaultTlsCredentialedSigner;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;

/**
 * Pairs this phone with a TV by the six-digit code the TV shows (wireless debugging, Android 11
 * and later), as adb pair does: TLS 1.3 to the pairing port; SPAKE2 on the code followed by 64
 * bytes exported from that TLS session, so only the two ends of this session agree on a key; then
 * each side's PeerInfo sealed with AES-128-GCM under it. The TV keeps the phone's ADB public key
 * from the PeerInfo and takes it on its connect port from then on. With a wrong code the TV's
 * PeerInfo does not open (AEADBadTagException). TLS is BouncyCastle's, in Java, for its
 * exporter: the same code runs on Arm and x86 phones and under Robolectric.
 */
public final class PairingClient implements Closeable {
    // Packet types; a packet is version 1, its type and a big-endian length before the payload.
    public static final int SPAKE2_MSG = 0;
    public static final int PEER_INFO = 1;

    final Context context;
    Socket socket;

    public PairingClient(Context context) {
        this.context = context;
    }

    public void apply(String host, int port, String code) throws IOException, GeneralSecurityException {
        KeyPair key = ConnectionConfig.adbKey(this.context);
        this.socket = new Socket();
        this.socket.connect(new InetSocketAddress(host, port), 10000);
        this.socket.setSoTimeout(30000);
        Tls tls = Tls.connect(this.socket.getInputStream(), this.socket.getOutputStream(), key);
        DataInputStream in = new DataInputStream(tls.protocol.getInputStream());
        DataOutputStream out = new DataOutputStream(tls.protocol.getOutputStream());
        byte[] exported = tls.exported;
        byte[] password = new byte[code.length() + exported.length];
        System.arraycopy(code.getBytes(StandardCharsets.US_ASCII), 0, password, 0, code.length());
        System.arraycopy(exported, 0, password, code.length(), exported.length);
        Spake2 spake = new Spake2(true, password);
        writePacket(out, SPAKE2_MSG, spake.message);
        byte[] secret = spake.process(readPacket(in, SPAKE2_MSG));
        // PeerInfo: type 0 (an ADB RSA key), then the key as adb_keys holds it, zero-padded.
        byte[] info = new byte[8192];
        byte[] publicKey = ConnectionConfig.adbPublicKey((RSAPublicKey) key.getPublic()).getBytes(StandardCharsets.UTF_8);
        System.arraycopy(publicKey, 0, info, 1, publicKey.length);
        writePacket(out, PEER_INFO, seal(Cipher.ENCRYPT_MODE, secret, info));
        // The TV's PeerInfo (its GUID) is not needed; that it opens shows the codes matched.
        seal(Cipher.DECRYPT_MODE, secret, readPacket(in, PEER_INFO));
    }

    @Override
    public void close() throws IOException {
        if (this.socket != null) {
            this.socket.close();
        }
    }

    /**
     * AES-128-GCM under the key HKDF-SHA256 makes from the SPAKE2 key. The nonce is each
     * direction's message count, and each side sends one message, so it is always zero.
     */
    public static byte[] seal(int mode, byte[] secret, byte[] data) throws GeneralSecurityException {
        HKDFBytesGenerator hkdf = new HKDFBytesGenerator(new SHA256Digest());
        hkdf.init(new HKDFParameters(secret, null, "adb pairing_auth aes-128-gcm key".getBytes(StandardCharsets.US_ASCII)));
        byte[] key = new byte[16];
        hkdf.generateBytes(key, 0, key.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, new byte[12]));
        return cipher.doFinal(data);
    }

    public static void writePacket(DataOutputStream out, int type, byte[] payload) throws IOException {
        out.writeByte(1);
        out.writeByte(type);
        out.writeInt(payload.length);
        out.write(payload);
        out.flush();
    }

    public static byte[] readPacket(DataInputStream in, int type) throws IOException {
        in.readUnsignedByte();
        int got = in.readUnsignedByte();
        int length = in.readInt();
        // adb's largest packet is two PeerInfos.
        if (got != type || length < 0 || length > 16384) {
            throw new IOException("unexpected pairing packet " + got);
        }
        byte[] payload = new byte[length];
        in.readFully(payload);
        return payload;
    }

    /** A self-signed X.509 certificate of key, for TLS: the TV reads only the public key in it. */
    public static byte[] certificate(KeyPair key) throws IOException {
        X500Name name = new X500Name("CN=adb");
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        V3TBSCertificateGenerator generator = new V3TBSCertificateGenerator();
        generator.setSerialNumber(new ASN1Integer(1));
        generator.setIssuer(name);
        generator.setSubject(name);
        generator.setStartDate(new Time(new Date(0L)));
        generator.setEndDate(new Time(new Date(4102444800000L)));
        generator.setSignature(algorithm);
        generator.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.getPublic().getEncoded()));
        TBSCertificate body = generator.generateTBSCertificate();
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key.getPrivate());
            signature.update(body.getEncoded(ASN1Encoding.DER));
            return new DERSequence(new ASN1Encodable[]{body, algorithm, new DERBitString(signature.sign())}).getEncoded(ASN1Encoding.DER);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** This side's certificate and RSA key for TLS 1.3 (RSA-PSS, the only RSA signing it allows). */
    public static TlsCredentialedSigner signer(TlsContext context, KeyPair key, byte[] requestContext) throws IOException {
        BcTlsCrypto crypto = (BcTlsCrypto) context.getCrypto();
        Certificate chain = new Certificate(requestContext, new CertificateEntry[]{new CertificateEntry(crypto.createCertificate(certificate(key)), null)});
        return new BcDefaultTlsCredentialedSigner(new TlsCryptoParameters(context), crypto, PrivateKeyFactory.createKey(key.getPrivate().getEncoded()), chain, SignatureAndHashAlgorithm.rsa_pss_rsae_sha256);
    }

    /**
     * The TLS 1.3 client of both TV ports, showing this phone's certificate. Any TV certificate is
     * taken, as adb does: on the pairing port the code proves the TV, and the connect port is
     * reached only after pairing.
     */
    static final class Tls extends DefaultTlsClient {
        final KeyPair key;
        TlsClientProtocol protocol;
        // adb's exporter: label "adb-label" with its NUL, no context, 64 bytes.
        byte[] exported;

        Tls(KeyPair key) {
            super(new BcTlsCrypto(new SecureRandom()));
            this.key = key;
        }

        static Tls connect(InputStream in, OutputStream out, KeyPair key) throws IOException {
            Tls tls = new Tls(key);
            tls.protocol = new TlsClientProtocol(in, out);
            tls.protocol.connect(tls);
            return tls;
        }

        @Override
        protected ProtocolVersion[] getSupportedVersions() {
            return ProtocolVersion.TLSv13.only();
        }

        @Override
        public TlsAuthentication getAuthentication() {
            return new TlsAuthentication() {
                @Override
                public void notifyServerCertificate(TlsServerCertificate certificate) {
                }

                @Override
                public TlsCredentials getClientCredentials(CertificateRequest request) throws IOException {
                    return signer(Tls.this.context, Tls.this.key, request.getCertificateRequestContext());
                }
            };
        }

        @Override
        public void notifyHandshakeComplete() throws IOException {
            super.notifyHandshakeComplete();
            // BouncyCastle drops the exporter's secret once the handshake is done.
            this.exported = this.context.exportKeyingMaterial("adb-label\0", null, 64);
        }
    }
}
