/*
 * Supplies a lazy initializer that opens the app's "PushSettings" shared preferences in private
 * mode (mode 0).
 */
package com.obnomex.swmh;

import com.obnomex.p4p.App;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class PushSettingsPrefsProvider extends Lambda implements Function0 {
    public static final PushSettingsPrefsProvider INSTANCE = new PushSettingsPrefsProvider();

    PushSettingsPrefsProvider() {
        super(0);
    }

    @Override
    public final Object invoke() {
        return App.getInstance().getSharedPreferences("PushSettings", 0);
    }
}
