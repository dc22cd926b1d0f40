package unnamed;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Represent a packet that gets exactly two longs as its payload.
 */
public class TimestampPacket extends AbstractDataIo
{
	private long timestampValue;
	private long idleTimeValue;
	
	public void setSecondValue(long secondValue)
	{
		this.idleTimeValue = secondValue;
	}

    /**
     * Writes the first value, then the second, each as a long; a value never set goes out as zero.
     */
    public void writeTo(DataOutput w) throws IOException
    {
    	w.writeLong(timestampValue);
    	w.writeLong(idleTimeValue);
    }

	public void setFirstValue(long firstValue)
	{
		this.timestampValue = firstValue;
	}	
}
