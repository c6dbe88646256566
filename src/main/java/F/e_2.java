package F;

import kotlin.Unit;

/**
 * Stands for kotlin.Unit: its callers read Unit.INSTANCE as F.e_2.c.
 */
public final class e_2 {
   public static final Unit c = Unit.INSTANCE;

   private e_2() {
   }
}
