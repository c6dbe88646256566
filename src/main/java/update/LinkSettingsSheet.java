/*
 * Drives the saved-link settings sheet, with one class serving as both the no-argument action and
 * the sheet body builder. A kind other than 1 opens a dialog whose body is a new kind-0 instance,
 * and that body's invoke(body) fills the layout with four rows. The browser row's handler is a
 * kind-1 instance, so tapping it hands the stored link to the activity as a Uri. Every instance
 * shares the same activity and validator, and reads only the validator's link string.
 */
package update;

import android.net.Uri;
import android.widget.LinearLayout;

import app.cytebex.assistant.MainActivity;
import app.cytebex.assistant.R;

import app.security2.SecurityUtils;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;

/**
 * Kind 1 opens the saved link externally; the default kind shows the link sheet, whose rows come
 * from invoke(body).
 */
public final class LinkSettingsSheet implements Function1, Function0 {
    /**
     * Picks the branch of invoke(): 1 opens the link and any other value shows the sheet.
     * invoke(body) ignores it.
     */
    public final int kind;
    public final MainActivity activity;
    public final LinkValidator link;

    public LinkSettingsSheet(MainActivity mainActivity, LinkValidator linkValidator, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.link = linkValidator;
    }

    @Override
    public Object invoke() {
        switch (this.kind) {
            case 1:
                MainActivity mainActivity = this.activity;
                // This branch is the browser row's handler, so the sheet holding that row is
                // closed before the link is opened.
                mainActivity.dismissDialog();
                Uri uri = Uri.parse(this.link.link);
                P.f_2.d(uri, "parse(...)");
                mainActivity.openUri(uri, "请使用管理页继续设置。");
                break;
            default:
                MainActivity mainActivity2 = this.activity;
                // The body comes from a kind-0 instance, which builds the rows in invoke(body).
                ThemedActivity.showDialogDefault(mainActivity2, "电视连接", "已保存电视设置链接", R.drawable.timer_run, null, SecurityUtils.singletonListOf(new SheetAction(6, null, "关闭")), new LinkSettingsSheet(mainActivity2, this.link, 0), 40);
                break;
        }
        return F.e_2.c;
    }

    @Override
    public Object invoke(Object receiver) {
        LinearLayout linearLayout = (LinearLayout) receiver;
        P.f_2.e(linearLayout, "$this$sheet");
        MainActivity mainActivity = this.activity;
        LinearLayout reloadRow = ThemedActivity.buildListItem(mainActivity, "重新加载", "重新连接电视上的手机设置", Integer.valueOf(R.drawable.chart_pie), null, null, false, false, new MainActionHandler(mainActivity, 8), 1016);
        LinearLayout changeLinkRow = ThemedActivity.buildListItem(mainActivity, "更换设置链接", "适用于电视地址变化或管理另一台电视", Integer.valueOf(R.drawable.apple), null, null, false, false, new MainActionHandler(mainActivity, 9), 1016);
        LinearLayout browserRow = ThemedActivity.buildListItem(mainActivity, "在浏览器中打开", "可用系统浏览器保存网页导出的文件", Integer.valueOf(R.drawable.smartphone), null, null, false, false, new LinkSettingsSheet(mainActivity, this.link, 1), 1016);
        MainActionHandler mainActionHandler = new MainActionHandler(mainActivity, 10);
        ColorTheme colorTheme = ColorTheme.ROSE;
        // Only the remove row gets a color theme. All four rows go into one card group, which is
        // added to the sheet body.
        ThemedActivity.addWithTopMargin(mainActivity, linearLayout, mainActivity.buildCardGroup(reloadRow, changeLinkRow, browserRow, ThemedActivity.buildListItem(mainActivity, "移除此手机保存的链接", "下次进入管理页时重新绑定", Integer.valueOf(R.drawable.pencil_simple), colorTheme, null, false, false, mainActionHandler, 1008)), 0, 0, 14);
        return F.e_2.c;
    }
}
