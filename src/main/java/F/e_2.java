package F;

import kotlin.Unit;

/**
 * Stands for kotlin.Unit: the decompiled files read Unit.INSTANCE as F.e_2.c.
 */
public final class e_2 {
   public static final Unit c = Unit.INSTANCE;

   private e_2() {
   }
}
