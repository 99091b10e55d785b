/*
 * Stand-in of the app's SOAP web service (the WebService20150324.asmx that ServiceClient calls).
 * It is NOT the real service: a small working replacement written from the project's own request
 * and response classes, for tests and local runs, because the real server can't be had here.
 */
package com.valritra.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The stand-in service: JDK HttpServer on 127.0.0.1, state in memory, seeded from
 * {@code valritra-service-seed.tsv} (stubs/service/resources).
 *
 * <p>Wire: SOAP 1.1 POSTed to any path. The operation is the local name of the Body's first
 * element; its children are read by local name. Pre-login operations (Authenticate,
 * AuthenticateAnonymous, AuthenticateFB, Register, RegisterAnonymous, ConvertAnonymous,
 * IsUserRegistered) need a non-empty ServiceKeyHeader/ServiceKey ("Invalid service key"); the
 * others an AuthHeader/AuthToken this service issued ("Invalid session"); GetCountries needs
 * neither. The reply is {@code <OpResponse xmlns="namespace of the request element">} holding
 * {@code <OpResult>}, {@code <Message>} ("Success" or a short reason) and the names each response
 * class reads. Null values are left out; Boolean results are always written (false on failure).
 * An unknown operation or a malformed request answers HTTP 500 with a soap:Fault.
 * GET /img/&lt;name&gt;.jpg answers a generated JPEG (144x81; 288x162 for *_med, 480x270 for
 * *_lrg). Video addresses (/video/&lt;id&gt;.mp4) answer 404: the stand-in holds no video data.
 *
 * <p>API for tests (Java):
 * <ul>
 * <li>{@link #start()} (free loopback port); {@link #url()} = "http://127.0.0.1:port"; {@link #stop()}.</li>
 * <li>{@link #account(String)} by email (any case) or guid;
 *     {@link #createAccount(String, String, Integer, String)}; {@link #createGuest(String)};
 *     {@link #tokenFor(Account)} issues a token as a sign-in would; {@link #accountForToken}.</li>
 * <li>{@link #story(long)}, {@link #countryId(String)}, {@link #thumbnailUrl}, {@link #videoUrl}.</li>
 * <li>{@link #calls(String)}: requests per operation name ("img" counts image GETs);
 *     {@link #imagePaths()}: the image paths asked for.</li>
 * </ul>
 * Account fields are public; the service changes them while holding its own monitor, so a test
 * that reads them while requests may run should do so inside {@code synchronized (service)}.
 *
 * <p>Rules: the playlist (GetNextStories) is the OverrideID story first (when it exists, whatever
 * its state), then the user's queue in order (queued stories are kept despite filters), then the
 * other stories newest first, leaving out excluded categories and channels, expired stories and
 * stories fully viewed. UpdateUserView, or UpdateLastViewed with a portion of 1 or more, marks a
 * story fully viewed: it leaves the queue and the playlist and enters the history (newest view
 * first). QueueInAdvance puts the story at the front of the queue; SetQueued true appends it.
 * AuthenticateFB takes the stand-in access token "fb:" + email; an unknown email makes an account
 * without password or country, and RequiresRegistration is true while the account has no country.
 * ConvertAnonymous with Country 0 (the app's external sign-in path) leaves the country unset; an
 * empty password marks the account externalSignIn. A guest's country comes from its CountryCode
 * (the first seeded country when the code is unknown). Register, ConvertAnonymous (with a country)
 * and UpdateUserData check the postal code against the country's rule.
 */
public final class StandInService {

    public static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String LINK_PREFIX = "https://videos.example.com/v?id=";
    public static final String SEED = "valritra-service-seed.tsv";

    /** A country: id (the Country "id"), two-letter code, name, postal code rule. */
    public static final class Country {
        public final int id; public final String code; public final String name; public final Pattern postal;
        Country(int id, String code, String name, String postal) {
            this.id = id; this.code = code; this.name = name; this.postal = Pattern.compile(postal);
        }
        public boolean accepts(String postalCode) {
            return postalCode != null && postal.matcher(postalCode.trim().toUpperCase()).matches();
        }
    }

    /** A category (title only) or a channel (title, description, link). */
    public static final class Topic {
        public final int id; public final String title; public final String description; public final String link;
        Topic(int id, String title, String description, String link) {
            this.id = id; this.title = title; this.description = description; this.link = link;
        }
    }

    /** A story as seeded. Its link is LINK_PREFIX + videoId (32 characters, then the id). */
    public static final class StoryRecord {
        public long id; public int channelId; public int categoryId; public Date pubDate; public Date expDate;
        public short duration; public String lang; public String zip; public int volume; public double score;
        public String videoId; public String title; public String description; public String copyright;
        public String link() { return LINK_PREFIX + videoId; }
    }

    /** What one user did with one story. */
    public static final class View {
        public final long itemId; public float portion; public boolean fullyViewed; public boolean error;
        public int count; public long sequence; public Date when;
        View(long itemId) { this.itemId = itemId; }
    }

    /** A registered user or a guest (guest == true, no email until ConvertAnonymous). */
    public static final class Account {
        public String email; public String password; public String guid; public boolean guest;
        public boolean externalSignIn; public Integer country; public String postalCode; public String countryCode;
        public boolean geolocation; public double personalizationLevel = 1.0; public String name;
        public Short tzOffset; public Float latitude; public Float longitude;
        public final List<Long> queued = new ArrayList<Long>();
        public final Set<Integer> excludedCategories = new LinkedHashSet<Integer>();
        public final Set<Integer> excludedChannels = new LinkedHashSet<Integer>();
        public final Map<Long, View> views = new LinkedHashMap<Long, View>();
        public boolean isQueued(long id) { return queued.contains(id); }
        public boolean fullyViewed(long id) { View v = views.get(id); return v != null && v.fullyViewed; }
    }

    private final Map<Integer, Country> countries = new LinkedHashMap<Integer, Country>();
    private final Map<Integer, Topic> categories = new LinkedHashMap<Integer, Topic>();
    private final Map<Integer, Topic> channels = new LinkedHashMap<Integer, Topic>();
    private final Map<Long, StoryRecord> stories = new LinkedHashMap<Long, StoryRecord>();
    private final List<Account> accounts = new ArrayList<Account>();
    private final Map<String, Account> tokens = new HashMap<String, Account>();
    private final Map<String, AtomicInteger> calls = new ConcurrentHashMap<String, AtomicInteger>();
    private final List<String> imagePaths = Collections.synchronizedList(new ArrayList<String>());
    private long sequence;
    private HttpServer server;
    private ExecutorService pool;

    // ---------------------------------------------------------------- lifecycle

    public static StandInService start() {
        StandInService s = new StandInService();
        try {
            s.load();
            s.server = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in service did not start: " + e, e);
        }
        s.pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "standin-service"); t.setDaemon(true); return t; });
        s.server.setExecutor(s.pool);
        s.server.createContext("/", s::exchange);
        s.server.start();
        return s;
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); pool.shutdownNow(); }


    // ---------------------------------------------------------------- state access for tests

    public synchronized Account account(String emailOrGuid) {
        if (emailOrGuid == null) return null;
        for (Account a : accounts)
            if (emailOrGuid.equalsIgnoreCase(a.email) || emailOrGuid.equals(a.guid)) return a;
        return null;
    }


    public synchronized Account createAccount(String email, String password, Integer country, String postalCode) {
        if (account(email) != null) throw new IllegalArgumentException("Email already registered: " + email);
        Account a = newAccount(false);
        a.email = email; a.password = password; a.country = country; a.postalCode = postalCode;
        return a;
    }

    public synchronized Account createGuest(String countryCode) {
        Account a = newAccount(true);
        a.countryCode = countryCode;
        a.country = countries.values().iterator().next().id;
        for (Country c : countries.values()) if (c.code.equalsIgnoreCase(countryCode)) a.country = c.id;
        return a;
    }

    public synchronized String tokenFor(Account a) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, a);
        return token;
    }

    public synchronized Account accountForToken(String token) { return token == null ? null : tokens.get(token); }

    public synchronized StoryRecord story(long id) { return stories.get(id); }

    public synchronized Integer countryId(String name) {
        for (Country c : countries.values()) if (c.name.equalsIgnoreCase(name)) return c.id;
        return null;
    }

    public int calls(String op) { AtomicInteger n = calls.get(op); return n == null ? 0 : n.get(); }
    public List<String> imagePaths() { synchronized (imagePaths) { return new ArrayList<String>(imagePaths); } }

    public String thumbnailUrl(StoryRecord s) { return url() + "/img/story" + s.id + ".jpg"; }
    public String videoUrl(StoryRecord s) { return url() + "/video/story" + s.id + ".mp4"; }

    /** The stories GetNextStories answers for this account, in order. */
    private synchronized List<StoryRecord> playlist(Account a, Long overrideId) {
        List<StoryRecord> out = new ArrayList<StoryRecord>();
        StoryRecord first = overrideId == null ? null : stories.get(overrideId);
        if (first != null) out.add(first);
        Date now = new Date();
        for (Long id : a.queued) {
            StoryRecord s = stories.get(id);
            if (s != null && !out.contains(s) && s.expDate.after(now)) out.add(s);
        }
        for (StoryRecord s : newestFirst(stories.values()))
            if (!out.contains(s) && s.expDate.after(now) && !a.fullyViewed(s.id)
                    && !a.excludedCategories.contains(s.categoryId) && !a.excludedChannels.contains(s.channelId))
                out.add(s);
        return out;
    }

    /** The fully viewed stories of this account, the latest view first. */
    private synchronized List<View> history(Account a) {
        List<View> out = new ArrayList<View>();
        for (View v : a.views.values()) if (v.fullyViewed) out.add(v);
        Collections.sort(out, (x, y) -> Long.compare(y.sequence, x.sequence));
        return out;
    }

    // ---------------------------------------------------------------- seed

    private void load() throws IOException {
        InputStream in = StandInService.class.getResourceAsStream("/" + SEED);
        if (in == null) in = new FileInputStream(new File("stubs/service/resources/" + SEED));
        SimpleDateFormat iso = isoFormat();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\t", -1);
                switch (f[0]) {
                    case "country": countries.put(Integer.valueOf(f[1]), new Country(Integer.parseInt(f[1]), f[2], f[3], f[4])); break;
                    case "category": categories.put(Integer.valueOf(f[1]), new Topic(Integer.parseInt(f[1]), f[2], null, null)); break;
                    case "channel": channels.put(Integer.valueOf(f[1]), new Topic(Integer.parseInt(f[1]), f[2], f[3], f[4])); break;
                    case "story": {
                        StoryRecord s = new StoryRecord();
                        s.id = Long.parseLong(f[1]); s.channelId = Integer.parseInt(f[2]); s.categoryId = Integer.parseInt(f[3]);
                        s.pubDate = iso.parse(f[4]); s.expDate = iso.parse(f[5]); s.duration = Short.parseShort(f[6]);
                        s.lang = f[7]; s.zip = f[8]; s.volume = Integer.parseInt(f[9]); s.score = Double.parseDouble(f[10]);
                        s.videoId = f[11]; s.title = f[12]; s.description = f[13]; s.copyright = f[14];
                        stories.put(s.id, s);
                        break;
                    }
                    case "account": {
                        Account a = newAccount(false);
                        a.email = f[1]; a.password = f[2]; a.guid = f[3]; a.country = Integer.valueOf(f[4]);
                        a.postalCode = f[5]; a.name = f[6]; a.personalizationLevel = Double.parseDouble(f[7]);
                        a.geolocation = Boolean.parseBoolean(f[8]);
                        break;
                    }
                    default: throw new IOException("unknown seed record: " + f[0]);
                }
            }
        } catch (ParseException | RuntimeException e) {
            throw new IOException("bad seed file " + SEED + ": " + e, e);
        }
    }

    private Account newAccount(boolean guest) {
        Account a = new Account();
        a.guid = UUID.randomUUID().toString();
        a.guest = guest;
        accounts.add(a);
        return a;
    }

    // ---------------------------------------------------------------- HTTP

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/img/") && path.endsWith(".jpg")) {
                count("img");
                imagePaths.add(path);
                send(ex, 200, "image/jpeg", jpeg(path));
            } else if ("POST".equals(ex.getRequestMethod())) {
                byte[] body = readAll(ex.getRequestBody());
                String reply;
                int status = 200;
                try {
                    reply = soap(body);
                } catch (RuntimeException e) {
                    status = 500;
                    reply = envelope("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>"
                            + esc("Stand-in service error: " + e) + "</faultstring></soap:Fault>");
                } catch (Fault f) {
                    status = 500;
                    reply = envelope("<soap:Fault><faultcode>soap:" + f.code + "</faultcode><faultstring>"
                            + esc(f.getMessage()) + "</faultstring></soap:Fault>");
                }
                send(ex, status, "text/xml; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain; charset=utf-8", ("Not found (stand-in service): " + path).getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** A small picture: a gradient in a colour taken from the name, with a lighter play mark. */
    private static byte[] jpeg(String path) throws IOException {
        int w = path.endsWith("_lrg.jpg") ? 480 : path.endsWith("_med.jpg") ? 288 : 144, h = w * 9 / 16;
        int hash = path.replace("_med.jpg", ".jpg").replace("_lrg.jpg", ".jpg").hashCode();
        int r0 = 60 + (hash & 0x7f), g0 = 60 + ((hash >> 8) & 0x7f), b0 = 60 + ((hash >> 16) & 0x7f);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                double shade = 0.6 + 0.4 * x / w;
                int dx = x - w / 2 + h / 8, dy = Math.abs(y - h / 2);
                boolean mark = dx >= 0 && dx <= h / 3 && dy <= (h / 3 - dx) / 2 + 1;
                int r = mark ? 240 : (int) (r0 * shade), g = mark ? 240 : (int) (g0 * shade), b = mark ? 240 : (int) (b0 * shade);
                img.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- SOAP

    private static final class Fault extends Exception {
        private static final long serialVersionUID = 1L;
        final String code;
        Fault(String code, String message) { super(message); this.code = code; }
    }

    private static final Set<String> PRE_LOGIN = new LinkedHashSet<String>(Arrays.asList(
            "Authenticate", "AuthenticateAnonymous", "AuthenticateFB", "Register", "RegisterAnonymous",
            "ConvertAnonymous", "IsUserRegistered"));
    private static final Set<String> SIGNED_IN = new LinkedHashSet<String>(Arrays.asList(
            "GetNextStories", "GetHistory", "SetQueued", "QueueInAdvance", "UpdateUserView", "UpdateLastViewed",
            "GetChannels", "GetRelatedItems", "GetUserData", "UpdateUserData", "GetCategories",
            "GetChannelFilters", "GetCategoryFilters", "SetChannelFilters", "SetCategoryFilters"));
    private static final Set<String> BOOLEAN_RESULT = new LinkedHashSet<String>(Arrays.asList(
            "IsUserRegistered", "SetQueued", "QueueInAdvance", "UpdateUserView", "UpdateLastViewed",
            "UpdateUserData", "SetChannelFilters", "SetCategoryFilters"));

    private String soap(byte[] body) throws Fault {
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder b = f.newDocumentBuilder();
            b.setErrorHandler(null);
            doc = b.parse(new ByteArrayInputStream(body));
        } catch (Exception e) {
            throw new Fault("Client", "Malformed request: " + e.getMessage());
        }
        org.w3c.dom.Element env = doc.getDocumentElement();
        if (!"Envelope".equals(env.getLocalName()) || !SOAP_NS.equals(env.getNamespaceURI()))
            throw new Fault("VersionMismatch", "Not a SOAP 1.1 envelope");
        org.w3c.dom.Element header = child(env, "Header"), bodyEl = child(env, "Body");
        org.w3c.dom.Element op = bodyEl == null ? null : firstElement(bodyEl);
        if (op == null) throw new Fault("Client", "Malformed request: no operation in the SOAP body");
        String name = op.getLocalName(), ns = op.getNamespaceURI() == null ? "" : op.getNamespaceURI();
        count(name);
        if (!PRE_LOGIN.contains(name) && !SIGNED_IN.contains(name) && !"GetCountries".equals(name))
            throw new Fault("Client", "Unknown operation: " + name);
        String inner;
        synchronized (this) {
            Account user = null;
            String denied = null;
            if (PRE_LOGIN.contains(name)) {
                String key = text(child(header, "ServiceKeyHeader"), "ServiceKey");
                if (key == null || key.trim().isEmpty()) denied = "Invalid service key";
            } else if (SIGNED_IN.contains(name)) {
                user = accountForToken(text(child(header, "AuthHeader"), "AuthToken"));
                if (user == null) denied = "Invalid session";
            }
            inner = denied != null ? result(name, null, denied) : operation(name, op, user);
        }
        return envelope("<" + name + "Response xmlns=\"" + esc(ns) + "\">" + inner + "</" + name + "Response>");
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_NS + "\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                + "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
    }

    /** OpResult (raw XML, or false for a Boolean-result operation when null) then Message. */
    private static String result(String op, String resultXml, String message) {
        if (resultXml == null && BOOLEAN_RESULT.contains(op)) resultXml = "false";
        return (resultXml == null ? "" : "<" + op + "Result>" + resultXml + "</" + op + "Result>") + el("Message", message);
    }

    private static String ok(String op, Object value) { return result(op, value == null ? null : format(value), "Success"); }
    private static String fail(String op, String message) { return result(op, null, message); }

    private String operation(String op, org.w3c.dom.Element req, Account user) throws Fault {
        switch (op) {
            case "GetCountries": {
                StringBuilder b = new StringBuilder();
                for (Country c : countries.values())
                    b.append("<Country>").append(el("id", c.id)).append(el("countryname", c.name)).append("</Country>");
                return result(op, b.toString(), "Success");
            }
            case "Register": {
                String email = trimmed(text(req, "Email")), password = text(req, "Password"), zip = trimmed(text(req, "Zip"));
                Integer country = integer(req, "Country");
                if (email == null || !email.contains("@")) return fail(op, "Invalid email address");
                if (password == null || password.isEmpty()) return fail(op, "Password required");
                if (account(email) != null) return fail(op, "Email already registered");
                if (!validPostal(country, zip)) return fail(op, "Invalid country/postal code combination");
                Account a = createAccount(email, password, country, zip);
                a.tzOffset = shortValue(req, "TZOffset");
                return ok(op, tokenFor(a));
            }
            case "RegisterAnonymous": {
                Account a = createGuest(trimmed(text(req, "CountryCode")));
                a.tzOffset = shortValue(req, "TZOffset");
                return el(op + "Result", tokenFor(a)) + el("UserGuid", a.guid) + el("Message", "Success");
            }
            case "AuthenticateAnonymous": {
                Account a = guest(text(req, "UserGuid"));
                return a == null ? fail(op, "Unknown guest") : ok(op, tokenFor(a));
            }
            case "IsUserRegistered":
                return ok(op, guest(text(req, "Email")) != null);
            case "ConvertAnonymous": {
                Account a = guest(text(req, "UserGuid"));
                String email = trimmed(text(req, "Email")), password = text(req, "Password"), zip = trimmed(text(req, "Zip"));
                Integer country = integer(req, "Country");
                if (a == null) return fail(op, "Unknown guest");
                if (email == null || !email.contains("@")) return fail(op, "Invalid email address");
                if (account(email) != null) return fail(op, "Email already registered");
                boolean hasCountry = country != null && country != 0;
                if (hasCountry && !validPostal(country, zip)) return fail(op, "Invalid country/postal code combination");
                a.guest = false; a.email = email; a.password = password == null ? "" : password;
                a.externalSignIn = a.password.isEmpty();
                a.country = hasCountry ? country : null; a.postalCode = hasCountry ? zip : null;
                Short tz = shortValue(req, "TZOffset");
                if (tz != null) a.tzOffset = tz;
                return ok(op, tokenFor(a));
            }
            case "Authenticate": {
                Account a = account(trimmed(text(req, "Email")));
                String password = text(req, "Password");
                if (a == null || a.guest || a.password == null || a.password.isEmpty() || !a.password.equals(password))
                    return fail(op, "Invalid email or password");
                return ok(op, tokenFor(a));
            }
            case "AuthenticateFB": {
                String token = text(req, "AccessToken");
                if (token == null || !token.startsWith("fb:") || !token.substring(3).contains("@"))
                    return fail(op, "Invalid access token");
                Account a = account(token.substring(3));
                if (a == null) {
                    a = createAccount(token.substring(3), "", null, null);
                    a.externalSignIn = true;
                }
                return ok(op, tokenFor(a)) + el("RequiresRegistration", a.country == null);
            }
            case "GetUserData":
                return result(op, el("country", user.country) + el("zip", user.postalCode) + el("name", user.name)
                        + el("personalizationlevel", user.personalizationLevel) + el("geolocation", user.geolocation), "Success");
            case "UpdateUserData": {
                org.w3c.dom.Element s = child(req, "UserSettings");
                if (s == null || isNil(s)) return fail(op, "UserSettings required");
                Integer country = integer(s, "country");
                String zip = text(s, "zip");
                Integer newCountry = country != null ? country : user.country;
                String newZip = zip != null ? zip.trim() : user.postalCode;
                if (!validPostal(newCountry, newZip)) return fail(op, "Invalid country/postal code combination");
                Double level = doubleValue(s, "personalizationlevel");
                if (level != null && (level < 0 || level > 2)) return fail(op, "Invalid personalization level");
                Boolean geo = bool(s, "geolocation");
                String name = text(s, "name");
                user.country = newCountry; user.postalCode = newZip;
                if (level != null) user.personalizationLevel = level;
                if (geo != null) user.geolocation = geo;
                if (name != null) user.name = name;
                return ok(op, true);
            }
            case "GetNextStories": {
                Long override = longValue(req, "OverrideID");
                Float lat = floatValue(req, "Latitude"), lon = floatValue(req, "Longitude");
                if (lat != null && lon != null && (lat != 0 || lon != 0)) { user.latitude = lat; user.longitude = lon; }
                StringBuilder b = new StringBuilder();
                for (StoryRecord s : playlist(user, override)) b.append(storyXml(s, user));
                return result(op, b.toString(), "Success");
            }
            case "GetHistory": {
                StringBuilder b = new StringBuilder();
                for (View v : history(user)) { StoryRecord s = stories.get(v.itemId); if (s != null) b.append(storyXml(s, user)); }
                return result(op, b.toString(), "Success");
            }
            case "GetRelatedItems": {
                StoryRecord item = item(req);
                if (item == null) return fail(op, "Item not found");
                StringBuilder b = new StringBuilder();
                for (StoryRecord s : newestFirst(stories.values()))
                    if (s.id != item.id && (s.categoryId == item.categoryId || s.channelId == item.channelId))
                        b.append("<StoryInfo>").append(el("id", s.id)).append(el("url", videoUrl(s))).append(el("pubDate", s.pubDate))
                                .append(el("title", s.title)).append(el("description", s.description)).append(el("thumbnail", thumbnailUrl(s)))
                                .append(el("category", topicTitle(categories, s.categoryId)))
                                .append(el("channeltitle", topicTitle(channels, s.channelId))).append(el("queued", user.isQueued(s.id)))
                                .append("</StoryInfo>");
                return result(op, b.toString(), "Success");
            }
            case "SetQueued": {
                StoryRecord s = item(req);
                Boolean state = bool(req, "QueueState");
                if (s == null) return fail(op, "Item not found");
                if (state == null) return fail(op, "QueueState required");
                if (state == user.isQueued(s.id)) return fail(op, "No affected records");
                if (state) user.queued.add(s.id); else user.queued.remove(s.id);
                return ok(op, true);
            }
            case "QueueInAdvance": {
                StoryRecord s = item(req);
                if (s == null) return fail(op, "Item not found");
                user.queued.remove(s.id);
                user.queued.add(0, s.id);
                return ok(op, true);
            }
            case "UpdateUserView":
            case "UpdateLastViewed": {
                StoryRecord s = item(req);
                Float portion = floatValue(req, "PortionViewed");
                if (s == null) return fail(op, "Item not found");
                if (portion == null || portion.isNaN()) return fail(op, "PortionViewed required");
                View v = user.views.get(s.id);
                if (v == null) { v = new View(s.id); user.views.put(s.id, v); }
                v.portion = Math.max(0f, Math.min(1f, portion));
                v.sequence = ++sequence; v.when = new Date();
                if (op.equals("UpdateUserView")) { v.count++; Boolean e = bool(req, "IsError"); v.error = e != null && e; }
                if (op.equals("UpdateUserView") || portion >= 1f) { v.fullyViewed = true; user.queued.remove(s.id); }
                return ok(op, true);
            }
            case "GetCategories": {
                StringBuilder b = new StringBuilder();
                for (Topic c : categories.values())
                    b.append("<Category>").append(el("id", c.id)).append(el("categoryname", c.title)).append("</Category>");
                return result(op, b.toString(), "Success");
            }
            case "GetChannels": {
                StringBuilder b = new StringBuilder();
                for (Topic c : channels.values())
                    b.append("<ChannelInfo>").append(el("id", c.id)).append(el("title", c.title))
                            .append(el("description", c.description)).append("</ChannelInfo>");
                return result(op, b.toString(), "Success");
            }
            case "GetCategoryFilters": return result(op, ints(user.excludedCategories), "Success");
            case "GetChannelFilters": return result(op, ints(user.excludedChannels), "Success");
            case "SetCategoryFilters":
            case "SetChannelFilters": {
                boolean category = op.equals("SetCategoryFilters");
                Map<Integer, Topic> known = category ? categories : channels;
                Set<Integer> ids = new LinkedHashSet<Integer>();
                org.w3c.dom.Element filters = child(req, "Filters");
                if (filters != null)
                    for (Node n = filters.getFirstChild(); n != null; n = n.getNextSibling())
                        if (n instanceof org.w3c.dom.Element && "int".equals(n.getLocalName())) {
                            Integer id = parseInt(n.getTextContent(), "Filters");
                            if (!known.containsKey(id)) return fail(op, "Unknown " + (category ? "category" : "channel") + " " + id);
                            ids.add(id);
                        }
                Set<Integer> target = category ? user.excludedCategories : user.excludedChannels;
                target.clear();
                target.addAll(ids);
                return ok(op, true);
            }
            default:
                throw new Fault("Client", "Unknown operation: " + op);
        }
    }

    private String storyXml(StoryRecord s, Account user) {
        Topic channel = channels.get(s.channelId);
        View v = user.views.get(s.id);
        return "<Story>" + el("id", s.id) + el("url", videoUrl(s)) + el("link", s.link()) + el("pubDate", s.pubDate)
                + el("expDate", s.expDate) + el("duration", s.duration) + el("lang", s.lang) + el("title", s.title)
                + el("description", s.description) + el("thumbnail", thumbnailUrl(s))
                + el("category", topicTitle(categories, s.categoryId)) + el("copyright", s.copyright)
                + el("lastportionviewed", v == null ? 0f : v.portion) + el("channel", s.channelId)
                + el("channelurl", url() + "/img/channel" + s.channelId + ".jpg")
                + el("channeltitle", channel == null ? null : channel.title) + el("channellink", channel == null ? null : channel.link)
                + el("channeldescription", channel == null ? null : channel.description) + el("zip", s.zip)
                + el("volume", s.volume) + el("score", s.score) + el("queued", user.isQueued(s.id)) + "</Story>";
    }

    private Account guest(String guid) {
        Account a = guid == null ? null : account(guid.trim());
        return a != null && a.guest && a.guid.equals(guid.trim()) ? a : null;
    }

    private boolean validPostal(Integer country, String zip) {
        Country c = country == null ? null : countries.get(country);
        return c != null && c.accepts(zip);
    }

    private StoryRecord item(org.w3c.dom.Element req) throws Fault {
        Long id = longValue(req, "ItemID");
        return id == null ? null : stories.get(id);
    }

    private static List<StoryRecord> newestFirst(Iterable<StoryRecord> all) {
        List<StoryRecord> list = new ArrayList<StoryRecord>();
        for (StoryRecord s : all) list.add(s);
        Collections.sort(list, (a, b) -> b.pubDate.compareTo(a.pubDate));
        return list;
    }

    private static String topicTitle(Map<Integer, Topic> topics, int id) { Topic t = topics.get(id); return t == null ? null : t.title; }

    private static String ints(Set<Integer> ids) {
        StringBuilder b = new StringBuilder();
        for (Integer id : ids) b.append(el("int", id));
        return b.toString();
    }

    private void count(String op) {
        AtomicInteger n = calls.get(op);
        if (n == null) { calls.putIfAbsent(op, new AtomicInteger()); n = calls.get(op); }
        n.incrementAndGet();
    }

    // ---------------------------------------------------------------- XML helpers

    private static org.w3c.dom.Element child(org.w3c.dom.Element parent, String localName) {
        if (parent == null) return null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof org.w3c.dom.Element && localName.equals(n.getLocalName())) return (org.w3c.dom.Element) n;
        return null;
    }

    private static org.w3c.dom.Element firstElement(org.w3c.dom.Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof org.w3c.dom.Element) return (org.w3c.dom.Element) n;
        return null;
    }

    private static boolean isNil(org.w3c.dom.Element e) {
        String nil = e.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil");
        return "true".equals(nil) || "1".equals(nil);
    }

    /** The text of a child element, or null when it is missing or xsi:nil. */
    private static String text(org.w3c.dom.Element parent, String localName) {
        org.w3c.dom.Element e = child(parent, localName);
        return e == null || isNil(e) ? null : e.getTextContent();
    }

    private static String trimmed(String s) { return s == null || s.trim().isEmpty() ? null : s.trim(); }

    private static Integer parseInt(String s, String name) throws Fault {
        try { return Integer.valueOf(s.trim()); } catch (NumberFormatException e) { throw new Fault("Client", "Malformed request: " + name + " is not an int"); }
    }

    private static Integer integer(org.w3c.dom.Element p, String n) throws Fault { String s = trimmed(text(p, n)); return s == null ? null : parseInt(s, n); }

    private static Short shortValue(org.w3c.dom.Element p, String n) throws Fault {
        String s = trimmed(text(p, n));
        try { return s == null ? null : Short.valueOf(s); } catch (NumberFormatException e) { throw new Fault("Client", "Malformed request: " + n + " is not a short"); }
    }

    private static Long longValue(org.w3c.dom.Element p, String n) throws Fault {
        String s = trimmed(text(p, n));
        try { return s == null ? null : Long.valueOf(s); } catch (NumberFormatException e) { throw new Fault("Client", "Malformed request: " + n + " is not a long"); }
    }

    private static Float floatValue(org.w3c.dom.Element p, String n) throws Fault {
        String s = trimmed(text(p, n));
        try { return s == null ? null : Float.valueOf(s); } catch (NumberFormatException e) { throw new Fault("Client", "Malformed request: " + n + " is not a float"); }
    }

    private static Double doubleValue(org.w3c.dom.Element p, String n) throws Fault {
        String s = trimmed(text(p, n));
        try { return s == null ? null : Double.valueOf(s); } catch (NumberFormatException e) { throw new Fault("Client", "Malformed request: " + n + " is not a double"); }
    }

    private static Boolean bool(org.w3c.dom.Element p, String n) throws Fault {
        String s = trimmed(text(p, n));
        if (s == null) return null;
        if (s.equals("true") || s.equals("1")) return true;
        if (s.equals("false") || s.equals("0")) return false;
        throw new Fault("Client", "Malformed request: " + n + " is not a boolean");
    }

    private static SimpleDateFormat isoFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    /** Wire text of a value: ISO 8601 UTC dates, plain decimals, true/false. */
    private static String format(Object v) {
        if (v instanceof Date) return isoFormat().format((Date) v);
        if (v instanceof Float || v instanceof Double) return new BigDecimal(v.toString()).toPlainString();
        return esc(String.valueOf(v));
    }

    /** An element with the value's text; nothing at all for a null value. */
    private static String el(String name, Object value) {
        return value == null ? "" : "<" + name + ">" + format(value) + "</" + name + ">";
    }

    private static String esc(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '"': b.append("&quot;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }
}
