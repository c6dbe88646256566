package V;

/**
 * Stands for the string concatenations R8 outlined into one class: each member is plain `+`.
 */
public final class a_2 {
   private a_2() {
   }

   public static String e(String first, String second) {
      return first + second;
   }

   public static String f(String first, String second, String third) {
      return first + second + third;
   }

   public static String j(String first, String second) {
      return first + second;
   }
}
