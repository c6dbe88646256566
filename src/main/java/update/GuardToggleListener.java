/*
 * Click handler that unchecks the guard switch and then asks MainActivity to disable the guard,
 * passing null for the three trailing arguments.
 */
package update;

import android.view.View;
import android.widget.Switch;

import app.cytebex.assistant.MainActivity;

public final class GuardToggleListener implements View.OnClickListener {
    public final Switch toggle;
    public final MainActivity activity;

    public GuardToggleListener(Switch toggle, MainActivity activity) {
        this.toggle = toggle;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // The switch is unchecked before the disable call, whatever its previous state.
        toggle.setChecked(false);
        activity.setGuardEnabled(false, null, null, null);
    }
}
