package jp.co.obroto.hwsearch.stub;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the stand-ins of the servers the app calls, all in one HTTP server on 127.0.0.1, and
 * points the app at them with the system properties that Apis, StandbyJobLoader and
 * KyujinHubJobLoader read:
 * hwsearch.api.url (app API, /api/), hwsearch.selfad.url (self ads, /selfad/),
 * hwsearch.kyujinhub.url (KyujinHub, /kyujinhub/), hwsearch.standby.url (Standby, /standby/ads).
 * The data is read from stubs/server/offers.json below the working directory (the project).
 */
public final class StubServers {

    private static final Path DATA_FILE = Path.of("stubs", "server", "offers.json");

    private final HttpServer server;
    private final AppApiStub appApi;
    private final Map<String, String> properties = new LinkedHashMap<>();

    private StubServers(HttpServer server, AppApiStub appApi) {
        this.server = server;
        this.appApi = appApi;
        String base = "http://127.0.0.1:" + getPort() + "/";
        properties.put("hwsearch.api.url", base + "api/");
        properties.put("hwsearch.selfad.url", base + "selfad/");
        properties.put("hwsearch.kyujinhub.url", base + "kyujinhub/");
        properties.put("hwsearch.standby.url", base + "standby/ads");
        properties.forEach(System::setProperty);
    }

    /**
     * Starts the stand-ins on the port, or on a free one for 0, and sets the system properties.
     */
    public static StubServers start(int port) throws IOException {
        OfferData data = OfferData.load(DATA_FILE);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        AppApiStub appApi = new AppApiStub(data, new SignInStub());
        server.createContext("/api/", appApi);
        server.createContext("/selfad/", new SelfAdStub(data));
        server.createContext("/kyujinhub/", new KyujinHubStub(data));
        server.createContext("/standby/", new StandbyStub(data));
        server.start();
        return new StubServers(server, appApi);
    }

    /**
     * The bodies the app API has stored for the user on a path (v2/users/pf,
     * v2/notifications/search_params, v2/notifications/opened, v2/users/pnk), oldest first.
     */
    public List<JsonObject> received(String uid, String path) {
        return appApi.received(uid, path);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Stops the stand-ins and clears the system properties, so the app uses its own URLs again.
     */
    public void stop() {
        server.stop(0);
        properties.keySet().forEach(System::clearProperty);
    }

    /**
     * Runs the stand-ins until the process ends, on the port of the first argument or a free one,
     * and prints the -D options that point an app process at them.
     */
    public static void main(String[] args) throws IOException {
        StubServers servers = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        servers.properties.forEach((name, value) -> System.out.println("-D" + name + "=" + value));
    }
}
