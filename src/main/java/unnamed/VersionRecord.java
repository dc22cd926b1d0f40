/*
 * Reads a four-part version as four consecutive 32-bit ints. getSize reports the 16 bytes these
 * reads consume, so callers can step past the record.
 */
package unnamed;

import java.io.DataInput;
import java.io.IOException;

public class VersionRecord
    extends AbstractDataIo {

    private int major = 0;
    private int minor = 0;
    private int build = 0;
    private int revision = 0;

    // field size 4 * 4 bytes
    private static final int RECORD_SIZE = 16;

    public int getMinor() {
        return minor;
    }

    public void readFields(DataInput in)
        throws IOException {

        major = in.readInt();
        minor = in.readInt();

        build = in.readInt();
        revision = in.readInt();
    }

    public int getBuild() {
        return build;
    }

    public int getSize() {
        return RECORD_SIZE;
    }

}
