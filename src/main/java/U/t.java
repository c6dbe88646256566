package U;

/**
 * BouncyCastle's ASN1ParsingException, DecoderException and EncoderException as one unchecked
 * exception (the last two have no public constructor there). The int (1 decoding, 2 encoding)
 * only told the merged classes apart.
 */
public final class t extends IllegalStateException {
    public t(String message) {
        super(message);
    }

    public t(String message, Throwable cause, int kind) {
        super(message, cause);
    }
}
