/*
 * Reads an unsigned 16-bit count (0 to 65535) followed by a date decoded by the inherited
 * readDate.
 */
package unnamed;

import java.io.DataInput;
import java.io.IOException;
import java.util.Date;

public class TimestampRecord
    extends AbstractDataIo {

    private int count;
    private Date timestamp;

    public int getCount() {
        return count;
    }

    public void readFields(DataInput in)
        throws IOException {
        count = in.readUnsignedShort();
        timestamp = readDate(in);
    }

    public Date getTimestamp() {
        return timestamp;
    }
}
