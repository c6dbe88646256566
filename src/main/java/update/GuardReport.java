/*
 * Records a model, edition, user number, enable flag and a list of GuardStep entries, and reports
 * how many steps still need attention. Equality, hashing and toString cover all five fields.
 */
package update;

import java.util.ArrayList;
import java.util.Iterator;

import P.f_2;
import kotlin.collections.SetsKt;

public final class GuardReport {
   public final String model;
   public final Edition edition;
   public final int user;
   public final boolean enable;
   /**
    * Holds GuardStep items. countPendingSteps casts each element, so an element of any other type
    * throws there.
    */
   public final ArrayList steps;

   public GuardReport(String model, Edition edition, int user, boolean enable, ArrayList steps) {
      f_2.e(edition, "edition");
      this.model = model;
      this.edition = edition;
      this.user = user;
      this.enable = enable;
      this.steps = steps;
   }

   // counts steps that are neither verified nor not applicable
   public final int countPendingSteps() {
      // An empty list returns 0 without building the status set.
      if (this.steps.isEmpty()) {
         return 0;
      } else {
         int count = 0;
         Iterator iterator = this.steps.iterator();

         int next;
         for(next = 0; iterator.hasNext(); count = next) {
            VerifyStatus state = ((GuardStep)iterator.next()).state;
            next = count;
            // A new two-element set is built for each step. Any state outside VERIFIED and NA, a
            // null state included, adds one, so VERIFIED, NA and two other states give 2.
            if (!SetsKt.setOf(new VerifyStatus[]{VerifyStatus.VERIFIED, VerifyStatus.NA}).contains(state)) {
               next = count + 1;
               // Stops the count from wrapping past Integer.MAX_VALUE into negatives.
               if (next < 0) {
                  throw new ArithmeticException("Count overflow has happened.");
               }
            }
         }

         return count;
      }
   }

   @Override
   public boolean equals(Object other) {
      // Identity returns true at once. Otherwise model and steps are compared with equals and
      // edition by reference, since it is an enum.
      if (this != other) {
         if (other instanceof GuardReport) {
            GuardReport report = (GuardReport)other;
            if (!this.model.equals(report.model) || this.edition != report.edition || this.user != report.user || this.enable != report.enable || !this.steps.equals(report.steps)) {
               return false;
            }
         } else {
            return false;
         }
      }

      return true;
   }

   @Override
   public int hashCode() {
      // Uses a 31-multiplier chain over the same five fields equals checks, so equal reports hash
      // equally.
      return (((this.model.hashCode() * 31 + this.edition.hashCode()) * 31 + Integer.hashCode(this.user)) * 31 + Boolean.hashCode(this.enable)) * 31 + this.steps.hashCode();
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder("GuardReport(model=");
      builder.append(this.model);
      builder.append(", edition=");
      builder.append(this.edition);
      builder.append(", user=");
      builder.append(this.user);
      builder.append(", enable=");
      builder.append(this.enable);
      builder.append(", steps=");
      builder.append(this.steps);
      builder.append(")");
      return builder.toString();
   }
}
