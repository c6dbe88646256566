package E;

import org.bouncycastle.util.encoders.Base64Encoder;

/** BouncyCastle's Base64Encoder, the codec CodecHolder keeps as BouncyCastle's Base64 does. */
public final class o_2 extends Base64Encoder {
}
