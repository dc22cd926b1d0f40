package unnamed;

import java.io.File;

public class FileSizeChecker {
	
	/** True, when the length in bytes of the file is below the checkLengthBelow parameter. */
	public static boolean isLengthBelow(File file, long checkLengthBelow) {
		// File.length() returns 0 for a missing file, so a missing file counts as below any
		// positive limit.
		return file.length() < checkLengthBelow;
	}
	
	/** True, when the length in bytes of the filepath is below the checkLengthBelow parameter. */
	public static boolean isFileLengthBelow(String filepath, long checkLengthBelow) {
		return isLengthBelow(new File(filepath), checkLengthBelow);
	}

}
