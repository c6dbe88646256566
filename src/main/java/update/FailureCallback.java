/*
 * A Function0 that ends a failed update step on the given UpdateManager. It sets the state back to
 * IDLE and copies the exception's message into statusMessage. When the exception has no message,
 * it uses a fixed retry text instead, and that text depends on whether the check or the download
 * failed.
 */
package update;

import kotlin.jvm.functions.Function0;

public final class FailureCallback implements Function0 {
   // 0 reports a failed check, anything else a failed download.
   public final int $$kind;
   public final UpdateManager manager;
   public final Exception error;

   public FailureCallback(UpdateManager manager, Exception error, int kind) {
      this.$$kind = kind;
      this.manager = manager;
      this.error = error;
   }

   @Override
   public final Object invoke() {
      // Both branches do the same work, and only the fallback text for a null getMessage()
      // differs. Neither branch invokes the manager's listener.
      switch (this.$$kind) {
         case 0: {
            UpdateManager manager = this.manager;
            manager.state = UpdateState.IDLE;
            String message = this.error.getMessage();
            manager.statusMessage = message == null ? "检查失败，请重试。" : message;
            break;
         }
         default: {
            UpdateManager manager = this.manager;
            manager.state = UpdateState.IDLE;
            String message = this.error.getMessage();
            manager.statusMessage = message == null ? "下载失败，请重试。" : message;
            break;
         }
      }
      return kotlin.Unit.INSTANCE;
   }
}
