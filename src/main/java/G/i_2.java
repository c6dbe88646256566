package G;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/**
 * Stands for kotlin.collections.CollectionsKt (its _Collections part): each member hands on to the
 * real function. R8 named the used functions in alphabetical order (I distinct ... U toSet), which
 * is what tells K (firstOrNull) from O and P (singleOrNull).
 */
public final class i_2 {
   private i_2() {
   }

   /** distinct */
   public static List I(Iterable items) {
      return CollectionsKt.distinct(items);
   }

   /** first(List); throws on an empty list. */
   public static Object J(List items) {
      return CollectionsKt.first(items);
   }

   /** firstOrNull(Iterable) */
   public static Object K(Iterable items) {
      return CollectionsKt.firstOrNull(items);
   }

   /**
    * joinToString(separator, transform). R8 dropped the defaulted arguments: the mask says which
    * were given (62: separator only; 30: separator and transform), so a null transform is the
    * default one.
    */
   public static String L(Iterable items, CharSequence separator, Function1 transform, int mask) {
      return CollectionsKt.joinToString(items, separator, "", "", -1, "...", (mask & 32) != 0 ? null : transform);
   }

   /** plus(Collection, Iterable) */
   public static List M(Collection items, Iterable more) {
      return CollectionsKt.plus(items, more);
   }

   /** singleOrNull(Iterable): null when empty or when more than one. */
   public static Object O(Iterable items) {
      return CollectionsKt.singleOrNull(items);
   }

   /** singleOrNull(List): null when empty or when more than one. */
   public static Object P(List items) {
      return CollectionsKt.singleOrNull(items);
   }

   /** sortedWith */
   public static List Q(Iterable items, Comparator comparator) {
      return CollectionsKt.sortedWith(items, comparator);
   }

   /** toList(Iterable) */
   public static List S(Iterable items) {
      return CollectionsKt.toList(items);
   }

   /** toMutableList(Collection), which is always an ArrayList; the callers keep it as one. */
   public static ArrayList T(Collection items) {
      return (ArrayList) CollectionsKt.toMutableList(items);
   }

   /** toSet(Iterable) */
   public static Set U(Iterable items) {
      return CollectionsKt.toSet(items);
   }
}
