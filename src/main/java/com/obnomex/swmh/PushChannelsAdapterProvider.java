/*
 * Supplies a lazy initializer that builds a non-checkable channel adapter with the boarding item
 * layout.
 */
package com.obnomex.swmh;

import de.tortador.pnpdigital.R;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class PushChannelsAdapterProvider extends Lambda implements Function0 {
    public static final PushChannelsAdapterProvider INSTANCE = new PushChannelsAdapterProvider();

    PushChannelsAdapterProvider() {
        super(0);
    }

    @Override
    public final Object invoke() {
        // Each call returns a new adapter; the lazy caller keeps the first one.
        return new PushChannelsAdapter(R.layout.item_push_channel_boarding, false);
    }
}
