/*
 * Runs one of a fixed set of UI and update actions on a bound receiver, picked by an integer
 * label, so one class can serve as many no-argument and one-argument callbacks. The receiver is
 * held by the FunctionReferenceImpl superclass. Each branch casts it to the type its label
 * expects: the update activity, the main activity, the fetcher or the TV setup controller. A label
 * paired with the wrong receiver type fails with ClassCastException. Labels 1 to 3 read or write
 * the state and statusMessage of the activity's job manager and then re-render, moving an install
 * from READY to SOURCES, INSTALLER or IDLE.
 */
package update;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.cytebex.assistant.AssistantUpdateActivity;
import app.cytebex.assistant.MainActivity;

import java.io.File;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * Each instance runs one fixed action, chosen by label, on the bound receiver. Labels 0 to 13
 * (and any other) go through invoke(), which takes no argument; labels 15 to 17 (and any other)
 * go through invoke(input), which takes one.
 */
public final class ActionRunner extends FunctionReferenceImpl implements Function0, Function1 {
    /**
     * Set once in the constructor and never changed; both invoke methods switch on it.
     */
    public final int label;

    /**
     * The receiver given here becomes this.receiver, which every branch casts before use.
     */
    public ActionRunner(int arity, Object receiver, Class owner, String name, String descriptor, int flags, int extra, int label) {
        super(arity, receiver, owner, name, descriptor, flags);
        this.label = label;
    }

    @Override
    public Object invoke() {
        int label = this.label;
        // Fetched up front because labels 1, 2 and 3 can all reset the manager to IDLE.
        UpdateState idle = UpdateState.IDLE;
        Object receiver = this.receiver;
        switch (label) {
            case 0:
                {
                    AssistantUpdateActivity activity = (AssistantUpdateActivity) receiver;
                    // Label 0 changes no state and only redraws the update screen.
                    activity.render2();
                    return F.e_2.c;
                }
            case 1:
                {
                    AssistantUpdateActivity activity = (AssistantUpdateActivity) receiver;
                    UpdateManager manager = activity.job;
                    // Labels 1 to 3 need activity.job to be set; a null job ends the call with an
                    // exception before any state is touched.
                    if (manager == null) {
                        P.f_2.g("job");
                        throw null;
                    }
                    // Label 1 drops a ready install back to IDLE with a message that the verified
                    // package can be installed later, then re-renders so the screen shows it.
                    manager.state = idle;
                    manager.statusMessage = "已验证安装包，可以稍后再更新。";
                    activity.render2();
                    return F.e_2.c;
                }
            case 2:
                {
                    AssistantUpdateActivity activity = (AssistantUpdateActivity) receiver;
                    checkInstall:
                    {
                        // Label 2 acts only while the activity is resumed, not finishing, and the
                        // manager is READY; in any other case it returns without a change.
                        if (activity.resumed && !activity.isFinishing()) {
                            UpdateManager manager = activity.job;
                            if (manager == null) {
                                P.f_2.g("job");
                                throw null;
                            }
                            if (manager.state == UpdateState.READY) {
                                try {
                                    // Without permission to install packages, the user is sent to
                                    // this package's unknown-sources settings with request code
                                    // 101; with it, the system installer is launched.
                                    if (activity.getPackageManager().canRequestPackageInstalls()) {
                                        UpdateManager manager1 = activity.job;
                                        if (manager1 == null) {
                                            P.f_2.g("job");
                                            throw null;
                                        }
                                        File apkFile = manager1.apkFile;
                                        // The apk is used only if it is set and is still a regular
                                        // file. A missing or deleted file reaches the
                                        // IllegalStateException below, which the catch turns into
                                        // IDLE with an error message.
                                        if (apkFile != null) {
                                            if (!apkFile.isFile()) {
                                                apkFile = null;
                                            }
                                            if (apkFile != null) {
                                                // The file is shared as a content URI under the
                                                // authority packageName plus ".updates", so package
                                                // a.b uses "a.b.updates".
                                                Uri uri = provider.BaseProvider.getUriForFile(activity, activity.getPackageName() + ".updates", apkFile);
                                                Intent intent = new Intent("android.intent.action.INSTALL_PACKAGE", uri);
                                                // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION; the
                                                // ClipData carries the same URI so that the read
                                                // grant covers it.
                                                intent.addFlags(1);
                                                intent.setClipData(ClipData.newRawUri("CyteBex \u624b\u673a\u52a9\u624b",
                                                        uri));
                                                // Asks the installer to report its outcome, which
                                                // comes back under request code 102, kept apart from
                                                // 101 for the settings screen.
                                                intent.putExtra("android.intent.extra.RETURN_RESULT", true);
                                                UpdateManager manager2 = activity.job;
                                                if (manager2 == null) {
                                                    P.f_2.g("job");
                                                    throw null;
                                                }
                                                // The state moves to INSTALLER and the screen is
                                                // redrawn before the installer opens, so the user
                                                // sees the prompt to confirm in the system
                                                // installer.
                                                manager2.state = UpdateState.INSTALLER;
                                                manager2.statusMessage = "请在手机系统安装界面确认更新。";
                                                activity.render2();
                                                activity.startActivityForResult(intent, 102);
                                                // Leaves the block after a successful launch,
                                                // skipping the throw below.
                                                break checkInstall;
                                            }
                                        }
                                        throw new IllegalStateException("安装包暂不可用，请重试。");
                                    }
                                    UpdateManager manager1 = activity.job;
                                    if (manager1 == null) {
                                        P.f_2.g("job");
                                        throw null;
                                    }
                                    // SOURCES records that the flow waits for the user to allow
                                    // installs and then come back.
                                    manager1.state = UpdateState.SOURCES;
                                    manager1.statusMessage = "请在手机上允许此助手安装应用，再返回继续。";
                                    activity.render2();
                                    activity.startActivityForResult(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                                            Uri.parse("package:" + activity.getPackageName())), 101);
                                } catch (Exception exception) {
                                    // Catches every exception from the permission check, URI
                                    // creation or activity launch, including the
                                    // IllegalStateException above. It resets the manager to IDLE
                                    // with a message pointing to the unknown-apps setting.
                                    UpdateManager manager1 = activity.job;
                                    if (manager1 == null) {
                                        P.f_2.g("job");
                                        throw null;
                                    }
                                    manager1.state = idle;
                                    manager1.statusMessage = "手机未能打开安装设置或系统安装器。请在手机设置中查看「安装未知应用」后重试。";
                                    activity.render2();
                                }
                            }
                        }
                    }
                    return F.e_2.c;
                }
            case 3:
                {
                    AssistantUpdateActivity activity = (AssistantUpdateActivity) receiver;
                    UpdateManager manager = activity.job;
                    if (manager == null) {
                        P.f_2.g("job");
                        throw null;
                    }
                    // Label 3 repeats label 1 exactly.
                    manager.state = idle;
                    manager.statusMessage = "已验证安装包，可以稍后再更新。";
                    activity.render2();
                    return F.e_2.c;
                }
            case 4:
                ((AssistantUpdateActivity) receiver).finish();
                return F.e_2.c;
            case 5:
                MainActivity.startDiscovery((MainActivity) receiver);
                return F.e_2.c;
            case 6:
                {
                    // Labels 6 and 13 both open the update screen from the main activity;
                    // getClass() only forces a null check on the receiver.
                    Context context = (MainActivity) receiver;
                    context.getClass();
                    context.startActivity(new Intent(context, AssistantUpdateActivity.class));
                    return F.e_2.c;
                }
            // Labels 7 and 9 run the same TV setup call; labels 8 and 10 both open manual connect.
            case 7:
                MainActivity.openTvSetup((MainActivity) receiver);
                return F.e_2.c;
            case 8:
                MainActivity.openManualConnect((MainActivity) receiver);
                return F.e_2.c;
            case 9:
                MainActivity.openTvSetup((MainActivity) receiver);
                return F.e_2.c;
            case 10:
                MainActivity.openManualConnect((MainActivity) receiver);
                return F.e_2.c;
            case 11:
                {
                    MainActivity activity = (MainActivity) receiver;
                    activity.showAbout();
                    return F.e_2.c;
                }
            case 12:
                {
                    MainActivity activity = (MainActivity) receiver;
                    activity.retryConnection();
                    return F.e_2.c;
                }
            case 13:
                {
                    Context context = (MainActivity) receiver;
                    context.getClass();
                    context.startActivity(new Intent(context, AssistantUpdateActivity.class));
                    return F.e_2.c;
                }
            default:
                // Unlisted labels share label 5's discovery action.
                MainActivity.startDiscovery((MainActivity) receiver);
                return F.e_2.c;
        }
    }

    @Override
    public Object invoke(Object input) {
        // Every branch casts input to String, so any other input type fails with
        // ClassCastException.
        int label = this.label;
        Object receiver = this.receiver;
        switch (label) {
            case 15:
                {
                    String text = (String) input;
                    MainActivity activity = (MainActivity) receiver;
                    // Label 15 passes typed host text to the main activity.
                    activity.onHostInput(text);
                    return F.e_2.c;
                }
            case 16:
                {
                    String text = (String) input;
                    P.f_2.e(text, "p0");
                    ((UpdateFetcher) receiver).getClass();
                    // This is the only branch that returns a value of its own, the result of the
                    // static UpdateFetcher.fetchText. The receiver cast and getClass serve only as
                    // checks.
                    return UpdateFetcher.fetchText(text);
                }
            case 17:
                {
                    // Label 17 and the default both hand the text to the TV setup controller's
                    // showProgress.
                    String text = (String) input;
                    P.f_2.e(text, "p0");
                    ((TvSetupController) receiver).showProgress(text);
                    return F.e_2.c;
                }
            default:
                {
                    String text = (String) input;
                    P.f_2.e(text, "p0");
                    ((TvSetupController) receiver).showProgress(text);
                    return F.e_2.c;
                }
        }
    }
}
