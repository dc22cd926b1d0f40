package com.Android.Afaria.core.request;

import com.Android.Afaria.R;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.StringResolver;
import com.Android.Afaria.transport.Packet;
import com.Android.Afaria.transport.TransportBase;

/**
 * Class responsible for handling an FileAckRequest packet type.
 *
 */
public class FileAckRequest extends BaseRequest  {

  private RequestDispatcher session;

  FileAckRequest() {
	  super(expectsReply);
  }

  @Override
  public byte getRequestType() {
    return 9;
  }

  @Override
  public void setHandler(RequestDispatcher session) {
    this.session = session;
  }

  @Override
  public int handle(Packet packet, TransportBase endPnt) {

    int responseCode = ResultCodes.done;
	
    DebugLogger.logDebug("Requests", "***FileAckRequest***");
    
    try {
    	SendFileRequest thisRequest = (SendFileRequest)getSession().findHandler((byte) 2);
    	if (thisRequest != null) {
    		responseCode = thisRequest.clearPath();
    	}
    }
    catch (Exception e) {
        String	msg = "FileAckRequest" + StringResolver.getString2(R.string.GOT_EXCEPTION) + e.getLocalizedMessage();
        getSession().getSession().showError(msg);
        DebugLogger.logError("Requests", "\t" + msg);

        responseCode = ResultCodes.error;
        SessionController.logException(e);
    }

    return responseCode;
  }
  public RequestDispatcher getSession() {
    return session;
  }  
}
