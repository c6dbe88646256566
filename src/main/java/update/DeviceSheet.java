package update;

import android.widget.LinearLayout;

import app.collect.ListCopier;
import app.cytebex.assistant.MainActivity;

import callback.Action;
import callback.SheetContent;
import core.Unit;
import runtime.Intrinsics;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Serves both as the click action for one row of the device list and as the content builder for
 * the device list sheet.
 */
public final class DeviceSheet implements Action, SheetContent {
    public final MainActivity activity;
    public final ArrayList devices;
    public final ResolvedService device;

    /**
     * Both constructors set the same fields and differ only in argument order.
     */
    public DeviceSheet(MainActivity mainActivity, ArrayList arrayList, ResolvedService resolvedService) {
        this.activity = mainActivity;
        this.devices = arrayList;
        this.device = resolvedService;
    }

    public DeviceSheet(MainActivity mainActivity, ResolvedService resolvedService, ArrayList arrayList) {
        this.activity = mainActivity;
        this.device = resolvedService;
        this.devices = arrayList;
    }

    @Override // callback.Action
    public Object execute() {
        // Selection is stored and the screen refreshed before the list is reopened, so the
        // reopened sheet marks the new choice.
        this.activity.selected = this.device;
        this.activity.refreshScreen();
        this.activity.showDevices(this.devices, this.device);
        return Unit.value;
    }

    @Override // callback.SheetContent
    public Object buildSheet(Object obj) {
        LinearLayout buildSheet = (LinearLayout) obj;
        int i = MainActivity.sheetId;
        Intrinsics.checkNotNullParameter(buildSheet, "$this$sheet");
        ArrayList arrayList = this.devices;
        ArrayList builds = new ArrayList(ListCopier.copyOf(arrayList));
        int size = arrayList.size();
        MainActivity mainActivity = this.activity;
        for (int i2 = 0; i2 < size; i2++) {
            ResolvedService resolvedService = (ResolvedService) arrayList.get(i2);
            // Exactly one row is marked, the one equal to the current device. Tapping a row builds
            // a DeviceSheet for that row's device over the same list.
            builds.add(ThemedActivity.buildListItem(mainActivity, mainActivity.deviceName(resolvedService), mainActivity.deviceAddress(resolvedService), 2130968602, null, null, Intrinsics.areEqual(this.device, resolvedService), false, new DeviceSheet(mainActivity, resolvedService, arrayList), 984));
        }
        LinearLayout[] views = (LinearLayout[]) builds.toArray(new LinearLayout[0]);
        // All rows go into one group view, added beneath the content already in the sheet.
        ThemedActivity.addWithTopMargin(mainActivity, buildSheet, mainActivity.groupViews(Arrays.copyOf(views, views.length)), 0, 0, 14);
        return Unit.value;
    }
}
