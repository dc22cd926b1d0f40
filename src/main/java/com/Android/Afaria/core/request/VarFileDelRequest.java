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
import java.io.File;

import unnamed.AbstractDataIo;
import unnamed.DataIoUtils;

/**
 * Handles VarFileDel request
 */
public class VarFileDelRequest extends BaseRequest {
	private RequestDispatcher session;

	@Override
	public byte getRequestType () {
		return -117;
	}

	public VarFileDelRequest () {
		super (expectsReply);
	}

	/**
	 * handles the VarFileDel request by deleting a key from an ini file
	 * @param packet - input packet 
	 * @param transport - transport
	 * @return result code
	 */
	@Override
	public int handle (Packet packet, TransportBase transport) {
		int result = ResultCodes.done;
		//output to the debug file	
		DebugLogger.logDebug("Requests", "***VarFileDelRequest***");
		try {
			//Use a stream to extract the packet	
			DataInput inStream = packet.getDataInput();
			short flags =inStream.readShort();
			String fileName = RequestPaths.derivePath2(AbstractDataIo.readString(inStream, -1));
			String section = DataIoUtils.readString(inStream, -1);
			String key = DataIoUtils.readString(inStream, -1);

			// 0x100: create the directory of the file
			if ((flags & 0x100) > 0) {
				OSFile.createDirectory(fileName);
			}
			
			//outputs the data to the debug file
			DebugLogger.logDebug("Requests", "\tif= " + fileName + " sec= " + section + " key= " + key);
			
			try {
				File f = new File(fileName);
				if(f.exists() == false) {
					result = ResultCodes.notFound;
				}
			} catch(Exception e) {
				result = ResultCodes.error;
			}

			if (result == ResultCodes.done) {
				//Load the file with the name given by the packet
				//and delete the key from it
				IniFile ini = new IniFile(fileName);
				if (ini.deleteEntry (section, key)) {
					//Sets successful delete as success
					result = ResultCodes.success;
				
				} else {
					result = ResultCodes.error;
				}
			}
			
			if (result != ResultCodes.success) {
				String s=StringResolver.getString2 (R.string.VARFILEDELREQUEST_ERROR) 
									+ fileName + "," + section + "," + key;
				getSession().getSession().showError (s); 
				DebugLogger.logError("Requests", "\t" + s);
			}
		}
		//checks if error with reading and writing to files
		catch (Exception e) {
		    //report the exception to the session
			String s="VarFileDelRequest " + 
			         StringResolver.getString2 (R.string.GOT_EXCEPTION);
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
