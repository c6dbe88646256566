/*
 * Start.main puts the chosen screen and PNG path into system properties, runs the nested Launch
 * class through JUnitCore so that Robolectric builds the Android environment, and prints every
 * failure trace before it exits. Launch picks the activity to start. For "update" it names
 * AssistantUpdateActivity directly; otherwise it asks the package manager which activity answers
 * MAIN/LAUNCHER in the app's package. It then brings that activity up, drains the main looper, and
 * prints the visible texts of the window and of any showing dialog. Last, it draws the window's
 * decor view into a bitmap and writes it as a PNG.
 */
package app.cytebex.assistant;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (not a test): launches the app's launcher activity under Robolectric, the way
 * Android finds it in the manifest, prints the texts on the screen and writes a screenshot.
 * Arguments: [main|update] [screenshot.png]; "update" starts AssistantUpdateActivity instead.
 */
public final class Start {

    public static void main(String[] args) {
        // JUnitCore creates Launch itself and passes it no arguments, so the command-line values
        // travel through system properties. The defaults are "main" and target/screen.png.
        System.setProperty("start.screen", args.length > 0 ? args[0] : "main");
        System.setProperty("start.png", args.length > 1 ? args[1] : "target/screen.png");
        Result result = JUnitCore.runClasses(Launch.class);
        if (!result.wasSuccessful()) {
            result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        }
        // The exit status is 1 if any failure was reported and 0 otherwise, so a calling script
        // can test it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static final class Launch {
        @Test
        public void launch() throws Exception {
            Intent intent;
            // Any other value, including a missing property, takes the launcher branch.
            if ("update".equals(System.getProperty("start.screen"))) {
                intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), AssistantUpdateActivity.class.getName());
            } else {
                Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
                // If no activity in this package declares MAIN/LAUNCHER, this returns null and the
                // next line throws, which makes the run fail.
                ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
                intent = main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
            }
            // Both branches end in an intent with a component, so one path loads the class.
            // asSubclass throws ClassCastException if the named class is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start, post-create, resume and visible
            // before get() returns it.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Idling runs messages posted to the main looper during startup, so the printed texts
            // and the screenshot include their effects.
            shadowOf(Looper.getMainLooper()).idle();
            View screen = activity.getWindow().getDecorView();
            System.out.println("== " + type.getSimpleName());
            printTexts(screen);
            // getLatestDialog can return a dialog that was already dismissed, so only one that is
            // still showing gets printed.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== sheet");
                printTexts(dialog.getWindow().getDecorView());
            }
            String png = System.getProperty("start.png");
            // The size comes from the laid-out decor view. createBitmap throws if either side is
            // 0.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screenshot " + png + " (" + screen.getWidth() + "x" + screen.getHeight() + ")");
        }

        /**
         * Walks the tree depth-first in child order. A view that is not VISIBLE is skipped
         * together with its whole subtree.
         */
        private static void printTexts(View view) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            // EditText is a TextView, so it has to be tested first. An empty field prints its hint
            // in brackets instead: a field with hint "Code" prints "[Code]".
            if (view instanceof EditText) {
                EditText field = (EditText) view;
                System.out.println("[" + (field.length() > 0 ? field.getText() : field.getHint()) + "]");
            } else if (view instanceof TextView && ((TextView) view).length() > 0) {
                System.out.println(((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    printTexts(group.getChildAt(i));
                }
            }
        }
    }
}
