package app.format;

/**
 * String concatenations that R8 outlined into one class; each member is plain `+`.
 */
public final class StringFormat {
   private StringFormat() {
   }

   public static String concat(String first, String second) {
      return first + second;
   }

   public static String format(String first, String second, String third) {
      return first + second + third;
   }
}
