/*
 * Lists five service connection states, each carrying a fixed display label.
 */
package update;

public enum ServiceState {
   OFF("未开启"),
   PENDING("已开启，等待服务连接"),
   CONNECTED("服务已连接"),
   UNCONFIRMED("已开启，连接状态待核实"),
   UNKNOWN("无法确认");

   public final String label;

   private ServiceState(String label) {
      this.label = label;
   }
}
