package P;

import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * Stands for kotlin.jvm.internal.FunctionReferenceImpl, the base of Kotlin's function references
 * (ActionRunner, SleepCall, TrimCall). R8 left its constructors with other arities, and the
 * subclasses read the bound receiver as c.
 */
public abstract class e_2 extends FunctionReferenceImpl {
    public final Object c;

    // An unbound reference; SleepCall and TrimCall take one argument.
    public e_2(Class owner, String name, String signature, int flags) {
        super(1, owner, name, signature, flags);
        this.c = NO_RECEIVER;
    }

    // A reference bound to receiver; the last argument is always 0 and is not kept.
    public e_2(int arity, Object receiver, Class owner, String name, String signature, int flags, int unused) {
        super(arity, receiver, owner, name, signature, flags);
        this.c = receiver;
    }
}
