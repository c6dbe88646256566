/*
 * Dispatches UI callbacks on one activity by the action code fixed at construction. The
 * one-argument invoke handles a URI hint (18), two sheet bodies (13 and 15) and a payment choice
 * index (5); any other code launches an Intent for a result. The no-argument invoke reloads
 * config, reloads or clears the settings preview link and moves between wizard steps. It also
 * refreshes TV state, saves the QR image and starts desktop tasks through runWithConfig. Codes
 * that touch the session throw when it is null.
 */
package update;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.LinearLayout;

import app.cytebex.assistant.MainActivity;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import app.io.ResultMapper;

// Callbacks for wizard navigation, the settings preview, desktop commands and saving the QR code.
public final class MainActionHandler implements Function0, Function1 {
    /**
     * In invoke(Object), any code other than 5, 13, 15 and 18 launches an Intent. In invoke(), any
     * unlisted code, such as 5 or 18, restores the factory desktop.
     */
    public final int action;
    public final MainActivity activity;

    public MainActionHandler(final MainActivity activity, final int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public Object invoke(final Object o) {
        switch (this.action) {
            case 18: {
                final Uri uri = (Uri) o;
                P.f_2.e(uri, "it");
                // Shows the URI with a hint to continue setup on the management page.
                this.activity.showHint(uri, "请使用管理页继续设置。");
                return F.e_2.c;
            }
            case 13: {
                final LinearLayout linearLayout = (LinearLayout) o;
                P.f_2.e(linearLayout, "$this$sheet");
                final MainActivity activity = this.activity;
                // Three string resources are shown in order as text views with size 14.
                final String string = activity.getString(2131361803);
                P.f_2.d(string, "getString(...)");
                ThemedActivity.addWithTopMargin(activity, linearLayout, ThemedActivity.makeTextViewDefault(activity, string, 14.0f, 0, 12), 0, 0, 14);
                final String string2 = activity.getString(2131361802);
                P.f_2.d(string2, "getString(...)");
                ThemedActivity.addWithTopMargin(activity, linearLayout, ThemedActivity.makeTextViewDefault(activity, string2, 14.0f, 0, 12), 0, 12, 10);
                final String string3 = activity.getString(2131361804);
                P.f_2.d(string3, "getString(...)");
                ThemedActivity.addWithTopMargin(activity, linearLayout, ThemedActivity.makeTextViewDefault(activity, string3, 14.0f, 0, 12), 0, 12, 10);
                return F.e_2.c;
            }
            case 15: {
                final LinearLayout linearLayout2 = (LinearLayout) o;
                P.f_2.e(linearLayout2, "$this$sheet");
                final MainActivity activity4 = this.activity;
                // The row reports the factory desktop as restored and checked. The muted note
                // warns that this CyteBex build and its app data will be removed for the current
                // TV user after a second check.
                ThemedActivity.addWithTopMargin(activity4, linearLayout2, activity4.buildKeyValueRow("原厂桌面", "已恢复并核对"), 0, 0, 14);
                final int mutedTextColor = activity4.C_SUBTEXT;
                ThemedActivity.addWithTopMargin(activity4, linearLayout2, ThemedActivity.makeTextViewDefault(activity4, "将移除当前电视用户的这版 CyteBex 及其应用数据。执行前会再次核实原厂桌面。", 13.5f, mutedTextColor, 8), 0, 8, 10);
                return F.e_2.c;
            }
            case 5: {
                final int intValue = (Integer) o;
                // Index 0 selects WeChat and any other index unselects it. busy is reset to false
                // before updateUi.
                this.activity.wechatSelected = (intValue == 0);
                this.activity.busy = false;
                this.activity.updateUi();
                return F.e_2.c;
            }
            default: {
                final Intent intent = (Intent) o;
                P.f_2.e(intent, "intent");
                final MainActivity activity6 = this.activity;
                try {
                    // Returns whether some activity took the intent; a missing handler gives FALSE
                    // instead of an exception. Results come back under request code 412.
                    activity6.startActivityForResult(intent, 412);
                    return Boolean.TRUE;
                } catch (final ActivityNotFoundException ex) {
                    return Boolean.FALSE;
                }
            }
        }
    }

    @Override
    public Object invoke() {
        final MainActivity activity = this.activity;
        switch (this.action) {
            case 0: {
                final TvSetupController session = activity.session;
                if (session == null) {
                    P.f_2.g("session");
                    throw null;
                }
                session.readConfig();
                return F.e_2.c;
            }
            case 1: {
                final LinkWebView linkWebView = activity.linkWebView;
                if (linkWebView != null) {
                    // The listener is called with null first. The page is then reloaded from the
                    // stored link string, not from the current URL.
                    linkWebView.listener.invoke(null);
                    linkWebView.loadUrl(linkWebView.link.link);
                }
                return F.e_2.c;
            }
            case 2: {
                activity.goToStep(WizardStep.CONNECT);
                return F.e_2.c;
            }
            case 3: {
                activity.goToStep(WizardStep.DASH);
                return F.e_2.c;
            }
            case 4: {
                final TvSetupController session = activity.session;
                if (session == null) {
                    P.f_2.g("session");
                    throw null;
                }
                // Runs SessionTask 3 under a progress label saying the TV status is being
                // refreshed.
                session.startTask("正在刷新电视状态", new SessionTask(session, 3));
                return F.e_2.c;
            }
            case 6: {
                final boolean wechatSelected = activity.wechatSelected;
                // Copies the current choice into wechat. WeChat saves a JPEG and the other choice
                // saves a PNG, each with its own file name.
                activity.wechat = wechatSelected;
                String mimeType;
                if (wechatSelected) {
                    mimeType = "image/jpeg";
                } else {
                    mimeType = "image/png";
                }
                String fileName;
                if (wechatSelected) {
                    fileName = "CyteBex-微信收款码.jpg";
                } else {
                    fileName = "CyteBex-支付宝收款码.png";
                }
                // On API 29 and later, the image is saved on a background thread by ImageSaver,
                // after saving is set and the UI redrawn. Older versions ask the system to create
                // a document, with the result under request code 411.
                if (Build.VERSION.SDK_INT >= 29) {
                    activity.saving = true;
                    activity.busy = false;
                    activity.updateUi();
                    new Thread(new ImageSaver(activity, wechatSelected, fileName, mimeType)).start();
                    return F.e_2.c;
                }
                final Intent putExtra = new Intent("android.intent.action.CREATE_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType(mimeType).putExtra("android.intent.extra.TITLE", fileName);
                P.f_2.d(putExtra, "putExtra(...)");
                try {
                    activity.startActivityForResult(putExtra, 411);
                } catch (final ActivityNotFoundException ex) {
                    // Shows an amber message when no app can create documents.
                    activity.showMessage("无法保存收款码", "手机未提供系统文件保存入口。", ColorTheme.AMBER);
                }
                return F.e_2.c;
            }
            case 7: {
                activity.goToStep(WizardStep.CONNECT);
                return F.e_2.c;
            }
            case 8: {
                activity.dismissDialog();
                final LinkWebView linkWebView = activity.linkWebView;
                if (linkWebView != null) {
                    linkWebView.listener.invoke(null);
                    linkWebView.loadUrl(linkWebView.link.link);
                }
                return F.e_2.c;
            }
            case 9: {
                activity.dismissDialog();
                // Enters edit mode with empty input and reloads the preview.
                activity.editing = true;
                activity.linkInput = "";
                activity.reloadPreview();
                return F.e_2.c;
            }
            case 10: {
                activity.dismissDialog();
                ((SettingsLinkStore) activity.linkStore.getValue()).prefs.edit().remove("link").apply();
                activity.resetLinkState();
                activity.setupLink = null;
                activity.editing = false;
                activity.linkInput = "";
                activity.reloadPreview();
                return F.e_2.c;
            }
            case 11: {
                activity.goToStep(WizardStep.CONNECT);
                return F.e_2.c;
            }
            case 12: {
                // Shows a hint pointing to the install help section of the official site.
                final Uri uri = Uri.parse("https://tv-helper.example/#install");
                P.f_2.d(uri, "parse(...)");
                activity.showHint(uri, "请在浏览器中打开 CyteBex 官网的「安装帮助」。");
                return F.e_2.c;
            }
            case 14: {
                final TvSetupController session = activity.session;
                if (session == null) {
                    P.f_2.g("session");
                    throw null;
                }
                // Uninstall runs through runWithConfig with ResultMapper 9. Setting the default
                // desktop uses 10, and the factory restore in the default branch uses 8.
                session.runWithConfig("卸载 CyteBex", new ResultMapper(9));
                return F.e_2.c;
            }
            case 16: {
                final TvSetupController session = activity.session;
                if (session == null) {
                    P.f_2.g("session");
                    throw null;
                }
                session.runWithConfig("设置默认桌面", new ResultMapper(10));
                return F.e_2.c;
            }
            case 17: {
                activity.dismissDialog();
                // Closes the dialog before returning to device discovery.
                activity.goToStep(WizardStep.DISCOVER);
                return F.e_2.c;
            }
            default: {
                final TvSetupController session = activity.session;
                if (session == null) {
                    P.f_2.g("session");
                    throw null;
                }
                session.runWithConfig("恢复原厂桌面", new ResultMapper(8));
                return F.e_2.c;
            }
        }
    }
}
