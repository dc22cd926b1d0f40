package com.Android.Afaria.core.request;

import com.Android.Afaria.R;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.IniFile;
import com.Android.Afaria.tools.StringResolver;
import com.Android.Afaria.tools.os.OSFile;
import com.Android.Afaria.transport.Packet;
import com.Android.Afaria.transport.TransportBase;

import java.io.DataInput;

import unnamed.AbstractDataIo;
import unnamed.DataIoUtils;

/**
 * Handles VarFileSet request
 */
public class VarFileSetRequest extends BaseRequest {
	private RequestDispatcher session;

	@Override
	public byte getRequestType () {
		return -122;
	}

	public VarFileSetRequest () {
		super (expectsReply);
	}

	/**
	 * handles the request
	 * @param packet - packet to handle using the session
	 * @param transport - transport to send/recieve data on
	 * @return result of the packet
	 */
	@Override
	public int handle (Packet packet, TransportBase transport) {
        int result = ResultCodes.done;
        //output to the debug file
        DebugLogger.logDebug("Requests", "***VarFileSetRequest***");
        try {

        	//creates a data stream to read the packet
        	DataInput inputStream = packet.getDataInput();
        	
        	short flags = inputStream.readShort();
    	    //sets the file name as something in the packet
        	String fileName = RequestPaths.derivePath2(AbstractDataIo.readString(inputStream, -1));
    	    //Sets the section as something in the packet
            String section =  DataIoUtils.readString(inputStream, -1);
            //sets key as something from the packet
            String key =  DataIoUtils.readString(inputStream, -1);
            //sets the value as something in the packet
            String value =  DataIoUtils.readString(inputStream, -1);

       	    //writes the specifics to the debug file
            DebugLogger.logDebug("Requests", "\tif= " + fileName + " sec= " + section + " key= " + key + " kval= " + value);

			// 0x100: create the directory of the file
			if ((flags & 0x100) > 0) {
				OSFile.createDirectory(fileName);
			}

            //loads data from the file
            IniFile ini = new IniFile (fileName);
            //Sets the result as success when the value has been written
            if(ini.writeEntry (section, key, value)) {
            	result = ResultCodes.success;
            } else {
            	result = ResultCodes.error;
            }
            //reports a failure to the session
            if (result != ResultCodes.success) {
                String s=StringResolver.getString2 (R.string.VARFILESETREQUEST_ERROR)  
                		+ fileName + "," + section + "," + key;
                
                getSession().getSession().showError (s);
                DebugLogger.logError("Requests", "\t" + s);
            }
        }
        //catches and writes exceptions
        catch (Exception e) {
        	//reports exceptions to the session
            String s = "VarFileSetRequest " + 
            		StringResolver.getString2(R.string.GOT_EXCEPTION);
            getSession().getSession().showError(s);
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
