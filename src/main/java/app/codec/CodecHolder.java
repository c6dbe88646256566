/*
 * Exposes a single shared Bouncy Castle Base64Encoder as a static constant.
 */
package app.codec;

import org.bouncycastle.util.encoders.Base64Encoder;

public abstract class CodecHolder {
   public static final Base64Encoder codec = new Base64Encoder();
}
