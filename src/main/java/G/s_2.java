package G;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Stands for kotlin.collections.EmptyList: the decompiled files read its INSTANCE as G.s_2.b. */
public final class s_2 {
   public static final List b = CollectionsKt.emptyList();

   private s_2() {
   }
}
