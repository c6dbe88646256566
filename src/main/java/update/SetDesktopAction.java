/*
 * Pairs a sheet body and a confirm action for making a CyteBex edition the TV's default desktop.
 * invoke(Object) fills the sheet with a target row naming the edition and a muted note about
 * confirming with the remote. invoke() stores the edition on the session, clears its error and
 * loading flags and redraws.
 */
package update;

import android.widget.LinearLayout;

import app.cytebex.assistant.MainActivity;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

// Sets CyteBex as the device's default desktop.
public final class SetDesktopAction implements Function0, Function1 {
    public final MainActivity activity;
    public final Edition edition;

    public SetDesktopAction(final MainActivity activity, final Edition edition) {
        this.activity = activity;
        this.edition = edition;
    }

    @Override
    public Object invoke(final Object o) {
        final LinearLayout linearLayout = (LinearLayout) o;
        P.f_2.e(linearLayout, "$this$sheet");
        // Label Pro gives the target "CyteBex Pro".
        final String target = "CyteBex ".concat(this.edition.label);
        final MainActivity activity = this.activity;
        ThemedActivity.addWithTopMargin(activity, linearLayout, activity.buildKeyValueRow("目标桌面", target), 0, 0, 14);
        final int mutedTextColor = activity.C_SUBTEXT;
        ThemedActivity.addWithTopMargin(activity, linearLayout, ThemedActivity.makeTextViewDefault(activity, "将这台电视的系统默认桌面设为 CyteBex。若电视要求确认，请用遥控器完成。", 13.5f, mutedTextColor, 8), 0, 8, 10);
        return F.e_2.c;
    }

    @Override
    public Object invoke() {
        final MainActivity activity = this.activity;
        final TvSetupController session = activity.session;
        if (session != null) {
            session.setEdition(this.edition);
            // The session is read again after setEdition, and a null at either read ends in a
            // throw.
            final TvSetupController session2 = activity.session;
            if (session2 != null) {
                session2.lastError = null;
                session2.loading = false;
                activity.updateUi();
                return F.e_2.c;
            }
            P.f_2.g("session");
            throw null;
        }
        P.f_2.g("session");
        throw null;
    }
}
