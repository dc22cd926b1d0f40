package com.Android.Afaria.tools;

public class ChecksumUtil {
	/**
	 * Computes a 16-bit checksum over the given data
	 * @param baseSum - the initial value for the checksum
	 * @param data - data to use for new checksum
	 * @param size - the size of data
	 * @return new checksum value
	 */
	public static int checksum(int baseSum, byte[] data, int size) {
		int checksum = baseSum;
		for (int i = 0; i < size; ++i)
			checksum += (data[i] < 0 ? (0x7F & data[i]) + 0x80 : data[i]);
		return (checksum & 0xFFFF);
	}
}
