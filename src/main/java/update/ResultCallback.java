package update;

import java.util.List;

/** Receives the resolved TVs, in discovery order, each time the list changes. */
public interface ResultCallback {
    void onResult(List<NearbyEndpoint> services);
}
