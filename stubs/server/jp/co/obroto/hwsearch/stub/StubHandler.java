package jp.co.obroto.hwsearch.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Common part of the stand-in servers: reads a request (path below the handler's context, query
 * parameters, JSON body, headers), hands it to answer() and writes the answer as JSON. No answer
 * gives 404, a failure in answer() gives 500.
 */
abstract class StubHandler implements HttpHandler {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * The answer for a request, to be written as JSON, or null for an unknown path.
     */
    abstract Object answer(Request request);

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status;
        Object answer;
        try {
            answer = answer(new Request(exchange));
            status = answer == null ? 404 : 200;
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer = null;
            status = 500;
        }
        if (answer == null) {
            answer = Map.of("error", status == 404 ? "not found" : "server error");
        }
        byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static final class Request {
        final String method;
        final String path;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final JsonObject body;
        private final HttpExchange exchange;

        private Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    String[] keyValue = pair.split("=", 2);
                    params.computeIfAbsent(decode(keyValue[0]), k -> new ArrayList<>())
                            .add(keyValue.length > 1 ? decode(keyValue[1]) : "");
                }
            }
            try (InputStream in = exchange.getRequestBody()) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                JsonElement json = text.isBlank() ? null : JsonParser.parseString(text);
                body = json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
            }
        }

        private static String decode(String text) {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        }

        /**
         * The last value of a query parameter, or "" when it is missing.
         */
        String param(String name) {
            List<String> values = params.get(name);
            return values == null ? "" : values.get(values.size() - 1);
        }

        /**
         * A query parameter as a number; missing or non-numeric gives 0.
         */
        int intParam(String name) {
            try {
                return Integer.parseInt(param(name));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        /**
         * A string member of the JSON body, or "" when it is missing or null.
         */
        String bodyText(String name) {
            JsonElement value = body.get(name);
            return value == null || value.isJsonNull() ? "" : value.getAsString();
        }

        String header(String name) {
            String value = exchange.getRequestHeaders().getFirst(name);
            return value == null ? "" : value;
        }
    }
}
