/*
 * Plugs into Universal Image Loader by overriding only the network fetch. Other URI schemes keep
 * BaseImageDownloader's handling.
 */
package com.easemob.chatuidemo.roam.utils;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;

import java.io.IOException;
import java.io.InputStream;

/**
 * Image loader downloader that fetches network images through the app's shared HttpClient.
 */
public class HttpClientImageDownloader extends BaseImageDownloader {
    private final HttpClient httpClient;

    public HttpClientImageDownloader(Context context, HttpClient httpClient) {
        super(context);
        this.httpClient = httpClient;
    }

    @Override
    protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
        HttpGet request = new HttpGet(imageUri);
        HttpResponse response = httpClient.execute(request);
        int status = response.getStatusLine().getStatusCode();
        HttpEntity entity = response.getEntity();
        // Any status of 300 or above, redirects included, counts as failure, e.g. a 404 throws an
        // IOException.
        if (status >= 300 || entity == null) {
            if (entity != null) {
                // Consuming the body releases the connection to the shared client before the error
                // is thrown.
                entity.consumeContent();
            }
            throw new IOException("image request failed with HTTP " + status + ": " + imageUri);
        }
        // Buffering reads the whole body into memory, so the returned stream no longer depends on
        // the open connection.
        return new BufferedHttpEntity(entity).getContent();
    }
}
