/*
 * Adapts an OkHttp client to Picasso's Downloader interface. load turns Picasso's network-policy
 * flags into an OkHttp cache directive, runs the request synchronously and returns the body
 * stream, noting whether it came from cache. Responses with a code of 300 or more are closed and
 * raised as ResponseException. shutdown closes the client's cache when one exists.
 */
package com.network;

import android.net.Uri;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.NetworkPolicy;

import java.io.IOException;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class OkHttpDownloader implements Downloader {
    private final Cache cache;
    private final Call.Factory client;

    public OkHttpDownloader(OkHttpClient client) {
        this.client = client;
        // Null when the client was built without a cache; shutdown checks for this.
        this.cache = client.cache();
    }

    @Override
    public Downloader.Response load(Uri uri, int networkPolicy) throws IOException {
        CacheControl cacheControl = null;
        // Map Picasso's network policy onto an OkHttp cache directive
        if (networkPolicy != 0) {
            if (NetworkPolicy.isOfflineOnly(networkPolicy)) {
                cacheControl = CacheControl.FORCE_CACHE;
            } else {
                CacheControl.Builder builder = new CacheControl.Builder();
                if (!NetworkPolicy.shouldReadFromDiskCache(networkPolicy)) {
                    builder.noCache();
                }
                if (!NetworkPolicy.shouldWriteToDiskCache(networkPolicy)) {
                    builder.noStore();
                }
                cacheControl = builder.build();
            }
        }
        Request.Builder requestBuilder = new Request.Builder().url(uri.toString());
        if (cacheControl != null) {
            requestBuilder.cacheControl(cacheControl);
        }
        okhttp3.Response response = this.client.newCall(requestBuilder.build()).execute();
        int code = response.code();
        // Codes below 300 count as success. A 404, for example, closes the body and throws with
        // the code and policy attached.
        if (code < 300) {
            // OkHttp reports contentLength as -1 when the length is unknown.
            return new Downloader.Response(response.body().byteStream(), response.cacheResponse() != null, response.body().contentLength());
        }
        response.body().close();
        throw new ResponseException(code + " " + response.message(), networkPolicy, code);
    }

    @Override
    public void shutdown() {
        if (cache != null) {
            try {
                cache.close();
            } catch (IOException ignored) {
            }
        }
    }
}
