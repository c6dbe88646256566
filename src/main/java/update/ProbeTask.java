package update;

import kotlin.jvm.functions.Function0;

/**
 * Runs against one captured TV session; mode picks which of the two branches invoke() takes.
 */
public final class ProbeTask implements Function0 {
    public final int mode;
    public final HomeGuardManager connection;
    public final Edition edition;
    public final ScreenState session;

    public ProbeTask(HomeGuardManager connection, ScreenState session, Edition edition, int mode) {
        this.mode = mode;
        this.connection = connection;
        this.session = session;
        this.edition = edition;
    }

    // Mode 0 checks that the connection, TV user and installed package are unchanged;
    // any other mode reads the accessibility settings of the TV user.
    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0: {
                if (this.connection.shell.isConnected()) {
                    int currentUser = this.connection.getCurrentUser();
                    ScreenState screenState = this.session;
                    // The TV user may have switched since the session was captured. A mismatch
                    // falls through to the exception below.
                    if (currentUser == screenState.user) {
                        Edition edition = this.edition;
                        if (P.f_2.a(this.connection.identifyPackage(screenState.user, screenState.api, edition.packageName), screenState.installed.get(edition.packageName))) {
                            return F.e_2.c;
                        }
                    }
                }
                // Reached when any of the three checks fails, so a disconnect, a user switch and a
                // package change all raise this same error.
                throw new IllegalStateException("连接、电视用户或应用版本已变化");
            }
            default: {
                ScreenState screenState = this.session;
                int user = screenState.user;
                // Both settings are read for the session's user, not for whichever user is current
                // now.
                String services = this.connection.getSecureSetting("enabled_accessibility_services", user);
                String enabled = this.connection.getSecureSetting("accessibility_enabled", screenState.user);
                return this.connection.resolveConnectionState(user, this.edition, services, enabled);
            }
        }
    }
}
