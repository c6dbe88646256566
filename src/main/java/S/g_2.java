package S;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import sequences.SequenceSource;

/** Stands for kotlin.sequences.SequencesKt: each member hands on to the real function. */
public final class g_2 {
   private g_2() {
   }

   /** filter */
   public static Sequence A(Sequence items, Function1 predicate) {
      return SequencesKt.filter(items, predicate);
   }

   /**
    * generateSequence(seed, next): seed, next(seed), ... up to the first null. The stdlib's own
    * generator class is not public; SequenceSource is the same thing.
    */
   public static Sequence B(Object seed, Function1 next) {
      return SequenceSource.from(seed, next);
   }

   /** mapNotNull */
   public static Sequence C(Sequence items, Function1 transform) {
      return SequencesKt.mapNotNull(items, transform);
   }

   /** toCollection */
   public static Collection D(Sequence items, Collection destination) {
      return SequencesKt.toCollection(items, destination);
   }

   /** toList */
   public static List E(Sequence items) {
      return SequencesKt.toList(items);
   }

   /** toSet */
   public static Set F(Sequence items) {
      return SequencesKt.toSet(items);
   }
}
