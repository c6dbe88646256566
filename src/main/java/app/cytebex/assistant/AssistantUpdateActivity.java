/*
 * Activity that drives the phone assistant's update screen through checking, downloading and
 * installing a release. It keeps one UpdateManager across configuration changes and registers
 * render() as its listener, so every state or status change rebuilds the whole view tree. When an
 * install is handed to a system page (the unknown-apps permission page or the package installer),
 * the release data goes into the saved-instance bundle, so a recreated activity can resume
 * waiting. Results come back through onActivityResult under request codes 101 and 102. Once the
 * manager is READY and the activity is resumed, an install prompt dialog is raised.
 */
package app.cytebex.assistant;

import kotlin.Unit;
import kotlin.text.StringsKt;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ui.ScrollRestorer;

import update.ActionRunner;
import update.AssistantRelease;
import update.ButtonStyle;
import update.ColorTheme;
import update.UpdateTask;
import update.PairingTask;
import update.SheetAction;
import update.ThemedActivity;
import update.UpdateCallback;
import update.UpdateManager;
import update.UpdateState;

public final class AssistantUpdateActivity extends ThemedActivity {
    /**
     * Shared update state; onRetainNonConfigurationInstance hands this same instance to the next
     * activity after a rotation, so running work and messages carry over.
     */
    public UpdateManager job;
    /**
     * Built once in onCreate; each render passes it to buildScrollPage together with freshly built
     * content.
     */
    public LinearLayout root;
    /**
     * Page from the previous render, read at the start of the next one to keep the scroll offset;
     * null before the first render, which makes the saved offset 0.
     */
    public ScrollView scrollView;
    /**
     * Last prompt shown, checked in showInstallPrompt so repeated renders never stack a second
     * dialog over a visible one.
     */
    public Dialog installDialog;
    /**
     * True only between onPostResume and onPause, so the prompt is never opened while the activity
     * is not in the foreground.
     */
    public boolean resumed;
    /**
     * Finds the first one to three digits followed by a percent sign in the status text; "下载 42%"
     * yields 42, which feeds the card's progress and the downloading button label.
     */
    public final Pattern progressPattern = Pattern.compile("(\\d{1,3})%");

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object retained = getLastNonConfigurationInstance();
        // A manager retained from a configuration change keeps its state; otherwise a new one
        // starts empty.
        job = retained instanceof UpdateManager
                ? (UpdateManager) retained
                : new UpdateManager(this);
        root = buildRootLayout();
        // The listener has a Kotlin function type, so the lambda returns Unit.
        job.listener = () -> { render(); return Unit.INSTANCE; };
        // An empty status means the manager has not run yet; a retained manager already has a
        // message and only needs a redraw.
        if (job.statusMessage.length() == 0) {
            String saved = savedInstanceState == null
                    ? null
                    : savedInstanceState.getString("name");
            if (saved == null || !savedInstanceState.getBoolean("external")) {
                // No saved release, or one that was not waiting on a system page, starts a fresh
                // check.
                job.execute();
            } else {
                // Restore an update that was handed to the system before recreation
                job.info = new AssistantRelease(
                        saved,
                        savedInstanceState.getLong("code"),
                        savedInstanceState.getInt("min"),
                        Optional.ofNullable(
                                savedInstanceState.getString("hash")
                        ).orElse(""),
                        Optional.ofNullable(
                                savedInstanceState.getString("notes")
                        ).orElse("")
                );
                // Reads back the flag onSaveInstanceState wrote to tell the permission page from
                // the installer.
                job.state = savedInstanceState.getBoolean("sources")
                        ? UpdateState.SOURCES
                        : UpdateState.INSTALLER;
                job.statusMessage = "请在系统页面确认，然后返回助手。";
                render();
            }
        } else {
            render();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AssistantRelease info = job.info;
        if (info != null) {
            // Only an update waiting on a system page needs to survive recreation
            if (job.state != UpdateState.SOURCES
                    && job.state != UpdateState.INSTALLER
            ) {
                return;
            }
            // The key names must match those read in onCreate; "external" is what tells onCreate
            // to restore instead of checking again.
            outState.putBoolean("external", true);
            outState.putBoolean(
                    "sources",
                    job.state == UpdateState.SOURCES
            );
            outState.putString("name", info.name);
            outState.putLong("code", info.code);
            outState.putInt("min", info.minSdk);
            // Hash and notes may be null here; onCreate turns a missing value back into "" through
            // Optional.
            outState.putString("hash", info.sha256);
            outState.putString("notes", info.notes);
        }
    }

    @Override
    public final void onPause() {
        // Cleared before super so a render during pausing cannot open the prompt.
        resumed = false;
        super.onPause();
    }

    @Override
    public final void onPostResume() {
        super.onPostResume();
        resumed = true;
        // A download may have reached READY while the activity was in the background, so the
        // prompt is retried on every resume.
        showInstallPrompt();
    }

    @Override
    public final void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data
    ) {
        super.onActivityResult(requestCode, resultCode, data);
        // State returns to IDLE first in both branches so the page leaves the waiting-for-system
        // view.
        if (requestCode == 101) {
            // Back from the "install unknown apps" permission page
            job.state = UpdateState.IDLE;
            // The download proceeds only if permission was granted and the manager still reports
            // an update; otherwise the user is told and can tap update again.
            if (getPackageManager().canRequestPackageInstalls()
                    && job.isUpdateAvailable()) {
                job.downloadUpdate();
                return;
            }
            job.statusMessage =
                    "尚未获准在手机上安装应用。需要时可再次点更新。";
            render();
        } else if (requestCode == 102) {
            // Back from the system package installer
            job.state = UpdateState.IDLE;
            // On RESULT_OK a new check runs; any other result leaves a retry message.
            if (resultCode == RESULT_OK) {
                job.execute();
            } else {
                job.statusMessage =
                        "手机系统未完成此次更新，可以重新尝试。";
                render();
            }
        }
    }

    @Override
    public final void onDestroy() {
        // The manager may outlive this instance, so it must stop calling into a destroyed
        // activity.
        job.listener = null;
        // On a configuration change the manager is retained and its work continues; on a real
        // finish it is marked pending and its executor is interrupted with shutdownNow.
        if (!isChangingConfigurations()) {
            job.pending = true;
            job.listener = null;
            job.executor.shutdownNow();
        }
        super.onDestroy();
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // This object comes back from getLastNonConfigurationInstance in the next onCreate.
        return job;
    }

    /**
     * Rebuilds the entire page from job's state and status text; called by the manager's listener,
     * by lifecycle methods and by render2.
     */
    public final void render() {
        // Captured before buildScrollPage replaces the page, so the reader's position survives a
        // redraw.
        int scrollY = scrollView == null
                ? 0
                : scrollView.getScrollY();
        LinearLayout content = verticalLayout();
        addWithTopMargin(
                this,
                content,
                buildHeader("手机助手更新", "安装到当前手机"),
                0,
                0,
                14
        );
        // Header row with the app icon beside the app name and version text.
        LinearLayout status = horizontalRow();
        status.setBackground(gradientBox(
                0xff1b2f4a,
                0xff152334,
                18,
                0xff304760
        ));
        setPaddingDp(status, 12, 11);
        ImageView icon = new ImageView(this);
        icon.setImageResource(2130968576);
        icon.setBackground(roundedBox(C_ROOT, 13, null));
        icon.setClipToOutline(true);
        // Decorative only; the adjacent text already names the app for accessibility services.
        icon.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO
        );
        status.addView(
                icon,
                new LinearLayout.LayoutParams(dp(52), dp(52))
        );
        LinearLayout texts = verticalLayout();
        addWithTopMargin(
                this,
                texts,
                makeTextViewDefault(this, "CyteBex 手机助手", 17, 0, 4),
                0,
                0,
                14
        );
        addWithTopMargin(
                this,
                texts,
                makeTextViewDefault(this,
                        "当前版本 2.1",
                        13,
                        C_SUBTEXT,
                        8),
                0,
                4,
                10
        );
        addWithStartMargin(status, texts, 12);
        addWithTopMargin(this,
                content,
                status,
                0,
                compactSpacing(),
                10);

        AssistantRelease remote = job.info;
        boolean downloading = job.state == UpdateState.DOWNLOADING;
        boolean checking = job.state == UpdateState.CHECKING;
        // Stays null when the status has no percent, which switches the downloading label to its
        // plain form; toIntOrNull gives null instead of throwing.
        Integer percent = null;
        Matcher match = progressPattern.matcher(job.statusMessage);
        String rawPercent = match.find() ? match.group(1) : null;
        if (rawPercent != null) {
            percent = StringsKt.toIntOrNull(rawPercent);
        }
        String notes = remote == null ? null : remote.notes;
        String notesText = notes == null ? "" : notes;
        // An update counts as offered only when idle, the manager reports one and the status
        // begins with "发现新版本"; all three are needed before notes, the link or the update button
        // appear.
        boolean available = job.state == UpdateState.IDLE
                && job.isUpdateAvailable()
                && StringsKt.startsWith(job.statusMessage, "发现新版本", false);
        String details = null;
        if (downloading) {
            details = "下载完成后会核对包名、版本与签名。";
        } else if (available
                && !StringsKt.isBlank(notesText)) {
            // Notes longer than 100 characters are cut to the first 100, trailing whitespace is
            // trimmed, and "…" is appended; a 150-character note shows 100 characters plus the
            // ellipsis and gets the full-notes link below.
            if (notesText.length() > 100) {
                details = StringsKt.trimEnd(StringsKt.take(
                        notesText,
                        100
                )).toString()
                        + "…";
            } else {
                details = notesText;
            }
        } else if (StringsKt.startsWith(job.statusMessage, "官方尚未发布", false)) {
            details = "有新版本时，可在这里下载并升级。";
        }
        ColorTheme resultTone;
        // Failure words are checked first, so a message containing "失败" stays amber even in READY;
        // READY or the exact up-to-date message gives mint, anything else blue.
        if (StringsKt.contains(job.statusMessage, "失败", false)
                || StringsKt.contains(job.statusMessage, "未能", false)
                || StringsKt.contains(job.statusMessage, "暂时无法", false)) {
            resultTone = ColorTheme.AMBER;
        } else if (job.state == UpdateState.READY
                || job.statusMessage.equals("已是最新版本。")) {
            resultTone = ColorTheme.MINT;
        } else {
            resultTone = ColorTheme.BLUE;
        }
        int icon2 = downloading || available
                ? 2130968587
                : 2130968592;
        // While checking or downloading the card shows a busy indicator, with the parsed percent
        // when there is one.
        boolean working = downloading || checking;
        addWithTopMargin(this,
                content, buildCard(
                        job.statusMessage,
                        details,
                        icon2,
                        resultTone,
                        working,
                        percent
                ), 0, compactSpacing(),
                10);
        // Uses the same 100-character threshold as the truncation above, so the link appears
        // exactly when the card's notes were shortened.
        if (available
                && notesText.length() > 100) {
            TextView moreInfoLink = makeLink(
                    "查看更新内容",
                    true,
                    new UpdateTask(
                            this,
                            remote, notesText,
                            0
                    ));
            addWithTopMargin(
                    this, content,
                    moreInfoLink,
                    0,
                    4,
                    10
            );
        }
        TextView notice = toneTextView(
                "安卓会在手机系统页面中请您确认安装。",
                ColorTheme.NEUTRAL
        );
        addWithTopMargin(this,
                content,
                notice,
                0,
                compactSpacing(),
                10);
        LinearLayout actions = verticalLayout();
        // Idle offers a recheck, plus an update button when a release is known; checking,
        // downloading and both waiting states show a label with no click action; READY offers to
        // continue installing.
        switch (job.state) {
            case IDLE:
                if (job.isUpdateAvailable() && remote != null) {
                    LinearLayout row = buttonRow(
                            buildButtonDefault(
                                    this,
                                    "重新检查",
                                    ButtonStyle.SECONDARY,
                                    false,
                                    null,
                                    new UpdateCallback(this, 0),
                                    12
                            ),
                            buildButtonDefault(
                                    this,
                                    "更新到 " + remote.name,
                                    null,
                                    false,
                                    null,
                                    new UpdateCallback(this, 1),
                                    14
                            )
                    );
                    addWithTopMargin(
                            this,
                            actions,
                            row,
                            0,
                            0,
                            14
                    );
                } else {
                    TextView check = buildButtonDefault(
                            this,
                            "重新检查",
                            ButtonStyle.SECONDARY,
                            false,
                            2130968597,
                            new UpdateCallback(this, 2),
                            4
                    );
                    addWithTopMargin(
                            this,
                            actions,
                            check,
                            0,
                            0,
                            14
                    );
                }
                break;
            case CHECKING:
                TextView busy = buildButtonDefault(
                        this,
                        "正在检查…",
                        null,
                        false,
                        null,
                        null,
                        26
                );
                addWithTopMargin(
                        this,
                        actions,
                        busy,
                        0,
                        0,
                        14
                );
                break;
            case DOWNLOADING:
                TextView downloadingText = buildButtonDefault(
                        this,
                        percent == null
                                ? "下载中…"
                                : "下载中… "
                                + percent
                                + "%",
                        null, false,
                        null,
                        null,
                        26);
                addWithTopMargin(
                        this,
                        actions,
                        downloadingText,
                        0,
                        0,
                        14
                );
                break;
            case READY:
                TextView install = buildButtonDefault(
                        this,
                        "继续安装",
                        null,
                        false,
                        null,
                        new UpdateCallback(this, 3), 14);
                addWithTopMargin(this,
                        actions,
                        install,
                        0,
                        0,
                        14
                );
                break;
            case INSTALLER:
            case SOURCES:
                TextView waitingConfirm = buildButtonDefault(
                        this, "等待手机系统确认…", null, false, null, null, 26);
                addWithTopMargin(this,
                        actions,
                        waitingConfirm,
                        0,
                        0,
                        14
                );
                break;
        }
        // The close action finishes the activity.
        scrollView = buildScrollPage(
                root,
                content,
                actions,
                () -> { finish(); return Unit.INSTANCE; }
        );
        // Posted so the offset is applied after the new page is laid out; a page at the top needs
        // no restore.
        if (scrollY > 0) {
            scrollView.post(
                    new ScrollRestorer(
                            this,
                            scrollView,
                            scrollY,
                            1
                    )
            );
        }
        // READY usually arrives through the listener, so each redraw checks whether the prompt is
        // due.
        showInstallPrompt();
    }

    public final void render2() {
        render();
    }

    /** "暂不安装", "暂不更新" or a cancelled prompt; the body is ActionRunner label 1. */
    public final void dismissPreparation() {
        new ActionRunner(0, this, AssistantUpdateActivity.class, "dismissPreparation", "dismissPreparation()V", 0, 0, 1).invoke();
    }

    /** The prompt's primary button; the body is ActionRunner label 2. */
    public final void openSystemInstaller() {
        new ActionRunner(0, this, AssistantUpdateActivity.class, "openSystemInstaller", "openSystemInstaller()V", 0, 0, 2).invoke();
    }

    /** The "继续安装" button. */
    public final void installUpdate() {
        // Same action as the prompt's primary button.
        openSystemInstaller();
    }

    public final void showInstallPrompt() {
        // The dialog check binds as "installDialog != null && isShowing()", so a dismissed dialog
        // does not block a new prompt.
        if (!resumed
                || isFinishing()
                || job.state != UpdateState.READY
                || installDialog != null
                && installDialog.isShowing()) {
            return;
        }
        // Without install permission the prompt's primary button leads to the phone settings
        // instead of the installer, and PairingTask receives that requirement.
        boolean allowed = getPackageManager()
                .canRequestPackageInstalls();
        boolean required = !allowed;
        String title = allowed
                ? "安装包已验证"
                : "需要手机确认安装";
        ColorTheme tone = allowed
                ? ColorTheme.MINT
                : ColorTheme.BLUE;
        String later = allowed
                ? "暂不安装"
                : "暂不更新";
        String primary = allowed
                ? "继续到系统安装"
                : "前往手机设置";
        // Both the secondary button and dismissing the dialog run dismissPreparation, so
        // cancelling counts as choosing later; the dialog is kept for the duplicate check above.
        installDialog = showDialog(
                title,
                "手机助手更新 · 安装到当前手机",
                2130968587,
                tone,
                Arrays.asList(
                        new SheetAction(
                                later,
                                ButtonStyle.SECONDARY,
                                () -> { dismissPreparation(); return Unit.INSTANCE; }
                        ),
                        new SheetAction(
                                2,
                                () -> { openSystemInstaller(); return Unit.INSTANCE; },
                                primary
                        )),
                () -> { dismissPreparation(); return Unit.INSTANCE; },
                new PairingTask(this, required)
        );
    }
}
