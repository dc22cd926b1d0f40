package com.Android.Afaria.security;

import android.annotation.SuppressLint;
import android.util.Base64;

import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.SystemUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.UUID;
import java.util.zip.CRC32;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jsoup.helper.StringUtil;

/**
 * Class that encapsulates all AES encoding/decoding
 *
 */
@SuppressLint("TrulyRandom")
public class AesUtil
{
	private class EncryptedPacket
	{
		private final byte[] data;
		private final int checksumOffset;
		private final int lengthOffset;

		private EncryptedPacket(byte[] data, int checksumOffset, int lengthOffset)
		{
			this.data = data;
			this.checksumOffset = checksumOffset;
			this.lengthOffset = lengthOffset;
		}
	}

	private final static byte[] aesIv = new byte[] { (byte) 0xf5, 0x2f, 0x28, 0x02, 0x4b, (byte) 0xd6, (byte) 0x9d, (byte) 0xfb, (byte) 0x95, 0x7b, 0x35, 0x0f, 0x13, 0x58, (byte) 0xae,
			0x2c };

	private final static AesUtil sharedInstance = new AesUtil();

	protected AesUtil()
	{
		initializeKeys();
	}

	/**
	 * Builds the header and payload of an encrypted packet.
	 * @param useIV true for a single padded block without an IV field, false to include the IV field
	 * @param sequenceNumber when not negative, the client GUID and checksum fields are added
	 * @param iv the IV written into the header when useIV is false
	 * @param data the payload
	 * @param firstByte the value written into the second header byte
	 * @param clientNonceHash optional client nonce, may be null
	 * @return the packet with the offsets of its checksum and length fields
	 * @throws Exception if the client GUID is missing
	 */
	private AesUtil.EncryptedPacket buildEnvelope(boolean useIV, long sequenceNumber, byte[] iv, byte[] data, byte firstByte, byte[] clientNonceHash) throws Exception
	{
		int dataLength = data.length;
		byte[] lengthSequence = ByteBuffer.allocate(4).putInt(dataLength).array();
		final byte length = (byte) lengthSequence.length;
		final byte clientNonceHashLen = (byte) ((null == clientNonceHash) ? 0 : clientNonceHash.length);
		final byte[] sequenceNumbers = ByteBuffer.allocate(8).putLong(sequenceNumber).array();

		if (useIV)
		{
			// fixed header bytes; a nonce adds its tag, length and flag bytes
			int lengthOfArraySize = (clientNonceHashLen == 0) ? 5 : clientNonceHashLen + 8;

			// prepare to obfuscate the clientNonce data before sending it with the rest of the message
			byte[] encodedNonce = xorWithDigest(clientNonceHash, data);

			byte[] envelope = new byte[lengthOfArraySize + ((sequenceNumber < 0) ? 0 : 24) + length + dataLength];
			int index = 0;
			envelope[index++] = (byte) 0;
			envelope[index++] = firstByte;

			int checksumCrcOffset = -1;
			if (sequenceNumber >= 0)
			{
				String clientGuid = ClientProperties.getDecryptedString("ClientGUID", null);
				if (clientGuid != null)
				{
					envelope[index++] = (byte) 0x04; // GUID
					envelope[index++] = (byte) 0x10;
					byte[] guidBytes = SystemUtils.parseUuid(clientGuid);
					for (byte b : guidBytes)
					{
						envelope[index++] = b;
					}
					checksumCrcOffset = index;
					envelope[index++] = (byte) 0x03; // Checksum CRC
					envelope[index++] = (byte) 0x04;
					for (int i = 4; i < sequenceNumbers.length; i++)
					{
						envelope[index++] = sequenceNumbers[i];
					}
				}
				else
				{
					throw new Exception("AES: no clientGUID");
				}
			}

			// Only indicate client nonce is appended if we have one!
			if (clientNonceHashLen != 0)
			{
				envelope[index++] = (byte) 0x02; // client nonce
				envelope[index++] = (byte) (clientNonceHashLen + 1); // extra byte for "nonce" flag
				if (null != encodedNonce)
				{
					// send encoded nonce
					envelope[index++] = (byte) 0x01; // "nonce" flag
					for (int i = 0; i < clientNonceHashLen; i++)
					{
						envelope[index++] = encodedNonce[i];
					}
				}
				else
				{
					// send raw nonce
					envelope[index++] = (byte) 0x00; // "nonce" flag
					for (int i = 0; i < clientNonceHashLen; i++)
					{
						envelope[index++] = clientNonceHash[i];
					}
				}
			}

			envelope[index++] = (byte) 0x01;
			int lengthOffset = index;
			envelope[index++] = (byte) 0xFF; // data length
			envelope[index++] = length;
			for (int i = 0; i < length; i++)
			{
				envelope[index++] = lengthSequence[i];
			}
			for (byte b : data)
			{
				envelope[index++] = b;
			}
			return new AesUtil.EncryptedPacket(envelope, checksumCrcOffset, lengthOffset);
		}
		else
		{
			int ivLength = iv.length;
			byte ivsize = (byte) ivLength;

			// fixed header bytes; a nonce adds its tag, length and flag bytes
			int lengthOfArraySize = (clientNonceHashLen == 0) ? 7 : clientNonceHashLen + 10;

			byte[] encodedNonce = xorWithDigest(clientNonceHash, iv);

			byte[] envelope = new byte[lengthOfArraySize + ((sequenceNumber < 0) ? 0 : 24) + length + ivsize + dataLength];
			int index = 0;

			envelope[index++] = (sequenceNumber >= 0) ? (byte) 2 : (byte) 1;
			envelope[index++] = firstByte;

			int checksumCrcOffset = -1;

			if (sequenceNumber >= 0)
			{
				String clientGuid = ClientProperties.getDecryptedString("ClientGUID", null);
				if (clientGuid != null)
				{
					envelope[index++] = (byte) 0x04; // GUID
					envelope[index++] = (byte) 0x10;// GUID
					byte[] guidBytes = SystemUtils.parseUuid(clientGuid);
					for (byte b : guidBytes)
					{
						envelope[index++] = b;
					}
					checksumCrcOffset = index;
					envelope[index++] = (byte) 0x03; // Checksum CRC
					envelope[index++] = (byte) 0x04;// CRC
					for (int i = 4; i < sequenceNumbers.length; i++)
					{
						envelope[index++] = sequenceNumbers[i];
					}
				}
				else
				{
					throw new Exception("AES: no clientGUID");
				}
			}

			envelope[index++] = (byte) 0x00; // IV
			envelope[index++] = ivsize;
			for (int i = 0; i < ivsize; i++)
			{
				envelope[index++] = iv[i];
			}
			// Only indicate client nonce is appended if we have one!
			if (clientNonceHashLen != 0)
			{
				envelope[index++] = (byte) 0x02; // client nonce
				envelope[index++] = (byte) (clientNonceHashLen + 1); // extra byte for "nonce" flag
				if (null != encodedNonce)
				{
					// send encoded nonce
					envelope[index++] = (byte) 0x01; // "nonce" flag
					for (int i = 0; i < clientNonceHashLen; i++)
					{
						envelope[index++] = encodedNonce[i];
					}
				}
				else
				{
					// send raw nonce
					envelope[index++] = (byte) 0x00; // "nonce" flag
					for (int i = 0; i < clientNonceHashLen; i++)
					{
						envelope[index++] = clientNonceHash[i];
					}
				}
			}
			envelope[index++] = (byte) 0x01;
			int lengthOffset = index;
			envelope[index++] = (byte) 0xFF; // data length
			envelope[index++] = length;
			for (int i = 0; i < length; i++)
			{
				envelope[index++] = lengthSequence[i];
			}
			for (byte b : data)
			{
				envelope[index++] = b;
			}
			return new AesUtil.EncryptedPacket(envelope, checksumCrcOffset, lengthOffset);
		}

	}

	public static AesUtil getInstance()
	{
		return sharedInstance;
	}

	public static String encryptString(String data, String key)
	{
		if (data != null && key != null)
		{
			try
			{
				byte[] decodedKey = Base64.decode(key, Base64.DEFAULT);
				SecretKeySpec secrete = new SecretKeySpec(decodedKey, "AES");
				IvParameterSpec iv = new IvParameterSpec(aesIv);
				Cipher cipher = Cipher.getInstance( "AES/CBC/PKCS7Padding");

				cipher.init(Cipher.ENCRYPT_MODE, secrete, iv);
				data = Base64.encodeToString(cipher.doFinal(data.getBytes()), Base64.NO_WRAP);
			}
			catch (Exception e)
			{
				DebugLogger.logException("Security", "AES.encryptToString(data,key):", e);
			}
		}
		return data;
	}

	/**
	 * Computes the CRC32 of everything after the length field and writes it into the checksum field.
	 * @param optionalHeaderLen offset of the length field
	 * @param checksumOffset offset of the checksum field
	 * @param toEncryptFile path of the file to update
	 * @throws IOException
	 */
	private void writeChecksum(int optionalHeaderLen, int checksumOffset, String toEncryptFile) throws IOException
	{
		RandomAccessFile rfile = new RandomAccessFile(toEncryptFile, "rw");
		rfile.seek(optionalHeaderLen + 6);
		CRC32 crc32 = new CRC32();
		byte[] bytes = new byte[8];
		int read;
		while ((read = rfile.read(bytes)) != -1)
		{
			crc32.update(bytes, 0, read);
		}
		rfile.seek(checksumOffset + 1);
		byte[] checksumBytes = ByteBuffer.allocate(8).putLong(crc32.getValue()).array();

		rfile.write(4);
		rfile.write(checksumBytes, 4, 4);

		rfile.close();
	}

	/**
	 * Writes the length of the data that follows the header into the length field.
	 * @param optionalHeaderLen offset of the length field
	 * @param toEncryptFile path of the file to update
	 * @param dataOffset offset at which the data starts
	 * @throws IOException
	 */
	private void writeLength(int optionalHeaderLen, String toEncryptFile, int dataOffset) throws IOException
	{
		// Now write the total length at the appropriate position
		RandomAccessFile rfile = new RandomAccessFile(toEncryptFile, "rw");
		rfile.seek(optionalHeaderLen + 1);
		byte[] lengthSequence = ByteBuffer.allocate(4).putInt((int) rfile.length() - dataOffset).array();
		rfile.write((byte) lengthSequence.length);
		rfile.write(lengthSequence);
		rfile.close();
	}

	public static byte[] encryptBytes(String data, SecretKeySpec key, IvParameterSpec iv) throws InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		byte[] result = null;

		if (data != null && key != null)
		{
			try
			{
				final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.ENCRYPT_MODE, key, iv);
				result = cipher.doFinal(data.getBytes());
			}
			catch (Exception e)
			{
				DebugLogger.logException("Security", "AES.encrypt(data,key,iv):", e);
				throw e;
			}
		}
		return result;
	}

	private byte[] padBlock(byte[] toEncrypt)
	{
		final int encryptedSlotSize = 16;
		final int slotPadding = encryptedSlotSize - toEncrypt.length;
		byte[] pad = SecureRandom.getSeed(slotPadding);
		byte[] toEncryptPadded = new byte[encryptedSlotSize];
		byte header = (byte) (toEncrypt.length & 0xF);
		pad[0] = (byte) (pad[0] & 0xF0);
		header |= pad[0];
		// 1st byte is the length of the block
		toEncryptPadded[0] = header;
		int count = 1;
		for (int i = 0; i < toEncrypt.length; i++)
		{
			toEncryptPadded[count++] = toEncrypt[i];
		}
		for (int i = 1; i < pad.length; i++)
		{
			toEncryptPadded[count++] = pad[i];
		}
		return toEncryptPadded;

	}

	/**
	 * Encrypts the data with the given key and the fixed IV.
	 * 
	 * @param data The data to encrypt.
	 * @param key The base-64 encoded AES key.
	 * @return Returns the bytes consisting of the encrypted data.
	 */
	public static byte[] encryptWithKey(byte[] data, String key)
	{
		byte[] encryptedData = null;
		if (data != null && key != null)
		{
			try
			{
				byte[] decodedKey = Base64.decode(key, Base64.DEFAULT);
				SecretKeySpec secrete = new SecretKeySpec(decodedKey, "AES");
				IvParameterSpec iv = new IvParameterSpec(aesIv);
				Cipher cipher = Cipher.getInstance( "AES/CBC/PKCS7Padding");

				cipher.init(Cipher.ENCRYPT_MODE, secrete, iv);
				encryptedData = cipher.doFinal(data);
			}
			catch (Exception e)
			{
				DebugLogger.logException("Security", "AES.encrypt(data,key):", e);
			}
		}
		return encryptedData;
	}

	private byte[] xorWithDigest(byte[] salt, byte[] data)
	{
		try
		{
			if (salt != null && data != null)
			{
				// Compute the digest
				MessageDigest messageDigest = MessageDigest.getInstance("MD5");

				messageDigest.update(data);
				byte[] digest = messageDigest.digest();

				// XOR the salt with the digest
				byte[] xoredSalt = new byte[salt.length];
				int digestCounter = 0;
				for (int i = 0; i < xoredSalt.length;)
				{
					xoredSalt[i] = (byte) (salt[i++] ^ digest[digestCounter++]);
					digestCounter = digestCounter % digest.length;
				}

				return xoredSalt;
			}
		}
		catch (Exception e)
		{
			DebugLogger.logException("Security", "encodeSalt: ", e);
		}
		return null;
	}

	public static byte[] encryptText(String dataText, String key)
	{
		return encryptWithKey(dataText.getBytes(), key);
	}

	/**
	 * Decrypts the data with the given key and the fixed IV.
	 * 
	 * @param data The base-64 encoded data to decrypt.
	 * @param key The base-64 encoded AES key.
	 * @return Returns the text string consisting of the decrypted data.
	 */
	public static String decryptString(String data, String key)
	{
		try
		{
			if (!StringUtil.isBlank(data) && key != null && key.length() > 0)
			{
				byte[] encryptedData = Base64.decode(data.getBytes(), Base64.DEFAULT);
				byte[] decodedKey = Base64.decode(key, Base64.DEFAULT);
				SecretKeySpec secrete = new SecretKeySpec(decodedKey, "AES");
				IvParameterSpec iv = new IvParameterSpec(aesIv);
				Cipher cipher = Cipher.getInstance( "AES/CBC/PKCS7Padding");
				cipher.init(Cipher.DECRYPT_MODE, secrete, iv);
				byte[] decryptedData = cipher.doFinal(encryptedData);
				data = new String(decryptedData);
			}
		}
		catch (Exception e)
		{
			DebugLogger.logException("Security", "AES.decrypt(data,key):", e);
		}
		return data;
	}

	public static String decryptEmbeddedIv(String data, String key)
	{
		try
		{
			if (!StringUtil.isBlank(data) && key != null && key.length() > 0)
			{
				byte[] ivAndEncryptedData = Base64.decode(data.getBytes(), Base64.DEFAULT);
				byte ivLen = ivAndEncryptedData[0];
				byte[] iv = new byte[ivLen];
				System.arraycopy(ivAndEncryptedData, 1, iv, 0, ivLen);
				byte[] encryptedData = new byte[ivAndEncryptedData.length - ivLen - 1];
				System.arraycopy(ivAndEncryptedData, 1 + ivLen, encryptedData, 0, encryptedData.length);
				byte[] decodedKey = Base64.decode(key, Base64.DEFAULT);
				SecretKeySpec secrete = new SecretKeySpec(decodedKey, "AES");
				IvParameterSpec ivp = new IvParameterSpec(iv);
				Cipher cipher = Cipher.getInstance( "AES/CBC/PKCS7Padding");
				cipher.init(Cipher.DECRYPT_MODE, secrete, ivp);
				byte[] decryptedData = cipher.doFinal(encryptedData);
				data = new String(decryptedData);
			}
		}
		catch (Exception e)
		{
			DebugLogger.logException("Security", "AES.decrypt(data,key):", e);
		}
		return data;
	}

	private void initializeKeys()
	{
		// Generate the Data keys, if necessary
		String data1 = ClientProperties.getStringQuiet("Data1", null, false);
		String data2 = ClientProperties.getStringQuiet("Data2", null, false);
		String data3 = ClientProperties.getStringQuiet("Data3", null, false);

		if (data2 == null || data1 == null || data3 == null)
		{
			try
			{
				// keep a copy of an existing Data1 (key) in OData1
				if( data1 != null )
				{
					ClientProperties.setString("OData1", data1);
				}

				// keep a copy of an existing Data2 (IV) in OData2
				if( data2 != null )
				{
					ClientProperties.setString("OData2", data2);
				}

				MessageDigest messageDigest = MessageDigest.getInstance("MD5");
				messageDigest.update(UUID.randomUUID().toString().getBytes());
				byte[] digest = messageDigest.digest();

				byte[] ivBytes = generateIv();
				byte[] saltBytes = generateSalt();

				// Now save off the bytes
				data1 = Base64.encodeToString(digest, Base64.DEFAULT);
				data2 = Base64.encodeToString(ivBytes, Base64.DEFAULT);
				data3 = Base64.encodeToString(saltBytes, Base64.DEFAULT);

				ClientProperties.setStringLogged("Data1", data1, false);
				ClientProperties.setStringLogged("Data2", data2, false);
				ClientProperties.setStringLogged("Data3", data3, false);
			}
			catch (Exception e)
			{
				DebugLogger.logException("Security", "InitializeAES: ", e);
			}
		}
	}

	/**
	 * Encrypts the stream into a temporary file next to the result file, then replaces the result file with it.
	 * 
	 * @param resultFile Path of the file to write.
	 * @param data The data to encrypt.
	 * @param data1 The base-64 encoded AES key.
	 */
	public void encryptFile(String resultFile, ByteArrayInputStream data, String data1) throws Exception
	{
		File oriForMayo = new File(resultFile);
		String parentFolder = oriForMayo.getParent();
		File toEncrypt = File.createTempFile("AfTmp_", null, new File(parentFolder));
		if (data1 != null)
		{
			try
			{
				byte[] decodedKey = Base64.decode(data1, Base64.DEFAULT);
				SecretKeySpec secrete = new SecretKeySpec(decodedKey, "AES");
				encryptStream(secrete, data, toEncrypt.getAbsolutePath(), null);

				String autoInstall = oriForMayo.getAbsolutePath();
				oriForMayo.delete();

				toEncrypt.renameTo(new File(autoInstall));
			}
			catch (Exception e)
			{
				toEncrypt.delete();
				DebugLogger.logException("Security", "AES.encryptFile(File, key):", e);
				throw e;
			}
		}
	}

	/**
	 * Encrypts the stream and writes the packet to the given file.
	 * @param secrete the AES key
	 * @param data the data to encrypt
	 * @param toEncryptFile path of the file to write
	 * @param clientNonceHash optional client nonce, may be null
	 * @throws Exception
	 */
	protected void encryptStream(SecretKeySpec secrete, ByteArrayInputStream data, String toEncryptFile, byte[] clientNonceHash) throws Exception
	{

		int dataLeft = data.available();
		if (dataLeft <= 0)
		{
			return;
		}
		if (dataLeft < 13)
		{
			byte[] toEncrypt = new byte[dataLeft];
			data.read(toEncrypt);
			byte[] toEncryptPadded = padBlock(toEncrypt);
			final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secrete);
			byte[] encryptedData = cipher.doFinal(toEncryptPadded);

			EncryptedPacket packet = buildEnvelope(true, 0, null, encryptedData, (byte) 0, clientNonceHash);

			FileOutputStream outputStream = new FileOutputStream(toEncryptFile);
			outputStream.write(packet.data);
			outputStream.flush();
			outputStream.close();

			writeChecksum(packet.lengthOffset, packet.checksumOffset, toEncryptFile);
		}
		else
		{
			byte[] iv = generateIv();
			IvParameterSpec ivp = new IvParameterSpec(iv);
			final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secrete, ivp);

			FileOutputStream outputStream = new FileOutputStream(toEncryptFile);
			CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
			// This buffer is used to move data from the input stream over to encrypt it...
			byte[] buffer = new byte[8];

			// the stream holds at least 13 bytes here
			data.read(buffer);

			EncryptedPacket packet = buildEnvelope(false, 0, ivp.getIV(), buffer, (byte) 2, clientNonceHash);

			int dataOffset = packet.data.length - buffer.length;

			outputStream.write(packet.data, 0, dataOffset);
			cipherOutputStream.write(packet.data, dataOffset, buffer.length);
			int read;
			while ((read = data.read(buffer)) != -1)
			{
				cipherOutputStream.write(buffer, 0, read);
			}
			cipherOutputStream.flush();
			cipherOutputStream.close();

			writeLength(packet.lengthOffset, toEncryptFile, dataOffset);

			writeChecksum(packet.lengthOffset, packet.checksumOffset, toEncryptFile);
		}
	}

	/**
	 * Generate the initial vector.
	 * 
	 * @return Returns a byte array the size of the encryption block.
	 */
	protected byte[] generateIv()
	{
		try
		{
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(UUID.randomUUID().toString().getBytes());
			return messageDigest.digest();
		}
		catch (Exception e)
		{
			DebugLogger.logException("Security", "GenerateIV: ", e);
			return aesIv;
		}
	}

	/**
	 * Generate the salt.
	 * 
	 * @return Returns a byte array of random bytes.
	 */
	protected byte[] generateSalt()
	{
		return SecureRandom.getSeed(8);
	}
}
