package z;

/** apksig's internal Pair (its constructor is private there): a is the first value, b the second. */
public final class f_2 {
    public final Object a;
    public final Object b;

    public f_2(Object a, Object b) {
        this.a = a;
        this.b = b;
    }
}
