// Stand-in for the download hosts the app names (downloads.example, update.vendor.example, update.example): a plain
// HTTPS file server on this machine. It serves <root>/<host>/<path> for GET, with the Host header choosing the
// folder, so one server stands for every host. The build makes its certificate (target/stub-tls); a run points the
// host names at 127.0.0.1 with -Djdk.net.hosts.file and trusts the certificate with -Djavax.net.ssl.trustStore.
// Start by hand: java stubs/servers/stub/server/FileServer.java <root> [port] (as root for the default port 443).
package stub.server;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class FileServer implements AutoCloseable {
    private final HttpsServer server;

    public FileServer(File root, int port, File keyStore) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            File file = new File(new File(root, host), exchange.getRequestURI().getPath()).getCanonicalFile();
            boolean found = file.isFile() && file.getPath().startsWith(root.getCanonicalPath());
            byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The key store the build writes: target/stub-tls/server.p12 under the project. */
    public static FileServer start(File root) throws Exception {
        return new FileServer(root, 443, new File(System.getProperty("stub.tls.dir", "target/stub-tls"), "server.p12"));
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new FileServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 443,
            new File("target/stub-tls/server.p12"));
        System.out.println("serving " + args[0] + " over HTTPS");
    }
}
