/*
 * A single Runnable for several posted actions, chosen by kind: resuming queued service
 * resolution, timing out a fallback wait, restoring a scroll position, downloading an update and
 * running a guarded action.
 */
package update;

import android.widget.ScrollView;

import app.collect.TaggedFunction;
import kotlin.jvm.functions.Function0;
import app.cytebex.assistant.MainActivity;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public DispatchTask(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                NsdDiscoverer discoverer = (NsdDiscoverer) target;
                ServiceRequest request = (ServiceRequest) argument;
                // The request is dropped if discovery has stopped or its ticket is no longer
                // tracked, so a late callback queues no work.
                if (discoverer.running && discoverer.serviceStates.containsState(request.ticket)) {
                    discoverer.pendingQueue.addLast(request);
                    discoverer.resolveNext();
                }
                break;
            }
            case 1: {
                NsdDiscoverer discoverer = (NsdDiscoverer) target;
                ResultHolder holder = (ResultHolder) argument;
                // Acts only while this holder is still the pending one, so a timeout that fires
                // after something else replaced it does nothing. Otherwise the waiter is released
                // with a null endpoint.
                if (discoverer.pendingResult == holder) {
                    discoverer.pendingResult = null;
                    holder.result = null;
                    holder.latch.countDown();
                }
                break;
            }
            case 2: {
                ScrollView scrollView = (ScrollView) target;
                TvSetupController controller = ((MainActivity) argument).session;
                if (controller != null) {
                    scrollView.scrollTo(0, controller.retryCount);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                }
                break;
            }
            case 3: {
                UpdateManager manager = (UpdateManager) target;
                AssistantRelease release = (AssistantRelease) argument;
                try {
                    // The download runs on whatever thread runs this task. Only its outcome, the
                    // file or the exception, is posted to the main thread.
                    File file = manager.store.download(release, new TaggedFunction(10, manager));
                    manager.postToMain(new ProgressTask(manager, file, 14));
                } catch (Exception exception) {
                    manager.postToMain(new FailureCallback(manager, exception, 1));
                }
                break;
            }
            default: {
                UpdateManager manager = (UpdateManager) target;
                Function0 action = (Function0) argument;
                // Skipped entirely while the manager is pending. Otherwise the action runs first
                // and the listener, if set, runs after it.
                if (!manager.pending) {
                    action.invoke();
                    Function0 runner = manager.listener;
                    if (runner != null) {
                        runner.invoke();
                    }
                }
                break;
            }
        }
    }
}
