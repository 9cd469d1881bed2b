/*
 * Stand-in for the app's content server, which cannot be had here. A small HTTP server (JDK
 * com.sun.net.httpserver and Gson) doing the API the app expects (shared notes server-api.md).
 * The catalogue is read at start from the JSON files and the files/ folder of its data folder;
 * users, tokens, purchases, vouchers and push tokens are kept in memory.
 */
package com.zaltafen.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves one profile under /api/profiles/{id}/{any locale}, its account under .../account, and
 * the other endpoints under /api, /cdn/resize and /files. In the data a string starting with "/"
 * is a path on this server; it is sent as an absolute URL built from the request's Host header.
 */
public class ContentServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String JSON = "application/json; charset=utf-8";
    private static final String[] COVER_KEYS = {"id", "category_id", "title", "published_at",
            "version", "price", "currency", "google_product_id", "amazon_sku",
            "single_purchase_required", "preview"};
    private static final String[] USER_LINKS = {"login", "/api/users/login",
            "logout", "/api/users/logout", "register", "/api/users/register",
            "push_tokens", "/api/push_tokens", "google_purchase", "/api/purchases/google",
            "google_subscription", "/api/subscriptions/google", "google_restore", "/api/restore/google",
            "amazon_purchase", "/api/purchases/amazon", "amazon_subscription", "/api/subscriptions/amazon",
            "amazon_restore", "/api/restore/amazon"};
    private static final Map<String, String> FILE_TYPES = Map.of("png", "image/png", "jpg", "image/jpeg",
            "mp3", "audio/mpeg", "mp4", "video/mp4", "zip", "application/zip", "html", "text/html; charset=utf-8");

    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final SecureRandom mRandom = new SecureRandom();
    private final String mSecret = newToken();
    private final HttpServer mServer;
    private final File mFilesDir;
    private final JsonObject mCatalogue;
    private final List<JsonObject> mEditions = new ArrayList<>();
    private final List<User> mUsers = new ArrayList<>();
    private final Map<String, User> mTokens = new HashMap<>();
    private final Map<String, JsonObject> mVouchers = new HashMap<>();
    private final Set<String> mUsedVouchers = new HashSet<>();
    private long mNextId = 1;
    private volatile CountDownLatch mFilesGate = new CountDownLatch(0);
    private final List<String> mAnswered = Collections.synchronizedList(new ArrayList<>());

    private ContentServer(int port, File dataDir) throws IOException {
        mFilesDir = new File(dataDir, "files").getCanonicalFile();
        mCatalogue = read(new File(dataDir, "catalogue.json")).getAsJsonObject();
        for (JsonElement edition : read(new File(dataDir, "editions.json")).getAsJsonArray()) {
            mEditions.add(edition.getAsJsonObject());
        }
        // Newest first.
        mEditions.sort(Comparator.comparing(
                (JsonObject edition) -> edition.get("published_at").getAsString()).reversed());
        for (JsonElement element : mCatalogue.getAsJsonArray("users")) {
            JsonObject data = element.getAsJsonObject();
            User user = newUser(new JsonObject());
            user.mEmail = data.get("email").getAsString();
            user.mPassword = data.get("password").getAsString();
            user.mAnonymous = false;
            for (JsonElement id : data.getAsJsonArray("edition_ids")) {
                user.mEditionIds.add(id.getAsLong());
            }
        }
        for (JsonElement element : mCatalogue.getAsJsonArray("vouchers")) {
            mVouchers.put(element.getAsJsonObject().get("code").getAsString(), element.getAsJsonObject());
        }
        mServer = HttpServer.create(new InetSocketAddress(port), 0);
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
    }

    /**
     * Starts a server on the port (0 takes a free one) serving the data folder.
     */
    public static ContentServer start(int port, File dataDir) throws IOException {
        ContentServer server = new ContentServer(port, dataDir);
        server.mServer.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        ContentServer server = start(Integer.getInteger("port", 8765),
                new File(System.getProperty("data", "stubs/server/data")));
        System.out.println("Content server stand-in: " + server.getBaseUrl().replaceAll("/en$", "/%locale%"));
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://localhost:" + getPort() + "/api/profiles/" + profileId() + "/en";
    }

    /**
     * Holds back every file download until releaseFiles(), so a test can see a download running.
     */
    public void holdFiles() {
        mFilesGate = new CountDownLatch(1);
    }

    public void releaseFiles() {
        mFilesGate.countDown();
    }

    /**
     * The requests answered so far, each as "GET /path status".
     */
    public List<String> answered() {
        return new ArrayList<>(mAnswered);
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Call call = new Call(exchange);
            if (call.mMethod.equals("GET") && call.mPath.startsWith("/files/")) {
                mFilesGate.await();
                reply = file(call.mPath.substring("/files/".length()));
            } else {
                synchronized (this) {
                    reply = route(call);
                }
            }
        } catch (HttpError error) {
            reply = errors(error.mStatus, error.mErrors);
        } catch (Exception exception) {
            exception.printStackTrace();
            reply = errors(500, Collections.singletonList(String.valueOf(exception)));
        }
        send(exchange, reply);
    }

    private Reply route(Call call) throws IOException {
        boolean get = call.mMethod.equals("GET");
        boolean post = call.mMethod.equals("POST");
        Matcher m = Pattern.compile("/api/profiles/(\\d+)/[^/]+(/account)?/?").matcher(call.mPath);
        if (m.matches()) {
            if (Long.parseLong(m.group(1)) != profileId()) {
                throw new HttpError(404, "Unknown profile");
            }
            if (m.group(2) == null && get) {
                return tagged(profile(call));
            } else if (m.group(2) != null && post) {
                User user = newUser(call.json());
                return json(201, userJson(user, newSession(user), call));
            } else if (m.group(2) != null && get) {
                return json(200, userJson(call.user(), call.mToken, call));
            }
        } else if (get && call.mPath.equals("/api/editions")) {
            return tagged(covers(call, mEditions, "/api/editions"));
        } else if (get && (m = match("/api/categories/(\\d+)/editions", call)) != null) {
            long categoryId = Long.parseLong(m.group(1));
            if (find(mCatalogue.getAsJsonArray("categories"), categoryId) == null) {
                throw new HttpError(404, "Unknown category");
            }
            return tagged(covers(call, inCategory(categoryId), "/api/categories/" + categoryId + "/editions"));
        } else if (get && (m = match("/api/editions/(\\d+)", call)) != null) {
            return json(200, cover(edition(m.group(1)), mTokens.get(call.mToken), call));
        } else if (get && (m = match("/api/editions/(\\d+)/request", call)) != null) {
            return tagged(editionRequest(call, edition(m.group(1))));
        } else if (get && (m = match("/api/editions/(\\d+)/preview.json", call)) != null) {
            return json(200, editionJson(call, edition(m.group(1)), true));
        } else if (get && (m = match("/api/editions/(\\d+)/full/(\\w+).json", call)) != null) {
            JsonObject edition = edition(m.group(1));
            if (!m.group(2).equals(key(edition))) {
                throw new HttpError(404, "Unknown edition file");
            }
            return json(200, editionJson(call, edition, false));
        } else if (post && call.mPath.equals("/api/users/login")) {
            return login(call);
        } else if (post && call.mPath.equals("/api/users/register")) {
            return register(call);
        } else if (post && call.mPath.equals("/api/users/logout")) {
            mTokens.remove(call.mToken);
            User user = newUser(call.json());
            return json(200, userJson(user, newSession(user), call));
        } else if (post && call.mPath.equals("/api/vouchers")) {
            return voucher(call);
        } else if (post && call.mPath.equals("/api/search")) {
            return json(200, search(call));
        } else if (post && call.mPath.equals("/api/push_tokens")) {
            User user = call.user();
            String token = string(call.json(), "token");
            if (token.isEmpty()) {
                throw new HttpError(422, "Token can't be blank");
            }
            user.mPushTokens.add(token);
            return json(201, new JsonObject());
        } else if (post && (m = match("/api/(purchases|subscriptions|restore)/(google|amazon)", call)) != null) {
            return purchase(call, m.group(1), m.group(2));
        } else if (get && (m = match("/api/subscriptions/(\\d+)", call)) != null) {
            return json(200, subscriptionJson(subscription(call.user(), m.group(1)), call));
        } else if (post && (m = match("/api/subscriptions/(\\d+)/cancel", call)) != null) {
            subscription(call.user(), m.group(1)).mCancelled = true;
            return json(200, new JsonObject());
        } else if (get && call.mPath.equals("/cdn/resize")) {
            return resize(call);
        }
        throw new HttpError(404, "Not found");
    }

    private JsonObject profile(Call call) {
        JsonObject profile = mCatalogue.getAsJsonObject("profile").deepCopy();
        profile.addProperty("cdn", call.url("/cdn/resize"));
        profile.add("_links", links(call, "icon", "/files/icon.png", "editions", "/api/editions?page=1",
                "vouchers", "/api/vouchers", "push_tokens", "/api/push_tokens", "search", "/api/search"));
        JsonArray categories = new JsonArray();
        for (JsonElement element : mCatalogue.getAsJsonArray("categories")) {
            JsonObject category = element.getAsJsonObject().deepCopy();
            String list = "/api/categories/" + id(category) + "/editions?page=";
            JsonObject links = links(call, "editions", list + 1);
            if (pageCount(inCategory(id(category))) > 1) {
                links.add("next", link(call.url(list + 2)));
            }
            category.add("_links", links);
            categories.add(category);
        }
        JsonObject embedded = new JsonObject();
        embedded.add("categories", categories);
        for (String key : new String[] {"special_interests", "subscription_types", "external_links"}) {
            embedded.add(key, absolute(mCatalogue.get(key), call.mBase));
        }
        profile.add("_embedded", embedded);
        return profile;
    }

    private JsonObject covers(Call call, List<JsonObject> editions, String list) {
        int page = intParam(call, "page", 1);
        int pages = pageCount(editions);
        int size = mCatalogue.get("page_size").getAsInt();
        if (page < 1 || page > pages) {
            throw new HttpError(404, "No such page");
        }
        // self always names page 1, so a refresh of the list starts again at its beginning.
        JsonObject links = links(call, "self", list + "?page=1");
        if (page < pages) {
            links.add("next", link(call.url(list + "?page=" + (page + 1))));
        }
        User user = mTokens.get(call.mToken);
        JsonArray covers = new JsonArray();
        for (JsonObject edition : editions.subList((page - 1) * size, Math.min(page * size, editions.size()))) {
            covers.add(cover(edition, user, call));
        }
        return container(page, pages, links, covers);
    }

    private JsonObject container(int page, int pages, JsonObject links, JsonArray covers) {
        JsonObject container = new JsonObject();
        container.addProperty("current_page", page);
        container.addProperty("total_pages", pages);
        container.add("_links", links);
        JsonObject embedded = new JsonObject();
        embedded.add("editions", covers);
        container.add("_embedded", embedded);
        return container;
    }

    private JsonObject cover(JsonObject edition, User user, Call call) {
        JsonObject cover = new JsonObject();
        for (String key : COVER_KEYS) {
            if (edition.has(key)) {
                cover.add(key, edition.get(key));
            }
        }
        String image = call.url("/files/covers/" + id(edition) + ".png");
        String self = call.url("/api/editions/" + id(edition));
        cover.addProperty("filesize", fileSize(edition));
        cover.addProperty("is_purchased", entitled(user, edition));
        JsonObject links = new JsonObject();
        links.add("cover", link(image));
        links.add("self", link(self));
        links.add("database_url", link(self + "/request"));
        cover.add("_links", links);
        return cover;
    }

    private JsonObject editionRequest(Call call, JsonObject edition) {
        String path = "/api/editions/" + id(edition) + (entitled(call.user(), edition)
                ? "/full/" + key(edition) + ".json" : "/preview.json");
        JsonObject response = new JsonObject();
        // The version is part of the body so that the ETag changes with it.
        response.add("version", edition.get("version"));
        response.add("_links", links(call, "edition_json", path));
        return response;
    }

    private JsonObject editionJson(Call call, JsonObject edition, boolean preview) {
        List<JsonObject> pages = objects(edition.getAsJsonArray("pages"));
        int count = !preview ? pages.size()
                : Math.min(pages.size(), edition.has("preview_pages") ? edition.get("preview_pages").getAsInt() : 2);
        JsonArray list = new JsonArray();
        for (int i = 0; i < count; i++) {
            JsonObject source = pages.get(i);
            JsonObject page = new JsonObject();
            page.add("id", source.get("id"));
            page.addProperty("position", i + 1);
            page.addProperty("image", call.url("/files/pages/" + id(source) + ".png"));
            page.add("width", source.get("width"));
            page.add("height", source.get("height"));
            page.add("widgets", absolute(widgets(source), call.mBase));
            list.add(page);
        }
        JsonObject json = new JsonObject();
        json.add("name", edition.get("title"));
        json.addProperty("number_of_pages", pages.size());
        json.addProperty("preview", preview);
        json.add("pages", list);
        return json;
    }

    private JsonObject search(Call call) {
        String query = string(call.json(), "query").toLowerCase(Locale.ROOT);
        if (query.isEmpty()) {
            throw new HttpError(422, "Query can't be blank");
        }
        JsonArray covers = new JsonArray();
        for (JsonObject edition : mEditions) {
            JsonArray results = new JsonArray();
            List<JsonObject> pages = objects(edition.getAsJsonArray("pages"));
            for (int i = 0; i < pages.size(); i++) {
                for (JsonObject widget : objects(widgets(pages.get(i)))) {
                    String text = widget.get("content").getAsString()
                            .replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
                    if (widget.get("type").getAsString().equals("text")
                            && text.toLowerCase(Locale.ROOT).contains(query)) {
                        JsonObject result = new JsonObject();
                        result.add("widget_id", widget.get("id"));
                        result.add("page_id", pages.get(i).get("id"));
                        result.addProperty("page_position", i + 1);
                        result.addProperty("content", text);
                        results.add(result);
                    }
                }
            }
            if (results.size() > 0) {
                JsonObject cover = cover(edition, mTokens.get(call.mToken), call);
                cover.add("search_results", results);
                covers.add(cover);
            }
        }
        return container(1, 1, links(call, "self", "/api/search"), covers);
    }

    private Reply login(Call call) {
        JsonObject credentials = credentials(call);
        String email = string(credentials, "email");
        String password = string(credentials, "password");
        for (User user : mUsers) {
            if (!user.mAnonymous && user.mEmail.equalsIgnoreCase(email) && user.mPassword.equals(password)) {
                // What the device's anonymous user owned goes over to the account.
                User device = mTokens.get(call.mToken);
                if (device != null && device.mAnonymous) {
                    user.mEditionIds.addAll(device.mEditionIds);
                    user.mSubscriptions.addAll(device.mSubscriptions);
                    device.mEditionIds.clear();
                    device.mSubscriptions.clear();
                }
                return json(200, userJson(user, newSession(user), call));
            }
        }
        throw new HttpError(401, "Invalid email or password");
    }

    /**
     * The device's anonymous user becomes the registered one, keeping what it owns and its token.
     */
    private Reply register(Call call) {
        JsonObject credentials = credentials(call);
        String email = string(credentials, "email");
        String password = string(credentials, "password");
        List<String> errors = new ArrayList<>();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            errors.add("Email is invalid");
        }
        for (User user : mUsers) {
            if (!user.mAnonymous && user.mEmail.equalsIgnoreCase(email)) {
                errors.add("Email has already been taken");
            }
        }
        if (password.isEmpty()) {
            errors.add("Password can't be blank");
        }
        if (!errors.isEmpty()) {
            throw new HttpError(422, errors);
        }
        User user = mTokens.get(call.mToken);
        String token = call.mToken;
        if (user == null || !user.mAnonymous) {
            user = newUser(new JsonObject());
            token = newSession(user);
        }
        user.mEmail = email;
        user.mPassword = password;
        user.mAnonymous = false;
        return json(201, userJson(user, token, call));
    }

    private Reply voucher(Call call) {
        User user = call.user();
        String code = string(call.json(), "code");
        JsonObject voucher = mVouchers.get(code);
        if (voucher == null || mUsedVouchers.contains(code)) {
            throw new HttpError(422, "The voucher code is unknown or used");
        }
        mUsedVouchers.add(code);
        for (JsonElement id : voucher.getAsJsonArray("edition_ids")) {
            user.mEditionIds.add(id.getAsLong());
        }
        return json(200, new JsonObject());
    }

    /**
     * The receipt is opaque text in which the cover's or subscription type's product id (Google)
     * or SKU (Amazon) is looked up.
     */
    private Reply purchase(Call call, String kind, String store) {
        User user = call.user();
        String key = store.equals("google") ? "google_product_id" : "amazon_sku";
        int found = 0;
        if (!kind.equals("subscriptions")) {
            for (JsonObject edition : mEditions) {
                if (named(call.mBody, edition, key)) {
                    user.mEditionIds.add(id(edition));
                    found++;
                }
            }
        }
        if (!kind.equals("purchases")) {
            for (JsonObject type : objects(mCatalogue.getAsJsonArray("subscription_types"))) {
                if (named(call.mBody, type, key)) {
                    subscribe(user, type, store);
                    found++;
                }
            }
        }
        if (found == 0 && !kind.equals("restore")) {
            throw new HttpError(422, "The receipt names no known product");
        }
        user.mReceipts.add(call.mBody);
        return json(200, new JsonObject());
    }

    private void subscribe(User user, JsonObject type, String store) {
        Date now = new Date();
        for (Subscription subscription : user.mSubscriptions) {
            if (subscription.mTypeId == id(type) && subscription.mStore.equals(store)
                    && !subscription.mCancelled && subscription.mTo.after(now)) {
                return;
            }
        }
        Subscription subscription = new Subscription();
        subscription.mId = mNextId++;
        subscription.mTypeId = id(type);
        subscription.mStore = store;
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.set(Calendar.MILLISECOND, 0);
        subscription.mFrom = calendar.getTime();
        calendar.add("months".equals(type.get("duration_unit").getAsString()) ? Calendar.MONTH : Calendar.YEAR, 1);
        subscription.mTo = calendar.getTime();
        user.mSubscriptions.add(subscription);
    }

    private Subscription subscription(User user, String id) {
        for (Subscription subscription : user.mSubscriptions) {
            if (subscription.mId == Long.parseLong(id)) {
                return subscription;
            }
        }
        throw new HttpError(404, "Unknown subscription");
    }

    private boolean entitled(User user, JsonObject edition) {
        if (flag(edition, "free") || user != null && user.mEditionIds.contains(id(edition))) {
            return true;
        } else if (user == null || flag(edition, "single_purchase_required")) {
            return false;
        }
        for (Subscription subscription : user.mSubscriptions) {
            JsonArray categories = find(mCatalogue.getAsJsonArray("subscription_types"), subscription.mTypeId)
                    .getAsJsonArray("category_ids");
            if (subscription.mTo.after(new Date())
                    && (categories.size() == 0 || categories.contains(edition.get("category_id")))) {
                return true;
            }
        }
        return false;
    }

    private Reply resize(Call call) throws IOException {
        String url = call.mQuery.get("url");
        int width = intParam(call, "width", 0);
        int height = intParam(call, "height", 0);
        if (url == null || (width <= 0 && height <= 0)) {
            throw new HttpError(400, "url and width or height are needed");
        }
        String path = URI.create(url).getPath();
        if (path == null || !path.startsWith("/files/")) {
            throw new HttpError(404, "Not an image of this server");
        }
        BufferedImage image = ImageIO.read(localFile(path.substring("/files/".length())));
        if (image == null) {
            throw new HttpError(404, "Not an image");
        }
        // Fits the image into the box, never enlarging it.
        double scale = Math.min(width > 0 ? (double) width / image.getWidth() : 1,
                height > 0 ? (double) height / image.getHeight() : 1);
        int scaledWidth = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int scaledHeight = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage scaled = new BufferedImage(scaledWidth, scaledHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = scaled.createGraphics();
        graphics.drawImage(image, 0, 0, scaledWidth, scaledHeight, null);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, "png", out);
        return new Reply(200, "image/png", out.toByteArray(), false);
    }

    private Reply file(String relativePath) throws IOException {
        File file = localFile(relativePath);
        String name = file.getName();
        String type = FILE_TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "application/octet-stream");
        return new Reply(200, type, Files.readAllBytes(file.toPath()), false);
    }

    private File localFile(String relativePath) throws IOException {
        File file = new File(mFilesDir, relativePath).getCanonicalFile();
        if (!file.toPath().startsWith(mFilesDir.toPath()) || !file.isFile()) {
            throw new HttpError(404, "No such file");
        }
        return file;
    }

    private long fileSize(JsonObject edition) {
        long size = 0;
        for (JsonObject page : objects(edition.getAsJsonArray("pages"))) {
            size += new File(mFilesDir, "pages/" + id(page) + ".png").length();
            for (JsonObject widget : objects(widgets(page))) {
                String content = widget.get("content").getAsString();
                if (content.startsWith("/files/")) {
                    size += new File(mFilesDir, content.substring("/files/".length())).length();
                }
            }
        }
        return size;
    }

    private JsonObject userJson(User user, String token, Call call) {
        JsonObject json = new JsonObject();
        json.addProperty("email", user.mEmail);
        json.addProperty("auth_token", token);
        json.addProperty("public_id", String.format(Locale.ROOT, "u-%06d", user.mId));
        json.addProperty("anonymous", user.mAnonymous);
        json.add("_links", links(call, USER_LINKS));
        JsonObject embedded = new JsonObject();
        JsonArray devices = new JsonArray();
        user.mDevices.forEach(devices::add);
        embedded.add("devices", devices);
        for (String store : new String[] {"google", "amazon"}) {
            JsonArray subscriptions = new JsonArray();
            for (Subscription subscription : user.mSubscriptions) {
                if (subscription.mStore.equals(store)) {
                    subscriptions.add(subscriptionJson(subscription, call));
                }
            }
            embedded.add(store + "_subscriptions", subscriptions);
        }
        json.add("_embedded", embedded);
        return json;
    }

    private JsonObject subscriptionJson(Subscription subscription, Call call) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject json = new JsonObject();
        json.addProperty("id", subscription.mId);
        json.addProperty("from", format.format(subscription.mFrom));
        json.addProperty("to", format.format(subscription.mTo));
        json.addProperty("cancelled", subscription.mCancelled);
        json.addProperty("subscription_type_id", subscription.mTypeId);
        String self = "/api/subscriptions/" + subscription.mId;
        json.add("_links", links(call, "self", self, "cancellation", self + "/cancel"));
        return json;
    }

    /**
     * A new user; the body's "device", when there is one, is kept as its device.
     */
    private User newUser(JsonObject body) {
        User user = new User();
        user.mId = mNextId++;
        if (body.has("device") && body.get("device").isJsonObject()) {
            user.mDevices.add(body.getAsJsonObject("device"));
        }
        mUsers.add(user);
        return user;
    }

    private String newSession(User user) {
        String token = newToken();
        mTokens.put(token, user);
        return token;
    }

    private String newToken() {
        return new BigInteger(128, mRandom).toString(16);
    }

    private JsonObject credentials(Call call) {
        JsonElement user = call.json().get("user");
        if (user == null || !user.isJsonObject()) {
            throw new HttpError(400, "The body needs a user object");
        }
        return user.getAsJsonObject();
    }

    private List<JsonObject> inCategory(long categoryId) {
        List<JsonObject> editions = new ArrayList<>();
        for (JsonObject edition : mEditions) {
            if (edition.get("category_id").getAsLong() == categoryId) {
                editions.add(edition);
            }
        }
        return editions;
    }

    private int pageCount(List<JsonObject> editions) {
        int size = mCatalogue.get("page_size").getAsInt();
        return Math.max(1, (editions.size() + size - 1) / size);
    }

    private JsonObject edition(String id) {
        for (JsonObject edition : mEditions) {
            if (id(edition) == Long.parseLong(id)) {
                return edition;
            }
        }
        throw new HttpError(404, "Unknown edition");
    }

    private String key(JsonObject edition) {
        return sha(mSecret + "/" + id(edition) + "/" + edition.get("version").getAsString());
    }

    private long profileId() {
        return id(mCatalogue.getAsJsonObject("profile"));
    }

    private static JsonObject find(JsonArray array, long id) {
        for (JsonObject object : objects(array)) {
            if (id(object) == id) {
                return object;
            }
        }
        return null;
    }

    private static boolean named(String receipt, JsonObject product, String key) {
        JsonElement id = product.get(key);
        return id != null && !id.isJsonNull()
                && Pattern.compile("(?<![\\w.-])" + Pattern.quote(id.getAsString()) + "(?![\\w.-])").matcher(receipt).find();
    }

    private static JsonArray widgets(JsonObject page) {
        return page.has("widgets") ? page.getAsJsonArray("widgets") : new JsonArray();
    }

    private static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> objects = new ArrayList<>();
        array.forEach(element -> objects.add(element.getAsJsonObject()));
        return objects;
    }

    private static long id(JsonObject object) {
        return object.get("id").getAsLong();
    }

    private static boolean flag(JsonObject object, String key) {
        return object.has(key) && object.get(key).getAsBoolean();
    }

    private static String string(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? "" : element.getAsString().trim();
    }

    private static int intParam(Call call, String name, int fallback) {
        String value = call.mQuery.get(name);
        try {
            return value == null ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            throw new HttpError(400, name + " is not a number");
        }
    }

    private static Matcher match(String regex, Call call) {
        Matcher matcher = Pattern.compile(regex).matcher(call.mPath);
        return matcher.matches() ? matcher : null;
    }

    private static JsonObject links(Call call, String... namesAndPaths) {
        JsonObject links = new JsonObject();
        for (int i = 0; i < namesAndPaths.length; i += 2) {
            links.add(namesAndPaths[i], link(call.url(namesAndPaths[i + 1])));
        }
        return links;
    }

    private static JsonObject link(String href) {
        JsonObject link = new JsonObject();
        link.addProperty("href", href);
        return link;
    }

    /**
     * A copy in which every string starting with "/" is prefixed with the base.
     */
    private static JsonElement absolute(JsonElement element, String base) {
        if (element.isJsonArray()) {
            JsonArray array = new JsonArray();
            element.getAsJsonArray().forEach(item -> array.add(absolute(item, base)));
            return array;
        } else if (element.isJsonObject()) {
            JsonObject object = new JsonObject();
            element.getAsJsonObject().entrySet().forEach(entry -> object.add(entry.getKey(), absolute(entry.getValue(), base)));
            return object;
        } else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()
                && element.getAsString().startsWith("/")) {
            return new JsonPrimitive(base + element.getAsString());
        }
        return element;
    }

    private static JsonElement read(File file) throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }

    private static String sha(String text) {
        return sha(text.getBytes(UTF_8));
    }

    private static String sha(byte[] bytes) {
        try {
            return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(bytes)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static Reply json(int status, JsonElement body) {
        return new Reply(status, JSON, GSON.toJson(body).getBytes(UTF_8), false);
    }

    /**
     * A list response: it gets an ETag, and a request naming that tag gets 304.
     */
    private static Reply tagged(JsonElement body) {
        return new Reply(200, JSON, GSON.toJson(body).getBytes(UTF_8), true);
    }

    private static Reply errors(int status, List<String> errors) {
        JsonObject body = new JsonObject();
        body.add("errors", GSON.toJsonTree(errors));
        return json(status, body);
    }

    private void send(HttpExchange exchange, Reply reply) throws IOException {
        int status = reply.mStatus;
        byte[] body = reply.mBody;
        if (reply.mTagged) {
            String tag = "\"" + sha(body) + "\"";
            putExactHeader(exchange.getResponseHeaders(), "ETag", tag);
            if (tag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                status = 304;
                body = new byte[0];
            }
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
        mAnswered.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + status);
        exchange.getResponseHeaders().set("Content-Type", reply.mType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    /**
     * Headers turns every name into "Xxxx" form ("Etag"), but the app only takes a header spelt
     * exactly "ETag"; so the header goes into the underlying map, reached through Unsafe.
     */
    private static void putExactHeader(Headers headers, String name, String value) {
        try {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field unsafeField = unsafeClass.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Object unsafe = unsafeField.get(null);
            long offset = (long) unsafeClass.getMethod("objectFieldOffset", Field.class)
                    .invoke(unsafe, Headers.class.getDeclaredField("map"));
            @SuppressWarnings("unchecked")
            Map<String, List<String>> map = (Map<String, List<String>>) unsafeClass
                    .getMethod("getObject", Object.class, long.class).invoke(unsafe, headers, offset);
            map.put(name, new ArrayList<>(Collections.singletonList(value)));
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * One request: its path, query, body, the base URL from its Host header and its auth token.
     */
    private class Call {
        final String mMethod;
        final String mPath;
        final String mBase;
        final String mBody;
        final String mToken;
        final Map<String, String> mQuery = new HashMap<>();

        Call(HttpExchange exchange) throws IOException {
            mMethod = exchange.getRequestMethod();
            mPath = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int equals = pair.indexOf('=');
                    if (equals > 0) {
                        mQuery.put(URLDecoder.decode(pair.substring(0, equals), UTF_8),
                                URLDecoder.decode(pair.substring(equals + 1), UTF_8));
                    }
                }
            }
            String host = exchange.getRequestHeaders().getFirst("Host");
            mBase = "http://" + (host == null || host.isEmpty() ? "localhost:" + getPort() : host);
            mBody = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            mToken = authorization != null && authorization.startsWith("Token ")
                    ? authorization.substring("Token ".length()).trim() : null;
        }

        String url(String path) {
            return mBase + path;
        }

        User user() {
            User user = mTokens.get(mToken);
            if (user == null) {
                throw new HttpError(401, "Unknown auth token");
            }
            return user;
        }

        JsonObject json() {
            if (mBody.trim().isEmpty()) {
                return new JsonObject();
            }
            try {
                JsonElement element = JsonParser.parseString(mBody);
                if (element.isJsonObject()) {
                    return element.getAsJsonObject();
                }
            } catch (JsonParseException ignored) {
                // answered below
            }
            throw new HttpError(400, "The body is not a JSON object");
        }
    }

    private static class User {
        long mId;
        String mEmail;
        String mPassword;
        boolean mAnonymous = true;
        final Set<Long> mEditionIds = new LinkedHashSet<>();
        final List<Subscription> mSubscriptions = new ArrayList<>();
        final List<JsonObject> mDevices = new ArrayList<>();
        final Set<String> mPushTokens = new LinkedHashSet<>();
        final List<String> mReceipts = new ArrayList<>();
    }

    private static class Subscription {
        long mId;
        long mTypeId;
        String mStore;
        Date mFrom;
        Date mTo;
        boolean mCancelled;
    }

    private record Reply(int mStatus, String mType, byte[] mBody, boolean mTagged) {
    }

    /**
     * Ends a request with a status and {"errors": [...]}.
     */
    private static class HttpError extends RuntimeException {
        final int mStatus;
        final List<String> mErrors;

        HttpError(int status, String error) {
            this(status, Collections.singletonList(error));
        }

        HttpError(int status, List<String> errors) {
            super(String.join(", ", errors));
            mStatus = status;
            mErrors = errors;
        }
    }
}
