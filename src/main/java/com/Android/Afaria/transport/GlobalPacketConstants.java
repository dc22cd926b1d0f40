package com.Android.Afaria.transport;

/**
 * Interface fields are implicitly public static final. Each group gives a minimum, a maximum and a
 * default within that range.
 */
public interface GlobalPacketConstants
{
	/** Packet constants. **/

	 static final int MIN_PACKET_SIZE = 4096;
	 static final int MAX_PACKET_SIZE = 16384;
	 static final int DEFAULT_PACKET_SIZE = 16384;
	 static final int DEFAULT_PACED_PACKET_SIZE = 16384;
	 /**
	  * Equals four packets of the maximum size, 4 x 16384.
	  */
	 static final int MAX_BUFFER_SIZE = 65536;

	 static final int MIN_WINDOW_SIZE = 1;
	 /**
	  * The window size must stay between MIN_WINDOW_SIZE and MAX_WINDOW_SIZE; the default is 4.
	  */
	 static final int MAX_WINDOW_SIZE = 8;
	 static final int DEFAULT_WINDOW_SIZE = 4;

 
	 static final int MIN_REXMT_TIMEOUT = 10; // 10 sec min retransmit timer
	 static final int MAX_REXMT_TIMEOUT = 60; // 60 sec max retransmit timer
	 static final int DEFAULT_REXMT_TIMEOUT = 60;
	
	 static final int MIN_SESS_TIMEOUT = 30; // 30 secs
	 static final int MAX_SESS_TIMEOUT = 120; // 120 secs
	 static final int DEFAULT_SESS_TIMEOUT = 120; // 120 seconds

	/** Packet constants. **/
	 static final byte PACKET_FROM_NODE			= 0x00;			// Node initiated packet type(default)
	 static final byte PACKET_FROM_HOST			= 0x02;			// Host initiated packet type
	 /**
	  * These are byte constants, so any new value must fit in a signed byte.
	  */
	 static final byte PACKET_SOH				= 0x01;			// Packet SOH byte
	 static final byte PACKET_EOT				= 0x04;			// Packet EOT byte
	 static final byte PACKET_SEQWRAP			= 0x10;			// Packet sequence wrap
 
	 static final byte PACKET_HDRSIZE			= 6;			// Packet header size
	 static final byte PACKET_TRLSIZE			= 3;			// Packet trailer size
	 /**
	  * Size used for every command packet's output buffer.
	  */
	 static final byte PACKET_CMDSIZE			= 7;			// Command packet size
 
	 public static final int PACKET_MAXSIZE		= 1025;	// Max size
               
}
