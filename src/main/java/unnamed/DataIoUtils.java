/*
 * Static helpers that write and read fixed-width byte strings and 32-bit second-based dates
 * through any DataInput or DataOutput, so the same code serves the little-endian wrappers and the
 * standard streams. Strings are padded with zero bytes up to a given width, where a width of zero
 * means the string's own length and a negative width means length plus one. readString mirrors
 * this: it stops at a zero byte and then consumes the rest of the fixed field.
 */
package unnamed;

import com.Android.Afaria.tools.ByteConverter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

public class DataIoUtils {

	/**
	 * Works like writeString but always appends one more zero byte, so "ab" in a width of 4 takes
	 * 5 bytes: a, b, 0, 0, 0. A null string writes only stringSize zeros, without the extra byte.
	 */
	public static final void writeStringNul(DataOutput out, String string,
			int stringSize) throws IOException {
		if (string == null) {
			writeFill(out, stringSize, 0);
			return;
		}

		// A width of 0 means exactly the string's length, and a negative width reserves one byte
		// for a terminator. With -1 and "ab" the field is 3 bytes, and the final write makes it 4.
		if (stringSize == 0) {
			stringSize = string.length();
		} else if (stringSize < 0) {
			stringSize = string.length() + 1;
		}

		// A string longer than the width throws instead of being truncated.
		if (string.length() > stringSize) {
			throw new IOException("String too long");
		}

		out.writeBytes(string);
		if (stringSize > string.length()) {
			for (int i = string.length(); i < stringSize; i++) {
				out.writeByte(0);
			}
		}

		out.writeByte(0);
	}

	/**
	 * Writes the string's bytes followed by zero bytes up to stringSize. A null string is written
	 * as stringSize zeros, or as nothing when stringSize is zero or negative.
	 */
	public static final void writeString(DataOutput out, String string,
			int stringSize) throws IOException {
		if (string == null) {
			writeFill(out, stringSize, 0);
			return;
		}

		if (stringSize == 0) {
			stringSize = string.length();
		} else if (stringSize < 0) {
			stringSize = string.length() + 1; // required at least one zero
		}

		if (string.length() > stringSize) {
			throw new IOException("String too long");
		}

		out.writeBytes(string);
		if (stringSize > string.length()) {
			for (int i = string.length(); i < stringSize; i++) {
				out.writeByte(0);
			}
		}
	}

	/**
	 * Reads a zero-terminated string from a field of stringSize bytes and decodes the bytes read
	 * as UTF-8. A stringSize of 0 returns an empty string without reading anything.
	 */
	public static final String readString(DataInput in, int stringSize)
			throws IOException {
		// With a negative size the read is unbounded: the buffer starts at 128 bytes and grows
		// until a zero byte ends the loop.
		boolean eatTillNul = false;

		if (stringSize < 0) { // allow larger sized string terminating to 0
			eatTillNul = true;
			stringSize = 128;
		}

		String result = new String();
		int i = 0;

		if (stringSize > 0) {
			byte[] retValue = new byte[stringSize];

			// In fixed mode the loop ends at a zero byte or after stringSize bytes. In unbounded
			// mode only a zero byte ends it, or the end of input, where readByte throws
			// EOFException.
			for (i = 0; (i < stringSize) || eatTillNul; i++) {
				byte value = in.readByte();

				if (value == 0) { // 0 terminated string
					break;
				}

				// The buffer grows only when the next byte would fall past the array: at i == 128
				// it becomes 256 bytes, then 384, and so on.
				if ((i == retValue.length) && eatTillNul) {
					// try to grow array by appending another 128 bytes
					stringSize += 128;
					byte[] grown = new byte[stringSize];
					System.arraycopy(retValue, 0, grown, 0,
							retValue.length);
					retValue = grown;
				}

				retValue[i] = value;
			}

			// Skips what is left of a fixed field after the terminator, so the stream ends at the
			// field's end. With stringSize 8 and "abc" plus a zero, the loop reads four bytes and
			// four more are skipped here. When no zero appears, i equals stringSize and nothing is
			// skipped.
			if ((!eatTillNul) && (i + 1 < stringSize)) {
				do {
					// eat the rest of the string up
					stringSize--;
					in.readByte();
				} while (i + 1 < stringSize);
			}

			// Only the i bytes before the terminator are decoded, so the zero and the padding
			// never appear in the result.
			result = new String(retValue, 0, i, "UTF-8");
		}

		return result;
	}

	public static final void skipFully(DataInput in, int len)
			throws IOException {
		in.skipBytes(len);
	}

	public static final Date readDate(DataInput in) throws IOException {
		Date date = new Date();

		// The stored value counts seconds; the converted value times 1000 gives the Date's
		// milliseconds.
		long millis = (ByteConverter.toUnsignedLong(in.readInt()) * 1000L);

		date.setTime(millis);

		return date;
	}

	public static final void writeDate(DataOutput out, Date date)
			throws IOException {
		int seconds;

		// A null date is written as 0 seconds.
		if (date == null) {
			date = new Date(0);
		}

		// Milliseconds are truncated to whole seconds and cast to int, so 1500 ms is written as 1.
		seconds = (int) (date.getTime() / 1000);
		out.writeInt(seconds);
	}

	/**
	 * Writes stringSize copies of the low byte of c in a single call. A zero or negative size
	 * writes nothing.
	 */
	public static final void writeFill(DataOutput out, int stringSize, int c)
			throws IOException {
		if (stringSize > 0) {
			byte[] buf = new byte[stringSize];
			for (int i = 0; i < stringSize; i++) {
				buf[i] = (byte) c;
			}
			out.write(buf, 0, stringSize);
		}
	}
}
