/*
 * Builds the body of a guard step's status sheet: a status row, the step's detail text and, when
 * note is set, the install item's hint in a neutral tone.
 */
package update;

import android.widget.LinearLayout;

import app.cytebex.assistant.MainActivity;
import kotlin.jvm.functions.Function1;

public final class VerifyStatusSheet implements Function1 {
    public final MainActivity activity;
    public final GuardStep info;
    public final GuardReport action;
    /**
     * The install item is read only when this is true.
     */
    public final boolean note;
    public final InstallItem state;

    public VerifyStatusSheet(MainActivity mainActivity, GuardStep guardStep, GuardReport guardAction, boolean note, InstallItem installItem) {
        this.activity = mainActivity;
        this.info = guardStep;
        this.action = guardAction;
        this.note = note;
        this.state = installItem;
    }

    @Override
    public final Object invoke(Object receiver) {
        LinearLayout linearLayout = (LinearLayout) receiver;
        P.f_2.e(linearLayout, "$this$sheet");
        boolean enable = this.action.enable;
        GuardStep guardStep = this.info;
        VerifyStatus verifyStatus = guardStep.state;
        String label = verifyStatus.label;
        // When the report's enable flag is false, FAILED and VERIFIED show their own removal
        // labels, and every other status keeps its enum label.
        if (!enable) {
            if (verifyStatus == VerifyStatus.FAILED) {
                label = "解除失败";
            } else if (verifyStatus == VerifyStatus.VERIFIED) {
                label = "已核实解除";
            }
        }
        ThemedActivity themedActivity = this.activity;
        ThemedActivity.addWithTopMargin(themedActivity, linearLayout, themedActivity.buildKeyValueRow("处理状态", label), 0, 0, 14);
        ThemedActivity.addWithTopMargin(themedActivity, linearLayout, ThemedActivity.makeTextViewDefault(themedActivity, guardStep.detail, 13.5f, themedActivity.C_SUBTEXT, 8), 0, 8, 10);
        if (this.note) {
            ThemedActivity.addWithTopMargin(themedActivity, linearLayout, themedActivity.toneTextView(this.state.hint, ColorTheme.NEUTRAL), 0, 8, 10);
        }
        return F.e_2.c;
    }
}
