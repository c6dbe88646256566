/*
 * Inflates raw deflate data pushed through either write method and passes the output to the
 * wrapped sink, adding each forwarded count to totalBytes. ByteBuffer input ends in the array
 * write, used in place or copied through a 64 KiB buffer. After close, writes throw
 * IllegalStateException.
 */
package app.zip;

import app.io.Sink;

import java.io.Closeable;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class InflaterSink implements Sink, Closeable {
   public boolean closed;
   // Raw deflate data without zlib header, as stored in ZIP entries.
   public Inflater inflater = new Inflater(true);
   public byte[] outputBuffer;
   public byte[] inputBuffer;
   public long totalBytes;
   public final Sink sink;

   public InflaterSink(Sink sink) {
      this.sink = sink;
   }

   @Override
   public final void write(int offset, int length, byte[] data) throws IOException {
      if (this.closed) {
         throw new IllegalStateException("Closed");
      } else {
         this.inflater.setInput(data, offset, length);
         if (this.outputBuffer == null) {
            this.outputBuffer = new byte[65536];
         }

         while (true) {
            // Once the deflate stream ends, further input is ignored.
            if (this.inflater.finished()) {
               return;
            }

            int inflated;
            try {
               inflated = this.inflater.inflate(this.outputBuffer);
            } catch (DataFormatException cause) {
               IOException error = new IOException("Failed to inflate data", cause);
               throw error;
            }

            // Zero means the inflater needs more input, so the next write continues.
            if (inflated == 0) {
               return;
            }

            byte[] output = this.outputBuffer;
            // The output buffer is reused on the next pass, so the sink must consume it before
            // returning.
            this.sink.write(0, inflated, output);
            this.totalBytes += (long)inflated;
         }
      }
   }

   @Override
   public final void close() {
      this.closed = true;
      this.inputBuffer = null;
      this.outputBuffer = null;
      Inflater current = this.inflater;
      if (current != null) {
         // The null check makes a repeated close harmless.
         current.end();
         this.inflater = null;
      }
   }

   @Override
   public final void write(ByteBuffer buffer) throws IOException {
      if (this.closed) {
         throw new IllegalStateException("Closed");
      } else if (buffer.hasArray()) {
         byte[] array = buffer.array();
         int arrayOffset = buffer.arrayOffset();
         // Position is relative to the view, so arrayOffset is added: a slice at array offset 10
         // with position 2 starts at index 12.
         this.write(buffer.position() + arrayOffset, buffer.remaining(), array);
         ((Buffer) buffer).position(buffer.limit());
      } else {
         if (this.inputBuffer == null) {
            this.inputBuffer = new byte[65536];
         }

         while (buffer.hasRemaining()) {
            // Direct buffers go in chunks of at most 65536 bytes, so 150000 bytes become 65536,
            // 65536 and 18928.
            int count = Math.min(buffer.remaining(), this.inputBuffer.length);
            buffer.get(this.inputBuffer, 0, count);
            this.write(0, count, this.inputBuffer);
         }
      }

   }
}
