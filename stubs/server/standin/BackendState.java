/*
 * Stand-in for the app's backend, its data and rules (no such server exists here): the in-memory
 * state seeded from stubs/data/backend-seed.json, and every operation the app's tasks call,
 * each answer computed from the request and this state. BackendStandIn serves it over HTTP.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

public class BackendState {

    private final JSONObject seed;
    private final String base;
    private final PrivateKey passwordKey;
    private final ZoneId zone;
    private final List<JSONObject> users = new ArrayList<>();
    private final List<JSONObject> orders = new ArrayList<>();
    private final List<JSONObject> payments = new ArrayList<>();
    private final List<JSONObject> surveyAnswers = new ArrayList<>();
    private final List<String> passwordReminders = new ArrayList<>();
    /** coupon code -> user id -> times used in an order */
    private final Map<String, Map<String, Integer>> couponUses = new HashMap<>();
    private int nextUserId = 1000;
    private int nextAddressId = 5000;
    private int nextOrderId = 9000;
    private int nextOrderNumber = 20001;

    /** base: the stand-in's root (http://127.0.0.1:PORT), put where the seed says {base}. */
    public BackendState(Path seedFile, Path privateKeyPem, String base) throws Exception {
        this.base = base;
        seed = new JSONObject(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8)
                .replace("{base}", base));
        String pem = new String(Files.readAllBytes(privateKeyPem), StandardCharsets.US_ASCII)
                .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        passwordKey = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        zone = ZoneId.of(seed.getString("zona_horaria"));
        JSONArray seededUsers = seed.getJSONArray("usuarios");
        for (int i = 0; i < seededUsers.length(); i++) {
            JSONObject user = seededUsers.getJSONObject(i);
            user.put("authorization_token", UUID.randomUUID().toString());
            user.put("pedidos", 0);
            users.add(user);
        }
        JSONArray seededOrders = seed.getJSONArray("pedidos");
        for (int i = 0; i < seededOrders.length(); i++) {
            JSONObject order = seededOrders.getJSONObject(i);
            JSONObject restaurant = restaurant(order.getString("establecimiento_id"));
            addOrder(order, restaurant, user(order.getString("usuario_id")));
        }
    }

    // ------------------------------------------------------------------ start-up and city

    /** cargar_app: the city of the point (or the default city), the cities and the countries. */
    public synchronized JSONObject loadApp(String latlong) throws JSONException {
        JSONObject chosen = null;
        double best = Double.MAX_VALUE;
        JSONArray cities = seed.getJSONArray("ciudades");
        for (int i = 0; i < cities.length() && !latlong.isEmpty(); i++) {
            JSONObject city = cities.getJSONObject(i);
            double km = distanceKm(latlong, city.getString("centro"));
            if (km <= city.getDouble("radio_km") && km < best) {
                best = km;
                chosen = city;
            }
        }
        if (chosen == null) {
            chosen = cityJson(seed.getString("ciudad_por_defecto"));
        }
        JSONObject byCountry = new JSONObject();
        for (int i = 0; i < cities.length(); i++) {
            JSONObject city = cities.getJSONObject(i);
            JSONObject names = byCountry.optJSONObject(city.getString("pais_id"));
            if (names == null) {
                names = new JSONObject();
                byCountry.put(city.getString("pais_id"), names);
            }
            names.put(city.getString("id"), city.getString("nombre"));
        }
        JSONObject countries = new JSONObject();
        JSONArray paises = seed.getJSONArray("paises");
        for (int i = 0; i < paises.length(); i++) {
            countries.put(paises.getJSONObject(i).getString("id"), paises.getJSONObject(i).getString("nombre"));
        }
        return ok().put("data", new JSONObject().put("default", city(chosen.getString("id")))
                .put("ciudades", byCountry).put("paises", countries));
    }

    /** get_ciudad */
    public synchronized JSONObject getCity(String cityId) throws JSONException {
        JSONObject city = city(cityId);
        return city == null ? refused("msg", "Ciudad no encontrada")
                : ok().put("data", new JSONObject().put("ciudad", city));
    }

    /** get_version: the latest version of the app of that client id. */
    public synchronized JSONObject getVersion(String cityId, String appId) throws JSONException {
        JSONObject app = seed.getJSONObject("aplicaciones").optJSONObject(appId);
        return app == null ? refused("msg", "Aplicación desconocida")
                : ok().put("data", new JSONObject(app.toString()));
    }

    /** get_brandings */
    public synchronized JSONObject getBrandings(String cityId) throws JSONException {
        JSONArray sections = seed.getJSONObject("brandings").optJSONArray(cityId);
        return ok().put("msg", "").put("result", sections == null ? new JSONArray() : sections);
    }

    // ------------------------------------------------------------------ saved addresses

    /** The user's addresses in the city (none for a guest or an unknown user). */
    public synchronized JSONObject addresses(String userId, String cityId) throws JSONException {
        JSONArray list = new JSONArray();
        JSONObject user = user(userId);
        JSONArray saved = user == null ? new JSONArray() : user.getJSONArray("direcciones");
        for (int i = 0; i < saved.length(); i++) {
            if (saved.getJSONObject(i).optString("ciudad_id").equals(cityId)) {
                list.put(saved.getJSONObject(i));
            }
        }
        return ok().put("data", list);
    }

    /** Those of the user's addresses within km of the point, nearest first; refused without a point. */
    public synchronized JSONObject nearbyAddresses(String userId, String cityId, String latlong,
                                                   String km) throws JSONException {
        if (latlong.isEmpty()) {
            return refused("msg", "Sin ubicación");
        }
        JSONArray all = addresses(userId, cityId).getJSONArray("data");
        List<JSONObject> near = new ArrayList<>();
        for (int i = 0; i < all.length() && !latlong.isEmpty(); i++) {
            if (distanceKm(latlong, all.getJSONObject(i).getString("gps")) <= Double.parseDouble(km)) {
                near.add(all.getJSONObject(i));
            }
        }
        near.sort(Comparator.comparingDouble(a -> distanceKm(latlong, a.optString("gps"))));
        return ok().put("data", new JSONArray(near));
    }

    public synchronized JSONObject deleteAddress(String addressId, String userId) throws JSONException {
        JSONObject user = user(userId);
        JSONArray saved = user == null ? new JSONArray() : user.getJSONArray("direcciones");
        for (int i = 0; i < saved.length(); i++) {
            if (saved.getJSONObject(i).getString("id").equals(addressId)) {
                saved.remove(i);
                return ok();
            }
        }
        return refused("msg", "Dirección no encontrada");
    }

    public synchronized JSONObject deleteCard(String cardId, String userId) throws JSONException {
        JSONObject user = user(userId);
        JSONArray saved = user == null ? new JSONArray() : user.optJSONArray("tarjetas");
        for (int i = 0; saved != null && i < saved.length(); i++) {
            if (saved.getJSONObject(i).getString("id").equals(cardId)) {
                saved.remove(i);
                return ok();
            }
        }
        return refused("msg", "Tarjeta no encontrada");
    }

    // ------------------------------------------------------------------ restaurants and coverage

    /**
     * validar_cobertura: OK when the restaurant delivers to the point; otherwise another branch of
     * its chain that does: CAMBIA_ID_ESTABLECIMIENTO with the same menu, CAMBIA_MENU with another;
     * SIN_COBERTURA when none does.
     */
    public synchronized JSONObject coverage(String restaurantId, String cityId, String latlong)
            throws JSONException {
        JSONObject restaurant = restaurant(restaurantId);
        if (restaurant == null) {
            return refused("msg", "Establecimiento no encontrado");
        }
        JSONObject area = coveringArea(restaurant, latlong);
        JSONObject covering = restaurant;
        String response = "OK";
        if (area == null) {
            response = "SIN_COBERTURA";
            JSONArray all = seed.getJSONArray("establecimientos");
            double best = Double.MAX_VALUE;
            for (int i = 0; i < all.length(); i++) {
                JSONObject branch = all.getJSONObject(i);
                JSONObject branchArea = coveringArea(branch, latlong);
                if (branchArea != null && branch.getString("cadena_id").equals(restaurant.getString("cadena_id"))
                        && distanceKm(latlong, branchArea.getString("centro")) < best) {
                    best = distanceKm(latlong, branchArea.getString("centro"));
                    covering = branch;
                    area = branchArea;
                    response = branch.getString("menu_id").equals(restaurant.getString("menu_id"))
                            ? "CAMBIA_ID_ESTABLECIMIENTO" : "CAMBIA_MENU";
                }
            }
        }
        JSONObject data = new JSONObject().put("Establecimiento", restaurantView(covering));
        if (area != null) {
            data.put("Cobertura", new JSONObject().put("establecimiento_id", covering.getString("id"))
                    .put("funcion_domicilio", area.optString("funcion_domicilio")));
        }
        return new JSONObject().put("response", response).put("en_cobertura", area != null)
                .put("data", data)
                .put("msg", area == null ? "El establecimiento no llega a esta dirección" : "");
    }

    /**
     * The restaurants of the city that deliver to the point, with their promotions; when some of
     * them are flagged so in the seed, the premium section (their rows) and the express section
     * (per restaurant: establecimiento_*, its review count and its menu's Productos), named by
     * the seed's secciones. A restaurant whose seed names a producto_express has that menu product
     * listed after it, as an express item (product_express, establecimiento_* and the restaurant's
     * estado).
     */
    public synchronized JSONObject restaurantsFor(String latlong, String cityId) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray premium = new JSONArray();
        JSONArray express = new JSONArray();
        JSONArray all = seed.getJSONArray("establecimientos");
        for (int i = 0; i < all.length(); i++) {
            JSONObject restaurant = all.getJSONObject(i);
            if (restaurant.getString("ciudad_id").equals(cityId) && coveringArea(restaurant, latlong) != null) {
                list.put(restaurantView(restaurant));
                JSONObject featured = menuProduct(restaurant.getString("menu_id"), restaurant.optString("producto_express"));
                if (featured != null) {
                    list.put(featured.put("product_express", true).put("establecimiento_id", restaurant.getString("id"))
                            .put("establecimiento_nombre", restaurant.getString("nombre"))
                            .put("establecimiento_rating", restaurant.getInt("rating")).put("estado", isOpen(restaurant) ? 1 : 0));
                }
                if (restaurant.optBoolean("premium")) {
                    premium.put(restaurantView(restaurant));
                }
                if (restaurant.optBoolean("express")) {
                    JSONArray products = new JSONArray();
                    JSONArray categories = seed.getJSONObject("menus").getJSONArray(restaurant.getString("menu_id"));
                    for (int c = 0; c < categories.length(); c++) {
                        JSONArray menuProducts = categories.getJSONObject(c).getJSONArray("Productos");
                        for (int p = 0; p < menuProducts.length(); p++) {
                            products.put(new JSONObject(menuProducts.getJSONObject(p).toString()));
                        }
                    }
                    express.put(new JSONObject().put("establecimiento_id", restaurant.getString("id"))
                            .put("establecimiento_nombre", restaurant.getString("nombre"))
                            .put("establecimiento_rating", restaurant.getInt("rating"))
                            .put("establecimiento_logo", restaurant.getString("logo_path"))
                            .put("comentarios", restaurant.optJSONArray("comentarios") == null ? 0
                                    : restaurant.getJSONArray("comentarios").length())
                            .put("Productos", products).put("Productos2x1", new JSONArray()));
                }
            }
        }
        JSONObject data = new JSONObject().put("establecimientos", list)
                .put("promociones", promosFor(latlong, cityId).getJSONArray("data"));
        if (premium.length() > 0) {
            data.put("premium", new JSONObject(seed.getJSONObject("secciones").getJSONObject("premium").toString())
                    .put("establecimientos", premium));
        }
        if (express.length() > 0) {
            data.put("express", new JSONObject(seed.getJSONObject("secciones").getJSONObject("express").toString())
                    .put("establecimientos", express));
        }
        return ok().put("data", data);
    }

    /** The promotions of the city's restaurants that deliver to the point. */
    public synchronized JSONObject promosFor(String latlong, String cityId) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray promos = seed.getJSONArray("promociones");
        for (int i = 0; i < promos.length(); i++) {
            JSONObject restaurant = restaurant(promos.getJSONObject(i).getString("establecimiento_id"));
            if (restaurant.getString("ciudad_id").equals(cityId) && coveringArea(restaurant, latlong) != null) {
                list.put(new JSONObject(promos.getJSONObject(i).toString()).put("gps", latlong)
                        .put("rating", restaurant.getInt("rating"))
                        .put("establecimiento_nombre", restaurant.getString("nombre")));
            }
        }
        return ok().put("data", list);
    }

    /**
     * get_establecimiento_info: the restaurant with its payment and pick-up settings, its menu,
     * reviews and upselling offer; the user's saved cards (Campanias), each with its bank
     * campaign's discounts in the restaurant's city, and those discounts (Descuentos).
     */
    public synchronized JSONObject restaurantInfo(String restaurantId, String promoId, String userId)
            throws JSONException {
        JSONObject restaurant = restaurant(restaurantId);
        if (restaurant == null) {
            return refused("msg", "Establecimiento no encontrado");
        }
        JSONObject forms = seed.getJSONObject("formularios");
        JSONObject view = restaurantView(restaurant)
                .put("pago_online", restaurant.getBoolean("pago_online"))
                .put("pago_casa", restaurant.getBoolean("pago_casa"))
                .put("cupon_pago_online", restaurant.getBoolean("cupon_pago_online"))
                .put("cupon_pago_casa", restaurant.getBoolean("cupon_pago_casa"))
                .put("para_llevar", restaurant.optBoolean("para_llevar", false))
                .put("formulario_pago_online", forms.getJSONArray("pago_online"))
                .put("formulario_pago_casa", forms.getJSONArray("pago_casa"))
                .put("formulario_cupon", forms.getJSONArray("cupon"))
                .put("formulario_checkout", forms.getJSONArray("checkout"))
                .put("logo_pago_online", restaurant.getBoolean("pago_online") ? base + "/img/pago_online.png" : "");
        JSONArray promos = seed.getJSONArray("promociones");
        for (int i = 0; i < promos.length(); i++) {
            if (promos.getJSONObject(i).getString("id").equals(promoId)) {
                view.put("promocion", promos.getJSONObject(i));
            }
        }
        JSONArray reviews = restaurant.optJSONArray("comentarios");
        String cityId = restaurant.getString("ciudad_id");
        JSONArray cards = new JSONArray();
        JSONObject user = user(userId);
        JSONArray saved = user == null ? new JSONArray() : user.optJSONArray("tarjetas");
        for (int i = 0; saved != null && i < saved.length(); i++) {
            JSONObject card = saved.getJSONObject(i);
            JSONObject campaign = bankCampaign(cityId, card.getString("numero").substring(0, 6));
            cards.put(new JSONObject().put("id", card.getString("id")).put("alias", card.getString("alias"))
                    .put("marca", card.getString("marca")).put("documento", user.optString("documento"))
                    .put("campania", campaign.optJSONArray("data") == null ? new JSONArray() : campaign.getJSONArray("data")));
        }
        JSONArray discounts = new JSONArray();
        JSONArray campaigns = seed.getJSONArray("campanias_banco");
        for (int i = 0; i < campaigns.length(); i++) {
            JSONObject campaign = campaigns.getJSONObject(i);
            if (inForce(campaign, cityId)) {
                JSONArray own = campaign.getJSONArray("descuentos");
                for (int d = 0; d < own.length(); d++) {
                    discounts.put(own.getJSONObject(d));
                }
            }
        }
        JSONArray upselling = restaurant.optJSONArray("upselling");
        return ok().put("Establecimiento", view).put("Campanias", cards).put("Descuentos", discounts)
                .put("Menu", seed.getJSONObject("menus").getJSONArray(restaurant.getString("menu_id")))
                .put("Comentarios", reviews == null ? new JSONArray() : reviews)
                .put("Upselling", upselling == null ? new JSONArray() : upselling);
    }

    // ------------------------------------------------------------------ discounts

    /** aplicar_cupon: the coupon's rules against the order summary (pedido: {total, subtotal}). */
    public synchronized JSONObject applyCoupon(String code, String userId, String restaurantId,
                                               String cityId, JSONObject order) throws JSONException {
        JSONObject coupon = null;
        JSONArray coupons = seed.getJSONArray("cupones");
        for (int i = 0; i < coupons.length(); i++) {
            if (coupons.getJSONObject(i).getString("codigo").equalsIgnoreCase(code.trim())) {
                coupon = coupons.getJSONObject(i);
            }
        }
        double subtotal = order.optDouble("subtotal", 0);
        double total = order.optDouble("total", subtotal);
        String refusal = null;
        if (coupon == null) {
            refusal = "El cupón no existe";
        } else if (LocalDate.parse(coupon.getString("vence")).isBefore(LocalDate.now(zone))) {
            refusal = "El cupón ya venció";
        } else if (!coupon.getString("ciudad_id").equals(cityId)) {
            refusal = "El cupón no aplica en esta ciudad";
        } else if (coupon.getJSONArray("establecimientos").length() > 0
                && !coupon.getJSONArray("establecimientos").toString().contains("\"" + restaurantId + "\"")) {
            refusal = "El cupón no aplica para este establecimiento";
        } else if (subtotal < coupon.getDouble("pedido_minimo")) {
            refusal = "El pedido mínimo para este cupón es " + amount(coupon.getDouble("pedido_minimo"));
        } else if (uses(coupon.getString("codigo"), userId) >= coupon.getInt("usos_por_usuario")) {
            refusal = "Ya usaste este cupón";
        }
        if (refusal != null) {
            return refused("message", refusal);
        }
        double discount = coupon.getString("tipo").equals("porcentaje")
                ? Math.round(subtotal * coupon.getDouble("valor") / 100) : Math.min(coupon.getDouble("valor"), total);
        return ok().put("data", new JSONObject().put("cod_cupon", coupon.getString("codigo"))
                .put("discount", amount(discount)).put("productos", coupon.getJSONArray("productos"))
                .put("new_value", amount(total - discount)));
    }

    /** validar_campania_banco: the discounts of the campaign whose card prefix the number starts with. */
    public synchronized JSONObject bankCampaign(String cityId, String bin) throws JSONException {
        JSONArray campaigns = seed.getJSONArray("campanias_banco");
        for (int i = 0; i < campaigns.length(); i++) {
            JSONObject campaign = campaigns.getJSONObject(i);
            JSONArray prefixes = campaign.getJSONArray("prefijos");
            for (int p = 0; p < prefixes.length(); p++) {
                if (!bin.isEmpty() && bin.startsWith(prefixes.getString(p)) && inForce(campaign, cityId)) {
                    return ok().put("data", campaign.getJSONArray("descuentos"));
                }
            }
        }
        return refused("msg", "La tarjeta no tiene descuentos vigentes");
    }

    /** A bank campaign of the city that has not expired. */
    private boolean inForce(JSONObject campaign, String cityId) throws JSONException {
        return campaign.getJSONArray("ciudades").toString().contains("\"" + cityId + "\"")
                && !LocalDate.parse(campaign.getString("vence")).isBefore(LocalDate.now(zone));
    }

    // ------------------------------------------------------------------ users

    /** login: e-mail and the RSA-encrypted password. */
    public synchronized JSONObject login(String email, String encryptedPassword) throws JSONException {
        JSONObject user = userByEmail(email);
        if (user == null || !user.getString("password").equals(decrypt(encryptedPassword))) {
            return refused("msg", "Correo o contraseña incorrectos");
        }
        return ok().put("data", new JSONObject().put("User", userView(user)));
    }

    /** login_facebook: the token the Facebook stand-in handed out, mapped to its user. */
    public synchronized JSONObject loginFacebook(String facebookToken) throws JSONException {
        String facebookUser = seed.getJSONObject("facebook_tokens").optString(facebookToken, "");
        for (JSONObject user : users) {
            if (!facebookUser.isEmpty() && facebookUser.equals(user.optString("facebook_userid"))) {
                return ok().put("data", new JSONObject()
                        .put("User", userView(user).put("facebook_token", facebookToken)));
            }
        }
        return refused("msg", "No hay una cuenta con ese usuario de Facebook");
    }

    public synchronized JSONObject updateUserCity(String cityId, String userId) throws JSONException {
        JSONObject user = user(userId);
        if (user == null || city(cityId) == null) {
            return refused("msg", "Usuario o ciudad desconocidos");
        }
        user.put("ciudad_id", cityId);
        return ok();
    }

    /** recordar_password: records the reset mail for a known e-mail. */
    public synchronized JSONObject remindPassword(String email) throws JSONException {
        if (userByEmail(email) == null) {
            return refused("msg", "Ese correo no está registrado");
        }
        passwordReminders.add(email.trim().toLowerCase());
        return ok().put("msg", "Te enviamos un correo para cambiar tu contraseña");
    }

    /** The verifier a registered user's OAuth authorization must carry, or null. */
    public synchronized String authorizationToken(String userId, String email) {
        JSONObject user = userByEmail(email);
        return user != null && user.optString("id").equals(userId) ? user.optString("authorization_token") : null;
    }

    // ------------------------------------------------------------------ orders

    /**
     * pedido_atomico: creates the guest's account (or takes the account of that e-mail when the
     * password matches), checks the restaurant, its coverage and the coupon, takes the coupon's and the
     * paid card's bank campaign's discounts off the total, and places the order.
     */
    public synchronized JSONObject atomicOrder(JSONObject address, JSONObject userData, JSONObject delivery,
                                               String cityId, boolean takeout) throws JSONException {
        String email = userData.optString("email").trim().toLowerCase();
        String password = decrypt(userData.optString("password"));
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || password.isEmpty()) {
            return refused("msg", "El correo y la contraseña son obligatorios");
        }
        JSONObject orderData = delivery.getJSONObject("info_pedido");
        JSONObject restaurant = restaurant(orderData.getJSONObject("establecimiento").optString("id"));
        if (restaurant == null) {
            return refused("msg", "Establecimiento no encontrado");
        }
        if (!isOpen(restaurant)) {
            return refused("msg", "El establecimiento está cerrado");
        }
        if (!takeout && coveringArea(restaurant, address.optString("gps")) == null) {
            return refused("msg", "El establecimiento no llega a esta dirección");
        }
        JSONObject user = userByEmail(email);
        if (user != null && !user.getString("password").equals(password)) {
            return refused("msg", "Ese correo ya está registrado con otra contraseña");
        }
        JSONObject payment = delivery.optJSONObject("info_pago");
        JSONObject online = payment == null ? null : payment.optJSONObject("pago_online");
        String cardNumber = online == null ? "" : online.optString("numero_tarjeta");
        if (online != null && online.has("tarjeta_id")) {
            JSONArray saved = user == null ? null : user.optJSONArray("tarjetas");
            for (int i = 0; saved != null && i < saved.length(); i++) {
                if (saved.getJSONObject(i).getString("id").equals(online.getString("tarjeta_id"))) {
                    cardNumber = saved.getJSONObject(i).getString("numero");
                }
            }
            if (cardNumber.isEmpty()) {
                return refused("msg", "Tarjeta no encontrada");
            }
        }
        double total = orderData.optDouble("total", 0);
        JSONObject couponData = delivery.optJSONObject("cupon");
        if (couponData != null) {
            JSONObject applied = applyCoupon(couponData.optString("codigo"),
                    user == null ? "" : user.getString("id"), restaurant.getString("id"), cityId, orderData);
            if (!applied.getBoolean("response")) {
                return refused("msg", applied.getString("message"));
            }
            total = applied.getJSONObject("data").getDouble("new_value");
        }
        // the bank campaign the app applied (campania_id), when the paid card is of that campaign:
        // its discount off the undiscounted total, on top of the coupon's, as DiscountManager takes it
        JSONArray campaignDiscounts = bankCampaign(cityId, cardNumber).optJSONArray("data");
        for (int i = 0; payment != null && campaignDiscounts != null && i < campaignDiscounts.length(); i++) {
            JSONObject discount = campaignDiscounts.getJSONObject(i);
            if (discount.getString("id").equals(payment.optString("campania_id"))) {
                double value = discount.getDouble("valor_descuento");
                total = Math.max(0, total - (discount.getString("tipo_descuento").equals("porcentaje")
                        ? orderData.optDouble("total", 0) * value / 100 : value));
            }
        }
        JSONObject recibe = delivery.optJSONObject("info_usuario") == null ? new JSONObject()
                : delivery.getJSONObject("info_usuario").optJSONObject("Recibe");
        recibe = recibe == null ? new JSONObject() : recibe;
        if (user == null) {
            user = new JSONObject().put("id", String.valueOf(nextUserId++))
                    .put("nombre", userData.optString("nombre")).put("email", email).put("password", password)
                    .put("documento", recibe.optString("documento", ""))
                    .put("celular", recibe.optString("celular", ""))
                    .put("ciudad_id", cityId).put("facebook_userid", "").put("pedidos", 0)
                    .put("authorization_token", UUID.randomUUID().toString())
                    .put("direcciones", new JSONArray());
            users.add(user);
        }
        if (couponData != null) {
            couponUses.computeIfAbsent(couponData.optString("codigo").trim().toUpperCase(), c -> new HashMap<>())
                    .merge(user.getString("id"), 1, Integer::sum);
        }
        if (!takeout) {
            user.getJSONArray("direcciones").put(new JSONObject().put("id", String.valueOf(nextAddressId++))
                    .put("nombre", address.optString("nombre", ""))
                    .put("direccion", address.optString("direccion", "")).put("gps", address.optString("gps"))
                    .put("ciudad_id", cityId));
        }
        JSONObject order = new JSONObject().put("usuario_id", user.getString("id")).put("ciudad_id", cityId)
                .put("establecimiento_id", restaurant.getString("id")).put("total", total)
                .put("creado", ZonedDateTime.now(zone).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
                .put("estado_id", "1").put("para_llevar", takeout)
                .put("forma_pago", online != null ? "Tarjeta Crédito" : recibe.optString("forma_pago", ""))
                .put("direccion", takeout ? "" : address.optString("direccion", ""))
                .put("items", orderData.getJSONObject("establecimiento").optJSONArray("items"));
        addOrder(order, restaurant, user);
        JSONObject placed = new JSONObject().put("pedido_id", order.getString("pedido_id"))
                .put("numero_orden", order.getString("numero_orden"))
                .put("soporte", city(cityId) == null ? new JSONObject() : city(cityId).getJSONObject("soporte"));
        if (online != null) {
            JSONObject paid = pay(order, cardNumber);
            placed.put("info_pago_online", new JSONObject().put("marca", paid.getString("marca"))
                    .put("alias", paid.getString("alias")).put("uuid", paid.getString("uuid"))
                    .put("comprobante_pago", paid.getString("comprobante_pago")));
        }
        return ok().put("crear_usuario", new JSONObject().put("User", userView(user))).put("hacer_pedido", placed);
    }

    /** get_ultimos_pedidos: the user's last ten orders in the city, newest first. */
    public synchronized JSONObject lastOrders(String userId, String cityId) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = orders.size() - 1; i >= 0 && list.length() < 10; i--) {
            JSONObject order = orders.get(i);
            if (order.getString("usuario_id").equals(userId) && order.getString("ciudad_id").equals(cityId)) {
                list.put(order);
            }
        }
        return ok().put("data", list);
    }

    /** historial_pagos: the user's online payments in the city, newest first. */
    public synchronized JSONObject paymentHistory(String userId, String cityId) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = payments.size() - 1; i >= 0; i--) {
            JSONObject paid = payments.get(i);
            if (paid.getString("usuario_id").equals(userId) && paid.getString("ciudad_id").equals(cityId)) {
                list.put(paid);
            }
        }
        return ok().put("data", list);
    }

    public synchronized JSONObject survey() throws JSONException {
        return ok().put("data", seed.getJSONArray("encuesta"));
    }

    /** The survey answer of an order; "-1" when the user closed the survey. */
    public synchronized JSONObject answerSurvey(String userId, String optionId, String orderId)
            throws JSONException {
        surveyAnswers.add(new JSONObject().put("usuario_id", userId).put("opcion_id", optionId)
                .put("pedido_id", orderId));
        return ok();
    }

    // ------------------------------------------------------------------ geocoder

    /** The nearest address the seed knows, in the geocoder's answer shape. */
    public synchronized JSONObject geocode(String latlng) throws JSONException {
        JSONArray known = seed.getJSONArray("geocodificador");
        JSONObject nearest = null;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < known.length(); i++) {
            JSONObject place = known.getJSONObject(i);
            double km = distanceKm(latlng, place.getDouble("lat") + "," + place.getDouble("lng"));
            if (km < best) {
                best = km;
                nearest = place;
            }
        }
        // A point that does not parse makes every distance Double.MAX_VALUE, so no place is below
        // best and the answer is INVALID_REQUEST; an empty geocodificador list gives the same. Any
        // readable point otherwise gets the nearest seed place, however far away it is. The Google
        // geocoder instead looks up the address at the point itself.
        if (nearest == null) {
            return new JSONObject().put("status", "INVALID_REQUEST").put("results", new JSONArray());
        }
        // Each result has only formatted_address and geometry.location, and there is always
        // exactly one. Google's reverse-geocoding results also carry fields such as
        // address_components, place_id and types.
        return new JSONObject().put("status", "OK").put("results", new JSONArray().put(new JSONObject()
                .put("formatted_address", nearest.getString("formatted_address"))
                .put("geometry", new JSONObject().put("location", new JSONObject()
                        .put("lat", nearest.getDouble("lat")).put("lng", nearest.getDouble("lng"))))));
    }

    // ------------------------------------------------------------------ what the tests look at

    /** The live part of the seed under key (e.g. "aplicaciones"), for a test to change. */
    public synchronized JSONObject seed(String key) throws JSONException {
        return seed.getJSONObject(key);
    }

    /** Records an online payment, in any state (e.g. "PAGADA"), as historial_pagos lists it. */
    public synchronized void recordPayment(JSONObject paid) {
        payments.add(paid);
    }

    public synchronized List<JSONObject> orders() {
        return new ArrayList<>(orders);
    }

    public synchronized List<JSONObject> surveyAnswers() {
        return new ArrayList<>(surveyAnswers);
    }

    public synchronized List<String> passwordReminders() {
        return new ArrayList<>(passwordReminders);
    }

    public synchronized JSONObject userByEmail(String email) {
        for (JSONObject user : users) {
            if (user.optString("email").equalsIgnoreCase(email == null ? "" : email.trim())) {
                return user;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ helpers

    /** Stores the order as the history lists it; its "1" offers calling the restaurant unless the seed's acepta_llamadas is false. */
    private void addOrder(JSONObject order, JSONObject restaurant, JSONObject user) throws JSONException {
        String state = order.getString("estado_id");
        order.put("pedido_id", String.valueOf(nextOrderId++))
                .put("numero_orden", String.valueOf(nextOrderNumber++))
                .put("establecimiento_nombre", restaurant.getString("nombre"))
                .put("logo", restaurant.getString("logo_path"))
                .put("hora", order.getString("creado").substring(11, 16))
                .put("estado", state.equals("2") ? "CONFIRMADO" : state.equals("4") ? "RECHAZADO" : "RECIBIDO")
                .put("msg", order.optString("msg", "")).put("comprobante_pago", JSONObject.NULL).put("uuid", "").put("marca", "").put("alias", "")
                .put("establecimiento_telefonos", restaurant.getString("telefonos"))
                .put("telefono_inbound", restaurant.getString("telefonos"))
                .put("correo_inbound", city(order.getString("ciudad_id")).getString("callcenter"))
                .put("contactar_chat", order.optString("contactar_chat", "1"))
                .put("1", restaurant.optBoolean("acepta_llamadas", true) ? "1" : "0");
        orders.add(order);
        user.put("pedidos", user.getInt("pedidos") + 1);
    }

    private JSONObject pay(JSONObject order, String cardNumber) throws JSONException {
        String digits = cardNumber.replaceAll("\\D", "");
        String brand = digits.startsWith("4") ? "VISA" : digits.matches("5[1-5].*") ? "MASTERCARD"
                : digits.matches("3[47].*") ? "AMEX" : digits.matches("3(0[0-5]|[68]).*") ? "DINERS" : "OTRA";
        String alias = "************" + (digits.length() >= 4 ? digits.substring(digits.length() - 4) : digits);
        String receipt = "<html><body><h3>Pago aprobado</h3><p>Pedido " + order.getString("numero_orden")
                + "</p><p>" + brand + " " + alias + "</p><p>Total " + amount(order.getDouble("total"))
                + "</p></body></html>";
        String uuid = UUID.randomUUID().toString();
        order.put("comprobante_pago", receipt).put("uuid", uuid).put("marca", brand).put("alias", alias);
        JSONObject paid = new JSONObject().put("usuario_id", order.getString("usuario_id"))
                .put("ciudad_id", order.getString("ciudad_id")).put("pedido_id", order.getString("pedido_id"))
                .put("estado", "PAGADA").put("marca", brand).put("alias", alias).put("creado", order.getString("creado"))
                .put("total", amount(order.getDouble("total"))).put("uuid", uuid).put("comprobante_pago", receipt);
        payments.add(paid);
        return paid;
    }

    private int uses(String code, String userId) {
        Map<String, Integer> byUser = couponUses.get(code.toUpperCase());
        return byUser == null || !byUser.containsKey(userId) ? 0 : byUser.get(userId);
    }

    /** A city config: the seed's city with its address form expanded. */
    private JSONObject city(String cityId) throws JSONException {
        JSONObject city = cityJson(cityId);
        if (city == null) {
            return null;
        }
        JSONObject copy = new JSONObject(city.toString());
        copy.put("estructura_direccion", seed.getJSONObject("formularios").getJSONArray(city.getString("estructura_direccion")));
        return copy;
    }

    private JSONObject cityJson(String cityId) throws JSONException {
        JSONArray cities = seed.getJSONArray("ciudades");
        for (int i = 0; i < cities.length(); i++) {
            if (cities.getJSONObject(i).getString("id").equals(cityId)) {
                return cities.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject restaurant(String restaurantId) throws JSONException {
        JSONArray all = seed.getJSONArray("establecimientos");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("id").equals(restaurantId)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    /** A copy of the product of that id among the menu's categories, or null. */
    private JSONObject menuProduct(String menuId, String productId) throws JSONException {
        JSONArray categories = seed.getJSONObject("menus").getJSONArray(menuId);
        for (int c = 0; c < categories.length(); c++) {
            JSONArray products = categories.getJSONObject(c).getJSONArray("Productos");
            for (int p = 0; p < products.length(); p++) {
                if (products.getJSONObject(p).getString("id").equals(productId)) {
                    return new JSONObject(products.getJSONObject(p).toString());
                }
            }
        }
        return null;
    }

    private JSONObject user(String userId) {
        for (JSONObject user : users) {
            if (user.optString("id").equals(userId)) {
                return user;
            }
        }
        return null;
    }

    /** What the app reads of a restaurant (Establecimiento, and the rows of the list). */
    private JSONObject restaurantView(JSONObject restaurant) throws JSONException {
        boolean open = isOpen(restaurant);
        return new JSONObject().put("id", restaurant.getString("id")).put("nombre", restaurant.getString("nombre"))
                .put("establecimiento_nombre", restaurant.getString("nombre"))
                .put("logo_path", restaurant.getString("logo_path")).put("img_url", restaurant.getString("logo_path"))
                .put("banner_path", restaurant.getString("banner_path")).put("categorias", restaurant.getString("categorias"))
                .put("metodos_de_pago", restaurant.getString("metodos_de_pago"))
                .put("tarifa_domicilio", restaurant.getString("tarifa_domicilio"))
                .put("funcion_domicilio", restaurant.getString("funcion_domicilio"))
                .put("tiempo_domicilio", restaurant.getString("tiempo_domicilio"))
                .put("pedido_minimo", restaurant.getString("pedido_minimo")).put("precio", restaurant.getString("pedido_minimo"))
                .put("rating", restaurant.getInt("rating")).put("establecimiento_rating", restaurant.getInt("rating"))
                .put("habilita_rating", restaurant.optBoolean("habilita_rating", true))
                .put("descuento", restaurant.opt("descuento") == null ? false : restaurant.get("descuento"))
                .put("destacado", restaurant.optInt("destacado", 0)).put("product_express", false)
                .put("mensaje_usuario", restaurant.optString("mensaje_usuario", "")).put("abierto", open).put("estado", open ? 1 : 0)
                .put("abre_en", open ? "" : restaurant.getJSONObject("horario").getString("abre"))
                .put("telefonos", restaurant.getString("telefonos"));
    }

    /** The first of the restaurant's areas that holds the point, or null. */
    private JSONObject coveringArea(JSONObject restaurant, String latlong) throws JSONException {
        JSONArray areas = restaurant.getJSONArray("cobertura");
        for (int i = 0; i < areas.length() && latlong.contains(","); i++) {
            JSONObject area = areas.getJSONObject(i);
            if (distanceKm(latlong, area.getString("centro")) <= area.getDouble("radio_km")) {
                return area;
            }
        }
        return null;
    }

    /** Open between "abre" and "cierra" (HH:mm, local time of the seed's zone; 24:00 = midnight). */
    private boolean isOpen(JSONObject restaurant) throws JSONException {
        JSONObject hours = restaurant.getJSONObject("horario");
        int now = LocalTime.now(zone).toSecondOfDay() / 60;
        return now >= minutes(hours.getString("abre")) && now < minutes(hours.getString("cierra"));
    }

    private static int minutes(String hhmm) {
        String[] parts = hhmm.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    /** Great-circle distance between two "lat,lng" points; unreadable points are infinitely far. */
    static double distanceKm(String from, String to) {
        try {
            String[] a = from.split(",");
            String[] b = to.split(",");
            double lat1 = Math.toRadians(Double.parseDouble(a[0].trim()));
            double lat2 = Math.toRadians(Double.parseDouble(b[0].trim()));
            double dLat = lat2 - lat1;
            double dLng = Math.toRadians(Double.parseDouble(b[1].trim()) - Double.parseDouble(a[1].trim()));
            double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                    + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
            return 2 * 6371 * Math.asin(Math.sqrt(h));
        } catch (RuntimeException e) {
            return Double.MAX_VALUE;
        }
    }

    /** The password the app sends RSA-encrypted (Base64); text that does not decrypt is taken as is. */
    private String decrypt(String encrypted) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, passwordKey);
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(encrypted)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return encrypted;
        }
    }

    /** Whole amounts as integers, so the app's locale parsing reads them alike everywhere. */
    private static Object amount(double value) {
        return value == Math.rint(value) ? (Object) (long) value : (Object) value;
    }

    private JSONObject userView(JSONObject user) throws JSONException {
        return new JSONObject().put("id", user.getString("id")).put("nombre", user.getString("nombre"))
                .put("email", user.getString("email")).put("documento", user.optString("documento", ""))
                .put("celular", user.optString("celular", "")).put("pedidos", user.getInt("pedidos"))
                .put("facebook_userid", user.optString("facebook_userid", ""))
                .put("ciudad_id", user.optString("ciudad_id", ""))
                .put("authorization_token", user.getString("authorization_token"));
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("response", true);
    }

    private static JSONObject refused(String key, String message) throws JSONException {
        return new JSONObject().put("response", false).put(key, message);
    }
}
