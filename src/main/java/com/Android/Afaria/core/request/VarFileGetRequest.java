package com.Android.Afaria.core.request;

import com.Android.Afaria.R;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.IniFile;
import com.Android.Afaria.tools.StringResolver;
import com.Android.Afaria.transport.Packet;
import com.Android.Afaria.transport.TransportBase;

import java.io.DataInput;
import java.io.File;

import unnamed.AbstractDataIo;
import unnamed.DataIoUtils;

public class VarFileGetRequest extends BaseRequest {

	private RequestDispatcher session;
	
	@Override
	public byte getRequestType() {
		return -123;
	}
	
	public VarFileGetRequest() {
		super(expectsReply);
	}
	
	@Override
	public int handle(Packet packet, TransportBase transport) {
		int result = ResultCodes.done;
		//outputs the data to the debug file
		DebugLogger.logDebug("Requests", "***VarFileGetRequest***");
		
		try {
			//Use a stream to extract data input from the packet
            DataInput inputStream = packet.getDataInput();
            inputStream.readShort();
            //Name of the file you are looking at from the packet
            String fileName = RequestPaths.derivePath2(AbstractDataIo.readString(inputStream, -1));
            //The specific section of that file
            String section = DataIoUtils.readString(inputStream, -1);
            //The key you are looking for in a group of keys
            String key = DataIoUtils.readString(inputStream, -1);
            
            //sets the file as the name found in the packet
            IniFile ini = new IniFile(fileName);
            //gets the specific value of the key you are looking for
            String val = ini.getValue(section, key , "");
            DebugLogger.logDebug("Requests", "\tif= " + fileName + " sec= " + section + " key= " + key + " kval= " + val);
            //checks value of the key
            if (val.length() == 0) {
                try {
                    File f = new File(fileName);
                    //checks if the file does not exist
                    if (f.exists() == false) {
                    	result = ResultCodes.notFound;
                    }
                } 
                //catches errors and returns error if there is one
                catch (Exception e) {
                	result = ResultCodes.error;
                }
            }
            //if there is not error continues
            if (result == ResultCodes.done ) {
            	//sends the value to the session
                result = getSession().getSession().sendSuccessWithText(true, val) ? ResultCodes.done : ResultCodes.error;
            }
            else if (result != ResultCodes.success) {
            	//Sets error message as specific file name
                String s = StringResolver.getString2 (R.string.VARFILEGETREQUEST_ERROR)  
                		+ fileName + "," + section + "," + key;
                //reports the error to the session
                getSession().getSession().showError(s);
                //sending to the debug file
                DebugLogger.logError("Requests", "\t" + s);
            }
		}
		//checks if error returns error message
		catch (Exception e) {
			String s = "VarFileGetRequest " +
			StringResolver.getString2 (R.string.GOT_EXCEPTION);
			getSession().getSession().showError(s);
			DebugLogger.logError("Requests", "\t" + s);
			result = ResultCodes.error;
			SessionController.logException (e);
		}
		return result;
	}
	

	@Override
	public void setHandler(RequestDispatcher handler) {
		session = handler;
	}

	public RequestDispatcher getSession() {
		return session;
	}
}
