package app.codec;

import org.bouncycastle.util.encoders.DecoderException;
import org.bouncycastle.util.encoders.Hex;

/**
 * BouncyCastle's HexEncoder. HexCodec fills its tables itself (a = encoding, b = decoding);
 * a(offset, length, text) is the strict decode, package-private in HexEncoder, so it goes through
 * Hex, which builds the same tables.
 */
public final class HexEncoder {
    public byte[] a;
    public byte[] b;

    public byte[] a(int offset, int length, String text) throws Exception {
        try {
            return Hex.decodeStrict(text, offset, length);
        } catch (DecoderException e) {
            // Hex wraps the encoder's exception in its own message; HexCodec adds that message itself.
            throw (Exception) e.getCause();
        }
    }
}
