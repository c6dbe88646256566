/*
 * Static array helpers that turn arrays into lists and sets, copy a range between arrays and slice
 * a byte array. Empty and one-element inputs get shared empty or single-element collections.
 * Larger inputs get a fresh ArrayList or LinkedHashSet.
 */
package app.collect;

import app.security.AppOpsUtil;
import app.security2.SecurityUtils;
import kotlin.collections.EmptyList;
import kotlin.collections.EmptySet;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class ArraysKt extends AppOpsUtil {
    /**
     * Copies objArr from index i2 up to but not including i3 into objArr2, starting at index i.
     * For i2 = 2, i3 = 5 and i = 0, the elements at 2, 3 and 4 land at 0, 1 and 2.
     */
    public static void copyInto(Object[] objArr, Object[] objArr2, int i, int i2, int i3) {
        Intrinsics.checkNotNullParameter(objArr, "<this>");
        Intrinsics.checkNotNullParameter(objArr2, "destination");
        System.arraycopy(objArr, i2, objArr2, i, i3 - i2);
    }

    /**
     * Returns a new array holding bArr from index i up to but not including i2.
     * checkOffsetAndCount is called with i2 and the array length before the copy.
     */
    public static byte[] sliceBytes(int i, int i2, byte[] bArr) {
        AppOpsUtil.checkOffsetAndCount(i2, bArr.length);
        byte[] copyOfRange = Arrays.copyOfRange(bArr, i, i2);
        Intrinsics.checkNotNullExpressionValue(copyOfRange, "copyOfRange(...)");
        return copyOfRange;
    }

    public static List asArrayList(Object[] objArr) {
        Intrinsics.checkNotNullParameter(objArr, "<this>");
        int length = objArr.length;
        // Only arrays of two or more elements are copied into a new ArrayList.
        return length != 0 ? length != 1 ? new ArrayList(Arrays.asList(objArr)) : SecurityUtils.singletonListOf(objArr[0]) : EmptyList.INSTANCE;
    }

    public static Set toSet(Object[] objArr) {
        Set set;
        int length = objArr.length;
        if (length == 0) {
            set = EmptySet.INSTANCE;
        } else if (length != 1) {
            // Insertion order is kept and later duplicates are dropped, so {a, b, a} gives {a, b}.
            // The capacity comes from mapCapacity on the array length.
            LinkedHashSet linkedHashSet = new LinkedHashSet(MapsKt.mapCapacity(objArr.length));
            int length2 = objArr.length;
            for (int i = 0; i < length2; i++) {
                linkedHashSet.add(objArr[i]);
            }
            set = linkedHashSet;
        } else {
            set = Collections.singleton(objArr[0]);
            Intrinsics.checkNotNullExpressionValue(set, "singleton(...)");
        }
        return set;
    }
}
