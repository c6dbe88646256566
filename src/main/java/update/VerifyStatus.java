/*
 * Verification outcomes of a guard step, each carrying its display label.
 */
package update;

public enum VerifyStatus {
    VERIFIED("已核实"),
    MANUAL("需手动处理"),
    FAILED("配置失败"),
    UNVERIFIED("待核实"),
    NA("本版不适用"),
    STOPPED("未执行");

    public final String label;

    VerifyStatus(String label) {
        this.label = label;
    }
}
