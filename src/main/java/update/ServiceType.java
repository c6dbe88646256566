package update;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * The DNS-SD service types a TV's debugging service announces: the wireless-debugging pairing and
 * connect ports, and plain ADB over the network. NsdDiscoverer browses every entry.
 */
public enum ServiceType {
    PAIR("_adb-tls-pairing._tcp", "无线调试配对"),
    CONNECT("_adb-tls-connect._tcp", "无线调试连接"),
    ADB("_adb._tcp", "ADB 调试");

    public static final EnumEntries registry = EnumEntriesKt.enumEntries(values());
    public final String serviceType;
    public final String label;

    ServiceType(String serviceType, String label) {
        this.serviceType = serviceType;
        this.label = label;
    }
}
