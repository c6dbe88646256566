/*
 * Lists the four visual styles a SheetAction button can take.
 */
package update;

public enum ButtonStyle {
   PRIMARY,
   SECONDARY,
   SUBTLE,
   DANGER;
}
