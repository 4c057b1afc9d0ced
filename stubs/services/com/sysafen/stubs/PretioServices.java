// Stand-in for the two servers that PretioAd calls and no machine here reaches: the IP lookup
// (api.ipify.org) and the offer service (offers.pretio.in). An HTTPS server on loopback answers
// both; start() points this JVM's https proxy at a CONNECT proxy on loopback that tunnels only
// those two host names to it, and makes the JVM trust its certificate, made by keytool on first
// use. The URLs in the code stay as they are, and nothing leaves the machine.
package com.sysafen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class PretioServices
{
    private static final Set<String> HOSTS = Set.of("api.ipify.org", "offers.pretio.in");
    private static final Pattern OFFER_PATH = Pattern.compile("/publishers/([^/]+)/api/");
    private static final char[] PASSWORD = "stand-in".toCharArray();

    /** The forms posted to the offer service, in the order they came. */
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    private final HttpsServer m_server;
    private final ServerSocket m_proxy;

    public static PretioServices start() throws Exception
    {
        File store = new File("target/stand-in-services.p12");
        if (!store.exists())
        {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "services", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=offers.pretio.in", "-ext", "SAN=dns:offers.pretio.in,dns:api.ipify.org",
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(PASSWORD))
                    .inheritIO().start();
            if (keytool.waitFor() != 0)
                throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store))
        {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return new PretioServices(ssl);
    }

    private PretioServices(SSLContext ssl) throws IOException
    {
        m_server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        m_server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        m_server.createContext("/", this::handle);
        m_server.start();
        m_proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(this::acceptTunnels);
        System.setProperty("https.proxyHost", m_proxy.getInetAddress().getHostAddress());
        System.setProperty("https.proxyPort", Integer.toString(m_proxy.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    /** Takes both services down: later requests fail as they would with no network. */
    public void stop() throws IOException
    {
        m_proxy.close();
        m_server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String host = exchange.getRequestHeaders().getFirst("Host");
        Matcher offer = OFFER_PATH.matcher(exchange.getRequestURI().getPath());
        int status = 200;
        String body;
        if (host.startsWith("api.ipify.org"))
        {
            // In this stub any path or query on the IP host gets JSON holding the caller's address
            // as this server sees it, which is loopback, unlike api.ipify.org, which answers in
            // plain text unless format=json is asked for and gives the caller's public address.
            body = "{\"ip\":\"" + exchange.getRemoteAddress().getAddress().getHostAddress() + "\"}";
        }
        else if (exchange.getRequestMethod().equals("POST") && offer.matches())
        {
            Map<String, String> form = new HashMap<>();
            for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
            {
                String[] pair = field.split("=", 2);
                form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
            }
            requests.add(form);
            body = "{\"code\":200,\"url\":\"https://offers.pretio.in/publishers/" + offer.group(1) + "/offers/"
                    + encode(form.get("sub_id2")) + "?user_id=" + encode(form.get("user_id"))
                    + "&category=" + encode(form.get("category")) + "\"}";
        }
        else
        {
            status = 404;
            body = "{\"code\":404}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    private static String encode(String value)
    {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    private void acceptTunnels()
    {
        try
        {
            while (true)
            {
                Socket client = m_proxy.accept();
                daemon(() -> tunnel(client));
            }
        }
        catch (IOException closed)
        {
            // the proxy was stopped
        }
    }

    /** Answers one CONNECT: a tunnel to the HTTPS server for the two hosts, 403 for any other. */
    private void tunnel(Socket client)
    {
        try (client)
        {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            StringBuilder head = new StringBuilder();
            int c;
            while (!head.toString().endsWith("\r\n\r\n") && (c = in.read()) != -1)
                head.append((char) c);
            String[] words = head.toString().split(" ");
            if (words.length < 2 || !words[0].equals("CONNECT") || !HOSTS.contains(words[1].split(":")[0]))
            {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket server = new Socket(InetAddress.getLoopbackAddress(), m_server.getAddress().getPort()))
            {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                daemon(() -> {
                    try
                    {
                        in.transferTo(server.getOutputStream());
                    }
                    catch (IOException closed)
                    {
                        // either side closed the tunnel
                    }
                });
                server.getInputStream().transferTo(out);
            }
        }
        catch (IOException closed)
        {
            // either side closed the tunnel
        }
    }

    private static void daemon(Runnable work)
    {
        Thread thread = new Thread(work, "stand-in-services");
        thread.setDaemon(true);
        thread.start();
    }
}
