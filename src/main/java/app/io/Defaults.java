package app.io;

public interface Defaults {
   /**
    * Always 0.
    */
   int DEFAULT_VALUE = initDefaultValue();

   static int initDefaultValue() {
      return 0;
   }

   boolean INITIALIZED = initialize();

   /**
    * Runs once when the interface is initialized, and always returns true.
    */
   static boolean initialize() {
      // The capped processor count is computed but not kept.
      int processors = Math.min(32, Runtime.getRuntime().availableProcessors());
      return true;
   }
}
