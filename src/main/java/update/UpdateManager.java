/*
 * Holds the state of one update check-and-download cycle and runs its slow work on a single
 * background thread. checkForUpdate and downloadUpdate first set state and statusMessage. They
 * then notify the optional listener on the calling thread and queue a task on the executor.
 * postToMain sends work back through a Handler on the main looper. Because the executor has one
 * thread, queued tasks run one after another.
 */
package update;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.cytebex.assistant.AssistantUpdateActivity;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import kotlin.jvm.functions.Function0;

public final class UpdateManager {
   public final UpdateManager2 store;
   public final ExecutorService executor;
   public final Handler handler;
   public AssistantRelease info;
   public File apkFile;
   public UpdateState state;
   public String statusMessage;
   public Function0 listener;
   public boolean pending;

   public UpdateManager(AssistantUpdateActivity context) {
      Context appContext = context.getApplicationContext();
      this.store = new UpdateManager2(appContext);
      this.executor = Executors.newSingleThreadExecutor();
      Looper mainLooper = Looper.getMainLooper();
      this.handler = new Handler(mainLooper);
      this.state = UpdateState.IDLE;
      this.statusMessage = "";
   }

   public final void checkForUpdate() {
      this.state = UpdateState.CHECKING;
      this.statusMessage = "正在检查手机助手版本…";
      // Clearing info and apkFile first makes isUpdateAvailable report false, so downloadUpdate
      // does nothing until info is set again.
      this.info = null;
      this.apkFile = null;
      Function0 currentListener = this.listener;
      if (currentListener != null) {
         currentListener.invoke();
      }

      this.executor.execute((Runnable)(new exec.TaskRunnable(2, this)));
   }

   public final void execute() {
      checkForUpdate();
   }

   public final boolean isUpdateAvailable() {
      AssistantRelease release = this.info;
      // A release counts only if its code is above 18 and its minSdk is at most the device's SDK
      // level. For example, code 19 with minSdk 26 passes on SDK 30, while code 18 never passes.
      return release != null
         && release.code > 18L
         && release.minSdk <= Build.VERSION.SDK_INT;
   }

   public final void postToMain(Function0 task) {
      this.handler.post(new DispatchTask(this, task, 4));
   }

   public final void downloadUpdate() {
      AssistantRelease release = this.info;
      // Requiring IDLE means a call made during CHECKING or DOWNLOADING is ignored.
      if (release != null && this.isUpdateAvailable() && this.state == UpdateState.IDLE) {
         this.state = UpdateState.DOWNLOADING;
         this.statusMessage = "正在准备手机助手安装包…";
         Function0 currentListener = this.listener;
         if (currentListener != null) {
            currentListener.invoke();
         }

         this.executor.execute((Runnable)(new DispatchTask(this, release, 3)));
      }
   }
}
