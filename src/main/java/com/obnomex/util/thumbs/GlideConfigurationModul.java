/*
 * Configures Glide so its disk cache lives in the app's internal cache directory under ".gthumbs",
 * capped at 100,000,000 bytes; no extra components are registered.
 */
package com.obnomex.util.thumbs;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.module.GlideModule;

public class GlideConfigurationModul implements GlideModule {

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {

    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // The size is in bytes, so this is about 95 MiB.
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, ".gthumbs", 100000000));
    }

}
