/*
 * Turns a user-entered enrollment code into a URL to connect to, and lets the result travel
 * between Android components as a Parcelable. The first character of the input picks a CodeType,
 * and the constructor sends the code to that type's parser. Each parser sets url and, depending on
 * the type, also code, normalizedCode or checksum. Activation and SSP parsers remove their own
 * header and call parseCode again on the remainder, so one input can be handled at several levels.
 * Bad input ends in IllegalArgumentException with a localized message, and the finished url is
 * normalized by resolveUrl.
 */
package com.Android.Afaria.enrollment;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.R;
import com.Android.Afaria.security.StringDecoder;
import com.Android.Afaria.tools.CheckCharGenerator;
import com.Android.Afaria.tools.DebugLogger;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.jsoup.helper.StringUtil;

public class EnrollmentCode implements Parcelable {

    /**
     * Rebuilds instances through the private Parcel constructor, so no parsing or validation runs
     * again.
     */
    public static final Parcelable.Creator<EnrollmentCode> CREATOR = new Parcelable.Creator<EnrollmentCode>() {
        public EnrollmentCode createFromParcel(Parcel in) {
            return new EnrollmentCode(in);
        }

        public EnrollmentCode[] newArray(int size) {
            return new EnrollmentCode[size];
        }
    };

    public enum CodeType {
        TinyURL('t'),
        Google('g'),
        Bitly('b'),
        Activation('x'),
        SSP('s'),
        URL('h'),
        Default('a'),
        Invalid('?');

        private char m_Prefix = '?';

        CodeType(char prefix) {
            m_Prefix = prefix;
        }

        /**
         * A blank value maps to Invalid; otherwise only the first character decides the type.
         */
        public static EnrollmentCode.CodeType fromString(String value) {
            return StringUtil.isBlank(value)
                    ? Invalid
                    : fromChar(value.charAt(0));
        }

        /**
         * Matching ignores case; '?' and any unlisted character fall through to Invalid.
         */
        public static EnrollmentCode.CodeType fromChar(char value) {
            EnrollmentCode.CodeType result = Invalid;

            switch (value) {
                case 't':
                case 'T':
                    result = TinyURL;
                    break;

                case 'g':
                case 'G':
                    result = Google;
                    break;

                case 'b':
                case 'B':
                    result = Bitly;
                    break;

                case 'x':
                case 'X':
                    result = Activation;
                    break;

                case 's':
                case 'S':
                    result = SSP;
                    break;

                case 'a':
                case 'A':
                    result = Default;
                    break;

                case 'h':
                case 'H':
                    result = URL;
                    break;

                default:
                    break;
            }
            return result;
        }

        public char getPrefix() {
            return m_Prefix;
        }

        public String getPrefixStr() {
            return String.valueOf(m_Prefix);
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, and restores type from its
     * one-character prefix string.
     */
    private EnrollmentCode(Parcel in) {
        url = in.readString();
        normalizedCode = in.readString();
        checksum = (char) in.readByte();
        code = in.readString();
        input = in.readString();
        type = CodeType.fromString(in.readString());
    }

    /**
     * The type comes from the raw input's first character and keeps that value even when parsing
     * descends into nested codes.
     */
    public EnrollmentCode(String code) {
        if (StringUtil.isBlank(code)) {
            throw new IllegalArgumentException(AfariaMain.getAppContext().getString(R.string.ID_INCORRECT_CODE));
        }

        input = code;
        type = CodeType.fromString(code);

        // Must run before resolveUrl, because the parsers are what set url.
        this.parseCode(code);

        url = this.resolveUrl(url);
    }

    public int describeContents()
    {
        return 0;
    }

    /**
     * The field order here must match the Parcel constructor.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(normalizedCode);
        out.writeByte((byte) checksum);
        out.writeString(code);
        out.writeString(input);
        out.writeString(type.getPrefixStr());
    }

    public String getUrl() {
        return url;
    }

    public String getNormalizedCode() {
        return normalizedCode;
    }

    public String getInput() {
        return input;
    }

    public CodeType getType() {
        return type;
    }

    /** The activation digits of an activation code (characters 2 to 5), else null. */
    public String getActivationCode() {
        // Needs at least six characters so that substring(2, 6) cannot go out of range.
        if (type != CodeType.Activation || normalizedCode == null || normalizedCode.length() < 6) {
            return null;
        }
        return normalizedCode.substring(2, 6);
    }

    public boolean hasDirectUrl() {
        return type == CodeType.SSP || type == CodeType.Activation || type == CodeType.URL;
    }

    private void parseCode(String code) {
        CodeType type = CodeType.fromString(code);

        switch (type) {
            case Activation:
                this.parseActivation(code);
                break;

            case Bitly:
                this.parseBitly(code);
                break;

            case Default:
                this.validateDefault(code);
                break;

            case Google:
                this.parseGoogle(code);
                break;

            case SSP:
                this.parseSsp(code);
                break;

            case TinyURL:
                this.parseTinyUrl(code);
                break;

            case URL:
                this.parseUrl(code);
                break;

            default:
                throw new IllegalArgumentException(AfariaMain.getAppContext().getString(R.string.ID_INCORRECT_CODE));
        }
    }

    private void parseActivation(String code) {
        DebugLogger.logDebug("Enrollment", "Activation");

        // Removes spaces only from normalizedCode, but the checksum below is still taken from the
        // raw code's second character.
        normalizedCode = code.replace(" ", "");
        checksum = code.charAt(1);

        CheckCharGenerator generator = new CheckCharGenerator();
        // The check character covers everything after the first two characters of the stripped
        // code, including any nested code that follows.
        if (checksum != generator.computeCheckChar(normalizedCode.substring(2))) {
            throw new IllegalArgumentException(AfariaMain.getAppContext().getString(R.string.ID_CODE_NOT_VALID));
        }

        // Characters 2 to 5 are the activation code (getActivationCode). A stripped code shorter
        // than six characters throws StringIndexOutOfBoundsException.
        parseCode(normalizedCode.substring(6));
    }

    private void parseBitly(String code) {
        DebugLogger.logDebug("Enrollment", "Bitly");
        this.code = code;
        url = "http://bit.ly/" + code.substring(1);
    }

    /**
     * Succeeds only when an enclosing SSP parse has already set url; called directly from the
     * constructor, url is still null and this throws.
     */
    private void validateDefault(String code) {
        if (StringUtil.isBlank(url)) {
            throw new IllegalArgumentException(AfariaMain.getAppContext().getString(R.string.ID_INCORRECT_CODE));
        }
    }

    private void parseGoogle(String code) {
        DebugLogger.logDebug("Enrollment", "Google");
        this.code = code;
        url = "https://goo.gl/" + code.substring(1);
    }

    private void parseSsp(String code) {
        // Skips a three-character header; input shorter than that throws
        // StringIndexOutOfBoundsException.
        code = code.substring("saa".length());

        String decoded = StringDecoder.decode(code);

        if (decoded == null) {
            throw new IllegalArgumentException(AfariaMain.getAppContext().getString(R.string.ID_INCORRECT_CODE));
        }

        int startUrlPos = decoded.indexOf("http://");

        if (startUrlPos == -1) {
            startUrlPos = decoded.indexOf("https://");
        }

        // Everything from the URL onward becomes url, and the text before it is parsed as a nested
        // code unless it is blank. If no URL is found, the whole decoded string is parsed again.
        if (startUrlPos != -1) {
            url = decoded.substring(startUrlPos);
            decoded = decoded.substring(0, startUrlPos);
            if (StringUtil.isBlank(decoded)) {
                return;
            }
        }

        parseCode(decoded);
    }

    private void parseTinyUrl(String code) {
        DebugLogger.logDebug("Enrollment", "TinyURL");
        this.code = code;
        url = "https://tinyurl.com/" + code.substring(1);
    }

    private void parseUrl(String code) {
        DebugLogger.logDebug("Enrollment", "URL");
        // The code is used as the URL without any change.
        if (code.startsWith("http://") || code.startsWith("https://")) {
            this.code = code;
            url = code;
        }
        else  {
            throw new IllegalArgumentException(AfariaMain.getAppContext().getString(R.string.ID_INCORRECT_CODE));
        }
    }

    private String resolveUrl(String url) {
        String decoded = Uri.decode(url);
        try
        {
            URL aURL = new URL(decoded);
            URI uri = new URI(aURL.getProtocol(), aURL.getUserInfo(), aURL.getHost(), aURL.getPort(), aURL.getPath(), aURL.getQuery(), aURL.getRef());
            return uri.toURL().toString();
        }
        catch (MalformedURLException malformedExc)
        {
            DebugLogger.logError("Enrollment", "The incoming url is malformed and the connection may fail: " + decoded);
        }
        catch (URISyntaxException syntaxExc)
        {
            DebugLogger.logError("Enrollment", "The incoming url has incorrect syntax and may fail: " + decoded);
        }
        return decoded;
    }

    /**
     * The final target URL, set by a parser and then replaced with the output of resolveUrl.
     */
    private String url;
    /**
     * Set only for Activation codes: the input with its spaces removed.
     */
    private String normalizedCode;
    private char checksum;
    /**
     * The raw code string that the Bitly, Google, TinyURL and URL parsers were given.
     */
    private String code;
    /**
     * The whole text the user entered, kept unchanged.
     */
    private String input;
    private CodeType type;
}
