package update;

import app.cytebex.assistant.MainActivity;

import callback.Action;
import core.Unit;

/**
 * The mode picks what happens to the device. The two-argument constructor fixes it at 3.
 */
public final class ActivityAction2 implements Action {
    public final int mode;
    public final MainActivity activity;
    public final ResolvedService device;

    public ActivityAction2(MainActivity mainActivity, ResolvedService resolvedService, int i) {
        this.mode = i;
        this.activity = mainActivity;
        this.device = resolvedService;
    }

    public ActivityAction2(ResolvedService resolvedService, MainActivity mainActivity) {
        this.mode = 3;
        this.device = resolvedService;
        this.activity = mainActivity;
    }

    @Override // callback.Action
    public final Object execute() {
        MainActivity mainActivity = this.activity;
        ResolvedService resolvedService = this.device;
        switch (this.mode) {
            case 0:
                int i = MainActivity.sheetId;
                // The current sheet is closed before pairing starts.
                mainActivity.dismissSheet();
                mainActivity.startPairing(resolvedService);
                break;
            case 1:
                // This only changes the selection and redraws. Nothing connects.
                mainActivity.selected = resolvedService;
                mainActivity.refreshScreen();
                break;
            case 2:
                int i2 = MainActivity.sheetId;
                // This connects without a null check, unlike the default branch.
                mainActivity.connectDevice(resolvedService);
                break;
            default:
                int i3 = MainActivity.sheetId;
                // With no device, nothing happens.
                if (resolvedService != null) {
                    mainActivity.connectDevice(resolvedService);
                }
                break;
        }
        return Unit.value;
    }
}
