/*
 * Stand-in for the backend's OAuth 1.0a check (no such server exists here): rebuilds the
 * HMAC-SHA1 signature of a request from its method, URL and parameters (RFC 5849 3.4), the way
 * the server must to accept what signpost signs.
 */
package standin;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class OAuthSignature {

    private static final Pattern HEADER_PARAM = Pattern.compile("([A-Za-z0-9_\\-]+)=\"([^\"]*)\"");

    /** Encoded names and values, each name with its sorted values, as the base string sorts them. */
    private final TreeMap<String, TreeSet<String>> params = new TreeMap<>();

    /** Adds the decoded parameters of a query string or form body. */
    void addForm(String form) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            add(decode(name), decode(value));
        }
    }

    /** The oauth_* parameters of an Authorization header, decoded; realm and the signature left out. */
    static Map<String, String> headerParams(String authorization) {
        Map<String, String> found = new TreeMap<>();
        if (authorization != null && authorization.startsWith("OAuth ")) {
            Matcher m = HEADER_PARAM.matcher(authorization);
            while (m.find()) {
                found.put(m.group(1), decode(m.group(2)));
            }
        }
        return found;
    }

    void add(String name, String value) {
        if (!name.equals("realm") && !name.equals("oauth_signature")) {
            params.computeIfAbsent(encode(name), n -> new TreeSet<>()).add(encode(value));
        }
    }

    /** Base64 HMAC-SHA1 of METHOD&url&params with consumerSecret&tokenSecret. url: scheme://host[:port]/path */
    String sign(String method, String url, String consumerSecret, String tokenSecret) throws Exception {
        StringBuilder normalized = new StringBuilder();
        for (Map.Entry<String, TreeSet<String>> entry : params.entrySet()) {
            for (String value : entry.getValue()) {
                normalized.append(normalized.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(value);
            }
        }
        String base = method.toUpperCase() + "&" + encode(url) + "&" + encode(normalized.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret))
                .getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }
}
