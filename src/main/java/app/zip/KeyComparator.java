package app.zip;

import java.util.Comparator;

import com.android.apksig.internal.zip.CentralDirectoryRecord;

/**
 * Mode 0 orders central directory records by local header offset, mode 1 orders pairs (z.f_2) by a
 * Character first value, and any other mode orders them by an Integer first value.
 */
public final class KeyComparator implements Comparator {
   public final int mode;

   public KeyComparator(int mode) {
      this.mode = mode;
   }

   @Override
   public final int compare(Object a, Object b) {
      switch (this.mode) {
         case 0:
            CentralDirectoryRecord firstRecord = (CentralDirectoryRecord) a;
            CentralDirectoryRecord secondRecord = (CentralDirectoryRecord) b;
            long firstOffset = firstRecord.getLocalFileHeaderOffset();
            long secondOffset = secondRecord.getLocalFileHeaderOffset();
            // The longs are compared rather than subtracted, because their difference may not fit
            // in the int result.
            return firstOffset > secondOffset ? 1 : firstOffset < secondOffset ? -1 : 0;
         case 1:
            z.f_2 firstChar = (z.f_2) a;
            z.f_2 secondChar = (z.f_2) b;
            // Two chars differ by at most 65535, so this subtraction always fits in an int.
            return ((Character) firstChar.a).charValue() - ((Character) secondChar.a).charValue();
         default:
            z.f_2 firstInt = (z.f_2) a;
            z.f_2 secondInt = (z.f_2) b;
            return ((Integer) firstInt.a).intValue() - ((Integer) secondInt.a).intValue();
      }
   }
}
