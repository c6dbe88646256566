/*
 * Lookup tables that turn an enum constant's ordinal into a small case number for switch
 * statements. The static initializer sizes each table by its enum's value count, fills it, and
 * then publishes it to the matching final field. Any entry that is never assigned stays 0, which
 * matches no case.
 */
package update;

public abstract class SwitchMaps {
   /**
    * MainActivity's switch tables, one per enum it switches on.
    */
   public static final int[] $SwitchMap$update$WizardStep;
   public static final int[] $SwitchMap$update$ServiceState;
   public static final int[] $SwitchMap$update$FailureStage;
   public static final int[] $SwitchMap$update$InstallMode;
   public static final int[] $SwitchMap$update$InstallItem;
   public static final int[] $SwitchMap$update$VerifyStatus;

   static {
      // Ordinals 0 to 6 map in order to cases 1 to 7. Ordinal 9 maps to 8, and ordinals 7 and 8
      // map to 9 and 10. WizardStep therefore needs at least ten constants, or this store throws
      // ArrayIndexOutOfBoundsException, which the NoSuchFieldError handlers do not catch.
      int[] wizardSteps = new int[WizardStep.values().length];
      try {
         wizardSteps[0] = 1;
      } catch (NoSuchFieldError e) {}
      try {
         wizardSteps[1] = 2;
      } catch (NoSuchFieldError e) {}
      try {
         wizardSteps[2] = 3;
      } catch (NoSuchFieldError e) {}
      try {
         wizardSteps[3] = 4;
      } catch (NoSuchFieldError e) {}
      try {
         wizardSteps[4] = 5;
      } catch (NoSuchFieldError e) {}
      try {
         wizardSteps[5] = 6;
      } catch (NoSuchFieldError e) {}
      try {
         wizardSteps[6] = 7;
      } catch (NoSuchFieldError e) {}
      try {
         wizardSteps[9] = 8;
      } catch (NoSuchFieldError e) {}
      try {
         wizardSteps[7] = 9;
      } catch (NoSuchFieldError e) {}
      try {
         wizardSteps[8] = 10;
      } catch (NoSuchFieldError e) {}
      // ServiceState ordinals 2, 3, 0 and 1 become cases 1, 2, 3 and 4, so ordinal 0, for example,
      // yields case 3.
      int[] statusKinds = new int[ServiceState.values().length];
      try {
         statusKinds[2] = 1;
      } catch (NoSuchFieldError e) {}
      try {
         statusKinds[3] = 2;
      } catch (NoSuchFieldError e) {}
      try {
         statusKinds[0] = 3;
      } catch (NoSuchFieldError e) {}
      try {
         statusKinds[1] = 4;
      } catch (NoSuchFieldError e) {}
      // FailureStage ordinal 0 stays 0 and matches no case.
      int[] stageKinds = new int[FailureStage.values().length];
      try {
         stageKinds[3] = 1;
      } catch (NoSuchFieldError e) {}
      try {
         stageKinds[1] = 2;
      } catch (NoSuchFieldError e) {}
      try {
         stageKinds[2] = 3;
      } catch (NoSuchFieldError e) {}
      // With InstallMode as shown, INSTALL gives case 1, MANAGE case 2 and HELP case 3.
      int[] sourceKinds = new int[InstallMode.values().length];
      try {
         sourceKinds[0] = 1;
      } catch (NoSuchFieldError e) {}
      try {
         sourceKinds[1] = 2;
      } catch (NoSuchFieldError e) {}
      try {
         sourceKinds[2] = 3;
      } catch (NoSuchFieldError e) {}
      // Ordinals 2 and 3 come first as cases 1 and 2, then ordinals 0 and 1 as cases 3 and 4, then
      // ordinals 4 to 6 in order as cases 5 to 7.
      int[] installItems = new int[InstallItem.values().length];
      try {
         installItems[2] = 1;
      } catch (NoSuchFieldError e) {}
      try {
         installItems[3] = 2;
      } catch (NoSuchFieldError e) {}
      try {
         installItems[0] = 3;
      } catch (NoSuchFieldError e) {}
      try {
         installItems[1] = 4;
      } catch (NoSuchFieldError e) {}
      try {
         installItems[4] = 5;
      } catch (NoSuchFieldError e) {}
      try {
         installItems[5] = 6;
      } catch (NoSuchFieldError e) {}
      try {
         installItems[6] = 7;
      } catch (NoSuchFieldError e) {}
      // Only VerifyStatus ordinals 0, 2 and 4 get cases 1 to 3. Ordinals 1 and 3, and any ordinal
      // above 4, stay 0.
      int[] verifyStatuses = new int[VerifyStatus.values().length];
      try {
         verifyStatuses[0] = 1;
      } catch (NoSuchFieldError e) {}
      try {
         verifyStatuses[2] = 2;
      } catch (NoSuchFieldError e) {}
      try {
         verifyStatuses[4] = 3;
      } catch (NoSuchFieldError e) {}
      $SwitchMap$update$WizardStep = wizardSteps;
      $SwitchMap$update$ServiceState = statusKinds;
      $SwitchMap$update$FailureStage = stageKinds;
      $SwitchMap$update$InstallMode = sourceKinds;
      $SwitchMap$update$InstallItem = installItems;
      $SwitchMap$update$VerifyStatus = verifyStatuses;
   }
}
