package com.obnomex.util.thumbs;

import android.content.Context;

import com.bumptech.glide.f_2;

public class GlideConfigurationModul implements com.bumptech.glide.m.b_2 {

    @Override
    public void a(Context context, com.bumptech.glide.b_2 builder, f_2 registry) {

    }

    @Override
    public void b(Context context, com.bumptech.glide.c_2 registry) {
        // The size argument is a plain decimal count, 100000000, not a multiple of 1024.
        registry.b(new com.bumptech.glide.load.n.c0.f_2(context, ".gthumbs", 100000000));
    }

}
