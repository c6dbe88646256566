/*
 * Random access to a sized byte source: reads, writes, or copies an offset-and-length region into
 * a Sink.
 */
package app.io;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface RandomAccessSource {
   void copyTo(long offset, long length, Sink sink) throws IOException;

   ByteBuffer read(long offset, int length) throws IOException;

   long size();

   void write(long offset, int length, ByteBuffer buffer) throws IOException;
}
