/*
 * Static helpers for platform details, hex and GUID-style text, timestamp formatting,
 * version-number packing and mount-point discovery. formatUuid and parseUuid work as a pair over
 * one 16-byte layout. parseUuid fills the array in text order, then reverseUuidBytes reorders it
 * so that formatUuid, which prints the first three groups byte-reversed, gives the same text back.
 * toHexByte and padLeft build each byte's digits for formatUuid, and getMountPoints delegates to
 * listMountPoints with a fixed log tag. The methods share no fields, but formatTimestamp changes
 * the JVM-wide default locale.
 */
package com.Android.Afaria.tools;

import android.os.Build;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.StringTokenizer;

import org.jsoup.helper.StringUtil;

public class SystemUtils {

    public static String getOsName() {
        return "Android";
    }
    
    /**
     * Renders one byte as hex text for formatUuid and left-pads it with '0' to two characters when
     * the hex text is shorter, so a one-digit result such as "a" becomes "0a".
     */
    static String toHexByte(byte b)
    {
        String result = Integer.toHexString(ByteConverter.toUnsignedShort(b));
        // missing is zero or negative when the text already has two or more digits, and padLeft
        // then returns it unchanged.
        int missing = 2 - result.length();
        result = padLeft(result, missing);
        return result;
    }
    
    /**
     * Formats milliseconds since the epoch as month/day/year and 24-hour
     * hours:minutes:seconds.millis, in the default time zone used by Calendar.getInstance().
     */
    public static String formatTimestamp(long timestamp)
    {
        // Force the locale to US.
        Locale.setDefault(Locale.US);
        
        // The default locale is set before the formatter is built so that the new SimpleDateFormat
        // uses US symbols; the change is process-wide and affects every later locale-sensitive
        // call.
        final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        String formattedTime = sdf.format(calendar.getTime());
        
        return formattedTime;
        
    }
    
    /**
     * Puts numPad '0' characters in front of str, e.g. padLeft("7", 2) gives "007"; numPad of zero
     * or less returns str as given, even null, and a null str with a positive numPad yields only
     * the zeros.
     */
    public static String padLeft(String str, int numPad)
    {
        if (numPad > 0)
        {
            String pad = new String("");
            for (int i = 0; i < numPad; i++)
                pad = pad + "0";            
            if (str != null)
                return pad + str;
            return pad;
        }
        return str;
    }
    
    /**
     * Bytes 3..0 form the first group, bytes 5,4 the second and bytes 7,6 the third, and the rest
     * print in array order, so bytes 0x00..0x0f give "{03020100-0504-0706-0809-0a0b0c0d0e0f}". Any
     * other length returns null, and a null array throws on the length read.
     */
    public static String formatUuid(byte[] uuid)
    {
        String result = null;
        if (16 == uuid.length)
        {
            StringBuffer buffer = new StringBuffer("");
            buffer.append("{");
            buffer.append(toHexByte(uuid[3]));
            buffer.append(toHexByte(uuid[2]));
            buffer.append(toHexByte(uuid[1]));
            buffer.append(toHexByte(uuid[0]));
            buffer.append("-");
            buffer.append(toHexByte(uuid[5]));
            buffer.append(toHexByte(uuid[4]));
            buffer.append("-");
            buffer.append(toHexByte(uuid[7]));
            buffer.append(toHexByte(uuid[6]));
            buffer.append("-");
            buffer.append(toHexByte(uuid[8]));
            buffer.append(toHexByte(uuid[9]));
            buffer.append("-");
            buffer.append(toHexByte(uuid[10]));
            buffer.append(toHexByte(uuid[11]));
            buffer.append(toHexByte(uuid[12]));
            buffer.append(toHexByte(uuid[13]));
            buffer.append(toHexByte(uuid[14]));
            buffer.append(toHexByte(uuid[15]));
            buffer.append("}");
            result = buffer.toString();
        }
        return result;
    }
    
    /**
     * Accepts 36 characters, or 38 with braces, and returns 16 bytes in the layout formatUuid
     * reads; a wrong length or any parse exception gives null. uuidString must not be null, since
     * its length is read outside the try.
     */
    public static byte[] parseUuid(String uuidString) {
        byte[] result = null;
        if ("00000000-0000-0000-0000-000000000000".length() == uuidString.length()
                || "{00000000-0000-0000-0000-000000000000}".length() == uuidString.length()) {
            try {
                // Braces are removed wherever they appear, so only the length test constrains
                // where they sit.
                uuidString = uuidString.replace("{", "");
                uuidString = uuidString.replace("}", "");
                // Empty tokens are skipped, so consecutive hyphens do not yield an empty group.
                StringTokenizer strTok = new StringTokenizer(uuidString, "-", false);
                byte[] tmp = new byte[16];
                
                long low = 0;

                // Parse each token
                int count = 0;
                while (strTok.hasMoreTokens()) {
                    String token = strTok.nextToken();
                    // Each group first lands in tmp in text order, with the most significant hex
                    // pair at the lower index. count reaches 4 after the fourth group, and the
                    // fifth group leaves it there.
                    switch (count) {
                    case 0:
                        // The eight-digit first group is parsed as a long so that values above
                        // Integer.MAX_VALUE still fit; its bytes fill tmp[0..3], highest first.
                        low = Long.parseLong(token, 16);
	                    tmp[3] = (byte)((low & 0x0000000000FF));	//lowest
	                    tmp[2] = (byte)((low & 0x00000000FF00) >> 8); 
	                    tmp[1] = (byte)((low & 0x000000FF0000) >> 16);
	                    tmp[0] = (byte)((low & 0x00000FF000000L) >> 24); 
						count = 1;
						break;

	                    case 1:
	                        int h3 = Integer.parseInt( token, 16) & 0xFFFF;
	                        tmp[5] = (byte)(h3 & 0xFF);
	                        tmp[4] = (byte)((h3 & 0xFF00) >> 8);
	                        count = 2;
	                        break;

	                    case 2:
	                        int h4= Integer.parseInt( token, 16) & 0xFFFF;
	                        tmp[7] = (byte)(h4 & 0xFF);
	                        tmp[6] = (byte)((h4 & 0xFF00) >> 8);
	                        count = 3;
	                        break;

	                    case 3:
	                        // The fourth group's first pair goes to tmp[9] and its second pair to
	                        // tmp[8]; the pair swap in reverseUuidBytes puts them back in text
	                        // order.
	                        tmp[9] = (byte)(Short.parseShort(token.substring(0,2), 16) & 0xFF);

	                        tmp[8] = (byte)(Short.parseShort(token.substring(2, token.length()), 16) & 0xFF);

	                        count = 4;
	                        break;

	                    case 4:
	                    	// The first four pairs of the fifth group fill tmp[13] down to
	                    	// tmp[10], and the last two fill tmp[15] and tmp[14]; after reversal
	                    	// "0a0b0c0d0e0f" sits as 0a..0f in tmp[10..15].
	                    	for(int i = 0; i < 4; i++)
	                    	{
	                    		tmp[13 - i] = (byte)(Short.parseShort(token.substring(0,2), 16) & 0xFF);
	                            token = token.substring(2, token.length());
	                    	}
	                        tmp[15] = (byte)(Short.parseShort(token.substring(0,2), 16) & 0xFF);

	                        tmp[14] = (byte)(Short.parseShort(token.substring(2, token.length()), 16) & 0xFF);
	                        break;
                    }
                }

                if (4 == count) {
                    reverseUuidBytes(tmp);
                    result = tmp;
                }
            } catch (Exception e) {
                // Not much to do. Just return null.
            }
        }

        return result;
    }

	public static long parseVersionCode(String versionName){
		long versionCode = 0;
		
		if(versionName == null || versionName.length() == 0){
			return versionCode;
		}
		
        String[] parts = versionName.split("\\.");
        int len = parts.length;
       
        if(len > 0){
        	versionCode = Long.parseLong(parts[0]);
        	versionCode = versionCode << 48;
        }
        
        if(len > 1){
        	versionCode = Long.parseLong(parts[1]) << 32 | versionCode;
        }
        
        if(len > 2){
        	versionCode = Long.parseLong(parts[2]) << 16 | versionCode;
        }
        
        if(len > 3){
        	versionCode = Long.parseLong(parts[3]) | versionCode;
        }
        
        return versionCode;
        
	}
    

	/**
	 * Works in place in two passes. The first pass (start 0) reverses tmp[0..3] and swaps pairs
	 * (4,5), (6,7) and (8,9). The second pass (start 10, end 15) reverses tmp[10..13] and swaps
	 * (14,15).
	 */
	private static void reverseUuidBytes(byte[] tmp) {
		    byte buf;

			for(int i = 0; i<2;i++){
				int start = i*10;
				int end = 0;
				if(i == 0){
					end = 9;
				}
				else{
					end = 15;
				}
				
				for(int j = start, k = start + 3; j < k; j++,k--)				
				{
				  buf = tmp[j];
				  tmp[j] = tmp[k];
				  tmp[k] = buf;
				}
				
				for(int j = start + 4; j<end;j+=2){
					buf = tmp[j];
					tmp[j] = tmp[j+1];
					tmp[j+1] = buf;
				}

				
			}
			
		}
    
    public static String getOsVersion() {
    	return android.os.Build.VERSION.RELEASE;
    }
    
    /**
     * Returns the JVM's os.arch property, or "Java" when jsoup's StringUtil.isBlank reports it
     * blank.
     */
    public static String getOsArch() {
        
        String proc = System.getProperty("os.arch");
        if(StringUtil.isBlank(proc)){
            proc = "Java"; 
        }
        
        return proc;
    }

    // Lists the mount points of vold-managed volumes.
    public static ArrayList<String> getMountPoints() {
        // "MobSec" is only the tag under which listMountPoints logs read errors.
        return listMountPoints("MobSec");
    }

    /**
     * Reads /proc/mounts line by line and collects the second field of each line that mentions
     * vfat or /mnt and /dev/block/vold and passes the exclusions below. I/O errors are logged
     * under tag, whatever was collected so far is returned, and the reader is closed in finally.
     */
    public static ArrayList<String> listMountPoints(String tag) {
        BufferedReader input = null;
        ArrayList<String> mountPoints = new ArrayList<String>();

        try {
            input = new BufferedReader(new FileReader("/proc/mounts"));
            String line = null;
            while ((line = input.readLine()) != null) {
                // These tests match substrings anywhere in the line, so a hit in the device, path,
                // type or options field all count.
                if (line.contains("vfat") || line.contains("/mnt")) {

                    StringTokenizer tok = new StringTokenizer(line, " ");
                    // Lines in /proc/mounts list the device first and the mount point second.
                    tok.nextToken(); // get to second tag
                    String mountPoint = tok.nextToken();

                    if (line.contains("/dev/block/vold")) { // mount point
                        // found

                        // Skip secure, asec, obb, device-mapper and tmpfs mounts.
                        if (!line.contains("/mnt/secure") 
                                && !line.contains("/mnt/asec") 
                                && !line.contains("/mnt/obb") && !line.contains("/dev/mapper") && !line.contains("tmpfs")) {
                            mountPoints.add(mountPoint);
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            DebugLogger.logError(tag, "FileNotFoundException: "  + e.getMessage());
        } catch (IOException e) {
            DebugLogger.logError(tag, "SystemUtils IOException: " + e.getMessage());
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    DebugLogger.logError(tag, "SystemUtils IOException: ", e);
                }
            }
        }

        return mountPoints;
    }

    /**
     * Returns the text after the last '/', e.g. "/sdcard/docs/a.txt" gives "a.txt" and "dir/sub/"
     * gives "sub". A string with no tokens, such as "" or "/", or any exception returns uri
     * unchanged.
     */
    public static String getFileName(String uri) {

        try {
            
            StringTokenizer tok = new StringTokenizer(uri, "/");
            String result = uri;
            while (tok.hasMoreTokens()) {
                result = tok.nextToken();
            }
            return result;
            
        }
        catch (Exception e) {
        }
        
        return uri;
    }
}
