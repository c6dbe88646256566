package G;

import java.util.List;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.SetsKt;

/** Stands for kotlin.collections.ArraysKt and SetsKt, which R8 merged; hands on to the real ones. */
public final class h_2 {
   private h_2() {
   }

   /** ArraysKt.toList(array) */
   public static List C(Object[] elements) {
      return ArraysKt.toList(elements);
   }

   /** SetsKt.setOf(vararg): insertion order kept, duplicates dropped. */
   public static Set D(Object... elements) {
      return SetsKt.setOf(elements);
   }
}
