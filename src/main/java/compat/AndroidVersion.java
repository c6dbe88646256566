package compat;

import android.os.Build;
import android.os.ext.SdkExtensions;

/**
 * The Android 13 extension level. NsdServiceInfo.getHostAddresses and
 * NsdManager.stopServiceResolution came with API 34 and with extension 7 of Android 13.
 */
public final class AndroidVersion {
    private AndroidVersion() {
    }

    // Only called on API 33 and above.
    public static int getApiLevel() {
        return SdkExtensions.getExtensionVersion(Build.VERSION_CODES.TIRAMISU);
    }
}
