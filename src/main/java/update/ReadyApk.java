/*
 * Pairs an APK file with its ApkIdentity, a SHA-256 string and a set of ABIs, as a value type.
 * Equality, hashing and toString cover all four fields.
 */
package update;

import java.io.File;
import java.util.Set;

import P.f_2;

public final class ReadyApk {
   public final File file;
   public final ApkIdentity app;
   public final String sha256;
   public final Set abis;

   public ReadyApk(File file, ApkIdentity app, String sha256, Set abis) {
      f_2.e(sha256, "sha256");
      this.file = file;
      this.app = app;
      this.sha256 = sha256;
      this.abis = abis;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof ReadyApk)) {
         return false;
      } else {
         ReadyApk apk = (ReadyApk)other;
         // Fields are compared in declaration order, and the first mismatch returns false.
         if (!f_2.a(this.file, apk.file)) {
            return false;
         } else if (!f_2.a(this.app, apk.app)) {
            return false;
         } else if (!f_2.a(this.sha256, apk.sha256)) {
            return false;
         } else {
            return f_2.a(this.abis, apk.abis);
         }
      }
   }

   @Override
   public int hashCode() {
      // Calls hashCode on every field directly, so all four must be non-null for hashing to
      // succeed.
      return ((this.file.hashCode() * 31 + this.app.hashCode()) * 31 + this.sha256.hashCode()) * 31 + this.abis.hashCode();
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder("ReadyApk(file=");
      builder.append(this.file);
      builder.append(", app=");
      builder.append(this.app);
      builder.append(", sha256=");
      builder.append(this.sha256);
      builder.append(", abis=");
      builder.append(this.abis);
      builder.append(")");
      return builder.toString();
   }
}
