package app.codec;

/**
 * BouncyCastle's ASN1ParsingException, DecoderException and EncoderException as one unchecked
 * exception (the last two have no public constructor there). The int (1 decoding, 2 encoding)
 * only told the merged classes apart.
 */
public final class CodecException extends IllegalStateException {
    public CodecException(String message) {
        super(message);
    }

    public CodecException(String message, Throwable cause, int kind) {
        super(message, cause);
    }
}
