/*
 * Stand-in for the app's REST backend: a replacement for runs and tests on this machine. An HTTP
 * server on 127.0.0.1 (JDK com.sun.net.httpserver) answers every route of network/Api.java from
 * state held in memory, seeded from seed.json next to this file. The restaurant's side (order
 * status, closing a table session, paying online) is done by public methods; the push messages the
 * server would send are recorded in pushes, not delivered.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class Backend {

    static final Gson G = new Gson();
    static final String CRED = "Authentication credentials were not provided.";
    static final String[][] STATUS = {{"pending", "Awaiting payment", "بانتظار الدفع"}, {"accepted", "Accepted", "تم القبول"},
            {"started", "Preparing", "قيد التحضير"}, {"prepared", "Prepared", "تم التحضير"},
            {"ready_for_pickup", "Ready for pick-up", "جاهز للاستلام"}, {"picked_up", "On the way", "في الطريق"},
            {"completed", "Completed", "مكتمل"}, {"rejected", "Rejected", "مرفوض"}};

    /** The seed: catalogue and configuration (areas, countries, cuisines, vendors, branches, products...). */
    public final JsonObject seed;
    // State by id; an entity is a JsonObject whose keys follow the app's models.
    public final Map<Long, JsonObject> users = new LinkedHashMap<>(), guests = new LinkedHashMap<>(),
            addresses = new LinkedHashMap<>(), sessions = new LinkedHashMap<>(), baskets = new LinkedHashMap<>(),
            lines = new LinkedHashMap<>(), orders = new LinkedHashMap<>();
    /** token -> user id; password-reset token -> user id; FCM registration id -> device. */
    public final Map<String, Long> tokens = new HashMap<>(), resetTokens = new LinkedHashMap<>();
    public final Map<String, JsonObject> devices = new LinkedHashMap<>();
    public final List<JsonObject> reviews = new ArrayList<>(), notifications = new ArrayList<>(),
            waiterCalls = new ArrayList<>(), cutleryRequests = new ArrayList<>();
    /** Each push the server would send: {to: "user:<id>"|"guest:<id>", notification_type, data: FCM data map}. */
    public final List<Map<String, Object>> pushes = new ArrayList<>();

    private HttpServer server;
    private long next;
    // The request being answered (requests are handled one at a time)
    private JsonObject user, body;
    private String token, lang = "en";
    private Map<String, List<String>> query;
    private int status;
    private boolean down;
    /** What the gateway in front answers while the server is down. */
    public static final String GATEWAY_PAGE = "<html><body><h1>502 Bad Gateway</h1></body></html>";

    public Backend() {
        seed = new JsonObject();
        reset();
    }

    /** Back to the seed, as a freshly started server: for each run or test. */
    public synchronized void reset() {
        for (String key : new ArrayList<>(seed.keySet())) seed.remove(key);
        JsonParser.parseReader(new InputStreamReader(Backend.class.getResourceAsStream("seed.json"),
                StandardCharsets.UTF_8)).getAsJsonObject().entrySet().forEach(e -> seed.add(e.getKey(), e.getValue()));
        for (Map<?, ?> m : List.of(users, guests, addresses, sessions, baskets, lines, orders, tokens, resetTokens, devices)) {
            m.clear();
        }
        for (List<?> l : List.of(reviews, notifications, waiterCalls, cutleryRequests, pushes)) l.clear();
        for (JsonElement e : seed("users")) {
            users.put(l(e.getAsJsonObject(), "id"), e.getAsJsonObject().deepCopy());
        }
        next = 1000;
        down = false;
    }

    public static Backend start() {
        try {
            Backend b = new Backend();
            b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            b.server.createContext("/", b::handle);
            b.server.start();
            return b;
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Hooks for runs and tests: the restaurant's side

    public synchronized JsonObject user(String email) {
        for (JsonObject u : users.values()) {
            if (email.equalsIgnoreCase(s(u, "email"))) return u;
        }
        return null;
    }

    /** The last password-reset token made for this email (no mail is sent), or null. */
    public synchronized String resetToken(String email) {
        String t = null;
        for (Map.Entry<String, Long> e : resetTokens.entrySet()) {
            if (email.equalsIgnoreCase(s(users.get(e.getValue()), "email"))) t = e.getKey();
        }
        return t;
    }

    /** Settles an order as a method paid at once does: lines paid, order accepted, pushes. The gateway's record is not made here. */
    public synchronized void paid(long orderId) {
        paid(orders.get(orderId));
    }

    /** Moves an order to its next status (accepted, started, prepared, ready_for_pickup | picked_up, completed). */
    public synchronized String advanceOrder(long orderId) {
        JsonObject o = orders.get(orderId);
        String dt = s(o, "delivery_type");
        List<String> seq = List.of("accepted", "started", "prepared",
                "pick_up".equals(dt) ? "ready_for_pickup" : "delivery".equals(dt) ? "picked_up" : "completed", "completed");
        String st = seq.get(Math.min(seq.indexOf(s(o, "status")) + 1, 4));
        setOrderStatus(orderId, st);
        return st;
    }

    /** Sets any status (e.g. rejected), records a notification and, for pick-up/delivery, a push. */
    public synchronized void setOrderStatus(long orderId, String st) {
        JsonObject o = orders.get(orderId);
        o.addProperty("status", st);
        notifyOrder(o);
    }

    /** Staff closes a table session: its baskets stop being open, members get a session push. */
    public synchronized void closeSession(long sessionId) {
        JsonObject s = sessions.get(sessionId);
        s.addProperty("status", "closed");
        for (JsonObject b : baskets.values()) {
            if (l(b, "tablesession") == sessionId) b.addProperty("status", "closed");
        }
        for (JsonElement m : s.getAsJsonArray("members")) {
            push("user:" + m.getAsLong(), "session", "close", "true",
                    "message_en", "Thank you for dining with us. Your table is closed.", "message_ar", "شكرا لزيارتكم. تم إغلاق طاولتكم.");
        }
    }

    /** Staff seats a user at the table with this QR code without a scan: the table push. Returns the session id. */
    public synchronized long seat(long userId, String qr) {
        user = users.get(userId);
        JsonObject s = join(table(qr));
        push("user:" + userId, "table", "session_id", s(s, "id"), "branch_id", s(s, "branch"), "table_number", s(s, "table_number"),
                "message_en", "Welcome to table " + s(s, "table_number") + ".", "message_ar", "مرحبا بك على الطاولة " + s(s, "table_number") + ".");
        return l(s, "id");
    }

    /** Another diner pays lines of the table (cash) as checkout would. Returns the order id. */
    public synchronized long dinerPays(long userId, long... lineIds) {
        user = users.get(userId);
        lang = "en";
        body = obj("payment_method", "cash", "basket_lines", lineIds);
        return l(checkout(), "order");
    }

    /** While down, the gateway in front of the server answers every request with 502 and its own page. */
    public synchronized void down(boolean down) {
        this.down = down;
    }

    /** An offer push to every registered device. */
    public synchronized void pushOffer(String en, String ar) {
        for (JsonObject d : devices.values()) {
            push("device:" + s(d, "registration_id"), "offer", "message_en", en, "message_ar", ar);
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws java.io.IOException {
        String out, type = "application/json";
        byte[] b = null;
        int code;
        try {
            synchronized (this) {
                status = 200;
                Object r = down ? GATEWAY_PAGE : route(ex);
                code = down ? 502 : status;
                if (r instanceof String) {
                    out = (String) r;
                    type = "text/html";
                } else if (r instanceof byte[]) {
                    out = null;
                    b = (byte[]) r;
                    type = "image/png";
                } else {
                    out = r.toString();
                }
            }
        } catch (Fail f) {
            code = f.code;
            out = f.body.toString();
        } catch (RuntimeException e) {
            code = 400;
            out = obj("detail", String.valueOf(e)).toString();
        }
        if (b == null) {
            b = out.getBytes(StandardCharsets.UTF_8);
            type += "; charset=utf-8";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private Object route(HttpExchange ex) throws java.io.IOException {
        String al = ex.getRequestHeaders().getFirst("Accept-Language");
        lang = al != null && al.startsWith("ar") ? "ar" : "en";
        query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            String[] p = kv.split("=", 2);
            query.computeIfAbsent(dec(p[0]), k -> new ArrayList<>()).add(p.length > 1 ? dec(p[1]) : "");
        }
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        body = new JsonObject();
        if (text.startsWith("{")) {
            body = JsonParser.parseString(text).getAsJsonObject();
        } else if (text.contains("=")) {
            for (String kv : text.split("&")) {
                String[] p = kv.split("=", 2);
                body.addProperty(dec(p[0]), p.length > 1 ? dec(p[1]) : "");
            }
        }
        user = null;
        token = ex.getRequestHeaders().getFirst("Authorization");
        if (token != null && !token.isEmpty()) {
            token = token.startsWith("Token ") ? token.substring(6) : token;
            Long id = tokens.get(token);
            if (id == null) throw new Fail(401, obj("detail", "Invalid token."));
            user = users.get(id);
        }
        String path = ex.getRequestURI().getRawPath();
        // The seed's pictures, the files next to seed.json
        if (path.startsWith("/media/")) return found(Backend.class.getResourceAsStream(path.substring(7))).readAllBytes();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("/(\\d+)/").matcher(path);
        long id = m.find() ? Long.parseLong(m.group(1)) : 0;
        String key = ex.getRequestMethod() + " " + path.replaceAll("/\\d+/", "/#/");
        switch (key) {
            // Configuration
            case "GET /api/v1/conf/areas/":
                return named(seed("areas"));
            case "GET /api/v1/conf/country/":
                return named(seed("countries"));
            case "GET /api/v1/conf/contact-us/":
                return seed.get("contact_us");
            case "GET /api/v1/conf/tutorial/": {
                List<JsonObject> t = objs(seed("tutorials"));
                t.sort(Comparator.comparingLong(o -> l(o, "order")));
                t.replaceAll(o -> media(o.deepCopy(), "image"));
                return G.toJsonTree(t);
            }
            case "GET /api/v1/conf/aboutus/":
                return media(seed.getAsJsonObject("about_us").deepCopy(), "image");
            case "GET /api/v1/conf/terms/": {
                JsonArray a = new JsonArray();
                for (JsonObject o : objs(seed("terms"))) a.add(media(o.deepCopy(), "image"));
                return a;
            }
            case "GET /api/v1/conf/faq/":
                return seed.get("faq");
            case "GET /api/v1/conf/cuisines/":
                return seed.get("cuisines");

            // Catalogue
            case "GET /api/v1/catalogue/product/special/":
            case "GET /api/v1/catalogue/product/": {
                JsonArray a = new JsonArray();
                for (JsonObject p : objs(seed("products"))) {
                    if (l(p, "branch") == ql("branch") && b(p, "publish") && (!key.contains("special") || b(p, "is_special"))) {
                        a.add(productOut(p));
                    }
                }
                return a;
            }
            case "GET /api/v1/catalogue/cutlery/": {
                JsonArray a = new JsonArray();
                for (JsonObject c : objs(seed("cutlery"))) {
                    if (l(c, "branch") == ql("branch")) {
                        JsonObject o = c.deepCopy();
                        for (String k : new String[]{"name_en", "name_ar", "image"}) o.add(k, c.getAsJsonObject("cutlery").get(k));
                        a.add(o);
                    }
                }
                return a;
            }
            case "POST /api/v1/order/cutlery/": {
                JsonObject s = mySession(sessions.get(l(body, "tablesession")));
                JsonObject c = null;
                for (JsonObject x : objs(seed("cutlery"))) {
                    if (l(x, "branch") == l(s, "branch") && l(x.getAsJsonObject("cutlery"), "pk") == l(body, "cutlery")) c = x;
                }
                if (c == null || l(body, "quantity") < 1) throw new Fail(400, err("non_field_errors", t("Please choose a cutlery item and a quantity.", "يرجى اختيار أداة وكمية.")));
                JsonObject r = obj("tablesession", l(s, "id"), "cutlery", l(body, "cutlery"), "quantity", l(body, "quantity"));
                JsonObject rec = r.deepCopy();
                rec.addProperty("user", l(user, "id"));
                rec.addProperty("table_number", l(s, "table_number"));
                cutleryRequests.add(rec);
                status = 201;
                return r;
            }

            // Account
            case "POST /api/v1/account/account/": {
                String email = trim(s(body, "email")), pw = s(body, "password");
                JsonObject e = new JsonObject();
                if (!validEmail(email)) add(e, "email", t("Enter a valid email address.", "أدخل بريدا إلكترونيا صحيحا."));
                else if (user(email) != null) add(e, "email", t("A user with this email already exists.", "يوجد مستخدم بهذا البريد الإلكتروني."));
                if (!validPhone(s(body, "phone_number"))) add(e, "phone_number", t("Enter a valid phone number.", "أدخل رقم هاتف صحيحا."));
                if (pw == null || pw.length() < 8) add(e, "password", t("This password is too short. It must contain at least 8 characters.", "كلمة المرور قصيرة جدا، 8 أحرف على الأقل."));
                else if (body.has("confirm_password") && !pw.equals(s(body, "confirm_password"))) add(e, "password", t("The two password fields didn't match.", "كلمتا المرور غير متطابقتين."));
                if (e.size() > 0) throw new Fail(400, e);
                JsonObject u = newUser(email, pw, s(body, "name"));
                u.addProperty("phone_number", s(body, "phone_number"));
                u.addProperty("area", find("areas", l(body, "area")) != null ? l(body, "area") : null);
                status = 201;
                return obj("id", l(u, "id"), "email", email);
            }
            case "GET /api/v1/account/account/#/":
                return accountOut(self(id));
            case "PATCH /api/v1/account/account/#/":
                return patchAccount(self(id));
            case "POST /api/v1/account/account/set_password/": {
                JsonObject u = me();
                String np = s(body, "new_password");
                if (!eq(s(u, "password"), s(body, "old_password"))) throw new Fail(400, err("old_password", t("Your old password was entered incorrectly.", "كلمة المرور القديمة غير صحيحة.")));
                if (np == null || np.length() < 8) throw new Fail(400, err("password", t("This password is too short. It must contain at least 8 characters.", "كلمة المرور قصيرة جدا، 8 أحرف على الأقل.")));
                if (!np.equals(s(body, "new_password_2"))) throw new Fail(400, err("password", t("The two password fields didn't match.", "كلمتا المرور غير متطابقتين.")));
                u.addProperty("password", np);
                return new JsonObject();
            }
            case "POST /api/v1/password_reset/": {
                JsonObject u = user(String.valueOf(trim(s(body, "email"))));
                if (u == null) throw new Fail(400, err("email", t("There is no active user associated with this email address.", "لا يوجد مستخدم بهذا البريد الإلكتروني.")));
                resetTokens.put(UUID.randomUUID().toString().substring(0, 8), l(u, "id"));
                return obj("status", "OK");
            }
            case "POST /api/v1/password_reset/confirm/": {
                Long uid = resetTokens.get(trim(s(body, "token")));
                String pw = s(body, "password");
                if (uid == null) throw new Fail(400, obj("detail", t("The reset code is not valid or has expired.", "رمز الاستعادة غير صالح أو منتهي.")));
                if (pw == null || pw.length() < 8) throw new Fail(400, obj("detail", t("This password is too short. It must contain at least 8 characters.", "كلمة المرور قصيرة جدا، 8 أحرف على الأقل.")));
                resetTokens.remove(trim(s(body, "token")));
                users.get(uid).addProperty("password", pw);
                tokens.values().removeIf(uid::equals);
                return obj("status", "OK");
            }
            case "POST /api/v2/account/login/": {
                JsonObject u = user(String.valueOf(trim(s(body, "email"))));
                if (u == null || !eq(s(u, "password"), trim(s(body, "password")))) {
                    throw new Fail(400, err("non_field_errors", t("Unable to log in with provided credentials.", "تعذر تسجيل الدخول بالبيانات المدخلة.")));
                }
                return login(u);
            }
            case "POST /api/v2/account/login/facebook/":
            case "POST /api/v2/account/login/google/": {
                // The access token stands for the account: the same token logs into the same user.
                String at = s(body, "access_token"), net = key.contains("facebook") ? "facebook" : "google";
                if (at == null || at.isEmpty()) throw new Fail(400, obj("detail", t("Social login failed.", "فشل تسجيل الدخول.")));
                JsonObject u = null;
                for (JsonObject x : users.values()) {
                    if ((net + ":" + at).equals(s(x, "social"))) u = x;
                }
                if (u == null) {
                    u = newUser(at + "@" + net + ".example", null, net + " user");
                    u.addProperty("social", net + ":" + at);
                }
                return login(u);
            }
            case "POST /api/v1/account/logout/":
                me();
                tokens.remove(token);
                return new JsonObject();

            // Guests
            case "POST /api/v1/account/guest-dine-in/": {
                if (blank(s(body, "name"))) throw new Fail(400, err("name", t("This field may not be blank.", "هذا الحقل مطلوب.")));
                JsonObject u = newUser(null, null, s(body, "name"));
                u.addProperty("is_guest_dine_in", true);
                String tk = newToken(l(u, "id"));
                status = 201;
                return obj("id", l(u, "id"), "token", tk, "is_customer", false, "user_id", l(u, "id"));
            }
            case "GET /api/v1/account/guest-dine-in/": {
                JsonObject s = sessions.get(l(me(), "session"));
                if (b(user, "is_guest_dine_in") && s != null && closed(s)) throw new Fail(400, obj("message", t("Your guest session has ended", "انتهت جلسة الضيف")));
                return new JsonObject();
            }
            case "POST /api/v1/account/guest/": {
                JsonObject e = new JsonObject();
                if (blank(s(body, "name"))) add(e, "name", t("This field may not be blank.", "هذا الحقل مطلوب."));
                if (!validEmail(s(body, "email"))) add(e, "email", t("Enter a valid email address.", "أدخل بريدا إلكترونيا صحيحا."));
                if (!validPhone(s(body, "mobile_number"))) add(e, "mobile_number", t("Enter a valid phone number.", "أدخل رقم هاتف صحيحا."));
                if (e.size() > 0) throw new Fail(400, e);
                JsonObject g = body.deepCopy();
                g.addProperty("id", next++);
                g.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
                guests.put(l(g, "id"), g);
                status = 201;
                return obj("id", l(g, "id"), "token", s(g, "token"));
            }

            // Addresses
            case "GET /api/v2/account/address/": {
                JsonArray a = new JsonArray();
                long uid = l(me(), "id");
                for (JsonObject x : addresses.values()) {
                    if (l(x, "user") == uid) a.add(addressOut(x));
                }
                return a;
            }
            case "POST /api/v2/account/address/":
                status = 201;
                return saveAddress(obj("id", next++, "user", user == null ? 0 : l(user, "id")));
            case "PATCH /api/v2/account/address/#/":
                return saveAddress(myAddress(id));
            case "DELETE /api/v2/account/address/#/":
                addresses.remove(l(myAddress(id), "id"));
                return new JsonObject();

            // Vendors, branches, offers
            case "GET /api/v1/vendor/vendor/": {
                String cz = q("cuisine__in"), search = q("search"), ord = q("ordering");
                List<JsonObject> out = new ArrayList<>();
                for (JsonObject v : objs(seed("vendors"))) {
                    // Asked for no service and no area (just browsing): every vendor, with or without branches
                    boolean ok = q("delivery_type") == null && ql("area") == 0;
                    for (JsonObject br : branchesOf(l(v, "id"))) ok |= branchOk(br);
                    if (cz != null && !cz.isEmpty()) {
                        boolean c = false;
                        for (String x : cz.split(",")) c |= has(v.getAsJsonArray("cuisine"), x.trim());
                        ok &= c;
                    }
                    if (search != null) ok &= (s(v, "name_en") + " " + s(v, "name_ar")).toLowerCase().contains(search.toLowerCase());
                    if (ok) out.add(vendorOut(v));
                }
                if (ord != null && !ord.isEmpty()) {
                    String k = ord.replace("-", "");
                    Comparator<JsonObject> c = k.equals("name") ? Comparator.comparing(v -> loc(v, "name"))
                            : Comparator.comparingDouble(v -> k.equals("recommended") ? (b(v, k) ? 1 : 0) : Double.parseDouble(s(v, k)));
                    // "rating" is the app's "Best ratings": best first
                    out.sort(ord.startsWith("-") || k.equals("rating") ? c.reversed() : c);
                }
                return G.toJsonTree(out);
            }
            case "GET /api/v1/vendor/branch/": {
                JsonArray a = new JsonArray();
                for (JsonObject br : branchesOf(ql("vendor"))) {
                    if (branchOk(br)) a.add(branchOut(br));
                }
                return a;
            }
            case "GET /api/v1/vendor/branch/#/":
                return branchOut(found(find("branches", id)));
            case "GET /api/v1/vendor/offer/": {
                JsonArray a = new JsonArray();
                for (JsonObject o : objs(seed("offers"))) {
                    a.add(media(obj("title", loc(o, "title"), "description", loc(o, "description"), "image", s(o, "image"), "branch", l(o, "branch")), "image"));
                }
                return a;
            }

            // Baskets
            case "POST /api/v2/basket/basket/":
                return addToBasket();
            case "GET /api/v2/basket/basket/": {
                JsonArray a = new JsonArray();
                for (JsonObject x : baskets.values()) {
                    if (user != null && l(x, "owner") == l(user, "id")) a.add(basketOut(x));
                }
                return a;
            }
            case "GET /api/v2/basket/basket/#/":
                return basketOut(basket(id));
            case "GET /api/v2/basket/basket/#/recommended-products/": {
                JsonObject bk = basket(id);
                List<Long> in = new ArrayList<>();
                for (JsonObject ln : linesOf(bk)) in.add(l(ln, "product"));
                JsonArray a = new JsonArray();
                for (JsonObject p : objs(seed("products"))) {
                    if (l(p, "branch") == l(bk, "branch") && b(p, "publish") && !in.contains(l(p, "id")) && a.size() < 4) a.add(productOut(p));
                }
                return obj("title", t("You may also like", "قد يعجبك أيضا"), "products", a);
            }
            case "GET /api/v2/basket/basket/all-in-session/": {
                JsonArray a = new JsonArray();
                long s = l(me(), "session");
                for (JsonObject x : baskets.values()) {
                    if (s != 0 && l(x, "tablesession") == s && !linesOf(x).isEmpty()) a.add(basketOut(x));
                }
                return a;
            }
            case "DELETE /api/v2/basket/basket-line/#/": {
                JsonObject ln = found(lines.get(id));
                editable(basket(l(ln, "basket"))).getAsJsonArray("lines").remove(new com.google.gson.JsonPrimitive(id));
                lines.remove(id);
                return new JsonObject();
            }
            case "DELETE /api/v2/basket/basket/#/": {
                for (JsonObject ln : linesOf(editable(basket(id)))) lines.remove(l(ln, "id"));
                baskets.remove(id);
                return new JsonObject();
            }
            case "POST /api/v2/basket/basket/#/place/": {
                JsonObject bk = basket(id);
                if (l(bk, "owner") != l(me(), "id")) throw new Fail(404, obj("detail", "Not found."));
                mySession(sessions.get(l(bk, "tablesession")));
                if (!"open".equals(s(bk, "status")) || b(bk, "is_placed")) throw new Fail(400, err("non_field_errors", t("This order has already been placed.", "تم إرسال هذا الطلب مسبقا.")));
                if (linesOf(bk).isEmpty()) throw new Fail(400, err("non_field_errors", t("Your basket is empty.", "سلتك فارغة.")));
                bk.addProperty("is_placed", true);
                return new JsonObject();
            }
            case "POST /api/v2/basket/basket/#/validate/": {
                String msg = validate(basket(id));
                if (msg != null) throw new Fail(400, err("non_field_errors", msg));
                return new JsonObject();
            }

            // Discount, checkout, orders
            case "GET /api/v1/discount/calculate_discount": {
                List<JsonObject> ls = new ArrayList<>();
                for (String x : query.getOrDefault("lines", List.of())) {
                    if (lines.containsKey(Long.parseLong(x))) ls.add(lines.get(Long.parseLong(x)));
                }
                return discount(ls, q("voucher_code"));
            }
            case "POST /api/v1/order/checkout/":
                status = 201;
                return checkout();
            case "GET /api/v1/order/orders/#/": {
                JsonObject o = orders.get(id);
                if (o == null || !visible(o)) throw new Fail(404, obj("detail", "Not found."));
                return orderOut(o);
            }
            case "GET /api/v1/order/orders/": {
                JsonArray a = new JsonArray();
                List<JsonObject> os = new ArrayList<>(orders.values());
                for (int i = os.size() - 1; i >= 0; i--) {
                    if (visible(os.get(i))) a.add(orderOut(os.get(i)));
                }
                return a;
            }
            case "GET /pay/#/": {
                JsonObject o = found(orders.get(id));
                return "<html><body><h3>Order " + s(o, "number") + ": " + s(o, "price") + " KWD</h3><p>"
                        + (o.get("payment").isJsonNull() ? "Not paid. This stand-in payment page takes no payment." : "Paid.")
                        + "</p></body></html>";
            }

            // Notifications, device, waiter, reviews, check-in
            case "GET /api/v1/notification/my-notification/": {
                JsonArray a = new JsonArray();
                long uid = l(me(), "id");
                for (int i = notifications.size() - 1; i >= 0; i--) {
                    JsonObject n = notifications.get(i);
                    if (l(n, "user") == uid) a.add(obj("message_en", s(n, "message_en"), "message_ar", s(n, "message_ar")));
                }
                return a;
            }
            case "POST /api/v1/notification/my-notification/": {
                long uid = l(me(), "id");
                notifications.removeIf(n -> l(n, "user") == uid && b(body, "clear_all"));
                return new JsonObject();
            }
            case "POST /api/v1/notification/device/gcm/": {
                if (blank(s(body, "registration_id"))) throw new Fail(400, err("registration_id", "This field is required."));
                JsonObject d = body.deepCopy();
                d.addProperty("user", user == null ? 0 : l(user, "id"));
                devices.put(s(d, "registration_id"), d);
                status = 201;
                return d;
            }
            case "GET /api/v1/vendor/call-waiter/": {
                JsonObject s = sessions.get(l(me(), "session"));
                if (s == null || closed(s)) throw new Fail(400, obj("detail", t("Please scan your table's QR code first.", "يرجى مسح رمز الطاولة أولا.")));
                waiterCalls.add(obj("tablesession", l(s, "id"), "table_number", l(s, "table_number"), "branch", l(s, "branch"), "user", l(user, "id")));
                return obj("detail", t("The waiter is on the way.", "النادل في الطريق إليك."));
            }
            case "GET /api/v1/review/order/#/list/": {
                JsonArray a = new JsonArray();
                for (JsonObject r : reviews) {
                    if (l(r, "object_id") == id) a.add(r);
                }
                return a;
            }
            case "POST /api/v1/review/order/": {
                JsonObject u = me(), o = orders.get(l(body, "object_id"));
                long rate = l(body, "rate");
                if (o == null || !visible(o)) throw new Fail(400, err("rate", t("Order not found.", "الطلب غير موجود.")));
                if (rate < 1 || rate > 5) throw new Fail(400, err("rate", t("Please choose a rating from 1 to 5.", "يرجى اختيار تقييم من 1 إلى 5.")));
                for (JsonObject r : reviews) {
                    if (l(r, "object_id") == l(o, "id") && l(r, "user") == l(u, "id")) throw new Fail(400, err("rate", t("You have already rated this order.", "لقد قيمت هذا الطلب مسبقا.")));
                }
                reviews.add(obj("user", l(u, "id"), "object_id", l(o, "id"), "branch", l(o, "branch"), "rate", rate, "review", s(body, "review"),
                        "created", new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date()), "username", s(u, "name")));
                status = 201;
                return new JsonObject();
            }
            case "POST /api/v1/vendor/checkin/": {
                JsonObject u = me(), tb = table(s(body, "qr"));
                if (tb == null) throw new Fail(400, obj("message", t("Invalid QR code", "رمز غير صالح")));
                JsonObject cur = sessions.get(l(u, "session"));
                if (cur != null && !closed(cur) && l(cur, "table") != l(tb, "id")) {
                    throw new Fail(400, obj("message", String.format(t("You are already checked in at table %s.", "أنت مسجل على الطاولة %s."), s(cur, "table_number")),
                            "valid_session_pk", l(cur, "id"), "table_number", l(cur, "table_number"), "branch_id", l(cur, "branch"), "table_id", l(cur, "table")));
                }
                int before = sessions.size();
                JsonObject s = join(tb);
                status = sessions.size() > before ? 201 : 200;
                return obj("message", String.format(t("Welcome to table %s.", "مرحبا بك على الطاولة %s."), s(s, "table_number")),
                        "table_number", l(s, "table_number"), "table_id", l(tb, "id"), "tablesession", l(s, "id"), "branch_id", l(s, "branch"));
            }
        }
        throw new Fail(404, obj("detail", "Not found."));
    }

    //------------------------------------------------------------------------------------------------------------------
    // Accounts

    private JsonObject newUser(String email, String pw, String name) {
        JsonObject u = obj("id", next++, "email", email, "password", pw, "name", name, "phone_number", null, "area", null,
                "gender", "na", "date_of_birth", null, "nationality", null, "country_of_residence", null, "language", "en",
                "is_guest_dine_in", false);
        users.put(l(u, "id"), u);
        return u;
    }

    private String newToken(long uid) {
        String tk = UUID.randomUUID().toString().replace("-", "");
        tokens.put(tk, uid);
        return tk;
    }

    /** One live login per account: a second one asks (show_popup), then revokes the others. */
    private JsonObject login(JsonObject u) {
        long uid = l(u, "id");
        if (tokens.containsValue(uid)) {
            if (!b(body, "is_confirmed")) {
                throw new Fail(400, err("show_popup", t("You are logged in on another device. Log out there and log in here?",
                        "أنت مسجل الدخول على جهاز آخر. هل تريد تسجيل الخروج منه والدخول هنا؟")));
            }
            tokens.values().removeIf(x -> x == uid);
            push("user:" + uid, "login", "message_en", "You were logged out: your account logged in on another device.",
                    "message_ar", "تم تسجيل خروجك لأن حسابك سجل الدخول على جهاز آخر.");
        }
        return obj("id", uid, "token", newToken(uid), "is_customer", true, "user_id", uid);
    }

    private JsonObject me() {
        if (user == null) throw new Fail(401, obj("detail", CRED));
        return user;
    }

    private JsonObject self(long id) {
        if (l(me(), "id") != id) throw new Fail(404, obj("detail", "Not found."));
        return user;
    }

    private JsonObject accountOut(JsonObject u) {
        return obj("id", l(u, "id"), "name", s(u, "name"), "email", s(u, "email"), "phone_number", s(u, "phone_number"),
                "gender", s(u, "gender"), "date_of_birth", s(u, "date_of_birth"), "area", l(u, "area"), "language", s(u, "language"),
                "nationality", country(s(u, "nationality")), "country_of_residence", country(s(u, "country_of_residence")),
                "area_object", find("areas", l(u, "area")));
    }

    private JsonObject country(String a3) {
        for (JsonObject c : objs(named(seed("countries")))) {
            if (s(c, "alpha_3").equals(a3)) return c;
        }
        return null;
    }

    private JsonObject patchAccount(JsonObject u) {
        String bad = t("Please check: ", "يرجى التحقق من: ");
        if (body.has("current_password")) {
            String email = trim(s(body, "email"));
            if (!eq(s(u, "password"), s(body, "current_password"))) throw new Fail(400, err("current_password", t("Wrong password.", "كلمة المرور غير صحيحة.")));
            if (!validEmail(email) || !email.equalsIgnoreCase(trim(s(body, "confirm_email")))) throw new Fail(400, err("email", t("Enter a valid email address.", "أدخل بريدا إلكترونيا صحيحا.")));
            if (user(email) != null && user(email) != u) throw new Fail(400, err("email", t("A user with this email already exists.", "يوجد مستخدم بهذا البريد الإلكتروني.")));
            u.addProperty("email", email);
        }
        if (body.has("name") && blank(s(body, "name"))) throw new Fail(400, err("non_field_errors", bad + "name"));
        if (body.has("phone_number") && !validPhone(s(body, "phone_number"))) throw new Fail(400, err("phone_number", t("Enter a valid phone number.", "أدخل رقم هاتف صحيحا.")));
        if (body.has("gender") && !List.of("male", "female", "na").contains(s(body, "gender"))) throw new Fail(400, err("non_field_errors", bad + "gender"));
        if (body.has("date_of_birth") && !s(body, "date_of_birth").matches("\\d{4}-\\d{2}-\\d{2}")) throw new Fail(400, err("non_field_errors", bad + "date_of_birth"));
        if (body.has("language") && !List.of("en", "ar").contains(s(body, "language"))) throw new Fail(400, err("non_field_errors", bad + "language"));
        for (String k : new String[]{"nationality", "country_of_residence"}) {
            if (body.has(k) && country(s(body, k)) == null) throw new Fail(400, err("non_field_errors", bad + k));
        }
        for (String k : new String[]{"name", "phone_number", "gender", "date_of_birth", "language", "nationality", "country_of_residence"}) {
            if (body.has(k)) u.add(k, body.get(k));
        }
        if (body.has("area")) u.addProperty("area", find("areas", l(body, "area")) != null ? l(body, "area") : null);
        return obj("id", l(u, "id"));
    }

    //------------------------------------------------------------------------------------------------------------------
    // Addresses

    private JsonObject myAddress(long id) {
        JsonObject a = found(addresses.get(id));
        if (l(a, "user") != 0 && (user == null || l(a, "user") != l(user, "id"))) throw new Fail(404, obj("detail", "Not found."));
        return a;
    }

    private JsonObject saveAddress(JsonObject a) {
        // PATCH is partial: a field left out keeps its stored value
        for (String k : a.keySet()) if (!body.has(k)) body.add(k, a.get(k));
        JsonObject e = new JsonObject();
        for (String k : new String[]{"mobile_number", "block", "building"}) {
            if (blank(s(body, k))) add(e, k, t("This field may not be blank.", "هذا الحقل مطلوب."));
        }
        if (!List.of("home", "office", "apartment").contains(String.valueOf(s(body, "address_type")))) add(e, "address_type", t("Please choose an address type.", "يرجى اختيار نوع العنوان."));
        String ar = s(body, "area");
        if (ar == null || !ar.matches("\\d+") || find("areas", Long.parseLong(ar)) == null) add(e, "area", t("Please choose an area.", "يرجى اختيار المنطقة."));
        try {
            if (Double.parseDouble(s(body, "latitude")) == 0 || Double.parseDouble(s(body, "longitude")) == 0) throw new NumberFormatException();
        } catch (RuntimeException x) {
            add(e, "latitude", t("Please pick the location on the map.", "يرجى تحديد الموقع على الخريطة."));
        }
        if (e.size() > 0) throw new Fail(400, e);
        for (String k : new String[]{"nick_name", "mobile_number", "address_type", "block", "street", "building", "floor", "company_name", "latitude", "longitude"}) {
            a.addProperty(k, s(body, k));
        }
        a.addProperty("area", Long.parseLong(ar));
        addresses.put(l(a, "id"), a);
        return addressOut(a);
    }

    private JsonObject addressOut(JsonObject a) {
        JsonObject o = a.deepCopy(), area = find("areas", l(a, "area"));
        o.add("area", area);
        o.addProperty("is_active", true);
        String sm = loc(area, "name") + ", " + t("Block ", "قطعة ") + s(a, "block");
        if (!blank(s(a, "street"))) sm += ", " + t("Street ", "شارع ") + s(a, "street");
        sm += ", " + t("Building ", "مبنى ") + s(a, "building");
        if (!blank(s(a, "floor"))) sm += ", " + t("Floor ", "طابق ") + s(a, "floor");
        o.addProperty("summary", sm);
        return o;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Catalogue

    private List<JsonObject> branchesOf(long vendor) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject br : objs(seed("branches"))) {
            if (l(br, "vendor") == vendor) r.add(br);
        }
        return r;
    }

    /** Serves the requested delivery_type and, when an area is given, delivers there. */
    private boolean branchOk(JsonObject br) {
        String dt = q("delivery_type");
        return (dt == null || has(br.getAsJsonArray("delivery_type"), dt))
                && (ql("area") == 0 || has(br.getAsJsonArray("delivery_areas"), String.valueOf(ql("area"))));
    }

    private JsonObject vendorOut(JsonObject v) {
        JsonObject o = media(v.deepCopy(), "logo", "banner_image");
        o.add("cuisine", cuisines(v));
        double sum = 0;
        int n = 0;
        Long db = null;
        for (JsonObject br : branchesOf(l(v, "id"))) {
            double r = rate(br);
            if (r > 0) {
                sum += r;
                n++;
            }
            if (db == null && has(br.getAsJsonArray("delivery_type"), "delivery")
                    && (ql("area") == 0 || has(br.getAsJsonArray("delivery_areas"), String.valueOf(ql("area"))))) {
                db = l(br, "id");
            }
        }
        o.addProperty("rating", String.format(Locale.US, "%.1f", n == 0 ? 0 : sum / n));
        o.addProperty("delivery_branch_id", db);
        return o;
    }

    private JsonObject branchOut(JsonObject br) {
        JsonObject o = br.deepCopy(), ad = o.getAsJsonObject("address");
        o.add("vendor", vendorOut(find("vendors", l(br, "vendor"))));
        o.add("cuisine", cuisines(br));
        o.addProperty("overall_rate", rate(br));
        ad.add("area", find("areas", l(ad, "area")));
        return o;
    }

    private JsonArray cuisines(JsonObject x) {
        JsonArray a = new JsonArray();
        for (JsonElement e : x.getAsJsonArray("cuisine")) a.add(find("cuisines", e.getAsLong()));
        return a;
    }

    private double rate(JsonObject br) {
        double sum = 0;
        int n = 0;
        for (JsonObject r : reviews) {
            if (l(r, "branch") == l(br, "id")) {
                sum += l(r, "rate");
                n++;
            }
        }
        return n == 0 ? 0 : sum / n;
    }

    private JsonObject productOut(JsonObject p) {
        JsonObject o = media(p.deepCopy(), "image");
        JsonArray secs = new JsonArray();
        for (JsonElement e : p.getAsJsonArray("sections")) secs.add(find("sections", e.getAsLong()));
        o.add("sections", secs);
        long dv = l(p, "discount_value");
        o.addProperty("price", money(d(p, "price")));
        o.addProperty("has_discount", dv > 0);
        o.addProperty("discounted_price", money(d(p, "price") * (100 - dv) / 100));
        o.addProperty("discount_percentage", dv > 0 ? dv + "%" : null);
        return o;
    }

    /** The selection group of product p holding item id, or null. */
    private JsonObject group(JsonObject p, long item) {
        for (JsonObject se : objs(p.getAsJsonArray("selections"))) {
            for (JsonObject it : objs(se.getAsJsonObject("selections").getAsJsonArray("items"))) {
                if (l(it, "id") == item) return se;
            }
        }
        return null;
    }

    private JsonObject item(JsonObject p, long item) {
        for (JsonObject it : objs(group(p, item).getAsJsonObject("selections").getAsJsonArray("items"))) {
            if (l(it, "id") == item) return it;
        }
        return null;
    }

    /** Chosen items against the product's groups (is_optional, min_selection, max_selection): an error or null. */
    private String checkItems(JsonObject p, JsonArray items) {
        Map<JsonObject, Integer> n = new HashMap<>();
        for (JsonObject it : objs(items)) {
            JsonObject se = group(p, l(it, "id"));
            if (se == null) return t("This choice is not available for this item.", "هذا الخيار غير متاح لهذا الصنف.");
            n.merge(se, 1, Integer::sum);
        }
        for (JsonObject se : objs(p.getAsJsonArray("selections"))) {
            int c = n.getOrDefault(se, 0), max = (int) l(se, "max_selection");
            String name = loc(se.getAsJsonObject("selections"), "name");
            if (c < (b(se, "is_optional") ? 0 : Math.max(1, l(se, "min_selection")))) return String.format(t("Please choose %s.", "يرجى اختيار %s."), name);
            if (max > 0 && c > max) return String.format(t("Choose at most %d for %s.", "اختر %d كحد أقصى من %s."), max, name);
        }
        return null;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Baskets

    private JsonObject basket(long id) {
        JsonObject bk = found(baskets.get(id));
        if (l(bk, "owner") != 0 && (user == null || l(bk, "owner") != l(user, "id"))) throw new Fail(404, obj("detail", "Not found."));
        return bk;
    }

    private JsonObject editable(JsonObject bk) {
        if (!"open".equals(s(bk, "status")) || b(bk, "is_placed")) {
            throw new Fail(400, err("non_field_errors", t("This basket can no longer be changed.", "لا يمكن تعديل هذه السلة.")));
        }
        return bk;
    }

    private List<JsonObject> linesOf(JsonObject bk) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonElement e : bk.getAsJsonArray("lines")) r.add(lines.get(e.getAsLong()));
        return r;
    }

    private JsonObject mySession(JsonObject s) {
        if (s == null || !has(s.getAsJsonArray("members"), String.valueOf(l(me(), "id")))) {
            throw new Fail(400, err("tablesession", t("Please scan your table's QR code again.", "يرجى مسح رمز الطاولة مرة أخرى.")));
        }
        if (closed(s)) throw new Fail(400, err("non_field_errors", "This session is closed"));
        return s;
    }

    private static Fail lineErr(String msg) {
        JsonArray a = new JsonArray();
        a.add(err("non_field_errors", msg));
        return new Fail(400, obj("basket_lines", a));
    }

    private JsonObject addToBasket() {
        String dt = s(body, "delivery_type");
        long ts = l(body, "tablesession"), uid = user == null ? 0 : l(user, "id");
        JsonObject sess = null, bk = null;
        if ("dine_in".equals(dt) || ts != 0) {
            if (user == null) throw new Fail(401, obj("detail", CRED));
            sess = mySession(sessions.get(ts));
            dt = "dine_in";
        }
        JsonArray bl = body.getAsJsonArray("basket_lines");
        if (bl == null || bl.size() == 0) throw lineErr(t("No item given.", "لم يتم تحديد صنف."));
        for (JsonObject rl : objs(bl)) {
            JsonObject p = find("products", l(rl, "product"));
            long br = sess != null ? l(sess, "branch") : l(body, "branch") != 0 ? l(body, "branch") : p == null ? 0 : l(p, "branch");
            if (p == null || !b(p, "publish") || l(p, "branch") != br) throw lineErr(t("This item is not available.", "هذا الصنف غير متوفر."));
            if (dt != null && !has(find("branches", br).getAsJsonArray("delivery_type"), dt)) throw lineErr(t("The restaurant does not offer this service.", "المطعم لا يقدم هذه الخدمة."));
            if (l(rl, "quantity") < 1) throw lineErr(t("Quantity must be at least 1.", "يجب أن تكون الكمية 1 على الأقل."));
            JsonArray items = rl.has("items") ? rl.getAsJsonArray("items") : new JsonArray();
            String msg = checkItems(p, items);
            if (msg != null) throw lineErr(msg);
            JsonObject ln;
            if (rl.has("pk")) {
                ln = lines.get(l(rl, "pk"));
                if (ln == null) throw lineErr(t("This item is no longer in your basket.", "هذا الصنف لم يعد في سلتك."));
                bk = editable(basket(l(ln, "basket")));
            } else {
                long bid = l(rl, "basket") != 0 ? l(rl, "basket") : l(body, "id");
                if (bk == null) bk = baskets.get(bid);
                // A basket that is not this caller's open one for the same branch, session and service: start a new one
                if (bk == null || !"open".equals(s(bk, "status")) || b(bk, "is_placed") || l(bk, "owner") != uid || l(bk, "branch") != br
                        || l(bk, "tablesession") != ts || !Objects.equals(dt, s(bk, "delivery_type"))) {
                    bk = obj("id", next++, "owner", uid, "tablesession", ts, "branch", br, "delivery_type", dt, "status", "open",
                            "is_placed", false, "comment", null, "lines", new JsonArray());
                    baskets.put(l(bk, "id"), bk);
                }
                ln = obj("id", next++, "basket", l(bk, "id"), "product", l(p, "id"), "payment_status", "not-paid", "is_complementary", false, "order", 0);
                lines.put(l(ln, "id"), ln);
                bk.getAsJsonArray("lines").add(l(ln, "id"));
                status = 201;
            }
            ln.addProperty("quantity", l(rl, "quantity"));
            ln.addProperty("comment", s(rl, "comment"));
            ln.add("items", items.deepCopy());
        }
        return basketOut(bk);
    }

    /** {price (line total), discounted_price, effective price} of a line. */
    private double[] price(JsonObject ln) {
        JsonObject p = find("products", l(ln, "product"));
        double u = d(p, "price");
        for (JsonObject it : objs(ln.getAsJsonArray("items"))) {
            JsonObject item = item(p, l(it, "id"));
            if (!b(item, "price_included")) u += d(item, "price") * Math.max(1, l(it, "qty"));
        }
        double full = u * l(ln, "quantity"), disc = full * (100 - l(p, "discount_value")) / 100;
        return new double[]{full, disc, b(ln, "is_complementary") ? 0 : disc};
    }

    private JsonObject lineOut(JsonObject ln) {
        JsonObject p = find("products", l(ln, "product"));
        JsonArray bi = new JsonArray(), groups = new JsonArray();
        for (JsonObject it : objs(ln.getAsJsonArray("items"))) {
            JsonObject item = item(p, l(it, "id")), g = group(p, l(it, "id")).getAsJsonObject("selections");
            bi.add(obj("item", item, "qty", Math.max(1, l(it, "qty")), "price", money(d(item, "price") * Math.max(1, l(it, "qty")))));
            if (!groups.contains(g)) groups.add(g);
        }
        double[] pr = price(ln);
        long dv = l(p, "discount_value");
        return obj("id", l(ln, "id"), "basket", l(ln, "basket"), "quantity", l(ln, "quantity"), "basket_items", bi,
                "comment", s(ln, "comment"), "product", productOut(p), "items_with_selections", groups, "price", money(pr[0]),
                "discounted_price", money(pr[1]), "discount_percentage", dv > 0 ? dv + "%" : null, "has_discount", dv > 0,
                "is_complementary", b(ln, "is_complementary"), "payment_status", s(ln, "payment_status"));
    }

    private JsonObject basketOut(JsonObject bk) {
        JsonArray ls = new JsonArray();
        double total = 0;
        for (JsonObject ln : linesOf(bk)) {
            ls.add(lineOut(ln));
            total += price(ln)[2];
        }
        JsonObject o = bk.deepCopy();
        o.add("lines", ls);
        o.addProperty("total", money(total));
        o.addProperty("delivery_charge", money("delivery".equals(s(bk, "delivery_type")) ? d(find("branches", l(bk, "branch")), "delivery_charge") : 0));
        return o;
    }

    /** The validate computation: an error message, or null when the basket can be checked out. */
    private String validate(JsonObject bk) {
        JsonObject br = find("branches", l(bk, "branch"));
        if (!"open".equals(s(bk, "status"))) return t("This basket is closed.", "هذه السلة مغلقة.");
        if (linesOf(bk).isEmpty()) return t("Your basket is empty.", "سلتك فارغة.");
        if (b(br, "permanent_close") || b(br, "is_closed")) return t("The restaurant is closed now.", "المطعم مغلق الآن.");
        if (b(br, "busy")) return blank(loc(br, "busy_text")) ? t("The restaurant is busy now.", "المطعم مشغول الآن.") : loc(br, "busy_text");
        String dt = s(bk, "delivery_type");
        if (dt != null && !has(br.getAsJsonArray("delivery_type"), dt)) return t("The restaurant does not offer this service.", "المطعم لا يقدم هذه الخدمة.");
        double total = 0;
        for (JsonObject ln : linesOf(bk)) {
            JsonObject p = find("products", l(ln, "product"));
            if (!b(p, "publish")) return String.format(t("%s is no longer available.", "%s لم يعد متوفرا."), loc(p, "name"));
            String msg = checkItems(p, ln.getAsJsonArray("items"));
            if (msg != null) return msg;
            total += price(ln)[2];
        }
        if (total < d(br, "minimum_order")) {
            return String.format(t("The minimum order for this restaurant is %s KWD.", "الحد الأدنى للطلب من هذا المطعم %s د.ك."), money(d(br, "minimum_order")));
        }
        return null;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Discount, checkout, orders

    /** DiscountEntity for the lines, plus subtotal/price_full/voucher/error used by checkout. */
    private JsonObject discount(List<JsonObject> ls, String code) {
        double full = 0, sub = 0, dc = 0, v = 0;
        JsonArray ds = new JsonArray();
        JsonObject br = null;
        for (JsonObject ln : ls) {
            double[] pr = price(ln);
            JsonObject p = find("products", l(ln, "product")), bk = baskets.get(l(ln, "basket"));
            long dv = l(p, "discount_value");
            full += pr[0];
            sub += pr[2];
            ds.add(obj("line", l(ln, "id"), "product", loc(p, "name"), "price", money(pr[0]), "discount_value", dv, "has_discount", dv > 0,
                    "discount_percentage", dv > 0 ? dv + "%" : null, "discounted_price", money(pr[1]), "discount_type", "percentage"));
            br = find("branches", l(bk, "branch"));
            if ("delivery".equals(s(bk, "delivery_type"))) dc = d(br, "delivery_charge");
        }
        String msg = null, error = null;
        if (code != null && !code.trim().isEmpty()) {
            JsonObject vo = null;
            for (JsonObject x : objs(seed("vouchers"))) {
                if (s(x, "code").equalsIgnoreCase(code.trim())) vo = x;
            }
            if (vo == null) {
                error = t("This voucher code is not valid.", "رمز القسيمة غير صالح.");
            } else if (l(vo, "branch") != 0 && (br == null || l(vo, "branch") != l(br, "id"))) {
                error = t("This voucher is not valid for this restaurant.", "هذه القسيمة غير صالحة لهذا المطعم.");
            } else if (sub < d(vo, "min_order")) {
                error = String.format(t("This voucher needs an order of at least %s KWD.", "تتطلب هذه القسيمة طلبا بقيمة %s د.ك على الأقل."), money(d(vo, "min_order")));
            } else {
                v = Math.min(sub, "percent".equals(s(vo, "type")) ? sub * d(vo, "value") / 100 : d(vo, "value"));
                msg = String.format(t("Voucher applied: %s KWD off.", "تم تطبيق القسيمة: خصم %s د.ك."), money(v));
            }
        }
        return obj("total_include_delivery", money(Math.max(0, sub - v) + dc), "delivery_charge", money(dc), "discounts", ds,
                "message", error != null ? error : msg, "voucher_discount", obj("has_voucher_discount", v > 0, "discount", money(v), "error", error),
                "price_full", full + dc, "subtotal", sub, "voucher", v, "error", error);
    }

    private JsonObject checkout() {
        List<JsonObject> ls = new ArrayList<>();
        for (JsonElement e : body.has("basket_lines") ? body.getAsJsonArray("basket_lines") : new JsonArray()) {
            JsonObject ln = lines.get(e.getAsLong());
            if (ln == null) throw new Fail(400, err("basket_lines", t("This item is no longer in the basket.", "هذا الصنف لم يعد في السلة.")));
            if ("paid".equals(s(ln, "payment_status"))) throw new Fail(400, err("basket_lines", t("This item is already paid.", "تم دفع هذا الصنف مسبقا.")));
            ls.add(ln);
        }
        if (ls.isEmpty()) throw new Fail(400, err("basket_lines", t("Please choose the items to pay.", "يرجى اختيار الأصناف للدفع.")));
        JsonObject b0 = baskets.get(l(ls.get(0), "basket")), br = find("branches", l(b0, "branch")), pm = null, sess = null, guest = null, addr = null;
        String dt = s(b0, "delivery_type");
        for (JsonObject x : objs(br.getAsJsonArray("payment_method"))) {
            if (s(x, "code").equals(s(body, "payment_method"))) pm = x;
        }
        if (pm == null) throw new Fail(400, obj("error", t("Please choose a payment method.", "يرجى اختيار طريقة الدفع.")));
        if ("dine_in".equals(dt)) {
            sess = mySession(sessions.get(l(me(), "session")));
            for (JsonObject ln : ls) {
                JsonObject bk = baskets.get(l(ln, "basket"));
                if (l(bk, "tablesession") != l(sess, "id") || !b(bk, "is_placed")) {
                    throw new Fail(400, err("basket_lines", t("Only placed orders of your table can be paid.", "يمكن دفع الطلبات المرسلة لطاولتك فقط.")));
                }
            }
        } else {
            for (JsonObject ln : ls) {
                if (l(ln, "basket") != l(body, "basket")) throw new Fail(400, err("basket_lines", t("This item is not in your basket.", "هذا الصنف ليس في سلتك.")));
            }
            basket(l(b0, "id"));
            if (l(body, "guest") != 0) guest = found(guests.get(l(body, "guest")));
            if (user == null && guest == null) throw new Fail(400, obj("error", t("Please enter your contact details.", "يرجى إدخال بيانات التواصل.")));
            String msg = validate(b0);
            if (msg != null) throw new Fail(400, err("non_field_errors", msg));
            if ("delivery".equals(dt)) {
                addr = addresses.get(l(body, "address"));
                if (addr == null) throw new Fail(400, obj("error", t("Please choose a delivery address.", "يرجى اختيار عنوان التوصيل.")));
                if (!has(br.getAsJsonArray("delivery_areas"), s(addr, "area"))) throw new Fail(400, obj("error", t("The restaurant does not deliver to this area.", "المطعم لا يوصل إلى هذه المنطقة.")));
            }
        }
        JsonObject dsc = discount(ls, s(body, "voucher_code"));
        if (s(dsc, "error") != null) throw new Fail(400, obj("error", s(dsc, "error")));
        long oid = next++;
        JsonArray ids = new JsonArray();
        int prep = 0;
        for (JsonObject ln : ls) {
            ids.add(l(ln, "id"));
            ln.addProperty("order", oid);
            prep = Math.max(prep, (int) l(find("products", l(ln, "product")), "preparation_time"));
        }
        boolean online = b(pm, "online");
        SimpleDateFormat hm = new SimpleDateFormat("hh:mm a", Locale.US);
        String rt = s(body, "requested_time");
        if (rt != null) rt = java.time.LocalTime.parse(rt, java.time.format.DateTimeFormatter.ofPattern("H:m")).toString();
        String display = rt != null ? rt : hm.format(new Date(System.currentTimeMillis() + (prep + ("delivery".equals(dt) ? 30 : 0)) * 60000L));
        JsonObject o = obj("id", oid, "number", String.valueOf(oid), "verify_id", String.valueOf(1000 + (int) (Math.random() * 9000)),
                "branch", l(br, "id"), "user", user == null ? 0 : l(user, "id"), "guest", guest == null ? 0 : l(guest, "id"),
                "delivery_type", dt, "lines", ids, "price_full", money(d(dsc, "price_full")), "subtotal", money(d(dsc, "subtotal")),
                "voucher", money(d(dsc, "voucher")), "delivery_charge", s(dsc, "delivery_charge"), "price", s(dsc, "total_include_delivery"),
                "payment_method", s(pm, "code"), "status", online ? "pending" : "accepted", "created", System.currentTimeMillis(),
                "requested_time", rt, "display_time", display, "address", addr == null ? 0 : l(addr, "id"),
                "tablesession", sess == null ? 0 : l(sess, "id"), "payment", null);
        orders.put(oid, o);
        if (!online) paid(o);
        return obj("voucher_discount", d(dsc, "voucher"), "payment_method", loc(pm, "name"), "order", oid, "order_number", oid,
                "payment_url", online ? url() + "pay/" + oid + "/" : null, "pickup_time", display);
    }

    /** The order is paid: lines paid, basket done once all its lines are (pick-up/delivery), notification and pushes. */
    private void paid(JsonObject o) {
        for (JsonElement e : o.getAsJsonArray("lines")) lines.get(e.getAsLong()).addProperty("payment_status", "paid");
        if (!"dine_in".equals(s(o, "delivery_type"))) {
            JsonObject bk = baskets.get(l(lines.get(o.getAsJsonArray("lines").get(0).getAsLong()), "basket"));
            if (linesOf(bk).stream().allMatch(ln -> "paid".equals(s(ln, "payment_status")))) bk.addProperty("status", "submitted");
        }
        o.addProperty("status", "accepted");
        notifyOrder(o);
        JsonObject s = sessions.get(l(o, "tablesession"));
        if (s != null) {
            for (JsonElement m : s.getAsJsonArray("members")) {
                if (m.getAsLong() != l(o, "user")) push("user:" + m.getAsLong(), "payment", "user_id", s(o, "user"), "order_id", s(o, "id"));
            }
        }
    }

    private void notifyOrder(JsonObject o) {
        String[] st = status(s(o, "status"));
        String en = "Your order " + s(o, "number") + ": " + st[1], ar = "طلبك " + s(o, "number") + ": " + st[2];
        if (l(o, "user") != 0) notifications.add(obj("user", l(o, "user"), "message_en", en, "message_ar", ar));
        if (!"dine_in".equals(s(o, "delivery_type"))) {
            JsonObject g = guests.get(l(o, "guest"));
            push(l(o, "user") != 0 ? "user:" + l(o, "user") : "guest:" + l(o, "guest"), "order_confirmation", "delivery_type", s(o, "delivery_type"),
                    "order_id", s(o, "id"), "token", g == null ? null : s(g, "token"), "message_en", en, "message_ar", ar);
        }
    }

    private static String[] status(String st) {
        for (String[] x : STATUS) {
            if (x[0].equals(st)) return x;
        }
        return new String[]{st, st, st};
    }

    private boolean visible(JsonObject o) {
        if (user != null) return l(o, "user") == l(user, "id");
        JsonObject g = guests.get(l(o, "guest"));
        return g != null && query.getOrDefault("token", List.of()).contains(s(g, "token"));
    }

    private JsonObject orderOut(JsonObject o) {
        JsonArray bl = new JsonArray(), det = new JsonArray();
        for (JsonElement e : o.getAsJsonArray("lines")) bl.add(lineOut(lines.get(e.getAsLong())));
        double disc = d(o, "price_full") - d(o, "delivery_charge") - d(o, "subtotal") + d(o, "voucher");
        det.add(obj(t("Subtotal", "المجموع الفرعي"), money(d(o, "price_full") - d(o, "delivery_charge"))));
        if (disc > 0.0005) det.add(obj(t("Discount", "الخصم"), money(disc)));
        if (d(o, "delivery_charge") > 0) det.add(obj(t("Delivery", "التوصيل"), s(o, "delivery_charge")));
        det.add(obj(t("Total", "الإجمالي"), s(o, "price")));
        JsonObject br = find("branches", l(o, "branch")), pm = null, g = guests.get(l(o, "guest"));
        for (JsonObject x : objs(br.getAsJsonArray("payment_method"))) {
            if (s(x, "code").equals(s(o, "payment_method"))) pm = x;
        }
        Date created = new Date(l(o, "created"));
        return obj("id", l(o, "id"), "is_right_away", s(o, "requested_time") == null, "details", det, "basketlines", bl,
                "branch", branchOut(br), "user_address", addresses.containsKey(l(o, "address")) ? addressOut(addresses.get(l(o, "address"))) : null,
                "number", s(o, "number"), "status", s(o, "status"), "status_text", "ar".equals(lang) ? status(s(o, "status"))[2] : status(s(o, "status"))[1],
                "verify_id", s(o, "verify_id"), "price", s(o, "price"), "price_full", s(o, "price_full"), "payment_method", loc(pm, "name"),
                "created", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(created),
                "created_date_formatted", new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US).format(created),
                "delivery_charge", s(o, "delivery_charge"), "phone", s(br, "contact_number"), "display_time", s(o, "display_time"),
                "pickup_time", s(o, "display_time"), "payment", o.get("payment"), "delivery_type", s(o, "delivery_type"),
                "requested_time", s(o, "requested_time"), "guest_name", g == null ? null : s(g, "name"), "guest_email", g == null ? null : s(g, "email"));
    }

    //------------------------------------------------------------------------------------------------------------------
    // Tables

    private JsonObject table(String qr) {
        for (JsonObject tb : objs(seed("tables"))) {
            if (s(tb, "qr").equals(qr)) return tb;
        }
        return null;
    }

    /** The caller joins the table's open session, opened when there is none. */
    private JsonObject join(JsonObject tb) {
        JsonObject s = null;
        for (JsonObject x : sessions.values()) {
            if (l(x, "table") == l(tb, "id") && !closed(x)) s = x;
        }
        if (s == null) {
            s = obj("id", next++, "table", l(tb, "id"), "table_number", l(tb, "number"), "branch", l(tb, "branch"), "status", "open", "members", new JsonArray());
            sessions.put(l(s, "id"), s);
        }
        if (!has(s.getAsJsonArray("members"), s(user, "id"))) s.getAsJsonArray("members").add(l(user, "id"));
        user.addProperty("session", l(s, "id"));
        return s;
    }

    private static boolean closed(JsonObject s) {
        return !"open".equals(s(s, "status"));
    }

    //------------------------------------------------------------------------------------------------------------------
    // Helpers

    private void push(String to, String type, String... kv) {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("notification_type", type);
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) data.put(kv[i], kv[i + 1]);
        }
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("to", to);
        p.put("notification_type", type);
        p.put("data", data);
        pushes.add(p);
    }

    /** The seed names a picture by its file: answered as an absolute URL on this server. */
    private JsonObject media(JsonObject o, String... keys) {
        for (String k : keys) {
            if (!blank(s(o, k))) o.addProperty(k, url() + "media/" + s(o, k));
        }
        return o;
    }

    private String t(String en, String ar) {
        return "ar".equals(lang) ? ar : en;
    }

    private String loc(JsonObject o, String k) {
        return o == null ? null : s(o, k + "_" + lang);
    }

    private JsonArray named(JsonArray a) {
        JsonArray r = new JsonArray();
        for (JsonObject o : objs(a)) {
            JsonObject c = o.deepCopy();
            c.addProperty("name", loc(o, "name"));
            r.add(c);
        }
        return r;
    }

    private JsonArray seed(String k) {
        return seed.getAsJsonArray(k);
    }

    private JsonObject find(String k, long id) {
        for (JsonObject o : objs(seed(k))) {
            if (l(o, "id") == id) return o;
        }
        return null;
    }

    private String q(String k) {
        List<String> v = query.get(k);
        return v == null ? null : v.get(0);
    }

    private long ql(String k) {
        String v = q(k);
        return v == null || v.isEmpty() ? 0 : Long.parseLong(v);
    }

    private static <T> T found(T o) {
        if (o == null) throw new Fail(404, obj("detail", "Not found."));
        return o;
    }

    static List<JsonObject> objs(JsonArray a) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonElement e : a) r.add(e.getAsJsonObject());
        return r;
    }

    static boolean has(JsonArray a, String v) {
        for (JsonElement e : a) {
            if (e.getAsString().equals(v)) return true;
        }
        return false;
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : G.toJsonTree(kv[i + 1]));
        }
        return o;
    }

    static JsonObject err(String k, String msg) {
        return add(new JsonObject(), k, msg);
    }

    static JsonObject add(JsonObject e, String k, String msg) {
        JsonArray a = new JsonArray();
        a.add(msg);
        e.add(k, a);
        return e;
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static long l(JsonObject o, String k) {
        String v = s(o, k);
        return v == null || v.isEmpty() ? 0 : (long) Double.parseDouble(v);
    }

    static double d(JsonObject o, String k) {
        String v = s(o, k);
        return v == null ? 0 : Double.parseDouble(v);
    }

    static boolean b(JsonObject o, String k) {
        return "true".equals(s(o, k));
    }

    static boolean eq(String a, String b) {
        return a != null && a.equals(b);
    }

    static boolean blank(String v) {
        return v == null || v.trim().isEmpty();
    }

    static String trim(String v) {
        return v == null ? null : v.trim();
    }

    static boolean validEmail(String v) {
        return v != null && v.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    static boolean validPhone(String v) {
        return v != null && v.matches("\\+?[0-9 ]{6,16}");
    }

    static String money(double v) {
        return String.format(Locale.US, "%.3f", v);
    }

    static String dec(String v) {
        return URLDecoder.decode(v, StandardCharsets.UTF_8);
    }

    static class Fail extends RuntimeException {
        final int code;
        final JsonObject body;

        Fail(int code, JsonObject body) {
            super(body.toString());
            this.code = code;
            this.body = body;
        }
    }
}
