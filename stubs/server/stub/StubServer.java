// Stand-in for the outside servers the app and its beacon SDK talk to: the shop API (a small working replacement,
// state in memory), the marketing REST and push "send" services (accept and record), and the SDK vendor API (always refuses).
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One HTTPS server on 127.0.0.1:443 for every host the code names, dispatching by path. Shop data (seed customers,
 * categories with their refinements, products) comes from stubs/server/catalogue.json, read relative to the working
 * directory.
 */
public final class StubServer {

    /** One received request, as it arrived. */
    public record Recorded(String method, String path, String query, String authorization, String body) {}

    private record Reply(int status, JsonElement json, String token) {}

    private static final Pattern SHOP = Pattern.compile("/s/[^/]+/dw/shop/v18_3/(.+)");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static StubServer running;

    private final List<Recorded> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, JsonObject> customers = new LinkedHashMap<>();
    private final Map<String, JsonObject> baskets = new LinkedHashMap<>();
    private final Map<String, JsonObject> orders = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Integer> outages = new HashMap<>();
    private JsonObject catalogue;
    private int serial;

    /** Starts the server with the key in keystorePath (password "changeit"), or returns the one already running. */
    public static synchronized StubServer start(String keystorePath) throws Exception {
        if (running == null) {
            running = new StubServer(keystorePath);
        }
        return running;
    }

    /** Runs the server as its own process; the argument is the keystore path. */
    public static void main(String[] args) throws Exception {
        start(args[0]);
    }

    private StubServer(String keystorePath) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File(keystorePath), password), password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        reset();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Forgets all requests, baskets, orders, tokens and signed-up customers, and reloads the data file. */
    public synchronized void reset() throws IOException {
        requests.clear();
        customers.clear();
        baskets.clear();
        orders.clear();
        tokens.clear();
        outages.clear();
        catalogue = parse(Files.readString(Paths.get("stubs/server/catalogue.json"))).getAsJsonObject();
        for (JsonElement c : catalogue.getAsJsonArray("customers")) {
            addCustomer(c.getAsJsonObject().deepCopy(), "registered");
        }
    }

    public List<Recorded> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public synchronized JsonObject customerByLogin(String login) {
        JsonObject c = byLogin(login);
        return c == null ? null : c.deepCopy();
    }

    /** The basket of the customer, or null when the customer has none. */
    public synchronized JsonObject basketOf(String customerId) {
        JsonObject b = basketFor(customerId);
        return b == null ? null : b.deepCopy();
    }

    public synchronized JsonObject order(String orderNo) {
        JsonObject o = orders.get(orderNo);
        return o == null ? null : o.deepCopy();
    }

    /** Signs in a known login as the shop's credentials login does, and returns its "Bearer ..." token. */
    public synchronized String tokenFor(String login) {
        return "Bearer " + issue(byLogin(login));
    }

    /**
     * Until the next reset, answers each request whose "METHOD path" matches the pattern with the status, or drops it
     * unanswered when that is 0; a null status serves the pattern again.
     */
    public synchronized void fail(String methodAndPath, Integer status) {
        if (status == null) {
            outages.remove(methodAndPath);
        } else {
            outages.put(methodAndPath, status);
        }
    }

    private synchronized Integer outage(String methodAndPath) {
        return outages.entrySet().stream().filter(o -> methodAndPath.matches(o.getKey())).map(Map.Entry::getValue).findFirst().orElse(null);
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath().trim();
        String query = ex.getRequestURI().getRawQuery();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(new Recorded(method, path, query, auth, body));
        Integer outage = outage(method + " " + path);
        if (outage != null) {
            if (outage > 0) {
                ex.sendResponseHeaders(outage, -1);
            }
            ex.close();
            return;
        }
        Reply reply;
        try {
            reply = route(method, path, params(query), auth, body);
        } catch (RuntimeException e) {
            reply = fault(400, "MalformedDocumentException", "The request document is not valid: " + e);
        }
        if (reply.token() != null) {
            ex.getResponseHeaders().set("Authorization", "Bearer " + reply.token());
        }
        if (reply.json() == null) {
            ex.sendResponseHeaders(reply.status(), -1);
        } else {
            byte[] out = reply.json().toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            ex.sendResponseHeaders(reply.status(), out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
        ex.close();
    }

    private synchronized Reply route(String method, String path, Map<String, String> q, String auth, String body) {
        Matcher shop = SHOP.matcher(path);
        if (shop.matches()) {
            return shop(method, shop.group(1).split("/"), q, auth, body);
        }
        if (method.equals("POST") && path.equals("/v1/requestToken")) {
            return ok(prop(new JsonObject(), "accessToken", UUID.randomUUID().toString()));
        }
        if ((method.equals("POST") || method.equals("PATCH")) && path.startsWith("/hub/v1/dataevents/")
                || method.equals("POST") && path.equals("/fcm/send")) {
            // Any POST here gets 200 with an empty object and no key check; the push service's
            // real send endpoint checks the sender's key and answers with per-message results.
            return ok(new JsonObject());
        }
        // The SDK vendor API: its app-token check is a licence check, so every request is refused.
        return new Reply(401, prop(new JsonObject(), "error", "invalid app token"), null);
    }

    private Reply shop(String method, String[] s, Map<String, String> q, String auth, String body) {
        String key = method + " " + s[0]
                + (s.length > 1 ? "/" + (s[1].equals("auth") || s[1].equals("variations") ? s[1] : "*") : "")
                + (s.length > 2 ? "/" + s[2] : "") + (s.length > 3 ? "/*" : "");
        switch (key) {
            case "GET product_search":
                return ok(search(q.getOrDefault("q", "")));
            case "GET product_search/variations":
                return ok(variation(q));
            case "GET products/*": {
                JsonObject p = product(s[1]);
                return p == null ? fault(404, "ProductNotFoundException", "No product with id " + s[1])
                        : ok(prop(prop(prop(new JsonObject(), "id", s[1]), "name", str(p, "name")), "short_description", str(p, "short_description")));
            }
            case "POST customers":
                return signUp(json(body));
            case "POST customers/auth":
                return signIn(str(json(body), "type"), auth);
            default:
        }
        String token = auth == null ? "" : auth.replaceFirst("^Bearer ", "");
        JsonObject me = customers.get(tokens.get(token));
        if (me == null) {
            return fault(401, "InvalidAccessTokenException", "The access token is missing or invalid.");
        }
        String id = str(me, "customer_id");
        if (s[0].equals("customers") && (s.length < 2 || !s[1].equals(id))) {
            return fault(404, "CustomerNotFoundException", "No customer with id " + s[1]);
        }
        JsonObject basket = s[0].equals("baskets") && s.length > 1 ? baskets.get(s[1]) : null;
        if (basket != null && !owner(basket).equals(id) || basket == null && s[0].equals("baskets") && s.length > 1) {
            return fault(404, "BasketNotFoundException", "No basket with id " + s[1]);
        }
        JsonObject order = s[0].equals("orders") && s.length > 1 ? orders.get(s[1]) : null;
        if (order != null && !owner(order).equals(id) || order == null && s[0].equals("orders") && s.length > 1) {
            return fault(404, "OrderNotFoundException", "No order with number " + s[1]);
        }
        switch (key) {
            case "PATCH customers/*": {
                JsonObject change = json(body);
                for (String field : new String[] {"email", "first_name", "last_name", "c_company", "c_verifyEmail", "c_deviceTokens"}) {
                    if (change.has(field)) {
                        me.add(field, change.get(field));
                    }
                }
                me.addProperty("last_modified", now());
                return ok(me);
            }
            case "GET customers/*/baskets": {
                JsonObject result = new JsonObject();
                JsonObject mine = basketFor(id);
                result.addProperty("total", mine == null ? 0 : 1);
                if (mine != null) {
                    JsonArray list = new JsonArray();
                    list.add(mine);
                    result.add("baskets", list);
                }
                return ok(result);
            }
            case "GET customers/*/orders":
                return ok(orderPage(id, Integer.parseInt(q.getOrDefault("start", "0")), Integer.parseInt(q.getOrDefault("count", "25"))));
            case "POST baskets": {
                if (basketFor(id) != null) {
                    return fault(400, "CustomerBasketsQuotaExceededException", "The customer already has a basket.");
                }
                JsonObject b = json(body);
                JsonArray sent = b.has("product_items") ? b.getAsJsonArray("product_items") : new JsonArray();
                b.add("product_items", new JsonArray());
                if (!addLines(b, sent)) {
                    return fault(400, "ProductItemNotAvailableException", "A product item is unknown or its quantity is below 1.");
                }
                JsonObject info = b.has("customer_info") ? b.getAsJsonObject("customer_info") : new JsonObject();
                info.addProperty("customer_id", id);
                info.add("customer_no", me.get("customer_no"));
                b.add("customer_info", info);
                b.addProperty("basket_id", newId());
                b.addProperty("creation_date", now());
                baskets.put(str(b, "basket_id"), b);
                return ok(b);
            }
            case "DELETE baskets/*":
                baskets.remove(s[1]);
                return new Reply(204, null, null);
            case "POST baskets/*/items":
                return addLines(basket, parse(body).getAsJsonArray()) ? ok(basket)
                        : fault(400, "ProductItemNotAvailableException", "A product item is unknown or its quantity is below 1.");
            case "PATCH baskets/*/items/*":
            case "DELETE baskets/*/items/*": {
                JsonArray lines = basket.getAsJsonArray("product_items");
                JsonObject line = null;
                for (JsonElement e : lines) {
                    line = s[3].equals(str(e.getAsJsonObject(), "item_id")) ? e.getAsJsonObject() : line;
                }
                if (line == null) {
                    return fault(404, "ProductItemNotFoundException", "No product item with id " + s[3]);
                }
                JsonObject change = method.equals("PATCH") ? json(body) : new JsonObject();
                for (Map.Entry<String, JsonElement> e : change.entrySet()) {
                    if (e.getKey().startsWith("c_") || e.getKey().equals("quantity")) {
                        line.add(e.getKey(), e.getValue());
                    }
                }
                if (method.equals("DELETE") || line.get("quantity").getAsInt() < 1) {
                    lines.remove(line);
                }
                return ok(basket);
            }
            case "POST orders":
                return placeOrder(me, json(body));
            case "GET orders/*":
                return ok(order);
            case "PATCH orders/*": {
                for (Map.Entry<String, JsonElement> e : json(body).entrySet()) {
                    if (e.getKey().startsWith("c_")) {
                        order.add(e.getKey(), e.getValue());
                    }
                }
                order.addProperty("last_modified", now());
                return ok(order);
            }
            default:
                return fault(404, "ResourcePathNotFoundException", "Unknown resource " + String.join("/", s));
        }
    }

    private Reply signUp(JsonObject body) {
        JsonObject c = body.has("customer") ? body.getAsJsonObject("customer") : null;
        if (c == null || str(c, "login") == null) {
            return fault(400, "MissingParameterException", "The customer login is missing.");
        }
        if (byLogin(str(c, "login")) != null) {
            return fault(400, "LoginAlreadyInUseException", "The login is already in use.");
        }
        return ok(addCustomer(c, "registered"));
    }

    /** Credentials sign-in accepts any known login from the Basic header (the password is not checked); guest makes a guest. */
    private Reply signIn(String type, String auth) {
        if ("guest".equals(type)) {
            JsonObject guest = addCustomer(new JsonObject(), "guest");
            return new Reply(200, guest, issue(guest));
        }
        JsonObject c = null;
        if ("credentials".equals(type) && auth != null && auth.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            c = byLogin(pair.contains(":") ? pair.substring(0, pair.indexOf(':')) : pair);
        }
        return c == null ? fault(401, "AuthenticationFailedException", "Login or password is wrong.") : new Reply(200, c, issue(c));
    }

    private Reply placeOrder(JsonObject me, JsonObject body) {
        JsonObject b = baskets.get(str(body, "basket_id"));
        if (b == null || !owner(b).equals(str(me, "customer_id"))) {
            return fault(404, "BasketNotFoundException", "No basket with id " + str(body, "basket_id"));
        }
        JsonArray lines = b.getAsJsonArray("product_items");
        if (lines.size() == 0) {
            return fault(400, "EmptyBasketException", "The basket has no product items.");
        }
        baskets.remove(str(b, "basket_id"));
        b.remove("basket_id");
        String time = now();
        b.addProperty("order_no", String.format("%08d", ++serial));
        b.addProperty("status", "created");
        b.addProperty("creation_date", time);
        b.addProperty("last_modified", time);
        b.addProperty("c_orderDate", time);
        b.addProperty("c_served", "ordered");
        b.addProperty("c_rating", 0.0);
        b.add("c_nickName", me.get("first_name"));
        for (String field : new String[] {"c_coffeeOpted", "c_milkOpted", "c_snacksOpted"}) {
            b.add(field, lines.get(0).getAsJsonObject().get(field));
        }
        orders.put(str(b, "order_no"), b);
        return ok(b);
    }

    /** A page of the customer's orders, newest first; the data key is left out when the page is empty. */
    private JsonObject orderPage(String customerId, int start, int count) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject o : orders.values()) {
            if (owner(o).equals(customerId)) {
                mine.add(0, o);
            }
        }
        JsonArray data = new JsonArray();
        for (int i = start; i < Math.min(mine.size(), start + count); i++) {
            data.add(mine.get(i));
        }
        JsonObject page = new JsonObject();
        page.addProperty("count", data.size());
        page.addProperty("start", start);
        page.addProperty("total", mine.size());
        if (data.size() > 0) {
            page.add("data", data);
        }
        return page;
    }

    /**
     * Adds sent items to the basket's product_items; an item of a product already there raises its quantity. False
     * (and nothing added) when a product is unknown or a quantity is below 1.
     */
    private boolean addLines(JsonObject basket, JsonArray sent) {
        List<JsonObject> fresh = new ArrayList<>();
        for (JsonElement e : sent) {
            JsonObject in = e.getAsJsonObject();
            JsonObject p = product(str(in, "product_id"));
            if (p == null || !in.has("quantity") || in.get("quantity").getAsInt() < 1) {
                return false;
            }
            JsonObject line = new JsonObject();
            for (Map.Entry<String, JsonElement> field : in.entrySet()) {
                if (field.getKey().startsWith("c_")) {
                    line.add(field.getKey(), field.getValue());
                }
            }
            line.addProperty("item_id", newId());
            line.add("product_id", in.get("product_id"));
            line.add("product_name", p.get("name"));
            line.add("quantity", in.get("quantity"));
            fallback(line, "c_coffeeOpted", p.get("name"));
            fallback(line, "c_milkOpted", line.has("c_milk") ? line.get("c_milk") : line.get("c_sauceOpted"));
            fallback(line, "c_snacksOpted", new JsonPrimitive("-"));
            fresh.add(line);
        }
        JsonArray lines = basket.getAsJsonArray("product_items");
        for (JsonObject line : fresh) {
            JsonObject same = null;
            for (JsonElement e : lines) {
                same = str(e.getAsJsonObject(), "product_id").equals(str(line, "product_id")) ? e.getAsJsonObject() : same;
            }
            if (same == null) {
                lines.add(line);
            } else {
                same.addProperty("quantity", same.get("quantity").getAsInt() + line.get("quantity").getAsInt());
            }
        }
        basket.addProperty("last_modified", now());
        return true;
    }

    /** Products whose category equals q or whose name contains it, with the refinements of their categories. */
    private JsonObject search(String q) {
        JsonArray hits = new JsonArray();
        Map<String, JsonArray> refinements = new LinkedHashMap<>();
        for (JsonElement e : catalogue.getAsJsonArray("products")) {
            JsonObject p = e.getAsJsonObject();
            if (str(p, "category").equalsIgnoreCase(q) || str(p, "name").toLowerCase().contains(q.toLowerCase())) {
                hits.add(hit(str(p, "id"), p));
                refinements.put(str(p, "category"), catalogue.getAsJsonObject("categories").getAsJsonArray(str(p, "category")));
            }
        }
        JsonArray refs = new JsonArray();
        for (JsonArray list : refinements.values()) {
            for (JsonElement r : list) {
                JsonObject ref = r.getAsJsonObject();
                JsonArray values = new JsonArray();
                for (JsonElement v : ref.getAsJsonArray("values")) {
                    values.add(prop(prop(new JsonObject(), "label", v.getAsString()), "value", v.getAsString()));
                }
                JsonObject out = prop(prop(new JsonObject(), "attribute_id", str(ref, "attribute_id")), "label", str(ref, "label"));
                out.add("values", values);
                refs.add(out);
            }
        }
        return result(q, hits, refs);
    }

    /**
     * Finds the variant of the product named by q whose options are the refine_N values ("c_milk=Soy Milk"); the
     * variant id is the product id with the chosen values appended. No hit when a name, attribute or value is unknown.
     */
    private JsonObject variation(Map<String, String> q) {
        JsonObject product = null;
        for (JsonElement e : catalogue.getAsJsonArray("products")) {
            product = str(e.getAsJsonObject(), "name").equalsIgnoreCase(q.getOrDefault("q", "")) ? e.getAsJsonObject() : product;
        }
        JsonArray hits = new JsonArray();
        if (product != null) {
            StringBuilder id = new StringBuilder(str(product, "id"));
            JsonArray attributes = catalogue.getAsJsonObject("categories").getAsJsonArray(str(product, "category"));
            int matched = 0;
            for (int n = 1; q.containsKey("refine_" + n); n++) {
                String[] refine = q.get("refine_" + n).split("=", 2);
                for (JsonElement a : attributes) {
                    for (JsonElement v : a.getAsJsonObject().getAsJsonArray("values")) {
                        if (str(a.getAsJsonObject(), "attribute_id").equals(refine[0]) && refine.length == 2
                                && v.getAsString().equalsIgnoreCase(refine[1])) {
                            id.append('-').append(v.getAsString().replaceAll("[^A-Za-z0-9]", ""));
                            matched++;
                        }
                    }
                }
                if (matched != n) {
                    return result(q.get("q"), hits, new JsonArray());
                }
            }
            hits.add(hit(id.toString(), product));
        }
        return result(q.get("q"), hits, new JsonArray());
    }

    private static JsonObject hit(String id, JsonObject product) {
        JsonObject hit = prop(prop(new JsonObject(), "product_id", id), "product_name", str(product, "name"));
        hit.add("represented_product", prop(new JsonObject(), "id", id));
        return hit;
    }

    private static JsonObject result(String q, JsonArray hits, JsonArray refinements) {
        JsonObject r = prop(new JsonObject(), "query", q);
        r.addProperty("count", hits.size());
        r.addProperty("start", 0);
        r.addProperty("total", hits.size());
        r.add("hits", hits);
        r.add("refinements", refinements);
        return r;
    }

    /** The catalogue product of a product id or of a variant id ("<product id>-<values>"), or null. */
    private JsonObject product(String id) {
        for (JsonElement e : catalogue.getAsJsonArray("products")) {
            String pid = str(e.getAsJsonObject(), "id");
            if (id != null && (id.equals(pid) || id.startsWith(pid + "-"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject addCustomer(JsonObject c, String authType) {
        fallback(c, "customer_id", new JsonPrimitive(newId()));
        fallback(c, "customer_no", new JsonPrimitive(String.format("%08d", customers.size() + 1)));
        fallback(c, "email", c.get("login"));
        c.addProperty("auth_type", authType);
        c.addProperty("creation_date", now());
        c.addProperty("last_modified", now());
        customers.put(str(c, "customer_id"), c);
        return c;
    }

    private JsonObject byLogin(String login) {
        for (JsonObject c : customers.values()) {
            if (login != null && login.equalsIgnoreCase(str(c, "login"))) {
                return c;
            }
        }
        return null;
    }

    private JsonObject basketFor(String customerId) {
        for (JsonObject b : baskets.values()) {
            if (owner(b).equals(customerId)) {
                return b;
            }
        }
        return null;
    }

    private String issue(JsonObject customer) {
        // Tokens here stay valid until reset; the shop API's real customer tokens expire after a
        // fixed time.
        String token = UUID.randomUUID().toString();
        tokens.put(token, str(customer, "customer_id"));
        return token;
    }

    private static String owner(JsonObject basketOrOrder) {
        return str(basketOrOrder.getAsJsonObject("customer_info"), "customer_id");
    }

    private static Reply ok(JsonElement json) {
        return new Reply(200, json, null);
    }

    private static Reply fault(int status, String type, String message) {
        JsonObject fault = prop(prop(new JsonObject(), "type", type), "message", message);
        JsonObject json = new JsonObject();
        json.add("fault", fault);
        return new Reply(status, json, null);
    }

    private static JsonElement parse(String text) {
        return new JsonParser().parse(text);
    }

    private static JsonObject json(String body) {
        return parse(body).getAsJsonObject();
    }

    private static JsonObject prop(JsonObject o, String key, String value) {
        o.addProperty(key, value);
        return o;
    }

    private static void fallback(JsonObject o, String key, JsonElement value) {
        if ((!o.has(key) || o.get(key).isJsonNull()) && value != null) {
            o.add(key, value);
        }
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static Map<String, String> params(String rawQuery) {
        Map<String, String> map = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8).trim() : "");
        }
        return map;
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    private static String now() {
        return TIME.format(Instant.now());
    }
}
