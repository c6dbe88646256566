/*
 * Holds one guard item's check result and compares by value, with its status readable under two
 * field names.
 */
package update;

import java.util.Objects;

/** One guard item's result. Its status is read as status and as state; equal by value. */
public final class GuardStep {
    public final InstallItem item;
    public final VerifyStatus status;
    public final VerifyStatus state;
    public final String detail;

    public GuardStep(InstallItem item, VerifyStatus status, String detail) {
        this.item = item;
        this.status = status;
        // state always holds the same value as status, so equals and hashCode leave it out.
        this.state = status;
        this.detail = detail;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof GuardStep)) {
            return false;
        }
        GuardStep step = (GuardStep) other;
        // A null detail goes through Objects.equals without error. This uses the same three fields
        // as hashCode, so equal steps hash alike.
        return this.item == step.item && this.status == step.status && Objects.equals(this.detail, step.detail);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.item, this.status, this.detail);
    }

    @Override
    public String toString() {
        return "GuardStep(item=" + this.item + ", status=" + this.status + ", detail=" + this.detail + ")";
    }
}
