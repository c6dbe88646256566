/*
 * Shares one items list between a dialog opener and two sheet builders. The no-argument invoke
 * reads items as strings, closes the current dialog, and opens one titled with the first entry and
 * showing the second as its text. That dialog has a button back to MainActivity.credits, and its
 * body is built by a new LicenseSheet in mode 0. With mode 0, the one-argument invoke fills that
 * body from the same strings. With any other mode, it treats items as NearbyEndpoints and lists
 * them, and each row starts pairing when clicked.
 */
package update;

import android.widget.LinearLayout;
import android.widget.TextView;

import app.cytebex.assistant.MainActivity;
import app.security2.SecurityUtils;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class LicenseSheet implements Function1, Function0 {
    // 0: license details sheet; otherwise the device type list sheet
    public final int mode;
    public final MainActivity activity;
    public final List items;

    public LicenseSheet(MainActivity mainActivity, List list, int i) {
        this.mode = i;
        this.activity = mainActivity;
        this.items = list;
    }

    @Override // Function0
    public Object invoke() {
        MainActivity activity = this.activity;
        activity.dismissDialog();
        List parts = this.items;
        // items needs at least two entries here; first and get(1) both fail on a shorter list.
        String title = (String) CollectionsKt.first(parts);
        String license = (String) parts.get(1);
        // The resulting callback calls MainActivity.credits, and the button built from it returns
        // the user to the credits view.
        ActionRunner credits = new ActionRunner(0, activity, MainActivity.class, "credits", "credits()V", 0, 0, 5);
        ThemedActivity.showDialogDefault(activity, title, license, 0, null, SecurityUtils.singletonListOf(new SheetAction("返回开源说明", ButtonStyle.SECONDARY, credits)), new LicenseSheet(activity, parts, 0), 44);
        return Unit.INSTANCE;
    }

    @Override // Function1
    public Object invoke(Object obj) {
        List list = this.items;
        LinearLayout linearLayout = (LinearLayout) obj;
        switch (this.mode) {
            case 0: {
                Intrinsics.checkNotNullParameter(linearLayout, "$this$sheet");
                // The header is a license label followed by the second entry, so for entries
                // [title, name, text] it reads "许可 · name".
                String header = "许可 · " + list.get(1);
                MainActivity mainActivity = this.activity;
                ColorTheme tone = ColorTheme.NEUTRAL;
                ThemedActivity.addWithTopMargin(mainActivity, linearLayout, mainActivity.toneTextView(header, tone), 0, 0, 14);
                // The third entry is optional; with only two entries this yields null and the text
                // block is skipped.
                String str = (String) (2 < list.size() ? list.get(2) : null);
                if (str != null) {
                    TextView makeTextViewDefault = ThemedActivity.makeTextViewDefault(mainActivity, str, 13.0f, mainActivity.C_TEXT, 8);
                    // Made selectable so that the user can copy the license text.
                    makeTextViewDefault.setTextIsSelectable(true);
                    ThemedActivity.addWithTopMargin(mainActivity, linearLayout, makeTextViewDefault, 0, 8, 10);
                }
                // A closing note that the full license ships with the install package is always
                // appended, whether or not the third entry exists.
                ThemedActivity.addWithTopMargin(mainActivity, linearLayout, mainActivity.toneTextView("完整许可随安装包附带。", tone), 0, 8, 10);
                break;
            }
            default: {
                Intrinsics.checkNotNullParameter(linearLayout, "$this$sheet");
                ArrayList copyOf = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
                Iterator iterator = list.iterator();
                MainActivity mainActivity = this.activity;
                while (iterator.hasNext()) {
                    NearbyEndpoint resolvedService = (NearbyEndpoint) iterator.next();
                    ServiceType serviceType = resolvedService.kind;
                    // The hint depends on the endpoint kind. PAIR says the TV shows a six-digit
                    // code, CONNECT says it is for TVs already paired with this assistant, and any
                    // other kind says to allow debugging on the TV the first time.
                    String label = serviceType == ServiceType.PAIR ? "电视上有六位配对码" : serviceType == ServiceType.CONNECT ? "适用于已经和本助手配对的电视" : "首次连接请在电视上允许调试";
                    String label2 = serviceType.label;
                    // The title is the kind's label and the subtitle is "host:port · hint" built
                    // through Endpoint.toAuthority. The click callback is a mode-0 DeviceAction,
                    // so every row, CONNECT kinds included, closes the dialog and starts pairing.
                    copyOf.add(ThemedActivity.buildListItem(mainActivity, label2, new Endpoint(resolvedService.host, resolvedService.port).toAuthority() + " · " + label, 2130968602, null, null, false, false, new DeviceAction(mainActivity, resolvedService, 0), 1016));
                }
                LinearLayout[] views = (LinearLayout[]) copyOf.toArray(new LinearLayout[0]);
                ThemedActivity.addWithTopMargin(mainActivity, linearLayout, mainActivity.buildCardGroup(Arrays.copyOf(views, views.length)), 0, 0, 14);
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
