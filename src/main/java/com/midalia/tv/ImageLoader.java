package com.midalia.tv;

import android.content.Context;

import com.a.a.v;
import com.a.a.z;
import com.a.b.s;
import com.a.b.t;

import java.io.IOException;

/**
 * Holds one shared image loader, built on first use.
 */
public class ImageLoader {

    private static t instance = null;

    private ImageLoader(Context context) {
        v client = new v();
        // Forces long-lived caching of the downloaded images
        client.v().add(new com.a.a.t() {
            @Override
            public z a(com.a.a.t.a_2 chain) throws IOException {
                // max-age=31536000 seconds is 365 days, replacing whatever the server sent.
                return chain.a(chain.a()).h().a("Cache-Control", "max-age=31536000").a();
            }
        });
        // The disk cache sits in the app cache directory, with Integer.MAX_VALUE as its size.
        client.a(new com.a.a.c(context.getCacheDir(), Integer.MAX_VALUE));
        s downloader = new s(client);
        t.a_2 builder = new t.a_2(context);
        builder.a(downloader);
        instance = builder.a();
    }

    public static t getInstance(Context context) {
        // The constructor stores the built loader in the static field, so later calls reuse it.
        if (instance == null) return new ImageLoader(context).instance;
        else return instance;
    }
}
