// Stand-in for the deploy server, which can't be had here. It answers only the call that
// AddVersionFilesCommand makes, POST /cli-internal/version/addVersionFilesFull, and writes the
// uploaded tree under <store>/<component>/<version>/.
// Arguments: port store [user password [pkcs12-keystore keystore-password]]
// Run it with org.json on the class path: java -cp "torrotix/target/lib/*" stubs/deploy-server/DeployServer.java ...
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class DeployServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        File store = new File(args[1]);
        String authorization = args.length > 3
                ? "Basic " + Base64.getEncoder().encodeToString((args[2] + ":" + args[3]).getBytes(StandardCharsets.UTF_8))
                : null;
        HttpServer server;
        if (args.length > 5) {
            char[] password = args[5].toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(args[4])) {
                keyStore.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keyManagers.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
        } else {
            server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        }
        server.createContext("/cli-internal/version/addVersionFilesFull", exchange -> {
            try {
                if (authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"deploy\"");
                    answer(exchange, 401, "Unauthorized");
                } else if (!"POST".equals(exchange.getRequestMethod())) {
                    answer(exchange, 405, "POST only");
                } else {
                    addVersionFiles(exchange, store);
                }
            } catch (Exception e) {
                e.printStackTrace();
                answer(exchange, 500, String.valueOf(e));
            }
        });
        server.start();
        System.out.println("Deploy server stand-in on port " + port + ", store " + store.getAbsolutePath());
    }

    private static void addVersionFiles(HttpExchange exchange, File store) throws IOException {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (!boundary.find()) {
            answer(exchange, 400, "multipart body expected");
            return;
        }
        Map<String, List<byte[]>> parts = parseMultipart(exchange.getRequestBody().readAllBytes(), boundary.group(1));
        String component = text(parts, "component");
        String version = text(parts, "version");
        if (version == null) {
            answer(exchange, 400, "version missing");
            return;
        }
        List<JSONObject> entries = new ArrayList<>();
        for (byte[] metadata : parts.getOrDefault("entryMetadata", new ArrayList<>())) {
            JSONObject entry = new JSONObject(new String(metadata, StandardCharsets.UTF_8));
            if ("file".equals(entry.getString("type")) && !parts.containsKey("entryContent-" + entry.getString("contentHash"))) {
                answer(exchange, 400, "content missing for " + entry.getString("path"));
                return;
            }
            entries.add(entry);
        }
        File versionFolder = new File(component == null ? store : new File(store, component), version);
        int files = 0;
        for (JSONObject entry : entries) {
            File target = new File(versionFolder, entry.getString("path"));
            if ("directory".equals(entry.getString("type"))) {
                target.mkdirs();
            } else {
                target.getParentFile().mkdirs();
                Files.write(target.toPath(), parts.get("entryContent-" + entry.getString("contentHash")).get(0));
                if (entry.optBoolean("executable")) {
                    target.setExecutable(true);
                }
                files++;
            }
            System.out.println(entry.getString("type") + " " + target);
        }
        answer(exchange, 200, files + " files written");
    }

    private static String text(Map<String, List<byte[]>> parts, String name) {
        return parts.containsKey(name) ? new String(parts.get(name).get(0), StandardCharsets.UTF_8) : null;
    }

    /** Splits a multipart/form-data body into the contents of its parts, by part name. */
    private static Map<String, List<byte[]>> parseMultipart(byte[] body, String boundary) {
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern namePattern = Pattern.compile("name=\"([^\"]*)\"");
        Map<String, List<byte[]>> parts = new HashMap<>();
        int position = indexOf(data, delimiter, 0);
        while (position >= 0 && data[position + delimiter.length] != '-') {
            int headersStart = position + delimiter.length + 2;
            int contentStart = indexOf(data, headerEnd, headersStart) + headerEnd.length;
            int next = indexOf(data, delimiter, contentStart);
            Matcher name = namePattern.matcher(new String(data, headersStart, contentStart - headersStart, StandardCharsets.UTF_8));
            if (name.find()) {
                parts.computeIfAbsent(name.group(1), k -> new ArrayList<>()).add(Arrays.copyOfRange(data, contentStart, next));
            }
            position = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
