package certs;

import com.android.apksig.internal.util.Pair;

/** apksig's Pair of a JCA signature algorithm name and its parameters (or null). */
public final class AlgorithmSpec {
    public final Object first;
    public final Object second;

    public AlgorithmSpec(Pair pair) {
        this.first = pair.getFirst();
        this.second = pair.getSecond();
    }
}
