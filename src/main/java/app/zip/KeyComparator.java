package app.zip;

import java.util.Comparator;

import model.ServiceType;

/**
 * Mode 0 orders ZipRecords by offset, mode 1 orders ServiceTypes by Character value, and any other
 * mode orders them by Integer value.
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
            ZipRecord firstRecord = (ZipRecord) a;
            ZipRecord secondRecord = (ZipRecord) b;
            long firstOffset = firstRecord.offset;
            long secondOffset = secondRecord.offset;
            // The longs are compared rather than subtracted, because their difference may not fit
            // in the int result.
            return firstOffset > secondOffset ? 1 : firstOffset < secondOffset ? -1 : 0;
         case 1:
            ServiceType firstChar = (ServiceType) a;
            ServiceType secondChar = (ServiceType) b;
            // Two chars differ by at most 65535, so this subtraction always fits in an int.
            return ((Character) firstChar.value).charValue() - ((Character) secondChar.value).charValue();
         default:
            ServiceType firstInt = (ServiceType) a;
            ServiceType secondInt = (ServiceType) b;
            return ((Integer) firstInt.value).intValue() - ((Integer) secondInt.value).intValue();
      }
   }
}
