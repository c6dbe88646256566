package update;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * The guard items, in the order every switch on their ordinal assumes (GuardSheet, TvSetupTask,
 * ApkVerifier). hint tells where on the TV the item is set by hand; key is added to a result that
 * could not be checked. The Lite edition has no ConfigReceiver and no notification listener.
 */
public enum InstallItem {
    ACCESS("无障碍守护", "在电视的无障碍设置中开启 CyteBex 桌面守护。", false),
    RECOVERY("自动恢复", "请先在电视上确认无障碍守护及通知使用权，再重新核对自动恢复。", true),
    NOTIFICATIONS("通知使用权", "在电视的特殊应用权限中允许 CyteBex 使用通知。", true),
    OVERLAY("显示在其他应用上层", "在电视的特殊应用权限中允许 CyteBex 显示在其他应用上层。", false),
    USAGE("使用情况访问", "在电视的特殊应用权限中允许 CyteBex 访问使用情况。", false),
    BACKGROUND("后台运行", "在电视的应用或电池设置中允许 CyteBex 后台运行。", false),
    AUTOSTART("自启动", "在电视的应用信息中查看 CyteBex 是否有自启动开关。", false);

    public static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    public static final EnumEntries entries = ENTRIES;

    public final String label;
    public final String hint;
    public final String key;
    public final boolean hiddenInLite;

    InstallItem(String label, String hint, boolean hiddenInLite) {
        this.label = label;
        this.hint = hint;
        this.key = "可在电视设置中手动查看「" + label + "」。";
        this.hiddenInLite = hiddenInLite;
    }
}
