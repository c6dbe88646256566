package app.cytebex.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import update.WizardStep;

@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {

    @Test
    public void opensOnDiscover() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(WizardStep.DISCOVER, activity.session.currentScreen);
        assertNotNull(find(activity.getWindow().getDecorView(), "附近的电视"));
    }

    // The CONNECT screen hands the typed address to PairingTask, which refuses a loopback TV.
    @Test
    public void loopbackAddressIsRefused() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        find(screen, "输入地址连接").performClick();
        List<EditText> fields = new ArrayList<>();
        collectFields(screen, fields);
        fields.get(0).setText("127.0.0.1");
        fields.get(1).setText("5555");
        find(screen, "连接").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertNotNull(find(sheet.getWindow().getDecorView(), "核对电视地址"));
        assertNotNull(find(sheet.getWindow().getDecorView(), "请选择同一家庭网络里的电视地址"));
        assertEquals(WizardStep.CONNECT, activity.session.currentScreen);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collectFields(View view, List<EditText> fields) {
        if (view instanceof EditText) {
            fields.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectFields(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }
}
