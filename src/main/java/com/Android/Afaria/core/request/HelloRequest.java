package com.Android.Afaria.core.request;

import com.Android.Afaria.R;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.StringResolver;
import com.Android.Afaria.transport.Packet;
import com.Android.Afaria.transport.PacketConfig;
import com.Android.Afaria.transport.PacketType;
import com.Android.Afaria.transport.TransportBase;

import java.io.IOException;

import unnamed.HelloPacket;

/**
 * Request handler for the hello packet. Incoming hello requests are rejected;
 * the packet is only written out.
 * 
 */
public class HelloRequest extends HelloPacket implements PackageRequestHandler {

	private RequestDispatcher session;

	public HelloRequest(PacketConfig config) {
		
		super();
		this.configure(config);
	}

	/**
	 * Gets the request type.
	 */
	public byte getRequestType() {

		return PacketType.cnt();
	}

	public int handle(Packet incoming, TransportBase transportImpl) {

		// Should never get one of these; an error is returned.

		DebugLogger
				.logError("Requests",
						StringResolver.getString2(
								R.string.BAD_SERVERMSG)
								+ "HelloRequest");
		return ResultCodes.error;
	}

	public void setHandler(RequestDispatcher session) {

		this.session = session;
	}

	/**
	 * @param transportConfig
	 *            The configuration of the parent <code>Packet</code>.
	 */
	public void configure(PacketConfig transportConfig) {
		// By default, do nothing
	}

	/**
	 * Writes the hello packet.
	 * 
	 * @param response
	 *            The response <code>Packet</code> to write to.
	 * 
	 * @return true if the operation was successful; false otherwise.
	 */
	public boolean parseHello(Packet response) {

		boolean queryOK = false;

		try {
			writeTo(response.getDataOutput());
			queryOK = true;
		} catch (IOException e) {
			DebugLogger
					.logError("Requests",
							StringResolver.getString2(
									R.string.ENCODE_EXCEPTION)
									+ "HelloRequest "
									+ e);
			queryOK = false;
		}

		return queryOK;
	}
}
