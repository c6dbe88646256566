/*
 * Orders three kinds of object by a small rank chosen by kind. Kind 0 compares InetAddress values,
 * kind 1 compares NearbyEndpoint values by the ordinal of their kind, and any other value compares
 * TvRelease values by source. Each branch casts both arguments, so a kind that does not match the
 * element type throws ClassCastException. The ranks are passed to SecurityUtils.compareNullable.
 */
package update;

import P.f_2;

import app.security2.SecurityUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Comparator;

public final class OrderComparator implements Comparator {
   public final int kind;

   public OrderComparator(int kind) {
      this.kind = kind;
   }

   @Override
   public int compare(Object first, Object second) {
      int mode = this.kind;
      if (mode != 0) {
         if (mode != 1) {
            TvRelease firstRelease = (TvRelease)first;
            TvRelease secondRelease = (TvRelease)second;
            // releases from the official site come first
            byte firstRank;
            // Only an exact match of the given source string ranks 0. Two releases that both
            // match, or both miss, get equal ranks.
            if (f_2.a(firstRelease.source, "\u5b98\u7f51")) {
               firstRank = 0;
            } else {
               firstRank = 1;
            }

            byte secondRank;
            if (f_2.a(secondRelease.source, "\u5b98\u7f51")) {
               secondRank = 0;
            } else {
               secondRank = 1;
            }

            return SecurityUtils.compareNullable(firstRank, secondRank);
         } else {
            NearbyEndpoint firstEndpoint = (NearbyEndpoint)first;
            // Ordinals follow the declaration order of the kind enum's constants.
            int firstOrdinal = firstEndpoint.kind.ordinal();
            return SecurityUtils.compareNullable(firstOrdinal, ((NearbyEndpoint)second).kind.ordinal());
         }
      } else {
         // IPv4 addresses come first
         InetAddress firstAddress = (InetAddress)first;
         InetAddress secondAddress = (InetAddress)second;
         byte firstRank;
         // Inet6Address and any other non-IPv4 address rank 1.
         if (!(firstAddress instanceof Inet4Address)) {
            firstRank = 1;
         } else {
            firstRank = 0;
         }

         byte secondRank;
         if (!(secondAddress instanceof Inet4Address)) {
            secondRank = 1;
         } else {
            secondRank = 0;
         }

         return SecurityUtils.compareNullable(firstRank, secondRank);
      }
   }
}
