/*
 * Stand-in for the XBIO host server, which cannot be had: a small working replacement that speaks
 * the protocol the client (eventlog.HostDelegate, app.capture) implies, on a loopback port.
 * Its /license endpoint is a licence server: it always refuses.
 */
package xbiohost;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class XbioHost {

    public static final String SETTINGS_FILE = "stubs/host/host-settings.properties";
    public static final int RC_OK = 8000;

    /** A handshaken client instance: its shared secret and the key time that names it. */
    public static final class Instance {
        public byte[] secret;
        public String keyTime;
    }

    /** A data session opened by /sync/init. */
    public static final class DataSession {
        public int dataType;
        public int dataSize;
        public byte[][] blocks;
        public String dataChecksum;
        public String recordReference;
        public byte[] data;
    }

    public final Map<String, Instance> instances = new ConcurrentHashMap<>();
    public final Map<String, byte[]> templates = new ConcurrentHashMap<>();
    public final List<Map<String, Object>> events = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, DataSession> dataSessions = new ConcurrentHashMap<>();

    private final HttpServer server;
    private final String token;
    private final Properties settings;
    private final SecureRandom random = new SecureRandom();

    /**
     * Listens on the loopback port given (0 picks a free one). With a token, a call without it in
     * its authorization header is answered 401.
     */
    public XbioHost(int port, String token, Properties settings) throws IOException {
        this.token = token;
        this.settings = settings;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static Properties loadSettings() throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(SETTINGS_FILE)) {
            properties.load(in);
        }
        return properties;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        XbioHost host = new XbioHost(port, args.length > 1 ? args[1] : null, loadSettings());
        System.out.println("XBIO host stand-in listening on " + host.url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (token != null && !token.equals(authorization) && !("Bearer " + token).equals(authorization)) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject payload = request.has("payload") && request.get("payload").isJsonObject() ? request.getAsJsonObject("payload") : new JsonObject();
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("requestId", text(request, "requestId"));
            Map<String, Object> out = new LinkedHashMap<>();
            String path = exchange.getRequestURI().getPath();
            String error = path.startsWith("/config/") ? config(path.substring(8), out) : serve(path, payload, out);
            response.put("rc", error == null ? (path.equals("/template") ? 0 : RC_OK) : Integer.parseInt(error.substring(0, 4)));
            response.put("msg", error == null ? "OK" : error.substring(5));
            response.put("transmissionTimestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date()));
            response.put("payload", out);
            byte[] body = new Gson().toJson(response).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        } catch (RuntimeException | GeneralSecurityException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    /** Answers a service into out; returns null, or "rc message" for a refusal. */
    private String serve(String path, JsonObject payload, Map<String, Object> out) throws GeneralSecurityException {
        switch (path) {
            case "/xbiohandshake":
                return handshake(payload, out);
            case "/enroll/init":
                return templates.containsKey(text(payload, "subjectId")) ? "8409 subject is already enrolled" : null;
            case "/license":
                return "8403 registration key is not valid";
            case "/enroll": {
                Instance instance = instance(payload);
                byte[] template = instance == null ? null : decrypt(instance, text(payload, "template"));
                if (template == null) {
                    return "8401 unwrap data not available";
                }
                if (!sha256Hex(template).equals(text(payload, "templateChksum"))) {
                    return "8422 template checksum mismatch";
                }
                templates.put(text(payload, "subjectId"), template);
                return null;
            }
            case "/template": {
                Instance instance = instances.get(text(payload, "instanceId"));
                byte[] template = templates.get(text(payload, "id"));
                if (instance == null) {
                    return "8401 unknown instance";
                }
                if (template == null) {
                    return "8404 subject is not enrolled";
                }
                out.put("template", encrypt(instance, template));
                out.put("sktime", instance.keyTime);
                return null;
            }
            case "/xbioevent":
                events.add(new Gson().fromJson(payload, Map.class));
                return null;
            case "/sync/init": {
                DataSession session = new DataSession();
                session.dataType = payload.get("dataType").getAsInt();
                session.dataSize = payload.get("dataSize").getAsInt();
                session.blocks = new byte[payload.get("totalBlock").getAsInt()][];
                session.dataChecksum = text(payload, "dataChecksum");
                session.recordReference = text(payload, "recordReference");
                String sessionId = UUID.randomUUID().toString();
                dataSessions.put(sessionId, session);
                out.put("sessionId", sessionId);
                return null;
            }
            case "/sync/store":
                return store(payload, out);
            case "/sync/finalize": {
                DataSession session = dataSessions.get(text(payload, "sessionId"));
                if (session == null) {
                    return "8404 unknown session";
                }
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                for (byte[] block : session.blocks) {
                    if (block == null) {
                        return "8422 blocks are missing";
                    }
                    data.write(block, 0, block.length);
                }
                if (data.size() != session.dataSize || !sha256Hex(data.toByteArray()).equals(session.dataChecksum)) {
                    return "8422 data checksum mismatch";
                }
                session.data = data.toByteArray();
                return null;
            }
            default:
                return "8404 unknown service";
        }
    }

    private String handshake(JsonObject payload, Map<String, Object> out) throws GeneralSecurityException {
        String cd = text(payload, "cd");
        if (cd == null || text(payload, "instanceId") == null) {
            return "8400 missing handshake data";
        }
        PublicKey clientKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getUrlDecoder().decode(cd)));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair keyPair = generator.generateKeyPair();
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(keyPair.getPrivate());
        agreement.doPhase(clientKey, true);
        Instance instance = new Instance();
        instance.secret = agreement.generateSecret();
        instance.keyTime = Long.toString(System.currentTimeMillis());
        instances.put(text(payload, "instanceId"), instance);
        out.put("cd", Base64.getUrlEncoder().withoutPadding().encodeToString(keyPair.getPublic().getEncoded()));
        out.put("cv", Base64.getUrlEncoder().withoutPadding().encodeToString(aes(instance.secret, Cipher.ENCRYPT_MODE, new byte[8])));
        out.put("t", instance.keyTime);
        out.put("syncMaxBlockSize", "32768");
        return null;
    }

    private String store(JsonObject payload, Map<String, Object> out) throws GeneralSecurityException {
        DataSession session = dataSessions.get(text(payload, "sessionId"));
        Instance instance = instance(payload);
        if (session == null || instance == null) {
            return "8404 unknown session";
        }
        byte[] block = decrypt(instance, text(payload, "dataBlock"));
        int position = payload.get("position").getAsInt();
        if (block == null || block.length != payload.get("blockSize").getAsInt() || !sha256Hex(block).equals(text(payload, "dataChecksum"))) {
            return "8422 block checksum mismatch";
        }
        if (position < 0 || position >= session.blocks.length) {
            return "8422 block position out of range";
        }
        session.blocks[position] = block;
        out.put("receivedTimestamp", Long.toString(System.currentTimeMillis()));
        return null;
    }

    private String config(String tenant, Map<String, Object> out) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith(tenant + ".")) {
                values.put(key, settings.getProperty(key));
            }
        }
        if (values.isEmpty()) {
            return "8404 unknown configuration";
        }
        out.put(tenant, values);
        return null;
    }

    /** The instance whose key time the request names. */
    private Instance instance(JsonObject payload) {
        Instance instance = instances.get(text(payload, "instanceId"));
        return instance != null && instance.keyTime.equals(text(payload, "sktime")) ? instance : null;
    }

    private String encrypt(Instance instance, byte[] data) throws GeneralSecurityException {
        byte[] header = new byte[8];
        random.nextBytes(header);
        header[1] = 0x58;
        header[2] = 0x4c;
        header[4] = 0x21;
        header[5] = 0x6e;
        header[7] = 0x6b;
        byte[] plain = new byte[data.length + 8];
        System.arraycopy(header, 0, plain, 0, 8);
        System.arraycopy(data, 0, plain, 8, data.length);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(aes(instance.secret, Cipher.ENCRYPT_MODE, plain));
    }

    /** The data behind the 8-byte header, or null when the text does not decrypt to one. */
    private byte[] decrypt(Instance instance, String text) {
        try {
            byte[] plain = aes(instance.secret, Cipher.DECRYPT_MODE, Base64.getUrlDecoder().decode(text));
            if (plain.length < 8 || plain[1] != 0x58 || plain[2] != 0x4c || plain[4] != 0x21 || plain[5] != 0x6e || plain[7] != 0x6b) {
                return null;
            }
            byte[] data = new byte[plain.length - 8];
            System.arraycopy(plain, 8, data, 0, data.length);
            return data;
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    private static byte[] aes(byte[] secret, int mode, byte[] input) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(secret, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(input);
    }

    private static String sha256Hex(byte[] data) throws GeneralSecurityException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String text(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }
}
