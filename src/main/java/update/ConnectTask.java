/*
 * Background job that rebuilds the connection report. It takes the controller's connected profile
 * and passes it to buildReport, along with the prior screen state, the edition and the refresh and
 * silent flags. A missing profile raises an IOException, and anything thrown by buildReport leaves
 * invoke() unchanged.
 */
package update;

import kotlin.jvm.functions.Function0;

import java.io.IOException;

import kotlin.Unit;

public final class ConnectTask implements Function0 {
    public final TvSetupController session;
    public final ScreenState before;
    public final Edition current;
    public final boolean forceRefresh;
    public final boolean silent;

    public ConnectTask(TvSetupController session, ScreenState before, Edition current, boolean forceRefresh, boolean silent) {
        this.session = session;
        this.before = before;
        this.current = current;
        this.forceRefresh = forceRefresh;
        this.silent = silent;
    }

    @Override
    public final Object invoke() {
        try {
            TvSetupController session = this.session;
            HomeGuardManager profile = session.profile;
            // A null profile means there is no live connection, so the task stops at once with a
            // reconnect message.
            if (profile == null) {
                throw new IOException("请重新连接电视");
            }
            session.buildReport(profile, before, current, forceRefresh, silent);
            return Unit.INSTANCE;
        } catch (Throwable error) {
            // The original exception type, checked or not, reaches whoever runs this task.
            throw rethrow(error);
        }
    }

    /**
     * The erased cast lets checked exceptions escape invoke() undeclared.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
