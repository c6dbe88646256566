package G;

import kotlin.collections.CollectionsKt;

/** Stands for kotlin.collections.CollectionsKt (its Iterables part); hands on to the real one. */
public final class k_2 {
   private k_2() {
   }

   /**
    * collectionSizeOrDefault(10): the size of a collection, else 10. The callers use it as the
    * capacity of the ArrayList that map {} fills.
    */
   public static int H(Iterable items) {
      return CollectionsKt.collectionSizeOrDefault(items, 10);
   }
}
