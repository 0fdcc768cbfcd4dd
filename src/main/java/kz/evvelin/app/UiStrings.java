/*
 * Finds the string resource that stands for a Russian UI text. Resource names are "ui_" plus the
 * first 12 hex digits of the SHA-256 of the text's UTF-8 bytes; a text without such a resource
 * gives 0, so the caller keeps the text itself.
 */
package kz.evvelin.app;

import java.nio.charset.StandardCharsets;

final class UiStrings {
    private UiStrings() {}

    static int resource(String text) {
        try {
            String hash = AkkBook.hash(text.getBytes(StandardCharsets.UTF_8));
            return R.string.class.getField("ui_" + hash.substring(0, 12)).getInt(null);
        } catch (Exception missing) {
            return 0;
        }
    }
}
