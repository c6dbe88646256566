package update;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * Callable wrapper around Thread.sleep. The argument may be any Number and is truncated to long
 * milliseconds.
 */
public final class SleepCall extends FunctionReferenceImpl implements Function1 {
   public static final SleepCall SLEEP = new SleepCall(Thread.class, "sleep", "sleep(J)V", 0);

   public SleepCall(Class owner, String name, String signature, int flags) {
      super(1, owner, name, signature, flags);
   }

   @Override
   public Object invoke(Object millis) {
      try {
         Thread.sleep(((Number)millis).longValue());
         Object unit = F.e_2.c;
         return unit;
      } catch (Throwable thrown) {
         // InterruptedException propagates as is, not wrapped, even though invoke declares no checked
         // exceptions.
         throw sneakyRethrow(thrown);
      }
   }

   // rethrows a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
