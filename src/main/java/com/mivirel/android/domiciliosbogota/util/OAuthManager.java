/*
 * Runs an OAuth 1.0a handshake with HMAC-SHA1 signing against the request-token, access-token and
 * authorize endpoints under AppConfig.apiUrl. The constructor fetches a request token at once, so
 * a failed request makes construction throw. retrieveAccessToken then uses the consumer's request
 * token to contact the authorize endpoint. A guest gets its access token through the provider;
 * other users fetch theirs directly and have it parsed. The resulting token and secret are
 * returned, and getConsumer exposes the consumer that holds them for signing later requests.
 */
package com.mivirel.android.domiciliosbogota.util;

import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import com.mivirel.android.domiciliosbogota.model.AppConfig;
import com.mivirel.android.domiciliosbogota.network.HttpApiClient;

public class OAuthManager {
    private String callbackUrl;
    private oauth.signpost.OAuthProvider provider;
    private oauth.signpost.OAuthConsumer consumer;
    private SharedPreferences preferences;

    public OAuthManager(String cKey, String cSecret, SharedPreferences prefs)
            throws OAuthMessageSignerException,
            OAuthNotAuthorizedException, OAuthExpectationFailedException,
            OAuthCommunicationException {
        preferences = prefs;
        // we do not support user-defined callback urls
        provider = new oauth.signpost.commonshttp.CommonsHttpOAuthProvider(
                AppConfig.apiUrl + "/oauth/request_token",
                    AppConfig.apiUrl + "/oauth/access_token",
                    AppConfig.apiUrl + "/oauth/authorize");

        provider.setOAuth10a(true);
        // The field is still null here, so the callback is always "oob", the OAuth 1.0a value for
        // no redirect.
        callbackUrl = callbackUrl == null ? "oob" : callbackUrl;
        consumer = new oauth.signpost.commonshttp.CommonsHttpOAuthConsumer(cKey, cSecret);
        consumer.setMessageSigner(new oauth.signpost.signature.HmacSha1MessageSigner());

        // The stored "difference" preference, defaulting to the current epoch seconds, goes
        // through DeliveryUtils.getServerTimestamp. The result is sent as a custom oauth_timestamp
        // parameter with the token request.
        long timestamp = DeliveryUtils.getServerTimestamp(prefs.getLong("difference",System.currentTimeMillis() / 1000L));
        String mTimeStamp = String.valueOf(timestamp);

        Logger.debug("OAUTH ClickDelivery", "after retreiveRequestToken Test ");

        provider.retrieveRequestToken(consumer, callbackUrl, "oauth_timestamp", mTimeStamp);


        Logger.debug("OAUTH ClickDelivery",
                "after retreiveRequestToken Token: " + consumer.getToken());

        Logger.debug("OAUTH ClickDelivery",
                "after retreiveRequestToken Secret: ***");
    }

    public String[] retrieveAccessToken() throws OAuthMessageSignerException,
            OAuthNotAuthorizedException, OAuthExpectationFailedException,
            OAuthCommunicationException, IOException {
        String urlOAuth = provider.getAuthorizationWebsiteUrl();
        String urlGetToken = provider.getAccessTokenEndpointUrl();
        List<NameValuePair> accessCredentials = new ArrayList<>();
        List<NameValuePair> accessToken_temp = new ArrayList<>();
        String oauth_verifier="0";

        // A missing IS_GUEST key counts as a guest. Only the non-guest path sends email and a
        // verifier, and only that path fills accessToken_temp.
        if(preferences.getBoolean("IS_GUEST",true)){
            accessCredentials.add(new BasicNameValuePair("usuario_id", preferences.getString("User", "0")));
            accessCredentials.add(new BasicNameValuePair("oauth_token", consumer.getToken()));
        }else{
            accessCredentials.add(new BasicNameValuePair("usuario_id", preferences.getString("User", "0")));
            accessCredentials.add(new BasicNameValuePair("email", preferences.getString("email", "")));
            oauth_verifier=preferences.getString("authorization_token","0");
            accessCredentials.add(new BasicNameValuePair("oauth_token", consumer.getToken()));
            accessCredentials.add(new BasicNameValuePair("oauth_verifier", oauth_verifier));
            Logger.debug("LOG DELIVERY","params: "+preferences.getString("User", "0")+", "+preferences.getString("email", "")+", "+consumer.getToken());
            accessToken_temp.add(new BasicNameValuePair("oauth_verifier", oauth_verifier));

            AppConfig.setOauthVerifier(oauth_verifier);
            // commit() writes the verifier synchronously, so it is stored before the network calls
            // below.
            preferences.edit().putString("oauth_verifier",oauth_verifier).commit();

        }

        // The response is not read; the call only sends the credentials to the authorization
        // endpoint.
        HttpApiClient.requestJsonWithRetry(urlOAuth, "GET", accessCredentials);

        if(!accessToken_temp.isEmpty()){
            String str = HttpApiClient.requestString(urlGetToken, "GET", accessToken_temp);
            // Expects a two-part form-encoded reply, token first and secret second. For example,
            // "oauth_token=abc&oauth_token_secret=def" sets token abc and secret def. Any other
            // shape leaves the request token in place.
            String[] authTok = str.split("&");
            if(authTok.length == 2)
                consumer.setTokenWithSecret(authTok[0].split("=")[1], authTok[1].split("=")[1]);
        }else {
            long timestamp = DeliveryUtils.getServerTimestamp(preferences.getLong("difference",System.currentTimeMillis() / 1000L));
            String mTimeStamp = String.valueOf(timestamp);
            provider.retrieveAccessToken(consumer, oauth_verifier, "oauth_timestamp", mTimeStamp);
        }

        Logger.debug("OAUTH ClickDelivery",
                "after retreiveAccessToken Token: " + consumer.getToken());

        Logger.debug("OAUTH ClickDelivery",
                "after retreiveAccessToken Secret: ***");

        return new String[] { consumer.getToken(), consumer.getTokenSecret() };
    }

    public oauth.signpost.OAuthConsumer getConsumer() {
        return consumer;
    }
}
