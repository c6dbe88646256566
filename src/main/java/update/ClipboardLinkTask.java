/*
 * Handles the two actions of the setup-link field, picking one by the constructor that built the
 * task. The paste action copies the first clipboard item's text into the field, or shows a message
 * when there is no usable text. The save action parses the field's text with
 * SecurityUtils.parseLocalServerUrl and stores it through the activity's link store. Once the
 * store call returns without throwing, it resets the activity's connection and setup state and
 * installs the new link as unchecked. Any parse or save exception shows a message and leaves the
 * activity's state as it was.
 */
package update;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.widget.EditText;

import app.cytebex.assistant.MainActivity;
import app.security2.SecurityUtils;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

public final class ClipboardLinkTask implements Function0 {
    /**
     * Branch selector: 0 runs the paste action, and any other value runs the save action.
     */
    public final int kind;
    public final EditText input;
    public final MainActivity activity;

    /**
     * Argument order alone picks the behaviour: (EditText, MainActivity) sets kind 1, which invoke
     * treats as the save action.
     */
    public ClipboardLinkTask(EditText editText, MainActivity mainActivity) {
        this.kind = 1;
        this.activity = mainActivity;
        this.input = editText;
    }
    /**
     * The (MainActivity, EditText) order sets kind 0, the clipboard paste action.
     */
    public ClipboardLinkTask(MainActivity mainActivity, EditText editText) {
        this.kind = 0;
        this.input = editText;
        this.activity = mainActivity;
    }
    @Override
    public final Object invoke() {
        int kind = this.kind;
        MainActivity activity = this.activity;
        EditText input = this.input;
        // Every message this task shows uses the same AMBER tone.
        ColorTheme tone = ColorTheme.AMBER;
        switch (kind) {
            case 0:
                {
                    // Paste the link copied from the TV into the input field.
                    ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
                    ClipData primaryClip;
                    ClipData.Item item;
                    CharSequence text;
                    // A missing clipboard service, an absent primary clip and a null first item
                    // all end in text being null, so each falls through to the message.
                    if (clipboard != null && (primaryClip = clipboard.getPrimaryClip()) != null
                            && (item = primaryClip.getItemAt(0)) != null) {
                        text = item.getText();
                    } else {
                        text = null;
                    }
                    // Whitespace-only clipboard text counts as no link. The field keeps its
                    // current contents in that case.
                    if (text != null && !StringsKt.isBlank(text)) {
                        input.setText(text);
                    } else {
                        activity.showMessage("\u526a\u8d34\u677f\u6ca1\u6709\u94fe\u63a5",
                                "\u8bf7\u5148\u590d\u5236\u7535\u89c6\u4e0a\u7684\u624b\u673a\u8bbe\u7f6e\u5730\u5740\u3002",
                                tone);
                    }
                    return F.e_2.c;
                }
            default:
                {
                    // Parse and store the link entered by the user.
                    String empty = "";
                    LinkValidator link;
                    try {
                        // Both calls sit in the try, so a parse failure means nothing is saved.
                        link = SecurityUtils.parseLocalServerUrl(input.getText().toString());
                        ((SettingsLinkStore) activity.linkStore.getValue()).saveLink(link);
                    } catch (IllegalArgumentException e) {
                        String message = e.getMessage();
                        // The parser's own message is shown as the detail text, with an empty
                        // string when the exception carries none.
                        activity.showMessage("\u8bf7\u6838\u5bf9\u8bbe\u7f6e\u94fe\u63a5", message != null ? message : empty, tone);
                        return F.e_2.c;
                    } catch (Exception e) {
                        activity.showMessage("\u6682\u65f6\u65e0\u6cd5\u4fdd\u5b58\u94fe\u63a5",
                                "\u8bf7\u89e3\u9501\u624b\u673a\u540e\u91cd\u8bd5\u3002", tone);
                        return F.e_2.c;
                    }
                    // Reached only after saveLink returns. Connection and setup state are reset
                    // before the new link is assigned, and linkChecked is set to false so the
                    // stored link starts out unverified.
                    activity.resetConnection();
                    activity.clearSetupState();
                    activity.setupLink = link;
                    activity.linkMessage = "";
                    activity.linkChecked = false;
                    // Runs last so the UI is redrawn only after every activity field above has its
                    // new value.
                    activity.updateUi();
                    return F.e_2.c;
                }
        }
    }
}
