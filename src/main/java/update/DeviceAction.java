/*
 * Wraps one MainActivity action on a discovered endpoint as a no-argument callback, with mode
 * choosing the action: 0 closes the dialog and starts pairing, 1 makes the endpoint the selection
 * and refreshes the UI, 2 connects, and any other value connects only when the endpoint is
 * non-null.
 */
package update;

import app.cytebex.assistant.MainActivity;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;

public final class DeviceAction implements Function0 {
    public final int mode;
    public final MainActivity activity;
    public final NearbyEndpoint device;

    public DeviceAction(MainActivity mainActivity, NearbyEndpoint resolvedService, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.device = resolvedService;
    }

    /**
     * Fixes mode 3, which falls to the default branch, the only branch that skips a null endpoint.
     */
    public DeviceAction(NearbyEndpoint resolvedService, MainActivity mainActivity) {
        this.mode = 3;
        this.device = resolvedService;
        this.activity = mainActivity;
    }

    @Override // Function0
    public final Object invoke() {
        MainActivity mainActivity = this.activity;
        NearbyEndpoint resolvedService = this.device;
        switch (this.mode) {
            case 0:
                mainActivity.dismissDialog();
                mainActivity.startPairing(resolvedService);
                break;
            case 1:
                mainActivity.selected = resolvedService;
                mainActivity.updateUi();
                break;
            case 2:
                mainActivity.connectDevice(resolvedService);
                break;
            default:
                if (resolvedService != null) {
                    mainActivity.connectDevice(resolvedService);
                }
                break;
        }
        return Unit.INSTANCE;
    }
}
