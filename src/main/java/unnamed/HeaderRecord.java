/*
 * Holds a 16-byte message header: an int id, four shorts and an int timeout. readFields and
 * writeFields use the same field order, so a written header reads back unchanged.
 * SessionAcceptRecord tests bits of the id and uses the type code to bound its trailing entries.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class HeaderRecord
    extends AbstractDataIo {

    private int recordId;
    private short typeCode;
    private short channel;
    private short priority;
    private short mode;
    private int timeout;

    public int getRecordId() {
        return recordId;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    /**
     * @see AbstractDataIo#readFields(DataInput)
     */
    public void readFields(DataInput in)
        throws IOException {
        recordId = in.readInt();
        typeCode = in.readShort();
        channel = in.readShort();
        priority = in.readShort();
        mode = in.readShort();
        timeout = in.readInt();
    }

    /**
     * @see AbstractDataIo#writeFields(DataOutput)
     */
    public void writeFields(DataOutput out)
        throws IOException {
        // Order must match readFields; 4+2+2+2+2+4 = 16 bytes, the amount SessionAcceptRecord
        // subtracts after reading a header.
        out.writeInt(recordId);
        out.writeShort(typeCode);
        out.writeShort(this.channel);
        out.writeShort(this.priority);
        out.writeShort(this.mode);
        out.writeInt(this.timeout);
    }

    public void setTypeCode(short typeCode) {
        this.typeCode = typeCode;
    }

    public short getTypeCode() {
        return this.typeCode;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
        return;
    }

    public void setChannel(short channel) {
        this.channel = channel;
    }

    public void setPriority(short priority) {
        this.priority = priority;
    }

    public void setMode(short mode) {
        this.mode = mode;
    }
}
