package update;

import android.widget.LinearLayout;

import app.cytebex.assistant.MainActivity;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * invoke() runs the restore with the stored target; invoke(body) builds the confirmation body.
 */
public final class RestoreConfirmSheet implements Function0, Function1 {
    public final MainActivity activity;
    public final String info;

    public RestoreConfirmSheet(MainActivity mainActivity, String target) {
        this.activity = mainActivity;
        this.info = target;
    }

    @Override
    public Object invoke() {
        this.activity.restoreFactoryLauncher(this.info);
        return F.e_2.c;
    }

    @Override
    public Object invoke(Object receiver) {
        LinearLayout linearLayout = (LinearLayout) receiver;
        P.f_2.e(linearLayout, "$this$sheet");
        String target = this.info;
        // A null target only changes the text shown; invoke() still passes null to the restore.
        if (target == null) {
            target = "待在电视系统中确认";
        }
        MainActivity mainActivity = this.activity;
        ThemedActivity.addWithTopMargin(mainActivity, linearLayout, mainActivity.buildKeyValueRow("将恢复到", target), 0, 0, 14);
        ThemedActivity.addWithTopMargin(mainActivity, linearLayout, ThemedActivity.makeTextViewDefault(mainActivity, "助手会选回原厂桌面、关闭本版 CyteBex 守护，并核对原厂桌面已显示。CyteBex 和个人数据会保留。", 13.5f, mainActivity.C_SUBTEXT, 8), 0, 8, 10);
        return F.e_2.c;
    }
}
