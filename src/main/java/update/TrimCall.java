/*
 * Wraps Kotlin's String trim as a one-argument function object and shares it through the single
 * TRIM instance.
 */
package update;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.FunctionReferenceImpl;

import P.f_2;
import kotlin.text.StringsKt;


public final class TrimCall extends FunctionReferenceImpl implements Function1 {
   public static final TrimCall TRIM = new TrimCall(StringsKt.class, "trim", "trim(Ljava/lang/String;)Ljava/lang/String;", 1);

   public TrimCall(Class owner, String name, String signature, int flags) {
      super(1, owner, name, signature, flags);
   }

   @Override
   public Object invoke(Object value) {
      // The argument is cast to String, so another type throws ClassCastException. '  ab ' becomes
      // 'ab'.
      String text = (String)value;
      f_2.e(text, "p0");
      return StringsKt.trim(text).toString();
   }
}
