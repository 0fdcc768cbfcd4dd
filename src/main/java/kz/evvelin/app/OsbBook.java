package kz.evvelin.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/** Safe parser for the OpenSong Book archive format. */
final class OsbBook {
    static final class Chord {
        final String name;
        final int column;
        Chord(String n, int c) { name = n; column = c; }
    }

    static final class Row {
        final String text;
        final boolean heading;
        final List<Chord> chords;
        Row(String text, boolean heading, List<Chord> chords) {
            this.text = text; this.heading = heading; this.chords = chords;
        }
    }

    static final class Song {
        final String path, title, author, key, capo, folder, searchable;
        final List<Row> rows;
        String bookTitle = "", bookDescription = "", bookAuthor = "", bookVersion = "";
        String songId = "", arrangementId = "", document = "";
        SongMetadata metadata = new SongMetadata();
        Song(String path, String title, String author, String key, String capo, List<Row> rows) {
            this.path = path; this.title = title; this.author = author; this.key = key; this.capo = capo; this.rows = rows;
            int slash = path.lastIndexOf('/');
            folder = slash >= 0 ? path.substring(0, slash) : "";
            StringBuilder sb = new StringBuilder(title + " " + author + " " + folder);
            for (Row row : rows) sb.append(' ').append(row.text);
            searchable = sb.toString().toLowerCase(java.util.Locale.ROOT);
        }
    }

    String bookId = "", title = "", description = "", author = "", version = "";
    int revision = 0;
    final List<Song> songs = new ArrayList<>();
    final List<String> warnings = new ArrayList<>();

    static OsbBook read(File file) throws Exception {
        OsbBook book = new OsbBook();
        try (ZipFile zip = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            long total = 0; int count = 0; Set<String> seen = new HashSet<>();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (++count > 10000) throw new IOException(UiText.get("Слишком много файлов в сборнике"));
                String name = entry.getName().replace('\\', '/');
                if (name.startsWith("/") || name.contains(":") || Arrays.asList(name.split("/")).contains(".."))
                    throw new IOException(UiText.get("Недопустимый путь в архиве"));
                if (entry.isDirectory()) continue;
                if (!seen.add(name)) throw new IOException(UiText.get("Повторяющийся путь: ") + name);
                if (entry.getSize() > 2 * 1024 * 1024) throw new IOException(UiText.get("Файл больше 2 МБ: ") + name);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (java.io.InputStream in = zip.getInputStream(entry)) {
                    byte[] buffer = new byte[8192]; int read;
                    while ((read = in.read(buffer)) != -1) {
                        total += read;
                        if (total > 64L * 1024 * 1024 || out.size() + read > 2 * 1024 * 1024)
                            throw new IOException(UiText.get("Слишком большой сборник"));
                        out.write(buffer, 0, read);
                    }
                }
                if (name.startsWith("_")) book.warnings.add(UiText.get("Служебный файл не используется: ") + name);
                else try {
                    Song song = parse(name, out.toByteArray());
                    book.songs.add(song);
                    if (book.title.isEmpty() && !song.bookTitle.isEmpty()) {
                        book.title = song.bookTitle; book.description = song.bookDescription;
                        book.author = song.bookAuthor; book.version = song.bookVersion;
                    }
                } catch (Exception song) { book.warnings.add(name + ": " + song.getMessage()); }
            }
        }
        if (book.songs.isEmpty()) throw new IOException(UiText.get("В архиве нет читаемых песен OpenSong XML")
                + (book.warnings.isEmpty() ? "" : ": " + book.warnings.get(0)));
        Collections.sort(book.songs, (a, b) -> a.path.compareTo(b.path));
        return book;
    }

    static Song parse(String path, byte[] data) throws Exception {
        String prefix = new String(data, StandardCharsets.ISO_8859_1)
                .replace("\u0000", "").toUpperCase(java.util.Locale.ROOT);
        if (prefix.contains("<!DOCTYPE") || prefix.contains("<!ENTITY"))
            throw new IOException(UiText.get("DTD и внешние сущности не поддерживаются"));
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setEntityResolver((a,b)->new InputSource(new StringReader(""))); builder.setErrorHandler(new DefaultHandler(){public void fatalError(SAXParseException e)throws org.xml.sax.SAXException{throw e;}});
        Element root = builder.parse(new ByteArrayInputStream(data)).getDocumentElement();
        if (!"song".equals(root.getTagName())) throw new IOException(UiText.get("Не песня OpenSong"));
        String title = field(root, "title"); if (title.isEmpty()) title = path.substring(path.lastIndexOf('/') + 1);
        String lyrics = field(root, "lyrics"); if (lyrics.isEmpty()) throw new IOException(UiText.get("Нет текста песни"));
        Song song = new Song(path, title, field(root, "author"), field(root, "key"), field(root, "capo"), parseRows(lyrics));
        song.bookTitle = root.getAttribute("evvelinBookTitle").trim();
        song.bookDescription = root.getAttribute("evvelinBookDescription").trim();
        song.bookAuthor = root.getAttribute("evvelinBookAuthor").trim();
        song.bookVersion = root.getAttribute("evvelinBookVersion").trim();
        return song;
    }

    private static String field(Element root, String name) {
        org.w3c.dom.NodeList nodes = root.getElementsByTagName(name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
    }

    static List<Row> parseRows(String lyrics) throws IOException {
        List<Row> rows = new ArrayList<>(); List<Chord> pending = new ArrayList<>();
        for (String line : lyrics.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1)) {
            if (line.startsWith(".")) {
                String body = line.substring(1);
                if (body.indexOf('\t') >= 0) throw new IOException(UiText.get("Табуляция в строке аккордов: замените её точными пробелами"));
                Matcher m = TOKEN.matcher(body);
                while (m.find()) pending.add(new Chord(m.group(), body.codePointCount(0, m.start())));
                continue;
            }
            if (line.startsWith(" ")) {
                String body = line.substring(1);
                if (body.indexOf('\t') >= 0) throw new IOException(UiText.get("Табуляция в тексте: замените её пробелами"));
                rows.add(new Row(body, false, new ArrayList<>(pending))); pending.clear(); continue;
            }
            if (!pending.isEmpty()) { rows.add(new Row("", false, new ArrayList<>(pending))); pending.clear(); }
            if (line.startsWith("[") && line.endsWith("]")) rows.add(new Row(line.substring(1, line.length() - 1), true, Collections.emptyList()));
            else if (line.startsWith(";") || line.startsWith("#") || line.startsWith("|")) rows.add(new Row(line.substring(1), false, Collections.emptyList()));
            else rows.add(new Row(line, false, Collections.emptyList()));
        }
        if (!pending.isEmpty()) rows.add(new Row("", false, pending));
        return rows;
    }

    private static final Pattern TOKEN = Pattern.compile("\\S+");
}
