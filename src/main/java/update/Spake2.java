package update;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.bouncycastle.util.encoders.Hex;

/**
 * SPAKE2 over Ed25519 as BoringSSL does it (SPAKE2_generate_msg / SPAKE2_process_msg), which adb
 * pairing uses: the client is alice and the server bob, named "adb pair client\0" and "adb pair
 * server\0". Both sides get the same 64-byte key only when they used the same password. Points
 * are affine (x, y) on -x^2 + y^2 = 1 + d x^2 y^2; scalars are multiplied in full, never reduced,
 * since M and N are hashed points that may carry a small-order part.
 */
public final class Spake2 {
    static final BigInteger P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
    static final BigInteger D = BigInteger.valueOf(-121665).multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P);
    static final BigInteger SQRT_M1 = BigInteger.valueOf(2).modPow(P.subtract(BigInteger.ONE).shiftRight(2), P);
    static final BigInteger ORDER = BigInteger.ONE.shiftLeft(252).add(new BigInteger("27742317777372353535851937790883648493"));
    static final BigInteger[] BASE = decode(Hex.decode("5866666666666666666666666666666666666666666666666666666666666666"));
    // BoringSSL's points: the first SHA-256 chain value (from "edwards25519 point generation seed
    // (M)" / "(N)") that decodes as a point.
    static final BigInteger[] M = decode(Hex.decode("5ada7e4bf6ddd9adb6626d32131c6b5c51a1e347a3478f53cfcf441b88eed12e"));
    static final BigInteger[] N = decode(Hex.decode("10e3df0ae37d8e7a99b5fe74b44672103dbddcbd06af680d71329a11693bc778"));

    final boolean alice;
    final BigInteger privateKey;
    final BigInteger passwordScalar;
    final byte[] passwordHash;
    /** The 32 bytes to send to the other side. */
    public final byte[] message;

    public Spake2(boolean alice, byte[] password) throws GeneralSecurityException {
        this.alice = alice;
        byte[] random = new byte[64];
        new SecureRandom().nextBytes(random);
        // A multiple of eight, so the peer's point loses any small-order part.
        this.privateKey = littleEndian(random).mod(ORDER).shiftLeft(3);
        this.passwordHash = MessageDigest.getInstance("SHA-512").digest(password);
        // BoringSSL adds l, 2l and 4l as the low bits ask, making the scalar a multiple of eight.
        BigInteger scalar = littleEndian(this.passwordHash).mod(ORDER);
        for (int bit = 0; bit < 3; bit++) {
            if (scalar.testBit(bit)) {
                scalar = scalar.add(ORDER.shiftLeft(bit));
            }
        }
        this.passwordScalar = scalar;
        this.message = encode(add(multiply(this.privateKey, BASE), multiply(scalar, alice ? M : N)));
    }

    /**
     * The shared key from the other side's message. A wrong password does not fail here: the keys
     * differ, and the first message sealed with them does not open.
     */
    public byte[] process(byte[] theirMessage) throws GeneralSecurityException {
        BigInteger[] mask = multiply(this.passwordScalar, this.alice ? N : M);
        BigInteger[] unmasked = add(decode(theirMessage), new BigInteger[]{P.subtract(mask[0]).mod(P), mask[1]});
        byte[] shared = encode(multiply(this.privateKey, unmasked));
        byte[] client = "adb pair client\0".getBytes(StandardCharsets.US_ASCII);
        byte[] server = "adb pair server\0".getBytes(StandardCharsets.US_ASCII);
        MessageDigest sha = MessageDigest.getInstance("SHA-512");
        // alice's name and message come first on both sides; each part after its 64-bit length.
        byte[][] parts = {client, server, this.alice ? this.message : theirMessage, this.alice ? theirMessage : this.message, shared, this.passwordHash};
        for (byte[] part : parts) {
            sha.update(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(part.length).array());
            sha.update(part);
        }
        return sha.digest();
    }

    static BigInteger[] add(BigInteger[] a, BigInteger[] b) {
        BigInteger t = D.multiply(a[0]).multiply(b[0]).multiply(a[1]).multiply(b[1]).mod(P);
        BigInteger x = a[0].multiply(b[1]).add(a[1].multiply(b[0])).multiply(BigInteger.ONE.add(t).modInverse(P));
        BigInteger y = a[1].multiply(b[1]).add(a[0].multiply(b[0])).multiply(BigInteger.ONE.subtract(t).modInverse(P));
        return new BigInteger[]{x.mod(P), y.mod(P)};
    }

    static BigInteger[] multiply(BigInteger k, BigInteger[] point) {
        BigInteger[] result = {BigInteger.ZERO, BigInteger.ONE};
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            result = add(result, result);
            if (k.testBit(i)) {
                result = add(result, point);
            }
        }
        return result;
    }

    /** y in little-endian, the top bit holding x's lowest. */
    static byte[] encode(BigInteger[] point) {
        byte[] out = new byte[32];
        byte[] y = point[1].toByteArray();
        for (int i = 0; i < 32 && i < y.length; i++) {
            out[i] = y[y.length - 1 - i];
        }
        out[31] |= point[0].testBit(0) ? 0x80 : 0;
        return out;
    }

    static BigInteger[] decode(byte[] encoded) {
        BigInteger y = littleEndian(encoded).clearBit(255);
        BigInteger squared = y.multiply(y);
        BigInteger xx = squared.subtract(BigInteger.ONE).multiply(D.multiply(squared).add(BigInteger.ONE).modInverse(P)).mod(P);
        BigInteger x = xx.modPow(P.add(BigInteger.valueOf(3)).shiftRight(3), P);
        if (!x.multiply(x).subtract(xx).mod(P).equals(BigInteger.ZERO)) {
            x = x.multiply(SQRT_M1).mod(P);
        }
        if (!x.multiply(x).subtract(xx).mod(P).equals(BigInteger.ZERO)) {
            throw new IllegalArgumentException("not a point on Ed25519");
        }
        if (x.testBit(0) != ((encoded[31] & 0x80) != 0)) {
            x = P.subtract(x).mod(P);
        }
        return new BigInteger[]{x, y};
    }

    static BigInteger littleEndian(byte[] bytes) {
        byte[] bigEndian = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            bigEndian[i] = bytes[bytes.length - 1 - i];
        }
        return new BigInteger(1, bigEndian);
    }
}
