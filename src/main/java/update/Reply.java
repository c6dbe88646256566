/*
 * Holds the exit code and text of a reply and turns a failing reply into an IOException.
 * throwIfError fails when the code is non-zero or when AppOpsUtil.hasErrorOutput flags the text.
 * It builds the message from the given prefix followed by AppOpsUtil.errorDetail of the text.
 */
package update;

import java.io.IOException;

import P.f_2;

import kotlin.text.Regex;

import app.security.AppOpsUtil;

public final class Reply {
   /**
    * Case-insensitive and multiline, so any line that starts, after optional spaces, with one of
    * these markers matches, as in 'Error: x' or '  Failure [X]'.
    */
   public static final Regex ERROR_PATTERN = new Regex("(?im)^\\s*(?:error(?:[: ]|$)|exception|securityexception|java\\.lang\\.|permission denial|failure\\s*\\[|unknown (?:command|option)|no activity found|failed to set)");
   public final int code;
   public final String text;

   /**
    * Arguments come as text then code, the reverse of the field order.
    */
   public Reply(String text, int code) {
      f_2.e(text, "text");
      this.code = code;
      this.text = text;
   }

   public final void throwIfError(String prefix) throws IOException {
      // A zero code is not enough on its own, since output flagged as an error also fails.
      if (this.code != 0 || AppOpsUtil.hasErrorOutput(this.text)) {
         String text = this.text;
         throw new IOException(prefix.concat(AppOpsUtil.errorDetail(text)));
      }
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof Reply)) {
         return false;
      } else {
         Reply reply = (Reply)other;
         if (this.code != reply.code) {
            return false;
         } else {
            return f_2.a(this.text, reply.text);
         }
      }
   }

   @Override
   public int hashCode() {
      return Integer.hashCode(this.code) * 31 + this.text.hashCode();
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder("Reply(code=");
      builder.append(this.code);
      builder.append(", text=");
      builder.append(this.text);
      builder.append(")");
      return builder.toString();
   }
}
