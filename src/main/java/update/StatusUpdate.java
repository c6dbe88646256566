/*
 * Applies one change to a TvSetupController when invoked. Mode 0 records an error and stops
 * loading. Mode 1 records the error with a disconnection notice, turns loading on, clears state
 * and returns to the DASH step. Any other mode only sets the progress text.
 */
package update;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;

public final class StatusUpdate implements Function0 {
    public final int mode;
    public final TvSetupController state;
    public final String text;

    public StatusUpdate(TvSetupController state, String text, int i) {
        this.mode = i;
        this.state = state;
        this.text = text;
    }

    @Override // Function0
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                this.state.lastError = this.text;
                this.state.loading = false;
                break;
            case 1:
                // The appended text tells the user that the connection was interrupted and must be
                // re-established to continue setup.
                this.state.lastError = this.text + "。连接已中断，请重新连接以继续配置";
                this.state.loading = true;
                this.state.state = null;
                this.state.currentScreen = WizardStep.DASH;
                break;
            default:
                this.state.progressText = this.text;
                break;
        }
        return Unit.INSTANCE;
    }
}
