/*
 * Null-tolerant wrappers around an XmlPull XmlSerializer that write tags, text and attributes,
 * logging any exception instead of throwing it. Tag names pass through stripInvalidChars for both
 * start and end tags, so addStartTag and addEndTag given the same raw name produce a matching
 * pair. The IfKnown variants write nothing when the content or value is blank.
 */
package unnamed;

import org.jsoup.helper.StringUtil;
import org.xmlpull.v1.XmlSerializer;

import com.Android.Afaria.tools.DebugLogger;

public class XmlSerializerHelper {

	/**
	 * Removes spaces and the punctuation listed in the pattern, so "a b:c/d" becomes "abcd".
	 * Letters, digits, dots, underscores, hyphens, commas, hash signs and exclamation marks
	 * remain.
	 */
	public static String stripInvalidChars(String tag) {
		// strip these invalid characters out of the tag
		return tag.replaceAll(
						" |:|~|/|\\\\|;|\\?|\\$|&|%|@|\\^|=|'|\\*|\\+|\\(|\\)|\\||\"|`|\\{|\\}|\\[|]|<|>", "");
	}

	public static void addStartTag(XmlSerializer serializer, final String tag) {
		try {
			if (null != serializer && !StringUtil.isBlank(tag)) {
				serializer.startTag(null, stripInvalidChars(tag));
			}
		} catch (Exception e) {
			DebugLogger.logError("XML", "addStartTag: ", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Each helper catches its own exceptions, so a failed start tag does not stop the text and the
	 * end tag from being written. A blank tag writes only the text.
	 */
	public static void addTag(XmlSerializer serializer, final String tag,
			final String contents) {
		try {
			addStartTag(serializer, tag);
			addText(serializer, contents);
			addEndTag(serializer, tag);
		} catch (Exception e) {
			DebugLogger.logError("XML", "addTag: ", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public static void addText(XmlSerializer serializer, final String contents) {
		try {
			if (null != serializer) {
				serializer.text(contents);
			}
		} catch (Exception e) {
			DebugLogger.logError("XML", "addText: ", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Blank or null contents skip the whole element.
	 */
	public static void addTagIfKnown(XmlSerializer serializer,
			final String tag, final String contents) {
		try {
			if (!StringUtil.isBlank(contents)) {
				addStartTag(serializer, tag);
				addText(serializer, contents);
				addEndTag(serializer, tag);
			}
		} catch (Exception e) {
			DebugLogger.logError("XML", "addTagIfKnown: ", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public static void addEndTag(XmlSerializer serializer, final String tag) {
		try {
			if (null != serializer && !StringUtil.isBlank(tag)) {
				serializer.endTag(null, stripInvalidChars(tag));
			}
		} catch (Exception e) {
			DebugLogger.logError("XML", "addEndTag: ", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Unlike tag names, the attribute key is passed through unchanged.
	 */
	public static void addAttribute(XmlSerializer serializer, final String key,
			final String value) {
		try {
			if (null != serializer) {
				serializer.attribute(null, key, value);
			}
		} catch (Exception e) {
			DebugLogger.logError("XML", "addAttribute: ", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * A blank value omits the attribute. Errors are logged under the same "addAttribute" label
	 * that addAttribute uses.
	 */
	public static void addAttributeIfKnown(XmlSerializer serializer,
			final String key, final String value) {
		try {
			if (null != serializer && !StringUtil.isBlank(value)) {
				serializer.attribute(null, key, value);
			}
		} catch (Exception e) {
			DebugLogger.logError("XML", "addAttribute: ", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
