package com.Android.Afaria.core.request;

import android.content.Context;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.AppConfig;
import com.Android.Afaria.EsdApkProcessor;
import com.Android.Afaria.R;
import com.Android.Afaria.SeedData;
import com.Android.Afaria.androidwork.AndroidWorkHelper;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.mmep.MmepManager;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.remediation.RemediationService;
import com.Android.Afaria.tem.ConnectionMonitorHelper;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.StringResolver;
import com.Android.Afaria.tools.os.OSFile;
import com.Android.Afaria.transport.Packet;
import com.Android.Afaria.transport.TransportBase;

import java.io.DataInput;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

import unnamed.DataIoUtils;

/**
 * Runs a program sent by the server. Also emulates the behavior of
 * XeClient.exe and XeCfgMgr.exe, and handles Tem: commands.
 */
public class ExecuteProgramRequest extends BaseRequest {

  final String	xeClientCommand = "XeClient.exe";
  final String	xeCfgMgrCommand = "XeCfgMgr.exe ";
  final String	temCommand      = "Tem:";

  private RequestDispatcher	session;

  ExecuteProgramRequest() {
  super(expectsReply);
  }

  @Override
  public byte getRequestType() {
  return 94;
  }

  @Override
  public void setHandler(RequestDispatcher session) {
  this.session = session;
  }

  /**
   * quick fallback method for determining if a created process is still
   * running or dead.
   */
  private static boolean isProcessRunning(Process ip) {
  boolean running = false;
  try {
      ip.exitValue();
  } catch(IllegalThreadStateException e) {
      running = true;
  }
  return running;
  }

  @Override
  public int handle(Packet packet, TransportBase endPnt) {

  int responseCode = ResultCodes.done;

  DebugLogger.logDebug("Requests", "***ExecuteProgramRequest***");

  try {
      	DataInput in = packet.getDataInput();
      	final short flags = in.readShort();

      	String line = OSFile.formatPath(DataIoUtils.readString(in, -1));
      	String trimmedLine = line.trim();

      	if (trimmedLine.startsWith(xeClientCommand)) {
      		responseCode = handleXeClientCommand(trimmedLine);
      	}
      	else if (trimmedLine.contains(xeCfgMgrCommand)) {
      	    responseCode = handleXeCfgMgrCommand(trimmedLine);
      	} 
      	else if (trimmedLine.contains(temCommand)) {
      	  responseCode = handleTemCommand(trimmedLine);
      	}
      	else {
      	    DebugLogger.logDebug("Requests", "ExecuteProgramRequest.decodeAndProcess: " + line);
      		StringBuilder cmdLine = new StringBuilder(line);

      		// The rest of the command line is a parameter for the program
      		if ((flags & 8) > 0) {
      			try {
      				cmdLine.append(" " + DataIoUtils.readString(in, -1));
      			} catch (EOFException e) {
      				// If there are no more strings, we will catch an exception
      			}
      		}
      		
      		boolean loop = false;
      		int timeInSecs = 0;
      		long maxTime = 0;
      		// If the wait flag is set, the next string is the time to wait for the program to complete. 
      		if ((flags & 1) > 0) {
      			try {
      				timeInSecs = Integer.parseInt(DataIoUtils.readString(in, -1));
      				// If the time to wait is negative one, then wait until the process completes.
      				if (-1 == timeInSecs) {
      					loop = true;
      				} else {
      					// Otherwise, wait until the time expires
      					maxTime = timeInSecs * 1000;
      				}
      			} catch (EOFException e) {
      				// If there are no more strings, we will catch an exception
      			}
      		}
      		
      		final String command = cmdLine.toString();
      		final Runtime execEnv = Runtime.getRuntime();
      		final String[] cmdAndArgs = splitArguments(command);
      		final Process creator = execEnv.exec(cmdAndArgs);

    	  	// The exec above creates the process
    	  	if (creator != null) {
    	    		if ((flags & 1) > 0) {

    	    			boolean timeout = false;
    	    			IdleTimer idle = new IdleTimer(getSession().getSession().getChannel());

    	    			long endTime = System.currentTimeMillis() + maxTime; 
    	    			while (isProcessRunning(creator) && !timeout) {

    	    				// we have to poll to see if the process is running
    	    				idle.check();
    	    				Thread.sleep(1000);
    	    				
    	    				// This will occur if this wait was not set to loop infinitely,
    	    				// as indicate by a wait time of -1
    	    				if (!loop) {
    	    					if (System.currentTimeMillis() > endTime) {
    	    						timeout = true;
    	    					}
    	    				}
    	    			}
    	    			int returnVal;
    	      			try {
    	    			  returnVal = creator.exitValue();
    	    			}
    	    			catch (IllegalThreadStateException e) {
    	    			  returnVal = -1;  // call to exitValue made on a running process
    	    			}
    	    			getSession().getSession().sendSuccessWithCode(true, returnVal);    			
    	    		}
    	    		else {
    	    		  getSession().getSession().sendSuccess(true);    			
    	    		}
    	    	}
    	    	else {
    	    	  getSession().getSession().sendSuccess(false);    		
    	    	}
      	}
  }
  catch (Exception e) {
      final String	msg = "ExecuteRequest" + StringResolver.getString2(R.string.GOT_EXCEPTION) + e;

      getSession().getSession().showError(msg);
      DebugLogger.logError("Requests", "\t" + msg);

      responseCode = ResultCodes.error;
      SessionController.logException(e);
  }

  return responseCode;
  }

  private int handleXeClientCommand(String cmd) throws IOException {
  int responseCode = 0;
  boolean handled = false;
  boolean	success = false;

  cmd = cmd.replace("XeClient.exe", "");
  cmd = cmd.trim();

  if (cmd.length() > 0) {
      DebugLogger.logDebug("Requests", "XeClient.exe " + cmd);
      handled = true;
      if (cmd.startsWith("-inv")) {
    	  responseCode = handleInventoryCommand(cmd);
      } else if (cmd.startsWith("-update")) {
    	  responseCode = handleUpdateCommand(cmd);
      } else if (cmd.startsWith("-setC2DMDebug")) {
    	  responseCode = handleSetC2DMDebugCommand(cmd);
      } else if (cmd.startsWith("-app")) {
    	  responseCode = handleAppsCommand(cmd);
      } else if (cmd.startsWith("-pkg")) {
    	  responseCode = handlePackageCommand(cmd);
      } else if (cmd.startsWith("-remediation")) {
    	  responseCode = handleRemediationCommand(cmd);
      } else if (cmd.startsWith("-enrollment")) {
    	  responseCode = handleEnrollmentCommand(cmd);
      } else {
    	  handled = false;
      }
      
      if (responseCode >= 0) {
    	  success = (responseCode != 0);
    	  responseCode = ResultCodes.done;
      } else {
    	  success = false;
    	  handled = false;
      }
  }

  int ret =  ResultCodes.done;
  
  if (handled) {
      if (success) {
          getSession().getSession().sendSuccess(true);
      } else {
          getSession().getSession().sendFailPacket( ResultCodes.reserved30, true);
      }
  } else {
      DebugLogger.logDebug("Requests", "XeClient.exe w/ invalid Arguments");
      getSession().getSession().sendFailPacket( ResultCodes.reserved87, true);
  }

  return ret;
  }

  private int handleInventoryCommand(String cmd) {
  if ( !AndroidWorkHelper.isDeviceAdminForPackage() && !SessionController.isDeviceAdminCompliant()) {
	  ClientProperties.setEncryptedBoolean("AdminEnableFlag", true);
  }
  
  int responseCode = -1;
  String[] inventoryCommand = cmd.split(":");
  if (inventoryCommand != null && inventoryCommand.length == 2) {
	  InventoryScanner.InventoryScanType scanType = InventoryScanner.InventoryScanType.Invalid;
	  boolean E01 = false;
	  
	  // inventory scan type
      if (inventoryCommand[0].startsWith("-inva")) {
          scanType = InventoryScanner.InventoryScanType.Both;
          E01 = cmd.contains("e01");
      } else if (inventoryCommand[0].startsWith("-invd") || inventoryCommand[0].startsWith("-invh")) {
          scanType = InventoryScanner.InventoryScanType.Hardware;
          E01 = cmd.contains("e01");
      } else if (inventoryCommand[0].matches("-invm")) {
          scanType = InventoryScanner.InventoryScanType.FriendlyName;
      } else if (inventoryCommand[0].matches("-invs")) {
          scanType = InventoryScanner.InventoryScanType.Software;
      }
      
      // inventory destination
      if (scanType != InventoryScanner.InventoryScanType.Invalid) {
          String destination = SessionController.getFilesDir() + "/" + inventoryCommand[1];
          destination = new File(destination).toString();

          // if the destination is not blank...
          if (destination != null && destination.length() > 0) {    	 
              boolean success = false;

              SessionController.setInventoryOptions(scanType, destination, E01);
              
              // kick off the scan request...
              IdleTimer idle = new IdleTimer(getSession().getSession().getChannel());
              try {
            	  InventoryScanRequest scanRequest = new InventoryScanRequest(scanType, destination, E01);
            	  
            	  scanRequest.start();
             	  
            	  do {
            		  idle.check();
            		  scanRequest.join(5000);
            		  if (scanRequest.isAlive()) {
            			  DebugLogger.logDebug("Requests", "InventoryScan.performScan: Still looping (currentTime = " + System.currentTimeMillis() + ")");
            		  }
            	  } while (scanRequest.isAlive());
            	  
            	  if (scanRequest.isSuccess()) {
            		  success = true;
            		  responseCode = 1;
            	  }
            	  else {
            		  success = false;
            		  responseCode = 0;
            	  }
            	  DebugLogger.logDebug("Requests", "InventoryScan.performScan: " + success);
          	  } catch (InterruptedException e) {
      	    	  DebugLogger.logDebug("Requests", "InventoryScan.performScan: InterruptedException - " + e);
      	    	  responseCode = 0;
          	  }           	  
          }
      }
  }
  return responseCode;
  }
  
  private int handleUpdateCommand(String cmd) {
  int responseCode = -1;
	String[] UpdateCommand = cmd.split(":");
	if (UpdateCommand != null && UpdateCommand.length == 2) {
		if(UpdateCommand[0].equals("-update")) {
	    String	path = RequestPaths.derivePath2(UpdateCommand[1]);
	
	    if (null != path) {
	      EsdApkProcessor.processApk(path);
	      responseCode = 1;
	    }
	  }
	} else if (UpdateCommand != null && UpdateCommand.length == 4) {
	    if (UpdateCommand[0].equals("-updateMMEP") || UpdateCommand[0].equals("-updateClient")) {
	    	
	        String previousPath = UpdateCommand[2];
	        String[] segs = previousPath.split("/");
	        
	        if (segs.length > 0 && segs[segs.length - 1].toLowerCase().contains(".apk")) {
  	              String target = segs[segs.length - 1];
  	              String p = UpdateCommand[3] + "/" + target;
  	              String path = RequestPaths.derivePath2(p);
  	              
  	              if (null != path && path.length() > 0) {
  	                if (UpdateCommand[0].equals("-updateMMEP")) {
  	                	ClientProperties.setEncryptedBoolean("AdminEnableFlag", true);
  	                	
  	                	// update the MMEP Server Support property
  	                	ClientProperties.setInt("ServerSupportMMEP", 1);

  	                    // call the ESD processor for MMEP
  	                	EsdApkProcessor.processMmepApk(path);
  	                } else if (UpdateCommand[0].equals("-updateClient")) {
  	                	MmepManager.setUpgradeFile(path);
  	                }
  	                
	            	// update MMEP XEC info
	            	ClientProperties.setEncryptedSerializable("MMEPXecInfo", SessionController.getXecData());
  	                
	            	responseCode = 1;
  	              }
  	        }
	    }
	}
	return responseCode;
  }
  
  /**
   * Parse and save the TEM configuration and start/stop the tem service.
   */
  private boolean configureTemMonitor() {
  Context context = AfariaMain.getAppContext();
  boolean processed = true;

  try {
      List<Map<String, Object>> plist = TemSettings.readPlist();
      
      if (plist != null) {
      	TemSettings.saveSettings(plist);
      } 
      if (TemSettings.isEnabled(context)) {
      	ConnectionMonitorHelper.sendMonitorAction(context, "afaria.intent.action.NEW_SETTINGS");
      	DebugLogger.logDebug("Requests", "ConfigureTemMonitor.start");
      } else {
        if (TemSettings.isPromptForEnrollment(context)) {
          ConnectionMonitorHelper.sendMonitorAction(context, "afaria.intent.action.PROMPT_FOR_ENROLLMENT");
        } else {
          ConnectionMonitorHelper.stopMonitors(context);
          DebugLogger.logDebug("Requests", "ConfigureTemMonitor.stop");
          PolicyManager.removePolicy(context, PolicyType.TEM);
        }
      }
  } catch (XmlPullParserException e) {
    DebugLogger.logDebug("Requests", "ConfigureTemMonitor: "+e.getMessage());
      processed = false;
  } catch (IOException e) {
    DebugLogger.logDebug("Requests", "ConfigureTemMonitor: "+e.getMessage());
      processed = false;
  }
  return processed;
  }
  
  private int handleSetC2DMDebugCommand(String cmd) {
  int responseCode = -1;
	String[] C2DMCommand = cmd.split(":");
  if (C2DMCommand != null && C2DMCommand.length == 2 ) {
    if (C2DMCommand[0].equals("-setC2DMDebug")) {
      boolean debugOn = C2DMCommand[1].equals("1");
      ClientProperties.setBoolean("C2DMDebug", debugOn);
      responseCode = 1;
    }
  }
  return responseCode;
  }
  
  private int handleAppsCommand(String cmd) {
  int responseCode = -1;
  boolean appsApplied = false;
  String[] appsCommand = cmd.split(":");
  
  if (appsCommand != null && appsCommand.length == 2) {
	if(appsCommand[0].equals("-apps")) {
			String path = RequestPaths.derivePath2(appsCommand[1]);
			if (null != path) {
				appsApplied = AppConfig.applyApps(AfariaMain.getAppContext(), path);
				responseCode = appsApplied ? 1 : 0;
			}
		}
  }
  return responseCode;
  }
  
  private int handlePackageCommand(String cmd) {
  int responseCode = -1;
  String[] packageCommand = cmd.split(":");
  if (packageCommand != null && packageCommand.length == 4) {
	int responsePackageCode=1;
    String requestType = packageCommand[1].trim();    
    String serverPath = packageCommand[2].trim();
    String fullClientPath = packageCommand[3].trim();
    fullClientPath = RequestPaths.derivePath2(fullClientPath);
    
    String clientDirectory = OSFile.parseDirectory(fullClientPath);
    String clientFileName = OSFile.parseFname(fullClientPath);

    // idle timer checked while the download runs
    IdleTimer idle = new IdleTimer(getSession().getSession().getChannel());

	// Start up the download thread and finish up when complete
	PackageDownloader downloadThread = new PackageDownloader(getSession(), requestType, serverPath, clientDirectory, clientFileName);
    try {
    	downloadThread.start();
    	do {
        	if (SessionController.isCancelled()) {
            	responsePackageCode = 0;
        		downloadThread.cancel();
        		break;
        	} else {
            	idle.check();
            	downloadThread.join(5000);
            	if (downloadThread.isAlive()) {
            		DebugLogger.logDebug("Requests", "PackageDownloadThread: Still looping (currentTime = " + System.currentTimeMillis() + ")");
            	} else {
            		if (downloadThread.getStatus() == 4) {
            			responsePackageCode = 1;
            		}
            		else {
            			responsePackageCode = 0;
            		}
            		break;
            	}        			
        	}
    	} while (true);
            	  
        boolean success = (responsePackageCode !=0) ? true : false;
    	// Set the return value
    	DebugLogger.logDebug("Requests", "PackageDownloadThread: " + success);
    } catch (InterruptedException e) {
      	DebugLogger.logDebug("Requests", "PackageDownloadThread: InterruptedException - " + e);
      	downloadThread.cancel();
      	responsePackageCode = 0;
    }    		
    responseCode = (responsePackageCode != 0) ? 1 : 0;
	}
  return responseCode;
  }
  
  private int handleRemediationCommand(String cmd){
  int responseCode = -1;
  String[] remediationCmd = cmd.split(":");
  if(remediationCmd != null && remediationCmd.length == 2){
	if(remediationCmd[0].equals("-remediation")){
    	String path = RequestPaths.derivePath2(remediationCmd[1]);
		if(null != path){
			if(RemediationService.parsePolicy(path)){
				responseCode = 1;
			} else
			{
				responseCode = 0;
			}
		}  
	}
  } 
  return responseCode;
  }

  private int handleEnrollmentCommand(String cmd){
  int responseCode = -1;
  String[] enrollmentCmd = cmd.split(":");
  if(enrollmentCmd != null && enrollmentCmd.length == 2){
	  if(enrollmentCmd[0].equals("-enrollment")){
		String path = RequestPaths.derivePath2(enrollmentCmd[1]);
		if(null != path){
			if(SeedData.parseClientSeedFile(path))
				responseCode = 1;
			else
				responseCode = 0;
		}  
	  }
  }
  return responseCode;
  }
  
  private int handleXeCfgMgrCommand(String cmd) throws IOException {
  boolean handled = false;

  cmd = cmd.substring((cmd.indexOf(xeCfgMgrCommand) + xeCfgMgrCommand.length()));
  cmd = cmd.trim();

  if (cmd.length() > 0) {
      DebugLogger.logDebug("Requests", "XeCfgMgr.exe  " + cmd);

      // queue up the config file
      SessionController.queueConfigFile(cmd);
      handled = true;
  }

  int ret =  ResultCodes.done;

  if (handled) {
      getSession().getSession().sendSuccess(true);
  } else {
      DebugLogger.logDebug("Requests", "XeCfgMgr.exe  w/ invalid Arguments");
      getSession().getSession().sendFailPacket( ResultCodes.reserved87, true);
  }

  return ret;
  }
  
  private int handleTemCommand(String cmd) throws IOException {
  int responseCode = 0;
  boolean handled = false;

  cmd = cmd.substring((cmd.indexOf(temCommand) + temCommand.length()));
  cmd = cmd.trim();

  if (cmd.length() > 0) {
      DebugLogger.logDebug("Requests", "Tem: " + cmd);

      responseCode = handleTemAction(cmd);
      if (responseCode >= 0) {
        handled = true;
      }
  }

  int ret =  ResultCodes.done;

  if (handled) {
      getSession().getSession().sendSuccess(true);
  } else {
      DebugLogger.logDebug("Requests", "Tem: w/ invalid Arguments");
      getSession().getSession().sendFailPacket( ResultCodes.reserved87, true);
  }

  return ret;
  }
  
  private int handleTemAction(String cmd) {
  boolean processed = false;
 
  switch(cmd.charAt(0)) {
    case 'G':
      ConnectionMonitorHelper.restartMonitors(AfariaMain.getAppContext());
      TemReporter reporter = new TemReporter();
      processed = reporter.uploadLog(cmd.contains("E01"));
      DebugLogger.logDebug("Requests", "HandleTemCommand.generate: "+processed);
      break;
    case 'M':
      processed = configureTemMonitor();
      DebugLogger.logDebug("Requests", "HandleTemCommand.monitor: "+processed);
      break;
    default:
      return -1;
  }
  return processed ? 1 : 0;
  }

  public String[] splitArguments(String arg) {
  final String	quote = "\"";
  String	pieces[] = arg.split(quote);
  int		count    = 0;
  int		maximum  = pieces.length;

  for (int i = 0; i < maximum; ++i) {
      if (0 == (i % 2)) {
    	  count += pieces[i].trim().split("  *").length;
      }
      else {
    	  ++count;
      }
  }

  String	result[] = new String[count];
  int		which    = 0;

  for (int i = 0; i < maximum; ++i) {
      if (0 == (i % 2)) {
          String more[] = pieces[i].trim().split("  *");

          for (int j = 0, limit = more.length; j < limit; ++j) {
              result[which++] = more[j];
          }
      }
      else {
          result[which++] = pieces[i];
      }
  }

  return result;
  }

  public RequestDispatcher getSession() {
  return session;
  }
}
