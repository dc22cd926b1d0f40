/*
 * Holds a counter and a running total and writes them as a 6-byte record: the count as a 16-bit
 * short, then the total as a 32-bit int.
 */
package unnamed;

import java.io.DataOutput;
import java.io.IOException;

public class CountedRecord extends AbstractDataIo {
    private int count = 0;
    private int total = 0;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * @see AbstractDataIo#writeFields(java.io.DataOutput)
     */
    public void writeFields(DataOutput out) throws IOException {
        // writeShort keeps only the low 16 bits of count, so values above 65535 do not survive.
        out.writeShort(count);
        out.writeInt(total);
    }

    public int getTotal() {
        return this.total;
    }

    public void addTotal(int total) {
        this.total += total;
    }
}
