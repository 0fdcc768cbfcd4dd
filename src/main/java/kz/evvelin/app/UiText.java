/*
 * Returns UI text through one replaceable resolver keyed by the Russian source string, which
 * callers always pass as a literal.
 */
package kz.evvelin.app;

import java.util.Locale;

/** UI string resolver; texts are keyed by their Russian source. */
final class UiText {

    interface Resolver {
        String get(String russian);
    }

    /** Until a resolver is installed, the Russian text is returned unchanged. */
    private static volatile Resolver resolver = russian -> russian;

    static void install(Resolver newResolver) {
        resolver = newResolver;
    }

    static String get(String russian) {
        return resolver.get(russian);
    }

    static String format(String russian, Object... args) {
        // The template is resolved before formatting, so a resolver's result must keep the same
        // placeholders, such as %1$d.
        return String.format(Locale.getDefault(), get(russian), args);
    }

    static String[] labels(String[] russian) {
        String[] out = new String[russian.length];
        for (int i = 0; i < russian.length; i++) out[i] = get(russian[i]);
        return out;
    }
}
