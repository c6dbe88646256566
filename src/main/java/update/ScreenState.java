package update;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * The TV as read after a connect or refresh (HomeGuardManager.readDeviceState). tvId is null when
 * the TV has no usable Android ID; it is also read as deviceId.
 */
public final class ScreenState {
    public final String tvId;
    public final String deviceId;
    public final int user;
    public final String model;
    public final int api;
    /** The HOME activity the TV resolves now. */
    public final String home;
    /** The HOME role holder (API 29 and later). */
    public final String role;
    public final Set candidates;
    /** HOME candidates of system packages that are no edition. */
    public final Set stock;
    /** The factory desktop: the first stock HOME stored for this TV, else the current stock one. */
    final String chosenHome;
    /** By package name, the editions' packages that are installed. */
    public final LinkedHashMap<String, InstalledPackage> installed;
    public final LinkedHashMap<Edition, ServiceState> guards;

    public ScreenState(String tvId, int user, String model, int api, String home, String role, Set candidates, Set stock, String chosenHome, LinkedHashMap<String, InstalledPackage> installed, LinkedHashMap<Edition, ServiceState> guards) {
        this.tvId = tvId;
        this.deviceId = tvId;
        this.user = user;
        this.model = model;
        this.api = api;
        this.home = home;
        this.role = role;
        this.candidates = candidates;
        this.stock = stock;
        this.chosenHome = chosenHome;
        this.installed = installed;
        this.guards = guards;
    }

    public final String chosenHome() {
        return this.chosenHome;
    }
}
