package app.strings;

/**
 * String concatenations that R8 outlined into one class; each member is plain `+`.
 */
public final class StringFormat {
   private StringFormat() {
   }

   public static String format(String text, int number) {
      return text + number;
   }

   public static String concat(String first, String second) {
      return first + second;
   }

   public static String concatAll(String first, String second, String third) {
      return first + second + third;
   }

   public static String append(String first, String second) {
      return first + second;
   }
}
