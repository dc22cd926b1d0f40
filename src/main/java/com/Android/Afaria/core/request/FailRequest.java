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
 * 
 * Handles a fail packet exchanged between the server and client.
 *
 */
public class FailRequest extends BaseRequest {

  private RequestDispatcher session;

  FailRequest() {
   super(noReplyExpected);
  }

  @Override
  public byte getRequestType() {
    return 31;
  }

  @Override
  public void setHandler(RequestDispatcher session) {
    this.session = session;
  }

  @Override
  public int handle(Packet packet, TransportBase endPnt) {

    int responseCode = ResultCodes.done;
	
    DebugLogger.logDebug("Requests", "***FailRequest***");
    
    try {
      packet.getDataInput().readShort();
    } 
    catch (Exception e) {
        String	msg = "FailRequest " + StringResolver.getString2(R.string.GOT_EXCEPTION) + e;
        getSession().getSession().showError(msg);
        DebugLogger.logError("Requests", "\t" + msg);

        responseCode = ResultCodes.error;
        SessionController.logException(e);
    }

    return responseCode;
  }

  public boolean encode(DataOutput out, int reason) throws IOException {
	  super.write2(out);
	  out.writeShort(reason);
	return true;
  }
  
  public RequestDispatcher getSession() {
    return session;
  }  
}
