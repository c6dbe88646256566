/*
 * Builds one shared hex encoder when the class loads, then uses it to turn bytes into hex digits
 * and hex text back into bytes. The static block stores a 16-entry digit table in the encoder's a
 * field and a 128-entry reverse table in its b field. In the reverse table, each slot not set by a
 * digit holds -1, and upper-case letters decode like lower-case ones. decodeHex passes the whole
 * string to the encoder's a method, while encodeHex writes digits itself from the digit table.
 * Each method wraps any failure in a CodecException, using 1 for decoding and 2 for encoding.
 */
package app.codec;

import java.io.ByteArrayOutputStream;

public abstract class HexCodec {
   public static final HexEncoder table;

   static {
      HexEncoder encoder = new HexEncoder();
      // digits '0'-'9' and 'a'-'f'
      byte[] encodingTable = new byte[]{(byte)48, (byte)49, (byte)50, (byte)51, (byte)52, (byte)53, (byte)54, (byte)55, (byte)56, (byte)57, (byte)97, (byte)98, (byte)99, (byte)100, (byte)101, (byte)102};
      encoder.a = encodingTable;
      // Sized 128 so any 7-bit character value can index it directly.
      byte[] decodingTable = new byte[128];
      encoder.b = decodingTable;

      int index;
      for(index = 0; index < decodingTable.length; ++index) {
         decodingTable[index] = -1;
      }

      for(index = 0; index < ((byte[])encoder.a).length; ++index) {
         byte[] decoding = (byte[])encoder.b;
         byte[] encoding = (byte[])encoder.a;
         // Reverse mapping: the character at position index decodes to index, so the entry in slot
         // 10 decodes to 10.
         decoding[encoding[index]] = (byte)index;
      }

      // upper-case letters decode like the lower-case ones
      decodingTable[65] = decodingTable[97];
      decodingTable[66] = decodingTable[98];
      decodingTable[67] = decodingTable[99];
      decodingTable[68] = decodingTable[100];
      decodingTable[69] = decodingTable[101];
      decodingTable[70] = decodingTable[102];
      table = encoder;
   }

   public static byte[] decodeHex(String text) {
      try {
         byte[] decoded = table.a(0, text.length(), text);
         return decoded;
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append("exception decoding Hex string: ");
         message.append(e.getMessage());
         throw new CodecException(message.toString(), (Throwable)e, 1);
      }
   }

   public static byte[] encodeHex(int length, byte[] data) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();

      try {
         HexEncoder encoder = table;
         encoder.getClass();
         // A negative or zero length writes nothing and returns an empty array.
         if (length >= 0) {
            // Holds two digits per input byte, for at most 36 bytes per pass.
            byte[] chunk = new byte[72];
            int offset = 0;

            // encode in chunks of at most 36 bytes (72 hex digits)
            while(length > 0) {
               // Example: length 80 gives chunks of 36, 36 and 8 bytes. If data is shorter than
               // length, the index error is caught below and rethrown as CodecException 2.
               int count = Math.min(36, length);
               int end = offset + count;
               int pos = 0;

               for(; offset < end; ++offset) {
                  byte value = data[offset];
                  int next = pos + 1;
                  byte[] digits = (byte[])encoder.a;
                  // High nibble first, with & 255 so negative bytes do not sign-extend. Byte 0xAB
                  // gives 0xAB >>> 4 = 10 and 0xAB & 15 = 11, so the table entries at 10 and then
                  // 11 are written.
                  chunk[pos] = digits[(value & 255) >>> 4];
                  pos = next + 1;
                  chunk[next] = digits[value & 15];
               }

               out.write(chunk, 0, pos);
               length -= count;
               offset = end;
            }
         }
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append("exception encoding Hex string: ");
         message.append(e.getMessage());
         throw new CodecException(message.toString(), (Throwable)e, 2);
      }

      return out.toByteArray();
   }
}
