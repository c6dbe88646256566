/*
 * Names six themes, each fixed to an int pair that the constructor stores as background and then
 * foreground.
 */
package update;

public enum ColorTheme {
   BLUE(-7026689, -14666156),
   MINT(-9248841, -15189452),
   AMBER(-537719, -12898269),
   ROSE(-27992, -12376525),
   VIOLET(-3887105, -13227186),
   NEUTRAL(-4338463, -14207928);

   public final int background;
   public final int foreground;

   private ColorTheme(int background, int foreground) {
      this.background = background;
      this.foreground = foreground;
   }
}
