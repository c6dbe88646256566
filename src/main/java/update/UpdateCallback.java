/*
 * A Function0 that runs one update action on an AssistantUpdateActivity. Kinds 0 and 2 start an
 * update check, kind 1 starts a download, and any other kind asks the activity to install. The
 * manager is read from the activity's job field each time invoke runs, so the activity must set
 * job before a check or download callback fires.
 */
package update;

import app.cytebex.assistant.AssistantUpdateActivity;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;

public final class UpdateCallback implements Function0 {
   // Selects which update action runs.
   public final int $$kind;
   public final AssistantUpdateActivity activity;

   public UpdateCallback(AssistantUpdateActivity activity, int kind) {
      this.$$kind = kind;
      this.activity = activity;
   }

   @Override
   public final Object invoke() {
      int kind = this.$$kind;
      AssistantUpdateActivity activity = this.activity;
      switch (kind) {
         case 0: {
            UpdateManager job = activity.job;
            // A null job raises Kotlin's uninitialized-property exception naming "job". The call
            // before throw null always throws, so throw null is never reached.
            if (job == null) {
               Intrinsics.throwUninitializedPropertyAccessException("job");
               throw null;
            }
            job.checkForUpdate();
            break;
         }
         case 1: {
            UpdateManager job = activity.job;
            if (job == null) {
               Intrinsics.throwUninitializedPropertyAccessException("job");
               throw null;
            }
            job.downloadUpdate();
            break;
         }
         case 2: {
            UpdateManager job = activity.job;
            if (job == null) {
               Intrinsics.throwUninitializedPropertyAccessException("job");
               throw null;
            }
            job.checkForUpdate();
            break;
         }
         default: {
            activity.installUpdate();
            break;
         }
      }
      return Unit.INSTANCE;
   }
}
