/*
 * Tests parts of MainActivity under Robolectric by tapping views found by their text: saving and
 * reading back a pasted settings link, refusing links outside the home network, saving the payment
 * image through MediaStore, and opening the update screen from help. open taps a top-level entry
 * and returns the whole window. click climbs from an exact-text label to its first clickable
 * ancestor, then runs the main looper. field returns the first EditText in depth-first order.
 * FakeKeyStoreProvider registers under the name AndroidKeyStore and keeps keys in a static map, so
 * a key generated for the first activity is still found by a second activity in the same JVM.
 */
package app.cytebex.assistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.security.keystore.KeyGenParameterSpec;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/** The settings-link page, the payment image and the help part of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public final class MainActivityPartsTest {

    // A pasted link is saved encrypted, and a restarted activity reads it back and opens its page.
    @Test
    public void pastedLinkIsSavedEncryptedAndReadBack() {
        // The phone's keystore is the host's part; this stands in for it.
        Security.addProvider(new FakeKeyStoreProvider());
        // A private address on port 8790, the low end of the accepted port range.
        String link = "http://10.0.0.5:8790/abc12345/";
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        // The paste button fills the field from this clip.
        first.get().getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", link));
        View screen = open(first.get(), "管理");
        click(screen, "粘贴");
        assertEquals(link, ((EditText) field(screen)).getText().toString());
        click(screen, "保存");
        // The same preferences file and key the second activity reads back, and the ones the
        // refusal test expects to stay empty.
        SharedPreferences prefs = first.get().getSharedPreferences("settings-link", 0);
        String stored = prefs.getString("link", null);
        assertNotNull(stored);
        // Flag 2 is Base64.NO_WRAP; ISO-8859-1 maps each byte to one character, so an address
        // stored in the clear would show up in this string.
        assertFalse(new String(Base64.decode(stored, 2), StandardCharsets.ISO_8859_1).contains("10.0.0.5"));
        // Ends the first activity fully, so the second one has to get the link from storage and
        // the static key map.
        first.pause().stop().destroy();

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen = open(second, "管理");
        assertNotNull(find(screen, "10.0.0.5:8790"));
        // Reading the link back also loads it in the link WebView.
        assertEquals(link, shadowOf(second.linkWebView).getLastLoadedUrl());
    }

    // A public host and a port outside 8790 to 8799 are refused with their own messages.
    @Test
    public void linkOffTheHomeNetworkIsRefused() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A public address on an allowed port, then a private address on port 8800, one past the
        // accepted range; each case has its own message.
        String[][] cases = {
                {"http://8.8.8.8:8790/abc12345/", "请选择同一家庭网络里的电视地址"},
                {"http://10.0.0.5:8800/abc12345/", "请复制电视「手机扫码设置」中显示的完整连接地址。"}};
        for (String[] c : cases) {
            // Reopened each round, so the second case starts from a fresh screen with the first
            // sheet gone.
            View screen = open(activity, "管理");
            ((EditText) field(screen)).setText(c[0]);
            click(screen, "保存");
            View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            assertNotNull(find(sheet, "请核对设置链接"));
            assertNotNull(c[1], find(sheet, c[1]));
            // Closes the error sheet so the next case's latest dialog is its own.
            activity.dismissDialog();
        }
        // Neither refused link was stored.
        assertNull(activity.getSharedPreferences("settings-link", 0).getString("link", null));
    }

    // The payment image goes to MediaStore under Pictures/CyteBex, and the page says so.
    @Test
    public void paymentImageIsSavedUnderPictures() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // Without a media provider, Robolectric answers the first insert with .../1.
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Captures everything the activity writes to the inserted image's URI; without it the
        // write would have no destination.
        resolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), written);
        View screen = open(activity, "帮助");
        click(screen, "赞赏");
        click(activity.getWindow().getDecorView(), "保存收款码");
        // Waits at most 200 rounds of 10 ms, about two seconds, while the activity reports it is
        // still saving.
        for (int i = 0; i < 200 && activity.saving; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The first insert into the content resolver carries the file's folder and name.
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("Pictures/CyteBex", values.getAsString("relative_path"));
        assertEquals("CyteBex-微信收款码.jpg", values.getAsString("_display_name"));
        byte[] image;
        // The saved file must equal the raw resource byte for byte, so the image is copied as it
        // is rather than encoded again.
        try (InputStream in = activity.getResources().openRawResource(R.drawable.qr_wechat)) {
            image = in.readAllBytes();
        }
        assertArrayEquals(image, written.toByteArray());
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "已保存微信收款码"));
    }

    // Help's update entry opens the assistant's update screen.
    @Test
    public void updateEntryOpensUpdateScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(open(activity, "帮助"), "手机助手更新");
        // Only the started intent is checked; the update screen itself does not run here.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AssistantUpdateActivity.class.getName(), started.getComponent().getClassName());
    }

    private static View open(MainActivity activity, String part) {
        // Tapping the entry's label switches the window's content, so the whole decor view is
        // returned rather than a single part.
        click(activity.getWindow().getDecorView(), part);
        return activity.getWindow().getDecorView();
    }

    private static void click(View screen, String text) {
        // Clicks need the label's exact text, while find on its own also accepts a partial match.
        View view = find(screen, text, true);
        assertNotNull(text, view);
        // Rows are clickable through their parents.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Runs the work the click posted, such as the next screen or sheet, before the caller
        // looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first: the first EditText in child order is returned, and null when there is none.
     */
    private static View field(View view) {
        if (view instanceof EditText) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = field(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View find(View view, String text) {
        return find(view, text, false);
    }

    private static View find(View view, String text, boolean whole) {
        // Views that are not TextViews have no text, so they are never matched themselves, only
        // searched through.
        String shown = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        if (shown != null && (whole ? shown.equals(text) : shown.contains(text))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, whole);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Stands in for the phone's AndroidKeyStore: AES keys kept in memory under their alias. */
    public static final class FakeKeyStoreProvider extends Provider {
        /**
         * Static and never cleared, so Generator and Store instances share it and keys last for
         * the life of the JVM, across tests.
         */
        static final Map<String, Key> KEYS = new HashMap<>();

        public FakeKeyStoreProvider() {
            // Registered under the name AndroidKeyStore, so the app's lookups by that name reach
            // this provider.
            super("AndroidKeyStore", "1", "in-memory stand-in");
            // The Provider creates these classes by name through reflection, which is why they are
            // public static classes with no-argument constructors.
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }

        public static final class Generator extends KeyGeneratorSpi {
            /**
             * Set only by the init that takes a parameter spec; after the other inits it stays
             * null and the key is stored under a null alias.
             */
            private String alias;

            @Override
            protected void engineInit(SecureRandom random) {
            }

            @Override
            protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
                // Takes the alias from the spec; any other spec type throws ClassCastException
                // here.
                alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
            }

            @Override
            protected void engineInit(int keySize, SecureRandom random) {
            }

            @Override
            protected SecretKey engineGenerateKey() {
                // Always 32 random bytes, a 256-bit AES key, whatever key size was asked for.
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                SecretKey key = new SecretKeySpec(bytes, "AES");
                // Saved under the alias so Store.engineGetKey returns the same key later, and for
                // a later activity too.
                KEYS.put(alias, key);
                return key;
            }
        }

        public static final class Store extends KeyStoreSpi {
            @Override
            public Key engineGetKey(String alias, char[] password) {
                // Returns null for an alias never generated or set.
                return KEYS.get(alias);
            }

            @Override
            public void engineLoad(InputStream stream, char[] password) {
            }

            @Override
            public Certificate[] engineGetCertificateChain(String alias) {
                // Entries hold only secret keys, so there are never certificates to return.
                return null;
            }

            @Override
            public Certificate engineGetCertificate(String alias) {
                return null;
            }

            @Override
            public Date engineGetCreationDate(String alias) {
                return null;
            }

            @Override
            public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
                KEYS.put(alias, key);
            }

            @Override
            public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
                // Only Key objects can be stored; encoded key bytes are refused.
                throw new UnsupportedOperationException();
            }

            @Override
            public void engineSetCertificateEntry(String alias, Certificate cert) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void engineDeleteEntry(String alias) {
                // Removing an alias the map does not hold does nothing.
                KEYS.remove(alias);
            }

            @Override
            public Enumeration<String> engineAliases() {
                return Collections.enumeration(KEYS.keySet());
            }

            @Override
            public boolean engineContainsAlias(String alias) {
                return KEYS.containsKey(alias);
            }

            @Override
            public int engineSize() {
                return KEYS.size();
            }

            @Override
            public boolean engineIsKeyEntry(String alias) {
                // Every entry in the map is a key, so containment decides it.
                return KEYS.containsKey(alias);
            }

            @Override
            public boolean engineIsCertificateEntry(String alias) {
                return false;
            }

            @Override
            public String engineGetCertificateAlias(Certificate cert) {
                return null;
            }

            @Override
            public void engineStore(OutputStream stream, char[] password) {
            }
        }
    }
}
