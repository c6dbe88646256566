/*
 * Steps of a wizard, listed from discovery and connection through install, permissions and
 * donation.
 */
package update;

public enum WizardStep {
    DISCOVER,
    CONNECT,
    PAIR,
    DASH,
    INSTALL,
    RESULT,
    RESTORE,
    PERMISSIONS,
    PERMISSION_RESULT,
    DONATE
}
