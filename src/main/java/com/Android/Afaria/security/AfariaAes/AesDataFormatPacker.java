/*
 * Turns an EncryptedPayload into a text blob and back again. pack serializes the payload with Java
 * object serialization, Base64-encodes the bytes and puts a fixed header in front. unpack checks
 * the header, strips it, decodes the Base64 and deserializes the result. isPacked lets a caller
 * test a string for the full header. Stream and serialization failures are logged and come back as
 * null.
 */
package com.Android.Afaria.security.AfariaAes;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

import unnamed.EncryptedPayload;

public class AesDataFormatPacker {

	//Convert from byte array to object, handles the streams/closes
	public static EncryptedPayload deserialize(byte[] data){
		// Null input returns null without opening any stream.
		if(data == null) return(null);
		EncryptedPayload output = null;
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		ObjectInput in = null;
		try{
			in = new ObjectInputStream(bis);
			output = (EncryptedPayload) in.readObject();
		} catch (IOException e){
			com.Android.Afaria.tools.DebugLogger.logError("Security", "AesDataFormatPacker.unpack: Failure unpacking encrypted data!", e);
		} catch (ClassNotFoundException e){
			com.Android.Afaria.tools.DebugLogger.logError("Security", "AesDataFormatPacker.unpack: Failure unpacking encrypted data!", e);
		} catch (StackOverflowError e){
			// StackOverflowError is caught with the checked exceptions, so a deeply nested object
			// graph ends in a null result instead of ending the caller's thread.
			com.Android.Afaria.tools.DebugLogger.logError("Security", "AesDataFormatPacker.unpack: Failure unpacking encrypted data!", e);
		} finally{
			// Each stream is closed in its own try, so a failing close does not skip the other
			// one. in is still null if the ObjectInputStream constructor threw.
			try{
				bis.close();
			} catch (IOException e){
				com.Android.Afaria.tools.DebugLogger.logInfo("Security", "AesDataFormatPacker.pack: Failed to close ByteArrayInputStream.");
			}
			try{
				if(in != null){
					in.close();
				}
			} catch (IOException e){
				com.Android.Afaria.tools.DebugLogger.logInfo("Security", "AesDataFormatPacker.pack: Failed to close ObjectInputStream.");
			}
		}
		return(output);
	}
	
	//Pack the object to a string
	public static String pack(EncryptedPayload data){
		StringBuilder output = new StringBuilder();
		// unpack removes exactly the length of this header before it decodes the rest.
		output.append("!###@1@");
		// NO_WRAP keeps the Base64 text on one line, with no newline characters.
		output.append(Base64.encodeToString(serialize(data),Base64.NO_WRAP));
		return(output.toString());
	}
	
	//Verify the data passed in is an encrypted blob
	public static boolean isPacked(String packedData){
		if(packedData.startsWith("!###@1@")){
			return(true);
		}
		return(false);
	}
	
	//Reverse the packed object
	public static EncryptedPayload unpack (String packedData){
		//Verify we have the proper packed data first
		if(packedData == null || packedData.startsWith("!###@1@".substring(0, 5)) == false){
			// This branch runs when the input is null or lacks the first five header characters.
			// It builds a log message, picks a log level and returns null.
			String str = "";
			boolean isverbose = true;
			boolean isvalid = false;
			if(packedData == null){
				StringBuilder sbuilder = new StringBuilder();
				sbuilder.append("AesDataFormatPacker, invalid format.  ");
				sbuilder.append("Incoming data is null.");
				str = sbuilder.toString();
			}else{
				if(packedData.isEmpty() == false){
					if(packedData.length() > 1){
						StringBuilder sbuilder = new StringBuilder();
						sbuilder.append("AesDataFormatPacker, ");
						// The message quotes at most 20 leading characters, and shorter input is
						// cut one character short, so "abc" appears as "ab...".
						int length = 20;
						if(packedData.length() < length){
							length = packedData.length() - 1;
						}
						sbuilder.append("Error!  Header mismatch (" + packedData.substring(0, length) + "...)");
						str = sbuilder.toString();
						// The word "none" in any letter case turns both flags off, so it is not
						// logged at all.
						isverbose = isvalid = !("none".equals(packedData.toLowerCase()));
					}else{
						StringBuilder sbuilder = new StringBuilder();
						sbuilder.append("AesDataFormatPacker, ");
						sbuilder.append("Error!  Header mismatch.");
						str = sbuilder.toString();
						isvalid = true;
					}
				}else{
					StringBuilder sbuilder = new StringBuilder();
					sbuilder.append("AesDataFormatPacker, invalid format.  ");
					sbuilder.append("Incoming data is empty.");
					str = sbuilder.toString();
				}
			}
			// A mismatched non-empty input is logged as a warning, while null or empty input is
			// logged at verbose level.
			if(isvalid){
				com.Android.Afaria.tools.DebugLogger.logWarning("Security", str);
			} else if (isverbose){
				com.Android.Afaria.tools.DebugLogger.logVerbose("Security", str);
			}
			return(null);
		}

		// DEFAULT decoding also accepts the unwrapped output of pack. A malformed Base64 body
		// makes decode throw IllegalArgumentException to the caller.
		return(deserialize(Base64.decode(packedData.substring("!###@1@".length()), Base64.DEFAULT)));
	}
	
	//Conver from object to byte array, handles the stream/streams
	public static byte[] serialize(EncryptedPayload data){
		// Null input returns null without creating any stream.
		if(data == null) return(null);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] output = null;
		ObjectOutput out = null;
		try{
			out = new ObjectOutputStream(bos);
			out.writeObject(data);
			output = bos.toByteArray();
		} catch (IOException e){
			com.Android.Afaria.tools.DebugLogger.logError("Security", "AesDataFormatPacker.pack: Failure packing encrypted data!", e);
		} finally{
			try{
				if(out != null){
					out.close();
				}
			} catch (IOException e){
				com.Android.Afaria.tools.DebugLogger.logInfo("Security", "AesDataFormatPacker.pack: Failed to close ObjectOutputStream.");
			}
			try{
				bos.close();
			} catch (IOException e){
				com.Android.Afaria.tools.DebugLogger.logInfo("Security", "AesDataFormatPacker.pack: Failed to close ByteArrayOutputStream.");
			}
		}
		return(output);
	}

}
