/*
 * Stand-in for the face-analysis service that FaceAttributeAnalyzer posts to, which cannot be had
 * here. It serves HTTPS on 127.0.0.1:443 with the certificate that the build makes for
 * api.example (the keystore named by javax.net.ssl.trustStore), recomputes each request's salt
 * with the licence token it was given, and answers the detection data it was given when the salt
 * matches, or an error when it does not.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class AnalyzeServer {
    private final HttpsServer server;
    private final String token;
    private final JSONObject detectionData;

    public AnalyzeServer(String token, JSONObject detectionData) throws Exception {
        this.token = token;
        this.detectionData = detectionData;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/avatar/base/v1/analyze", this::analyze);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void analyze(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String saltSource = token + request.getString("imageBase64").substring(0, 256) + request.getString("nonce")
                    + request.getString("endDate") + request.getString("appID") + request.getString("ts");
            byte[] salt = MessageDigest.getInstance("SHA-256").digest(saltSource.getBytes(StandardCharsets.UTF_8));
            if (HexFormat.of().formatHex(salt).equals(request.getString("salt"))) {
                answer.put("errorCode", 0);
                answer.put("data", detectionData);
            } else {
                answer.put("errorCode", 4001);
                answer.put("errorMessage", "salt mismatch");
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
