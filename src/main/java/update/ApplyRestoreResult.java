/*
 * Applies the result of a desktop action to the controller once it is back on the main thread. It
 * copies the reread screen state, the loading flag, the message, the next wizard step and an
 * optional recommendation into TvSetupController fields. RestoreHomeTask builds it with the state
 * holder it filled and posts it through postToMain.
 */
package update;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import kotlin.Pair;
import kotlin.Unit;

public final class ApplyRestoreResult implements Function0 {
    public final TvSetupController session;
    /**
     * The holder is filled by the device reread after the action, and its element stays null when
     * that reread threw.
     */
    public final Ref.ObjectRef state;
    /**
     * This is false when the reread after the action failed. It does not reflect the action
     * itself, because action failures never get this far.
     */
    public final boolean succeeded;
    public final String message;
    public final String action;
    public final Edition current;

    public ApplyRestoreResult(TvSetupController session, Ref.ObjectRef state, boolean succeeded, String message, String action, Edition current) {
        this.session = session;
        this.state = state;
        this.succeeded = succeeded;
        this.message = message;
        this.action = action;
        this.current = current;
    }

    @Override
    public final Object invoke() {
        Ref.ObjectRef holder = state;
        ScreenState screen = (ScreenState) holder.element;
        TvSetupController controller = session;
        controller.state = screen;
        boolean ok = succeeded;
        // Loading is cleared only when the reread succeeded.
        controller.loading = !ok;
        String text = message;
        // When the reread failed, the message gets a suffix asking the user to reconnect and
        // recheck the current state.
        controller.lastError = ok ? text : text + "。连接中断，请重新连接以复核当前状态";
        // Only a successful restore action stays on the RESTORE step. Every other case returns to
        // DASH.
        controller.currentScreen = action.equals("恢复原厂桌面") && ok ? WizardStep.RESTORE : WizardStep.DASH;
        boolean isRestore = action.equals("恢复原厂桌面");
        Pair recommendation = null;
        Object tvId = null;
        // A (tvId, edition) pair is built only when the restore succeeded and the message contains
        // the restored marker text.
        if (isRestore && StringsKt.contains(text, "原厂桌面已恢复", false) && ok) {
            ScreenState loaded = (ScreenState) holder.element;
            if (loaded != null) {
                tvId = loaded.tvId;
            }
            recommendation = new Pair(tvId, current);
            tvId = recommendation;
        }
        // Every other case writes null, clearing any earlier recommendation.
        controller.recommendation = recommendation;
        return Unit.INSTANCE;
    }
}
