/*
 * Orders editions against a snapshot of the screen state. An edition whose home component equals
 * the current home comes before those with a CONNECTED guard, and those come before the rest.
 */
package update;

import app.security2.SecurityUtils;

import java.util.Comparator;

import kotlin.jvm.internal.Intrinsics;

public final class ConnectionOrderComparator implements Comparator {
    public final ScreenState before;

    public ConnectionOrderComparator(ScreenState before) {
        this.before = before;
    }

    // Rank 2 for the current home, 1 for a connected guard; higher ranks sort first
    @Override
    public final int compare(Object left, Object right) {
        // Both arguments are cast to Edition, so any other element type fails with
        // ClassCastException.
        Edition rightEdition = (Edition) right;
        String rightHome = rightEdition.homeComponent();
        ServiceState connected = ServiceState.CONNECTED;
        int leftRank = 0;
        ScreenState before = this.before;
        // An edition with no home component never gets rank 2, even when before.home is also null.
        Integer rightRank = rightHome != null && Intrinsics.areEqual(before.home, rightEdition.homeComponent()) ? 2
                : before.guards.get(rightEdition) == connected ? 1 : 0;
        Edition leftEdition = (Edition) left;
        if (leftEdition.homeComponent() != null && Intrinsics.areEqual(before.home, leftEdition.homeComponent())) {
            leftRank = 2;
        } else if (before.guards.get(leftEdition) == connected) {
            leftRank = 1;
        }
        return SecurityUtils.compareNullable(rightRank, leftRank);
    }
}
