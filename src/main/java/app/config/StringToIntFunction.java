/*
 * Singleton one-argument function that parseVersion's sequence map uses to turn each dotted part
 * into an Integer; a non-numeric or out-of-range part throws NumberFormatException, which
 * parseVersion catches.
 */
package app.config;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function1;

final class StringToIntFunction extends Lambda implements Function1 {
    public static final StringToIntFunction INSTANCE = new StringToIntFunction();

    StringToIntFunction() {
        super(1);
    }

    public final Integer toInt(String string) {
        Intrinsics.checkNotNullParameter(string, "string");
        return Integer.parseInt(string);
    }

    @Override
    public Object invoke(Object obj) {
        return toInt((String) obj);
    }
}
