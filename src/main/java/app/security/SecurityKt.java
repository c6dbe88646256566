/*
 * Static helpers for three jobs: checking user input for a private-network host and port, locating
 * and verifying APK/ZIP signing data, and low-level X.500, ASN.1 and GF(2^128) arithmetic. Address
 * text flows through parseAddressWithDefaultPort, which picks the host and port from the input or
 * from fallbacks, into parseLanAddress, which checks the literal IPv4 or IPv6 form, the private or
 * link-local scope and the port before building an Endpoint. verifyApkSignature runs ApkVerifier
 * for one SDK version and then compares the single signer certificate against a fixed SHA-256
 * value. verifySignatureBlock passes digests packed by buildSignatureBlocks into certificate-block
 * verification. matchesUnordered pairs RDNs through sameSignerKeys, multiplyGf128 builds on
 * gfMultiplyPart, and findEndOfCentralDirectory and putUint32 require little-endian buffers.
 */
package app.security;

import kotlin.text.MatchResult;
import kotlin.text.StringsKt;
import text.MatcherMatchResult;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.util.Strings;
import app.security2.SecurityUtils;
import app.zip.KeyComparator;
import kotlin.jvm.internal.Intrinsics;
import com.android.apksig.ApkVerifier;
import com.android.apksig.apk.ApkFormatException;
import com.android.apksig.internal.apk.ApkSigResult;
import com.android.apksig.internal.apk.ApkSigningBlockUtilsLite;
import com.android.apksig.internal.apk.ContentDigestAlgorithm;
import com.android.apksig.internal.apk.SignatureNotFoundException;
import com.android.apksig.util.DataSource;
import com.android.apksig.zip.ZipSections;
import verification.VerificationResult;
import update.Endpoint;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import kotlin.ranges.IntRange;
import kotlin.collections.CollectionsKt;
import text.MatchSequence;
import app.codec.CodecException;
import app.collect.TaggedFunction;
import java.util.Iterator;
import text.GroupValues;

public abstract class SecurityKt {
   public static Method addSuppressedMethod;
   public static long counter;

   /**
    * split(delimiters): the parts between the delimiters, found by the delimited-ranges sequence
    * with a delimiter-character finder (TaggedFunction kind 3), as split does with no limit.
    */
   public static List<String> split(CharSequence text, char[] delimiters) {
      Iterator<IntRange> ranges = new MatchSequence(text, 0, new TaggedFunction(3, delimiters)).iterator();
      List<String> parts = new ArrayList<>();
      while (ranges.hasNext()) {
         parts.add(StringsKt.substring(text, ranges.next()));
      }
      return parts;
   }

   /**
    * find(from) resets the matcher and searches from index from; when nothing is found the caller
    * gets null instead of a result object.
    */
   public static final MatcherMatchResult findMatch(Matcher who, int from, CharSequence input) {
      return who.find(from) ? new MatcherMatchResult(who, input) : null;
   }

   // When the first attribute types of both names differ, the second name is searched from its end.
   public static boolean matchesUnordered(X500Name first, X500Name second) {
      // Names with different RDN counts can never match, so this check comes first and stops the
      // search early.
      RDN[] firstEntries = first.getRDNs();
      if (firstEntries.length != second.getRDNs().length) {
         return false;
      }

      // Entries of the right array are set to null once matched, so each RDN of the second name
      // can be used by at most one RDN of the first, and duplicate RDNs count separately.
      RDN[] left = (RDN[]) firstEntries.clone();
      RDN[] right = second.getRDNs();
      AttributeTypeAndValue leftFirst = left[0].getFirst();
      AttributeTypeAndValue rightFirst = right[0].getFirst();
      // Example: a name listed as CN then C, compared with one listed as C then CN, has differing
      // first types, so each RDN is looked up from the end of the second name; reverse stays false
      // when either first entry has no attribute pair.
      boolean reverse = leftFirst != null && rightFirst != null ? !leftFirst.getType().equals(rightFirst.getType()) : false;

      // Every RDN of the first name must find an unused matching RDN in the second; with equal
      // counts, this pairs the two names one to one regardless of order.
      for (int index = 0; index != left.length; ++index) {
         RDN entry = left[index];
         if (reverse) {
            int candidate = right.length - 1;

            while (true) {
               if (candidate < 0) {
                  return false;
               }

               RDN other = right[candidate];
               if (other != null && sameSignerKeys(entry, other)) {
                  right[candidate] = null;
                  break;
               }

               --candidate;
            }
         } else {
            int candidate = 0;

            while (true) {
               if (candidate == right.length) {
                  return false;
               }

               RDN other = right[candidate];
               if (other != null && sameSignerKeys(entry, other)) {
                  right[candidate] = null;
                  break;
               }

               ++candidate;
            }
         }
      }

      return true;
   }

   /**
    * Callers check this before reading or writing multi-byte values at absolute offsets, because
    * those reads and writes follow the buffer's byte order.
    */
   public static void requireLittleEndian(ByteBuffer buffer) {
      if (buffer.order() != ByteOrder.LITTLE_ENDIAN) {
         throw new IllegalArgumentException("ByteBuffer byte order must be little endian");
      }
   }

   public static void checkRangeBounds(int fromIndex, int toIndex, int size) {
      // Bounds are checked first: (2, 5, 4) throws IndexOutOfBoundsException because 5 > 4, while
      // (3, 1, 4) passes that check and then throws IllegalArgumentException; fromIndex == toIndex
      // is allowed as an empty range.
      if (fromIndex >= 0 && toIndex <= size) {
         if (fromIndex > toIndex) {
            StringBuilder message = new StringBuilder();
            message.append("fromIndex: ");
            message.append(fromIndex);
            message.append(" > toIndex: ");
            message.append(toIndex);
            throw new IllegalArgumentException(message.toString());
         }
      } else {
         StringBuilder message = new StringBuilder();
         message.append("fromIndex: ");
         message.append(fromIndex);
         message.append(", toIndex: ");
         message.append(toIndex);
         message.append(", size: ");
         message.append(size);
         throw new IndexOutOfBoundsException(message.toString());
      }
   }

   // Checked exceptions from close() are rethrown unchanged.
   public static final void closeAndSuppress(Closeable closeable, Throwable cause) {
      try {
         if (closeable != null) {
            // With no pending exception, a failing close() propagates out through rethrow
            // unchanged.
            if (cause == null) {
               closeable.close();
               return;
            }

            try {
               closeable.close();
            } catch (Throwable closeException) {
               // Throwable.addSuppressed rejects self-suppression, so the identity check protects
               // the case where close() rethrows cause itself; afterwards the method returns
               // normally and throwing cause is left to the caller.
               if (cause != closeException) {
                  // addSuppressed exists from API 19, below the app's minSdkVersion 26.
                  cause.addSuppressed(closeException);
               }
            }
         }
      } catch (Throwable thrown) {
         // rethrow lets checked exceptions pass without a throws clause, and the throw keyword
         // tells the compiler that this path ends.
         throw rethrow(thrown);
      }
   }

   public static int coerceInRange(int value, int minimum, int maximum) {
      if (minimum > maximum) {
         StringBuilder message = new StringBuilder("Cannot coerce value to an empty range: maximum ");
         message.append(maximum);
         message.append(" is less than minimum ");
         message.append(minimum);
         message.append('.');
         throw new IllegalArgumentException(message.toString());
      } else {
         // Example: (15, 0, 10) gives 10, (-3, 0, 10) gives 0 and (4, 0, 10) gives 4; minimum ==
         // maximum is allowed and always returns that value.
         return value < minimum ? minimum : (value > maximum ? maximum : value);
      }
   }

   public static final String sha256Hex(byte[] bytes) throws IOException, NoSuchAlgorithmException {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] hash = digest.digest(bytes);
      Intrinsics.checkNotNullExpressionValue(hash, "digest(...)");
      StringBuilder builder = new StringBuilder();
      Appendable appendable = (Appendable)builder;
      appendable.append((CharSequence)"");
      int count = 0;

      // Each byte is formatted with %02x, which treats a negative byte as its unsigned value, so
      // -1 becomes ff and 10 becomes 0a; the 32-byte digest yields 64 lowercase hex characters.
      for (byte value : hash) {
         if (++count > 1) {
            appendable.append((CharSequence)"");
         }

         appendable.append((CharSequence)String.format("%02x", Arrays.copyOf(new Object[]{value}, 1)));
      }

      appendable.append((CharSequence)"");
      return builder.toString();
   }

   public static void interleaveBits(long value, long[] out, int offset) {
      // Five xorShiftMix calls run in order with shifts 16, 8, 4, 2 and 1, each with its own mask;
      // out must have room at offset and offset + 1.
      value = SecurityUtils.xorShiftMix(value, 4294901760L, 16);
      value = SecurityUtils.xorShiftMix(value, 280375465148160L, 8);
      value = SecurityUtils.xorShiftMix(value, 67555025218437360L, 4);
      value = SecurityUtils.xorShiftMix(value, 868082074056920076L, 2);
      value = SecurityUtils.xorShiftMix(value, 2459565876494606882L, 1);
      // Both words keep only the bit positions chosen by the same mask; the second is shifted left
      // by one first, so it receives the bits that sat one position lower.
      out[offset] = value & -6148914691236517206L;
      out[offset + 1] = value << 1 & -6148914691236517206L;
   }

   public static z.f_2 findEndOfCentralDirectory(DataSource source, int maxCommentSize) throws IOException {
      // The comment length field holds an unsigned 16-bit value, which is why maxCommentSize is
      // limited to 0..65535; anything else throws.
      if (maxCommentSize >= 0 && maxCommentSize <= 65535) {
         long size = source.size();
         // 22 bytes is the size of the record with an empty comment, so a smaller source cannot
         // contain it.
         if (size < 22L) {
            return null;
         } else {
            // Only the tail that could hold the record plus the longest allowed comment is read.
            // Example: size 100 with maxCommentSize 65535 reads 100 bytes from offset 0; size
            // 100000 with maxCommentSize 1000 reads 1022 bytes from offset 98978.
            int readSize = (int)Math.min((long)maxCommentSize, size - 22L) + 22;
            long readOffset = size - (long)readSize;
            ByteBuffer buffer = source.getByteBuffer(readOffset, readSize);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            requireLittleEndian(buffer);
            int capacity = buffer.capacity();
            int recordOffset = -1;
            if (capacity >= 22) {
               int lastOffset = capacity - 22;
               int maxComment = Math.min(lastOffset, 65535);

               // The 22-byte record stores the length of the comment that follows it at offset 20.
               for (int commentLength = 0; commentLength <= maxComment; ++commentLength) {
                  // The scan starts with an empty comment, meaning the record sits at the very
                  // end, and moves toward the start; a signature that appears inside comment bytes
                  // is skipped unless its length field agrees with its distance from the end.
                  int candidate = lastOffset - commentLength;
                  // 0x06054b50: end of central directory signature
                  if (buffer.getInt(candidate) == 101010256 && (buffer.getShort(candidate + 20) & 0xffff) == commentLength) {
                     recordOffset = candidate;
                     break;
                  }
               }
            }

            if (recordOffset != -1) {
               // slice() starts at the record but has big-endian order by default, so the order is
               // set again; the result pairs this slice with the record's absolute offset in the
               // source, readOffset + recordOffset.
               buffer.position(recordOffset);
               ByteBuffer recordBuffer = buffer.slice();
               recordBuffer.order(ByteOrder.LITTLE_ENDIAN);
               return new z.f_2(recordBuffer, Long.valueOf(readOffset + recordOffset));
            } else {
               return null;
            }
         }
      } else {
         throw new IllegalArgumentException("maxCommentSize: " + maxCommentSize);
      }
   }

   public static Endpoint parseLanAddress(String input, String port) {
      Intrinsics.checkNotNullParameter(port, "port");
      // Surrounding whitespace is removed, then one pair of square brackets is stripped, so an
      // IPv6 literal is checked and stored without them.
      String host = StringsKt.trim(input).toString();
      Intrinsics.checkNotNullParameter(host, "<this>");
      if (host.length() >= 2 && host.startsWith("[") && host.endsWith("]")) {
         host = host.substring(1, host.length() - 1);
         Intrinsics.checkNotNullExpressionValue(host, "substring(...)");
      }

      // The pattern only checks the shape; octet values are checked below. An octet written as 01
      // is refused for its leading zero and one above 255 for its value, while a lone 0 is
      // allowed; parseInt cannot fail because the pattern allows only one to three digits.
      Pattern ipv4Pattern = Pattern.compile("[0-9]{1,3}(\\.[0-9]{1,3}){3}");
      Intrinsics.checkNotNullExpressionValue(ipv4Pattern, "compile(...)");
      boolean isIpv4 = false;
      if (ipv4Pattern.matcher(host).matches()) {
         isIpv4 = true;
         List octets = split(host, new char[]{'.'});
         if (!octets.isEmpty()) {
            // Every octet must lie in 0..255 and carry no leading zero.
            for (String octet : (List<String>) octets) {
               int octetValue = Integer.parseInt(octet);
               if (octetValue < 0 || octetValue >= 256) {
                  isIpv4 = false;
                  break;
               }

               if (octet.length() != 1) {
                  if (octet.length() == 0) {
                     throw new NoSuchElementException("Char sequence is empty.");
                  }

                  if (octet.charAt(0) == '0') {
                     isIpv4 = false;
                     break;
                  }
               }
            }
         }
      }

      boolean isIpv6;
      // An IPv6 literal needs a colon; the part before any % may contain only hex digits and
      // colons, so forms with an embedded dotted IPv4 part are refused, and a zone after % must be
      // 1 to 24 letters, digits, underscores, dots or hyphens.
      if (StringsKt.indexOf(host, ':', 0, false) >= 0) {
         String addressPart = StringsKt.substringBefore(host, '%', host);
         Pattern ipv6Pattern = Pattern.compile("[0-9a-fA-F:]+");
         Intrinsics.checkNotNullExpressionValue(ipv6Pattern, "compile(...)");
         if (ipv6Pattern.matcher(addressPart).matches()) {
            if (StringsKt.indexOf(host, '%', 0, false) >= 0) {
               String zone = StringsKt.substringAfter(host, '%', host);
               Pattern zonePattern = Pattern.compile("[a-zA-Z0-9_.-]{1,24}");
               Intrinsics.checkNotNullExpressionValue(zonePattern, "compile(...)");
               if (!zonePattern.matcher(zone).matches()) {
                  isIpv6 = false;
               } else {
                  isIpv6 = true;
               }
            } else {
               isIpv6 = true;
            }
         } else {
            isIpv6 = false;
         }
      } else {
         isIpv6 = false;
      }

      if (!isIpv4 && !isIpv6) {
         throw new IllegalArgumentException("请输入电视在家庭网络中的 IP 地址");
      }

      InetAddress address;
      // Any failure in getByName becomes null and is refused below with the same message as an
      // address outside the home network.
      try {
         address = InetAddress.getByName(host);
      } catch (Throwable e) {
         address = null;
      }

      // Only private, link-local or unique local (fc00::/7) addresses are accepted.
      if (address == null || address.isLoopbackAddress() || address.isMulticastAddress()
            || address.isAnyLocalAddress() || !address.isSiteLocalAddress() && !address.isLinkLocalAddress()
            && (!(address instanceof Inet6Address) || (((Inet6Address)address).getAddress()[0] & 0xfe) != 252)) {
         // Loopback, multicast, wildcard and public addresses end here; only site-local,
         // link-local and the unique-local IPv6 range pass.
         throw new IllegalArgumentException("请选择同一家庭网络里的电视地址");
      }

      // For IPv4, a last octet of 255 is refused, so an address ending in .255 fails while other
      // host parts pass.
      if (address instanceof Inet4Address) {
         byte[] bytes = ((Inet4Address)address).getAddress();
         Intrinsics.checkNotNullExpressionValue(bytes, "getAddress(...)");
         if (bytes.length == 0) {
            throw new NoSuchElementException("Array is empty.");
         }

         if ((bytes[bytes.length - 1] & 0xff) == 255) {
            throw new IllegalArgumentException("请输入单台电视的地址");
         }
      }

      Object hostPortPattern = Endpoint.HOST_PORT_PATTERN;
      // The port is trimmed and parsed as an integer; empty or non-numeric text throws, and the
      // Endpoint keeps the host without brackets.
      Integer portNumber = StringsKt.toIntOrNull(StringsKt.trim(port).toString());
      if (portNumber == null) {
         throw new IllegalArgumentException("请输入电视显示的端口");
      }

      return new Endpoint(host, portNumber.intValue());
   }

   public static Endpoint parseAddressWithDefaultPort(String input, String port, Integer defaultPort) {
      Intrinsics.checkNotNullParameter(input, "input");
      Intrinsics.checkNotNullParameter(port, "port");
      String host = StringsKt.trim(input).toString();
      // HOST_PORT_PATTERN is tried first and IPV4_PORT_PATTERN only when it fails; group 1 is used
      // as the host and group 2 as the port.
      MatchResult match = Endpoint.HOST_PORT_PATTERN.matchEntire(host);
      if (match == null) {
         match = Endpoint.IPV4_PORT_PATTERN.matchEntire(host);
      }

      if (match != null) {
         String hostGroup = match.getGroupValues().get(1);
         if (hostGroup != null) {
            host = hostGroup;
         }
      }

      String portText;
      if (match != null) {
         portText = match.getGroupValues().get(2);
      } else {
         portText = null;
      }

      // Port priority is a port inside input, then the port argument, then defaultPort; if all of
      // them are empty, the empty text makes parseLanAddress throw its port message.
      if (portText == null) {
         portText = "";
      }

      if (portText.length() == 0) {
         portText = StringsKt.trim(port).toString();
         if (portText.length() == 0) {
            String fallback = null;
            if (defaultPort != null) {
               fallback = defaultPort.toString();
            }

            portText = fallback != null ? fallback : "";
         }
      }

      // Without a match, host stays the trimmed input, and all validation happens in
      // parseLanAddress.
      return parseLanAddress(host, portText);
   }

   // Each block entry is laid out as: entry length, id, value length, value bytes.
   public static HashMap buildSignatureBlocks(HashMap map) {
      // Outer keys are Integer block keys, and each value maps ContentDigestAlgorithm to digest
      // bytes; each key gets one packed byte array.
      HashMap blocks = new HashMap();

      for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
         Map values = (Map) entry.getValue();
         ArrayList pairs = new ArrayList();

         for (Map.Entry valueEntry : (Set<Map.Entry>) values.entrySet()) {
            Integer id = ((ContentDigestAlgorithm) valueEntry.getKey()).getId();
            byte[] data = (byte[]) valueEntry.getValue();
            pairs.add(new z.f_2(id, data));
         }

         // Pairs are sorted before writing, so the output bytes follow KeyComparator(2) and not
         // the HashMap's iteration order.
         Collections.sort(pairs, new KeyComparator(2));
         Integer key = (Integer) entry.getKey();
         int totalSize = 0;

         for (Object pair : pairs) {
            // Each entry costs 12 header bytes plus its data, so a 32-byte digest takes 44 bytes.
            totalSize += ((byte[]) ((z.f_2) pair).b).length + 12;
         }

         ByteBuffer buffer = ByteBuffer.allocate(totalSize);
         buffer.order(ByteOrder.LITTLE_ENDIAN);

         for (Object item : pairs) {
            z.f_2 pair = (z.f_2) item;
            byte[] data = (byte[]) pair.b;
            // The entry length counts the id and value-length fields plus the data, so 32 bytes of
            // data give 40; the buffer is sized exactly, so array() holds no spare bytes.
            buffer.putInt(data.length + 8);
            buffer.putInt(((Integer) pair.a).intValue());
            buffer.putInt(data.length);
            buffer.put(data);
         }

         blocks.put(key, buffer.array());
      }

      return blocks;
   }

   // Carry-less multiplication of two 64-bit words, handled in four interleaved bit lanes.
   public static long gfMultiplyPart(long x, long y) {
      // Each mask keeps every fourth bit, so x0..x3 and y0..y3 are the four lanes; an integer
      // product of lane i and lane j puts its terms on bits congruent to i + j mod 4.
      long x0 = x & 0x1111111111111111L;
      long x1 = x & 0x2222222222222222L;
      long x2 = x & 0x4444444444444444L;
      long x3 = x & 0x8888888888888888L;
      long y0 = y & 0x1111111111111111L;
      long y1 = y & 0x2222222222222222L;
      long y2 = y & 0x4444444444444444L;
      long y3 = y & 0x8888888888888888L;
      // Each output lane XORs the four products whose lane indices add up to that lane mod 4 (for
      // lane 0 these are 0+0, 1+3, 2+2 and 3+1), and its mask drops the bits that belong to other
      // lanes.
      return (x0 * y0 ^ x1 * y3 ^ x2 * y2 ^ x3 * y1) & 0x1111111111111111L
            | (x0 * y1 ^ x1 * y0 ^ x2 * y3 ^ x3 * y2) & 0x2222222222222222L
            | (x0 * y2 ^ x1 * y1 ^ x2 * y0 ^ x3 * y3) & 0x4444444444444444L
            | (x0 * y3 ^ x1 * y2 ^ x2 * y1 ^ x3 * y0) & 0x8888888888888888L;
   }

   public static String extractHost(String input) {
      Intrinsics.checkNotNullParameter(input, "input");
      String host = StringsKt.trim(input).toString();
      MatchResult match = Endpoint.HOST_PORT_PATTERN.matchEntire(host);
      if (match == null) {
         match = Endpoint.IPV4_PORT_PATTERN.matchEntire(host);
      }

      if (match != null) {
         String hostGroup = match.getGroupValues().get(1);
         if (hostGroup != null) {
            return hostGroup;
         }
      }

      // Without a match or a host group, the whole input, passed through trim, is returned.
      return StringsKt.trim(input).toString();
   }

   // Multiplies x by y in GF(2^128) and stores the reduced product in x.
   public static void multiplyGf128(long[] x, long[] y) {
      // All four input words are read before x is written, so x and y may be the same array; y is
      // only read.
      long x0 = x[0];
      long x1 = x[1];
      long y0 = y[0];
      long y1 = y[1];
      // gfMultiplyPart gives only the low 64 bits of a carry-less product; calling it on
      // bit-reversed operands and reversing the result gives the upper bits, so each product below
      // contributes both halves.
      long x0Reversed = Long.reverse(x0);
      long x1Reversed = Long.reverse(x1);
      long y0Reversed = Long.reverse(y0);
      long y1Reversed = Long.reverse(y1);
      long highLow = Long.reverse(gfMultiplyPart(x0Reversed, y0Reversed));
      long low0 = gfMultiplyPart(x0, y0) << 1;
      long highHigh = Long.reverse(gfMultiplyPart(x1Reversed, y1Reversed));
      long product11 = gfMultiplyPart(x1, y1);
      long low1 = product11 << 1;
      // The product of the XORed halves stands in for the two cross products (Karatsuba), so six
      // calls cover the two 64-bit words.
      long highMid = Long.reverse(gfMultiplyPart(x0Reversed ^ x1Reversed, y0Reversed ^ y1Reversed));
      long mid = gfMultiplyPart(x0 ^ x1, y0 ^ y1) << 1 ^ (highHigh ^ low0 ^ low1) ^ (product11 << 63 ^ product11 << 58);
      // The right shifts by 1, 2 and 7 and the left shifts by 57, 62 and 63 combine the partial
      // products and fold the bits above 128 back into the two words written to x.
      x[0] = highLow ^ (mid >>> 7 ^ (mid >>> 1 ^ mid ^ mid >>> 2));
      x[1] = mid << 57 ^ (mid << 63 ^ mid << 62)
            ^ (highMid ^ (low0 ^ highLow ^ highHigh) ^ (low1 ^ low1 >>> 1 ^ low1 >>> 2 ^ low1 >>> 7));
   }

   public static boolean sameSignerKeys(RDN first, RDN second) {
      // Size and array length must both agree; attribute pairs are then compared by position, so a
      // multi-valued RDN with the same pairs in another order does not match.
      if (first.size() != second.size()) {
         return false;
      } else {
         AttributeTypeAndValue[] firstValues = first.getTypesAndValues();
         AttributeTypeAndValue[] secondValues = second.getTypesAndValues();
         if (firstValues.length != secondValues.length) {
            return false;
         } else {
            for (int index = 0; index != firstValues.length; ++index) {
               AttributeTypeAndValue left = firstValues[index];
               AttributeTypeAndValue right = secondValues[index];
               // Identical references, including two nulls, count as equal; otherwise a null on
               // one side fails, the types must be equal, and the values must be equal after
               // AppOpsUtil.normalize.
               if (left != right) {
                  if (left == null) {
                     return false;
                  }

                  if (right == null) {
                     return false;
                  }

                  if (!left.getType().equals(right.getType())) {
                     return false;
                  }

                  if (!AppOpsUtil.normalize(left.getValue()).equals(AppOpsUtil.normalize(right.getValue()))) {
                     return false;
                  }
               }
            }

            return true;
         }
      }
   }

   public static void putUint32(ByteBuffer buffer, long value) {
      requireLittleEndian(buffer);
      // The write lands 16 bytes past the current position and uses an absolute index, so the
      // position does not move.
      int offset = buffer.position() + 16;
      // The int cast keeps the low 32 bits, so 4294967295 is stored as the bytes ff ff ff ff,
      // while -1 or 4294967296 throw.
      if (value >= 0L && value <= 4294967295L) {
         buffer.putInt(offset, (int)value);
      } else {
         throw new IllegalArgumentException("uint32 value of out range: " + value);
      }
   }

   public static ASN1Primitive toAsn1Value(ASN1ObjectIdentifier oid, String value) {
      if (value.length() != 0 && value.charAt(0) == '#') {
         try {
            // A value starting with # holds hex pairs of an encoded ASN.1 object; the length is
            // (length - 1) / 2, so an odd trailing digit is dropped: #0401 gives two bytes, #041
            // gives one.
            int length = (value.length() - 1) / 2;
            byte[] bytes = new byte[length];

            for (int index = 0; index != length; ++index) {
               char high = value.charAt(index * 2 + 1);
               char low = value.charAt(index * 2 + 2);
               bytes[index] = (byte)(AppOpsUtil.hexValue(high) << 4 | AppOpsUtil.hexValue(low));
            }

            return ASN1Primitive.fromByteArray(bytes);
         } catch (IOException e) {
            StringBuilder message = new StringBuilder("can't recode value for oid ");
            message.append(oid.getId());
            throw new CodecException(message.toString());
         }
      } else {
         // One leading backslash is removed, so a value written as \#abc is stored as the text
         // #abc instead of being decoded as hex.
         if (value.length() != 0 && value.charAt(0) == '\\') {
            value = value.substring(1);
         }

         // The oid selects the string type: IA5 for email and DC, GeneralizedTime for date of
         // birth, PrintableString for the listed identifiers, and UTF-8 for everything else.
         if (oid.equals(BCStyle.EmailAddress) || oid.equals(BCStyle.DC)) {
            return new DERIA5String(value);
         } else if (oid.equals(BCStyle.DATE_OF_BIRTH)) {
            return new ASN1GeneralizedTime(value);
         } else if (oid.equals(BCStyle.C) || oid.equals(BCStyle.SERIALNUMBER) || oid.equals(BCStyle.DN_QUALIFIER) || oid.equals(BCStyle.TELEPHONE_NUMBER) || oid.equals(BCStyle.JURISDICTION_C)) {
            return new DERPrintableString(value);
         } else {
            // The UTF-8 branch encodes the chars and decodes them back before building
            // DERUTF8String; an IOException from the stream becomes IllegalStateException.
            char[] chars = value.toCharArray();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try {
               Strings.toUTF8ByteArray(chars, stream);
            } catch (IOException e) {
               throw new IllegalStateException("cannot encode string to byte array!");
            }

            return new DERUTF8String(Strings.fromUTF8ByteArray(stream.toByteArray()));
         }
      }
   }

   public static IntRange rangeUntil(int start, int end) {
      // end - 1 would overflow at Integer.MIN_VALUE, so that case returns the empty range;
      // otherwise rangeUntil(0, 5) is 0..4 and rangeUntil(5, 5) is 5..4, which is empty.
      return end <= Integer.MIN_VALUE ? IntRange.Companion.getEMPTY() : new IntRange(start, end - 1);
   }

   public static ApkSigResult verifySignatureBlock(DataSource source, ZipSections sections, byte[] certificateDigest, HashMap digests, int minSdkVersion, int maxSdkVersion) throws IOException, NoSuchAlgorithmException, SignatureNotFoundException {
      ApkSigResult result = new ApkSigResult(0);
      // 0x6dff800d: id of the signing block that is read
      ByteBuffer block = ApkSigningBlockUtilsLite.findSignature(source, sections, 1845461005).signatureBlock;
      VerificationResult signer = new VerificationResult();
      // The signer record is added before verification, so the errors and warnings it collects are
      // seen by containsErrors and containsWarnings.
      result.mSigners.add(signer);

      try {
         CertificateFactory factory = CertificateFactory.getInstance("X.509");
         // The block's first length-prefixed slice is verified against the blocks built from
         // digests, the expected certificate digest and the SDK range.
         SecurityUtils.verifyCertificateBlock(ApkSigningBlockUtilsLite.getLengthPrefixedSlice(block), factory, signer, buildSignatureBlocks(digests), certificateDigest, minSdkVersion, maxSdkVersion);
         // verified becomes true only when verification finished with neither errors nor warnings.
         result.verified = !result.containsErrors() && !result.containsWarnings();
         return result;
      } catch (CertificateException e) {
         throw new IllegalStateException("Failed to obtain X.509 CertificateFactory", e);
      } catch (ApkFormatException | BufferUnderflowException e) {
         signer.addWarning(20);
         return result;
      }
   }

   public static void verifyApkSignature(File apkFile, int sdkVersion) throws IOException, NoSuchAlgorithmException, CertificateEncodingException {
      ApkVerifier.Result result;
      try {
         // sdkVersion serves as both the lowest and the highest platform version checked, so only
         // that one version's signature rules apply.
         Integer minSdkVersion = sdkVersion;
         result = new ApkVerifier.Builder(apkFile).setMinCheckedPlatformVersion(minSdkVersion).setMaxCheckedPlatformVersion(sdkVersion).build().verify();
      } catch (Exception e) {
         throw new IOException("无法读取完整的 APK 数字签名，请重新下载安装包。", e);
      }

      // An unverified APK throws in the else branch; a verified APK returns only through the hash
      // match below.
      if (result.isVerified()) {
         List certificates = result.getSignerCertificates();
         Intrinsics.checkNotNullExpressionValue(certificates, "getSignerCertificates(...)");
         // singleOrNull gives null when there are zero or several signer certificates, so an APK
         // with more than one signer is refused.
         X509Certificate certificate = (X509Certificate)CollectionsKt.singleOrNull(certificates);
         if (certificate != null) {
            byte[] encoded = certificate.getEncoded();
            Intrinsics.checkNotNullExpressionValue(encoded, "getEncoded(...)");
            // The certificate chosen by singleOrNull must have a DER encoding whose lowercase SHA-256
            // hex equals this exact string; a null certificate or any mismatch throws the same
            // IOException.
            if (Intrinsics.areEqual(sha256Hex(encoded), "ed28a19770dac5f926e7adf27224f05dd07d1a6dd54af89fc663bbcf102c41dd")) {
               return;
            }
         }

         throw new IOException("安装包签名证书与 Nimbora 官方证书不匹配。");
      } else {
         throw new IOException("APK 数字签名验证失败，请重新下载安装包。");
      }
   }

   public static void xorBlockAt(int offset, byte[] block, byte[] source) {
      // XORs source[offset]..source[offset + 15] into block[0]..block[15] in place, four bytes per
      // pass; the do-while runs four passes, so source needs offset + 16 bytes and block needs 16.
      int index = 0;

      do {
         block[index + 0] = (byte)(byte)(block[index + 0] ^ source[offset + index]);
         block[index + 1] = (byte)(block[index + 1] ^ source[offset + index + 1]);
         block[index + 2] = (byte)(block[index + 2] ^ source[offset + index + 2]);
         block[index + 3] = (byte)(block[index + 3] ^ source[offset + index + 3]);
         index += 4;
      } while(index < 16);
   }

   public static void xorBlock(byte[] x, byte[] y) {
      // The same 16-byte in-place XOR with both arrays indexed from 0; x is changed and y is only
      // read.
      int index = 0;

      do {
         x[index + 0] = (byte)(byte)(x[index + 0] ^ y[index + 0]);
         x[index + 1] = (byte)(x[index + 1] ^ y[index + 1]);
         x[index + 2] = (byte)(x[index + 2] ^ y[index + 2]);
         x[index + 3] = (byte)(x[index + 3] ^ y[index + 3]);
         index += 4;
      } while(index < 16);
   }

   // Throws any throwable without declaring it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // T is erased, so the cast is not checked at runtime and the original throwable leaves
      // unchanged; the RuntimeException return type lets callers write throw rethrow(...) so the
      // compiler treats that path as ending.
      throw (T) thrown;
   }
}
