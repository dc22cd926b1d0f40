/*
 * Carries sequence, checksum and level settings that are only written here. writeFields emits two
 * ints, three shorts and three bytes, 4+4+2+2+2+1+1+1 = 17 bytes, and any field not set through a
 * setter goes out as zero.
 */
package unnamed;

import java.io.DataOutput;
import java.io.IOException;

public class LevelRecord
    extends AbstractDataIo {
    private int sequence;
    private int checksum;
    private int rate;
    private int limit;
    private int depth;
    private byte kind;
    private byte level;
    private byte priority;

    public byte getLevel() {
        return level;
    }

    public void setKind(byte kind) {
        this.kind = kind;

    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    /**
     * @see AbstractDataIo#writeFields(java.io.DataOutput)
     */
    public void writeFields(DataOutput out)
        throws IOException {
        out.writeInt(this.sequence);
        out.writeInt(this.checksum);
        // rate, limit and depth are ints but are written as shorts, so only their low 16 bits
        // reach the output; for example 70000 is written as 4464.
        out.writeShort(this.rate);
        out.writeShort(this.limit);
        out.writeShort(this.depth);
        out.writeByte(this.kind);
        out.writeByte(this.level);
        out.writeByte(this.priority);
    }

    public byte getPriority() {
        return priority;
    }

    public void setLevel(byte level) {
        this.level = level;
    }

    public void setChecksum(int checksum) {
        this.checksum = checksum;
    }

    public void setPriority(byte priority) {
        this.priority = priority;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }
}
