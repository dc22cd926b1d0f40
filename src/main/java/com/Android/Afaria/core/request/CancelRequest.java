package com.Android.Afaria.core.request;

import com.Android.Afaria.R;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.StringResolver;
import com.Android.Afaria.transport.Packet;
import com.Android.Afaria.transport.TransportBase;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Handles Cancel request
 */
public class CancelRequest extends BaseRequest {
	static int CANCEL_CODE = 4;
	private RequestDispatcher session;

	CancelRequest () {
		super (expectsReply);
	}
	
	static void sendCancelAck (Packet inputPacket, TransportBase transport) throws IOException{
		
		Packet ack = transport.createPacket();
		
		DataOutput out = ack.getDataOutput();
		out.write(4);
		out.writeShort(CANCEL_CODE);
		
		transport.sendPacket(ack);

	}

	//format the type of request as cancel
	@Override
	public byte getRequestType () {
		return 4;
	}
	
	@Override
	public int handle (Packet packet, TransportBase transport) {
	    int result = ResultCodes.done;
		//outputs the canceled request to the deubg file
		DebugLogger.logDebug("Requests", "***CancelRequest***");
		try {
		    //finds the handler for a send file request
			SendFileRequest requestSF = (SendFileRequest) getSession().findHandler  ((byte) 2);
			//finds the hander for the recieve file request
			ReceiveFileRequest requestRF = (ReceiveFileRequest) getSession().findHandler((byte) 1);
				
			//checks the send request
			if (requestSF != null &&  requestSF.isAborted()) {
	            DebugLogger.logDebug("Requests", "\tCancelling SendFileRequest");
	            //cancels the send request
	            requestSF.abort();
	         }
			
			//checks rcv request
			if (requestRF != null && requestRF.isFinished()) {

	            DebugLogger.logDebug("Requests", "\tCancelling ReceiveFileRequest");

	             //cancels rcv request
				requestRF.cancel();
				
				sendCancelAck(packet, transport);
			}
			
			//update the session state and flags
			getSession().getSession().setErrorCode (2);
			getSession().getSession().setDisplayFlag (256);
		 } 
		 //writes out exceptions
		 catch (Exception e) {
			String s="CancelRequest" + StringResolver.getString2(R.string.GOT_EXCEPTION) + e.getLocalizedMessage();
			getSession().getSession().showError (s);
			DebugLogger.logError("Requests", "\t" + s);
			result = ResultCodes.error;
			SessionController.logException (e);
         
		}
	    return (result);
	}

	@Override
	public void setHandler (RequestDispatcher handler) {
		session = handler;
	}

	public RequestDispatcher getSession () {
		return session;
	}

}
