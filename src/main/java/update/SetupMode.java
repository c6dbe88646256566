package update;

/** What the assistant does after installing the TV app; label is shown in the install sheet. */
public enum SetupMode {
    DEFAULT("设为默认桌面"),
    GUARD("配置守护权限"),
    ONLY("仅安装");

    public final String label;

    SetupMode(String label) {
        this.label = label;
    }
}
