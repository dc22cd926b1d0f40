/*
 * Reads a fixed-layout file entry: handle, size and timestamp as 32-bit ints, a status byte, then
 * a path read with a limit of 261 and normalized by OSFile.formatPath.
 */
package unnamed;

import com.Android.Afaria.tools.os.OSFile;

import java.io.DataInput;
import java.io.IOException;

public class FileEntryRecord
    extends AbstractDataIo {
    private int handle;
    private int size;
    private int timestamp;
    private byte status;
    private String path;

    public FileEntryRecord() {
    }

    public int getHandle() {
        return handle;
    }

    public void readFields(DataInput in)
        throws IOException {
        this.handle = in.readInt();
        this.size = in.readInt();
        this.timestamp = in.readInt();
        this.status = in.readByte();

        // The path comes last, after the 13 bytes of numeric fields (4+4+4+1); setPath can later
        // replace the normalized value.
        path = OSFile.formatPath(readString(in, 261));
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public byte getStatus() {
        return status;
    }

    public String getPath() {
        return path;
    }

}
