/*
 * Reads a file times record: three 64-bit times, a 32-bit attribute word, a 16-bit name length,
 * two discarded bytes, then a path of that length normalized by OSFile.formatPath.
 */
package unnamed;

import com.Android.Afaria.tools.os.OSFile;

import java.io.DataInput;
import java.io.IOException;

public class FileTimesRecord
    extends AbstractDataIo {
    private long createTime;
    private long accessTime;
    private long modifyTime;
    private int attributes;
    private short nameLength;
    private String path;

    public FileTimesRecord() {
    }

    public long getCreateTime() {
        return createTime;
    }

    public void readFields(DataInput in)
        throws IOException {
        this.createTime = in.readLong();
        this.accessTime = in.readLong();
        this.modifyTime = in.readLong();
        this.attributes = in.readInt();
        this.nameLength = in.readShort();
        // Discards two bytes so the name starts 32 bytes into the record (8*3+4+2+2).
        in.readShort();
        // The name's size comes from the record itself rather than from a fixed cap.
        path = OSFile.formatPath(readString(in, nameLength));
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public int getAttributes() {
        return attributes;
    }

    public String getPath() {
        return path;
    }
}
