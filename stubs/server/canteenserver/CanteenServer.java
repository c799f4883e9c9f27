/*
 * Stand-in for the canteen API server that eu.miratec.api.MiraTecApi talks to: no such server can
 * be had, so this small working replacement on 127.0.0.1 is written from the client's calls. It
 * serves the menus, mensas and meals of a data file (meals by day offset from today, so they fall
 * on yesterday, today and the next days) and keeps tokens, ratings, photos and photo reports in
 * its own state. It also takes the app's error reports and prints each to its console.
 *
 * Run it in a test's own process with CanteenServer.start(port, dataFile), or on its own through
 * main (see the README).
 */
package canteenserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CanteenServer {

    /** The loopback port that the app's strings mensa_api_base_url and error_reporting_target_url name. */
    public static final int PORT = 18080;
    public static final File DATA_FILE = new File("stubs/server/data.json");

    private static final Pattern TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final List<JsonObject> menus = new ArrayList<JsonObject>();
    private final Map<Long, JsonObject> meals = new LinkedHashMap<Long, JsonObject>();
    /** token to secret */
    private final Map<String, String> tokens = new HashMap<String, String>();
    /** meal id to the ratings by user token */
    private final Map<Long, Map<String, JsonObject>> ratings = new HashMap<Long, Map<String, JsonObject>>();
    private final Map<Long, Photo> photos = new TreeMap<Long, Photo>();
    private final List<String> reports = new ArrayList<String>();
    private final List<String> errorReports = new ArrayList<String>();
    private long nextId = 1;

    private static class Photo {
        long id;
        long mealId;
        String owner;
        byte[] image;
        Date dateTime = new Date();
    }

    /** An answer with an error body, as ApiServerException reads it. */
    private static class ApiError extends Exception {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private CanteenServer(int port, File dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            JsonObject data = JsonParser.parseReader(reader).getAsJsonObject();
            for (JsonElement menu : data.getAsJsonArray("menus")) {
                menus.add(menu.getAsJsonObject());
            }
            for (JsonElement meal : data.getAsJsonArray("meals")) {
                meals.put(meal.getAsJsonObject().get("id").getAsLong(), meal.getAsJsonObject());
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static CanteenServer start(int port, File dataFile) throws IOException {
        CanteenServer canteenServer = new CanteenServer(port, dataFile);
        canteenServer.server.start();
        return canteenServer;
    }

    public void stop() {
        server.stop(0);
    }

    /** The photo reports taken so far, one "photo id: reason: comment" each. */
    public synchronized List<String> getReports() {
        return new ArrayList<String>(reports);
    }

    /** The app's error reports taken so far. */
    public synchronized List<String> getErrorReports() {
        return new ArrayList<String>(errorReports);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port, args.length > 1 ? new File(args[1]) : DATA_FILE);
        System.out.println("Canteen server stand-in on http://127.0.0.1:" + port + "/api");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        try {
            if (path.equals("/error-reports") && method.equals("POST")) {
                errorReports.add(new String(body, StandardCharsets.UTF_8));
                System.out.println("Error report:\n" + errorReports.get(errorReports.size() - 1));
                send(exchange, 200, "text/plain", new byte[0]);
                return;
            }
            if (!path.startsWith("/api/")) {
                throw new ApiError(404, "Not found");
            }
            String[] p = path.substring("/api/".length()).split("/");
            // e.g. "POST photos/#/report" for POST /api/photos/17/report
            String route = method + " " + String.join("/", p).replaceAll("(^|/)\\d+(?=/|$)", "$1#");
            if (route.equals("GET timestamp")) {
                sendResult(exchange, gson.toJsonTree(System.currentTimeMillis() / 1000), false);
            } else if (route.equals("POST auth/anonymous-access-token")) {
                String token = UUID.randomUUID().toString();
                String secret = UUID.randomUUID().toString();
                tokens.put(token, secret);
                send(exchange, 200, "application/x-www-form-urlencoded",
                        ("oauth_token=" + token + "&oauth_token_secret=" + secret).getBytes(StandardCharsets.UTF_8));
            } else if (route.equals("GET photos/#/image")) {
                send(exchange, 200, "image/jpeg", photo(p[1]).image);
            } else {
                answer(exchange, route, p, caller(exchange), body);
            }
        } catch (ApiError e) {
            JsonObject error = new JsonObject();
            error.addProperty("message", e.getMessage());
            error.addProperty("method", method);
            error.addProperty("request", path);
            JsonObject wrapper = new JsonObject();
            wrapper.add("error", error);
            send(exchange, e.status, "application/json", gson.toJson(wrapper).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The signed calls, made by the user whose token the Authorization header names. */
    private void answer(HttpExchange exchange, String route, String[] p, String user, byte[] body)
            throws IOException, ApiError {
        switch (route) {
        case "GET menus":
            sendResult(exchange, gson.toJsonTree(menus), true);
            break;
        case "GET menus/#/menu":
            sendResult(exchange, menu(Long.parseLong(p[1]), user), true);
            break;
        case "GET meals/#/ratings": {
            JsonArray list = new JsonArray();
            for (JsonObject rating : ratingsOf(meal(p[1])).values()) {
                list.add(rating);
            }
            sendResult(exchange, list, true);
            break;
        }
        case "GET meals/#/my-rating":
            sendResult(exchange, ratingsOf(meal(p[1])).get(user), true);
            break;
        case "PUT meals/#/my-rating": {
            long mealId = meal(p[1]);
            Map<String, String> form = form(exchange, body);
            int value;
            try {
                value = Integer.parseInt(form.get("rating"));
            } catch (NumberFormatException e) {
                value = 0;
            }
            if (value < 1 || value > 5) {
                throw new ApiError(400, "A rating goes from 1 to 5");
            }
            Map<String, JsonObject> mealRatings = ratingsOf(mealId);
            JsonObject rating = mealRatings.get(user);
            boolean isNew = rating == null;
            if (isNew) {
                rating = new JsonObject();
                rating.addProperty("id", nextId++);
            }
            rating.addProperty("rating", value);
            rating.addProperty("date", format(new Date()));
            rating.addProperty("comment", form.get("comment"));
            mealRatings.put(user, rating);
            JsonObject own = rating.deepCopy();
            own.addProperty("isNew", isNew);
            own.addProperty("average", average(mealRatings));
            sendResult(exchange, own, false);
            break;
        }
        case "DELETE meals/#/my-rating":
            sendSuccess(exchange, ratingsOf(meal(p[1])).remove(user) != null, "No rating to delete");
            break;
        case "GET meals/#/photos":
            sendResult(exchange, photosOf(meal(p[1]), user), true);
            break;
        case "POST meals/#/photos": {
            Photo photo = new Photo();
            photo.mealId = meal(p[1]);
            photo.owner = user;
            photo.image = part(exchange, body, "photo");
            photo.id = nextId++;
            photos.put(photo.id, photo);
            sendResult(exchange, json(photo, user), false);
            break;
        }
        case "DELETE photos/#": {
            Photo photo = photo(p[1]);
            boolean own = photo.owner.equals(user);
            if (own) {
                photos.remove(photo.id);
            }
            sendSuccess(exchange, own, "Only its uploader can delete a photo");
            break;
        }
        case "POST photos/#/report": {
            Photo photo = photo(p[1]);
            Map<String, String> form = form(exchange, body);
            boolean own = photo.owner.equals(user);
            if (!own) {
                reports.add(photo.id + ": " + form.get("reason") + ": " + form.get("comment"));
            }
            sendSuccess(exchange, !own, "Own photos cannot be reported");
            break;
        }
        default:
            throw new ApiError(404, "Not found");
        }
    }

    private String caller(HttpExchange exchange) throws ApiError {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher m = TOKEN.matcher(header == null ? "" : header);
        String token = m.find() ? URLDecoder.decode(m.group(1), StandardCharsets.UTF_8) : null;
        if (token == null || !tokens.containsKey(token)) {
            throw new ApiError(401, "Unknown access token");
        }
        return token;
    }

    private long meal(String segment) throws ApiError {
        long id = Long.parseLong(segment);
        if (!meals.containsKey(id)) {
            throw new ApiError(404, "No meal " + id);
        }
        return id;
    }

    private Photo photo(String segment) throws ApiError {
        Photo photo = photos.get(Long.parseLong(segment));
        if (photo == null) {
            throw new ApiError(404, "No photo " + segment);
        }
        return photo;
    }

    private Map<String, JsonObject> ratingsOf(long mealId) {
        return ratings.computeIfAbsent(mealId, k -> new LinkedHashMap<String, JsonObject>());
    }

    private static Float average(Map<String, JsonObject> mealRatings) {
        if (mealRatings.isEmpty()) {
            return null;
        }
        float sum = 0;
        for (JsonObject rating : mealRatings.values()) {
            sum += rating.get("rating").getAsInt();
        }
        return sum / mealRatings.size();
    }

    private JsonObject menu(long menuId, String user) throws ApiError {
        boolean known = false;
        for (JsonObject menu : menus) {
            known |= menu.get("id").getAsLong() == menuId;
        }
        if (!known) {
            throw new ApiError(404, "No menu " + menuId);
        }
        TreeMap<Integer, JsonArray> days = new TreeMap<Integer, JsonArray>();
        for (JsonObject data : meals.values()) {
            if (data.get("menu").getAsLong() != menuId) {
                continue;
            }
            long mealId = data.get("id").getAsLong();
            JsonObject meal = data.deepCopy();
            meal.remove("menu");
            meal.remove("day");
            meal.add("photos", photosOf(mealId, user));
            Map<String, JsonObject> mealRatings = ratingsOf(mealId);
            meal.addProperty("average", average(mealRatings));
            meal.addProperty("ratingCount", mealRatings.size());
            meal.add("ownRating", mealRatings.get(user));
            days.computeIfAbsent(data.get("day").getAsInt(), k -> new JsonArray()).add(meal);
        }
        JsonArray dayList = new JsonArray();
        for (Map.Entry<Integer, JsonArray> day : days.entrySet()) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH, day.getKey());
            JsonObject json = new JsonObject();
            json.addProperty("date", new SimpleDateFormat("yyyy-M-d").format(c.getTime()));
            json.add("meals", day.getValue());
            dayList.add(json);
        }
        JsonObject menu = new JsonObject();
        menu.add("days", dayList);
        return menu;
    }

    private JsonArray photosOf(long mealId, String user) {
        JsonArray list = new JsonArray();
        for (Photo photo : photos.values()) {
            if (photo.mealId == mealId) {
                list.add(json(photo, user));
            }
        }
        return list;
    }

    private JsonObject json(Photo photo, String user) {
        String image = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/photos/" + photo.id + "/image";
        JsonObject json = new JsonObject();
        json.addProperty("id", photo.id);
        json.addProperty("src", image);
        json.addProperty("thumb", image);
        json.addProperty("verified", false);
        json.addProperty("own", photo.owner.equals(user));
        json.addProperty("dateTime", format(photo.dateTime));
        return json;
    }

    private static String format(Date date) {
        return new SimpleDateFormat("yyyy-M-d H:m:s").format(date);
    }

    /** The value of the request's Content-Type parameter of the given name, or null. */
    private static String typeParameter(HttpExchange exchange, String name) {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int start = type.indexOf(name + "=");
        return start < 0 ? null
                : type.substring(start + name.length() + 1).split(";")[0].replace("\"", "").trim();
    }

    /** A url-encoded form, decoded in the charset that its Content-Type names, else ISO-8859-1. */
    private static Map<String, String> form(HttpExchange exchange, byte[] body) {
        String name = typeParameter(exchange, "charset");
        Charset charset = name == null ? StandardCharsets.ISO_8859_1 : Charset.forName(name);
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(body, StandardCharsets.US_ASCII).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), charset),
                        URLDecoder.decode(pair.substring(eq + 1), charset));
            }
        }
        return form;
    }

    /** The content of the multipart/form-data part of the given name. */
    private static byte[] part(HttpExchange exchange, byte[] body, String name) throws ApiError {
        String boundary = typeParameter(exchange, "boundary");
        if (boundary != null) {
            byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.US_ASCII);
            byte[] data = new byte[body.length + 2];
            data[0] = '\r';
            data[1] = '\n';
            System.arraycopy(body, 0, data, 2, body.length);
            int start = indexOf(data, delimiter, 0);
            while (start >= 0) {
                int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), start);
                int end = indexOf(data, delimiter, start + delimiter.length);
                if (headersEnd < 0 || end < 0) {
                    break;
                }
                String headers = new String(data, start, headersEnd - start, StandardCharsets.UTF_8);
                if (headers.contains("name=\"" + name + "\"")) {
                    return Arrays.copyOfRange(data, headersEnd + 4, end);
                }
                start = end;
            }
        }
        throw new ApiError(400, "The request has no part " + name);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer: for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private void sendSuccess(HttpExchange exchange, boolean success, String refusal) throws IOException {
        JsonObject indicator = new JsonObject();
        indicator.addProperty("success", success);
        if (!success) {
            indicator.addProperty("message", refusal);
        }
        sendResult(exchange, indicator, false);
    }

    /** {"result": ...}; a cachable answer carries an ETag and is 304 to a matching If-None-Match. */
    private void sendResult(HttpExchange exchange, JsonElement result, boolean cachable) throws IOException {
        JsonObject wrapper = new JsonObject();
        wrapper.add("result", result);
        byte[] json = gson.toJson(wrapper).getBytes(StandardCharsets.UTF_8);
        if (cachable) {
            String etag = "\"" + Integer.toHexString(Arrays.hashCode(json)) + "\"";
            exchange.getResponseHeaders().set("ETag", etag);
            if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                exchange.sendResponseHeaders(304, -1);
                exchange.close();
                return;
            }
        }
        send(exchange, 200, "application/json", json);
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
