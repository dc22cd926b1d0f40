/*
 * Encodes an id, an offset and a length as three ints plus 10 padding bytes, 22 bytes in all.
 * readFields skips the padding and writeFields fills it, so both directions keep the same record
 * size.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class IdRangeRecord
    extends AbstractDataIo {
    private int id;
    private int offset;
    private int length;

    public IdRangeRecord() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void readFields(DataInput in)
        throws IOException {
        this.id = in.readInt();
        this.offset = in.readInt();
        this.length = in.readInt();
        // Discards the 10 padding bytes without checking them, so the next record starts at the
        // right position.
        skipFully(in, 10);
    }

    /** @see AbstractDataIo#writeFields(DataOutput) */
    public void writeFields(DataOutput out)
        throws IOException {
        out.writeInt(this.id);
        out.writeInt(this.offset);
        out.writeInt(this.length);
        // The padding count must match skipFully in readFields.
        writeFill(out, 10, 0);
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
