/*
 * Builds a device-picker sheet and handles picks in it. The one-argument invoke receives the
 * sheet's LinearLayout and adds one list item per endpoint in devices, marking the one equal to
 * device as selected. Each item's click callback is a new DeviceSheet for that endpoint sharing
 * the same list. When clicked, the no-argument invoke stores the endpoint as the selection,
 * refreshes the UI and reopens the list with it marked.
 */
package update;

import android.widget.LinearLayout;

import app.cytebex.assistant.MainActivity;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Arrays;

public final class DeviceSheet implements Function0, Function1 {
    public final MainActivity activity;
    public final ArrayList devices;
    public final NearbyEndpoint device;

    public DeviceSheet(MainActivity mainActivity, ArrayList arrayList, NearbyEndpoint resolvedService) {
        this.activity = mainActivity;
        this.devices = arrayList;
        this.device = resolvedService;
    }

    /**
     * Argument order differs from the other constructor, but the fields end up the same; the list
     * builder uses this one for each item.
     */
    public DeviceSheet(MainActivity mainActivity, NearbyEndpoint resolvedService, ArrayList arrayList) {
        this.activity = mainActivity;
        this.device = resolvedService;
        this.devices = arrayList;
    }

    @Override // Function0
    public Object invoke() {
        // The selection is set before updateUi so that the refresh reads the new choice.
        this.activity.selected = this.device;
        this.activity.updateUi();
        this.activity.showDevices(this.devices, this.device);
        return Unit.INSTANCE;
    }

    @Override // Function1
    public Object invoke(Object obj) {
        LinearLayout buildSheet = (LinearLayout) obj;
        Intrinsics.checkNotNullParameter(buildSheet, "$this$sheet");
        ArrayList arrayList = this.devices;
        // Presized to the list's size, because collectionSizeOrDefault returns the size for a
        // collection.
        ArrayList builds = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList, 10));
        int size = arrayList.size();
        MainActivity mainActivity = this.activity;
        for (int i2 = 0; i2 < size; i2++) {
            NearbyEndpoint resolvedService = (NearbyEndpoint) arrayList.get(i2);
            // areEqual is null-safe, so when device is null no item is marked selected.
            builds.add(ThemedActivity.buildListItem(mainActivity, mainActivity.deviceName(resolvedService), mainActivity.deviceAddress(resolvedService), 2130968602, null, null, Intrinsics.areEqual(this.device, resolvedService), false, new DeviceSheet(mainActivity, resolvedService, arrayList), 984));
        }
        // The items are copied into an array so they can be passed to buildCardGroup's varargs; an
        // empty device list gives an empty group.
        LinearLayout[] views = (LinearLayout[]) builds.toArray(new LinearLayout[0]);
        ThemedActivity.addWithTopMargin(mainActivity, buildSheet, mainActivity.buildCardGroup(Arrays.copyOf(views, views.length)), 0, 0, 14);
        return Unit.INSTANCE;
    }
}
