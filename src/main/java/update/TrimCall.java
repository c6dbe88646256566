package update;

import kotlin.jvm.functions.Function1;

import P.e_2;

import P.f_2;

import T.i_2;

/**
 * Accepts only a String argument. Anything else fails the cast with ClassCastException.
 */
public final class TrimCall extends e_2 implements Function1 {
   public static final TrimCall TRIM = new TrimCall(i_2.class, "trim", "trim(Ljava/lang/String;)Ljava/lang/String;", 1);

   public TrimCall(Class owner, String name, String signature, int flags) {
      super(owner, name, signature, flags);
   }

   @Override
   public Object invoke(Object value) {
      String text = (String)value;
      f_2.e(text, "p0");
      return i_2.U(text).toString();
   }
}
