package format;

/**
 * String concatenations that R8 outlined into one class; each member is plain `+`.
 */
public final class StringFormat {
   private StringFormat() {
   }

   public static String formatIndexMessage(String first, int index, String second, int size) {
      return first + index + second + size;
   }

   public static String join(String prefix, int number, String suffix) {
      return prefix + number + suffix;
   }

   public static String concat(String first, String second) {
      return first + second;
   }
}
