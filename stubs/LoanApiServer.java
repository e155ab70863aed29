/*
 * Stand-in for Leopard Loan's HTTP/JSON loan API, whose real server is not here: a small working
 * replacement on the JDK's com.sun.net.httpserver, listening on 127.0.0.1:80 (stubs/hosts points the
 * app's host names here). Its data comes from a plain data file (stubs/loan-data.txt) and lives in memory,
 * so every start begins fresh. It stands in for the SMS gateway too: a "sent" code is printed and kept.
 *
 * Run: java stubs/LoanApiServer.java stubs/loan-data.txt [key store (PKCS12) and its password]
 * With a key store it also listens with TLS on 127.0.0.1:443, for the API's https addresses.
 *
 * Every API reply is HTTP 200 with JSON {"status": N, "data": ...}. Stub-only paths, for a run or a test:
 *   GET /stub/sms/{mobile}    the last code sent to that mobile and the device id (regcode) that asked for it
 *   GET /stub/applications    the loan applications recorded by /api/user/apption
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LoanApiServer {
    static final int PAGE_SIZE = 10;
    static final long RESEND_MILLIS = 60_000;
    static final String[] PRODUCT_FIELDS = {"id", "pid", "loaname", "loanrate", "scope", "amount", "loanlimit",
            "limits", "loantime", "apply", "information", "url", "upload"};

    static final List<Map<String, Object>> banners = new ArrayList<>();
    static final List<Map<String, Object>> menus = new ArrayList<>();
    static final List<Map<String, String>> products = new ArrayList<>();
    static final Map<String, Map<String, Object>> smsSent = new ConcurrentHashMap<>();
    static final Map<String, Integer> uids = new ConcurrentHashMap<>();
    static final List<Map<String, String>> applications = new ArrayList<>();
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t");
            if (f[0].equals("banner")) {
                banners.add(object("path", f[1], "url", Integer.parseInt(f[2])));
            } else if (f[0].equals("menu")) {
                menus.add(object("title", f[2], "id", Integer.parseInt(f[1]), "uploads", f[3]));
            } else if (f[0].equals("product")) {
                Map<String, String> product = new LinkedHashMap<>();
                for (int i = 0; i < PRODUCT_FIELDS.length; i++) {
                    product.put(PRODUCT_FIELDS[i], f[i + 1]);
                }
                products.add(product);
            }
        }
        if (args.length > 2) {
            char[] password = args[2].toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Paths.get(args[1]))) {
                keys.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.createContext("/", LoanApiServer::handle);
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", LoanApiServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("LoanApiServer: " + products.size() + " products, listening on 127.0.0.1:80"
                + (args.length > 2 ? " and, with TLS, 443" : ""));
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/img/")) {
                send(exchange, 200, "image/png", placeholderPng(path));
                return;
            }
            Map<String, String> form = exchange.getRequestMethod().equals("POST") ? form(exchange) : null;
            Object[] reply = route(path, form);
            if (reply == null) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                String body = json(object("status", reply[0], "data", reply[1]));
                send(exchange, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A 64x64 PNG of one colour, its hue taken from the image's path, so that each image shows and differs from the next. */
    static byte[] placeholderPng(String path) throws IOException {
        double hue = path.hashCode() * 0.618033988749895;
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((float) (hue - Math.floor(hue)), 0.5f, 0.9f));
        g.fillRect(0, 0, 64, 64);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** The reply's status and data, or null for a path the API does not have. */
    static Object[] route(String path, Map<String, String> form) {
        Matcher m;
        if (form == null && path.equals("/api/shuing")) {
            return new Object[]{200, banners};
        } else if (form == null && path.equals("/api/shuing/menulist")) {
            return new Object[]{200, menus};
        } else if (form == null && (m = match("/api/product/index/pid/(\\d+)/page/(\\d+)", path)) != null) {
            return productPage(m.group(1), Integer.parseInt(m.group(2)));
        } else if (form == null && (m = match("/api/product/details/id/(\\d+)", path)) != null) {
            for (Map<String, String> product : products) {
                if (product.get("id").equals(m.group(1))) {
                    Map<String, Object> detail = new LinkedHashMap<>(product);
                    detail.put("id", Integer.parseInt(product.get("id")));
                    detail.remove("pid");
                    return new Object[]{200, List.of(detail)};
                }
            }
            return new Object[]{400, "没有该产品"};
        } else if (form == null && (m = match("/stub/sms/(\\d+)", path)) != null) {
            Map<String, Object> sms = smsSent.get(m.group(1));
            return sms == null ? new Object[]{400, "没有发送过验证码"} : new Object[]{200, sms};
        } else if (form == null && path.equals("/stub/applications")) {
            synchronized (applications) {
                return new Object[]{200, new ArrayList<>(applications)};
            }
        } else if (form != null && path.equals("/api/user/getcode")) {
            return getCode(form);
        } else if (form != null && path.equals("/api/user/register")) {
            return register(form);
        } else if (form != null && path.equals("/api/user/apption")) {
            return apply(form);
        }
        return null;
    }

    static Object[] productPage(String pid, int page) {
        List<Map<String, Object>> inCategory = new ArrayList<>();
        for (Map<String, String> product : products) {
            if (product.get("pid").equals(pid)) {
                inCategory.add(object("loaname", product.get("loaname"), "loanrate", product.get("loanrate"),
                        "scope", product.get("scope"), "id", Integer.parseInt(product.get("id")),
                        "upload", product.get("upload")));
            }
        }
        int from = (page - 1) * PAGE_SIZE;
        if (page < 1 || from >= inCategory.size()) {
            return new Object[]{400, "没有新数据了"};
        }
        return new Object[]{200, inCategory.subList(from, Math.min(from + PAGE_SIZE, inCategory.size()))};
    }

    /** Makes a code for the mobile and "sends" it: printed, and kept for /stub/sms/{mobile}. */
    static Object[] getCode(Map<String, String> form) {
        if (missing(form, "mobile", "regcode")) {
            return new Object[]{403, "非法参数"};
        }
        String mobile = form.get("mobile");
        long now = System.currentTimeMillis();
        synchronized (smsSent) {
            Map<String, Object> last = smsSent.get(mobile);
            if (last != null && now - (Long) last.get("time") < RESEND_MILLIS) {
                return new Object[]{40003, "请一分钟后再发送短信"};
            }
            String code = String.format("%06d", random.nextInt(1_000_000));
            smsSent.put(mobile, object("code", code, "regcode", form.get("regcode"), "time", now));
            System.out.println("SMS to " + mobile + ": code " + code);
        }
        return new Object[]{200, "验证码已发送"};
    }

    static Object[] register(Map<String, String> form) {
        if (missing(form, "mobile", "regcode", "code")) {
            return new Object[]{403, "非法参数"};
        }
        Map<String, Object> sms = smsSent.get(form.get("mobile"));
        if (sms == null || !sms.get("code").equals(form.get("code"))) {
            return new Object[]{40001, "验证码错误"};
        }
        synchronized (uids) {
            int uid = uids.computeIfAbsent(form.get("mobile"), mobile -> uids.size() + 1);
            return new Object[]{200, object("uid", uid)};
        }
    }

    static Object[] apply(Map<String, String> form) {
        if (missing(form, "uid", "pid", "mobile", "loaname", "aumont", "loanlimit", "loantime")) {
            return new Object[]{403, "非法参数"};
        }
        synchronized (applications) {
            for (Map<String, String> application : applications) {
                if (application.get("uid").equals(form.get("uid")) && application.get("pid").equals(form.get("pid"))) {
                    return new Object[]{40001, "你已经申请过了"};
                }
            }
            applications.add(form);
        }
        return new Object[]{200, "申请成功"};
    }

    static boolean missing(Map<String, String> form, String... names) {
        for (String name : names) {
            String value = form.get(name);
            if (value == null || value.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static Map<String, Object> object(Object... keysAndValues) {
        Map<String, Object> object = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    /** JSON text of maps, lists, numbers and strings; characters past ASCII as \\u escapes. */
    static String json(Object value) {
        StringBuilder sb = new StringBuilder();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append(sb.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
            }
            return sb.length() == 0 ? "{}" : sb.append('}').toString();
        } else if (value instanceof List) {
            for (Object item : (List<?>) value) {
                sb.append(sb.length() == 0 ? "[" : ",").append(json(item));
            }
            return sb.length() == 0 ? "[]" : sb.append(']').toString();
        } else if (value instanceof Number) {
            return value.toString();
        }
        sb.append('"');
        for (char c : String.valueOf(value).toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
