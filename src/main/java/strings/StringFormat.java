package strings;

/**
 * String concatenations that R8 outlined into one class; each member is plain `+`.
 */
public final class StringFormat {
   private StringFormat() {
   }

   public static String appendNumber(String text, int number) {
      return text + number;
   }

   public static String surroundNumber(String prefix, int number, String suffix) {
      return prefix + number + suffix;
   }

   public static String concat(String first, String second) {
      return first + second;
   }

   public static String format(String first, String second) {
      return first + second;
   }
}
