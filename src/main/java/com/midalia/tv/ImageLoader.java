/*
 * Supplies one shared Picasso instance whose downloads go through an OkHttp client with a disk
 * cache in the app's cache directory. A network interceptor marks every response cacheable for
 * 31536000 seconds, one year, so images come from disk after the first download.
 */
package com.midalia.tv;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Response;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.io.IOException;

public class ImageLoader {

    private static Picasso instance = null;

    private ImageLoader(Context context) {
        OkHttpClient client = new OkHttpClient();
        // Forces long-lived caching of the downloaded images
        client.networkInterceptors().add(new com.squareup.okhttp.Interceptor() {
            @Override
            public Response intercept(com.squareup.okhttp.Interceptor.Chain chain) throws IOException {
                return chain.proceed(chain.request()).newBuilder().header("Cache-Control", "max-age=31536000").build();
            }
        });
        client.setCache(new com.squareup.okhttp.Cache(context.getCacheDir(), Integer.MAX_VALUE));
        OkHttpDownloader downloader = new OkHttpDownloader(client);
        Picasso.Builder builder = new Picasso.Builder(context);
        builder.downloader(downloader);
        instance = builder.build();
    }

    public static Picasso getInstance(Context context) {
        // The constructor stores its Picasso in the static field, which is read back here; later
        // calls reuse it.
        if (instance == null) return new ImageLoader(context).instance;
        else return instance;
    }
}
