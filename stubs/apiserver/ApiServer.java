// Stand-in for the restroom web API server, which cannot be had here: a small HTTP server on
// 127.0.0.1 that serves the six endpoints of com.raltavik.toiletrush.server.Api from the seed data
// in seed.json, keeps what is submitted in memory and answers in the envelope the app reads.
// Run: java -cp <classes and gson> apiserver.ApiServer <port>. The app reaches it through Ion's
// proxy setting, which the host sets (not a device-wide proxy). The token key is the system
// property apiserver.key.
package apiserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ApiServer {

    private static final String[] SCORES = {"Clean", "Size", "Outlook", "Light", "Facility", "Convenience", "Ventilation"};
    private static final String[] FACILITIES = {"MALE_TOILET", "FEMALE_TOILET", "DISABLED_TOILET", "TOILET_PAPER",
            "DRINKING_WATER", "SHOWER", "BABY_CHANGE"};
    private static final String[] FACILITY_FIELDS = {"is_male_toilet", "is_female_toilet", "is_disabled_toilet",
            "has_toilet_paper", "has_drinking_water", "has_shower", "has_baby_change"};

    private final Gson mGson = new GsonBuilder().serializeNulls().create();
    private final String mKey = System.getProperty("apiserver.key", "KEY_PLACEHOLDER!");
    private final JsonArray mDistricts;
    private final List<JsonObject> mToilets = new ArrayList<>();
    private final List<JsonObject> mFeedbacks = new ArrayList<>();
    private HttpServer mServer;
    private int mNextId;

    /** An answer with an error code and message and a null result. */
    private static class ApiException extends Exception {
        final String mCode;

        ApiException(String code, String message) {
            super(message);
            mCode = code;
        }
    }

    public ApiServer() throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("seed.json")) {
            JsonObject seed = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            mDistricts = seed.getAsJsonArray("districts");
            for (JsonElement toilet : seed.getAsJsonArray("toilets")) {
                mToilets.add(toilet.getAsJsonObject());
            }
        }
        mNextId = mToilets.size() + 1;
    }

    public static void main(String[] args) throws IOException {
        new ApiServer().start(Integer.parseInt(args[0]));
        System.out.println("restroom API stand-in on 127.0.0.1:" + args[0]);
    }

    /** Starts serving on 127.0.0.1 at the given port (0 picks a free one) and returns the port. */
    public int start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public synchronized List<JsonObject> getFeedbacks() {
        return new ArrayList<>(mFeedbacks);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject answer = new JsonObject();
        answer.add("result", null);
        answer.add("action_type", null);
        answer.add("error_code", null);
        answer.add("error_message", null);
        try {
            Map<String, String> parameters = readParameters(exchange);
            answer.add("result", answer(exchange.getRequestURI().getPath(), parameters));
        } catch (ApiException e) {
            answer.addProperty("error_code", e.mCode);
            answer.addProperty("error_message", e.getMessage());
        }
        byte[] body = mGson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> readParameters(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            form = form.isEmpty() ? query : form + "&" + query;
        }
        Map<String, String> parameters = new HashMap<>();
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                String value = URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
                // The app sends a missing value as the text "null".
                if (!value.isEmpty() && !value.equals("null")) {
                    parameters.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), value);
                }
            }
        }
        return parameters;
    }

    private synchronized JsonElement answer(String path, Map<String, String> parameters) throws ApiException {
        switch (path) {
            case "/Shared/DistrictDefinition": {
                JsonObject result = new JsonObject();
                result.add("districts", districts(mDistricts, language(parameters)));
                return result;
            }
            case "/Toilet/Basic":
            case "/Toilet/Extended": {
                Date lastUpdated = checkToken(parameters);
                String language = language(parameters);
                JsonArray toilets = new JsonArray();
                for (JsonObject toilet : mToilets) {
                    if (parseDate(toilet.get("updated").getAsString()).after(lastUpdated)) {
                        toilets.add(path.endsWith("Basic") ? basicInfo(toilet, language) : extendedInfo(toilet));
                    }
                }
                JsonObject result = new JsonObject();
                result.add(path.endsWith("Basic") ? "toilets" : "toilet_exts", toilets);
                return result;
            }
            case "/Toilet/Comment/Submit":
                return submitComment(parameters);
            case "/Toilet/Feedback/Submit": {
                findToilet(require(parameters, "ID"));
                JsonObject feedback = new JsonObject();
                feedback.addProperty("toilet_id", parameters.get("ID"));
                feedback.addProperty("user_name", parameters.get("UserName"));
                feedback.addProperty("phone", parameters.get("Phone"));
                feedback.addProperty("email", parameters.get("Email"));
                feedback.addProperty("content", require(parameters, "Comment"));
                mFeedbacks.add(feedback);
                return feedback;
            }
            case "/Toilet/Submit":
                return submitToilet(parameters);
            default:
                throw new ApiException("NOT_FOUND", "No such API: " + path);
        }
    }

    private static String require(Map<String, String> parameters, String name) throws ApiException {
        String value = parameters.get(name);
        if (value == null) {
            throw new ApiException("MISSING_PARAMETER", "Missing parameter: " + name);
        }
        return value;
    }

    /** Traditional and Simplified Chinese both read the Chinese names; anything else English. */
    private static String language(Map<String, String> parameters) {
        String language = parameters.getOrDefault("Language", "EN");
        return language.equals("TC") || language.equals("SC") ? "TC" : "EN";
    }

    private static String text(JsonElement element, String language) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            return element.getAsJsonObject().get(language).getAsString();
        }
        return element.getAsString();
    }

    /** The token is AES-CBC of LastUpdated with the IV, in Base64; the date it holds is returned. */
    private Date checkToken(Map<String, String> parameters) throws ApiException {
        String lastUpdated = require(parameters, "LastUpdated");
        String token = require(parameters, "Token");
        String iv = require(parameters, "IV");
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(mKey.getBytes(StandardCharsets.US_ASCII), "AES"),
                    new IvParameterSpec(iv.getBytes(StandardCharsets.US_ASCII)));
            byte[] expected = cipher.doFinal(lastUpdated.getBytes(StandardCharsets.UTF_8));
            if (!Arrays.equals(expected, Base64.getDecoder().decode(token))) {
                throw new ApiException("INVALID_TOKEN", "The token does not match");
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            format.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
            return format.parse(lastUpdated);
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException("INVALID_TOKEN", "The token cannot be read: " + e.getMessage());
        }
    }

    private static SimpleDateFormat serverFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        format.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        return format;
    }

    private static Date parseDate(String date) {
        try {
            return serverFormat().parse(date.length() == 19 ? date + ".000" : date);
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonArray districts(JsonArray districts, String language) {
        JsonArray answer = new JsonArray();
        for (JsonElement element : districts) {
            JsonObject district = element.getAsJsonObject();
            JsonObject item = new JsonObject();
            item.addProperty("district_code", district.get("code").getAsString());
            item.addProperty("district_name", text(district.get("name"), language));
            if (district.has("sub")) {
                item.add("sub_districts", districts(district.getAsJsonArray("sub"), language));
            }
            answer.add(item);
        }
        return answer;
    }

    private JsonObject findToilet(String id) throws ApiException {
        for (JsonObject toilet : mToilets) {
            if (toilet.get("id").getAsString().equals(id)) {
                return toilet;
            }
        }
        throw new ApiException("TOILET_NOT_FOUND", "No toilet with ID " + id);
    }

    private static JsonObject basicInfo(JsonObject toilet, String language) {
        JsonObject info = new JsonObject();
        info.addProperty("toilet_id", toilet.get("id").getAsString());
        info.addProperty("last_update_date", toilet.get("updated").getAsString());
        info.addProperty("toilet_name", text(toilet.get("name"), language));
        info.addProperty("toilet_type", toilet.get("type").getAsString());
        info.addProperty("detail_location", text(toilet.get("detail"), language));
        info.addProperty("area_name", text(toilet.get("area"), language));
        info.addProperty("district_code", toilet.get("district").getAsString());
        info.addProperty("key_retrieval_method", text(toilet.get("key_retrieval"), language));
        info.addProperty("remarks", text(toilet.get("remarks"), language));
        info.addProperty("latitude", toilet.get("lat").getAsDouble());
        info.addProperty("longitude", toilet.get("lng").getAsDouble());
        info.addProperty("create_by", text(toilet.get("create_by"), language));
        info.addProperty("is_key_required", toilet.has("key_retrieval") && !toilet.get("key_retrieval").isJsonNull());
        List<String> facilities = new ArrayList<>();
        for (JsonElement facility : toilet.getAsJsonArray("facilities")) {
            facilities.add(facility.getAsString());
        }
        for (int i = 0; i < FACILITIES.length; i++) {
            info.addProperty(FACILITY_FIELDS[i], facilities.contains(FACILITIES[i]));
        }
        return info;
    }

    /** Scores and waiting times are the averages over the toilet's comments. */
    private static JsonObject extendedInfo(JsonObject toilet) {
        JsonArray comments = toilet.getAsJsonArray("comments");
        double[] sums = new double[SCORES.length];
        double overall = 0;
        double[] waits = new double[2];
        int[] waitCounts = new int[2];
        JsonArray answerComments = new JsonArray();
        for (JsonElement element : comments) {
            JsonObject comment = element.getAsJsonObject();
            JsonArray scores = comment.getAsJsonArray("scores");
            double sum = 0;
            for (int i = 0; i < SCORES.length; i++) {
                sums[i] += scores.get(i).getAsDouble();
                sum += scores.get(i).getAsDouble();
            }
            overall += sum / SCORES.length;
            String gender = comment.get("gender").getAsString();
            int index = gender.equals("M") ? 0 : gender.equals("F") ? 1 : -1;
            if (index >= 0) {
                waits[index] += comment.get("wait").getAsDouble();
                waitCounts[index]++;
            }
            JsonObject answerComment = new JsonObject();
            answerComment.addProperty("user_name", comment.get("user").isJsonNull() ? null : comment.get("user").getAsString());
            answerComment.addProperty("submit_date", comment.get("date").getAsString());
            answerComment.addProperty("avg_score", sum / SCORES.length);
            answerComment.addProperty("content", comment.get("content").isJsonNull() ? null : comment.get("content").getAsString());
            answerComments.add(answerComment);
        }
        int count = Math.max(comments.size(), 1);
        JsonObject info = new JsonObject();
        info.addProperty("toilet_id", toilet.get("id").getAsString());
        info.addProperty("avg_score_overall", overall / count);
        for (int i = 0; i < SCORES.length; i++) {
            info.addProperty("avg_score_" + SCORES[i].toLowerCase(), sums[i] / count);
        }
        info.addProperty("avg_waiting_time_male", waits[0] / Math.max(waitCounts[0], 1));
        info.addProperty("avg_waiting_time_female", waits[1] / Math.max(waitCounts[1], 1));
        info.add("comments", answerComments);
        return info;
    }

    private JsonObject submitComment(Map<String, String> parameters) throws ApiException {
        JsonObject toilet = findToilet(require(parameters, "ID"));
        JsonObject comment = new JsonObject();
        comment.addProperty("user", parameters.get("UserName"));
        comment.addProperty("gender", require(parameters, "Gender"));
        JsonArray scores = new JsonArray();
        try {
            comment.addProperty("wait", Double.parseDouble(require(parameters, "WaitTime")));
            for (String score : SCORES) {
                scores.add(new JsonPrimitive(Double.parseDouble(require(parameters, "Score" + score))));
            }
        } catch (NumberFormatException e) {
            throw new ApiException("INVALID_PARAMETER", "Not a number: " + e.getMessage());
        }
        comment.add("scores", scores);
        comment.addProperty("content", parameters.get("Comment"));
        String now = serverFormat().format(new Date());
        comment.addProperty("date", now);
        toilet.getAsJsonArray("comments").add(comment);
        toilet.addProperty("updated", now);
        return extendedInfo(toilet);
    }

    private JsonObject submitToilet(Map<String, String> parameters) throws ApiException {
        String name = require(parameters, "ToiletName");
        String type = require(parameters, "ToiletType");
        String area = require(parameters, "AreaName");
        String district = require(parameters, "DistrictCode");
        String[] latLong = require(parameters, "LatLong").split(",");
        JsonObject toilet = new JsonObject();
        toilet.addProperty("id", String.format("T%03d", mNextId++));
        toilet.addProperty("name", name);
        toilet.addProperty("type", type);
        toilet.addProperty("area", area);
        toilet.addProperty("district", district);
        toilet.addProperty("detail", parameters.get("DetailLocation"));
        toilet.addProperty("key_retrieval", parameters.get("KeyRetrievalMethod"));
        toilet.addProperty("remarks", parameters.get("Remarks"));
        toilet.addProperty("create_by", parameters.get("UserName"));
        try {
            toilet.addProperty("lat", Double.parseDouble(latLong[0]));
            toilet.addProperty("lng", Double.parseDouble(latLong[1]));
        } catch (RuntimeException e) {
            throw new ApiException("INVALID_PARAMETER", "LatLong is not latitude,longitude");
        }
        JsonArray facilities = new JsonArray();
        for (String facility : require(parameters, "Facilities").split(",")) {
            facilities.add(new JsonPrimitive(facility));
        }
        toilet.add("facilities", facilities);
        toilet.add("comments", new JsonArray());
        toilet.addProperty("updated", serverFormat().format(new Date()));
        mToilets.add(toilet);
        return basicInfo(toilet, language(parameters));
    }
}
