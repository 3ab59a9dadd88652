/*
 * Parses each request into a Req outside any lock, then runs route while holding the server's
 * monitor, as the synchronized public methods do, so the in-memory maps change under one request
 * at a time. route answers the app-credential calls, downloads, provisioning lookups and upload
 * chunks first; every other path needs a signed-in account and otherwise gets a 401 body or a
 * Basic challenge. History sync rests on touch, which stamps each changed item above the account's
 * last stamp, so If-Modified-Since and Range pick out the changes. Group posts add items to the
 * members' histories and keep receipts per message id.
 */
package provider;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the provider's web API, the host the app reaches through its web_server_url
 * setting, which can't be had here. One small HTTP server on 127.0.0.1 that keeps, in memory, what
 * the requests build: accounts (sign-up by user name and e-mail with activation, or by phone number
 * with a code; user name and sign-in password), profiles, avatars, the phone-book matching of
 * /contacts.ashx and blocked numbers, message history with its paging and flags, groups with their
 * members, messages, receipts and conference, attachments, the voicemail greeting and settings,
 * presence and push tokens. Rates and the accounts' currency come from rates.txt beside this file;
 * the balance answers unpaid (0.00). Codes the provider would send by SMS, call or mail go to an
 * outbox (printed, and read with outbox()); provisioning codes, which an operator hands out, come
 * from provision().
 * <p>
 * It is the provider's SIP server too, for what the engine stand-in sends it about another account
 * (POST /sip, see sip()): it keeps a one-to-one message ("m") in both users' history, with the
 * delivery and read receipts for it that /history's message info tells, and a call ("c") to
 * another account in both users' history, its duration set by the BYE.
 * <p>
 * An account has a login and the password the app keeps (the SIP and API password), and may have
 * a sign-in password for /authorize.ashx by user name or e-mail. User requests check the stored
 * password, sent as "l"/"p" form fields or as Basic auth (login:password, or login:sha1(password)
 * from the reseller check rate). The app's fixed placeholder credentials count as the app's own and
 * open only the calls made before sign-in.
 * <p>
 * Start it with {@link #start(int)} (port 0 = any free port) and stop it with {@link #stop()}, or
 * run {@link #main(String[])} with the port as argument.
 */
public final class ProviderServer implements HttpHandler {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Set<String> APP_CREDENTIALS = new HashSet<String>(Arrays.asList(
            "YOUR_AUTH_USER:YOUR_AUTH_PASSWORD", "YOUR_WA_USER:YOUR_WA_PASSWORD", "API_USER:API_PASSWORD",
            "API_USER:API_SECRET", "AUTH_USER:AUTH_PASSWORD", "USERNAME_PLACEHOLDER:PASSWORD_PLACEHOLDER"));
    private static final int PAGE = 100;

    static final class Account {
        final String login;
        String password, webPassword = "", username = "", email = "", phone = "", udid = "", activation;
        boolean active;
        final Map<String, String> profile = new HashMap<String, String>();
        String presence = "logged out", privacy = "{}", pushToken = "", vmMode = "0", vmEmail = "NULL", contactsToken;
        long lastActive, avatarTime, historyStamp, threadsStamp;
        final Set<String> blocked = new HashSet<String>();
        final List<String[]> phoneBook = new ArrayList<String[]>();
        final Map<String, String> matched = new HashMap<String, String>();
        final List<Item> history = new ArrayList<Item>();
        final Map<String, Integer> archived = new LinkedHashMap<String, Integer>();

        Account(String login, String password) {
            this.login = login;
            this.password = password;
        }
    }

    static final class Item {
        final int id;
        final long time;
        final String type, box, from, name, body, mid, gid;
        String status;
        boolean unread, starred, deleted;
        long mod, delivered, read, duration;

        Item(int id, long time, String type, String box, String from, String name, String body, String mid, String gid) {
            this.id = id;
            this.time = time;
            this.type = type;
            this.box = box;
            this.from = from;
            this.name = name;
            this.body = body;
            this.mid = mid;
            this.gid = gid;
            this.status = "s";
            this.unread = "in".equals(box);
        }
    }

    static final class Member {
        String name, status;
        boolean admin;

        Member(String name, boolean admin, String status) {
            this.name = name;
            this.admin = admin;
            this.status = status;
        }
    }

    static final class Group {
        final long id, created;
        final String owner;
        String subject;
        long avatarTime, videoTime;
        final Map<String, Member> members = new LinkedHashMap<String, Member>();
        final Map<Integer, String> senders = new HashMap<Integer, String>();
        final Map<Integer, Map<String, long[]>> receipts = new HashMap<Integer, Map<String, long[]>>();
        final Map<String, String[]> conference = new LinkedHashMap<String, String[]>();

        Group(long id, String owner, String subject, long created) {
            this.id = id;
            this.owner = owner;
            this.subject = subject;
            this.created = created;
        }
    }

    static final class Attachment {
        final String owner;
        final Set<String> receivers = new HashSet<String>();
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        String upload;

        Attachment(String owner, String receivers) {
            this.owner = owner;
            this.receivers.addAll(Arrays.asList(receivers.split(";")));
        }
    }

    /** One request, its form fields (query, url-encoded or multipart text) and multipart files. */
    static final class Req {
        final HttpExchange ex;
        final String method, path;
        final byte[] body;
        final Charset charset;
        final Map<String, String> form = new HashMap<String, String>();
        final Map<String, byte[]> files = new HashMap<String, byte[]>();

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            body = readAll(ex.getRequestBody());
            String type = String.valueOf(header("Content-Type"));
            Matcher m = Pattern.compile("charset=([\\w-]+)").matcher(type);
            boolean form = type.startsWith("application/x-www-form-urlencoded");
            charset = m.find() ? Charset.forName(m.group(1)) : Charset.forName(form ? "ISO-8859-1" : "UTF-8");
            parseForm(ex.getRequestURI().getRawQuery(), UTF8);
            if (form) {
                parseForm(new String(body, charset), charset);
            } else if (type.startsWith("multipart/")) {
                m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
                if (m.find()) {
                    parseMultipart(m.group(1));
                }
            }
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String f(String name) {
            return form.get(name);
        }

        String text() {
            return new String(body, charset);
        }

        private void parseForm(String text, Charset charset) throws IOException {
            if (text == null || text.isEmpty()) {
                return;
            }
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                form.put(URLDecoder.decode(key, charset.name()),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset.name()));
            }
        }

        private void parseMultipart(String boundary) {
            byte[] delimiter = ("--" + boundary).getBytes(UTF8);
            int at = indexOf(body, delimiter, 0);
            while (at >= 0) {
                int start = at + delimiter.length + 2;
                int next = indexOf(body, delimiter, start);
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(UTF8), start);
                if (next < 0 || headEnd < 0 || headEnd > next) {
                    return;
                }
                String head = new String(body, start, headEnd - start, UTF8);
                byte[] content = Arrays.copyOfRange(body, headEnd + 4, next - 2);
                Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
                if (name.find()) {
                    if (head.contains("filename=")) {
                        files.put(name.group(1), content);
                    } else {
                        form.put(name.group(1), new String(content, UTF8));
                    }
                }
                at = next;
            }
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final String baseUrl;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, int[]> codes = new HashMap<String, int[]>();
    private final Map<String, String> smsToDevice = new HashMap<String, String>();
    private final Map<String, Group> groups = new HashMap<String, Group>();
    private final Map<String, Attachment> attachments = new HashMap<String, Attachment>();
    private final Map<String, Item[]> calls = new HashMap<String, Item[]>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final Map<String, String> provisioning = new HashMap<String, String>();
    private final List<String[]> outbox = new ArrayList<String[]>();
    private final List<String[]> rates = new ArrayList<String[]>();
    private String currency = "";
    private String newestVersion = "0", minimumVersion = "0";
    private int logins = 1000000, itemIds, groupIds, groupMessageIds, attachmentIds = 10000, processIds;

    private ProviderServer(int port) throws IOException {
        loadRates();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "provider-server");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", this);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Starts a server on 127.0.0.1 at the port (0 = any free port); getBaseUrl() tells where. */
    public static ProviderServer start(int port) throws IOException {
        ProviderServer s = new ProviderServer(port);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The texts "sent" so far by SMS, call or mail to that number (digits) or address. */
    public synchronized List<String> outbox(String to) {
        List<String> texts = new ArrayList<String>();
        for (String[] m : outbox) {
            if (m[0].equalsIgnoreCase(to)) {
                texts.add(m[1]);
            }
        }
        return texts;
    }

    /** The oldest app version the provider still serves (an operator's setting); hello tells it. */
    public synchronized void setMinimumVersion(String version) {
        minimumVersion = version;
    }

    /**
     * A call to the user that the provider's SIP server saw go unanswered: a missed call in the
     * history ("c", in, no duration), and the voicemail the caller left ("v") if any.
     */
    public synchronized void missedCall(String login, String from, boolean voicemail) {
        addItem(accounts.get(login), "c", "in", from, from, "", null, null);
        if (voicemail) {
            addItem(accounts.get(login), "v", "in", from, from, "", null, null);
        }
    }

    /** Hands out a provisioning code that signs the device in as that account. */
    public synchronized String provision(String login) {
        String code = String.valueOf(100000 + random.nextInt(900000));
        provisioning.put(code, login);
        return code;
    }

    public static void main(String[] args) throws Exception {
        ProviderServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Provider web API stand-in at " + s.getBaseUrl());
        Thread.currentThread().join();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req(ex);
            synchronized (this) {
                route(r, r.path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", new byte[0]);
        } finally {
            ex.close();
        }
    }

    private void route(Req r, String p) throws IOException {
        if ("/hello.ashx".equals(p) || "/balancing.ashx".equals(p) || "/register.ashx".equals(p)
                || "/authorize.ashx".equals(p) || "/aa.ashx".equals(p) || "/nc.ashx".equals(p) || "/smsstate.ashx".equals(p)) {
            if (!isApp(r)) {
                challenge(r);
            } else if ("/hello.ashx".equals(p)) {
                text(r, hello(r.f("dv")));
            } else if ("/balancing.ashx".equals(p)) {
                // One SIP server, this machine, for every login prefix.
                text(r, "{\"servers\":[{\"prefix\":\"\",\"dns\":\"" + server.getAddress().getHostString() + "\"}]}");
            } else if ("/register.ashx".equals(p)) {
                text(r, "-3".equals(r.f("code")) ? signUp(r) : phoneRegistration(r, null));
            } else if ("/authorize.ashx".equals(p)) {
                text(r, authorize(r.f("un"), r.f("up")));
            } else if ("/aa.ashx".equals(p)) {
                text(r, activate(r.f("ac")));
            } else if ("/smsstate.ashx".equals(p)) {
                text(r, smsToDevice.containsKey(r.f("udid")) ? "0" : "1");
            } else {
                sent("support", "Never got the code for " + r.f("pn") + " (" + r.f("em") + ")");
                text(r, "200");
            }
            return;
        }
        if ("/download.ashx".equals(p)) {
            Attachment a = attachments.get(r.f("id"));
            if (!isApp(r) || a == null || !(a.receivers.contains(r.f("l")) || a.owner.equals(r.f("l")))) {
                send(r.ex, 404, "text/plain", new byte[0]);
            } else {
                file(r, (r.f("w") != null ? "/attachment/thumbnail/" : "/attachment/") + r.f("id"));
            }
            return;
        }
        if (p.startsWith("/ps/get/")) {
            Account a = accounts.get(provisioning.get(p.replaceAll(".*/|\\.xml$", "")));
            if (a == null) {
                send(r.ex, 404, "text/plain", new byte[0]);
            } else {
                JsonObject account = new JsonObject();
                account.addProperty("username", a.login);
                account.addProperty("password", a.password);
                account.addProperty("emcd", baseUrl);
                JsonObject o = new JsonObject();
                o.add("account", account);
                text(r, o.toString());
            }
            return;
        }
        if (p.startsWith("/attachment-chunk/") && "PUT".equals(r.method)) {
            Attachment a = attachments.get(p.substring(p.lastIndexOf('/') + 1));
            if (a == null || a.upload == null || !a.upload.equals(r.f("upload_id"))) {
                send(r.ex, 404, "text/plain", new byte[0]);
            } else {
                chunk(r, a, p.substring(p.lastIndexOf('/') + 1));
            }
            return;
        }
        Account me = user(r);
        if (me == null) {
            if (r.form.containsKey("l")) {
                text(r, "401");
            } else {
                challenge(r);
            }
            return;
        }
        if ("/spn.ashx".equals(p)) {
            text(r, phoneRegistration(r, me));
        } else if ("/profile.ashx".equals(p)) {
            Account who = r.f("cl") == null ? me : find(r.f("cl"));
            text(r, who == null ? "404" : profile(who, who == me).toString());
        } else if ("/pd.ashx".equals(p)) {
            for (String key : new String[]{"fn", "ln", "co", "ci", "sx", "tz", "bd", "em"}) {
                if (r.f(key) != null) {
                    me.profile.put(key, "NULL".equals(r.f(key)) ? "" : r.f(key));
                }
            }
            me.email = me.profile.get("em") == null ? me.email : me.profile.get("em");
            me.profile.put("sp", "1".equals(r.f("sp")) ? "1" : "0");
            text(r, "200");
        } else if ("/username.ashx".equals(p)) {
            Account other = find(r.f("un"));
            if (other == null && r.f("un") != null && !r.f("un").isEmpty()) {
                me.username = r.f("un");
            }
            text(r, other == me || me.username.equals(r.f("un")) ? "200" : "408");
        } else if ("/password.ashx".equals(p)) {
            text(r, password(me, r.f("cm"), r.f("op"), r.f("np")));
        } else if ("/pn.ashx".equals(p)) {
            me.pushToken = "NULL".equals(r.f("dt")) ? "" : r.f("dt");
            text(r, "200");
        } else if ("/remove.ashx".equals(p)) {
            accounts.remove(me.login);
            text(r, "200");
        } else if ("/vm.ashx".equals(p)) {
            if (r.f("vm") != null) {
                me.vmMode = r.f("vm");
                me.vmEmail = r.f("em") == null ? "NULL" : r.f("em");
                text(r, "200");
            } else {
                JsonObject o = new JsonObject();
                o.addProperty("vm", me.vmMode);
                o.addProperty("em", me.vmEmail);
                text(r, o.toString());
            }
        } else if ("/balance.ashx".equals(p)) {
            text(r, "{\"b\":\"0.00\",\"c\":\"" + currency + "\",\"bn\":[]}");
        } else if ("/rates.ashx".equals(p)) {
            text(r, rates(r));
        } else if ("/contacts.ashx".equals(p)) {
            text(r, contacts(r, me));
        } else if ("/ch.ashx".equals(p)) {
            history(r, me, obj(r.f("pm")));
        } else if ("/history".equals(p)) {
            text(r, messageInfo(me, obj(r.f("pm"))));
        } else if ("/sip".equals(p)) {
            text(r, sip(me, r.f("m"), r.f("to"), r.f("body"), me.login + "/" + r.f("id")));
        } else if (p.startsWith("/v2/history/events/flags")) {
            text(r, flags(r, me));
        } else if ("/gch.ashx".equals(p)) {
            text(r, groupChat(me, r.f("gm"), obj(r.f("pm"))));
        } else if (p.startsWith("/groupchat/")) {
            text(r, conference(r, me, groups.get(p.split("/")[2])));
        } else if ("/presence".equals(p)) {
            text(r, presence(me, r.f("m"), obj(r.f("pm"))));
        } else if (p.startsWith("/attachment")) {
            attachment(r, me, p);
        } else if (p.startsWith("/avatar")) {
            avatar(r, me, p);
        } else if ("/voicemail/greeting".equals(p)) {
            String key = p + "/" + me.login;
            if ("GET".equals(r.method)) {
                file(r, key);
                return;
            }
            if (r.files.containsKey("datafile")) {
                files.put(key, r.files.get("datafile"));
            } else {
                files.remove(key);
            }
            text(r, "200");
        } else {
            send(r.ex, 404, "text/plain", new byte[0]);
        }
    }

    // ---- accounts and registration ----

    private String hello(String version) {
        if (version != null && !version.isEmpty() && compareVersions(version, newestVersion) > 0) {
            newestVersion = version;
        }
        JsonObject o = new JsonObject();
        o.addProperty("mv", minimumVersion);
        o.addProperty("cv", newestVersion);
        o.addProperty("rn", "");
        return o.toString();
    }

    private String signUp(Req r) {
        String user = r.f("un"), email = r.f("em"), password = r.f("up");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return "410";
        }
        if (user == null || user.isEmpty() || password == null || password.isEmpty() || find(user) != null) {
            return "408";
        }
        if (byEmail(email) != null) {
            return "409";
        }
        Account a = new Account(user, password);
        a.webPassword = password;
        a.username = user;
        a.email = email;
        a.profile.put("em", email);
        a.activation = Long.toString(Math.abs(random.nextLong()), 36);
        accounts.put(a.login, a);
        sent(email, "Open this link to activate your account: https://www.provider.example/activate?code=" + a.activation);
        return "201";
    }

    private String activate(String code) {
        for (Account a : accounts.values()) {
            if (code != null && code.equals(a.activation)) {
                a.active = true;
                a.activation = null;
                return "200";
            }
        }
        return "404";
    }

    private String authorize(String user, String password) {
        Account a = find(user);
        if (a == null) {
            a = byEmail(user);
        }
        if (a == null) {
            return "400";
        }
        if (!a.webPassword.equals(password)) {
            return "406";
        }
        return a.active ? credentials(a) : "445";
    }

    /** cm=check: "1" when the user has a sign-in password; set (np) or change (op, np) it. */
    private static String password(Account a, String command, String old, String now) {
        if ("check".equals(command)) {
            return a.webPassword.isEmpty() ? "0" : "1";
        }
        if (now == null || now.isEmpty()) {
            return "400";
        }
        if ("change".equals(command) && !a.webPassword.equals(old)) {
            return "405";
        }
        if (now.equals(a.webPassword)) {
            return "406";
        }
        a.webPassword = now;
        return "200";
    }

    private static String credentials(Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("l", a.login);
        o.addProperty("p", a.password);
        return o.toString();
    }

    /**
     * Step one (code -1 SMS, -2 call, -4 sign-in by number) sends a code to the number; step two
     * (the code received, with the new password "p") creates or signs in the number's account and
     * answers its login, or "200" when a signed-in user (me) adds or changes a number.
     */
    private String phoneRegistration(Req r, Account me) {
        String number = digits(r.f("pn"));
        String code = r.f("code");
        if (number.length() < 6 || number.length() > 15) {
            return "421";
        }
        Account owner = byPhone(number);
        int[] sms = codes.get(number);
        if ("-1".equals(code) || "-2".equals(code) || "-4".equals(code)) {
            if (me != null && owner != null && owner != me) {
                return "436";
            }
            if (me == null && owner == null && "-4".equals(code)) {
                return "427";
            }
            if (me == null && owner != null && owner.udid.equals(r.f("udid"))) {
                return credentials(owner);
            }
            if (sms == null) {
                sms = new int[3];
                codes.put(number, sms);
            }
            if (++sms[2] > 5) {
                return "403";
            }
            sms[0] = 1000 + random.nextInt(9000);
            sms[1] = 0;
            sent(number, "Your Acme Talk code is: " + sms[0]);
            smsToDevice.put(String.valueOf(r.f("udid")), number);
            return "-2".equals(code) ? "202" : "201";
        }
        if (sms == null || sms[0] == 0) {
            return "405";
        }
        if (++sms[1] > 3) {
            sms[0] = 0;
            return "412";
        }
        if (!String.valueOf(sms[0]).equals(code)) {
            return "405";
        }
        sms[0] = 0;
        sms[2] = 0;
        if (me != null) {
            if (owner != null && owner != me) {
                return "441";
            }
            me.phone = number;
            me.profile.put("cc", r.f("cc"));
            return "200";
        }
        if (owner == null) {
            owner = new Account("u" + (++logins), "");
            owner.phone = number;
            owner.profile.put("cc", r.f("cc"));
            owner.profile.put("co", r.f("cn") == null ? "" : r.f("cn").toUpperCase(Locale.US));
            accounts.put(owner.login, owner);
        }
        owner.password = r.f("p");
        owner.udid = r.f("udid") == null ? "" : r.f("udid");
        owner.active = true;
        return owner.login;
    }

    private JsonObject profile(Account a, boolean own) {
        JsonObject o = new JsonObject();
        for (String key : new String[]{"fn", "ln", "co", "cc", "ci", "sx", "bd"}) {
            o.addProperty(key, a.profile.containsKey(key) ? a.profile.get(key) : "");
        }
        o.addProperty("em", a.email);
        o.addProperty("tz", toInt(a.profile.get("tz")));
        o.addProperty("sp", toInt(a.profile.get("sp")));
        o.addProperty("pn", own || "1".equals(a.profile.get("sp")) ? a.phone : "");
        o.addProperty("un", a.username);
        o.addProperty("l", a.login);
        return o;
    }

    /** The account named by a login, user name, e-mail or phone number. */
    private Account find(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        if (accounts.containsKey(name)) {
            return accounts.get(name);
        }
        for (Account a : accounts.values()) {
            if (name.equalsIgnoreCase(a.username)) {
                return a;
            }
        }
        Account a = byEmail(name);
        return a != null ? a : byPhone(digits(name));
    }

    private Account byEmail(String email) {
        for (Account a : accounts.values()) {
            if (!a.email.isEmpty() && a.email.equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    private Account byPhone(String number) {
        for (Account a : accounts.values()) {
            if (!number.isEmpty() && number.equals(a.phone)) {
                return a;
            }
        }
        return null;
    }

    /** The signed-in user: "l"/"p" form fields, else Basic auth with the stored password. */
    private Account user(Req r) {
        String login = r.f("l"), password = r.f("p");
        if (login == null || password == null) {
            String[] basic = basic(r);
            if (basic == null) {
                return null;
            }
            login = basic[0];
            password = basic[1];
        }
        Account a = accounts.get(login);
        return a != null && a.active && (a.password.equals(password) || sha1(a.password).equals(password)) ? a : null;
    }

    private boolean isApp(Req r) {
        String[] basic = basic(r);
        return basic != null && APP_CREDENTIALS.contains(basic[0] + ":" + basic[1]);
    }

    private static String[] basic(Req r) {
        List<String> values = r.ex.getRequestHeaders().get("Authorization");
        for (String value : values == null ? Collections.<String>emptyList() : values) {
            try {
                String pair = new String(java.util.Base64.getDecoder().decode(value.replaceFirst("^Basic ", "").trim()), UTF8);
                if (value.startsWith("Basic ") && pair.indexOf(':') > 0) {
                    return new String[]{pair.substring(0, pair.indexOf(':')), pair.substring(pair.indexOf(':') + 1)};
                }
            } catch (IllegalArgumentException e) {
                // not Base64: no credentials
            }
        }
        return null;
    }

    private void sent(String to, String text) {
        outbox.add(new String[]{to, text});
        System.out.println("[provider outbox] to " + to + ": " + text);
    }

    // ---- rates and contacts ----

    private void loadRates() throws IOException {
        InputStream in = ProviderServer.class.getResourceAsStream("rates.txt");
        if (in == null) {
            in = new FileInputStream(new File("stubs/provider/rates.txt"));
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, UTF8));
        try {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] fields = line.trim().split("\\s+", 6);
                if (fields[0].equals("currency")) {
                    currency = fields[1];
                } else if (fields.length == 6 && !fields[0].startsWith("#")) {
                    rates.add(fields);
                }
            }
        } finally {
            reader.close();
        }
    }

    /** cc=getList: the countries; cc=code: that country's rates; n=number: its destination. */
    private String rates(Req r) {
        JsonObject o = new JsonObject();
        if ("getList".equals(r.f("cc"))) {
            Set<String> isos = new LinkedHashSet<String>();
            for (String[] rate : rates) {
                isos.add(rate[0]);
            }
            return new com.google.gson.Gson().toJson(isos);
        } else if (r.f("cc") != null) {
            JsonArray call = new JsonArray(), sms = new JsonArray();
            for (String[] rate : rates) {
                if (rate[1].equals(r.f("cc"))) {
                    call.add(rate(rate[5], rate[3]));
                    sms.add(rate(rate[5], rate[4]));
                }
            }
            o.add("cr", call);
            o.add("sr", sms);
        } else {
            String number = digits(r.f("n")).replaceFirst("^00", "");
            String[] best = null;
            for (String[] rate : rates) {
                if (number.startsWith(rate[2]) && (best == null || rate[2].length() > best[2].length())) {
                    best = rate;
                }
            }
            if (best == null) {
                return "404";
            }
            o.add("cr", rate(best[5], best[3]));
            o.add("sr", rate(best[5], best[4]));
        }
        return o.toString();
    }

    private static JsonObject rate(String destination, String rate) {
        JsonObject o = new JsonObject();
        o.addProperty("d", destination);
        o.addProperty("r", rate);
        return o;
    }

    /**
     * sm=full|update|remove uploads phone-book entries and answers a token; sm=check with that
     * token answers the users found ("add") and lost ("del") since the last check, or "{}".
     * method=setBlock|delBlock blocks or unblocks the numbers in "params".
     */
    private String contacts(Req r, Account me) {
        String method = r.f("method"), sm = r.f("sm");
        if ("setBlock".equals(method) || "delBlock".equals(method)) {
            for (JsonElement e : array(r.f("params"))) {
                if ("setBlock".equals(method)) {
                    me.blocked.add(e.getAsString());
                } else {
                    me.blocked.remove(e.getAsString());
                }
            }
            return "200";
        }
        if ("check".equals(sm)) {
            if (me.contactsToken == null || !me.contactsToken.equals(r.f("cl"))) {
                return "404";
            }
            Map<String, String> now = new HashMap<String, String>();
            for (String[] entry : me.phoneBook) {
                Account found = "n".equals(entry[0]) ? byPhone(digits(entry[2])) : byEmail(entry[2]);
                if (found != null && found != me && found.active) {
                    now.put(entry[0] + "\t" + entry[1] + "\t" + entry[2], found.login);
                }
            }
            JsonObject add = delta(now, me.matched), del = delta(me.matched, now);
            me.matched.clear();
            me.matched.putAll(now);
            JsonObject o = new JsonObject();
            if (add != null) {
                o.add("add", add);
            }
            if (del != null) {
                o.add("del", del);
            }
            return o.toString();
        }
        JsonObject list = obj(r.f("cl"));
        if ("full".equals(sm)) {
            me.phoneBook.clear();
        }
        for (String kind : new String[]{"phones", "emails"}) {
            String key = "phones".equals(kind) ? "n" : "e";
            for (JsonElement e : arr(list, kind)) {
                String[] entry = {key, str(e.getAsJsonObject(), "id"), str(e.getAsJsonObject(), key)};
                for (Iterator<String[]> it = me.phoneBook.iterator(); it.hasNext(); ) {
                    if (Arrays.equals(it.next(), entry)) {
                        it.remove();
                    }
                }
                if (!"remove".equals(sm)) {
                    me.phoneBook.add(entry);
                }
            }
        }
        me.contactsToken = Long.toString(Math.abs(random.nextLong()), 36) + "x";
        return me.contactsToken;
    }

    /** The entries of a not (or differently) in b, as {"phones":[..],"emails":[..]}, or null. */
    private static JsonObject delta(Map<String, String> a, Map<String, String> b) {
        JsonArray phones = new JsonArray(), emails = new JsonArray();
        for (Map.Entry<String, String> e : a.entrySet()) {
            if (!e.getValue().equals(b.get(e.getKey()))) {
                String[] entry = e.getKey().split("\t");
                JsonObject o = new JsonObject();
                o.addProperty("id", toInt(entry[1]));
                o.addProperty(entry[0], entry[2]);
                o.addProperty("l", e.getValue());
                ("n".equals(entry[0]) ? phones : emails).add(o);
            }
        }
        if (phones.size() == 0 && emails.size() == 0) {
            return null;
        }
        JsonObject o = new JsonObject();
        o.add("phones", phones);
        o.add("emails", emails);
        return o;
    }

    // ---- history ----

    private Item addItem(Account to, String type, String box, String from, String name, String body, String mid, String gid) {
        Item item = new Item(++itemIds, System.currentTimeMillis(), type, box, from, name, body, mid, gid);
        to.history.add(item);
        touch(to, item);
        return item;
    }

    private static void touch(Account a, Item item) {
        a.historyStamp = Math.max(System.currentTimeMillis(), a.historyStamp + 1);
        item.mod = a.historyStamp;
    }

    /**
     * cm=getList: the events changed after If-Modified-Since (on a first sync, pm "th", the newest
     * event of each thread), oldest change first, the part
     * "Range: records=from-to" asks for (Content-Range gives the total); with pm {"gid"} or {"rs"}
     * the 100 events of that thread at or before pm "sdt", newest first. cm=setRead: pm "id" read.
     */
    private void history(Req r, Account me, JsonObject pm) throws IOException {
        if ("setRead".equals(r.f("cm"))) {
            Set<String> ids = new HashSet<String>();
            for (JsonElement e : arr(pm, "id")) {
                ids.add(e.getAsString());
            }
            for (Item item : me.history) {
                if (ids.contains(String.valueOf(item.id))) {
                    item.status = "r";
                    item.unread = false;
                    touch(me, item);
                }
            }
            text(r, "200");
            return;
        }
        if (!"getList".equals(r.f("cm"))) {
            text(r, "400");
            return;
        }
        List<Item> list = new ArrayList<Item>();
        if (pm.has("gid") || pm.has("rs")) {
            long before = parse(utc("yyyy-MM-dd'T'HH:mm:ss"), str(pm, "sdt"));
            before = before < 0 ? Long.MAX_VALUE : before + 999;
            for (Item item : me.history) {
                boolean inThread = pm.has("gid") ? str(pm, "gid").equals(item.gid)
                        : "m".equals(item.type) && str(pm, "rs").equals(item.from);
                if (inThread && !item.deleted && item.time <= before) {
                    list.add(item);
                }
            }
            Collections.reverse(list);
            list = list.subList(0, Math.min(PAGE, list.size()));
            r.ex.getResponseHeaders().add("Content-Range", "records 0-" + list.size() + "/" + list.size());
            text(r, items(list));
            return;
        }
        String since = r.header("If-Modified-Since");
        long sinceStamp = since == null ? -1 : parse(utc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"), since);
        boolean first = pm.has("th");
        Map<String, Item> heads = new LinkedHashMap<String, Item>();
        for (Item item : me.history) {
            if (first && !item.deleted) {
                // a device's first sync ("th") gets each thread's newest event; the app asks for
                // the older ones thread by thread
                String thread = item.gid != null ? "g" + item.gid : item.type + item.from;
                if (!heads.containsKey(thread) || heads.get(thread).time <= item.time) {
                    heads.put(thread, item);
                }
            } else if (item.mod > sinceStamp && !first) {
                list.add(item);
            }
        }
        list.addAll(heads.values());
        // unchanged means no event and no thread flag changed since (the headers tell of both)
        if (since != null && list.isEmpty() && me.threadsStamp <= sinceStamp) {
            send(r.ex, 304, "text/plain", null);
            return;
        }
        Collections.sort(list, new Comparator<Item>() {
            @Override
            public int compare(Item a, Item b) {
                return a.mod < b.mod ? -1 : a.mod == b.mod ? 0 : 1;
            }
        });
        int from = 0, to = list.size();
        Matcher range = Pattern.compile("records=(\\d+)-(\\d+)").matcher(String.valueOf(r.header("Range")));
        if (range.find()) {
            from = Math.min(Integer.parseInt(range.group(1)), to);
            to = Math.max(from, Math.min(Integer.parseInt(range.group(2)), to));
        }
        r.ex.getResponseHeaders().add("Last-Modified", stamp(me.historyStamp));
        r.ex.getResponseHeaders().add("X-Threads-Last-Modified", stamp(me.threadsStamp));
        r.ex.getResponseHeaders().add("Content-Range", "records " + from + "-" + to + "/" + list.size());
        text(r, items(list.subList(from, to)));
    }

    private String items(List<Item> list) {
        JsonArray array = new JsonArray();
        for (Item item : list) {
            JsonObject o = item.gid != null && groups.containsKey(item.gid) ? group(groups.get(item.gid)) : new JsonObject();
            o.addProperty("id", item.id);
            o.addProperty("s", item.type);
            o.addProperty("rs", item.from);
            o.addProperty("sb", item.box);
            o.addProperty("sn", "on");
            o.addProperty("dn", item.name);
            o.addProperty("fs", item.starred ? 1 : 0);
            o.addProperty("fd", item.deleted ? 1 : 0);
            o.addProperty("new", item.unread ? 1 : 0);
            o.addProperty("sdt", format(utc("yyyy-MM-dd'T'HH:mm:ss"), item.time));
            o.addProperty("mb", item.body);
            o.addProperty("ms", item.status);
            o.addProperty("mid", item.mid);
            if ("c".equals(item.type)) {
                o.addProperty("cd", item.duration);
            }
            if (item.gid != null) {
                o.addProperty("gid", item.gid);
            }
            array.add(o);
        }
        return array.toString();
    }

    /** cm=getMessageInfo, pm "mid" and "rs": when the user's message was sent, delivered and read. */
    private static String messageInfo(Account me, JsonObject pm) {
        for (Item item : me.history) {
            if ("m".equals(item.type) && str(pm, "mid").equals(item.mid) && str(pm, "rs").equals(item.from)) {
                SimpleDateFormat format = utc("yyyy-MM-dd'T'HH:mm:ss");
                JsonObject o = new JsonObject();
                o.addProperty("st", format(format, item.time));
                if (item.delivered > 0) {
                    o.addProperty("cf", format(format, item.delivered));
                }
                if (item.read > 0) {
                    o.addProperty("rd", format(format, item.read));
                }
                return o.toString();
            }
        }
        return "404";
    }

    /**
     * The SIP server's part, m the request from me: MESSAGE "to" a login with the body the app
     * sends, a message "~[ID:mid]text" kept in both users' history, or the receiver's receipt for
     * one, "~[CONF:mid]" (delivered) or "~[READ:mid]"; INVITE "to" a login, a call kept in both
     * histories under the call's key; BYE: the call's duration. Answers the SIP status: 200, 480
     * when "to" has no account, 481 for no such call.
     */
    private String sip(Account me, String method, String to, String body, String key) {
        if ("BYE".equals(method)) {
            Item[] call = calls.remove(key);
            if (call == null) {
                return "481";
            }
            for (Item item : call) {
                item.duration = (System.currentTimeMillis() - item.time) / 1000;
            }
            touch(me, call[0]);
            if (accounts.containsKey(call[0].from)) {
                touch(accounts.get(call[0].from), call[1]);
            }
            return "200";
        }
        Account other = accounts.get(to);
        if (other == null || !other.active) {
            return "480";
        }
        if ("INVITE".equals(method)) {
            calls.put(key, new Item[]{addItem(me, "c", "out", to, to, "", null, null),
                    addItem(other, "c", "in", me.login, me.login, "", null, null)});
            return "200";
        }
        Matcher m = Pattern.compile("(?:~\\[(ID|CONF|READ):(\\w+)\\])?(.*)", Pattern.DOTALL).matcher(String.valueOf(body));
        m.matches();
        if (m.group(1) == null || "ID".equals(m.group(1))) {
            addItem(me, "m", "out", to, to, m.group(3), m.group(2), null);
            addItem(other, "m", "in", me.login, me.login, m.group(3), m.group(2), null);
            return "200";
        }
        boolean read = "READ".equals(m.group(1));
        for (Account a : new Account[]{me, other}) {
            for (Item item : a.history) {
                boolean copy = a == me ? "in".equals(item.box) && to.equals(item.from) : "out".equals(item.box) && me.login.equals(item.from);
                if (copy && "m".equals(item.type) && m.group(2).equals(item.mid)) {
                    long now = System.currentTimeMillis();
                    item.delivered = item.delivered == 0 ? now : item.delivered;
                    item.read = read && item.read == 0 ? now : item.read;
                    item.status = item.read > 0 ? "r" : "d";
                    item.unread &= item.read == 0;
                    touch(a, item);
                }
            }
        }
        return "200";
    }

    /** POST: flags of events ("d" deleted, "s"/"us" starred) and threads ("a"/"ua" archived); GET: threads. */
    private String flags(Req r, Account me) {
        if ("GET".equals(r.method)) {
            JsonArray threads = new JsonArray();
            for (Map.Entry<String, Integer> e : me.archived.entrySet()) {
                JsonObject o = new JsonObject();
                o.addProperty(e.getKey().substring(0, 3), e.getKey().substring(4));
                o.addProperty("fa", e.getValue());
                threads.add(o);
            }
            return threads.toString();
        }
        JsonObject flags = obj(r.text());
        for (String key : new String[]{"d", "s", "us"}) {
            Set<String> ids = new HashSet<String>();
            for (JsonElement e : arr(obj(str(flags, key)), "ids")) {
                ids.add(e.getAsString());
            }
            for (Item item : me.history) {
                if (ids.contains(String.valueOf(item.id))) {
                    item.deleted |= "d".equals(key);
                    item.starred = "d".equals(key) ? item.starred : "s".equals(key);
                    touch(me, item);
                }
            }
        }
        for (String key : new String[]{"a", "ua"}) {
            JsonObject threads = obj(str(flags, key));
            for (String kind : new String[]{"thl", "thg"}) {
                for (JsonElement e : arr(threads, kind)) {
                    me.archived.put(kind + "|" + e.getAsString(), "a".equals(key) ? 1 : 0);
                    me.threadsStamp = Math.max(System.currentTimeMillis(), me.threadsStamp + 1);
                }
            }
        }
        return "200";
    }

    // ---- groups ----

    /** gm = the method, pm its JSON; answers {"mid":..} for what members are told, or a code. */
    private String groupChat(Account me, String method, JsonObject pm) {
        String name = str(pm, "dn");
        if ("addGroup".equals(method)) {
            Group g = new Group(++groupIds, me.login, str(pm, "gs"), System.currentTimeMillis());
            g.members.put(me.login, new Member(name, true, "JOINED"));
            for (JsonElement e : arr(pm, "gm")) {
                String login = str(e.getAsJsonObject(), "l");
                if (!g.members.containsKey(login)) {
                    g.members.put(login, new Member(str(e.getAsJsonObject(), "dn"), false, "WAITING"));
                }
            }
            groups.put(String.valueOf(g.id), g);
            JsonObject subject = new JsonObject();
            subject.addProperty("gs", g.subject);
            JsonObject o = mid(post(g, me, name, "NG", null, subject.toString()));
            o.addProperty("id", g.id);
            return o.toString();
        }
        Group g = groups.get(str(pm, "id"));
        Member self = g == null ? null : g.members.get(me.login);
        if (self == null) {
            return g == null ? "404" : "403";
        }
        List<String> logins = new ArrayList<String>();
        for (JsonElement e : arr(pm, "gm")) {
            logins.add(e.isJsonObject() ? str(e.getAsJsonObject(), "l") : e.getAsString());
        }
        if (Arrays.asList("addMember", "delMember", "addAdmin", "delAdmin").contains(method) && !self.admin) {
            return "403";
        }
        if ("getGroup".equals(method)) {
            return group(g).toString();
        } else if ("sendMessage".equals(method)) {
            return mid(post(g, me, name, "MG", null, str(pm, "mb"))).toString();
        } else if ("confMessage".equals(method) || "readMessage".equals(method)) {
            return receipt(g, me, toInt(str(pm, "mid")), "readMessage".equals(method));
        } else if ("getMessageInfo".equals(method)) {
            JsonArray info = new JsonArray();
            Map<String, long[]> receipts = g.receipts.get(toInt(str(pm, "mid")));
            for (Map.Entry<String, long[]> e : receipts == null ? new HashMap<String, long[]>().entrySet() : receipts.entrySet()) {
                JsonObject o = new JsonObject();
                o.addProperty("l", e.getKey());
                if (e.getValue()[0] > 0) {
                    o.addProperty("cf", format(utc("yyyy-MM-dd'T'HH:mm:ss"), e.getValue()[0]));
                }
                if (e.getValue()[1] > 0) {
                    o.addProperty("rd", format(utc("yyyy-MM-dd'T'HH:mm:ss"), e.getValue()[1]));
                }
                info.add(o);
            }
            return info.toString();
        } else if ("joinGroup".equals(method)) {
            self.status = "JOINED";
            return mid(post(g, me, name, "JG", null, "")).toString();
        } else if ("leaveGroup".equals(method)) {
            int mid = post(g, me, name, "LG", null, "");
            g.members.remove(me.login);
            return mid(mid).toString();
        } else if ("setGroupSubject".equals(method)) {
            String old = g.subject;
            g.subject = str(pm, "gs");
            return mid(post(g, me, name, "EG", null, change("gs", old, g.subject).toString())).toString();
        } else if ("delAvatar".equals(method)) {
            files.remove("/avatar/gc/" + g.id);
            files.remove("/avatar/gc/thumbnail/" + g.id);
            JsonObject change = change("at", local(g.avatarTime), "");
            change.add("ae", change("ae", "1", "0").get("ae"));
            g.avatarTime = 0;
            return mid(post(g, me, name, "EG", null, change.toString())).toString();
        } else if ("addMember".equals(method)) {
            StringBuilder added = new StringBuilder();
            for (JsonElement e : arr(pm, "gm")) {
                String login = str(e.getAsJsonObject(), "l");
                if (!g.members.containsKey(login)) {
                    g.members.put(login, new Member(str(e.getAsJsonObject(), "dn"), false, "WAITING"));
                    added.append(added.length() > 0 ? "," : "").append('\'').append(login).append('\'');
                }
            }
            return mid(post(g, me, name, "NM", added.toString(), "")).toString();
        } else if ("delMember".equals(method)) {
            int mid = 0;
            for (String login : logins) {
                if (g.members.containsKey(login)) {
                    mid = post(g, me, name, "DM", "'" + login + "'", "");
                    g.members.remove(login);
                }
            }
            return mid == 0 ? "404" : mid(mid).toString();
        } else if ("addAdmin".equals(method) || "delAdmin".equals(method)) {
            JsonArray changed = new JsonArray();
            for (String login : logins) {
                Member m = g.members.get(login);
                if (m != null) {
                    JsonObject o = change("a", m.admin, "addAdmin".equals(method));
                    o.addProperty("l", login);
                    changed.add(o);
                    m.admin = "addAdmin".equals(method);
                }
            }
            JsonObject change = new JsonObject();
            change.add("gm", changed);
            return mid(post(g, me, name, "EG", null, change.toString())).toString();
        }
        return "400";
    }

    /**
     * Tells every member (the sender too, as sent) a group message; answers its id, unique across
     * groups, as the app finds a group message by its id alone.
     */
    private int post(Group g, Account from, String name, String code, String members, String text) {
        int mid = ++groupMessageIds;
        String body = "~[GC M:'" + code + "' GID:" + g.id + " MID:" + mid
                + (members == null ? "" : " MB:[" + members + "]") + "]" + text;
        Map<String, long[]> receipts = new LinkedHashMap<String, long[]>();
        for (String login : g.members.keySet()) {
            Account to = accounts.get(login);
            boolean own = to == from;
            if (to == null || (!own && "MG".equals(code) && (to.blocked.contains(from.login) || to.blocked.contains(from.phone)))) {
                continue;
            }
            addItem(to, "g", own ? "out" : "in", from.login, name, body, String.valueOf(mid), String.valueOf(g.id));
            if (!own) {
                receipts.put(login, new long[2]);
            }
        }
        g.senders.put(mid, from.login);
        g.receipts.put(mid, receipts);
        return mid;
    }

    /** Marks a message delivered to (or read by) me; the sender's copy follows once all have. */
    private String receipt(Group g, Account me, int mid, boolean read) {
        long[] times = g.receipts.containsKey(mid) ? g.receipts.get(mid).get(me.login) : null;
        if (times == null) {
            return "404";
        }
        times[0] = times[0] == 0 ? System.currentTimeMillis() : times[0];
        times[1] = read && times[1] == 0 ? System.currentTimeMillis() : times[1];
        setStatus(me, g, mid, "in", read ? "r" : "d");
        boolean delivered = true, seen = true;
        for (long[] t : g.receipts.get(mid).values()) {
            delivered &= t[0] > 0;
            seen &= t[1] > 0;
        }
        Account sender = accounts.get(g.senders.get(mid));
        if (sender != null && delivered) {
            setStatus(sender, g, mid, "out", seen ? "r" : "d");
        }
        return "200";
    }

    private static void setStatus(Account a, Group g, int mid, String box, String status) {
        for (Item item : a.history) {
            if (String.valueOf(g.id).equals(item.gid) && String.valueOf(mid).equals(item.mid)
                    && box.equals(item.box) && !status.equals(item.status)) {
                item.status = status;
                item.unread &= !"r".equals(status);
                touch(a, item);
            }
        }
    }

    private JsonObject group(Group g) {
        JsonObject o = new JsonObject();
        o.addProperty("id", g.id);
        o.addProperty("gs", g.subject);
        o.addProperty("go", g.owner);
        o.addProperty("ts", format(utc("yyyy-MM-dd'T'HH:mm:ss"), g.created));
        o.addProperty("at", local(g.avatarTime));
        o.addProperty("ae", g.avatarTime > 0 ? 1 : 0);
        o.addProperty("vt", g.videoTime > 0 ? local(g.videoTime) : "-1");
        JsonArray members = new JsonArray();
        for (Map.Entry<String, Member> e : g.members.entrySet()) {
            JsonObject m = new JsonObject();
            m.addProperty("l", e.getKey());
            m.addProperty("dn", e.getValue().name);
            m.addProperty("a", e.getValue().admin);
            m.addProperty("s", e.getValue().status);
            members.add(m);
        }
        o.add("gm", members);
        o.add("gg", new JsonArray());
        return o;
    }

    /** /groupchat/id/conference/invite: POST calls members in, PATCH/PUT hangs up pids; .../status. */
    private String conference(Req r, Account me, Group g) {
        if (g == null || !g.members.containsKey(me.login)) {
            return g == null ? "404" : "403";
        }
        if (r.path.endsWith("/invite") && "POST".equals(r.method)) {
            for (JsonElement e : arr(obj(r.text()), "gm")) {
                String login = str(e.getAsJsonObject(), "l");
                if (g.members.containsKey(login)) {
                    g.conference.put(login, new String[]{"100", "p" + (++processIds)});
                }
            }
        } else if (r.path.endsWith("/invite")) {
            Set<String> pids = new HashSet<String>();
            for (JsonElement e : array(r.text())) {
                pids.add(str(e.getAsJsonObject(), "pid"));
            }
            for (String[] call : g.conference.values()) {
                call[0] = pids.contains(call[1]) ? "400" : call[0];
            }
        }
        JsonArray members = new JsonArray();
        for (Map.Entry<String, String[]> e : g.conference.entrySet()) {
            JsonObject m = new JsonObject();
            m.addProperty("l", e.getKey());
            m.addProperty("status", toInt(e.getValue()[0]));
            m.addProperty("pid", e.getValue()[1]);
            m.addProperty("media", "audio");
            members.add(m);
        }
        JsonObject o = new JsonObject();
        o.add("gm", members);
        o.add("gg", new JsonArray());
        return o.toString();
    }

    // ---- presence, attachments, avatars ----

    private String presence(Account me, String method, JsonObject pm) {
        if ("setLastActive".equals(method)) {
            me.lastActive = System.currentTimeMillis();
        } else if ("setStatus".equals(method)) {
            me.presence = str(pm, "s");
        } else if ("setTextStatus".equals(method)) {
            me.profile.put("ts", str(pm, "ts"));
        } else if ("setSettings".equals(method)) {
            me.privacy = pm.toString();
        } else if ("getSettings".equals(method)) {
            return me.privacy;
        } else if ("getLastActive".equals(method)) {
            Account a = accounts.get(str(pm, "l"));
            return a == null ? "404" : status(a).toString();
        } else if ("getBuddyStatus".equals(method)) {
            JsonArray list = new JsonArray();
            Set<String> buddies = new LinkedHashSet<String>(me.matched.values());
            buddies.add(me.login);
            for (String login : buddies) {
                if (accounts.containsKey(login)) {
                    list.add(status(accounts.get(login)));
                }
            }
            return list.toString();
        } else {
            return "400";
        }
        return "200";
    }

    private JsonObject status(Account a) {
        SimpleDateFormat format = utc("yyyy-MM-dd HH:mm:ss");
        JsonObject o = new JsonObject();
        o.addProperty("l", a.login);
        o.addProperty("s", a.presence);
        if (a.lastActive > 0) {
            o.addProperty("la", format(format, a.lastActive));
        }
        if (a.profile.containsKey("ts")) {
            o.addProperty("ts", a.profile.get("ts"));
        }
        if (a.avatarTime > 0) {
            o.addProperty("ac", format(format, a.avatarTime));
        }
        return o;
    }

    /**
     * POST /attachment-chunk (receivers "r", "thumbnail") answers a new id; POST
     * /attachment-chunk/id starts the resumable upload of its file, PUT sends its chunks
     * (Content-Range), 308 until the last; PUT /attachment/id adds receivers; GET
     * /attachment[/thumbnail]/id gives the file to its owner and receivers.
     */
    private void attachment(Req r, Account me, String p) throws IOException {
        String[] parts = p.split("/");
        String id = parts[parts.length - 1];
        Attachment a = attachments.get(id);
        if ("/attachment-chunk".equals(p)) {
            id = String.valueOf(++attachmentIds);
            attachments.put(id, new Attachment(me.login, r.f("r") == null ? "" : r.f("r")));
            if (r.files.containsKey("thumbnail")) {
                files.put("/attachment/thumbnail/" + id, r.files.get("thumbnail"));
            }
            text(r, id);
        } else if (a == null || !(a.owner.equals(me.login) || ("GET".equals(r.method) && a.receivers.contains(me.login)))) {
            send(r.ex, 404, "text/plain", new byte[0]);
        } else if ("GET".equals(r.method)) {
            file(r, p);
        } else if (p.startsWith("/attachment/")) {
            a.receivers.addAll(Arrays.asList(String.valueOf(r.f("r")).split(";")));
            text(r, "200");
        } else {
            a.data.reset();
            a.upload = Long.toString(Math.abs(random.nextLong()), 36);
            r.ex.getResponseHeaders().add("Location", baseUrl + p + "?upload_id=" + a.upload);
            text(r, "");
        }
    }

    /** One chunk of a resumable upload: 308 with the Range received until the whole file is in. */
    private void chunk(Req r, Attachment a, String id) throws IOException {
        Matcher range = Pattern.compile("bytes (\\d+)-\\d+/(\\d+)").matcher(String.valueOf(r.header("Content-Range")));
        boolean matched = range.matches();
        if (matched && Long.parseLong(range.group(1)) == a.data.size()) {
            a.data.write(r.body);
        }
        if (matched && a.data.size() >= Long.parseLong(range.group(2))) {
            files.put("/attachment/" + id, a.data.toByteArray());
            a.upload = null;
            text(r, id);
            return;
        }
        if (a.data.size() > 0) {
            r.ex.getResponseHeaders().add("Range", "bytes=0-" + (a.data.size() - 1));
        }
        send(r.ex, 308, "text/plain", null);
    }

    /**
     * GET /avatar/[thumbnail/|video/|video/thumbnail/]login and /avatar/gc/[...]id give the file;
     * POST /avatar sets the user's avatar, DELETE removes it (both answer the time, UTC); POST
     * /avatar/gc and /avatar/gc/video set a group's, telling its members.
     */
    private void avatar(Req r, Account me, String p) throws IOException {
        if ("GET".equals(r.method)) {
            file(r, p);
            return;
        }
        long now = System.currentTimeMillis() / 1000 * 1000;
        if ("/avatar".equals(p)) {
            if ("DELETE".equals(r.method) || !r.files.containsKey("datafile")) {
                files.remove(p + "/" + me.login);
                files.remove(p + "/thumbnail/" + me.login);
            } else {
                files.put(p + "/" + me.login, r.files.get("datafile"));
                files.put(p + "/thumbnail/" + me.login, r.files.get("datafile"));
            }
            me.avatarTime = now;
            text(r, format(utc("yyyy-MM-dd'T'HH:mm:ss"), now));
            return;
        }
        JsonObject form = obj(r.f("form"));
        Group g = groups.get(str(form, "id"));
        if (g == null || !g.members.containsKey(me.login) || !r.files.containsKey("datafile")) {
            text(r, g == null ? "404" : "403");
            return;
        }
        boolean video = p.endsWith("/video");
        files.put(p + "/" + g.id, r.files.get("datafile"));
        files.put(p + "/thumbnail/" + g.id, r.files.containsKey("thumbnail") ? r.files.get("thumbnail") : r.files.get("datafile"));
        String time = video ? "vt" : "at";
        JsonObject change = change(time, video ? (g.videoTime > 0 ? local(g.videoTime) : "-1") : local(g.avatarTime), local(now));
        change.add(video ? "ve" : "ae", change("x", (video ? g.videoTime : g.avatarTime) > 0 ? "1" : "0", "1").get("x"));
        if (video) {
            g.videoTime = now;
        } else {
            g.avatarTime = now;
        }
        JsonObject o = mid(post(g, me, str(form, "dn"), "EG", null, change.toString()));
        o.addProperty(time, local(now));
        text(r, o.toString());
    }

    // ---- helpers ----

    private static JsonObject mid(int mid) {
        JsonObject o = new JsonObject();
        o.addProperty("mid", mid);
        return o;
    }

    private static JsonObject change(String key, Object old, Object now) {
        JsonObject values = new JsonObject();
        values.add("old", new Gson().toJsonTree(old));
        values.add("new", new Gson().toJsonTree(now));
        JsonObject o = new JsonObject();
        o.add(key, values);
        return o;
    }

    private void file(Req r, String key) throws IOException {
        byte[] data = files.get(key);
        send(r.ex, data == null ? 404 : 200, "application/octet-stream", data == null ? new byte[0] : data);
    }

    private static void text(Req r, String body) throws IOException {
        send(r.ex, 200, "text/plain; charset=utf-8", body.getBytes(UTF8));
    }

    private static void challenge(Req r) throws IOException {
        r.ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"provider\"");
        send(r.ex, 401, "text/plain", new byte[0]);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static JsonObject obj(String text) {
        try {
            JsonElement e = JsonParser.parseString(text == null ? "" : text);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static JsonArray array(String text) {
        try {
            JsonElement e = JsonParser.parseString(text == null ? "" : text);
            return e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
        } catch (RuntimeException e) {
            return new JsonArray();
        }
    }

    private static JsonArray arr(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static int toInt(String text) {
        try {
            return Integer.parseInt(text == null ? "" : text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String digits(String number) {
        return number == null ? "" : number.replaceAll("\\D", "");
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = toInt(i < x.length ? x[i] : "0") - toInt(i < y.length ? y[i] : "0");
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** Group avatar and video times, in the local time the app parses them in. */
    private static String local(long time) {
        return time > 0 ? format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US), time) : "";
    }

    private static String format(SimpleDateFormat format, long time) {
        return format.format(new Date(time));
    }

    private static long parse(SimpleDateFormat format, String text) {
        try {
            return format.parse(text).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    private static String stamp(long time) {
        return format(utc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"), time);
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(UTF8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
