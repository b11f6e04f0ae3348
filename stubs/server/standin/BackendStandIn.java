/*
 * Stand-in for the app's backend and for the geocoder GeocodeTask calls (neither can be reached
 * from here): a small working server on 127.0.0.1 with a free port. Under /api: the OAuth 1.0a
 * token endpoints that OAuthManager and signpost use (HMAC-SHA1 checked with the app's consumer
 * key and secret) and every operation of the app's tasks, answered by BackendState from its seed
 * (stubs/data/backend-seed.json). Under /maps/api/geocode/json: the geocoder's answer shape with
 * the nearest address the seed knows. Under /img: the seed's images (a 1x1 PNG each). Every
 * request received is logged for the tests.
 *
 * API (all under apiUrl(); OAuth-signed with an access token, else 401):
 *   GET  /cargar_app?latlong                          start-up data: default city, cities, countries
 *   GET  /get_ciudad?ciudad_id                        city config
 *   GET  /get_version?ciudad_id&aplicacion            latest app version
 *   GET  /get_brandings?ciudad_id                     banners
 *   GET  /direcciones?usuario_id&ciudad_id[&latlong]  saved addresses
 *   GET  /direcciones_cercanas?usuario_id&ciudad_id&latlong&distancia (km)
 *   POST /eliminar_direccion  direccion_id, usuario_id[, ciudad_id]
 *   POST /eliminar_tarjeta    tarjeta_id, usuario_id
 *   GET  /validar_cobertura?establecimiento_id&ciudad_id&latlong   (also /validar_cobertura_deep_link)
 *   GET  /establecimientos?latlong&ciudad_id[&usuario_id]           restaurants (promos, premium, express) for a point
 *   GET  /promociones_gps?latlong&ciudad_id[&usuario_id]
 *   GET  /get_establecimiento_info?establecimiento_id[&promo_id&usuario_id]    restaurant, payment settings, menu, saved cards
 *   POST /aplicar_cupon  codigo, usuario_id, establecimiento_id, ciudad_id, latlong, pedido (JSON)
 *   GET  /validar_campania_banco?ciudad_id&bin
 *   POST /pedido_atomico  direccion, usuario, pedido (JSON each), ciudad_id, para_llevar
 *   POST /login  email, password (RSA, Base64)      POST /login_facebook  facebook_token
 *   POST /actualizar_ciudad_usuario  ciudad_id, usuario_id
 *   POST /recordar_password  email
 *   GET  /get_ultimos_pedidos?usuario_id&ciudad_id   GET /historial_pagos?usuario_id&ciudad_id
 *   GET  /get_encuesta                               POST /responder_encuesta  usuario_id, opcion_id, pedido_id
 *   /oauth/request_token, /oauth/authorize, /oauth/access_token
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackendStandIn {

    static final String CONSUMER_KEY = "delivery-app-key";
    static final String CONSUMER_SECRET = "delivery-app-secret";

    /** One request as received: method, path below /api (or the geocoder's path), its parameters. */
    public static final class Received {
        public final String method;
        public final String path;
        public final Map<String, String> params;

        Received(String method, String path, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.params = Collections.unmodifiableMap(params);
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params;
        }
    }

    private static final class Token {
        final String secret = UUID.randomUUID().toString();
        final boolean access;
        String userId = "0";
        String verifier;

        Token(boolean access) {
            this.access = access;
        }
    }

    /** What signedBy returns for a request signed with the consumer's secret alone. */
    private static final Token NO_TOKEN = new Token(false);

    private final Path seedFile;
    private final Path privateKey;
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private HttpServer server;
    private BackendState state;

    /** With the project's files, paths relative to the project root (the working directory). */
    public BackendStandIn() {
        this(Paths.get("stubs/data/backend-seed.json"), Paths.get("stubs/data/api4-private.pem"));
    }

    public BackendStandIn(Path seedFile, Path privateKey) {
        this.seedFile = seedFile;
        this.privateKey = privateKey;
    }

    /** Starts on 127.0.0.1 with a free port and returns the API base URL (http://127.0.0.1:PORT/api). */
    public String start() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        state = new BackendState(seedFile, privateKey, root());
        server.createContext("/api", this::serveApi);
        server.createContext("/maps/api/geocode/json", this::serveGeocoder);
        server.createContext("/img", this::serveImage);
        server.start();
        return apiUrl();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    public String root() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String apiUrl() {
        return root() + "/api";
    }

    public String geocoderUrl() {
        return root() + "/maps/api/geocode/json";
    }

    public BackendState state() {
        return state;
    }

    /** Every token given so far stops being valid, as when the server's session ends. */
    public void expireTokens() {
        tokens.clear();
    }

    public List<Received> received() {
        return new ArrayList<>(received);
    }

    /** The requests received on one path, e.g. "/pedido_atomico". */
    public List<Received> received(String path) {
        List<Received> found = new ArrayList<>();
        for (Received r : received) {
            if (r.path.equals(path)) {
                found.add(r);
            }
        }
        return found;
    }

    // ------------------------------------------------------------------ HTTP

    private void serveGeocoder(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        received.add(new Received(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), params));
        try {
            send(exchange, 200, state.geocode(params.getOrDefault("latlng", "")).toString());
        } catch (JSONException e) {
            send(exchange, 500, "{}");
        }
    }

    /** Any image of the seed ({base}/img/...: banners, logos): a 1x1 PNG. */
    private void serveImage(HttpExchange exchange) throws IOException {
        received.add(new Received(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), new LinkedHashMap<>()));
        byte[] png = Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(png);
        }
    }

    private void serveApi(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath().substring("/api".length());
        String query = exchange.getRequestURI().getRawQuery();
        String body = readBody(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        boolean form = contentType != null && contentType.startsWith("application/x-www-form-urlencoded");
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(query, params);
        if (form) {
            parseForm(body, params);
        }
        received.add(new Received(exchange.getRequestMethod(), path, params));
        try {
            Map<String, String> oauth = OAuthSignature.headerParams(exchange.getRequestHeaders().getFirst("Authorization"));
            Token token = signedBy(exchange, oauth, query, form ? body : null);
            if (path.equals("/oauth/request_token")) {
                if (token == NO_TOKEN) {
                    String id = UUID.randomUUID().toString();
                    Token issued = new Token(false);
                    tokens.put(id, issued);
                    sendForm(exchange, "oauth_token=" + id + "&oauth_token_secret=" + issued.secret
                            + "&oauth_callback_confirmed=true");
                } else {
                    send(exchange, 401, "");
                }
            } else if (path.equals("/oauth/authorize")) {
                authorize(exchange, token, params);
            } else if (path.equals("/oauth/access_token")) {
                String verifier = oauth.containsKey("oauth_verifier") ? oauth.get("oauth_verifier")
                        : params.get("oauth_verifier");
                if (token != null && token != NO_TOKEN && !token.access && token.verifier != null
                        && token.verifier.equals(verifier)) {
                    tokens.values().remove(token);
                    String id = UUID.randomUUID().toString();
                    Token issued = new Token(true);
                    issued.userId = token.userId;
                    tokens.put(id, issued);
                    sendForm(exchange, "oauth_token=" + id + "&oauth_token_secret=" + issued.secret);
                } else {
                    send(exchange, 401, "");
                }
            } else if (token == null || !token.access) {
                send(exchange, 401, "");
            } else {
                JSONObject answer = operation(path, params);
                if (answer == null) {
                    send(exchange, 404, "{\"response\":false,\"msg\":\"Operación desconocida\"}");
                } else {
                    send(exchange, 200, answer.toString());
                }
            }
        } catch (Exception e) {
            send(exchange, 500, "{\"response\":false,\"msg\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    /**
     * A guest authorizes the request token as user "0" with verifier "0"; a registered user (with
     * e-mail) must bring the authorization_token the login gave as verifier.
     */
    private void authorize(HttpExchange exchange, Token token, Map<String, String> params) throws IOException {
        if (token == null || token == NO_TOKEN || token.access) {
            send(exchange, 401, "");
            return;
        }
        String userId = params.getOrDefault("usuario_id", "0");
        if (params.containsKey("email")) {
            String expected = state.authorizationToken(userId, params.get("email"));
            if (expected == null || !expected.equals(params.get("oauth_verifier"))) {
                send(exchange, 401, "");
                return;
            }
            token.verifier = expected;
        } else {
            token.verifier = "0";
        }
        token.userId = userId;
        send(exchange, 200, "{\"response\":true}");
    }

    /**
     * The token whose secret (with the consumer's) signs the request; NO_TOKEN when it is signed
     * without one; null when the consumer, the token or the signature is wrong.
     */
    private Token signedBy(HttpExchange exchange, Map<String, String> oauth, String query, String formBody)
            throws Exception {
        if (!CONSUMER_KEY.equals(oauth.get("oauth_consumer_key"))) {
            return null;
        }
        OAuthSignature signature = new OAuthSignature();
        for (Map.Entry<String, String> p : oauth.entrySet()) {
            signature.add(p.getKey(), p.getValue());
        }
        signature.addForm(query);
        signature.addForm(formBody);
        Token token = oauth.containsKey("oauth_token") ? tokens.get(oauth.get("oauth_token")) : null;
        if (oauth.containsKey("oauth_token") && token == null) {
            return null;
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        String url = "http://" + (host == null ? root().substring(7) : host.toLowerCase())
                + exchange.getRequestURI().getRawPath();
        String expected = signature.sign(exchange.getRequestMethod(), url, CONSUMER_SECRET,
                token == null ? "" : token.secret);
        if (!expected.equals(oauth.get("oauth_signature"))) {
            return null;
        }
        return token == null ? NO_TOKEN : token;
    }

    private JSONObject operation(String path, Map<String, String> p) throws JSONException {
        switch (path) {
            case "/cargar_app":
                return state.loadApp(p.getOrDefault("latlong", ""));
            case "/get_ciudad":
                return state.getCity(p.getOrDefault("ciudad_id", ""));
            case "/get_version":
                return state.getVersion(p.getOrDefault("ciudad_id", ""), p.getOrDefault("aplicacion", ""));
            case "/get_brandings":
                return state.getBrandings(p.getOrDefault("ciudad_id", ""));
            case "/direcciones":
                return state.addresses(p.getOrDefault("usuario_id", ""), p.getOrDefault("ciudad_id", ""));
            case "/direcciones_cercanas":
                return state.nearbyAddresses(p.getOrDefault("usuario_id", ""), p.getOrDefault("ciudad_id", ""),
                        p.getOrDefault("latlong", ""), p.getOrDefault("distancia", "0"));
            case "/eliminar_direccion":
                return state.deleteAddress(p.getOrDefault("direccion_id", ""), p.getOrDefault("usuario_id", ""));
            case "/validar_cobertura":
            case "/validar_cobertura_deep_link":
                return state.coverage(p.getOrDefault("establecimiento_id", ""), p.getOrDefault("ciudad_id", ""),
                        p.getOrDefault("latlong", ""));
            case "/establecimientos":
                return state.restaurantsFor(p.getOrDefault("latlong", ""), p.getOrDefault("ciudad_id", ""));
            case "/promociones_gps":
                return state.promosFor(p.getOrDefault("latlong", ""), p.getOrDefault("ciudad_id", ""));
            case "/get_establecimiento_info":
                return state.restaurantInfo(p.getOrDefault("establecimiento_id", ""), p.getOrDefault("promo_id", ""),
                        p.getOrDefault("usuario_id", ""));
            case "/eliminar_tarjeta":
                return state.deleteCard(p.getOrDefault("tarjeta_id", ""), p.getOrDefault("usuario_id", ""));
            case "/aplicar_cupon":
                return state.applyCoupon(p.getOrDefault("codigo", ""), p.getOrDefault("usuario_id", ""),
                        p.getOrDefault("establecimiento_id", ""), p.getOrDefault("ciudad_id", ""),
                        json(p.get("pedido")));
            case "/validar_campania_banco":
                return state.bankCampaign(p.getOrDefault("ciudad_id", ""), p.getOrDefault("bin", ""));
            case "/pedido_atomico":
                return state.atomicOrder(json(p.get("direccion")), json(p.get("usuario")), json(p.get("pedido")),
                        p.getOrDefault("ciudad_id", ""), Boolean.parseBoolean(p.get("para_llevar")));
            case "/login":
                return state.login(p.getOrDefault("email", ""), p.getOrDefault("password", ""));
            case "/login_facebook":
                return state.loginFacebook(p.getOrDefault("facebook_token", ""));
            case "/actualizar_ciudad_usuario":
                return state.updateUserCity(p.getOrDefault("ciudad_id", ""), p.getOrDefault("usuario_id", ""));
            case "/recordar_password":
                return state.remindPassword(p.getOrDefault("email", ""));
            case "/get_ultimos_pedidos":
                return state.lastOrders(p.getOrDefault("usuario_id", ""), p.getOrDefault("ciudad_id", ""));
            case "/historial_pagos":
                return state.paymentHistory(p.getOrDefault("usuario_id", ""), p.getOrDefault("ciudad_id", ""));
            case "/get_encuesta":
                return state.survey();
            case "/responder_encuesta":
                return state.answerSurvey(p.getOrDefault("usuario_id", ""), p.getOrDefault("opcion_id", ""),
                        p.getOrDefault("pedido_id", ""));
            default:
                return null;
        }
    }

    private static JSONObject json(String text) {
        try {
            return new JSONObject(text == null ? "{}" : text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = OAuthSignature.decode(eq < 0 ? pair : pair.substring(0, eq));
            if (!into.containsKey(name)) {
                into.put(name, OAuthSignature.decode(eq < 0 ? "" : pair.substring(eq + 1)));
            }
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void sendForm(HttpExchange exchange, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/x-www-form-urlencoded");
        write(exchange, 200, body);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        write(exchange, status, body);
    }

    private static void write(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
