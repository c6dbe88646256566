package P;

import kotlin.jvm.internal.Intrinsics;

/**
 * Stands for kotlin.jvm.internal.Intrinsics under the letter names its callers use;
 * each member hands on to the real one.
 */
public final class f_2 {
   private f_2() {
   }

   public static boolean a(Object first, Object second) {
      return Intrinsics.areEqual(first, second);
   }

   public static void b(Object value) {
      Intrinsics.checkNotNull(value);
   }

   public static void d(Object value, String expression) {
      Intrinsics.checkNotNullExpressionValue(value, expression);
   }

   public static void e(Object value, String paramName) {
      Intrinsics.checkNotNullParameter(value, paramName);
   }

   // Always throws; callers follow it with `throw null;`.
   public static void g(String propertyName) {
      Intrinsics.throwUninitializedPropertyAccessException(propertyName);
   }
}
