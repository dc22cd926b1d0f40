package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One entry of Chrome's managed bookmarks (config list AndroidWork.Chrome.ManagedBookmarks): a name
 * and a URL. An entry is either "name,url" (each part may be quoted) or the JSON object
 * {"name":...,"url":...}; getValue gives the JSON object that Chrome's ManagedBookmarks list holds.
 */
public class ManagedBookmark implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String url;

    private ManagedBookmark(String name, String url) {
        this.name = name;
        this.url = url;
    }

    /** Returns null when the entry holds no name or no URL. */
    public static ManagedBookmark fromString(String s) {
        if (s == null) {
            return null;
        }
        String text = s.trim();
        String name;
        String url;
        if (text.startsWith("{")) {
            try {
                JSONObject json = new JSONObject(text);
                name = json.optString("name");
                url = json.optString("url");
            } catch (JSONException e) {
                return null;
            }
        } else {
            int comma = text.indexOf(',');
            if (comma < 0) {
                return null;
            }
            name = unquote(text.substring(0, comma));
            url = unquote(text.substring(comma + 1));
        }
        if (name.isEmpty() || url.isEmpty()) {
            return null;
        }
        return new ManagedBookmark(name, url);
    }

    private static String unquote(String part) {
        String p = part.trim();
        if (p.length() >= 2 && p.startsWith("\"") && p.endsWith("\"")) {
            p = p.substring(1, p.length() - 1).trim();
        }
        return p;
    }

    public String getValue() {
        try {
            return new JSONObject().put("name", name).put("url", url).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ManagedBookmark)) {
            return false;
        }
        ManagedBookmark other = (ManagedBookmark) o;
        return name.equals(other.name) && url.equals(other.url);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + url.hashCode();
    }
}
