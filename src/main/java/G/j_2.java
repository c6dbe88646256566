package G;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Stands for kotlin.collections.CollectionsKt (listOf); the member hands on to the real one. */
public final class j_2 {
   private j_2() {
   }

   /** listOf(vararg): a fixed-size list over the array. */
   public static List G(Object... elements) {
      return CollectionsKt.listOf(elements);
   }
}
