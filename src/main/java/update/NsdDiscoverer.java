/*
 * Discovers local network services of every ServiceType through NsdManager, resolves them one at a
 * time and publishes the reachable NearbyEndpoint values to a ResultCallback. start() takes a
 * multicast lock and registers one DiscoveryListener per type. Their found and lost events run on
 * the main-thread handler as ServiceEventTask, which records a ResolveTicket in serviceStates,
 * queues a ServiceRequest and calls resolveNext(). resolveNext() starts at most one resolve at a
 * time, with a 2.5 s timeout. handleResolved() turns the result into an endpoint or schedules a
 * backoff retry, then moves on to the next request. The generation counter goes up on each start
 * and stop so that late callbacks from an earlier session are ignored, and stop() clears all state
 * and releases any waiting pendingResult.
 */
package update;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.security.SecurityKt;
import app.cytebex.assistant.MainActivity;
import compat.AndroidVersion;
import state.ServiceStateStore;
import app.security2.SecurityUtils;
import app.collect.IterableWrapper;
import sequences.SequenceSource;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.enums.EnumEntries;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.Pair;
import app.collect.TaggedFunction;
import kotlin.collections.CollectionsKt;

public final class NsdDiscoverer {
    public final NsdManager nsdManager;
    public final WifiManager wifiManager;
    public final ConnectivityManager connectivityManager;
    public final Handler handler;
    /**
     * Holds only the listeners whose discoverServices call did not throw in start(). stop() stops
     * each one and clears the list.
     */
    public final ArrayList discoveryListeners;
    /**
     * Held from start() until stop(). It stays null when there is no Wi-Fi manager, when the lock
     * is null, or when creating or acquiring it threw.
     */
    public WifiManager.MulticastLock multicastLock;
    /**
     * Holds the requests added for newly found services. stop() clears it so nothing from the old
     * session is resolved.
     */
    public final ArrayDeque pendingQueue;
    /**
     * Maps a (ServiceType, service name) pair to its resolve ticket. A request is resolved or
     * retried only while its ticket is still present, so removing a key when a service is lost, or
     * clearing the map in stop(), cancels that service's pending work.
     */
    public final ServiceStateStore serviceStates;
    /**
     * Holds endpoints keyed by the same pair, in insertion order. publish() copies the values into
     * services.
     */
    public final LinkedHashMap resolved;
    /**
     * True only on API 33 or later when AndroidVersion.getApiLevel() is at least 7. It chooses
     * getHostAddresses() over the single getHost() and allows stopServiceResolution().
     */
    public final boolean supportsHostAddresses;
    /**
     * The one resolve in flight, or null when none is running. resolveNext() starts a new resolve
     * only while this is null.
     */
    public ResolveJob resolveJob;
    /**
     * Increased by both start() and stop(). Listeners and event tasks carry the value from when
     * discovery started, and they are ignored once it changes.
     */
    public int generation;
    public boolean running;
    public final ResultCallback callback;
    /**
     * A waiter blocked on its latch for a fallback endpoint. publish() completes it when an
     * endpoint can be selected, and stop() releases it with a null result.
     */
    public ResultHolder pendingResult;
    /**
     * Volatile and replaced with a new list instead of being modified, so readers on other threads
     * see a whole snapshot.
     */
    public volatile List services;

    public NsdDiscoverer(MainActivity mainActivity, ResultCallback resultCallback) {
        this.callback = resultCallback;
        this.nsdManager = (NsdManager) mainActivity.getSystemService(NsdManager.class);
        this.wifiManager = (WifiManager) mainActivity.getApplicationContext().getSystemService(WifiManager.class);
        this.connectivityManager = (ConnectivityManager) mainActivity.getSystemService(ConnectivityManager.class);
        // Listener callbacks are posted again to this main-looper handler, so the event, resolve
        // and timeout tasks run on the main thread one after another.
        this.handler = new Handler(Looper.getMainLooper());
        this.discoveryListeners = new ArrayList();
        this.pendingQueue = new ArrayDeque();
        ServiceStateStore store = new ServiceStateStore();
        store.map = new LinkedHashMap();
        this.serviceStates = store;
        this.resolved = new LinkedHashMap();
        this.services = CollectionsKt.emptyList();
        this.supportsHostAddresses = Build.VERSION.SDK_INT >= 33 && AndroidVersion.getApiLevel() >= 7;
    }

    public final void handleResolved(ResolveJob resolveJob, NsdServiceInfo nsdServiceInfo, boolean z) {
        // A late callback from a job that timed out or was replaced must not clear the current
        // job. Such a callback is dropped without calling resolveNext().
        if (this.resolveJob != resolveJob) {
            return;
        }
        // Clearing the job and its timeout first lets the resolveNext() call at the end start the
        // next request. z asks stopResolve to also cancel the platform resolution.
        stopResolve(resolveJob, z);
        ServiceRequest sr = (ServiceRequest) resolveJob.request;
        // After stop(), only the final resolveNext() runs, and it returns at once because running
        // is false.
        if (this.running) {
            ResolveTicket state = sr.ticket;
            ServiceStateStore stateStore = this.serviceStates;
            // A missing ticket means the service was lost or discovery was restarted, so the
            // result is discarded and no retry is scheduled.
            if (stateStore.containsState(state)) {
                Long backoffMs = null;
                if (nsdServiceInfo != null) {
                    int port;
                    Endpoint endpoint = null;
                    Iterable list;
                    // With host-address support, every advertised address is a candidate.
                    // Otherwise only the single host is used, or nothing if it is null.
                    if (this.supportsHostAddresses) {
                        list = nsdServiceInfo.getHostAddresses();
                    } else {
                        InetAddress host = nsdServiceInfo.getHost();
                        if (host != null) {
                            list = SecurityUtils.singletonListOf(host);
                        } else {
                            list = CollectionsKt.emptyList();
                        }
                    }
                    // Collects every address this device holds, from the link properties of each
                    // network and from every network interface, so the candidate addresses can be
                    // filtered against them below.
                    Set own = SetsKt.createSetBuilder();
                    Network[] networks = this.connectivityManager.getAllNetworks();

                    for (Network network : networks) {
                        LinkProperties properties = this.connectivityManager.getLinkProperties(network);
                        Iterable linkAddresses;

                        if (properties != null && (linkAddresses = properties.getLinkAddresses()) != null)
                            for (LinkAddress address : ((Iterable<LinkAddress>) linkAddresses)) {
                                InetAddress inetAddress = address.getAddress();

                                own.add(inetAddress);
                            }
                    }
                    Object result;

                    // getNetworkInterfaces() may return null or throw. Either way the interface
                    // scan is skipped and only the link-property addresses count.
                    try {
                        Enumeration value = NetworkInterface.getNetworkInterfaces();

                        result = null;

                        if (value != null) {
                            Object networkInterfaceList = Collections.list(value);

                            result = networkInterfaceList;
                        }
                    } catch (Throwable e) {
                        result = null;
                    }
                    List interfaces = (List) result;

                    List onInterfaces = interfaces != null ? interfaces : CollectionsKt.emptyList();

                    Iterator iterator = onInterfaces.iterator();

                    while (iterator.hasNext()) {
                        NetworkInterface networkInterface = (NetworkInterface) iterator.next();
                        Enumeration inetAddresses = networkInterface.getInetAddresses();

                        List addresses = Collections.list(inetAddresses);

                        own.addAll(addresses);
                    }

                    Set ownAddresses = SetsKt.build(own);

                    port = nsdServiceInfo.getPort();

                    // Candidates are the advertised addresses run through filterNot against
                    // ownAddresses, copied into a list and ordered by OrderComparator(0). The
                    // first address that yields an endpoint wins.
                    IterableWrapper wrapper = new IterableWrapper(0, list);

                    TaggedFunction tagged = new TaggedFunction(8, ownAddresses);

                    Sequence filter = SequencesKt.filterNot(wrapper, tagged);
                    OrderComparator comparator = new OrderComparator(0);

                    ArrayList<InetAddress> sorted = new ArrayList<>();

                    SequencesKt.toCollection(filter, sorted);

                    if (sorted.size() > 1) {
                        Collections.sort(sorted, comparator);
                    }

                    for (InetAddress address : sorted) {
                        boolean isLocalIpv6;
                        Object parsed;
                        // link-local IPv6 addresses without a scope id are skipped
                        if (address instanceof Inet6Address && ((Inet6Address) address).isLinkLocalAddress() && ((Inet6Address) address).getScopeId() == 0) {
                            isLocalIpv6 = true;
                        } else {
                            isLocalIpv6 = false;
                        }
                        if (isLocalIpv6) {
                            parsed = null;
                        } else {
                            try {
                                String hostAddress = address.getHostAddress();

                                // A null host text becomes an empty string. If parseLanAddress
                                // throws, that counts the same as a null result, and the loop
                                // tries the next address.
                                if (hostAddress == null) {
                                    hostAddress = "";
                                }
                                parsed = SecurityKt.parseLanAddress(hostAddress, String.valueOf(port));
                            } catch (Throwable e) {
                                parsed = null;
                            }
                        }

                        Endpoint selectedEndpoint = (Endpoint) parsed;

                        if (selectedEndpoint != null) {
                            endpoint = selectedEndpoint;
                            break;
                        }
                    }

                    // If no address produced an endpoint, nothing is published and backoffMs stays
                    // null, so this service gets no retry.
                    if (endpoint != null) {
                        // The ticket key is the (ServiceType, name) pair. The new endpoint
                        // therefore replaces any earlier one for the same service before publish()
                        // hands the list to the callback.
                        Pair processor = (Pair) state.key;
                        String processorName = nsdServiceInfo.getServiceName();
                        NearbyEndpoint service = new NearbyEndpoint(processorName, endpoint.host, endpoint.port, (ServiceType) processor.getFirst());

                        this.resolved.put(processor, service);

                        this.publish();
                    }
                } else if (stateStore.containsState(state)) {
                    int nextAttempt = state.attempts;

                    // retry with exponential backoff, at most three times
                    if (nextAttempt != 3) {
                        state.attempts = nextAttempt + 1;
                        backoffMs = 250L << nextAttempt;
                    }
                }
                if (backoffMs != null) {
                    long backoff = backoffMs.longValue();
                    // Posted with the same request, whose ticket keeps the increased attempt
                    // count.
                    DispatchTask retryJob = new DispatchTask(this, sr, 0);
                    this.handler.postDelayed(retryJob, backoff);
                }
            }
        }
        // Runs on every path past the stale-job check, so each finished resolve leads to an
        // attempt at the next one.
        resolveNext();
    }

    /**
     * Starts the next resolve only when running and idle. It walks a single-use sequence of
     * candidate requests built from this discoverer, skips any whose ticket has left
     * serviceStates, and resolves the first that remains; with none left it does nothing.
     */
    public final void resolveNext() {
        ResolveJob job;
        if (this.running && this.resolveJob == null) {
            TaggedFunction function = new TaggedFunction(7, this);
            SequenceSource source = new SequenceSource(function, new TaggedFunction(1, function));
            Iterator iterator = SequencesKt.constrainOnce(source).iterator();
            Object eligible;
            do {
                boolean hasEligibleRequest = iterator.hasNext();

                if (!hasEligibleRequest) {
                    eligible = null;
                    break;
                }
                Object element = iterator.next();
                eligible = element;

            } while (!this.serviceStates.containsState(((ServiceRequest) eligible).ticket));

            ServiceRequest sr = (ServiceRequest) eligible;

            if (sr != null) {
                job = new ResolveJob(this, sr);
            } else {
                job = null;
            }
            if (job != null) {
                // The job is recorded before resolveService, so handleResolved() treats a callback
                // posted from it as current.
                this.resolveJob = job;
                ServiceResolveTask timeoutTask = (ServiceResolveTask) job.timeoutTask;
                // The timeout task limits a resolve to 2.5 s. stopResolve() removes it when the
                // job finishes first.
                this.handler.postDelayed(timeoutTask, 2500L);
                boolean failed = false;
                try {
                    this.nsdManager.resolveService(sr.service, (ResolveListener) job.listener);
                } catch (Throwable e) {
                    failed = true;
                }
                // A resolveService call that throws is reported through a task posted for the same
                // job instead of being handled inline, so resolveNext() returns before the failure
                // is processed.
                if (failed) {
                    this.handler.post(new ServiceResolveTask(this, job, 0));
                }
            }
        }
    }

    /**
     * Copies resolved into services, then offers the list to a pending waiter. When
     * selectWirelessFallback picks an endpoint from the previous and failed endpoints and the new
     * list, the waiter receives it and its latch is released; the callback gets the full list in
     * every case.
     */
    public final void publish() {
        Collection values = this.resolved.values();

        this.services = CollectionsKt.toList(values);

        ResultHolder pending = this.pendingResult;

        if (pending != null) {
            Endpoint selected = SecurityUtils.selectWirelessFallback(pending.previous, pending.failed, this.services);

            if (selected != null) {
                this.pendingResult = null;

                // The result is stored before countDown(), so the thread that wakes reads it.
                pending.result = selected;

                pending.latch.countDown();
            }
        }

        this.callback.onResult(this.services);
    }

    /**
     * Detaches the job and cancels its timeout. With z set and host-address support, it also
     * cancels the platform resolution and ignores anything that call throws.
     */
    public final void stopResolve(ResolveJob resolveJob, boolean z) {
        this.resolveJob = null;
        ServiceResolveTask timeoutTask = (ServiceResolveTask) resolveJob.timeoutTask;
        this.handler.removeCallbacks(timeoutTask);
        if (z && this.supportsHostAddresses) {
            try {
                this.nsdManager.stopServiceResolution((ResolveListener) resolveJob.listener);
            } catch (Throwable th) {

            }
        }
    }

    public final void start() {
        // Does nothing while discovery is already running.
        if (this.running) return;

        this.running = true;

        // A new generation makes callbacks from earlier sessions fail the generation check.
        generation++;

        int done = generation;

        Object result = null;
        boolean failed = false;

        try {
            WifiManager wifi = this.wifiManager;
            if (wifi != null) {
                WifiManager.MulticastLock lock = wifi.createMulticastLock("Nimbus local discovery");

                result = lock;

                if (lock != null) {
                    // The lock is not reference-counted, so the single release() in stop() fully
                    // frees it.
                    lock.setReferenceCounted(false);
                    lock.acquire();
                }
            }
        } catch (Throwable e) {
            failed = true;
        }

        WifiManager.MulticastLock multicastLock;
        if (failed) {
            multicastLock = null;
        } else {
            multicastLock = (WifiManager.MulticastLock) result;
        }

        this.multicastLock = multicastLock;

        EnumEntries registry = ServiceType.registry;

        Iterator types = registry.iterator();

        while (types.hasNext()) {
            ServiceType type = (ServiceType) types.next();

            DiscoveryListener listener = new DiscoveryListener(this, done, type);

            try {
                // Protocol 1 is NsdManager.PROTOCOL_DNS_SD. A type whose registration throws is
                // skipped and kept out of discoveryListeners, so stop() never tries to unregister
                // it.
                this.nsdManager.discoverServices(type.serviceType, 1, listener);

                this.discoveryListeners.add(listener);
            } catch (Throwable e) {
            }
        }
    }

    public final void stop() {
        // Any waiter is released with a null result even when discovery is not running, so a
        // blocked thread does not keep waiting on a stopped discoverer.
        ResultHolder pending = this.pendingResult;

        if (pending != null) {
            pending.result = null;

            pending.latch.countDown();
        }

        this.pendingResult = null;

        if (!this.running) return;

        this.running = false;

        // Increasing the generation makes event tasks still queued from this session do nothing.
        ++this.generation;

        ArrayList listeners = this.discoveryListeners;

        Iterator iterator = ((Iterable) listeners).iterator();

        while (iterator.hasNext()) {
            NsdManager.DiscoveryListener it = (NsdManager.DiscoveryListener) iterator.next();

            try {
                this.nsdManager.stopServiceDiscovery(it);
            } catch (Throwable e) {
            }
        }
        this.discoveryListeners.clear();

        try {
            WifiManager.MulticastLock lock = this.multicastLock;

            if (lock != null) {
                lock.release();
            }
        } catch (Throwable e) {
        }

        this.multicastLock = null;

        this.pendingQueue.clear();

        // Clearing the tickets as well makes requests still held elsewhere fail the containsState
        // check.
        this.resolved.clear();

        ((LinkedHashMap) this.serviceStates.map).clear();

        this.services = CollectionsKt.emptyList();

        ResolveJob resolveJob = this.resolveJob;

        // The in-flight resolve is stopped last, including the platform call. Its late callback
        // then fails the job check in handleResolved().
        if (resolveJob != null) {
            this.stopResolve(resolveJob, true);
        }
    }
}
