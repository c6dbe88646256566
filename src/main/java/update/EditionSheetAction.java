/*
 * Drives an edition list through one class whose action field picks what each invoke does. With no
 * argument, action 0 reads the TV model from the session and opens a dialog. That dialog's body is
 * built by a second instance with action 2. Any other action calls showEditionPicker with the
 * activity's mode. With an argument, action 1 turns a row index into a SetupMode on the session,
 * action 2 adds one row per ApkIdentity to a sheet, and any other action records typed text and
 * refreshes the sheet. Every path that reads the session throws when it is null.
 */
package update;

import android.widget.LinearLayout;

import app.cytebex.assistant.MainActivity;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import kotlin.NoWhenBranchMatchedException;
import app.security2.SecurityUtils;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.collections.CollectionsKt;

// Edition picker: opens the dialog, fills its list and applies the chosen mode or input.
public final class EditionSheetAction implements Function0, Function1 {
    /**
     * Selects the branch. In invoke(Object), codes 1 and 2 are special and anything else is
     * treated as text input. In invoke(), 0 is special and anything else reopens the picker.
     */
    public final int action;
    public final MainActivity activity;
    /**
     * Action 1 reads this list as SetupMode values and action 2 reads it as ApkIdentity values, so
     * the list a caller passes must match the action it is paired with.
     */
    public final ArrayList editions;

    public EditionSheetAction(MainActivity mainActivity, ArrayList editions, int action) {
        this.action = action;
        this.activity = mainActivity;
        this.editions = editions;
    }

    @Override
    public Object invoke(Object obj) {
        int action = this.action;
        MainActivity mainActivity = this.activity;
        ArrayList editions = this.editions;
        switch (action) {
            case 1: {
                // The argument is the tapped row index and goes straight into get, so an
                // out-of-range index throws IndexOutOfBoundsException; for example, index 3 on a
                // three-item list.
                int index = ((Number) obj).intValue();
                TvSetupController session = mainActivity.session;
                if (session != null) {
                    SetupMode setupMode = (SetupMode) editions.get(index);
                    P.f_2.e(setupMode, "<set-?>");
                    session.mode = setupMode;
                    // Redraws after the mode change so the new mode is shown.
                    mainActivity.updateUi();
                    return F.e_2.c;
                }
                P.f_2.g("session");
                throw null;
            }
            case 2: {
                LinearLayout linearLayout = (LinearLayout) obj;
                P.f_2.e(linearLayout, "$this$sheet");
                // Capacity starts at the list size, since each edition yields exactly one row.
                ArrayList items = new ArrayList(CollectionsKt.collectionSizeOrDefault(editions, 10));
                Iterator it = editions.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    // Each row is built from the edition's channel. Icon and colour are both
                    // picked by ordinal, and only ordinals 0 to 2 are handled. Any further Channel
                    // constant throws NoWhenBranchMatchedException and aborts the whole sheet.
                    ApkIdentity apkIdentity = (ApkIdentity) it.next();
                    Edition channel = apkIdentity.edition;
                    String label = channel.label;
                    // The title is the APK version after the product name; version 2.4 gives
                    // "CyteBex 2.4".
                    String title = "CyteBex ".concat(apkIdentity.version);
                    int ordinal = channel.ordinal();
                    int icon;
                    if (ordinal == 0) {
                        icon = 2130968591;
                    } else if (ordinal == 1) {
                        icon = 2130968600;
                    } else if (ordinal == 2) {
                        icon = 2130968602;
                    } else {
                        throw new NoWhenBranchMatchedException();
                    }
                    Integer iconRes = icon;
                    int ordinal2 = channel.ordinal();
                    ColorTheme colorTheme;
                    if (ordinal2 == 0) {
                        colorTheme = ColorTheme.NEUTRAL;
                    } else if (ordinal2 == 1) {
                        colorTheme = ColorTheme.MINT;
                    } else if (ordinal2 == 2) {
                        colorTheme = ColorTheme.VIOLET;
                    } else {
                        throw new NoWhenBranchMatchedException();
                    }
                    // The session is read on every pass. If it is null, the loop stops by throwing
                    // and the sheet gets no card.
                    TvSetupController session = mainActivity.session;
                    if (session == null) {
                        P.f_2.g("session");
                        throw null;
                    }
                    ProgressTask progressTask = new ProgressTask(mainActivity, apkIdentity, 3);
                    // The row is flagged as current when its edition equals the session's edition,
                    // and it carries a ProgressTask built for this APK.
                    items.add(ThemedActivity.buildListItem(mainActivity, label, title, iconRes, colorTheme, null, channel == session.edition, false, progressTask, 976));
                }
                // The rows are copied into an array and passed together to buildCardGroup, whose
                // result is added to the sheet with addWithTopMargin.
                LinearLayout[] linearLayoutArr = (LinearLayout[]) items.toArray(new LinearLayout[0]);
                ThemedActivity.addWithTopMargin(mainActivity, linearLayout, mainActivity.buildCardGroup((LinearLayout[]) Arrays.copyOf(linearLayoutArr, linearLayoutArr.length)), 0, 0, 14);
                return F.e_2.c;
            }
            default: {
                // Any other action receives text. It is saved as lastInput before the sheet is
                // rebuilt from the same edition list.
                String value = (String) obj;
                P.f_2.e(value, "value");
                mainActivity.lastInput = value;
                MainActivity.refreshEditionSheet(editions, mainActivity);
                return F.e_2.c;
            }
        }
    }

    @Override
    public Object invoke() {
        switch (this.action) {
            case 0: {
                MainActivity mainActivity = this.activity;
                TvSetupController session = mainActivity.session;
                if (session == null) {
                    P.f_2.g("session");
                    throw null;
                }
                ScreenState state = session.state;
                // Falls back to an empty subtitle when there is no screen state or the state has
                // no model.
                String model = state != null ? state.model : null;
                if (model == null) {
                    model = "";
                }
                // The dialog's only button is a SheetAction labelled close. Its body is filled by
                // a new instance with action 2 over the same list.
                ThemedActivity.showDialogDefault(mainActivity, "选择管理版别", model, 2130968602, null, SecurityUtils.singletonListOf(new SheetAction(4, null, "关闭")), new EditionSheetAction(mainActivity, this.editions, 2), 40);
                return F.e_2.c;
            }
            default: {
                MainActivity mainActivity = this.activity;
                ArrayList editions = this.editions;
                // Passes the activity's own mode field, not session.mode.
                mainActivity.showEditionPicker(editions, mainActivity.mode);
                return F.e_2.c;
            }
        }
    }
}
