/*
 * Describes a sheet button by its label, a ButtonStyle and a Function0 to run, with value equality
 * over all three. A second constructor builds an action from bit flags.
 */
package update;

import kotlin.jvm.functions.Function0;

import P.f_2;

import app.io.ResultMapper;

public final class SheetAction {
   public final String text;
   public final ButtonStyle style;
   public final Function0 perform;

   public SheetAction(String text, ButtonStyle style, Function0 perform) {
      f_2.e(style, "style");
      f_2.e(perform, "perform");
      this.text = text;
      this.style = style;
      this.perform = perform;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof SheetAction)) {
         return false;
      } else {
         SheetAction action = (SheetAction)other;
         if (!f_2.a(this.text, action.text)) {
            return false;
         } else if (this.style != action.style) {
            return false;
         } else {
            return f_2.a(this.perform, action.perform);
         }
      }
   }

   @Override
   public int hashCode() {
      // Hashes text before style, the same order in which equals checks them.
      return (this.style.hashCode() + this.text.hashCode() * 31) * 31 + this.perform.hashCode();
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder("SheetAction(text=");
      builder.append(this.text);
      builder.append(", style=");
      builder.append(this.style);
      builder.append(", perform=");
      builder.append(this.perform);
      builder.append(")");
      return builder.toString();
   }

   // flag 2 selects the primary style, flag 4 the default action
   public SheetAction(int flags, Function0 perform, String text) {
      // Example: flags 6 gives PRIMARY and a new ResultMapper(16), while flags 0 gives SECONDARY
      // and the given perform. Whenever bit 4 is set, the passed perform is discarded.
      this(text, (flags & 2) != 0 ? ButtonStyle.PRIMARY : ButtonStyle.SECONDARY, (flags & 4) != 0 ? new ResultMapper(16) : perform);
   }
}
