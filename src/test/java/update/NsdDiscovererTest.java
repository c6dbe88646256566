/*
 * Tests the network service discoverer against Robolectric's shadow NsdManager for the CONNECT
 * service type. Each test fakes the platform's found, resolved and lost callbacks, then idles the
 * main looper so the discoverer's reaction runs. It then checks the lists the discoverer handed to
 * its callback, or its services field. The setup builds the activity, registers the callback and
 * starts discovery before every test, so a discovery listener is in place for found() and the lost
 * event to call.
 */
package update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import app.cytebex.assistant.MainActivity;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

@RunWith(RobolectricTestRunner.class)
public final class NsdDiscovererTest {
    /**
     * Every list the discoverer hands to its callback, in order. The callback copies each one, so
     * a later change to the discoverer's own list leaves earlier entries as they were.
     */
    private final List<List<NearbyEndpoint>> published = new ArrayList<>();
    private MainActivity activity;
    private ShadowNsdManager nsd;
    private NsdDiscoverer discoverer;

    @Before
    public void startDiscovery() {
        activity = Robolectric.buildActivity(MainActivity.class).get();
        nsd = Shadow.extract(activity.getSystemService(NsdManager.class));
        discoverer = new NsdDiscoverer(activity, services -> published.add(new ArrayList<>(services)));
        discoverer.start();
    }

    private NsdServiceInfo found(String name) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(ServiceType.CONNECT.serviceType);
        // Calls the listener that start() registered, as the platform would on finding the
        // service. The looper idle after it runs what the discoverer posted to the main thread.
        nsd.getDiscoveryListeners(ServiceType.CONNECT.serviceType).get(0).onServiceFound(info);
        shadowOf(Looper.getMainLooper()).idle();
        return info;
    }

    // Answers the newest resolve of the service, as NsdManager would.
    private void resolve(NsdServiceInfo info, String address) throws Exception {
        List<NsdManager.ResolveListener> listeners = nsd.getResolveListeners(info);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(info.getServiceName());
        resolved.setServiceType(info.getServiceType());
        // The answer carries the given address and the same fixed port tv() uses, so a published
        // endpoint equals tv(name, address).
        resolved.setHost(InetAddress.getByName(address));
        resolved.setPort(37001);
        // A timed-out resolve is retried with a new listener for the same service (four in the
        // timeout test), so only the last one belongs to the attempt still waiting.
        listeners.get(listeners.size() - 1).onServiceResolved(resolved);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static NearbyEndpoint tv(String name, String host) {
        return new NearbyEndpoint(name, host, 37001, ServiceType.CONNECT);
    }

    @Test
    public void foundTvsAreResolvedOneByOneAndALostOneDisappears() throws Exception {
        NsdServiceInfo first = found("TV one");
        NsdServiceInfo second = found("TV two");
        // One resolve at a time: the second waits for the first.
        assertNull(nsd.getResolveListeners(second));
        resolve(first, "192.168.77.20");
        resolve(second, "192.168.77.21");
        // Index 1 is the second list published, the one after both resolves; it holds both TVs,
        // with the first-resolved first.
        assertEquals(Arrays.asList(tv("TV one", "192.168.77.20"), tv("TV two", "192.168.77.21")), published.get(1));

        // Losing the first TV removes it from services; the field is read directly rather than
        // through published.
        nsd.getDiscoveryListeners(ServiceType.CONNECT.serviceType).get(0).onServiceLost(first);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(tv("TV two", "192.168.77.21")), discoverer.services);
    }

    @Test
    public void ownAndPublicAddressesAreLeftOut() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress("192.168.77.50/24"));
        // The active network gets a /24 link address, which the discoverer takes as the phone's
        // own; the first resolve below answers with that same address.
        shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), link);
        NsdServiceInfo own = found("This phone");
        NsdServiceInfo outside = found("Far TV");
        NsdServiceInfo tv = found("TV");
        resolve(own, "192.168.77.50");
        resolve(outside, "203.0.113.7");
        resolve(tv, "192.168.77.21");
        // Exactly one list was published: the resolves to the own address and to the public one
        // produced no publication, and the third produced a list holding just the TV.
        assertEquals(Arrays.asList(Arrays.asList(tv("TV", "192.168.77.21"))), published);
    }

    @Test
    public void aResolveThatTimesOutIsRetriedThreeTimesThenDropped() {
        NsdServiceInfo silent = found("Silent TV");
        // Sixty seconds of looper time covers the first attempt and every retry timeout, with no
        // answer ever given.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // Four listeners means the first resolve plus three retries; the TV is then dropped and
        // nothing is ever published for it.
        assertEquals(4, nsd.getResolveListeners(silent).size());
        assertTrue(published.isEmpty());
    }
}
