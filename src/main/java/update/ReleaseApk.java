/*
 * Describes a release APK by SHA-256, a list of URLs, an optional code and an optional minimum
 * SDK. Value equality, hashing and toString cover all four fields.
 */
package update;

import java.util.List;

import P.f_2;

public final class ReleaseApk {
   public final String sha256;
   public final List<String> urls;
   /**
    * code and minSdk may be null. hashCode substitutes 0 for either, and toString prints null.
    */
   public final Long code;
   public final Integer minSdk;

   public ReleaseApk(String sha256, List urls, Long code, Integer minSdk) {
      this.sha256 = sha256;
      this.urls = urls;
      this.code = code;
      this.minSdk = minSdk;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof ReleaseApk)) {
         return false;
      } else {
         ReleaseApk apk = (ReleaseApk)other;
         if (!f_2.a(this.sha256, apk.sha256)) {
            return false;
         } else if (!f_2.a(this.urls, apk.urls)) {
            return false;
         } else if (!f_2.a(this.code, apk.code)) {
            return false;
         } else {
            return f_2.a(this.minSdk, apk.minSdk);
         }
      }
   }

   @Override
   public int hashCode() {
      // sha256 and urls are hashed without null checks, so both must be non-null.
      int result = (this.sha256.hashCode() * 31 + this.urls.hashCode()) * 31;
      Long code = this.code;
      int minSdkHash = 0;
      int codeHash;
      // A null code contributes 0. For example, sha256 hash s, urls hash u, no code and minSdk 21
      // give ((s*31+u)*31+0)*31+21.
      if (code == null) {
         codeHash = 0;
      } else {
         codeHash = code.hashCode();
      }

      result = (result + codeHash) * 31;
      Integer minSdk = this.minSdk;
      if (minSdk != null) {
         minSdkHash = minSdk.hashCode();
      }

      return result + minSdkHash;
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder("ReleaseApk(sha256=");
      builder.append(this.sha256);
      builder.append(", urls=");
      builder.append(this.urls);
      builder.append(", code=");
      builder.append(this.code);
      builder.append(", minSdk=");
      builder.append(this.minSdk);
      builder.append(")");
      return builder.toString();
   }
}
