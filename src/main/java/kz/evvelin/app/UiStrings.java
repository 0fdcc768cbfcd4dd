/*
 * Finds the string resource that stands for a Russian UI text. Resource names are "ui_" plus the
 * first 12 hex digits of the SHA-256 of the text's UTF-8 bytes; a text without such a resource
 * gives 0, so the caller keeps the text itself.
 */
package kz.evvelin.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

final class UiStrings {
    private UiStrings() {}

    static int resource(String text) {
        try {
            StringBuilder name = new StringBuilder("ui_");
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            for (int i = 0; i < 6; i++) name.append(String.format("%02x", digest[i] & 255));
            return R.string.class.getField(name.toString()).getInt(null);
        } catch (Exception missing) {
            return 0;
        }
    }
}
