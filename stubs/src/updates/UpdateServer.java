package updates;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * STAND-IN for the official update and release servers (not part of the app). An HTTPS server on
 * 127.0.0.1 with a self-signed certificate made at start; GET /<official host>/<path> answers the
 * file <folder>/<official host>/<path>, or 404. That is the form the app's setting
 * -Dcytebex.update.server=127.0.0.1:<port> gives its URLs (UpdateFetcher.toLocalServer), so the
 * folder holds e.g. updates.example/assistant/update.json and
 * releases.example/assistant/CyteBex-Mobile-Assistant-2.2.apk; for the TV app's release,
 * downloads.example/updates/independent.json and CyteBex-<version>-<variant>.apk beside it, and
 * api.github.com/repos/example-owner/example-repo/releases/latest with the assets under
 * github.com/example-owner/example-repo/releases/download/<tag>/.
 *
 * Start: java -cp <test classpath> updates.UpdateServer <folder> [port] [trust-store.p12]
 * The certificate is written to the trust store (PKCS12, password "changeit"), which a run trusts
 * with -Djavax.net.ssl.trustStore; a test uses clientContext instead.
 */
public final class UpdateServer {
    public final HttpsServer server;
    /** Trusts this server's certificate and nothing else. */
    public final SSLContext clientContext;
    public final KeyStore trustStore;
    public final AtomicInteger requests = new AtomicInteger();

    public UpdateServer(File folder, int port) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair keys = generator.generateKeyPair();
        X509V3CertificateGenerator certificate = new X509V3CertificateGenerator();
        certificate.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        certificate.setIssuerDN(new X500Principal("CN=update stand-in"));
        certificate.setSubjectDN(new X500Principal("CN=update stand-in"));
        certificate.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
        certificate.setNotAfter(new Date(System.currentTimeMillis() + 30L * 86400000L));
        certificate.setPublicKey(keys.getPublic());
        certificate.setSignatureAlgorithm("SHA256withECDSA");
        certificate.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost")}));
        X509Certificate cert = certificate.generate(keys.getPrivate());

        KeyStore own = KeyStore.getInstance("PKCS12");
        own.load(null, null);
        own.setKeyEntry("server", keys.getPrivate(), new char[0], new Certificate[]{cert});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(own, new char[0]);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keyManagers.getKeyManagers(), null, null);

        trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("update-stand-in", cert);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trustStore);
        clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trustManagers.getTrustManagers(), null);

        File root = folder.getCanonicalFile();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            boolean found = file.isFile() && file.getPath().startsWith(root.getPath() + File.separator);
            byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        UpdateServer stand = new UpdateServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8443);
        String store = args.length > 2 ? args[2] : "update-stand-in.p12";
        try (FileOutputStream out = new FileOutputStream(store)) {
            stand.trustStore.store(out, "changeit".toCharArray());
        }
        System.out.println("update stand-in: https://127.0.0.1:" + stand.port() + "/ serving " + args[0]);
        System.out.println("app settings: -Dcytebex.update.server=127.0.0.1:" + stand.port()
                + " -Djavax.net.ssl.trustStore=" + store + " -Djavax.net.ssl.trustStorePassword=changeit");
    }
}
