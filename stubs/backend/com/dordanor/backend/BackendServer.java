/*
 * Serves a local HTTP server beside an S3Proxy over a transient in-memory jclouds blob store, on
 * the two addresses read from the settings file. start makes a new key pair, creates the bucket,
 * waits for S3Proxy to report STARTED, and only then opens the HTTP server, whose single context
 * sends every path to handle. handle routes by path prefix to colorizing, share pages, stored
 * zips, QR codes, admin actions or Backend.execute; an ApiError becomes 401 for NO_TOKEN or
 * TOKEN_REVOKED and 400 otherwise, and any other exception becomes a 400 BAD_REQUEST. The zips map
 * and the bucket are shared across requests, and admin/reset empties both along with the Backend's
 * state.
 */
package com.dordanor.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.Blob;
import org.jclouds.blobstore.domain.PageSet;
import org.jclouds.blobstore.domain.StorageMetadata;
import org.jclouds.blobstore.options.ListContainerOptions;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the stand-in for the app's backend server (Backend) and, beside it, S3Proxy over an
 * in-memory blob store holding the bucket com.dordanor.usercontent, on the addresses that the
 * app's settings backend_url and s3_endpoint (src/main/res/values/backend.xml) name.
 *
 *   POST <backend_url><apiPath>      {"Command": ..., args}, "Authorization: Bearer <token>"
 *                                    -> 200 result, or 400/401 {"Code", "Message", "Details"}
 *   POST <backend_url>colorize       a JPEG -> the JPEG colorized
 *   GET  share/<id>, share/<id>/<n>  a share's or slideshow's page and photos
 *   GET  zip/<id>.zip; qrcode/new, qrcode/<CodeId> (what a desktop page would ask)
 *   admin/seed (POST), admin/otp?phone=, admin/outbox, admin/users, admin/reset (POST): for tests
 *
 * Run: java -cp <test class path> com.dordanor.backend.BackendServer [backend.xml]; it serves until
 * killed.
 */
public class BackendServer
{
    static final String BUCKET = "com.dordanor.usercontent";
    static final String DEFAULT_SETTINGS = "src/main/res/values/backend.xml";

    final BlobStore blobStore;
    final Backend backend;
    final Map<String, byte[]> zips = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception
    {
        Map<String, URI> settings = settings(new File(args.length > 0 ? args[0] : DEFAULT_SETTINGS));
        start(settings.get("backend_url"), settings.get("s3_endpoint"));
        System.out.println("Backend on " + settings.get("backend_url") + ", S3 on " + settings.get("s3_endpoint"));
    }

    /** The values of the settings file's <string name="...">, as URIs. */
    static Map<String, URI> settings(File file) throws IOException
    {
        Map<String, URI> settings = new HashMap<>();
        Matcher matcher = Pattern.compile("<string name=\"(\\w+)\"[^>]*>([^<]*)</string>").matcher(Files.readString(file.toPath()));
        while (matcher.find()) {
            settings.put(matcher.group(1), URI.create(matcher.group(2).trim()));
        }
        return settings;
    }

    static BackendServer start(URI backendUrl, URI s3Endpoint) throws Exception
    {
        // S3Proxy knows one key pair, made anew at each start; the app gets it from the backend
        String identity = "AK" + UUID.randomUUID().toString().replace("-", "").substring(0, 18).toUpperCase(Locale.ROOT);
        String credential = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        BlobStoreContext context = ContextBuilder.newBuilder("transient").credentials(identity, credential).build(BlobStoreContext.class);
        BlobStore blobStore = context.getBlobStore();
        blobStore.createContainerInLocation(null, BUCKET);
        S3Proxy s3Proxy = S3Proxy.builder().blobStore(blobStore).endpoint(s3Endpoint)
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, identity, credential).ignoreUnknownHeaders(true).build();
        s3Proxy.start();
        while (!s3Proxy.getState().equals("STARTED")) {
            Thread.sleep(10);
        }

        BackendServer server = new BackendServer(blobStore, identity, credential, backendUrl.toString());
        HttpServer http = HttpServer.create(new InetSocketAddress(backendUrl.getHost(), backendUrl.getPort()), 50);
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    BackendServer(BlobStore blobStore, String identity, String credential, String baseUrl)
    {
        this.blobStore = blobStore;
        this.backend = new Backend(new Backend.Storage() {
            @Override
            public List<String> list(String prefix)
            {
                return keys(prefix);
            }

            @Override
            public boolean exists(String key)
            {
                return blobStore.blobExists(BUCKET, key);
            }
        }, identity, credential, baseUrl);
    }

    void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath().substring(1);
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        token = token != null && token.startsWith("Bearer ") ? token.substring(7) : null;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.equals("colorize")) {
                backend.token(token);
                respond(exchange, 200, "image/jpeg", colorize(body));
            } else if (path.startsWith("share/")) {
                sharePage(exchange, path.split("/"));
            } else if (path.startsWith("zip/") && zips.containsKey(path.substring(4))) {
                respond(exchange, 200, "application/zip", zips.get(path.substring(4)));
            } else if (path.equals("qrcode/new")) {
                respondJson(exchange, 200, backend.newQrCode());
            } else if (path.startsWith("qrcode/")) {
                respondJson(exchange, 200, backend.qrCodeState(path.substring(7)));
            } else if (path.startsWith("admin/")) {
                respondJson(exchange, 200, admin(path.substring(6), exchange.getRequestURI().getRawQuery(), body));
            } else if (path.equals("zip")) {
                respondJson(exchange, 200, zip(new JSONObject(new String(body, StandardCharsets.UTF_8))));
            } else {
                JSONObject args = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
                respondJson(exchange, 200, backend.execute(path, args, token));
            }
        } catch (Backend.ApiError error) {
            JSONObject reply = new JSONObject();
            try {
                reply.put("Code", error.code).put("Message", error.getMessage()).put("Details", error.details);
            } catch (Exception ignored) {
            }
            respondJson(exchange, error.code == Backend.NO_TOKEN || error.code == Backend.TOKEN_REVOKED ? 401 : 400, reply);
        } catch (Exception exception) {
            exception.printStackTrace();
            JSONObject reply = new JSONObject();
            try {
                reply.put("Code", Backend.BAD_REQUEST).put("Message", String.valueOf(exception)).put("Details", new JSONObject());
            } catch (Exception ignored) {
            }
            respondJson(exchange, 400, reply);
        }
    }

    JSONObject admin(String action, String query, byte[] body) throws Exception
    {
        switch (action) {
            case "seed":
                backend.seed(new JSONObject(new String(body, StandardCharsets.UTF_8)));
                return new JSONObject();
            case "otp":
                return backend.otp(URLDecoder.decode(query.replaceFirst("^phone=", ""), StandardCharsets.UTF_8));
            case "outbox":
                return backend.outboxJson();
            case "users":
                return backend.usersJson();
            case "reset":
                backend.reset();
                zips.clear();
                blobStore.clearContainer(BUCKET);
                return new JSONObject();
            default:
                throw new Backend.ApiError(Backend.BAD_REQUEST, "Unknown admin action " + action);
        }
    }

    List<String> keys(String prefix)
    {
        List<String> keys = new ArrayList<>();
        String marker = null;
        do {
            ListContainerOptions options = ListContainerOptions.Builder.prefix(prefix).recursive();
            PageSet<? extends StorageMetadata> page = blobStore.list(BUCKET, marker == null ? options : options.afterMarker(marker));
            for (StorageMetadata metadata : page) {
                keys.add(metadata.getName());
            }
            marker = page.getNextMarker();
        } while (marker != null);
        return keys;
    }

    byte[] read(String key) throws IOException
    {
        Blob blob = blobStore.getBlob(BUCKET, key);
        if (blob == null) {
            return null;
        }
        try (InputStream in = blob.getPayload().openStream()) {
            return in.readAllBytes();
        }
    }

    JSONObject zip(JSONObject args) throws Exception
    {
        String id = backend.randomId(12);
        JSONObject reply;
        synchronized (backend) {
            reply = backend.zipKeys(args, id);
        }
        JSONArray keys = (JSONArray) reply.remove("Keys");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < keys.length(); i++) {
                String key = keys.getString(i);
                zip.putNextEntry(new ZipEntry(key.substring(key.indexOf('/') + 1)));
                zip.write(read(key));
                zip.closeEntry();
            }
        }
        zips.put(id + ".zip", bytes.toByteArray());
        return reply;
    }

    void sharePage(HttpExchange exchange, String[] parts) throws Exception
    {
        JSONObject share = backend.share(parts[1]);
        if (share == null) {
            respond(exchange, 404, "text/plain", "No such share".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONArray keys = share.getJSONArray("Keys");
        if (parts.length > 2) {
            int n = Integer.parseInt(parts[2].replace(".jpg", ""));
            String key = share.getString("OwnerId") + "/" + keys.getString(n);
            photo(exchange, blobStore.blobExists(BUCKET, key) ? key : key.replaceAll("\\.jpg$", "") + "_thumb2.jpg");
            return;
        }
        StringBuilder page = new StringBuilder();
        for (int i = 0; i < keys.length(); i++) {
            page.append("<img src=\"/share/").append(parts[1]).append('/').append(i).append(".jpg\" style=\"max-width:100%\"><br>\n");
        }
        respondHtml(exchange, share.getString("Title"), page.toString());
    }

    void photo(HttpExchange exchange, String key) throws IOException
    {
        byte[] jpeg = read(key);
        if (jpeg == null) {
            respond(exchange, 404, "text/plain", "No such photo".getBytes(StandardCharsets.UTF_8));
        } else {
            respond(exchange, 200, "image/jpeg", jpeg);
        }
    }

    /**
     * Colorizes a grey photo by its luminance: shadows go to a deep brown, mid-tones to a warm
     * tan, highlights to a soft cream.
     */
    static byte[] colorize(byte[] jpeg) throws Exception
    {
        BufferedImage in = ImageIO.read(new ByteArrayInputStream(jpeg));
        if (in == null) {
            throw new Backend.ApiError(Backend.BAD_REQUEST, "Not an image");
        }
        int[][] stops = {{24, 16, 12}, {158, 116, 84}, {252, 242, 222}};
        BufferedImage out = new BufferedImage(in.getWidth(), in.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < in.getHeight(); y++) {
            for (int x = 0; x < in.getWidth(); x++) {
                int rgb = in.getRGB(x, y);
                double l = (0.299 * (rgb >> 16 & 0xff) + 0.587 * (rgb >> 8 & 0xff) + 0.114 * (rgb & 0xff)) / 255.0;
                int[] from = l < 0.5 ? stops[0] : stops[1];
                int[] to = l < 0.5 ? stops[1] : stops[2];
                double t = l < 0.5 ? l * 2 : l * 2 - 1;
                int color = 0;
                for (int c = 0; c < 3; c++) {
                    color = color << 8 | (int) Math.round(from[c] + (to[c] - from[c]) * t);
                }
                out.setRGB(x, y, color);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "jpg", bytes);
        return bytes.toByteArray();
    }

    static String html(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void respondHtml(HttpExchange exchange, String title, String body) throws IOException
    {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(title) + "</title></head><body><h1>"
                + html(title) + "</h1>\n" + body + "</body></html>";
        respond(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    static void respondJson(HttpExchange exchange, int status, JSONObject json) throws IOException
    {
        respond(exchange, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
