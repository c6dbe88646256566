package update;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * readConfig's job on the controller's executor: the TV's profile, then the latest TV app release
 * from both sources (UpdateFetcher.fetchLatest). Both go to the main thread as TvSetupTask kind 6;
 * a release that could not be read goes as its failure, so the profile still shows.
 */
public final class StateVerifyTask implements Function0 {
    public final TvSetupController controller;
    public final ScreenState state;

    /** kind 1 is the only kind. */
    public StateVerifyTask(TvSetupController controller, ScreenState state, int kind) {
        this.controller = controller;
        this.state = state;
    }

    @Override
    public final Object invoke() {
        HomeGuardManager guard = this.controller.profile;
        if (guard == null) {
            throw new IllegalStateException("请重新连接电视");
        }
        TvProfile profile = guard.buildProfile(this.state);
        Object release;
        try {
            release = UpdateFetcher.instance.fetchLatest();
        } catch (Exception e) {
            release = new Result.Failure(e);
        }
        this.controller.postToMain(new TvSetupTask(this.controller, this.state, profile, release, 6));
        return Unit.INSTANCE;
    }
}
