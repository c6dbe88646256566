package update;

import app.cytebex.assistant.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The failure sheet's "电视显示了六位配对码" button (kind 2, the only one): closes the sheet and
 * opens PAIR for the TV that failed, with the pairing port and code left to fill in.
 */
public final class OpenPairingTask implements Function0<Unit> {
    public final int kind;
    public final MainActivity activity;
    public final Endpoint endpoint;

    public OpenPairingTask(MainActivity activity, Endpoint endpoint, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.endpoint = endpoint;
    }

    @Override
    public Unit invoke() {
        activity.dismissDialog();
        if (endpoint != null) {
            activity.host = endpoint.host;
        }
        activity.pairPort = "";
        activity.pairCode = "";
        activity.goToStep(WizardStep.PAIR);
        return Unit.INSTANCE;
    }
}
