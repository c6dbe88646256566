package sequences;

import java.util.Iterator;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

/**
 * Stands for kotlin.sequences.GeneratorSequence, which the stdlib does not make public: the
 * sequence of generateSequence. start() gives the first item and next(item) the one after it; a
 * null ends the sequence. Its iterator is IndexedCollection.
 */
public final class SequenceSource implements Sequence {
   public final Function0 first;
   public final Function1 following;

   public SequenceSource(Function0 first, Function1 following) {
      this.first = first;
      this.following = following;
   }

   /** generateSequence(seed, next): a null seed gives an empty sequence. */
   public static SequenceSource from(final Object seed, Function1 next) {
      return new SequenceSource(new Function0() {
         @Override
         public Object invoke() {
            return seed;
         }
      }, next);
   }

   public final Object start() {
      return this.first.invoke();
   }

   public final Object next(Object item) {
      return this.following.invoke(item);
   }

   @Override
   public final Iterator iterator() {
      return new IndexedCollection(this);
   }
}
