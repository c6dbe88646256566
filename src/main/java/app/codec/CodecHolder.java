package app.codec;

import E.o_2;

/**
 * Holds one shared codec instance, created once when the class loads.
 */
public abstract class CodecHolder {
   public static final o_2 codec = new o_2();
}
