/*
 * Three install modes, whose ordinals 0, 1 and 2 SwitchMaps turns into cases 1, 2 and 3.
 */
package update;

public enum InstallMode {
   INSTALL,
   MANAGE,
   HELP;
}
