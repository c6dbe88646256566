/*
 * Views a chunk's bytes as a run of 4-byte ints and records how many whole ints fit, dropping any
 * trailing 1 to 3 bytes.
 */
package update;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class IntArrayView {
   public final Object buffer;
   public int length;

   public IntArrayView(Chunk source) {
      // A ByteBuffer slice starts in big-endian order, so the source's order is copied onto it.
      this.buffer = source.b().slice();
      ((ByteBuffer)this.buffer).order(source.b().order());
      // four bytes per int
      this.length = ((Buffer)this.buffer).remaining() / 4;
   }
}
