/*
 * Converts songs between a plain chord-markup text and the JSON song structure. In the markup, a
 * line wrapped in braces is a section heading, [Name] or [Name@n] places a chord before the next
 * character (n shifting it n columns further), and a backslash makes the next character literal.
 * fromRows, lineMarkup and markup render stored songs as markup. parse turns edited markup back
 * into a song through parseLine, reusing the ids of unchanged sections and lines from the existing
 * song. fromAbove turns text with chord names on their own rows above the lyrics into markup,
 * expanding tabs first with expandTabs.
 */
package kz.evvelin.app;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class SongDraft {
	/**
	 * Returns a random UUID string; every section, line, chord, song or arrangement without a
	 * reusable id gets one from here.
	 */
	static String id() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Writes each row as one markup line, joined by newlines with no trailing newline. Heading
	 * rows become {text}, with their own braces turned into parentheses so the label cannot end
	 * early.
	 */
	static String fromRows(OsbBook.Song song) throws Exception {
		StringBuilder text = new StringBuilder();
		for (OsbBook.Row row : song.rows) {
			if (row.heading) {
				text.append('{').append(row.text.replace('{', '(').replace('}', ')')).append("}\n");
				continue;
			}
			int[] points = OsbLayout.codePoints(row.text);
			Map<Integer, List<String>> byColumn = new TreeMap<>();
			for (OsbBook.Chord chord : row.chords) {
				// A column outside 0..length is clamped to the nearest end and the rest kept as an
				// @ offset: in a 2-character row, column 5 gives anchor 2 and [G@3] after the
				// text. The TreeMap keeps anchors sorted, and chords sharing one keep their row
				// order.
				int anchor = Math.max(0, Math.min(points.length, chord.column));
				if (!byColumn.containsKey(anchor)) byColumn.put(anchor, new ArrayList<String>());
				StringBuilder markup = new StringBuilder().append('[').append(chord.name);
				int offset = chord.column - anchor;
				if (offset != 0) markup.append('@').append(offset);
				markup.append(']');
				byColumn.get(anchor).add(markup.toString());
			}
			// Runs one step past the last character so chords anchored at the end are still
			// written; each character is escaped so brackets, braces and backslashes in the text
			// are not read back as markup.
			for (int column = 0; column <= points.length; column++) {
				if (byColumn.containsKey(column)) for (String chord : byColumn.get(column)) text.append(chord);
				if (column < points.length) text.append(escape(new String(Character.toChars(points[column]))));
			}
			text.append('\n');
		}
		if (text.length() > 0) text.setLength(text.length() - 1);
		return text.toString();
	}

	/**
	 * Same rendering as fromRows for a JSON line, with columns from AkkBook.position; parse also
	 * uses the result as the key that matches an edited line to a stored one.
	 */
	static String lineMarkup(JSONObject line) throws Exception {
		String text = line.getString("text");
		int end = text.length();
		// Counts code points, not chars, so the clamp range matches the indices of points.
		int length = text.codePointCount(0, end);
		Map<Integer, List<String>> byColumn = new TreeMap<Integer, List<String>>();
		JSONArray chords = line.optJSONArray("chords");
		if (chords != null) for (int index = 0; index < chords.length(); index++) {
			JSONObject chord = chords.getJSONObject(index);
			int column = AkkBook.position(text, chord);
			int anchor = Math.max(0, Math.min(length, column));
			int offset = column - anchor;
			String markup = new StringBuilder().append('[').append(chord.getString("chord"))
				.append(offset == 0 ? "" : "@" + offset).append(']').toString();
			if (!byColumn.containsKey(anchor)) byColumn.put(anchor, new ArrayList<String>());
			byColumn.get(anchor).add(markup);
		}
		StringBuilder result = new StringBuilder();
		int[] points = OsbLayout.codePoints(text);
		for (int column = 0; column <= length; column++) {
			if (byColumn.containsKey(column)) for (String markup : byColumn.get(column)) result.append(markup);
			if (column < length) result.append(escape(new String(Character.toChars(points[column]))));
		}
		return result.toString();
	}

	/**
	 * Renders only the first arrangement: each section becomes a {label} heading followed by its
	 * lines, a section without a lines array gives just the heading, and the final newline is
	 * dropped.
	 */
	static String markup(JSONObject song) throws Exception {
		StringBuilder builder = new StringBuilder();
		JSONArray sections = song.getJSONArray("arrangements").getJSONObject(0).getJSONArray("sections");
		for (int index = 0; index < sections.length(); index++) {
			JSONObject section = sections.getJSONObject(index);
			builder.append('{').append(section.getString("label")).append("}\n");
			JSONArray lines = section.optJSONArray("lines");
			if (lines == null) continue;
			for (int line = 0; line < lines.length(); line++) {
				builder.append(lineMarkup(lines.getJSONObject(line))).append('\n');
			}
		}
		if (builder.length() > 0) builder.setLength(builder.length() - 1);
		return builder.toString();
	}

	static JSONObject parse(String title, String artist, String text, JSONObject existing) throws Exception {
		// Title, length and the absence of tabs are checked before any work; every failure goes
		// through AkkBook.check with a UiText message.
		AkkBook.check(!title.trim().isEmpty(), UiText.get("Введите название песни"));
		AkkBook.check(text.length() <= 200000, UiText.get("Песня слишком длинная"));
		AkkBook.check(!text.contains("\t"), UiText.get("Замените табуляцию пробелами или используйте вставку текста с аккордами"));
		// Previous sections and lines, so unchanged ones keep their ids when editing
		Map<String, ArrayDeque<JSONObject>> oldLines = new HashMap<String, ArrayDeque<JSONObject>>();
		HashMap<String, ArrayDeque<JSONObject>> oldSections = new HashMap<String, ArrayDeque<JSONObject>>();
		if (existing != null) {
			JSONArray oldSectionList = existing.getJSONArray("arrangements").getJSONObject(0).getJSONArray("sections");
			for (int index = 0; index < oldSectionList.length(); index++) {
				JSONObject oldSection = oldSectionList.getJSONObject(index);
				queue(oldSections, oldSection.getString("label"), oldSection);
				JSONArray lines = oldSection.optJSONArray("lines");
				// Lines are keyed by their markup with a queue per key, so identical old lines are
				// matched to identical new lines in their old order; a section without lines has none.
				for (int line = 0; lines != null && line < lines.length(); line++) queue(oldLines, lineMarkup(lines.getJSONObject(line)), lines.getJSONObject(line));
			}
		}
		JSONArray sections = new JSONArray();
		JSONArray playbackOrder = new JSONArray();
		JSONObject current = null;
		boolean content = false;
		// Normalises CRLF and CR to LF; the -1 limit keeps trailing empty strings, so blank lines
		// at the end are stored as empty lines.
		for (String rawLine : text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1)) {
			// escape writes a leading text brace as \{, so rendered lyrics are never taken for
			// headings here.
			if (rawLine.startsWith("{") && rawLine.endsWith("}")) {
				String label = rawLine.substring(1, rawLine.length() - 1);
				AkkBook.check(!label.trim().isEmpty(), UiText.get("Пустое название раздела"));
				current = section(label, oldSections);
				sections.put(current);
				continue;
			}
			// Lines before the first heading go into a section with the default song label.
			if (current == null) {
				current = section(UiText.get("Песня"), oldSections);
				sections.put(current);
			}
			JSONObject parsedLine = parseLine(rawLine);
			// Tracks whether any line has visible text or a chord; a song of only headings and
			// blank lines is rejected after the loop.
			content |= !parsedLine.getString("text").trim().isEmpty() || parsedLine.getJSONArray("chords").length() > 0;
			// When the new line renders to the same markup as an unclaimed old line, the old
			// object replaces it whole, keeping its line and chord ids.
			ArrayDeque<JSONObject> existingLines = oldLines.get(lineMarkup(parsedLine));
			if (existingLines != null && !existingLines.isEmpty()) parsedLine = existingLines.removeFirst();
			current.getJSONArray("lines").put(parsedLine);
		}
		AkkBook.check(content, UiText.get("Добавьте текст или аккорды"));
		// Plays every section once, in text order.
		for (int index = 0; index < sections.length(); index++)
			playbackOrder.put(new JSONObject()
				.put("sectionId", sections.getJSONObject(index).getString("id"))
				.put("repeat", 1));
		boolean edit = existing != null;
		String arrangementId = edit ? existing.getJSONArray("arrangements")
			.getJSONObject(0).getString("id") : id();
		JSONObject arrangement = new JSONObject()
			.put("id", arrangementId)
			.put("title", UiText.get("Моя версия"))
			.put("kind", "custom")
			.put("instrument", new JSONObject()
				.put("family", "guitar").put("name", UiText.get("Гитара")))
			.put("sections", sections)
			.put("playbackOrder", playbackOrder);
		// Formats the modification time in UTC as an ISO-8601 instant; a new formatter is built on
		// each call.
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT) {{
			setTimeZone(TimeZone.getTimeZone("UTC"));
		}};
		JSONObject song = new JSONObject()
			.put("id", edit ? existing.getString("id") : id())
			.put("revision", edit ? existing.getInt("revision") + 1 : 1)
			.put("title", title.trim())
			.put("artist", artist.trim())
			.put("authors", new JSONArray())
			.put("tags", new JSONArray())
			.put("rights", new JSONObject()
				.put("status", "unknown").put("notice", UiText.get("Пользовательская песня")))
			.put("editorial", new JSONObject()
				.put("state", "ready").put("origin", "user")
				.put("modifiedAt", iso.format(new Date())).put("reviewStatus", "self-reviewed"))
			.put("arrangements", new JSONArray().put(arrangement))
			.put("defaultArrangementId", arrangementId)
			.put("provenance", new JSONObject().put("sourceExceptions", new JSONArray()));
		if (edit) {
			// Keep the rest of the stored song and replace only the edited fields
			JSONObject merged = new JSONObject(existing.toString());
			for (String field : new String[]{"revision", "title", "artist", "editorial"})
				merged.put(field, song.get(field));
			arrangement = merged.getJSONArray("arrangements").getJSONObject(0);
			arrangement.put("sections", sections).put("playbackOrder", playbackOrder);
			song = merged;
		}
		// Validation runs on the final arrangement, after the merge in edit mode.
		AkkBook.validateSections(arrangement, new HashSet<>());
		return song;
	}

	/**
	 * Appends to the FIFO for key, creating it on first use; callers take entries with
	 * removeFirst, so duplicates are used in insertion order.
	 */
	static void queue(Map<String, ArrayDeque<JSONObject>> map, String key, JSONObject value) {
		if (!map.containsKey(key)) map.put(key, new ArrayDeque<JSONObject>());
		map.get(key).add(value);
	}

	/**
	 * Takes the id of the first unclaimed old section with the same label, so repeated labels such
	 * as two choruses keep their ids in order; otherwise a new id.
	 */
	static JSONObject section(String label, Map<String, ArrayDeque<JSONObject>> previous) throws Exception {
		ArrayDeque<JSONObject> available = previous.get(label);
		return new JSONObject()
			.put("id", available == null || available.isEmpty() ? id() : available.removeFirst().getString("id"))
			.put("label", label)
			.put("lines", new JSONArray());
	}

	/**
	 * Scans the markup once, building the plain text and, for each chord, its code point column in
	 * that text plus any @ offset: "Hi[G@3]" gives text Hi and column 5.
	 */
	static JSONObject parseLine(String source) throws Exception {
		StringBuilder clean = new StringBuilder();
		List<String> names = new ArrayList<String>();
		List<Integer> columns = new ArrayList<Integer>();
		int index = 0;
		while (index < source.length()) {
			char current = source.charAt(index);
			if (current == '\\') {
				// A backslash must not be the last char.
				AkkBook.check(index + 1 < source.length(), UiText.get("После \\ нужен символ"));
				clean.append(source.charAt(index + 1));
				index += 2;
			} else if (current == '[') {
				// Needs a closing ] with at least one char before it, so "[]" and an unclosed
				// bracket are rejected; the last @ splits off the offset, read with
				// Integer.parseInt.
				int end = source.indexOf(']', ++index);
				AkkBook.check(end > index, UiText.get("Закройте обозначение аккорда: [Am]"));
				String chord = source.substring(index, end);
				int at = chord.lastIndexOf('@');
				int offset = 0;
				if (at >= 0) {
					AkkBook.check(chord.substring(at + 1).matches("[+-]?\\d{1,9}"), UiText.get("Некорректное обозначение аккорда"));
					offset = Integer.parseInt(chord.substring(at + 1));
					chord = chord.substring(0, at);
				}
				// Names are 1 to 24 chars with no whitespace, brackets, @ or backslash.
				AkkBook.check(chord.matches("[^\\s\\[\\]@\\\\]{1,24}"),
					UiText.get("Некорректное обозначение аккорда"));
				names.add(chord);
				columns.add(clean.codePointCount(0, clean.length()) + offset);
				index = end + 1;
			} else {
				// An unescaped ] outside a chord is an error.
				AkkBook.check(current != ']', UiText.get("Для буквальной скобки используйте \\]"));
				clean.append(current);
				index++;
			}
		}
		// A line of only chords gets one space as text so the chords have a character to anchor
		// to.
		if (clean.length() == 0 && !names.isEmpty()) clean.append(' ');
		String sounding = clean.toString();
		int textLength = sounding.codePointCount(0, sounding.length());
		JSONArray chords = new JSONArray();
		for (index = 0; index < names.size(); index++) {
			int column = columns.get(index);
			// Clamps to the last character, not past it, so a column at or beyond the end anchors
			// on the final character and the rest becomes offset: for Hi with column 5, anchor i
			// at index 1 and offset 4.
			int anchorIndex = Math.max(0, Math.min(textLength - 1, column));
			int offsetCharacter = sounding.offsetByCodePoints(0, anchorIndex);
			String anchorText = new String(Character.toChars(sounding.codePointAt(offsetCharacter)));
			// Which occurrence of the anchor character the chord sits on
			int occurrence = 0;
			// Counts matching code points from the start up to and including the anchor, so nth is
			// 1-based: in banana, column 3 is the second a.
			for (int scan = 0; scan <= anchorIndex; scan++) {
				int codePoint = sounding.codePointAt(sounding.offsetByCodePoints(0, scan));
				if (codePoint == anchorText.codePointAt(0)) occurrence++;
			}
			JSONObject chord = new JSONObject()
				.put("id", id()).put("chord", names.get(index))
				.put("anchor", anchorText).put("nth", occurrence);
			// offset is written only when the column was clamped.
			if (column != anchorIndex) chord.put("offset", column - anchorIndex);
			chords.put(chord);
		}
		// Every line and chord gets a fresh id here; parse swaps in a stored line when the markup
		// matches.
		return new JSONObject().put("id", id()).put("text", sounding).put("chords", chords);
	}

	/**
	 * Backslash is escaped first so the backslashes added for brackets and the brace are not
	 * doubled; a closing brace needs none, since a line starting with \{ is not a heading.
	 */
	static String escape(String text) {
		return text.replace("\\", "\\\\").replace("[", "\\[")
			.replace("]", "\\]").replace("{", "\\{");
	}

	/**
	 * A nonblank row whose every word matches the chord pattern is taken as chords for the next
	 * row, whatever that row holds, and the two become one markup line; other rows, and a chord
	 * row at the very end, are escaped as text.
	 */
	static String fromAbove(String text) throws Exception {
		String[] rows = text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
		StringBuilder builder = new StringBuilder();
		Pattern chord = Pattern.compile(
			"[A-H](?:#|b)?(?:m|maj|min|sus|dim|aug|add)?[0-9]*(?:sus[24]|add[0-9]+)?"
				+ "(?:/[A-H](?:#|b)?)?");
		for (int index = 0; index < rows.length; index++) {
			String row = expandTabs(rows[index]);
			// A row made only of chord names is merged into the lyrics row below it
			boolean isChordRow = !row.trim().isEmpty();
			for (String word : row.trim().split("\\s+"))
				if (!chord.matcher(word).matches()) isChordRow = false;
			if (isChordRow && index + 1 < rows.length) {
				String lyrics = expandTabs(rows[index + 1]);
				// Empty lyrics become one space so the chords have an anchor.
				JSONObject line = new JSONObject().put("text", lyrics.isEmpty() ? " " : lyrics);
				JSONArray chords = new JSONArray();
				Matcher words = Pattern.compile("\\S+").matcher(row);
				while (words.find()) {
					// Each chord word's start column in the tab-expanded row is anchored on the
					// lyric character under it, clamped to the last one with the rest as offset:
					// over Hello world, "Am   G" anchors Am on H, nth 1, and G at column 5 on the
					// space, nth 1.
					int column = row.codePointCount(0, words.start());
					int max = line.getString("text").codePointCount(0,
						line.getString("text").length()) - 1;
					String lineText = line.getString("text");
					int position = Math.min(column, max);
					int at = lineText.offsetByCodePoints(0, position);
					String anchor = new String(Character.toChars(lineText.codePointAt(at)));
					int occurrence = 0;
					for (int scan = 0; scan <= position; scan++)
						if (lineText.codePointAt(lineText.offsetByCodePoints(0, scan)) == anchor.codePointAt(0))
							occurrence++;
					chords.put(new JSONObject()
						.put("chord", words.group())
						.put("anchor", anchor)
						.put("nth", occurrence)
						.put("offset", column - position));
				}
				builder.append(lineMarkup(line.put("chords", chords)));
				// Skips the lyrics row just consumed.
				index++;
			} else {
				builder.append(escape(row));
			}
			// Rows are separated by newlines with none after the last; after a merge, index points
			// at the consumed lyrics row.
			if (index < rows.length - 1) builder.append('\n');
		}
		return builder.toString();
	}

	/**
	 * Replaces each tab with spaces up to the next multiple of 8 columns, counting code points: in
	 * ab\tc the tab at column 2 becomes 6 spaces and c lands at column 8. parse rejects tabs, so
	 * fromAbove expands them first to keep chord columns aligned with the lyrics.
	 */
	static String expandTabs(String line) {
		StringBuilder expanded = new StringBuilder();
		int column = 0;
		for (int codePoint : OsbLayout.codePoints(line)) {
			if (codePoint == '\t') {
				int spaces = 8 - column % 8;
				for (int index = 0; index < spaces; index++) expanded.append(' ');
				column += spaces;
			} else {
				expanded.appendCodePoint(codePoint);
				column++;
			}
		}
		return expanded.toString();
	}

}
