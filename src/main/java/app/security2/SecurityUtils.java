/*
 * Groups unrelated static helpers with a set of abstract instance hooks that the static code never
 * calls. The verification path starts in verifyCertificateBlock, which reads a length-prefixed
 * certificate block and checks the certificate's SHA-256 against an expected digest. It then calls
 * verifySignatures for each digest and for an optional signed-record section, and a record may
 * lead on to validateLastEntry; most steps return as soon as the shared VerificationResult holds
 * an error. Other helpers convert ints and longs to and from byte arrays in both byte orders and
 * describe ASN.1 tags using two tag-class encodings (0–3, and 64/128/192 as BouncyCastle reports
 * them). The rest hash a file, test exceptions for connection timeouts, and parse or pick
 * endpoints for a local http server on ports 8790–8799.
 */
package app.security2;

import app.io.ArrayAsList;
import app.io.ResultMapper;
import app.io.WaitNode;

import app.security.AppOpsUtil;
import app.security.SecurityKt;

import com.android.apksig.internal.asn1.Asn1TagClass;
import com.android.apksig.internal.asn1.Asn1Type;

import org.bouncycastle.asn1.ASN1TaggedObject;

import blocks.Block;

import kotlin.collections.CollectionsKt;

import certs.AlgorithmSpec;
import certs.ShellExecutor;

import errors.MalformedDataException;


import kotlin.jvm.internal.ClassBasedDeclarationContainer;
import kotlin.text.Regex;
import lang.RuntimeChecks;

import records.ErrorRecord;

import kotlin.Result;

import kotlin.sequences.Sequence;
import sequences.SequenceSource;


import kotlin.text.MatchResult;

import kotlin.reflect.KClass;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import update.Endpoint;
import update.LinkValidator;
import update.NearbyEndpoint;
import update.ServiceType;
import update.ConnectionMode;

import verification.ChainException;
import verification.CollectionCapacity;
import verification.EmptySet;
import com.android.apksig.internal.apk.SignatureAlgorithm;
import verification.VerificationResult;
import kotlin.text.StringsKt;

/**
 * <p>Static helpers for signature verification, ASN.1 tag descriptions, byte conversions and
 * connection address parsing, plus abstract atomic update operations.<p>
 */
public abstract class SecurityUtils {

  /**
   * Reads the certificates encoded in {@code lastEntry} and checks that the last one is the
   * signer certificate.
   *
   * @param lastEntry encoded certificate records.
   * @param signerCertificate signer certificate expected as the last certificate.
   * @param result structure in which errors and warnings are added.
   */
  public static void validateLastEntry(
      byte[] lastEntry,
      ShellExecutor signerCertificate,
      VerificationResult result) {
    // certificates is the result's own chain list, not a copy, so parsed certificates are appended
    // after any already there and the last-element check sees the whole chain; with no blocks and
    // an empty chain, get(-1) throws IndexOutOfBoundsException, which the final catch reports as
    // error 33.
    List certificates = result.certificateChain;
    try {
      ByteBuffer lastEntryBuffer = ByteBuffer.wrap(lastEntry).order(ByteOrder.LITTLE_ENDIAN);

      // The buffer reads multi-byte values little-endian, so parseBlocks sees the entry in that
      // order.
      List<Block> blocks = AppOpsUtil.parseBlocks(lastEntryBuffer);
      // Extract all certificates included in the last entry.
      for (int i = 0; i < blocks.size(); i++) {
        Block block = blocks.get(i);
        certificates.add(block.certificate);
      }
      // Expect the last certificate to be the same as the signer certificate.
      if (!signerCertificate.equals(certificates.get(certificates.size() - 1))) {
        result.addError(34);
        return;
      }
    } catch (SecurityException e) {
      result.addError(35);
    } catch (IllegalArgumentException e) {
      result.addError(34);
    } catch (Exception e) {
      result.addError(33);
    }
  }

  public static final Endpoint selectWirelessFallback(
      Endpoint previous,
      Endpoint failed,
      List<NearbyEndpoint> services) {
    RuntimeChecks.checkParameter(previous, "previous");
    RuntimeChecks.checkParameter(failed, "failed");
    RuntimeChecks.checkParameter(services, "services");
    // Services are dropped by port alone, so any service on the failed port is excluded whatever
    // its host.
    ArrayList filtered = new ArrayList();
    for (Object next : services) {
      if (((NearbyEndpoint) next).port != failed.port) filtered.add(next);
    }
    return findConnectedService(previous, filtered, ConnectionMode.WIRELESS);
  }

  /** Describes an ASN.1 tag based on the tag type class and tag type value. */
  public static String describeAsn1Type(int typeClass, int typeValue) {
    // An unsupported class throws here, before the value is looked at.
    String typeClassStr = describeTagClass(typeClass);
    String typeValueStr;
    switch (typeValue) {
      case 0x01:
        typeValueStr = "BOOLEAN";
        break;
      case 0x02:
        typeValueStr = "INTEGER";
        break;
      case 0x03:
        typeValueStr = "BIT STRING";
        break;
      case 0x04:
        typeValueStr = "OCTET STRING";
        break;
      case 0x05:
        typeValueStr = "NULL";
        break;
      case 0x06:
        typeValueStr = "OBJECT IDENTIFIER";
        break;
      case 0x10:
        typeValueStr = "SEQUENCE";
        break;
      case 0x11:
        typeValueStr = "SET";
        break;
      case 0x17:
        typeValueStr = "UTC TIME";
        break;
      case 0x18:
        typeValueStr = "GENERALIZED TIME";
        break;
      default:
        // Unknown values are shown as unpadded hex, for example 0x0c gives "0xc".
        typeValueStr = "0x" + Integer.toHexString(typeValue);
        break;
    }

    // Class 2 maps to an empty string, so describeAsn1Type(2, 0x02) gives "INTEGER" while
    // describeAsn1Type(0, 0x10) gives "UNIVERSAL SEQUENCE".
    if (typeClassStr.isEmpty()) {
      return typeValueStr;
    } else {
      return typeClassStr + " " + typeValueStr;
    }
  }

  public static String describeTagClass(int typeClass) {
    switch (typeClass) {
      case 0:
        return "UNIVERSAL";
      case 1:
        return "APPLICATION";
      case 2:
        // Class 2 is context-specific in the 0–3 numbering; it is left unlabelled rather than
        // named.
        return "";
      case 3:
        return "PRIVATE";
      default:
        throw new IllegalArgumentException(
            "Unsupported type class: " + typeClass);
    }
  }

  /**
   * Verifies the provided set of signatures and populates the {@code result}.
   *
   * @param data signed data
   * @param signatures signatures to be verified
   */
  public static void verifySignatures(
      byte[] data,
      int minSdkVersion,
      int maxSdkVersion,
      ShellExecutor signingCertificate,
      ByteBuffer signatures,
      VerificationResult result) {
    List<CollectionCapacity> parsedSignatures = new ArrayList<>(1);
    int signatureCount = 0;
    // Each entry is a length-prefixed slice holding an int algorithm id followed by
    // length-prefixed signature bytes; signatureCount is 1-based, so the third entry failing
    // reports 3.
    while (signatures.hasRemaining()) {
      signatureCount++;
      try {
        ByteBuffer signature = EmptySet.readLengthPrefixedSlice(signatures);
        int sigAlgorithmId = signature.getInt();
        byte[] sigBytes = EmptySet.readLengthPrefixedBytes(signature);
        SignatureAlgorithm signatureAlgorithm = SignatureAlgorithm.findById(sigAlgorithmId);
        // Unknown algorithm ids only add a warning and are skipped, so a list made only of unknown
        // ids ends in error 17 below.
        if (signatureAlgorithm == null) {
          result.warnings.add(new ErrorRecord(19, new Object[] {sigAlgorithmId}));
          continue;
        }
        parsedSignatures.add(new CollectionCapacity(signatureAlgorithm, sigBytes));
      } catch (MalformedDataException | BufferUnderflowException e) {
        // Any malformed entry stops all verification, including entries that parsed before it.
        result.addError(20, signatureCount);
        return;
      }
    }
    // Verify the signature algorithm.
    if (parsedSignatures.isEmpty()) {
      result.addError(17);
      return;
    }

    List<CollectionCapacity> filtered = null;
    try {
      // selectSignatures narrows the parsed list for the SDK range; only the signatures it returns
      // are checked below.
      filtered = EmptySet.selectSignatures(
          parsedSignatures, minSdkVersion, maxSdkVersion, true);
    } catch (ChainException ex) {
      // The error text lists every parsed algorithm, comma-separated, not only those that fit the
      // SDK range.
      StringBuilder sb = new StringBuilder();
      for (CollectionCapacity sig : parsedSignatures) {
        if (sb.length() > 0) sb.append(", ");
        sb.append(sig.algorithm);
      }
      result.addError(26, sb.toString(), ex);
      return;
    }
    // Verify the signature.
    for (CollectionCapacity sig : filtered) {
      SignatureAlgorithm signatureAlgorithm = sig.algorithm;
      // The algorithm gives a JCA name plus an optional parameter spec; when the spec is null no
      // parameters are set.
      AlgorithmSpec signatureParams = new AlgorithmSpec(signatureAlgorithm.getJcaSignatureAlgorithmAndParams());
      String jcaAlgorithmName = (String) signatureParams.first;
      AlgorithmParameterSpec jcaAlgorithmSpec = (AlgorithmParameterSpec) signatureParams.second;
      // signingCertificate must be non-null here; verifyCertificateBlock only reaches this call
      // after its certificate parsed and matched the digest.
      PublicKey publicKey = signingCertificate.certificate.getPublicKey();
      byte[] signatureBytes = sig.signature;
      Signature jcaSignature;
      try {
        jcaSignature = Signature.getInstance(jcaAlgorithmName);
        jcaSignature.initVerify(publicKey);
        // Parameters are applied after initVerify and before update, as java.security.Signature
        // needs them in place before data is fed in.
        if (jcaAlgorithmSpec != null) {
          jcaSignature.setParameter(jcaAlgorithmSpec);
        }
        jcaSignature.update(data);
        boolean sigVerified = jcaSignature.verify(signatureBytes);
        // The first signature that fails to verify stops the loop, so later signatures in the list
        // are not checked.
        if (!sigVerified) {
          result.addError(21, signatureAlgorithm);
          return;
        }
      } catch (InvalidKeyException
          | InvalidAlgorithmParameterException
          | SignatureException
          | NoSuchAlgorithmException e) {
        result.addError(22, signatureAlgorithm, e);
        return;
      }
    }
  }

  public static void verifyCertificateBlock(
      ByteBuffer certificateBlock,
      CertificateFactory certificateFactory,
      VerificationResult result,
      HashMap<Integer, byte[]> digests,
      byte[] digestContentData,
      int minSdkVersion,
      int maxSdkVersion)
      throws NoSuchAlgorithmException, MalformedDataException {
    // Read the signing certificate.
    byte[] attestedCertificateBytes = EmptySet.readLengthPrefixedBytes(certificateBlock);

    // certificateBlock is consumed strictly in order: certificate bytes, then the signatures
    // slice, then optionally the signed content and its signatures; each read advances the buffer
    // position, so reordering reads misparses the block.
    ShellExecutor credentialCertificate = null;
    try {
      X509Certificate certificate =
          (X509Certificate)
              certificateFactory.generateCertificate(new ByteArrayInputStream(attestedCertificateBytes));
      credentialCertificate = new ShellExecutor(certificate, attestedCertificateBytes);
      result.signingCertificates.add(credentialCertificate);
    } catch (CertificateException e) {
      // On a parse failure credentialCertificate stays null and the error check below returns
      // before it is used.
      result.addError(18, e);
    }

    // Compare the digest of the certificate with the expected digest.
    if (credentialCertificate != null) {
      // The digest is taken over the raw encoded certificate bytes, not the parsed object, and
      // must equal digestContentData byte for byte.
      MessageDigest md256 = MessageDigest.getInstance("SHA-256");
      md256.update(attestedCertificateBytes);
      byte[] computedAttestationDigests = md256.digest();

      if (!Arrays.equals(digestContentData, computedAttestationDigests)) {
        result.addError(
            27,
            EmptySet.toHex(computedAttestationDigests),
            EmptySet.toHex(digestContentData));
        // Error 27 gets the computed digest's hex first and the expected digest's hex second.
        credentialCertificate = null;
      }
    }
    // This also returns when the result already held errors before this call.
    if (result.hasErrors() || result.isFailed()) {
      return;
    }
    // Verify the signatures of all digests except the one with id 31.
    ByteBuffer signatures2 = EmptySet.readLengthPrefixedSlice(certificateBlock);
    // Each entry maps an int algorithm id to the slice of its signature data; a repeated id keeps
    // only the later slice.
    HashMap<Integer, ByteBuffer> signatureMap = new HashMap<>();
    while (signatures2.hasRemaining()) {
      ByteBuffer footer = EmptySet.readLengthPrefixedSlice(signatures2);
      int alg = footer.getInt();
      ByteBuffer sig = EmptySet.readLengthPrefixedSlice(footer);

      signatureMap.put(alg, sig);
    }

    for (Map.Entry<Integer, byte[]> id : digests.entrySet()) {
      // Digest id 31 needs no signature and is skipped.
      if (id.getKey() == 31) {
        continue;
      }
      // Try to find an associated signature.
      if (!signatureMap.containsKey(id.getKey())) {
        // A digest with no matching signature entry ends verification with error 17; since HashMap
        // order is unspecified, which of several missing ids is hit first can vary.
        result.addError(17);
        return;
      }
      byte[] data = id.getValue();
      ByteBuffer signature = signatureMap.get(id.getKey());

      // The looked-up slice is parsed again by verifySignatures as its own list of length-prefixed
      // signatures.
      verifySignatures(
          data, minSdkVersion, maxSdkVersion, credentialCertificate, signature, result);
      if (result.hasErrors() || result.isFailed()) {
        return;
      }
    }

    // Verify the signed records, if present.
    if (!certificateBlock.hasRemaining()) {
      return;
    }
    // Without remaining bytes the block ends after the digest signatures; otherwise two more
    // length-prefixed slices follow.
    ByteBuffer combinedDigestContent = EmptySet.readLengthPrefixedSlice(certificateBlock);
    ByteBuffer endorsedSignatures = EmptySet.readLengthPrefixedSlice(certificateBlock);

    byte[] combinedDigestContentBytes = new byte[combinedDigestContent.remaining()];

    combinedDigestContent.get(combinedDigestContentBytes);
    // get moved the position to the limit; flip sets the limit to that position and the position
    // to 0, so a 40-byte slice becomes readable again from byte 0 to 40 for record parsing below.
    combinedDigestContent.flip();

    // The endorsed signatures must cover the exact bytes of the combined content before any record
    // inside it is trusted.
    verifySignatures(
        combinedDigestContentBytes,
        minSdkVersion,
        maxSdkVersion,
        credentialCertificate,
        endorsedSignatures,
        result);
    if (result.isFailed() || result.hasErrors()) return;

    // The records are signed, process each of them.
    ByteBuffer contentVerification = EmptySet.readLengthPrefixedSlice(combinedDigestContent);
    // Records come from the start of the flipped combined content; each is a length-prefixed slice
    // with an int id and the remaining bytes as data, and the 1-based index is reported on
    // failure.
    int contentVerificationIdx = 0;
    while (contentVerification.hasRemaining()) {
      contentVerificationIdx++;
      try {
        ByteBuffer record = EmptySet.readLengthPrefixedSlice(contentVerification);
        int recordId = record.getInt();
        byte[] data = new byte[record.remaining()];
        record.get(data);

        // Only two record ids are handled; any other id adds warning 32 and the loop goes on.
        if (recordId == -1654455305) {
          // Errors that validateLastEntry adds do not stop this loop; later records are still
          // parsed.
          validateLastEntry(data, credentialCertificate, result);
          continue;
        } else if (recordId == -465807034) {
          // The data must hold at least 8 bytes read as a little-endian long; fewer throws
          // BufferUnderflowException, reported as error 31, and a zero or negative value adds
          // error 38 without stopping the loop.
          long timestamp = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getLong();
          if (timestamp <= 0) {
            result.addError(38, timestamp);
          }
          continue;
        } else {
          // Unsupported data record.
          result.warnings.add(new ErrorRecord(32, new Object[] {recordId}));
          continue;
        }
      } catch (MalformedDataException | BufferUnderflowException e) {
        result.addError(31, contentVerificationIdx);
        return;
      }
    }
  }

  public static int readIntBigEndian(int offset, byte[] bytes) {
    // The first byte is not masked because shifting by 24 pushes its sign-extended bits out of the
    // int.
    return (bytes[offset] << 24)
        | ((bytes[offset + 1] & 0xFF) << 16)
        | ((bytes[offset + 2] & 0xFF) << 8)
        | (bytes[offset + 3] & 0xFF);
  }

  public static void bytesToLongs(byte[] bytes, long[] longs) {
    // Read i64-s, big-endian.
    for (int i = 0, o = 0; i < 2; i++, o += 8) {
      // Masking each half with 0xFFFFFFFFL stops sign extension; an unmasked low half of
      // 0x80000000 would become 0xFFFFFFFF80000000 and overwrite the high word. Exactly bytes 0–15
      // are read into longs[0] and longs[1].
      long in64 = ((readIntBigEndian(o, bytes) & 0xFFFFFFFFL) << 32)
          | (readIntBigEndian(o + 4, bytes) & 0xFFFFFFFFL);
      longs[i] = in64;
    }
  }

  /** Swaps the bits selected by {@code seed} with the bits {@code shift} positions higher. */
  public static long xorShiftMix(long x, long seed, int shift) {
    // t marks the pairs selected by seed whose two bits differ; XORing t and t << shift flips
    // both, swapping them. Example: x=0b10, seed=0b01, shift=1 gives t=0b01 and the result 0b01.
    long t = seed & (x >>> shift ^ x);
    return x ^ (t ^ t << shift);
  }

  public static List markDone(List builder) {
    // ListBuilder.build(): the builder turns read-only and is returned, or the shared empty list
    // when it holds nothing.
    return CollectionsKt.build(builder);
  }

  public static void checkContextTag(ASN1TaggedObject readResult) {
    int tagClass = readResult.getTagClass();
    if (tagClass != 128) {
      String actualTagType;
      switch (tagClass) {
        case 64:
          actualTagType = "APPLICATION";
          break;
        case 128:
          actualTagType = "CONTEXT";
          break;
        case 192:
          actualTagType = "PRIVATE";
          break;
        default:
          actualTagType = "UNIVERSAL";
          break;
      }
      throw new IllegalStateException(
          "Expected CONTEXT tag but found " + actualTagType);
    }
  }

  public static int compareNullable(Comparable a, Comparable b) {
    // Identical references, including two nulls, compare equal without calling compareTo.
    if (a == b) {
      return 0;
    }
    return a.compareTo(b);
  }

  /**
   * Returns whether the sequence of throwables built from {@code e} contains a
   * {@link ConnectException} or a {@link SocketTimeoutException}.
   */
  public static final boolean isConnectionTimeout(Exception e) {
    // Each throwable in the sequence is checked in turn, and the first ConnectException or
    // SocketTimeoutException ends the search with true.
    SequenceSource throwables = SequenceSource.from(e, new ResultMapper(4));
    Iterator iterator = throwables.iterator();
    while (iterator.hasNext()) {
      Throwable throwable = (Throwable) iterator.next();
      if ((throwable instanceof ConnectException) ||
          (throwable instanceof SocketTimeoutException)) {
        return true;
      }
    }
    return false;
  }

  public static final String sha256Hex(File file) throws IOException, NoSuchAlgorithmException {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    FileInputStream fileInput = new FileInputStream(file);
    // The 8 KiB stream buffer sits under 64 KiB reads, so each read usually returns several
    // buffered chunks.
    BufferedInputStream input = new BufferedInputStream(fileInput, 8192);
    try {
      byte[] buf = new byte[65536];
      while (true) {
        int read = input.read(buf);
        if (read < 0) {
          break;
        }
        digest.update(buf, 0, read);
      }
    } catch (Throwable t) {
      // On failure the stream is closed with any close error suppressed into t, then t is
      // rethrown; the normal path closes it after the loop.
      SecurityKt.closeAndSuppress(input, t);
      throw t;
    }
    input.close();

    byte[] hash = digest.digest();
    RuntimeChecks.checkValue(hash, "digest(...)");
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append((CharSequence) "");
    int count = 0;
    // Each byte becomes two lowercase hex digits, so -1 gives "ff" and a 32-byte SHA-256 gives 64
    // characters.
    for (byte b : hash) {
      if (++count > 1) stringBuilder.append((CharSequence) "");
      stringBuilder
        .append((CharSequence) String.format("%02x", Arrays.copyOf(new Object[] {Byte.valueOf(b)}, 1)));
    }
    stringBuilder.append((CharSequence) "");
    return stringBuilder.toString();
  }
  public static byte[] getUtf8Bytes(String value) {
    return value.getBytes(Charset.forName("UTF-8"));
  }
  public static final Class toBoxedClass(KClass typeRef) {
    RuntimeChecks.checkParameter(typeRef, "<this>");
    // Any other KClass kind fails this cast with ClassCastException; non-primitive classes are
    // returned unchanged.
    Class cls = ((ClassBasedDeclarationContainer) typeRef).getJClass();
    if (cls.isPrimitive()) {
      // Each primitive Class name is mapped to its wrapper, so int.class gives Integer.class.
      switch (cls.getName()) {
        case "int": return Integer.class;
        case "long": return Long.class;
        case "float": return Float.class;
        case "double": return Double.class;
        case "char": return Character.class;
        case "short": return Short.class;
        case "byte": return Byte.class;
        case "void": return Void.class;
        case "boolean": return Boolean.class;
      }
    }
    return cls;
  }
  public static int tagClassValue(Asn1TagClass tagClass) {
    // The first four ordinals pass through unchanged as tag-class numbers 0–3; a later constant
    // throws.
    switch (tagClass.ordinal()) {
      case 0:
        return 0;
      case 1:
        return 1;
      case 2:
        return 2;
      case 3:
        return 3;
      default:
        throw new IllegalArgumentException("Unsupported tag class: " + tagClass);
    }
  }
  public static int universalTagNumber(Asn1Type dataType) {
    // The enum ordinal maps to a universal tag number in the numbering used by describeAsn1Type;
    // ordinals 5 and 6 both give 16, and ordinals 0, 1 or above 11 throw.
    switch (dataType.ordinal()) {
      case 2: return 2;
      case 3: return 6;
      case 4: return 4;
      case 5: return 16;
      case 6: return 16;
      case 7: return 17;
      case 8: return 3;
      case 9: return 23;
      case 10: return 24;
      case 11: return 1;
    }
    throw new IllegalArgumentException("Unsupported data type: " + dataType);
  }
  public static String formatTagLabel(int tagClass, int tagNumber) {
    String prefix;
    // These are BouncyCastle tag-class values, unlike the 0–3 values of describeTagClass;
    // formatTagLabel(128, 3) gives "[CONTEXT 3]", and any other class, including 0, is labelled
    // UNIVERSAL.
    if (tagClass == 64) {
      prefix = "[APPLICATION ";
    } else if (tagClass == 128) {
      prefix = "[CONTEXT ";
    } else if (tagClass == 192) {
      prefix = "[PRIVATE ";
    } else {
      prefix = "[UNIVERSAL ";
    }
    return prefix + tagNumber + "]";
  }

  public static void writeIntBigEndian(int value, int offset, byte[] result) {
    // Example: 0x01020304 at offset 0 writes 01 02 03 04.
    result[offset] = (byte) (value >>> 24);
    result[offset + 1] = (byte) (value >>> 16);
    result[offset + 2] = (byte) (value >>> 8);
    result[offset + 3] = (byte) value;
  }

  public static void writeIntLittleEndian(int value, int offset, byte[] result) {
    // Example: 0x01020304 at offset 0 writes 04 03 02 01; readIntLittleEndian reverses it.
    result[offset] = (byte) (value);
    result[offset + 1] = (byte) (value >>> 8);
    result[offset + 2] = (byte) (value >>> 16);
    result[offset + 3] = (byte) (value >>> 24);
  }
  public static final boolean isBlankChar(char ch) {
    // isSpaceChar adds Unicode space characters such as the no-break space, which isWhitespace
    // excludes.
    return Character.isWhitespace(ch) || Character.isSpaceChar(ch);
  }
  public static List singletonListOf(Object element) {
    List list = Collections.singletonList(element);
    RuntimeChecks.checkValue(list, "singletonList(...)");
    return list;
  }
  public static int readIntLittleEndian(int offset, byte[] bytes) {
    // The last byte is not masked because shifting by 24 discards its sign-extended bits.
    return (bytes[offset] & 0xFF)
        | ((bytes[offset + 1] & 0xFF) << 8)
        | ((bytes[offset + 2] & 0xFF) << 16)
        | (bytes[offset + 3] << 24);
  }
  public static void writeLongBigEndian(long value, byte[] result, int offset) {
    // Example: 0x0102030405060708 writes 01 through 08 from offset; the argument order differs
    // from writeIntBigEndian.
    int high = (int) (value >>> 32);
    int low = (int) (value & 0xFFFFFFFFL);
    writeIntBigEndian(high, offset, result);
    writeIntBigEndian(low, offset + 4, result);
  }
  public static LinkValidator parseLocalServerUrl(String value) {
    try {
      RuntimeChecks.checkParameter(value, "value");
      String trimmed = StringsKt.trim(value).toString();
      // The input is used only when the pattern matches exactly once; zero or several matches
      // leave an empty candidate, which fails the scheme check below.
      Sequence matches = LinkValidator.HTTP_URL_PATTERN.findAll(trimmed, 0);
      Iterator matchIterator = matches.iterator();
      // Use the match only if it is the only one.
      Object singleMatch;
      if (matchIterator.hasNext()) {
        singleMatch = matchIterator.next();
        if (matchIterator.hasNext()) {
          singleMatch = null;
        }
      } else {
        singleMatch = null;
      }
      MatchResult matchResult = (MatchResult) singleMatch;
      CharSequence trimmedPath = "";
      String candidate;
      if (matchResult != null) {
        candidate = matchResult.getValue();
        RuntimeChecks.checkValue(candidate, "group(...)");
      } else {
        candidate = "";
      }
      Object parsed;
      try {
        // A syntax error is stored as a failure instead of thrown, so an unparsable candidate also
        // reaches the final exception.
        parsed = new URI(candidate);
      } catch (Throwable t) {
        parsed = new Result.Failure(t);
      }
      URI uri = (URI) (!(parsed instanceof Result.Failure) ? parsed : null);
      // The address must be plain http with no user info.
      if (uri != null && RuntimeChecks.equal(uri.getScheme(), "http") && uri.getRawUserInfo() == null) {
        int port = uri.getPort();
        // Ports 8790 to 8799 are accepted; 8800 is rejected, and so is a missing port (-1).
        if (8790 <= port && port < 8800 && uri.getHost() != null) {
          String host = uri.getHost();
          RuntimeChecks.checkValue(host, "getHost(...)");
          // A host containing ':' is rejected, which excludes bracketed IPv6 hosts.
          if (StringsKt.indexOf(host, ':', 0, false) < 0) {
            Regex pathSegmentPattern = LinkValidator.PATH_SEGMENT_PATTERN;
            String rawPath = uri.getRawPath();
            // A missing raw path is tested as an empty path.
            if (pathSegmentPattern.matches((rawPath != null) ? rawPath : "")) {
              Regex hostPortPattern = Endpoint.HOST_PORT_PATTERN;
              String hostName = uri.getHost();
              RuntimeChecks.checkValue(hostName, "getHost(...)");
              // The authority is rebuilt from the host and port instead of copying the parsed one.
              String authority = SecurityKt.parseLanAddress(hostName, String.valueOf(uri.getPort())).toAuthority();
              String path = uri.getRawPath();
              RuntimeChecks.checkValue(path, "getRawPath(...)");
              // Drop trailing '/' characters from the path.
              char[] trimChars = new char[] { '/' };
              // Trailing slashes are stripped by scanning backwards: "/a/" stops at 'a' and keeps
              // "/a", while "///" keeps nothing, leaving an empty path.
              int index = path.length() - 1;
              while (index >= 0) {
                char c = path.charAt(index);
                boolean isTrimChar = false;
                for (int k = 0; k < trimChars.length; k++) {
                  if (c == trimChars[k]) {
                    isTrimChar = true;
                    break;
                  }
                }
                if (!isTrimChar) {
                  trimmedPath = path.subSequence(0, index + 1);
                  break;
                }
                index--;
              }
              // Exactly one '/' is appended, so "/a//" becomes "/a/" and an empty path becomes
              // "/".
              String normalizedPath = trimmedPath + "/";
              URI uri1 = new URI("http", authority, normalizedPath, null, null);
              String address = uri1.toASCIIString();
              RuntimeChecks.checkValue(address, "toASCIIString(...)");
              return new LinkValidator(address, uri1);
            }
          }
        }
      }
      // Every failed check above ends here with an IllegalArgumentException carrying a user-facing
      // message.
      throw new IllegalArgumentException("请复制电视「手机扫码设置」中显示的完整连接地址。");
    } catch (URISyntaxException e) {
      // The URISyntaxException is rethrown unchecked, so the method declares no checked exception.
      throw sneakyThrow(e);
    }
  }
  public static final Endpoint findConnectedService(Endpoint previous, List<NearbyEndpoint> services, ConnectionMode transport) {
    NearbyEndpoint obj;
    RuntimeChecks.checkParameter(previous, "previous");
    RuntimeChecks.checkParameter(services, "services");
    // LEGACY mode never yields an endpoint.
    if (transport == ConnectionMode.LEGACY) return null; 
    // The list is scanned from its end, so the last CONNECT service whose host equals
    // previous.host wins; an empty list or no match returns null.
    ListIterator iterator = services.listIterator(services.size());
    while (true) {
      boolean bool = iterator.hasPrevious();
      if (!bool) {
        obj = null;
        break;
      } 
      obj = (NearbyEndpoint) iterator.previous();
      NearbyEndpoint it = (NearbyEndpoint)obj;
      if (it.kind == ServiceType.CONNECT && it.host
        .equals(previous.host))
        break; 
    } 
    NearbyEndpoint match = (NearbyEndpoint)obj;
    if (match != null) {
      NearbyEndpoint nearbyEndpoint = match;
      // A fresh Endpoint is built from the match's host and port.
      return new Endpoint(nearbyEndpoint.host, nearbyEndpoint.port);
    } 
    return null;
  }

  /**
   * None of the static helpers call these abstract methods; their behaviour comes entirely from a
   * subclass.
   */
  public abstract void onTransition(WaitNode node, WaitNode next);

  public abstract void onOwnerChanged(WaitNode node, Thread thread);

  public abstract boolean canUpdate(ArrayAsList owner, Object expect, Object update);

  public abstract boolean canMove(ArrayAsList owner, WaitNode expect, WaitNode update);

  public abstract boolean canAccept(ArrayAsList owner, ResultMapper mapper);

  /** Rethrows {@code thrown} without declaring it as a checked exception. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased, so the checked exception escapes unchecked; the RuntimeException
    // return type only lets callers write throw sneakyThrow(e), and the method never returns.
    throw (T) thrown;
  }
}
