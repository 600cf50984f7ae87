// Stand-in for the SDK vendor's servers, which can't be had here; the https handler the JDK picks
// up with -Djava.protocol.handler.pkgs=stubs. URLs on the vendor's hosts are opened on
// http://127.0.0.1:<stubs.port> with the same path and query (header X-Stubs-Host names the host),
// starting stubs.VendorServer on first use;
// other hosts go to the JDK's own https handler, which needs
// --add-exports java.base/sun.net.www.protocol.https=ALL-UNNAMED.
// The JDK loads it through the system class loader, apart from any Robolectric sandbox copy of
// stubs.VendorServer; the copies share the one server through System properties.
package stubs.https;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Locale;
import java.util.Set;

import stubs.VendorServer;

public class Handler extends URLStreamHandler {
    public static final Set<String> HOSTS = Set.of("mobile.welmetix.com", "analytics.acmeengage.example",
            "analytics.sdkvendor.example", "push.sdkvendor.example", "api.pushservice.example",
            "mobile.sdkvendor.example");
    private static URLStreamHandler jdkHandler;

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        return openConnection(u, null);
    }

    @Override
    protected URLConnection openConnection(URL u, Proxy p) throws IOException {
        String host = u.getHost().toLowerCase(Locale.ROOT);
        if (HOSTS.contains(host)) {
            VendorServer.start(); // once per JVM; later calls find it running
            URL local = new URL("http", "127.0.0.1", VendorServer.port(), u.getFile());
            // For the listed hosts the Proxy argument is dropped and the connection is plain http
            // to loopback with no TLS, unlike the JDK https handler, which honours the given proxy
            // and negotiates TLS.
            URLConnection c = local.openConnection(Proxy.NO_PROXY);
            c.setRequestProperty("X-Stubs-Host", host);
            return c;
        }
        URL real = new URL(null, u.toExternalForm(), jdkHandler());
        return p == null ? real.openConnection() : real.openConnection(p);
    }

    @Override
    protected int getDefaultPort() {
        return 443;
    }

    private static synchronized URLStreamHandler jdkHandler() throws IOException {
        if (jdkHandler == null) {
            try {
                jdkHandler = (URLStreamHandler) Class.forName("sun.net.www.protocol.https.Handler")
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new IOException("JDK https handler not reachable; run with "
                        + "--add-exports java.base/sun.net.www.protocol.https=ALL-UNNAMED", e);
            }
        }
        return jdkHandler;
    }
}
