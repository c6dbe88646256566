/*
 * Receives bytes as an array slice or as a ByteBuffer.
 */
package app.io;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface Sink {
   void write(int offset, int length, byte[] data) throws IOException;

   void write(ByteBuffer buffer) throws IOException;
}
