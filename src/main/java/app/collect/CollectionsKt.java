/*
 * Builds a list from varargs and returns the shared EmptyList when no elements are given.
 */
package app.collect;

import app.security2.SecurityUtils;

import java.util.Arrays;
import java.util.List;

import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;

public abstract class CollectionsKt extends SecurityUtils {
    public static List listOf(Object... elements) {
        int length = elements.length;
        if (length <= 0) {
            return EmptyList.INSTANCE;
        }
        // Arrays.asList is fixed-size and backed by the elements array, so set() on the result
        // writes into that array.
        List asList = Arrays.asList(elements);
        Intrinsics.checkNotNullExpressionValue(asList, "asList(...)");
        return asList;
    }
}
