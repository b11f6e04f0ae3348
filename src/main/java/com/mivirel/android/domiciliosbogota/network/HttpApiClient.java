/*
 * Sends the app's API calls over HTTP and returns each reply body as a JSONObject or a String.
 * Each public request method builds a GET or POST from name-value pairs, optionally OAuth-signs it
 * with a timestamp derived from stored preferences, and runs it on a fresh AndroidHttpClient with
 * a 60-second connect timeout. A 401 reply leads to a token refresh and a resend, or to the splash
 * screen being started. All state is static and shared: initialize must run before any signed
 * call, and setContext must run before a 401 can start the splash screen.
 */
package com.mivirel.android.domiciliosbogota.network;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;

import com.mivirel.android.domiciliosbogota.ui.SplashScreenActivity;
import com.mivirel.android.domiciliosbogota.util.DeliveryUtils;
import com.mivirel.android.domiciliosbogota.util.Logger;
import com.mivirel.android.domiciliosbogota.util.OAuthManager;
import com.crashlytics.android.Crashlytics;
import com.newrelic.agent.android.instrumentation.HttpInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only helper: callers never create an instance, and every flag below is shared by all
 * requests in the process.
 */
public class HttpApiClient {

    private static final String TAG = HttpApiClient.class.getSimpleName();
    /**
     * Read only by requestJson, which passes it to executeRequest; executeRequest sets it back to
     * true, so setSignRequests(false) affects just the next request that reaches it.
     */
    private static boolean signRequests = true;
    /**
     * When true, requestJson and requestJsonUnsigned skip the network and return an empty
     * JSONObject, and the 401 paths do not start the splash screen.
     */
    private static boolean disabled = false;
    /**
     * Read and set only on the 401 path of requestString and cleared by setDisabled; it persists
     * across calls.
     */
    private static boolean retriedString = false;
    /**
     * Read and set only on the 401 path of requestJsonWithRetry and cleared by setDisabled; it
     * persists across calls.
     */
    private static boolean retriedJson = false;
    private static OAuthManager oauth;
    /**
     * Used only to start SplashScreenActivity on a 401; it stays null until setContext is called.
     */
    private static Context context;
    /**
     * Supplies the stored "difference" value used for the OAuth timestamp and is passed to every
     * token refresh.
     */
    private static SharedPreferences prefs;

    /**
     * Builds the OAuth manager from the consumer key and secret returned by DeliveryUtils and
     * keeps the same settings for timestamps and refreshes.
     */
    public static void initialize(SharedPreferences settings) throws OAuthMessageSignerException, OAuthNotAuthorizedException, OAuthExpectationFailedException, OAuthCommunicationException {
        oauth = new OAuthManager(DeliveryUtils.getConsumerKey(), DeliveryUtils.getConsumerSecret(), settings);
        prefs = settings;
    }

    public static void setContext(Context c) {
        context = c;
    }

    /**
     * The method must be exactly "POST" or "GET" because the check is case-sensitive.
     * OutOfMemoryError, URI, encoding and JSON failures are all rethrown as IOException carrying
     * the original message, so callers handle a single exception type.
     */
    public static JSONObject requestJson(String hostUrl, String calledUrl, String method,
                                         List<NameValuePair> nameValuePairs, Long time) throws IOException {

        Logger.debug("iarl", "makeHttpRequest jsonobject");

        JSONObject jObj = new JSONObject();
        try {
            // Making HTTP request
            HttpRequestBase httpRequest = null;
            // The two parts are joined with no separator, so the host or the path must supply the
            // slash.
            calledUrl = hostUrl + calledUrl;


            // Checking http request method type
            if (method.equals("POST")) {
                httpRequest = buildPost(calledUrl, nameValuePairs);

            } else if (method.equals("GET")) {
                // appending params to url
                httpRequest = buildGet(calledUrl, nameValuePairs);
            }

            // When disabled, the empty JSONObject created above is returned instead of null.
            if(!disabled){

                // Passing firstAttempt as true allows executeRequest one token refresh and resend
                // on a 401. Whether the request is signed follows the current signRequests flag.
                String json = executeRequest(httpRequest, true, signRequests);

                jObj = JSONObjectInstrumentation.init(json);
            }


        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        } catch (URISyntaxException e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        } catch (JSONException e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }

        return jObj;
    }

    /**
     * Takes a full URL and never signs the request. A 401 still goes through executeRequest's
     * single refresh-and-resend, and that call also resets signRequests to true.
     */
    public static JSONObject requestJsonUnsigned(String calledUrl, String method,
                                                 List<NameValuePair> nameValuePairs) throws IOException {
        Logger.debug("iarl", "makeHttpRequest 2 ");
        JSONObject jObj = new JSONObject();
        try {
            // Making HTTP request
            HttpRequestBase httpRequest = null;



            // Checking http request method type
            if (method.equals("POST")) {
                httpRequest = buildPost(calledUrl, nameValuePairs);

            } else if (method.equals("GET")) {
                // appending params to url
                httpRequest = buildGet(calledUrl, nameValuePairs);
            }



            if(!disabled){

                // making request
                Logger.debug("LOG URL DELIVERY", "request NOT SIGNED: " + httpRequest.getURI());

                String json = executeRequest(httpRequest, true, false);

                jObj = JSONObjectInstrumentation.init(json);
            }


        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        } catch (URISyntaxException e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        } catch (JSONException e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }

        return jObj;
    }


    /**
     * Handles its own client instead of using executeRequest and always signs. A 200 reply is
     * parsed into JSON. Any other status except 401 closes the client and returns null rather than
     * throwing.
     */
    public static JSONObject requestJsonWithRetry(String calledUrl, String method,
                                                  List<NameValuePair> nameValuePairs) throws IOException {

        Logger.debug("iarl", "makeHttpRequest 3 ");

        JSONObject jObj = null;
        HttpRequestBase httpRequest = null;
        AndroidHttpClient client = null;
        try {
            // Checking http request method type
            if (method.equals("POST")) {
                httpRequest = buildPost(calledUrl, nameValuePairs);

            } else if (method.equals("GET")) {
                // appending params to url
                httpRequest = buildGet(calledUrl, nameValuePairs);
            }

            // Making HTTP request
            client = AndroidHttpClient.newInstance("android");
            // Bounds only the time to open the connection (60000 ms = 60 s), not the time spent
            // waiting for the reply.
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 60000);
            HttpResponse httpResponse = null;

            // The request stays null when the method is neither "POST" nor "GET", and signing is
            // skipped in that case.
            if (httpRequest != null) {
                signRequest(httpRequest);
                Logger.debug("LOG URL DELIVERY", "request AuthorizationTokenOAUTH: " + httpRequest.getURI());
            }

            // making request
            httpResponse = execute(client, httpRequest);

            // checking response status
            final StatusLine statusline = httpResponse.getStatusLine();
            if (statusline.getStatusCode() != 200) {

                // Closed first because no non-200 branch reads the response entity.
                client.close();

                // On a 401, retriedJson decides between two paths: refresh the token and call this
                // method again, or clear the flag and send the user to the splash screen.
                if (statusline.getStatusCode() == 401) {
                    Logger.debug("LOG URL DELIVERY", "request FAILED AccessTokenOAUTH: " + httpRequest.getURI());
                    if (retriedJson) {
                        Logger.debug("LOG URL DELIVERY ", "Oauth Fail return 401, try to sign and send again. AuthorizationTokenOAUTH " + httpResponse.getStatusLine());
                        DeliveryUtils.refreshOAuthToken(prefs);
                        jObj = requestJsonWithRetry(calledUrl, method, nameValuePairs);
                        retriedJson = true;
                        return jObj;
                    } else {
                        Logger.debug("LOG URL DELIVERY ", "Oauth Fail return 401, second try, reset APP!. AuthorizationTokenOAUTH");
                        retriedJson = false;

                        // restart the app from the splash screen
                        if (!disabled) {
                            Intent intent = new Intent(context, SplashScreenActivity.class);
                            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context
                            // that may not be an Activity. SINGLE_TOP reuses the splash screen if
                            // it is already on top.
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Logger.debug("LOG DELIVERY", "App RESET!!!");
                            context.startActivity(intent);
                            // Callers receive null here and must handle it.
                            return null;
                        }
                    }
                }
            } else {
                // getting response
                HttpEntity httpEntity = httpResponse.getEntity();

                try {
                    // convert response to String
                    String result = EntityUtils.toString(httpEntity, HTTP.UTF_8);
                    Logger.debug("LOG URL DELIVERY", "HTTP URL AuthorizationTokenOAUTH (excecuted): " + httpRequest.getURI() + " response: " + result);

                    jObj = JSONObjectInstrumentation.init(result);
                    // Releases the entity's stream before the client is shut down.
                    httpEntity.consumeContent();

                    client.close();


                } catch (Exception es) {

                    // Any failure while reading or parsing, including a JSONException, ends up
                    // here. The IOException message is the status line, such as the 200 line, so
                    // the actual cause only appears in the printed stack trace.
                    System.gc();

                    client.close();
                    es.printStackTrace();
                    throw new IOException("" + httpResponse.getStatusLine());
                }
            }

        } catch (URISyntaxException e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }




        return jObj;
    }

    /**
     * Works like requestJsonWithRetry but returns the raw body, using retriedString for its 401
     * handling. Because result starts as "", a non-200 status other than 401, or a 401 that starts
     * the splash screen, returns an empty string rather than null or an exception.
     */
    public static String requestString(String calledUrl, String method,
                                       List<NameValuePair> nameValuePairs) throws IOException {
        String result = "";

        try {
            HttpRequestBase httpRequest = null;

            // Checking http request method type
            if (method.equals("POST")) {
                httpRequest = buildPost(calledUrl, nameValuePairs);

            } else if (method.equals("GET")) {
                // appending params to url
                httpRequest = buildGet(calledUrl, nameValuePairs);
            }



            HttpResponse httpResponse = null;
            AndroidHttpClient client = AndroidHttpClient.newInstance("android");
            // Bounds only the time to open the connection (60000 ms = 60 s), not the time spent
            // waiting for the reply.
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 60000);

            if (httpRequest != null) {
                signRequest(httpRequest);
                Logger.debug("LOG URL DELIVERY", "request AccessTokenOAUTH: " + httpRequest.getURI());
            }

            // making request
            httpResponse = execute(client, httpRequest);

            // checking response status
            final StatusLine statusline = httpResponse.getStatusLine();
            if (statusline.getStatusCode() != 200) {

                client.close();

                if (statusline.getStatusCode() == 401) {
                    Logger.debug("LOG URL DELIVERY", "request FAILED AccessTokenOAUTH: " + httpRequest.getURI());
                    if (retriedString) {
                        Logger.debug("LOG URL DELIVERY ", "Oauth Fail return 401, try to sign and send again. AccessTokenOAUTH " + httpResponse.getStatusLine());
                        DeliveryUtils.refreshOAuthToken(prefs);
                        result =  requestString(calledUrl, method, nameValuePairs);
                        retriedString = true;
                        return result;
                    } else {
                        Logger.debug("LOG URL DELIVERY ", "Oauth Fail return 401, second try, throw Exception to UI. AccessTokenOAUTH");
                        retriedString = false;
                        // restart the app from the splash screen
                        if (!disabled) {

                            Intent intent = new Intent(context, SplashScreenActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Logger.debug("LOG DELIVERY", "App RESET!!!");
                            context.startActivity(intent);
                        }
                    }
                }
            } else {

                // getting response
                HttpEntity httpEntity = httpResponse.getEntity();

                try {
                    // convert response to String
                    result = EntityUtils.toString(httpEntity, HTTP.UTF_8);
                    // Unlike the JSON variants, the response body is not logged here.
                    Logger.debug("LOG URL DELIVERY", "HTTP URL AccessTokenOAUTH (excecuted): " + httpRequest.getURI());
                    httpEntity.consumeContent();
                    client.close();

                } catch (Exception es) {
                    System.gc();
                    client.close();
                    es.printStackTrace();
                    throw new IOException("" + httpResponse.getStatusLine());

                }

            }


        } catch (URISyntaxException e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }

        return result;
    }


    /** Sends the request; a failed connection still releases the client. */
    private static HttpResponse execute(AndroidHttpClient client, HttpRequestBase httpRequest) throws IOException {
        try {
            if (!(client instanceof HttpClient)) {
                return client.execute(httpRequest);
            } else {
                return HttpInstrumentation.execute((HttpClient) client, httpRequest);
            }
        } catch (IOException e) {
            client.close();
            throw e;
        }
    }

    /**
     * Opens a new client for each attempt. A 200 reply returns the UTF-8 body. The first 401
     * refreshes the token and resends the same request object with firstAttempt set to false. A
     * second 401 throws an IOException whose message is the status line. Any other non-200 status
     * throws at once.
     */
    private static String executeRequest(HttpRequestBase httpRequest, boolean firstAttempt, boolean isSigning) throws IOException, OutOfMemoryError {

        String result = "";
        AndroidHttpClient client = AndroidHttpClient.newInstance("android");
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 60000);


        if (isSigning && httpRequest != null) {
            signRequest(httpRequest);
        }
        // Resetting here means a one-time setSignRequests(false) never carries over to later
        // calls. The recursive resend below reuses the isSigning argument, not this flag.
        signRequests = true;

        HttpResponse httpResponse = null;

        httpResponse = execute(client, httpRequest);

        // checking response status, if not 200 throw exception
        final StatusLine statusline = httpResponse.getStatusLine();
        if (httpRequest.getMethod().compareTo("POST")==0) {
            // Reads the form parameters back out of the already-sent entity, only for logging. The
            // cast relies on POST requests being the HttpPost built by buildPost.
            List<NameValuePair> params = new ArrayList<NameValuePair>(URLEncodedUtils.parse(((HttpPost)httpRequest).getEntity()));
            Logger.debug("LOG URL DELIVERY", "request: " + httpRequest.getURI() + " params POST: "+params.toString());
        } else {
            Logger.debug("LOG URL DELIVERY", "request: " + httpRequest.getURI());
        }
        if (statusline.getStatusCode() != 200) {
            // The client is closed before any throw or resend, so each attempt releases its own
            // client.
            client.close();
            if (statusline.getStatusCode() == 401) {
                Logger.debug("LOG URL DELIVERY", "request FAILED: " + httpRequest.getURI());

                if (!firstAttempt) {
                    Logger.debug("LOG URL DELIVERY ", "Oauth Fail return 401, second try, throw Exception to UI.");
                    throw new IOException("" + httpResponse.getStatusLine());
                } else {
                    Logger.debug("LOG URL DELIVERY ", "Oauth Fail return 401, try to sign and send again. " + httpResponse.getStatusLine());
                    DeliveryUtils.refreshOAuthToken(prefs);
                    // Reuses the same request object. signRequest strips the previous
                    // Authorization header before it signs again.
                    result = executeRequest(httpRequest, false, isSigning);


                }
            } else {
                throw new IOException("" + httpResponse.getStatusLine());
            }
        } else {

            // getting response
            HttpEntity httpEntity = httpResponse.getEntity();


            try {

                // convert response to String
                result = EntityUtils.toString(httpEntity, HTTP.UTF_8);
                Logger.debug("LOG URL DELIVERY", "HTTP URL (excecuted): " + httpRequest.getURI() + " response: " + result);
                httpEntity.consumeContent();
                client.close();

            } catch (Exception e) {
                System.gc();
                client.close();
                e.printStackTrace();
                throw new IOException("" + httpResponse.getStatusLine());
            }


        }
        return result;

    }

    /**
     * A malformed URL raises URISyntaxException. The pairs are sent as a UTF-8 form-encoded body,
     * and an empty list produces an empty body.
     */
    private static HttpPost buildPost(String url, List<NameValuePair> nameValuePairs) throws URISyntaxException, IOException {
        HttpPost httpPost = new HttpPost();
        // adding post params
        httpPost.setURI(new URI(url));
        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
        return httpPost;
    }

    /**
     * Always appends "?" followed by the form-encoded pairs. For example, [a=1, b="x y"] yields
     * "url?a=1&b=x+y", and an empty list yields "url?".
     */
    private static HttpGet buildGet(String url, List<NameValuePair> nameValuePairs) throws URISyntaxException, IOException {
        HttpGet httpGet = new HttpGet();
        String paramString = URLEncodedUtils.format(nameValuePairs, "UTF-8");
        url += "?" + paramString;
        httpGet.setURI(new URI(url));
        return httpGet;
    }

    /**
     * Failures while signing are printed or, for NullPointerException, reported to Crashlytics,
     * and are never rethrown. The caller therefore sends the request whether or not the signing
     * step finished.
     */
    private static void signRequest(HttpRequestBase httpRequest) throws IOException {


        try {
            oauth.signpost.http.HttpParameters params = new oauth.signpost.http.HttpParameters();
            // The stored "difference" defaults to the current epoch time in seconds when it is
            // missing. DeliveryUtils turns it into the timestamp that is signed.
            params.put("oauth_timestamp", String.valueOf(DeliveryUtils.getServerTimestamp(prefs.getLong("difference", System.currentTimeMillis() / 1000))));
            if (oauth == null) {
                DeliveryUtils.refreshOAuthToken(prefs);
            }
            oauth.getConsumer().setAdditionalParameters(params);
            // Parameters given to setAdditionalParameters() first are included when the request is signed on the next
            // line. Their order matters. A resend after a refresh drops the old signature first.
            httpRequest.removeHeaders("Authorization");
            oauth.getConsumer().sign(httpRequest);

        } catch (OAuthMessageSignerException e) {
            e.printStackTrace();
        } catch (OAuthExpectationFailedException e) {
            e.printStackTrace();
        } catch (OAuthCommunicationException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            Crashlytics.logException(e);
            Logger.debug(TAG, "signRequest Nullpointer");
        }
    }

    /**
     * Returns null until initialize has run.
     */
    public static OAuthManager getOauth() {
        return oauth;
    }

    public static void setSignRequests(boolean signRequests) {
        HttpApiClient.signRequests = signRequests;
    }

    /**
     * Also clears both retry flags, so the next 401 handling starts from a clean state.
     */
    public static void setDisabled(boolean disabled) {
        HttpApiClient.disabled = disabled;
        retriedString = false;
        retriedJson = false;
    }

    public static SharedPreferences getPrefs() {
        return prefs;
    }


    /**
     * Replaces only the preferences used here for timestamps and refreshes. The OAuthManager keeps
     * the settings it was given in initialize.
     */
    public static void setPrefs(SharedPreferences prefs) {
        HttpApiClient.prefs = prefs;
    }


}
