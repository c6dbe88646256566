package update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.security2.SecurityUtils;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.Tv;
import tv.TvDaemon;
import updates.UpdateServer;

/**
 * "安装" on the dashboard: readConfig reads the TV's profile and the release from the project's
 * manifest and GitHub (the stand-in update server on 127.0.0.1 through cytebex.update.server), and
 * the install downloads and checks the official APK (the stand-in TV on loopback).
 */
@RunWith(RobolectricTestRunner.class)
public final class TvReleaseTest {
    /**
     * The GitHub download base for tag v1.2. official() can name it as the manifest's mirror and
     * github() puts it into the asset's URL, so both sources point at the same file.
     */
    private static final String GITHUB = "https://github.com/example-owner/example-repo/releases/download/v1.2/";
    private static final String APK = "CyteBex-1.2-standard.apk";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final Tv tv = new Tv();
    private TvDaemon daemon;
    private UpdateServer server;
    private SSLSocketFactory platformSockets;
    private TvSetupController controller;

    @Before
    public void start() throws Exception {
        // Port 0 lets the server pick a free port. The system property is set once that port is
        // known, and sends the app's requests for both sources to this server.
        server = new UpdateServer(folder.newFolder("site"), 0);
        System.setProperty("cytebex.update.server", "127.0.0.1:" + server.port());
        platformSockets = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The app's HTTPS connections must accept the server's certificate, so the platform's
        // default factory is kept and swapped here.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext.getSocketFactory());
        daemon = StandInTv.start(folder, tv);
        controller = StandInTv.connect(daemon);
    }

    @After
    public void stop() throws Exception {
        daemon.close();
        server.server.stop(0);
        // Clearing the property and putting the platform factory back keep later tests from
        // reaching this server.
        System.clearProperty("cytebex.update.server");
        HttpsURLConnection.setDefaultSSLSocketFactory(platformSockets);
    }

    @Test
    public void bothSourcesMergeOnlyWhenTheirHashesAgree() throws Exception {
        String sha = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
        official(sha, true);
        // No digest on the GitHub asset: SHA256SUMS.txt gives it.
        github(null, sha.toUpperCase() + "  " + APK);
        controller.readConfig();
        StandInTv.finish(controller);
        // The merged release carries the lower-case hash and lists the official URL before the
        // GitHub one, with versionCode 12 and minSdk 21 from the manifest.
        assertEquals(new TvRelease("1.2", Collections.singletonMap(Edition.STANDARD, new ReleaseApk(sha,
                Arrays.asList("https://downloads.example/updates/" + APK, GITHUB + APK), 12L, 21)), "官网 / GitHub Releases"), controller.deviceInfo);
        assertTrue(controller.selector != null);

        // Replacing every '0' turns the hash's start 0123 into f123, a different value of the same
        // length.
        String other = sha.replace('0', 'f');
        github("sha256:" + other, "");
        controller.readConfig();
        StandInTv.finish(controller);
        // When the two hashes disagree, no release is kept and the error is set instead.
        assertNull(controller.deviceInfo);
        assertEquals("官网与 GitHub 的同版安装包校验值不同，请稍后重新检查。", controller.lastError);
    }

    @Test
    public void theOfficialDownloadIsCheckedAndAnApkMadeHereStopsAtThePin() throws Exception {
        File apk = StandInTv.apk(folder);
        byte[] bytes = Files.readAllBytes(apk.toPath());
        // The update server maps host and path onto the site folder, so this file answers the
        // official download URL.
        write("site/downloads.example/updates/" + APK, bytes);
        // This hash does not match the APK and no mirror is named. No GitHub files are written, so
        // GitHub answers 404.
        official("0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef", false);
        controller.readConfig();
        StandInTv.finish(controller);
        // GitHub answers 404: the project's manifest alone gives the release.
        assertEquals("官网", controller.deviceInfo.source);
        install();
        assertEquals("官方安装包下载或校验失败，请稍后重试。安装包 SHA-256 校验失败", controller.lastError);

        // The manifest now names the APK's real hash, so the download itself passes the SHA-256
        // check.
        official(SecurityUtils.sha256Hex(apk), false);
        controller.readConfig();
        StandInTv.finish(controller);
        // The server promises one byte more than it sends.
        server.server.createContext("/downloads.example/updates/" + APK, exchange -> {
            // A fixed length one byte longer than the body, so the download ends short of what was
            // promised.
            exchange.sendResponseHeaders(200, bytes.length + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        install();
        assertEquals("官方安装包下载或校验失败，请稍后重试。收到的文件不完整", controller.lastError);

        // With the handler gone the full APK is served and its hash matches. The install then
        // stops at the signer pin, because the APK was signed with a test key.
        server.server.removeContext("/downloads.example/updates/" + APK);
        install();
        assertTrue(controller.lastError, controller.lastError.contains("证书不匹配"));
        assertTrue(tv.packages.isEmpty());
        // None of the failed installs leaves a tv-install- file behind in the cache.
        assertEquals(0, context.getCacheDir().list((dir, name) -> name.startsWith("tv-install-")).length);
    }

    /** As MainActivity.startInstall starts it. */
    private void install() throws Exception {
        StandInTv.run(controller, "正在安装 CyteBex 1.2", new InstallTask(controller, controller.state));
    }

    /** The project's manifest, naming the GitHub asset as its mirror or not. */
    private void official(String sha, boolean mirror) throws Exception {
        // The GitHub field is added only when mirror is true; versionCode 12 and minSdk 21 are the
        // values the merged ReleaseApk carries.
        write("site/downloads.example/updates/independent.json", ("{\"distribution\":\"independent\",\"schema\":1,\"version\":\"1.2\",\"packages\":{\"standard\":"
                + "{\"sha256\":\"" + sha + "\",\"versionCode\":12,\"minSdk\":21" + (mirror ? ",\"github\":\"" + GITHUB + APK + "\"" : "") + "}}}").getBytes(StandardCharsets.UTF_8));
    }

    private void github(String digest, String sums) throws Exception {
        // The digest field is left out when null, so SHA256SUMS.txt is then the only source of the
        // GitHub hash.
        write("site/api.github.com/repos/example-owner/example-repo/releases/latest", ("{\"draft\":false,\"prerelease\":false,\"tag_name\":\"v1.2\",\"assets\":["
                + "{\"name\":\"" + APK + "\",\"browser_download_url\":\"" + GITHUB + APK + "\"" + (digest != null ? ",\"digest\":\"" + digest + "\"" : "") + "},"
                + "{\"name\":\"SHA256SUMS.txt\",\"browser_download_url\":\"" + GITHUB + "SHA256SUMS.txt\"}]}").getBytes(StandardCharsets.UTF_8));
        write("site/github.com/example-owner/example-repo/releases/download/v1.2/SHA256SUMS.txt", sums.getBytes(StandardCharsets.UTF_8));
    }

    private void write(String path, byte[] bytes) throws Exception {
        File file = new File(folder.getRoot(), path);
        // Creates the host and path folders the update server maps a URL onto.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }
}
