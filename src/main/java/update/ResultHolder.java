/*
 * One-shot handoff of an endpoint: the latch starts at 1, a writer sets result and then counts
 * down, and a waiter reads result after await. A null result means no endpoint was found.
 */
package update;

import java.util.concurrent.CountDownLatch;

import kotlin.jvm.internal.Intrinsics;

public final class ResultHolder {
    public final Endpoint previous;
    public final Endpoint failed;
    public Endpoint result;
    public final CountDownLatch latch;

    public ResultHolder(Endpoint previous, Endpoint failed) {
        Intrinsics.checkNotNullParameter(previous, "previous");
        Intrinsics.checkNotNullParameter(failed, "failed");
        this.previous = previous;
        this.failed = failed;
        this.latch = new CountDownLatch(1);
    }
}
