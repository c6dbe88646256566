package update;

import adb.AdbStream;
import adb.AdbOutputStream;
import adb.AdbInputStream;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.interfaces.RSAPublicKey;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.Tv;
import tv.TvDaemon;

/** The ADB client against the stand-in TV on loopback. */
@RunWith(RobolectricTestRunner.class)
public final class ConnectionConfigTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void connectsRunsShellCommandsAndMovesFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The TV allowed this phone's key before ("always allow").
        File keys = folder.newFile();
        // The key file holds ConnectionConfig's own text form of the phone key's public half, so
        // the daemon accepts the phone without a prompt.
        Files.write(keys.toPath(), ConnectionConfig.adbPublicKey((RSAPublicKey) ConnectionConfig.adbKey(context).getPublic()).getBytes(StandardCharsets.UTF_8));
        TvDaemon tv = new TvDaemon("127.0.0.1", 0, keys, new Tv());
        tv.start();
        // A property name containing a quote checks that exec passes the argument to getprop as
        // one word.
        tv.tv.props.put("it's a key", "quoted");
        ConnectionConfig connection = new ConnectionConfig(context);
        try {
            connection.connect("127.0.0.1", tv.port());
            assertTrue(connection.isConnected());
            assertEquals(new Reply("Stand-in TV", 0), connection.exec("getprop", "ro.product.model"));
            assertEquals(new Reply("quoted", 0), connection.exec("getprop", "it's a key"));
            // Reply pairs the command's output with its exit status. The shell exits with 127 when
            // a command is not found.
            assertEquals(new Reply("/system/bin/sh: frobnicate: not found", 127), connection.exec("frobnicate"));

            byte[] apk = new byte[200000];
            // The fixed seed makes the data repeatable. 200000 bytes go out as three chunks of
            // 65528 bytes plus one of 3416 bytes.
            new Random(6).nextBytes(apk);
            assertEquals("OKAY", connection.sync("sync:", 10L, stream -> push(stream, "/data/local/tmp/a.apk", apk)));
            assertArrayEquals(apk, tv.tv.files.get("/data/local/tmp/a.apk"));
            File copy = folder.newFile();
            // pull returns null, so the check is made on the bytes copied into the file.
            connection.sync("sync:", 10L, stream -> pull(stream, "/data/local/tmp/a.apk", copy));
            assertArrayEquals(apk, Files.readAllBytes(copy.toPath()));
        } finally {
            connection.close();
            tv.close();
        }
        // After close, the connection no longer reports itself as connected.
        assertFalse(connection.isConnected());
    }

    @Test
    public void aKeyTheTvNeverAllowsIsNotRetried() throws Exception {
        // An empty key file means no key is authorized.
        TvDaemon tv = new TvDaemon("127.0.0.1", 0, folder.newFile(), new Tv());
        tv.start();
        ConnectionConfig connection = new ConnectionConfig(RuntimeEnvironment.getApplication());
        // The wait is shortened to 300 ms. Once it runs out, connect throws
        // NonRetryableIOException instead of returning.
        connection.authWaitMillis = 300;
        try {
            connection.connect("127.0.0.1", tv.port());
            fail();
        } catch (NonRetryableIOException expected) {
            // The TV kept showing its prompt.
        } finally {
            tv.close();
        }
        assertFalse(connection.isConnected());
    }

    /** The PAIR screen's job (UpdateTask kind 4, as PairingTask starts it), then CONNECT on WIRELESS. */
    @Test
    public void pairsWithTheTvsCodeThenConnectsOverTls() throws Exception {
        TvDaemon tv = StandInTv.start(folder, new Tv());
        // With stls set, the daemon expects TLS on the ADB port. The pairing server listens on its
        // own port with code "482916".
        tv.stls = true;
        tv.startPairing("127.0.0.1", 0, "482916");
        TvSetupController controller = new TvSetupController(RuntimeEnvironment.getApplication());
        Endpoint pairing = new Endpoint("127.0.0.1", tv.pairServer.getLocalPort());
        TvSetupTask connect = new TvSetupTask(controller, null, ConnectionMode.WIRELESS, new Endpoint("127.0.0.1", tv.port()), 4);
        try {
            // Another code: the TV's answer does not open (WrappedIOException), and the TV keeps no key.
            StandInTv.run(controller, "等待电视完成配对", new UpdateTask(controller, pairing, "482961", 4));
            assertEquals("配对未完成。请保持电视配对码弹窗打开，核对弹窗上的配对端口和当前六位码后再试。", controller.lastError);
            // Not paired: the TV ends TLS, which the controller files as pairing (PairingException).
            StandInTv.run(controller, "正在连接电视", connect);
            // An unpaired TLS connect is filed under FailureStage.PAIRING and leaves no
            // connection.
            assertEquals(FailureStage.PAIRING, controller.queued);
            assertNull(controller.connection);

            // With the right code the controller moves to CONNECT and remembers the pairing
            // endpoint. The same connect task then succeeds over TLS and stores the WIRELESS mode
            // in prefs.
            StandInTv.run(controller, "等待电视完成配对", new UpdateTask(controller, pairing, "482916", 4));
            assertEquals(WizardStep.CONNECT, controller.currentScreen);
            assertEquals(pairing, controller.lastDevice);
            StandInTv.run(controller, "正在连接电视", connect);
            assertTrue(controller.connection.transportRef.current.tls);
            assertEquals("Stand-in TV", controller.state.model);
            assertEquals("WIRELESS", controller.prefs.getString("mode", null));
        } finally {
            tv.close();
        }
    }

    /** What TvSetupTask kind 0 sends: SEND "path,mode", DATA chunks, DONE; then the TV's reply. */
    private static String push(AdbStream stream, String path, byte[] bytes) {
        try {
            // The 65536-byte buffer collects headers and data into larger writes. flush() must run
            // before the reply is read, or the last bytes stay buffered.
            OutputStream out = new BufferedOutputStream(new AdbOutputStream(stream), 65536);
            byte[] spec = (path + ",33188").getBytes(StandardCharsets.UTF_8);
            ConnectionConfig.writeSyncHeader(out, "SEND", spec.length);
            out.write(spec);
            // 65528 is 65536 minus an 8-byte sync header, so one DATA header and its chunk exactly
            // fill the buffer.
            for (int at = 0; at < bytes.length; at += 65528) {
                int length = Math.min(65528, bytes.length - at);
                ConnectionConfig.writeSyncHeader(out, "DATA", length);
                out.write(bytes, at, length);
            }
            // DONE carries length 0 here. The TV answers it with the reply read below.
            ConnectionConfig.writeSyncHeader(out, "DONE", 0);
            out.flush();
            // The input stream reads from the same ADB stream, which is set through its field.
            AdbInputStream in = new AdbInputStream();
            in.stream = stream;
            return ConnectionConfig.readSyncReply(new DataInputStream(in)).id;
        } catch (IOException e) {
            // These helpers declare no checked exceptions, so an IOException is rethrown as
            // UncheckedIOException.
            throw new UncheckedIOException(e);
        }
    }

    private static Object pull(AdbStream stream, String path, File file) {
        try {
            ConnectionConfig.pull(stream, path, file);
            return null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
