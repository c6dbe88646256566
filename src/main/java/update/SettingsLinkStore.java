/*
 * Keeps one settings link in a private SharedPreferences file, encrypted with an AES-GCM key held
 * in the Android Keystore under a fixed alias. saveLink creates the key when needed, encrypts the
 * link's UTF-8 text with a fresh IV and writes the result as Base64. loadLink reads the key
 * without creating it, decrypts, and parses the text again through parseLocalServerUrl.
 */
package update;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import app.security2.SecurityUtils;

public final class SettingsLinkStore {
    private static final String ALIAS = "CyteBex.Assistant.SettingsLink";
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String PREF_LINK = "link";
    private static final String PREF_NAME = "settings-link";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    public final SharedPreferences prefs;

    public SettingsLinkStore(Context context) {
        // Mode 0 is MODE_PRIVATE.
        this.prefs = context.getSharedPreferences(PREF_NAME, 0);
    }

    /**
     * Returns the keystore entry under ALIAS. When it is absent, create true generates a new AES
     * key limited to GCM without padding, and create false fails with IllegalStateException.
     * Purpose 3 combines encrypt (1) and decrypt (2). Checked keystore exceptions are rethrown
     * unchanged through sneakyThrow.
     */
    public static SecretKey getOrCreateKey(boolean create) {
        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            keyStore.load(null);
            Key key = keyStore.getKey(ALIAS, null);
            SecretKey secretKey = key instanceof SecretKey ? (SecretKey) key : null;
            if (secretKey != null) {
                return secretKey;
            }
            if (!(create)) {
                throw new IllegalStateException("Check failed.");
            }
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", ANDROID_KEY_STORE);
            keyGenerator.init(new KeyGenParameterSpec.Builder(ALIAS, 3).setBlockModes("GCM").setEncryptionPaddings("NoPadding").build());
            SecretKey generateKey = keyGenerator.generateKey();
            P.f_2.d(generateKey, "run(...)");
            return generateKey;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Stores the link as Base64 of the 12-byte IV followed by the AES-GCM ciphertext.
    public final void saveLink(LinkValidator linkValidator) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // Mode 1 is encrypt. No IV is passed, so the provider generates one, which is read back
        // next.
        cipher.init(1, getOrCreateKey(true));
        byte[] iv = cipher.getIV();
        // loadLink assumes a 12-byte prefix, so any other IV length is refused before anything is
        // written.
        if (iv.length != 12) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        P.f_2.d(iv, "getIV(...)");
        byte[] bytes = linkValidator.link.getBytes(kotlin.text.Charsets.UTF_8);
        P.f_2.d(bytes, "getBytes(...)");
        byte[] doFinal = cipher.doFinal(bytes);
        P.f_2.d(doFinal, "doFinal(...)");
        // Copies the IV into a buffer long enough for both parts, then appends the ciphertext,
        // which ends with the GCM tag. A 20-byte link gives 12 + 20 + 16 = 48 bytes.
        byte[] copyOf = Arrays.copyOf(iv, iv.length + doFinal.length);
        System.arraycopy(doFinal, 0, copyOf, iv.length, doFinal.length);
        P.f_2.b(copyOf);
        // Flag 2 is Base64.NO_WRAP, giving one line without newlines. loadLink decodes with the
        // same flag.
        this.prefs.edit().putString(PREF_LINK, Base64.encodeToString(copyOf, 2)).apply();
    }

    /**
     * The saved link, or null when none is saved. A value that no longer decrypts (the key went
     * with the app's data) or no longer passes the link rules counts as none.
     */
    public final LinkValidator loadLink() {
        String stored = this.prefs.getString(PREF_LINK, null);
        if (stored == null) {
            return null;
        }
        try {
            // Stored data shorter than 12 bytes makes the IV spec throw, and a missing key makes
            // getOrCreateKey throw; the catch turns both into null.
            byte[] data = Base64.decode(stored, 2);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Mode 2 is decrypt, with the 12-byte IV that saveLink put in front and GCM's 128-bit tag.
            cipher.init(2, getOrCreateKey(false), new GCMParameterSpec(128, data, 0, 12));
            // Skips the IV and decrypts the rest. A different key or altered bytes fail the tag
            // check and end in null.
            byte[] plain = cipher.doFinal(data, 12, data.length - 12);
            // The decrypted text goes through parseLocalServerUrl again, and the LinkValidator it
            // returns is the result.
            return SecurityUtils.parseLocalServerUrl(new String(plain, kotlin.text.Charsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // The cast is unchecked under erasure, so the original throwable is thrown as is. The
        // RuntimeException return type only lets callers write throw.
        throw (E) thrown;
    }
}
