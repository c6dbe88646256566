package update;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.android.apksig.ApkSigner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;

import kotlin.jvm.functions.Function0;

import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import tv.Tv;
import tv.TvDaemon;

/** Test-side setup the tests share: the stand-in TV on 127.0.0.1 and a controller connected to it. */
public final class StandInTv {
    private StandInTv() {
    }

    /** The phone on Wi-Fi (requireWifi), and the stand-in TV allowing any key ("always allow"). */
    public static TvDaemon start(TemporaryFolder folder, Tv tv) throws Exception {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        TvDaemon daemon = new TvDaemon("127.0.0.1", 0, folder.newFile(), tv);
        daemon.allowNew = true;
        daemon.start();
        return daemon;
    }

    /** A controller connected as the CONNECT screen connects (TvSetupTask kind 4). */
    public static TvSetupController connect(TvDaemon daemon) throws Exception {
        TvSetupController controller = new TvSetupController(RuntimeEnvironment.getApplication());
        run(controller, "正在连接电视", new TvSetupTask(controller, null, ConnectionMode.UNKNOWN, new Endpoint("127.0.0.1", daemon.port()), 4));
        return controller;
    }

    /** Starts a task on the controller and runs what its thread posts to main until it is over. */
    public static void run(TvSetupController controller, String text, Function0 task) throws Exception {
        controller.startTask(text, task);
        finish(controller);
    }

    public static void finish(TvSetupController controller) throws Exception {
        for (int i = 0; i < 300 && controller.progressText != null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(controller.progressText);
    }

    /**
     * Behind the TV app's signer pin: the manager's identity cache holds the installed edition as
     * an earlier check verified it, and keeps it when buildReport clears the cache.
     */
    public static void keepVerified(HomeGuardManager profile, String pkg, String path, ApkIdentity identity) throws Exception {
        LinkedHashMap<String, InstalledPackage> verified = new LinkedHashMap<String, InstalledPackage>() {
            @Override
            public void clear() {
            }
        };
        verified.put("0:" + pkg + ":" + path, new InstalledPackage(pkg, identity, path, "0a1b"));
        Field cache = HomeGuardManager.class.getField("identityCache");
        cache.setAccessible(true);
        cache.set(profile, verified);
    }

    /** A STANDARD edition 1.2 APK as aapt builds it, signed here (so not by the pinned signer). */
    public static File apk(TemporaryFolder folder) throws Exception {
        File manifest = folder.newFile("AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android='http://schemas.android.com/apk/res/android' package='app.cytebex.tv' android:versionCode='12' android:versionName='1.2'>"
                + "<uses-sdk android:minSdkVersion='21'/><application><meta-data android:name='app.cytebex.update.variant' android:value='standard'/></application></manifest>").getBytes(StandardCharsets.UTF_8));
        File unsigned = new File(folder.getRoot(), "tv.apk");
        assertEquals(0, new ProcessBuilder("aapt", "package", "-M", manifest.getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned.getPath()).inheritIO().start().waitFor());
        ApkSignatureTest.KeyPairAndCertificate signer = ApkSignatureTest.signer("tv");
        File signed = new File(folder.getRoot(), "tv-signed.apk");
        new ApkSigner.Builder(singletonList(new ApkSigner.SignerConfig.Builder("tv", signer.keys.getPrivate(), singletonList(signer.certificate)).build()))
                .setInputApk(unsigned).setOutputApk(signed).build().sign();
        return signed;
    }
}
