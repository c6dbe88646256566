/*
 * Shows one of two confirmation dialogs for the selected edition on MainActivity. Mode 0 asks to
 * uninstall it, and any other mode asks to set it as the default desktop. Each dialog shows the
 * snapshot's TV model with the edition label, a cancel button and a confirm button. A further
 * handler is passed after the button list to showDialogDefault.
 */
package update;

import kotlin.jvm.functions.Function0;
import app.collect.CollectionsKt;
import app.cytebex.assistant.MainActivity;

import java.util.List;

import kotlin.Unit;

public final class ShowDialogTask implements Function0 {
    public final int mode;
    public final MainActivity activity;
    public final ScreenState before;
    public final Edition current;

    public ShowDialogTask(MainActivity activity, ScreenState before, Edition current, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.before = before;
        this.current = current;
    }

    @Override
    public final Object invoke() {
        int mode = this.mode;
        Edition current = this.current;
        ScreenState before = this.before;
        switch (mode) {
            case 0: {
                // Title and subtitle come from before.model and the edition label, so they reflect
                // the snapshot rather than a fresh read.
                String title = "卸载 CyteBex " + current.label + "？";
                String subtitle = before.model + " · " + current.label;
                SheetAction[] buttons = new SheetAction[2];
                buttons[0] = new SheetAction(4, null, "取消");
                MainActivity activity = this.activity;
                // Confirm uses MainActionHandler code 14 and the handler after the list uses 15.
                // MainActionHandler decides what each code means.
                MainActionHandler confirmHandler = new MainActionHandler(activity, 14);
                ButtonStyle style = ButtonStyle.DANGER;
                // The uninstall confirm button uses the DANGER style, paired with the ROSE theme
                // below.
                buttons[1] = new SheetAction("确认卸载", style, confirmHandler);
                List list = CollectionsKt.listOf(buttons);
                MainActionHandler closeHandler = new MainActionHandler(activity, 15);
                ThemedActivity.showDialogDefault(activity, title, subtitle, 2130968601, ColorTheme.ROSE, list, closeHandler, 32);
            }
            break;
            default: {
                String subtitle = before.model + " · " + current.label;
                SheetAction[] buttons = new SheetAction[2];
                buttons[0] = new SheetAction(4, null, "取消");
                MainActivity activity = this.activity;
                MainActionHandler confirmHandler = new MainActionHandler(activity, 16);
                // The set-desktop confirm uses code 16. The handler after the list is a
                // SetDesktopAction bound to the current edition.
                buttons[1] = new SheetAction(2, confirmHandler, "确认设置");
                List list = CollectionsKt.listOf(buttons);
                SetDesktopAction setHandler = new SetDesktopAction(activity, current);
                ThemedActivity.showDialogDefault(activity, "设为默认桌面？", subtitle, 2130968591, ColorTheme.MINT, list, setHandler, 32);
            }
            break;
        }
        return Unit.INSTANCE;
    }
}
