/*
 * Holds one YouTube link attached to a song, with a title, a kind that is tutorial or performance,
 * and an optional arrangement id. read validates incoming JSON and keeps a full copy of it, and
 * json writes the known fields back over that copy so unrecognised keys survive a round trip.
 * canonical accepts several YouTube URL shapes and reduces each one to a single watch URL with an
 * optional start time in seconds.
 */
package kz.evvelin.app;

import java.net.URI;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class VideoReference {
    /**
     * extra holds every key of the source object, including ones this class ignores.
     */
    String title = "", url = "", kind = "tutorial", arrangementId = ""; private JSONObject extra = new JSONObject();

    /**
     * Rejects a provider other than youtube and non-string values for known keys. getString throws
     * when url is missing. The title is trimmed before the 160-character check.
     */
    static VideoReference read(JSONObject item) throws Exception {
        VideoReference video = new VideoReference(); video.extra = new JSONObject(item.toString());
        AkkBook.check(!item.has("provider") || "youtube".equals(item.get("provider")), UiText.get("Видео: поддерживается только YouTube"));
        for (String key : new String[]{"url", "title", "kind", "arrangementId"}) if (item.has(key)) AkkBook.check(item.get(key) instanceof String, UiText.get("Видео: нужно текстовое поле ") + key);
        video.url = canonical(item.getString("url")); video.title = item.optString("title", "").trim();
        video.kind = item.optString("kind", "tutorial"); video.arrangementId = item.optString("arrangementId", "");
        AkkBook.check(video.title.length() <= 160, UiText.get("Название видео длиннее 160 символов"));
        AkkBook.check(video.kind.equals("tutorial") || video.kind.equals("performance"), UiText.get("Неизвестный тип видео"));
        if (!video.arrangementId.isEmpty()) AkkBook.uuid(video.arrangementId);
        return video; }
    /**
     * An empty arrangementId is written as null, which org.json treats as removing the key.
     */
    JSONObject json() throws Exception { return new JSONObject(extra.toString()).put("provider", "youtube")
            .put("url", canonical(url)).put("title", title).put("kind", kind)
            .put("arrangementId", arrangementId.isEmpty() ? null : arrangementId); }
    /**
     * Example: kind "performance" with title "Live" gives the performance label followed by " ·
     * Live".
     */
    String caption() { return UiText.get(kind.equals("performance") ? "Пример исполнения" : "Разбор / урок") + (title.isEmpty() ? "" : " · " + title); }
    // Normalizes a YouTube link to the https://www.youtube.com/watch?v=ID form, keeping the start time
    static String canonical(String value) throws Exception {
        // Requires a non-null value of at most 2048 characters before parsing; URI also throws on
        // malformed syntax.
        AkkBook.check(value != null && value.length() <= 2048, UiText.get("Ссылка YouTube слишком длинная"));
        URI uri = new URI(value.trim());
        String host = uri.getHost();
        // The port may be absent or 443. Any user-info part, or any scheme other than https, is
        // rejected.
        boolean youtube = "https".equalsIgnoreCase(uri.getScheme()) && host != null
                && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443);
        AkkBook.check(youtube, UiText.get("Нужна HTTPS-ссылка на видео YouTube"));
        host = host.toLowerCase(Locale.ROOT);
        AkkBook.check(Arrays.asList("youtube.com", "www.youtube.com", "m.youtube.com", "music.youtube.com",
                "youtu.be", "www.youtu.be").contains(host), UiText.get("Нужна ссылка youtube.com или youtu.be"));
        Map<String, String> query = new HashMap<>();
        // Splits the raw query before decoding, so an encoded & inside a value does not split it.
        // Only v, t and start are kept, and a repeat of any of them is rejected.
        if (uri.getRawQuery() != null) for (String pair : uri.getRawQuery().split("&")) {
            String[] halves = pair.split("=", 2); String name = URLDecoder.decode(halves[0], "UTF-8");
            String data = halves.length < 2 ? "" : URLDecoder.decode(halves[1], "UTF-8");
            if (Arrays.asList("v", "t", "start").contains(name)) {
                AkkBook.check(!query.containsKey(name), UiText.get("Повтор параметра в ссылке YouTube")); query.put(name, data); } }
        String id = "", path = uri.getPath();
        // For youtu.be the whole path after the slash is the id. A trailing slash or extra segment
        // makes it longer than 11 characters, so the check below fails.
        if (host.endsWith("youtu.be")) id = path.startsWith("/") ? path.substring(1) : "";
        else if ("/watch".equals(path)) id = query.containsKey("v") ? query.get("v") : "";
        else for (String prefix : new String[]{"/shorts/", "/live/", "/embed/"}) if (path.startsWith(prefix)) id = path.substring(prefix.length());
        AkkBook.check(id.matches("[A-Za-z0-9_-]{11}"), UiText.get("Ссылка должна вести на конкретное видео YouTube"));
        // t wins over start, and a "#t=" fragment is used only when neither is present.
        String tText = query.containsKey("t") ? query.get("t") : query.get("start");
        if (tText == null && uri.getFragment() != null && uri.getFragment().startsWith("t=")) tText = uri.getFragment().substring(2);
        long seconds = 0;
        if (tText != null) {
            // Plain digits are seconds. Otherwise h/m/s parts are summed, e.g. "1h2m3s" =
            // 3600+120+3 = 3723. The isEmpty check is needed because the pattern also matches an
            // empty string.
            if (tText.matches("[0-9]{1,6}")) seconds = Long.parseLong(tText);
            else { Matcher shape = Pattern.compile("(?:(\\d{1,3})h)?(?:(\\d{1,3})m)?(?:(\\d{1,3})s)?").matcher(tText);
                AkkBook.check(!tText.isEmpty() && shape.matches(), UiText.get("Некорректное время начала видео"));
                seconds = (shape.group(1)==null?0:Long.parseLong(shape.group(1))*3600)
                        + (shape.group(2)==null?0:Long.parseLong(shape.group(2))*60)
                        + (shape.group(3)==null?0:Long.parseLong(shape.group(3))); }
            AkkBook.check(seconds <= 86400, UiText.get("Время начала видео больше суток"));
        }
        return "https://www.youtube.com/watch?v=" + id + (seconds > 0 ? "&t=" + seconds + "s" : "");
    }
}
