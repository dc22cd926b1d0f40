/*
 * Turns an XML package list into AppListItem objects for the app catalogue, and writes the raw
 * list to an encrypted cache file. loadAppList parses each top-level packageDescription into a
 * PackageDescription with its PackageUrl entries, and createItem maps that to an app item or a
 * category item. populateCategories then links apps to categories by list index, adds the built-in
 * categories, orders them and appends them after the apps. The static context must be set through
 * setContext first: without it, category arrangement and seed-data inserts are skipped. The seed
 * fields are shared static state written while each description is parsed.
 */
package com.Android.Afaria.applist;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.Android.Afaria.R;
import com.Android.Afaria.androidwork.AndroidWorkHelper;
import com.Android.Afaria.remote.SharedPrefsContentProvider;
import com.Android.Afaria.security.AfariaAes.AesStore;
import com.Android.Afaria.tools.DebugLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AppListLoader {
    /**
     * Seed state for the description being parsed. parsePackageDescription resets all three and
     * sets the app id; parsePackageUrl fills the name fields and inserts a content-provider row
     * once the package name and app name are both known.
     */
    private static String _seedAppId;
    private static String _seedAppName;
    private static String _seedPackageName;
    /**
     * Used for localized category names, the content resolver and the guard checks in saveAppList
     * and populateCategories; stays null until setContext is called.
     */
    private static Context _ctx;

    /**
     * Raw fields of one packageDescription element, kept before they are turned into an
     * AppListItem by createItem.
     */
    private static class PackageDescription {
        public String type;
        public String name;
        public String displayName;
        public String description;
        public String version;
        public String id;
        public String siteUpdated;
        public int attributes;
        public List<String> categories;
        /**
         * Starts empty so findUrlOfType and getUrlsOfType still work when the element has no url
         * list; parsePackageDescription replaces it when a list is present.
         */
        public List<PackageUrl> packageUrls = new ArrayList<PackageUrl>();

        /**
         * Walks the urls backwards, so the result is in reverse document order. For document order
         * A, B, C of the same type it returns C, B, A. createItem relies on this when it inserts
         * screenshots at index 0.
         */
        public List<PackageUrl> getUrlsOfType(int inUrlType) {
            List<PackageUrl> filteredUrls = new ArrayList<PackageUrl>();

            for (int i = packageUrls.size() - 1; i >= 0; --i) {
                PackageUrl url = packageUrls.get(i);
                if (url.urlType == inUrlType) {
                    filteredUrls.add(url);
                }
            }

            return filteredUrls;
        }

        /**
         * Scans from the end, so when several urls share a type, the last one in document order
         * wins.
         */
        public PackageUrl findUrlOfType(int inUrlType) {
            for (int i = packageUrls.size() - 1; i >= 0; --i) {
                PackageUrl url = packageUrls.get(i);
                if (url.urlType == inUrlType) {
                    return url;
                }
            }

            return null;
        }
    }

    /**
     * One packageUrl child: what it points to, its hash and content type, and a numeric type that
     * createItem uses to decide which AppListItem field it fills.
     */
    private static class PackageUrl {
        public String name;
        public String version;
        public String installInfo;
        public String hash;
        public int urlType;
        public String path;
        public String contentType;
        public int length;
    }

    /**
     * Reads the text of a child element, not an XML attribute, and parses it as a decimal int. The
     * default is returned when the child is missing or empty, or when the text does not parse;
     * parse failures are also logged.
     */
    private static int getIntAttribute(final Element element, final String attributeName, final int defaultValue) {
        final String text = getElementText(element, attributeName);
        if (text == null || text.length() == 0) {
            return defaultValue;
        }
        int result;
        try {
            result = Integer.valueOf(text);
        } catch (Exception e) {
            DebugLogger.logError("Apps", "Exception: " + e.getLocalizedMessage(), e);
            return defaultValue;
        }
        return result;
    }

    /**
     * Returns the first item whose category type matches, or null. The arrange methods use it to
     * reuse a built-in category that came from the XML instead of creating a duplicate.
     */
    private static AppListItem findCategory(final AppListItem.CategoryType category, final List<AppListItem> items) {
        for (final Iterator<AppListItem> iter = items.listIterator(); iter.hasNext(); ) {
            final AppListItem item = iter.next();
            if (item.mCategoryType == category) {
                return item;
            }
        }

        return null;
    }

    /**
     * Builds a category item whose name, display name and id are all the category string.
     * findItemById later matches on that id. An index of -1 creates the category with no app
     * records.
     */
    private static AppListItem createCategoryItem(final AppListItem owner, final String category,
                                                  final int itemIndex) {
        final AppListItem newItem = new AppListItem();
        newItem.mName = category;
        newItem.mDispName = category;
        // Item type 1 marks a category. loadAppList, assignDefaultImages and createItem all test
        // this value.
        newItem.mItemType = 1;
        newItem.mApplicationId = category;
        newItem.mAppRecords = new ArrayList<Integer>();

        // -1 means no app belongs to the category yet; any other value is the app's position in
        // the items list.
        if (itemIndex != -1) {
            newItem.mAppRecords.add(itemIndex);
        }

        return newItem;
    }

    /**
     * Exact, case-sensitive match on mApplicationId, returning the first hit or null. Category
     * names listed in an app's categories are resolved this way against category ids.
     */
    private static AppListItem findItemById(final String itemId, final List<AppListItem> items) {
        for (final Iterator<AppListItem> iter = items.listIterator(); iter.hasNext(); ) {
            final AppListItem item = iter.next();
            if (item.mApplicationId.compareTo(itemId) == 0) {
                return item;
            }
        }

        return null;
    }

    /**
     * Maps a parsed description to an AppListItem, or returns null for an unknown type or a failed
     * validation. App types become items; category types keep item type 1 and get a CategoryType.
     * The built-in All, Enterprise and Play categories have their names replaced by localized
     * strings, so _ctx must be set when these types appear. The url types then fill package, icon,
     * image, screenshot, description and offload fields.
     */
    private static AppListItem createItem(final DocumentBuilderFactory builderFactory,
                                          PackageDescription desc) {
        boolean isAppStore = false;
        boolean isItem = false;
        AppListItem.CategoryType category = AppListItem.CategoryType.None;

        // Normalize "special" items
        if (desc.type.equals("eAndroidAppMarket")) {
            isItem = true;
            isAppStore = true;
        } else if (desc.type.equals("eAndroidApp")) {
            isItem = true;
        } else if (desc.type.equals("eCategory")) {
            category = AppListItem.CategoryType.Normal;
        } else if (desc.type.equals("eAllCategory")) {
            // setNames changes the description in place, so the localized name overrides whatever
            // name and display name the XML gave.
            desc = setNames(desc, _ctx.getString(R.string.all_categories));
            category = AppListItem.CategoryType.All;
        } else if (desc.type.equals("eEnterpriseCategory")) {
            desc = setNames(desc, _ctx.getString(R.string.enterprise));
            category = AppListItem.CategoryType.Enterprise;
        } else if (desc.type.equals("ePlayStoreCategory")) {
            desc = setNames(desc, _ctx.getString(R.string.play_store));
            category = AppListItem.CategoryType.Play;
        } else {
            // Unsupported type.
            return null;
        }

        AppListItem item = new AppListItem();
        item.mAppStore = isAppStore;
        item.mName = desc.name;
        item.mDispName = desc.displayName;
        item.mDesc = desc.description;
        item.mCategoryType = category;
        item.mCategory = desc.categories;
        item.mApplicationId = desc.id;
        item.mAttributes = desc.attributes;
        item.mRemoteVersion = desc.version;
        item.mSiteUpdated = desc.siteUpdated;

        // Everything that is not an app or store app is a category.
        if (!isItem) {
            item.mItemType = 1;
        }

        item.mAppRecords = new ArrayList<Integer>();

        // Package file details.
        PackageUrl url = desc.findUrlOfType(1);
        // A type 1 url needs its version text, which holds a small ContentInfo XML document. From
        // it the bundle identifier becomes the package name and the bundle version replaces the
        // remote version. If the document lacks CFBundleVersion, that field is replaced by null.
        if ((null != url) && (null != url.version)) {
            item.mPackageFileName = url.name;
            item.mPackageContentType = url.contentType;
            item.mPackageSize = url.length;

            try {
                // Parse errors are swallowed here, so a bad ContentInfo leaves mPackageName null
                // and the type 6 url below can still provide it.
                final BundleInfo bi = parseBundleInfo(builderFactory, url.version);
                item.mPackageName = bi.bundleIdentifier;
                item.mRemoteVersion = bi.bundleVersion;
            } catch (final Exception e) {
                // Ignored; the package name may still come from another url.
            }
        }

        // Used only when the type 1 url produced no package name. The type 1 result takes
        // precedence.
        url = desc.findUrlOfType(6);
        if ((null != url) && (null == item.mPackageName)) {
            item.mPackageName = url.name;
        }

        // Store apps skip this icon. For them the icon comes from an IconUrl entry in the type 12
        // loop below.
        url = desc.findUrlOfType(4);
        if ((null != url) && (!item.mAppStore)) {
            item.mIconURI = url.name;
            item.mIconContentType = url.contentType;
            item.mPackageIconHash = url.hash;
        }

        // Fills the large-icon fields for apps and categories alike.
        url = desc.findUrlOfType(5);
        if (null != url) {
            item.mLargeIconURI = url.name;
            item.mLargeIconContentType = url.contentType;
            item.mPackageLargeIconHash = url.hash;
        }

        // Categories have a single image.
        if (!isItem) {
            url = desc.findUrlOfType(8);
            if (null != url) {
                item.mImageURI = url.name;
                item.mPackageImageHash = url.hash;
            }
        } else { // Apps have multiple screenshot instances.
            // Screenshots arrive in reverse document order from getUrlsOfType. Inserting each at
            // index 0 restores document order: C, B, A becomes [C], then [B, C], then [A, B, C].
            List<PackageUrl> urls = desc.getUrlsOfType(8);
            item.mScreenshotDetails = new ArrayList<AppListItem.ScreenshotDetail>();
            for (PackageUrl purl : urls) {
                // Replace backslashes with '$'
                AppListItem.ScreenshotDetail sd = new AppListItem.ScreenshotDetail();
                // The id is the uri after the backslash replacement, and the key falls back to
                // that uri when the url has no hash.
                sd.uri = purl.name.replace('\\', '$');
                sd.hash = purl.hash;
                sd.id = sd.uri;
                sd.key = sd.hash != null ? sd.hash : sd.uri;
                item.mScreenshotDetails.add(0, sd);
            }
        }

        // Type 12 urls are told apart by substrings of their name. A Description.txt entry sets
        // the admin description, and for store apps an IconUrl entry supplies the icon from its
        // path rather than its name.
        List<PackageUrl> others = desc.getUrlsOfType(12);
        for (PackageUrl purl : others) {
            if (purl.name.contains("Description.txt")) {
                item.mAdminDescriptionURI = purl.name;
                item.mPackageDescriptionHash = purl.hash;
            } else if (item.mAppStore && purl.name.contains("IconUrl")) {
                item.mIconURI = purl.path;
                item.mPackageIconHash = purl.hash;
            }
        }

        // The url type stored here is always 20, because only type 20 urls reach this branch.
        url = desc.findUrlOfType(20);
        if (url != null) {
            item.mPackageServerOffloadName = url.name;
            item.mPackageServerOffloadType = url.urlType;
            item.mPackageServerOffloadContentType = url.contentType;
        }

        /* Validate */
        if ((isEmpty(item.mName))
                || (isItem && isEmpty(item.mAppStore ? item.mPackageName : item.mPackageFileName))
                || isEmpty(item.mApplicationId)) {
            // Name and id are required for every item. Apps also need a package name if they come
            // from the store, and a package file name otherwise, so an app without installable
            // content is dropped.
            return null;
        }

        // The display name falls back to the name. sortByDisplayName compares display names.
        if (isEmpty(item.mDispName)) {
            item.mDispName = item.mName;
        }

        return item;
    }

    private static PackageDescription setNames(PackageDescription desc, String name) {
        desc.name = name;
        desc.displayName = name;
        return desc;
    }

    /**
     * Reads one packageDescription element into a PackageDescription. Categories come either from
     * a single categorylist of string elements or from a plain category child, and the urls come
     * from the direct packageUrl children of a single list element. As a side effect it resets the
     * shared seed state and stores this package's id when it is an app, before parsePackageUrl
     * runs for its urls.
     */
    private static PackageDescription parsePackageDescription(Element el) {
        PackageDescription desc = new PackageDescription();
        desc.type = getElementText(el, "type");
        desc.name = getElementText(el, "name");
        desc.displayName = getElementText(el, "displayName");
        desc.description = getElementText(el, "desc");
        desc.version = getElementText(el, "version");
        desc.id = getElementText(el, "id");
        desc.siteUpdated = getElementText(el, "siteUpdated");
        desc.attributes = getIntAttribute(el, "attrib", 0);
        // Resetting here keeps seed values from an earlier description from combining with this
        // one's urls. For category types the app id stays null.
        _seedAppId = null;
        _seedAppName = null;
        _seedPackageName = null;
        if (desc.type.equalsIgnoreCase("eAndroidApp")) {
            _seedAppId = desc.id;
        }
        if (desc.type.equalsIgnoreCase("eAndroidAppMarket")) {
            _seedAppId = desc.id;
        }

        // Parse categories
        String category = null;
        NodeList list = el.getElementsByTagName("categorylist");

        // The categorylist form is used only when exactly one such element exists. Any other count
        // falls back to the single category child.
        boolean useCategoryList = (list != null) & (list.getLength() == 1);
        if (useCategoryList) {
            list.getLength();
            Element child = (Element) list.item(0);

            NodeList categories = child.getElementsByTagName("string");
            int count = categories.getLength();
            if (0 != count) {
                desc.categories = new ArrayList<String>(count);
                for (int i = 0; i < count; ++i) {
                    Element strEl = (Element) categories.item(i);
                    // Takes the first child node value of each string element, so an empty string
                    // element yields null.
                    desc.categories.add(getChildNodeValue(strEl, "string"));
                }
            } else {
                // An empty categorylist still yields a one-element list, holding null, because
                // category is still null at this point. The arrange loops skip null names.
                desc.categories = new ArrayList<String>(1);
                desc.categories.add(category);
            }
        } else {
            // An empty category text is stored as null so that every "no category" case looks the
            // same later on. In each branch desc.categories ends up as a non-null list.
            category = getElementText(el, "category");
            if ((category == null) || (category.length() == 0)) {
                category = null;
            }

            desc.categories = new ArrayList<String>(1);
            desc.categories.add(category);
        }

        // getElementsByTagName searches all descendants. Only a single list element is accepted,
        // and the parent check below keeps packageUrl elements nested deeper out of this
        // description.
        list = el.getElementsByTagName("list");

        if (list != null && list.getLength() == 1) {
            Element child = (Element) list.item(0);
            NodeList urls = child.getElementsByTagName("packageUrl");
            int len = urls.getLength();
            desc.packageUrls = new ArrayList<PackageUrl>(len);
            for (int i = 0; i < len; ++i) {
                Element url = (Element) urls.item(i);
                // Skips packageUrl elements whose parent is not the list itself.
                if (url.getParentNode() != child) {
                    continue;
                }
                PackageUrl pu = parsePackageUrl(url);
                if (pu != null) {
                    desc.packageUrls.add(pu);
                }
            }

        }

        return desc;
    }

    /**
     * Reads one packageUrl element and updates the seed state as it goes. A type 1 url gives the
     * package name from the CFBundleIdentifier tag in its version text, a type 6 url gives the
     * package name from its name, and a type 16 url gives the seed app name. When a package name
     * and an app name are both set, a row with the package name and a content URL for the type 16
     * resource is inserted through the content provider.
     */
    private static PackageUrl parsePackageUrl(Element el) {
        PackageUrl desc = new PackageUrl();

        desc.name = getElementText(el, "name");
        desc.version = getElementText(el, "version");
        desc.installInfo = getElementText(el, "installInfo");
        desc.hash = getElementText(el, "hash");
        // ~0 is -1, so a url with a missing or unparseable type matches none of the type checks
        // that follow.
        desc.urlType = getIntAttribute(el, "type", ~0);
        desc.path = getElementText(el, "path");
        desc.contentType = getElementText(el, "content-type");
        desc.length = getIntAttribute(el, "length", 0);

        if (1 == desc.urlType) {
            if (desc.version != null && desc.version.length() > 0) {
                final String info = desc.version;
                final String VERSION_TOKEN = "<CFBundleIdentifier>";
                final String VERSION_TOKEN_END = "</CFBundleIdentifier>";
                // This is a plain text search, separate from the DOM parse done in createItem. For
                // "<CFBundleIdentifier>x.y</CFBundleIdentifier>" it takes the characters between
                // the end of the opening tag and the start of the closing tag, giving "x.y".
                int nVerStart = info.indexOf(VERSION_TOKEN);
                int nVerEnd = info.indexOf(VERSION_TOKEN_END);

                // Both tags must be present or the seed package name is left unchanged.
                if (-1 != nVerStart && -1 != nVerEnd) {
                    _seedPackageName = info.substring(
                            nVerStart + VERSION_TOKEN.length(), nVerEnd
                    );

                    DebugLogger.logDebug("Apps", "_seedAppPackageName: " + _seedPackageName);
                }
            }
        }

        // The app name is recorded no matter in which order the urls appear, so the insert below
        // happens on whichever url completes the pair.
        if (16 == desc.urlType) {
            _seedAppName = desc.name;
        }

        if (6 == desc.urlType) {
            _seedPackageName = desc.name;
        }

        // The two names stay set after the insert, so each later url in the same description
        // repeats it with the same values.
        if (_seedPackageName != null && _seedAppName != null) {
            String seedUrl = PackageRequestQueue.buildContentUrl(
                    _seedAppId, 16, _seedAppName
            );
            // Without a context the seed row is skipped, though the package name and app name are
            // still kept.
            if (_ctx != null) {
                ContentResolver cr = _ctx.getContentResolver();
                ContentValues cv = new ContentValues();
                cv.put("packagename", _seedPackageName);
                cv.put("seeddataurl", seedUrl);
                cr.insert(SharedPrefsContentProvider.CONTENT_URI, cv);
            }
        }

        return desc;
    }

    /**
     * Fields read from the ContentInfo document held in a type 1 url's version text.
     */
    private static class BundleInfo {
        public String bundleName;
        public String bundleVersion;
        public String bundleIdentifier;
    }

    /**
     * Parses the string as its own XML document with the caller's factory, so it gets the same
     * coalescing and entity settings as the package list. Only direct children of the root are
     * read, through getElementText.
     */
    private static BundleInfo parseBundleInfo(
            final DocumentBuilderFactory builderFactory, final String data
    ) throws IOException, ParseException, ParserConfigurationException, SAXException {
        final DocumentBuilder builder = builderFactory.newDocumentBuilder();
        final InputSource is = new InputSource(new StringReader(data));
        final Document doc = builder.parse(is);
        final Element root = doc.getDocumentElement();

        // Any other root is reported as a ParseException, and createItem ignores it.
        if (!root.getNodeName().equals("ContentInfo")) {
            throw new ParseException("Unexpected root: " + root.getNodeName(), 0);
        }

        final BundleInfo bi = new BundleInfo();
        bi.bundleName = getElementText(root, "CFBundleName");
        bi.bundleVersion = getElementText(root, "CFBundleVersion");
        bi.bundleIdentifier = getElementText(root, "CFBundleIdentifier");
        return bi;
    }

    /**
     * The second argument is not used. The value is the first child node's value, which is the
     * text of a string element when its content is plain text.
     */
    private static String getChildNodeValue(Element strEl, String string) {
        // The <string></string> has a child node
        // Get the value
        NodeList child = strEl.getChildNodes();
        if (child.getLength() > 0) {
            // Only the first child is read, so if text is split across several child nodes the
            // rest is dropped.
            return child.item(0).getNodeValue();
        }

        return null;
    }

    /**
     * Must be called before loadAppList for category arrangement and seed inserts to happen, and
     * before saveAppList for anything to be written.
     */
    public static void setContext(Context context) {
        _ctx = context;
    }

    /**
     * Adds a category to the item's comma-separated display list. For example, null or "" followed
     * by "Games" gives "Games", and "Games" followed by "Tools" gives "Games,Tools".
     */
    private static void appendCategoryDisplay(
            final AppListItem item, final String category
    ) {
        String newCats = category;

        // An empty string is treated like null, so no leading comma is added.
        if (item.mCategoryDisplay != null) {
            if (item.mCategoryDisplay.length() > 0) {
                item.mCategoryDisplay = item.mCategoryDisplay + ",";
                newCats = item.mCategoryDisplay + newCats;
            }
        }
        item.mCategoryDisplay = newCats;
    }

    /**
     * Buffers the whole stream in memory, then hands a byte copy to AesStore to write encrypted at
     * the cache path. Read and write errors are logged rather than thrown; only the final close
     * can throw. With no context it returns without reading the stream.
     */
    public static void saveAppList(
            final InputStream istr
    ) throws IOException {
        if (null == _ctx) {
            return;
        }
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];

            // Copies in 1024-byte chunks until read returns -1.
            for (int cnt; -1 != (cnt = istr.read(buf)); ) {
                baos.write(buf, 0, cnt);
            }

            // The encryptor reads from this in-memory copy, so the caller's stream has been fully
            // consumed before the file write starts.
            ByteArrayInputStream istr2 = new ByteArrayInputStream(baos.toByteArray());
            AesStore.getInstance().encryptStreamToFile(
                    AppListManager.getCacheFilePath(), istr2
            );
            istr2.close();
        } catch (final Exception e) {
            DebugLogger.logError("Apps", "Error writing applist to file!", e);
        } finally {
            if (null != baos) {
                baos.close();
            }
        }
    }

    /**
     * Gives each category that has no image one of three bundled drawables in turn. Four
     * categories without images get entries 0, 1, 2 and then 0 again. Categories that already have
     * an image do not advance the counter.
     */
    private static void assignDefaultImages(final List<AppListItem> items) {
        final String[] examples = {
                "default_cat_273905_lg.jpg",
                "default_cat_272216_lg.jpg",
                "default_cat_274699_lg.jpg"
        };

        final int listSize = examples.length;
        int i = 0;
        for (final AppListItem item : items) {
            if ((item.mItemType == 1)
                    && ((item.mImageURI == null) || (item.mImageURI.length() == 0))) {
                // The path is built with a drawable prefix, unlike the server-supplied image URIs
                // set in createItem.
                final String example = examples[i++ % listSize];
                item.mImageURI = "drawable/" + example;
            }
        }
    }

    /**
     * Links apps to categories and appends the categories to the items list. When
     * AndroidWorkHelper reports device admin for the package, only the Play category is built in;
     * otherwise All, Enterprise and Play are built in. Nothing happens without a context.
     */
    public static void populateCategories(final List<AppListItem> categories,
                                          final List<AppListItem> items) {
        if (null == _ctx) {
            return;
        }

        // The helper's answer picks the layout: one built-in category, or three.
        if (AndroidWorkHelper.isDeviceAdminForPackage()) {
            arrangeWithPlayStore(categories, items);
        } else {
            arrangeWithAllCategories(categories, items);
        }
    }

    /**
     * Treats null and "" the same. createItem uses it for its validation checks and the
     * display-name fallback.
     */
    private static boolean isEmpty(final String val) {
        if (val == null) {
            return true;
        }

        if (val.length() == 0) {
            return true;
        }

        return false;
    }

    /**
     * Returns the text of the first direct child element with the given tag, or null when there is
     * none. Deeper descendants are not searched, unlike getElementsByTagName.
     */
    private static String getElementText(Element element, String tagName) {
        NodeList children = element.getChildNodes();
        int count = children.getLength();
        int i = 0;
        for (int c = 0; c < count; c++) {
            Node node = children.item(c);
            // Comments are ignored by the factory, so only element and text children matter here.
            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(tagName)) {
                NodeList textNodes = node.getChildNodes();
                if (textNodes == null) {
                    return null;
                }
                StringBuilder sb = new StringBuilder(256);
                // Joins every text child, in case the text is split around nested elements.
                // Because coalescing is on, CDATA arrives as text too.
                for (; i < textNodes.getLength(); i++) {
                    Node textNode = textNodes.item(i);
                    if (textNode.getNodeType() == Node.TEXT_NODE) {
                        sb.append(textNode.getNodeValue());
                    }
                }
                // A matching element with no text yields "", not null, so callers check for both
                // cases.
                return sb.toString();
            }
        }
        return null;
    }

    /**
     * Parses a packageList document into a list of app items followed by category items. Each
     * top-level description is mapped through createItem and sorted into apps or groups by item
     * type, then populateCategories merges them. A wrong root throws ParseException; null is
     * returned when the final list is empty.
     */
    public static List<AppListItem> loadAppList(
            final InputStream istr
    ) throws IOException, ParseException, ParserConfigurationException, SAXException {
        final DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        builderFactory.setIgnoringComments(true);
        // Coalescing turns CDATA sections into text nodes and merges neighbouring text, which
        // getElementText relies on.
        builderFactory.setCoalescing(true);
        builderFactory.setExpandEntityReferences(true);
        // Do not resolve external entities where the parser supports it.
        try {
            // Turns off external general and parameter entities. Parsers that reject the feature
            // names fall through to the defaults.
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (final ParserConfigurationException e) {
            // Feature not supported by this parser.
        }

        final DocumentBuilder builder = builderFactory.newDocumentBuilder();
        final Document doc = builder.parse(istr);
        final Element root = doc.getDocumentElement();

        if (!root.getNodeName().equals("packageList")) {
            throw new ParseException("Unexpected root: " + root.getNodeName(), 0);
        }

        // This matches descendants at any depth, so the parent check below limits the loop to the
        // root's own children.
        final NodeList packages = root.getElementsByTagName("packageDescription");
        final int len = packages.getLength();

        final List<AppListItem> apps = new ArrayList<AppListItem>(len);
        final List<AppListItem> groups = new ArrayList<AppListItem>();
        for (int i = 0; i < len; ++i) {
            final Element el = (Element) packages.item(i);
            if (el.getParentNode() != root) {
                continue;
            }
            final PackageDescription desc = parsePackageDescription(el);
            if (desc == null) {
                continue;
            }

            // createItem returns null for unknown types and for items that fail validation, and
            // those are dropped.
            final AppListItem item = createItem(builderFactory, desc);
            if (item != null) {
                // Categories are collected apart so populateCategories can record app positions
                // against them.
                if (item.mItemType == 1) {
                    groups.add(item);
                } else {
                    apps.add(item);
                }
            }
        }
        // On return, apps also holds the category items, appended after the apps, so the indices
        // in each mAppRecords point at app positions in this same list.
        populateCategories(groups, apps);

        // The size is checked after populateCategories, which has already appended the categories
        // into apps when a context is set.
        if (apps.size() == 0) {
            return null;
        }
        return apps;
    }

    /**
     * Sorts in place by display name, ignoring case; every item needs a display name.
     */
    private static void sortByDisplayName(final List<AppListItem> items) {
        Collections.sort(items, new Comparator() {
            public int compareByDisplayName(AppListItem first, AppListItem second) {
                return (first.mDispName.compareToIgnoreCase(second.mDispName));
            }

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByDisplayName((AppListItem) lhs, (AppListItem) rhs);
            }
        });
    }

    /**
     * Arranges categories when only the Play category is built in. It reuses or creates that
     * category and records each app's index in every category named in its category list;
     * categories met for the first time are created. Store apps get the Play id added to their
     * list. The categories are then sorted, Play is moved to the front, default images are
     * assigned, and the categories are appended to items.
     */
    private static void arrangeWithPlayStore(
            final List<AppListItem> categories, final List<AppListItem> items
    ) {
        // To facilitate not constantly looking for category names, an index table is used.
        final HashMap<String, AppListItem> catTable = new HashMap<String, AppListItem>();
        /** The following lists are used to avoid modifying an object in a list being iterated.*/
        final List<AppListItem> addedCats = new ArrayList<AppListItem>();


        // Checked before Play might be created, so only categories from the XML can set this.
        final boolean restricted = hasRestrictedFlag(categories);

        // A Play category from the XML is reused; otherwise a new one is created whose id is its
        // localized name.
        AppListItem playStore = findCategory(AppListItem.CategoryType.Play, categories);
        if (playStore == null) {
            // First things first - add the "play" category
            playStore = createCategoryItem(null, _ctx.getString(R.string.play_store), -1);
            playStore.mCategoryType = AppListItem.CategoryType.Play;
            categories.add(playStore);
        }

        // The 0x40 bit is set on Play only when no existing category carries it.
        if (!restricted) {
            playStore.mAttributes |= 0x40;
        }

        // Each item's index is recorded in the categories it belongs to.
        int index = 0;
        if (null != items) {
            for (final AppListItem item : items) {
                List<String> categoryTypes = item.mCategory;
                if (null == categoryTypes) {
                    item.mCategory = new ArrayList<String>(1);
                }

                // item.mCategory is the same list as categoryTypes here, so the added Play id is
                // reached by the loop below, which finds the Play category by id and records this
                // app's index in it.
                if (item.mAppStore) {
                    item.mCategory.add(playStore.mApplicationId);
                }

                // The index counts every app in order, so it matches the app's position in items.
                for (int cat = 0; cat < categoryTypes.size(); ++cat) {
                    final String categoryName = categoryTypes.get(cat);

                    if (null == categoryName || categoryName.length() == 0) {
                        continue;  // Skip unassigned categories.
                    }

                    // catTable keeps a category found or created for one app, so later apps do not
                    // need to search again. Categories created in this loop are added to
                    // categories only after it.
                    if (!catTable.containsKey(categoryName)) {
                        // Look up an existing category by id.
                        AppListItem categorySearchTarget = findItemById(categoryName, categories);
                        AppListItem category;
                        // An existing category from the list gets this app's index. Only Normal
                        // categories add to the display text, so built-in ones such as Play are
                        // left out.
                        if (categorySearchTarget != null) {
                            categorySearchTarget.mAppRecords.add(index);
                            category = categorySearchTarget;
                            if (category.mCategoryType == AppListItem.CategoryType.Normal) {
                                appendCategoryDisplay(item, category.mDispName);
                            }
                        } else {
                            // Add new category
                            category = createCategoryItem(item, categoryName, index);
                            // The new category already holds this app's index from
                            // createCategoryItem. It is kept aside until the loop ends.
                            addedCats.add(category);
                            if (null != item) {
                                appendCategoryDisplay(item, categoryName);
                            }
                        }
                        // Register it
                        catTable.put(category.mApplicationId, category);
                    } else {
                        // This 'sub-category' has already been found.
                        // Add the count of the item to its list
                        AppListItem category = catTable.get(categoryName);
                        // Later apps that name the same category only add their index, and their
                        // display text uses the category's display name.
                        if (null != category) {
                            category.mAppRecords.add(index);
                            if (category.mCategoryType == AppListItem.CategoryType.Normal) {
                                appendCategoryDisplay(item, category.mDispName);
                            }
                        }
                    }
                }
                // The index advances per app, even when the app has no valid categories.
                ++index;
            }
        }

        // We didn't want to mess with items being iterated.
        if (addedCats.size() > 0) {
            // Added after the loop so that findItemById and the list are not changed while
            // categories are being matched.
            categories.addAll(addedCats);
        }

        // Order the categories by display name.
        sortByDisplayName(categories);

        // Push the "Play" category to zero index.
        categories.remove(playStore);
        // Play is taken out of its sorted spot and put at index 0.
        categories.add(0, playStore);

        // Now apply a default image to each
        assignDefaultImages(categories); // Modifies "Categories"
        // Categories come after all apps, which keeps the recorded app indices valid.
        items.addAll(categories);
    }

    /**
     * Arranges categories with All, Enterprise and Play built in. Each app gets the All id plus
     * either the Play id (store apps) or the Enterprise id added to its category list, so the loop
     * records it in those categories as well as in its own. The categories are then sorted, All,
     * Enterprise and Play are pinned to positions 0, 1 and 2, default images are assigned, and the
     * categories are appended to items.
     */
    private static void arrangeWithAllCategories(
            final List<AppListItem> categories, final List<AppListItem> items
    ) {
        // To facilitate not constantly looking for category names, an index table is used.
        final HashMap<String, AppListItem> catTable = new HashMap<String, AppListItem>();
        /** The following lists are used to avoid modifying an object in a list being iterated.*/
        final List<AppListItem> addedCats = new ArrayList<AppListItem>();

        // Add an "All Categories Category."
        AppListItem allCategories = findCategory(AppListItem.CategoryType.All, categories);
        // An All category from the XML is reused; otherwise one is created with its localized name
        // as id.
        if (null == allCategories) {
            // Add the All category.
            allCategories = createCategoryItem(null, _ctx.getString(R.string.all_categories), -1);
            allCategories.mCategoryType = AppListItem.CategoryType.All;
            categories.add(allCategories);
        }

        // Checked after All may have been added but before Play and Enterprise; the 0x40 bit is
        // set on those two only when no category in the list already has it.
        final boolean restricted = hasRestrictedFlag(categories);

        AppListItem playStore = findCategory(AppListItem.CategoryType.Play, categories);
        if (playStore == null) {
            // Add the "Play" category by default.
            playStore = createCategoryItem(null, _ctx.getString(R.string.play_store), -1);
            playStore.mCategoryType = AppListItem.CategoryType.Play;
            categories.add(playStore);
        }

        // Play and Enterprise get the bit under the same condition, decided once above.
        if (!restricted) {
            playStore.mAttributes |= 0x40;
        }

        // Now add the Enterprise Category.
        AppListItem enterprise = findCategory(AppListItem.CategoryType.Enterprise, categories);
        if (null == enterprise) {
            // Add the Enterprise category.
            enterprise = createCategoryItem(null, _ctx.getString(R.string.enterprise), -1);
            enterprise.mCategoryType = AppListItem.CategoryType.Enterprise;
            categories.add(enterprise);
        }

        // Same flag rule as for Play.
        if (!restricted) {
            enterprise.mAttributes |= 0x40;
        }

        // Each item's index is recorded in the categories it belongs to.
        int index = 0;
        if (null != items) {
            for (final AppListItem item : items) {
                List<String> categoryTypes = item.mCategory;
                if (null == categoryTypes) {
                    item.mCategory = new ArrayList<String>(1);
                }

                // Add the "All" category inserted into all items
                item.mCategory.add(allCategories.mApplicationId);

                // App store items go to Play, others to Enterprise.
                if (item.mAppStore) {
                    // Because mCategory is the same list as categoryTypes, the ids added here are
                    // matched in the loop below through findItemById. Every app ends up in All and
                    // in exactly one of Play or Enterprise.
                    item.mCategory.add(playStore.mApplicationId);
                } else {
                    item.mCategory.add(enterprise.mApplicationId);
                }

                // Same matching as in arrangeWithPlayStore: the first sight of a name resolves or
                // creates the category and caches it, and later sights just add the index.
                for (int cat = 0; cat < categoryTypes.size(); ++cat) {
                    final String categoryName = categoryTypes.get(cat);

                    if (null == categoryName || categoryName.length() == 0) {
                        continue;  // Skip unassigned categories.
                    }

                    // catTable is keyed by category id, which equals the name being looked up,
                    // both for found categories and for ones made by createCategoryItem.
                    if (!catTable.containsKey(categoryName)) {
                        // Look up an existing category by id.
                        AppListItem categorySearchTarget = findItemById(categoryName, categories);
                        AppListItem category;
                        if (categorySearchTarget != null) {
                            categorySearchTarget.mAppRecords.add(index);
                            category = categorySearchTarget;
                            // All, Enterprise and Play are not Normal, so they never show in an
                            // app's display list; new categories appear under the name the app
                            // gave them.
                            if (category.mCategoryType == AppListItem.CategoryType.Normal) {
                                appendCategoryDisplay(item, category.mDispName);
                            }
                        } else {
                            // Add new category.
                            category = createCategoryItem(item, categoryName, index);
                            addedCats.add(category);
                            if (null != item) {
                                appendCategoryDisplay(item, categoryName);
                            }
                        }

                        // Register it
                        catTable.put(category.mApplicationId, category);
                    } else {
                        // This 'sub-category' has already been found.
                        // Add the count of the item to its list
                        AppListItem category = catTable.get(categoryName);
                        if (null != category) {
                            category.mAppRecords.add(index);
                            if (category.mCategoryType == AppListItem.CategoryType.Normal) {
                                appendCategoryDisplay(item, category.mDispName);
                            }
                        }
                    }
                }
                ++index;
            }
        }

        // We didn't want to mess with items being iterated.
        if (addedCats.size() > 0) {
            // Categories created in the loop join the list here, before sorting.
            categories.addAll(addedCats);
        }

        // Order the categories by display name.
        sortByDisplayName(categories);

        // Push the "All Categories" category to zero index.
        categories.remove(allCategories);
        // The order is fixed after the sort: All at 0, then Enterprise at 1, then Play at 2, and
        // the rest follow in display-name order.
        categories.add(0, allCategories);

        if (null != enterprise) {
            categories.remove(enterprise);
            // Each remove-then-insert must run in this order so that the indices 1 and 2 land
            // after All.
            categories.add(1, enterprise);
        }

        if (null != playStore) {
            categories.remove(playStore);
            // Placed last of the three built-ins, so it ends up third.
            categories.add(2, playStore);
        }

        // Now apply a default image to each
        assignDefaultImages(categories); // Modifies "Categories"
        // Categories are appended after the apps so that app indices recorded in mAppRecords still
        // point at the apps.
        items.addAll(categories);
    }

    /**
     * True if any category's attributes have bit 0x40 set; the arrange methods then leave Play and
     * Enterprise unflagged.
     */
    private static boolean hasRestrictedFlag(final List<AppListItem> items) {
        for (final AppListItem item : items) {
            // The mask 0x40 equals 64, so this is a single-bit test.
            if ((item.mAttributes & 0x40) == 64) {
                return true;
            }
        }
        return false;
    }
}
