package com.Android.Afaria.core.request;

import com.Android.Afaria.R;
import com.Android.Afaria.core.EsdCommandRecord;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.progressbar.ProgressBroadcastReceiver;
import com.Android.Afaria.tools.BitArray;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.StringResolver;
import com.Android.Afaria.tools.os.FileStats;
import com.Android.Afaria.tools.os.OSFile;
import com.Android.Afaria.transport.Packet;
import com.Android.Afaria.transport.TransportBase;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.Date;

import unnamed.DataIoUtils;

/**
 * Handles CheckEsd request
 */
public class CheckEsdRequest extends BaseRequest {

	private RequestDispatcher session;
	private short flags;

	CheckEsdRequest () {
		super (expectsReply);
		flags = 0;
	}
	
	/**
	 * checks ESD files
	 * @param esd - path of the ESD file
	 * @param t - transport to send data on
	 * @return result of esd check
	 * @throws IOException - if the reply cannot be written
	 */
    private int checkEsdFiles (String esd, TransportBase t) throws IOException {
		int result;
		EsdCommandRecord esdCommand;
		BitArray checkSuccess;
		int nEsdPos = 0;
		int nEsdOut = 0;
		int nLastEsd = 0;
		IdleTimer timer;
		
		esdCommand = new EsdCommandRecord ();
		checkSuccess = new BitArray (4000,false);
		
		DebugLogger.logDebug("Requests", "\tIn CheckEsd ('" + esd + "')");
		
		// init the command record
		result = esdCommand.openFile (esd, true);
			
		if (result != ResultCodes.success) {
			return result;
		}
		
		timer = new IdleTimer(getSession().getSession().getChannel());
		DebugLogger.logDebug("Requests", "\tOpening debug file (debugESD.txt) for ESD output");
		
		 // go through all our esd commands
		 while (result == esdCommand.readRecord() && result == ResultCodes.success)
	     {
			 String source= esdCommand.getLabel();	
			 String dest= esdCommand.getName();
				
			 boolean exists = checkFile(nEsdPos, source, esdCommand);
			 
			 if (exists && (dest != null) && (dest.length() > 0)) {
				 exists = checkFile(nEsdPos, dest,   esdCommand);
			 }
			 
			 if (exists) {
	            ProgressBroadcastReceiver.sendProgress ("ProgressProcessMmep", "EXECUTING");
				checkSuccess.set(nEsdPos);			
				nEsdOut++;
				nLastEsd = nEsdPos;
			 }

			 nEsdPos++;			
	         timer.check();
		}
		esdCommand.closeFile();
			
		new File(esd).delete();
		
		if (nEsdOut == 0) {
			return ResultCodes.reserved259;
		}

		DebugLogger.logDebug("Requests", " " + nEsdOut + " ESD files");

		Packet out = t.createPacket();
	    DataOutput outStream = out.getDataOutput();
		outStream.write(93);

        // Now send a bit mask of which checks were valid
        // We only need send the bits we actually used (nLastEsd + 1)
        byte ba[] = checkSuccess.getBits ();
        outStream.write(ba, 0, (nLastEsd >> 3)+1);
        
	    StringBuffer sbText;
	    for (int i = 0; i <= nLastEsd; i++) {
	    	sbText = new StringBuffer ();
	    	for (int j = i; (j <= nLastEsd) && (j < i + 20); j++) {
	    		sbText = sbText.append(checkSuccess.get(j) ? "1 " : "0 ");  
	    	}
	    	i += 19;
    	    DebugLogger.logDebug("Requests", "LastESD is: " + nLastEsd + " Bits are "+sbText.toString());
	    }
	    
		t.sendPacket (out);
	    return ResultCodes.done;
	}	

	//format to print out the check esd request
	@Override
	public byte getRequestType () {
		return 92;
	}

	/**
	 * handles the checkesd request
	 * @param packet - input packet for the request
	 * @param transport - transport to recieve/send data on
	 * @return result code
	 */
	@Override
	public int handle (Packet packet, TransportBase transport) {
	   //get the file info
		DebugLogger.logDebug("Requests", "***CheckESDRequest***");
		//input stream for inputting the packet response so it is readable
	    DataInput inputStream;
	    //Sets the result of the code
        int result = ResultCodes.done;
	    try {
	        //sets the input packet to the data input steam
	        inputStream = packet.getDataInput();
	        //reads the short of the flags of the input stream
	        flags = inputStream.readShort();
	        //sets the path to the esd file
	        String path = RequestPaths.derivePath2(DataIoUtils.readString(inputStream, -1));
	        
	        DebugLogger.logDebug("Requests", "\tFlag = " + Integer.toHexString(flags));
	        DebugLogger.logDebug("Requests", "\tESD File = " + path);
	        
	        result = checkEsdFiles(path, transport);
	        
	        if (result != ResultCodes.success && result != ResultCodes.done && result != ResultCodes.reserved259 ) {
	            String s = "CheckESDRequest" 
	            		         + StringResolver.getString2(R.string.GOT_ERROR) + String.valueOf(result); 
	            getSession().getSession().showError (s);
	            DebugLogger.logError("Requests", "\t" + s);
	            result = ResultCodes.error;
	        }
	        
	    //catches and outputs any exceptions to server
	    } catch (Exception e) {
	    	
	        String s="CheckESDRequest " + StringResolver.getString2(R.string.GOT_ERROR) + e.getLocalizedMessage();
	        
	        getSession().getSession().showError(s);
	        
	        DebugLogger.logError("Requests", "\t" + s);
	        result = ResultCodes.error;
	        SessionController.logException (e);	        
	    }
	    return result;
	}

	@Override
	public void setHandler (RequestDispatcher handler) {
		 this.session= handler;
	}
	
	/**
	 * Checks whether the target of an ESD command is missing or needs to be updated
	 * @param pos - index of the ESD command
	 * @param filename - name of the target file
	 * @param esd - esd command to use
	 * @return true if the file does not exist or needs to be updated
	 */
	public boolean checkFile (int pos, String filename, EsdCommandRecord esd) 
	{
		FileStats fs = new FileStats ();
		Date date = esd.getDate ();
		long size = esd.getSize ();
		byte cmd = esd.getCommand ();
        int result = OSFile.getFileStats (RequestPaths.derivePath2(filename), fs);
				
		boolean success = true;
	    String cmdName = esd.commandName (cmd);
		
		DebugLogger.logDebug("Requests", "Cmd: " + cmdName + "\tFile: (#" + pos + ")" + filename);
		
		if (result == 0) {
		    DebugLogger.logDebug("Requests", "\tSize:" + size + "\tDate:" + date.getTime() / 1000 + "\tTarget Date:" + fs.getTime2().getTime() / 1000);			
		}
		
		if (result != 0) {
			DebugLogger.logDebug("Requests", "Target does not exist");
			DebugLogger.logDebug("Requests", "'" + filename + "' does not exist " + pos);
		} else {
			switch (cmd) {
			case 1:
			case 3:
				if (date.getTime() / 1000 > fs.getTime2().getTime() / 1000) {
					DebugLogger.logDebug("Requests", "'" + filename + "' is newer " + pos);
					if ((date.getTime() - fs.getTime2().getTime()) / 1000 >= 2) {
						break;
					}
				}
				success = false;
				break;
			case 0:
			case 2:
				if (date.getTime() / 1000 != fs.getTime2().getTime() / 1000 
					|| size != fs.getSize ()) {
					DebugLogger.logDebug("Requests", "'" + filename + "' different " + pos);
					if (Math.abs(date.getTime() - fs.getTime2().getTime()) / 1000 >= 2) {
						break;
					}
				}
				success = false;
				break;
			default:
				success = false;
				break;
			}
		}
		return success;
	}
	
	public RequestDispatcher getSession () {
		return session;
	}		
}
