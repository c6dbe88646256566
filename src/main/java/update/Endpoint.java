/*
 * Holds a host and a port that must lie in 1 to 65535, and renders them as a host:port authority.
 * Hosts containing ':' are put in brackets. Two patterns are exposed for reading bracketed and
 * dotted-numeric host:port text, and equality and hashing use both fields.
 */
package update;

import P.f_2;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class Endpoint {
   /**
    * Group 1 is the text inside the brackets and group 2 the optional port after ':'. For example,
    * [::1]:8080 gives ::1 and 8080, and [::1] alone leaves group 2 empty.
    */
   public static final Regex HOST_PORT_PATTERN = new Regex("\\[([^\\[\\]]+)](?::([0-9]+))?");
   public static final Regex IPV4_PORT_PATTERN;
   public final String host;
   public final int port;

   static {
      // Group 1 is a run of digits and dots and group 2 the digits after a ':'. Both groups are
      // required.
      IPV4_PORT_PATTERN = new Regex("([0-9.]+):([0-9]+)");
   }

   public Endpoint(String host, int port) {
      super();
      this.host = host;
      this.port = port;
      // Checked after the fields are set, but the throw means no instance escapes. Both 0 and
      // 65536 fail, with a user-facing message.
      if (1 > port || port >= 65536) {
         throw new IllegalArgumentException("请输入电视显示的端口（1 至 65535）");
      }
   }

   /**
    * Example: host ::1 with port 8080 gives [::1]:8080, and host tv.local gives tv.local:8080.
    */
   public final String toAuthority() {
      String host = this.host;
      String authority;
      // hosts containing ':' (IPv6) are wrapped in brackets
      if (StringsKt.indexOf(host, ':', 0, false) >= 0) {
         StringBuilder builder = new StringBuilder();
         builder.append('[');
         builder.append(host);
         builder.append("]:");
         builder.append(this.port);
         authority = builder.toString();
      } else {
         authority = host + ':' + this.port;
      }

      return authority;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof Endpoint)) {
         return false;
      } else {
         Endpoint endpoint = (Endpoint)other;
         if (!f_2.a(this.host, endpoint.host)) {
            return false;
         } else {
            return this.port == endpoint.port;
         }
      }
   }

   @Override
   public int hashCode() {
      return this.host.hashCode() * 31 + Integer.hashCode(this.port);
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder("Endpoint(host=");
      builder.append(this.host);
      builder.append(", port=");
      builder.append(this.port);
      builder.append(")");
      return builder.toString();
   }
}
