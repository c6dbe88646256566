/*
 * Fills an install confirmation sheet once it is handed the sheet's LinearLayout. It adds rows for
 * the package title, the source channel and the mode applied after install, then the package
 * identity block, and then a hint whose wording depends on the setup mode. All values are captured
 * in the constructor, so the callback can be created before the sheet layout exists and run later.
 */
package update;

import android.widget.LinearLayout;

import app.cytebex.assistant.MainActivity;
import kotlin.jvm.functions.Function1;

public final class ApkInstallSheet implements Function1 {
    public final MainActivity activity;
    public final ApkIdentity identity;
    public final Edition session;
    public final SetupMode source;
    public final String channel;
    public final String version;

    public ApkInstallSheet(MainActivity activity, String version, Edition session, String channel, SetupMode source, ApkIdentity identity) {
        this.activity = activity;
        this.version = version;
        this.session = session;
        this.channel = channel;
        this.source = source;
        this.identity = identity;
    }

    @Override
    public final Object invoke(Object obj) {
        LinearLayout linearLayout = (LinearLayout) obj;
        P.f_2.e(linearLayout, "$this$sheet");
        String editionLabel = session.label;
        // For example, version "2.1" with edition label "Lite" gives "CyteBex 2.1 Lite".
        String title = "CyteBex " + this.version + " " + editionLabel;
        MainActivity mainActivityFacade = this.activity;
        // Rows go in top to bottom in call order. Only this first row passes 0 in the slot where
        // the later rows pass 7.
        ThemedActivity.addWithTopMargin(mainActivityFacade, linearLayout, mainActivityFacade.buildKeyValueRow("安装包", title), 0, 0, 14);
        ThemedActivity.addWithTopMargin(mainActivityFacade, linearLayout, mainActivityFacade.buildKeyValueRow("来源", this.channel), 0, 7, 10);
        String modeLabel = this.source.label;
        ThemedActivity.addWithTopMargin(mainActivityFacade, linearLayout, mainActivityFacade.buildKeyValueRow("安装后", modeLabel), 0, 7, 10);
        // The identity block comes after the three key-value rows and before the hint, so the hint
        // is always the last child added.
        mainActivityFacade.addApkIdentity(linearLayout, this.identity);
        // Only SetupMode.DEFAULT gets the hint about confirming CyteBex with the remote. Every
        // other mode gets the hint about returning to the device page.
        String hint = this.source == SetupMode.DEFAULT ? "若电视要求确认，请用遥控器选择 CyteBex。" : "安装成功后，可回到设备页继续设置。";
        ThemedActivity.addWithTopMargin(mainActivityFacade, linearLayout, ThemedActivity.makeTextViewDefault(mainActivityFacade, hint, 13.5f, mainActivityFacade.C_SUBTEXT, 8), 0, 8, 10);
        return F.e_2.c;
    }
}
