/*
 * Part of the HTTP stand-in server (not the product's code): the package-server (app catalogue)
 * endpoints; see the class comment.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Part of the HTTP stand-in server (not the product's code): the package server of the app
 * catalogue (the "ps.svc" endpoints). It answers from a folder of packages it is given (the
 * folder "packages" of the stand-in's data folder):
 * <ul>
 * <li>{@code NAME.apk}: an enterprise app; its package name and version are read from the
 * AndroidManifest.xml inside it, its size and hash computed from the file.</li>
 * <li>{@code NAME.market}: a store app; the file holds its package name.</li>
 * <li>beside either, optional: {@code NAME.png} (icon), {@code NAME.screenshot*.png|jpg}
 * (screenshots), {@code NAME.Description.txt} (admin description), {@code NAME.properties}
 * (keys displayName, desc, attrib: the attribute bits the client reads, offload: the url an apk is
 * offloaded to, listed as its type 20 url and answered at that url's content path), {@code NAME.seeddata}
 * (seed data the client hands to the installed app).</li>
 * <li>a subfolder is a category holding the packages in it; {@code category.png|jpg} in it is the
 * category image.</li>
 * </ul>
 * Paths (after .../ps.svc): {@code /packages/GUID} the package list;
 * {@code /Package/Content/GUID/ID/TYPE/NAME} a file of a package (1 apk, 4 icon, 8 screenshot or
 * category image, 12 description, 16 seed data, 20 offload url); {@code /Package/push/GUID/ID/-10/Android} a push, answered 200.
 */
public class PackageEndpoints
{
    public static final String MARK = "/ps.svc";

    /** One reply: HTTP status, content type and body. */
    public static class Reply
    {
        public final int status;
        public final String contentType;
        public final byte[] body;

        Reply(int status, String contentType, byte[] body)
        {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private static class Content
    {
        int type;
        File file;
    }

    private static class Entry
    {
        String id;
        String kind;
        String name;
        String displayName;
        String desc;
        String version;
        String packageName;
        int attrib;
        String category;
        String offload;
        Date updated;
        final List<Content> contents = new ArrayList<Content>();
    }

    private final File folder;

    public PackageEndpoints(File folder)
    {
        this.folder = folder;
    }

    /**
     * Serves the folder "packages" of the stand-in's data folder. The route is "/": the part of the
     * path before ps.svc is whatever the client's package-server settings make it, and a path
     * without ps.svc is answered 404 as the server answers any unknown path.
     */
    public static void register(HttpStandIn s)
    {
        final PackageEndpoints e = new PackageEndpoints(new File(s.getDataFolder(), "packages"));
        s.route("/", (request, server) -> {
            Reply reply = e.handle(request.path, request.header("Host"));
            return new HttpStandIn.Response(reply.status, reply.status == 200 ? "OK" : "Not Found")
                    .header("Content-Type", reply.contentType).body(reply.body);
        });
    }

    /** True for the paths these endpoints answer. */
    public static boolean handles(String path)
    {
        return path.contains(MARK + "/");
    }

    /**
     * Answers a GET of the given path; host is the request's Host header (used for the absolute
     * icon url of store apps).
     */
    public Reply handle(String path, String host) throws IOException
    {
        int at = path.indexOf(MARK + "/");
        if (at < 0) {
            return notFound();
        }
        String base = path.substring(0, at + MARK.length());
        String[] parts = path.substring(at + MARK.length() + 1).split("/");
        for (int i = 0; i < parts.length; i++) {
            // The client sends a space of a name as %20.
            parts[i] = URLDecoder.decode(parts[i].replace("+", "%2B"), "UTF-8");
        }
        if (parts.length == 2 && parts[0].equals("packages")) {
            return new Reply(200, "text/xml; charset=utf-8",
                    packageList("http://" + host + base, parts[1]).getBytes(StandardCharsets.UTF_8));
        }
        if (parts.length == 6 && parts[0].equals("Package") && parts[1].equals("Content")) {
            return content(parts[3], parts[4], parts[5]);
        }
        if (parts.length == 6 && parts[0].equals("Package") && parts[1].equals("push")) {
            return find(parts[3]) == null ? notFound() : new Reply(200, "text/plain", new byte[0]);
        }
        return notFound();
    }

    private static Reply notFound()
    {
        return new Reply(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private Reply content(String id, String type, String name) throws IOException
    {
        Entry entry = find(id);
        if (entry != null && entry.offload != null && type.equals("20") && name.equals(entry.name + ".apk")) {
            return new Reply(200, "text/plain; charset=utf-8", entry.offload.trim().getBytes(StandardCharsets.UTF_8));
        }
        if (entry != null) {
            for (Content content : entry.contents) {
                if (String.valueOf(content.type).equals(type) && content.file.getName().equals(name)) {
                    return new Reply(200, contentType(name), Files.readAllBytes(content.file.toPath()));
                }
            }
        }
        return notFound();
    }

    private Entry find(String id) throws IOException
    {
        for (Entry entry : scan()) {
            if (entry.id.equals(id)) {
                return entry;
            }
        }
        return null;
    }

    private static String contentType(String name)
    {
        String lower = name.toLowerCase();
        if (lower.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        return "text/plain; charset=utf-8";
    }

    // ---- the folder ----

    private List<Entry> scan() throws IOException
    {
        List<Entry> entries = new ArrayList<Entry>();
        scanFolder(folder, null, entries);
        return entries;
    }

    private void scanFolder(File dir, String category, List<Entry> entries) throws IOException
    {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            String fileName = file.getName();
            if (file.isDirectory()) {
                entries.add(categoryEntry(file));
                scanFolder(file, file.getName(), entries);
            } else if (fileName.endsWith(".apk") || fileName.endsWith(".market")) {
                entries.add(appEntry(file, category));
            }
        }
    }

    private Entry categoryEntry(File dir) throws IOException
    {
        Entry entry = new Entry();
        entry.kind = "eCategory";
        entry.id = dir.getName();
        entry.name = dir.getName();
        entry.displayName = dir.getName();
        entry.updated = new Date(dir.lastModified());
        for (String image : new String[] { "category.png", "category.jpg" }) {
            addContent(entry, 8, new File(dir, image));
        }
        return entry;
    }

    private Entry appEntry(File file, String category) throws IOException
    {
        String fileName = file.getName();
        String base = fileName.substring(0, fileName.lastIndexOf('.'));
        File dir = file.getParentFile();
        Entry entry = new Entry();
        entry.id = hex(digest(folder.toPath().relativize(file.toPath()).toString()
                .getBytes(StandardCharsets.UTF_8))).substring(0, 16);
        entry.name = base;
        entry.displayName = base;
        entry.category = category;
        entry.updated = new Date(file.lastModified());
        if (fileName.endsWith(".apk")) {
            entry.kind = "eAndroidApp";
            String[] manifest = readManifest(file);
            entry.packageName = manifest[0];
            entry.version = manifest[1];
            addContent(entry, 1, file);
        } else {
            entry.kind = "eAndroidAppMarket";
            entry.packageName = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        }
        addContent(entry, 4, new File(dir, base + ".png"));
        File[] shots = dir.listFiles();
        Arrays.sort(shots);
        for (File shot : shots) {
            if (shot.getName().startsWith(base + ".screenshot")) {
                addContent(entry, 8, shot);
            }
        }
        addContent(entry, 12, new File(dir, base + ".Description.txt"));
        addContent(entry, 16, new File(dir, base + ".seeddata"));

        File propertiesFile = new File(dir, base + ".properties");
        if (propertiesFile.isFile()) {
            Properties properties = new Properties();
            InputStream in = new FileInputStream(propertiesFile);
            try {
                properties.load(in);
            } finally {
                in.close();
            }
            entry.displayName = properties.getProperty("displayName", entry.displayName);
            entry.desc = properties.getProperty("desc");
            entry.attrib = Integer.parseInt(properties.getProperty("attrib", "0").trim());
            entry.offload = entry.kind.equals("eAndroidApp") ? properties.getProperty("offload") : null;
        }
        return entry;
    }

    private static void addContent(Entry entry, int type, File file)
    {
        if (file.isFile()) {
            Content content = new Content();
            content.type = type;
            content.file = file;
            entry.contents.add(content);
        }
    }

    // ---- the package list ----

    private String packageList(String baseUrl, String guid) throws IOException
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<packageList>\n");
        for (Entry entry : scan()) {
            xml.append("<packageDescription>");
            element(xml, "type", entry.kind);
            element(xml, "name", entry.name);
            element(xml, "displayName", entry.displayName);
            element(xml, "desc", entry.desc);
            element(xml, "version", entry.version);
            element(xml, "id", entry.id);
            element(xml, "siteUpdated", dateFormat.format(entry.updated));
            element(xml, "attrib", String.valueOf(entry.attrib));
            if (entry.category != null) {
                xml.append("<categorylist>");
                element(xml, "string", entry.category);
                xml.append("</categorylist>");
            }
            xml.append("<list>");
            if (entry.kind.equals("eAndroidAppMarket")) {
                packageUrl(xml, entry.packageName, null, null, 6, null, null, 0);
            }
            for (Content content : entry.contents) {
                String name = content.file.getName();
                byte[] data = Files.readAllBytes(content.file.toPath());
                String version = null;
                if (content.type == 1) {
                    version = "<ContentInfo><CFBundleName>" + escape(entry.name) + "</CFBundleName><CFBundleVersion>"
                            + escape(entry.version) + "</CFBundleVersion><CFBundleIdentifier>"
                            + escape(entry.packageName) + "</CFBundleIdentifier></ContentInfo>";
                }
                if (content.type == 4 && entry.kind.equals("eAndroidAppMarket")) {
                    // A store app's icon is given as an absolute url in an "IconUrl" entry.
                    packageUrl(xml, "IconUrl", null, hex(digest(data)), 12,
                            baseUrl + "/Package/Content/" + guid + "/" + entry.id + "/4/" + name, null, 0);
                    continue;
                }
                packageUrl(xml, name, version, hex(digest(data)), content.type, null, contentType(name), data.length);
            }
            if (entry.offload != null) {
                packageUrl(xml, entry.name + ".apk", null, null, 20, null, "text/plain", 0);
            }
            xml.append("</list></packageDescription>\n");
        }
        return xml.append("</packageList>\n").toString();
    }

    private static void packageUrl(StringBuilder xml, String name, String version, String hash, int type,
            String path, String contentType, int length)
    {
        xml.append("<packageUrl>");
        element(xml, "name", name);
        element(xml, "version", version);
        element(xml, "hash", hash);
        element(xml, "type", String.valueOf(type));
        element(xml, "path", path);
        element(xml, "content-type", contentType);
        if (length > 0) {
            element(xml, "length", String.valueOf(length));
        }
        xml.append("</packageUrl>");
    }

    private static void element(StringBuilder xml, String tag, String value)
    {
        if (value != null) {
            xml.append('<').append(tag).append('>').append(escape(value)).append("</").append(tag).append('>');
        }
    }

    private static String escape(String value)
    {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] digest(byte[] data)
    {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    // ---- the manifest inside an apk ----

    /** Package name and version name of an apk, from its AndroidManifest.xml (binary or text). */
    static String[] readManifest(File apk) throws IOException
    {
        ZipFile zip = new ZipFile(apk);
        try {
            ZipEntry entry = zip.getEntry("AndroidManifest.xml");
            if (entry == null) {
                throw new IOException("No AndroidManifest.xml in " + apk);
            }
            InputStream in = zip.getInputStream(entry);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
            in.close();
            byte[] data = out.toByteArray();
            return (data.length > 1 && data[0] == 0x03 && data[1] == 0x00) ? readBinaryManifest(data)
                    : readTextManifest(new String(data, StandardCharsets.UTF_8));
        } finally {
            zip.close();
        }
    }

    private static String[] readTextManifest(String text) throws IOException
    {
        Matcher manifest = Pattern.compile("<manifest\\b[^>]*>", Pattern.DOTALL).matcher(text);
        if (!manifest.find()) {
            throw new IOException("No manifest element");
        }
        return new String[] { attribute(manifest.group(), "package"), attribute(manifest.group(), "android:versionName") };
    }

    private static String attribute(String tag, String name)
    {
        Matcher m = Pattern.compile("\\s" + Pattern.quote(name) + "\\s*=\\s*\"([^\"]*)\"").matcher(tag);
        return m.find() ? m.group(1) : null;
    }

    // Android's binary XML: a string pool, then element chunks; the first element is <manifest>.
    private static String[] readBinaryManifest(byte[] d) throws IOException
    {
        List<String> strings = new ArrayList<String>();
        int pos = u16(d, 2);
        while (pos + 8 <= d.length) {
            int type = u16(d, pos);
            int headerSize = u16(d, pos + 2);
            int size = s32(d, pos + 4);
            if (type == 0x0001) {
                int count = s32(d, pos + 8);
                boolean utf8 = (s32(d, pos + 16) & 0x100) != 0;
                int stringsStart = pos + s32(d, pos + 20);
                for (int i = 0; i < count; i++) {
                    strings.add(poolString(d, stringsStart + s32(d, pos + headerSize + 4 * i), utf8));
                }
            } else if (type == 0x0102) {
                int ext = pos + headerSize;
                int attributeStart = u16(d, ext + 8);
                int attributeSize = u16(d, ext + 10);
                int attributeCount = u16(d, ext + 12);
                String packageName = null;
                String versionName = null;
                for (int i = 0; i < attributeCount; i++) {
                    int a = ext + attributeStart + i * attributeSize;
                    String name = strings.get(s32(d, a + 4));
                    int raw = s32(d, a + 8);
                    int dataType = d[a + 15] & 0xff;
                    int data = s32(d, a + 16);
                    String value = raw >= 0 ? strings.get(raw) : (dataType == 0x03 ? strings.get(data) : String.valueOf(data));
                    if (name.equals("package")) packageName = value;
                    if (name.equals("versionName")) versionName = value;
                }
                return new String[] { packageName, versionName };
            }
            pos += size;
        }
        throw new IOException("No manifest element");
    }

    private static String poolString(byte[] d, int at, boolean utf8)
    {
        if (utf8) {
            at += (d[at] & 0x80) != 0 ? 2 : 1;
            int length = d[at] & 0x7f;
            if ((d[at] & 0x80) != 0) {
                length = (length << 8) | (d[at + 1] & 0xff);
                at += 2;
            } else {
                at += 1;
            }
            return new String(d, at, length, StandardCharsets.UTF_8);
        }
        int length = u16(d, at);
        at += 2;
        if ((length & 0x8000) != 0) {
            length = ((length & 0x7fff) << 16) | u16(d, at);
            at += 2;
        }
        return new String(d, at, length * 2, StandardCharsets.UTF_16LE);
    }

    private static int u16(byte[] d, int at)
    {
        return (d[at] & 0xff) | (d[at + 1] & 0xff) << 8;
    }

    private static int s32(byte[] d, int at)
    {
        return u16(d, at) | u16(d, at + 2) << 16;
    }
}
