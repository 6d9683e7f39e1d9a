/*
 * Stand-in for the diagnose server and its object storage, which can't be had here: one small program
 * on 127.0.0.1 that answers the requests the library sends, from a commands file made by whoever runs
 * it, and stores what is uploaded in a folder.
 *
 *   java com.tencent.tddiag.stubs.DiagnoseServer PORT COMMANDS_FILE STORAGE_DIR   (PORT 0 takes any)
 *
 * The commands file is read again at each request: {"app_id", "app_key", "version", "cfg_time_interval",
 * "pull_cmd_infos": [ {pull_start_stamp, pull_end_stamp, pull_task_id, specific_paths} ], "color_cmd":
 * {color_level, color_end_stamp, color_task_id}, "color_state_long_term": {is_color_guid_long_term,
 * color_level}, "reset_color_level", "auto_log_limit": {label: uploads allowed}}.
 *
 * Diagnose requests must carry the signature headers made with the app key. GetLogConfig answers from the
 * file, leaving out the pull ids this guid acknowledged; UpdateLogConfigStatus records those
 * acknowledgements; UpdateLogUploadStatus START hands out a fresh temporary secret and the object-storage
 * prefix (or ret_code 1000 past an AUTO label's limit), SUCCESS and FAILED are recorded. Object storage
 * under /cos/: PUT object, POST ?uploads, PUT ?partNumber&uploadId, GET ?uploadId (list parts), POST
 * ?uploadId (complete); each request must carry the q-sign-algorithm=sha1 Authorization made with a
 * secret handed out here, its security token and, with a body, a matching Content-MD5. Parts are kept in
 * STORAGE_DIR/.parts/UPLOAD_ID/, so a restarted server still lists them. One line is printed a request.
 */
package com.tencent.tddiag.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Each START answer in uploadStatus adds an entry to secrets, and authorize looks up the q-ak of
 * every storage request there, so object storage answers 403 until this same running server has
 * answered a START; the secrets, the acknowledged pull ids and the AUTO label counts are kept only
 * in memory and are empty after a restart.
 */
public class DiagnoseServer {

    private static final String SERVICE = "/log_config/trpc.rconfig.log_task_svr.";

    private final File commandsFile;
    private final File storage;
    private final PrintStream out;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    /** "guid/pull id" acknowledged through UpdateLogConfigStatus. */
    private final Set<String> acknowledged = new HashSet<>();
    /** START answers given to each AUTO label. */
    private final Map<String, Integer> autoStarts = new HashMap<>();
    /** Temporary secrets by secret id: {key, token, expiry}. */
    private final Map<String, String[]> secrets = new HashMap<>();

    public DiagnoseServer(int port, File commandsFile, File storage, PrintStream out) throws IOException {
        this.commandsFile = commandsFile;
        this.storage = storage;
        this.out = out;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                print(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " failed: " + e);
                reply(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        DiagnoseServer server = new DiagnoseServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]), System.out);
        System.out.println("diagnose server on " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(1);
    }

    private synchronized void print(String line) {
        out.println(line);
    }

    private void handle(HttpExchange exchange) throws Exception {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/cos/")) {
            handleStorage(exchange, path, body);
            return;
        }
        String method = path.startsWith(SERVICE) ? path.substring(path.lastIndexOf('/') + 1) : path;
        JsonObject commands = JsonParser.parseString(new String(Files.readAllBytes(commandsFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        String json = new String(body, StandardCharsets.UTF_8);
        JsonObject rsp = new JsonObject();
        if (!signed(exchange, commands, json)) {
            print(method + " refused: bad signature");
            rsp.addProperty("ret_code", 401);
            rsp.addProperty("ret_msg", "bad signature");
            replyJson(exchange, rsp);
            return;
        }
        JsonObject req = JsonParser.parseString(json).getAsJsonObject();
        String guid = req.getAsJsonObject("client_info").get("guid").getAsString();
        long now = System.currentTimeMillis() / 1000;
        rsp.addProperty("ret_code", 0);
        switch (method) {
            case "GetLogConfig": {
                JsonArray pulls = new JsonArray();
                for (JsonElement cmd : array(commands, "pull_cmd_infos")) {
                    if (!acknowledged.contains(guid + "/" + cmd.getAsJsonObject().get("pull_task_id").getAsLong())) {
                        pulls.add(cmd);
                    }
                }
                JsonObject pullInfo = new JsonObject();
                pullInfo.add("pull_cmd_infos", pulls);
                JsonObject colorInfo = new JsonObject();
                for (String name : new String[]{"reset_color_level", "color_cmd", "color_state_long_term"}) {
                    if (commands.has(name)) {
                        colorInfo.add(name, commands.get(name));
                    }
                }
                rsp.add("version", commands.get("version"));
                rsp.add("cfg_time_interval", commands.get("cfg_time_interval"));
                rsp.addProperty("server_time", now);
                rsp.add("pull_log_info", pullInfo);
                rsp.add("color_info", colorInfo);
                print("GetLogConfig guid=" + guid + " version=" + req.get("version") + " pulls=" + pulls.size());
                break;
            }
            case "UpdateLogConfigStatus": {
                StringBuilder ids = new StringBuilder();
                for (JsonElement info : array(req, "pull_log_cmd_infos")) {
                    long id = info.getAsJsonObject().get("pull_task_id").getAsLong();
                    acknowledged.add(guid + "/" + id);
                    ids.append(' ').append(id);
                }
                print("UpdateLogConfigStatus guid=" + guid + " pull ids:" + ids + " color=" + req.get("color_log_cmd_info"));
                break;
            }
            case "UpdateLogUploadStatus":
                uploadStatus(exchange, commands, req, rsp, now);
                break;
            default:
                print("POST " + path + " unknown");
                reply(exchange, 404, new byte[0]);
                return;
        }
        replyJson(exchange, rsp);
    }

    private void uploadStatus(HttpExchange exchange, JsonObject commands, JsonObject req, JsonObject rsp, long now) {
        int status = req.get("upload_status").getAsInt();
        String label = req.has("auto_log_info") ? req.getAsJsonObject("auto_log_info").get("label").getAsString() : null;
        String task = "type=" + req.get("upload_type") + " pull=" + req.get("pull_log_cmd_info") + " auto=" + req.get("auto_log_info");
        if (status == 1) {
            JsonObject limits = commands.getAsJsonObject("auto_log_limit");
            int started = label == null ? 0 : autoStarts.getOrDefault(label, 0);
            if (req.get("upload_type").getAsInt() == 3 && limits != null && limits.has(label) && started >= limits.get(label).getAsInt()) {
                rsp.addProperty("ret_code", 1000);
                rsp.addProperty("ret_msg", "auto log upper limit of " + label);
                print("UpdateLogUploadStatus START " + task + " -> 1000 over the label's limit");
                return;
            }
            if (label != null) {
                autoStarts.put(label, started + 1);
            }
            String id = "AKID" + hex(bytes(8));
            String[] secret = {hex(bytes(16)), hex(bytes(16)), String.valueOf(now + 3600)};
            synchronized (secrets) {
                secrets.put(id, secret);
            }
            JsonObject info = new JsonObject();
            info.addProperty("tmp_secret_id", id);
            info.addProperty("tmp_secret_key", secret[0]);
            info.addProperty("xcos_security_token", secret[1]);
            info.addProperty("expired_time", now + 3600);
            rsp.add("cos_secret_info", info);
            rsp.addProperty("upload_url", url() + "cos/" + commands.get("app_id").getAsString() + "/");
            rsp.addProperty("server_time", now);
            print("UpdateLogUploadStatus START " + task + " -> 0 secret=" + id);
        } else if (status == 2) {
            print("UpdateLogUploadStatus SUCCESS " + task + " cos_url=" + req.get("cos_url").getAsString()
                    + " encrypted_version=" + req.get("encrypted_version"));
        } else {
            print("UpdateLogUploadStatus FAILED " + task + " reason_type=" + req.get("reason_type")
                    + " reason=" + req.get("upload_fail_reason"));
        }
    }

    private boolean signed(HttpExchange exchange, JsonObject commands, String body) throws Exception {
        String appId = exchange.getRequestHeaders().getFirst("X-Tddiag-Appid");
        String time = exchange.getRequestHeaders().getFirst("X-Tddiag-Time");
        String nonce = exchange.getRequestHeaders().getFirst("X-Tddiag-Nonce");
        String signature = exchange.getRequestHeaders().getFirst("X-Tddiag-Signature");
        return commands.get("app_id").getAsString().equals(appId) && signature != null
                && signature.equals(hex(hmacSha1(appId + time + nonce + body, commands.get("app_key").getAsString())));
    }

    private void handleStorage(HttpExchange exchange, String path, byte[] body) throws Exception {
        String method = exchange.getRequestMethod();
        Map<String, String> query = new TreeMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            query.put(name.toLowerCase(), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String line = method + " " + exchange.getRequestURI();
        String refused = authorize(exchange, path, query, body);
        if (refused != null) {
            print(line + " -> 403 " + refused);
            reply(exchange, 403, ("<Error><Code>AccessDenied</Code><Message>" + refused + "</Message></Error>").getBytes(StandardCharsets.UTF_8));
            return;
        }
        String key = path.substring(path.lastIndexOf('/') + 1);
        File object = new File(storage, key);
        File parts = new File(storage, ".parts/" + query.get("uploadid"));
        String xml = null;
        if (method.equals("PUT") && !query.containsKey("uploadid")) {
            storage.mkdirs();
            Files.write(object.toPath(), body);
            exchange.getResponseHeaders().set("ETag", etag(body));
        } else if (method.equals("POST") && query.containsKey("uploads")) {
            String uploadId = hex(bytes(12));
            new File(storage, ".parts/" + uploadId).mkdirs();
            xml = "<InitiateMultipartUploadResult><Key>" + key + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>";
            line += " -> UploadId " + uploadId;
        } else if (!parts.isDirectory()) {
            print(line + " -> 404 no such upload");
            reply(exchange, 404, new byte[0]);
            return;
        } else if (method.equals("PUT")) {
            // Any integer part number is accepted and stored as a file of that name, whereas the
            // real object storage only accepts part numbers from 1 to 10000.
            Files.write(new File(parts, String.valueOf(Integer.parseInt(query.get("partnumber")))).toPath(), body);
            exchange.getResponseHeaders().set("ETag", etag(body));
        } else if (method.equals("GET")) {
            StringBuilder list = new StringBuilder("<ListPartsResult><Key>" + key + "</Key>");
            File[] files = parts.listFiles();
            Arrays.sort(files, (a, b) -> Integer.parseInt(a.getName()) - Integer.parseInt(b.getName()));
            for (File part : files) {
                list.append("<Part><PartNumber>").append(part.getName()).append("</PartNumber><ETag>")
                        .append(etag(Files.readAllBytes(part.toPath()))).append("</ETag></Part>");
            }
            xml = list.append("</ListPartsResult>").toString();
            line += " -> " + files.length + " parts";
        } else {
            NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body)).getElementsByTagName("Part");
            try (OutputStream whole = Files.newOutputStream(object.toPath())) {
                for (int i = 0; i < list.getLength(); i++) {
                    Element part = (Element) list.item(i);
                    String number = part.getElementsByTagName("PartNumber").item(0).getTextContent();
                    byte[] bytes = Files.readAllBytes(new File(parts, number).toPath());
                    if (!part.getElementsByTagName("ETag").item(0).getTextContent().equals(etag(bytes))) {
                        throw new IOException("ETag of part " + number + " does not match");
                    }
                    whole.write(bytes);
                }
            }
            for (File part : parts.listFiles()) {
                part.delete();
            }
            parts.delete();
            // Only Key is returned here, while the real object storage's complete-multipart result
            // also carries Location, Bucket and ETag.
            xml = "<CompleteMultipartUploadResult><Key>" + key + "</Key></CompleteMultipartUploadResult>";
            line += " -> " + list.getLength() + " parts";
        }
        print(line + " -> 200 (" + body.length + " bytes)" + (object.isFile() ? " stored " + object : ""));
        reply(exchange, 200, xml == null ? new byte[0] : xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds the signature as the client does, with the secret named by q-ak; null when it matches.
     */
    private String authorize(HttpExchange exchange, String path, Map<String, String> query, byte[] body) throws Exception {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null) {
            return "no Authorization";
        }
        Map<String, String> auth = new HashMap<>();
        for (String pair : authorization.split("&")) {
            int eq = pair.indexOf('=');
            auth.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        String[] secret;
        synchronized (secrets) {
            secret = secrets.get(auth.get("q-ak"));
        }
        String keyTime = auth.get("q-key-time");
        if (secret == null || !"sha1".equals(auth.get("q-sign-algorithm"))) {
            return "unknown secret";
        }
        if (keyTime == null || !keyTime.equals(auth.get("q-sign-time")) || !keyTime.endsWith(";" + secret[2])
                || System.currentTimeMillis() / 1000 > Long.parseLong(secret[2])) {
            return "bad key time " + keyTime;
        }
        if (!secret[1].equals(exchange.getRequestHeaders().getFirst("x-cos-security-token"))) {
            return "bad security token";
        }
        String contentMd5 = exchange.getRequestHeaders().getFirst("Content-MD5");
        // Any request with a non-empty body is refused here unless it carries a matching
        // Content-MD5, unlike the real object storage, where Content-MD5 is optional on uploads.
        if ((body.length > 0 || contentMd5 != null) && !Base64.getEncoder().encodeToString(md5(body)).equals(contentMd5)) {
            return "bad Content-MD5";
        }
        StringBuilder params = new StringBuilder();
        for (String name : auth.get("q-url-param-list").split(";")) {
            if (!name.isEmpty()) {
                params.append(params.length() > 0 ? "&" : "").append(name).append('=')
                        .append(URLEncoder.encode(query.getOrDefault(name, ""), "UTF-8"));
            }
        }
        StringBuilder headers = new StringBuilder();
        for (String name : auth.get("q-header-list").split(";")) {
            String value = exchange.getRequestHeaders().getFirst(name);
            if (value == null) {
                return "signed header " + name + " missing";
            }
            if (name.equals("host")) {
                value = value.replaceFirst(":\\d+$", "");
            }
            headers.append(headers.length() > 0 ? "&" : "").append(name).append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
        String format = exchange.getRequestMethod().toLowerCase() + "\n" + path + "\n" + params + "\n" + headers + "\n";
        String toSign = "sha1\n" + keyTime + "\n" + hex(MessageDigest.getInstance("SHA-1").digest(format.getBytes(StandardCharsets.UTF_8))) + "\n";
        String signature = hex(hmacSha1(toSign, hex(hmacSha1(keyTime, secret[0]))));
        return signature.equals(auth.get("q-signature")) ? null : "bad signature";
    }

    private static JsonArray array(JsonObject object, String name) {
        return object.has(name) && object.get(name).isJsonArray() ? object.getAsJsonArray(name) : new JsonArray();
    }

    private static void replyJson(HttpExchange exchange, JsonObject rsp) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        reply(exchange, 200, new Gson().toJson(rsp).getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }

    private byte[] bytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    private static byte[] md5(byte[] data) throws Exception {
        return MessageDigest.getInstance("MD5").digest(data);
    }

    /** An object's or a part's ETag: its quoted MD5 hex. */
    private static String etag(byte[] data) throws Exception {
        return '"' + hex(md5(data)) + '"';
    }

    private static byte[] hmacSha1(String data, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
