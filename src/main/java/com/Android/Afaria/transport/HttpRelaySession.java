/*
 * Static state shared by one HTTP relay connection: HttpTranReader sets farm id and base path,
 * relayRequest fills the cookies and the relay result, and the GET and POST builders read them
 * back. relayRequest sends a GET to basePath/farmId/Relay/sessionId, reads the reply byte by byte
 * up to the blank line ending the headers, and on a 2xx status takes either the homing cookie or
 * the session id cookie. Only a stored cookie clears relayFailed, which switches getUrlPrefix from
 * empty to basePath/farmId.
 */
package com.Android.Afaria.transport;

import com.Android.Afaria.R;
import com.Android.Afaria.core.ProductInfo;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.StringResolver;

import java.io.InputStream;
import java.io.OutputStream;

class HttpRelaySession{
	public static String farmId = "";
	public static String basePath = "";
	public static boolean needCookie = true;
	public static String homingCookie = "";
	public static String sessionCookie = "";
	/**
	 * Starts true and is set to true again at each relayRequest, so a non-2xx reply or one without
	 * cookies leaves URLs unprefixed.
	 */
	private static boolean relayFailed = true;

	public static String getUrlPrefix(){
		if(relayFailed){
			return "";
		}
		else{
			// E.g. basePath "/relay" and farmId "F1" give "/relay/F1", to which callers append
			// "/XNet/" and the session id.
			return basePath+"/"+farmId;
		}
	}

	// masks the relay cookie values so they do not end up in the log
	static String hideCookies(String text){
		String result = text;
		if(homingCookie.length()>0){
			result = result.replace(homingCookie, "***");
		}
		if(sessionCookie.length()>0){
			result = result.replace(sessionCookie, "***");
		}
		return result;
	}

	public static void relayRequest(HttpSocket httpSocket) throws TransportException{
		try{
			int bStop=0;
			String data="GET "+basePath+"/"+farmId+"/Relay/"+httpSocket.getSessionId()+" HTTP/"+"1.1\r\n";
			data+="Accept: */*\r\n";
			data+="Connection: Keep-Alive\r\n";
			data+="User-Agent: RemoteWare Client\r\n";
			data+="IAS-RS-User-Agent: AfariaMain/";
			data+=ProductInfo.versionNumber+"\r\n";
			data+="Expires: Mon, 18 May 1974 00:00:00 GMT\r\n";
			data+="Host: " + httpSocket.getRemoteHost() +"\r\n";
			data+="Pragma: no-cache\r\n";
			data+="FarmID: "+ farmId +"\r\n\r\n";

			DebugLogger.logDebug("Transport", data);

			OutputStream oHttpStream = httpSocket.getOutputStream();
			oHttpStream.write(data.getBytes());
			oHttpStream.flush();

			relayFailed = true;

			StringBuffer dataBuffer = new StringBuffer();
			while(bStop==0){
				InputStream iHttpStream = httpSocket.getInputStream();
				int c;
				int timeOutCount = 0;
				do{
					// Each single-byte read waits at most 1000 ms, and the timeout is cleared
					// right after; a read that throws leaves c at -1, so it counts as an empty
					// read.
					httpSocket.setReadTimeout(1000);

					c=-1;
					try{
						c = iHttpStream.read();
					}
					catch(Exception ex){
						// do nothing
					}

					httpSocket.setReadTimeout(0);

					// The cancel flag, set through HttpSocket.setNoDelay, is checked only after an
					// empty read.
					if((c < 0) && (httpSocket.isCancelled() == true)){
						throw new TransportCancelException();
					}

					// give up after 180 empty reads
					if((c < 0) && (++timeOutCount > 180)){
						String description=StringResolver.getString2(R.string.TCPTRAN_CONNECT_ERROR);
						DebugLogger.logError("Transport", description);

						throw new TransportException(description);
					}
				}while(c<0);

				dataBuffer.append( (char)c);

				data = new String( dataBuffer);

				// The check runs after every byte, so the loop stops at the first blank line and
				// reads no body.
				if(data.indexOf("\r\n\r\n")>0){
					String homingCookieHeader = "IAS-RS-Set-Cookie";
					String sessionIdCookieName = "ias-rs-sessionid";
					String serverCode;
					int n=data.indexOf("HTTP/"+"1.1");
					if(n>=0){
						// Skips "HTTP/1.1" plus one space; for "HTTP/1.1 200 OK" at index 0,
						// codeStart is 9, the code is "200", and 200/100 == 2 accepts it.
						int codeStart = n+("HTTP/"+"1.1").length()+1;
						serverCode=data.substring(codeStart, codeStart+3);

						int serverCodeNum = Integer.parseInt(serverCode);
						if(serverCodeNum/100==2){
							n=data.toLowerCase().indexOf(homingCookieHeader.toLowerCase());
							int ni=0;
							if(n>0){
								// n > 0 requires the header not to sit at the very start; the
								// value is everything after its colon up to the line end, so a
								// space after the colon is kept.
								ni=data.indexOf(':',n);
							}
							if(ni>0){
								n=ni+1;
								int lineEnd=data.indexOf("\r\n",n);
								homingCookie=data.substring(n, lineEnd);
								needCookie = false;
								relayFailed = false;
							}
							else{
								// The session id cookie is tried only when no homing cookie header
								// was found; its value is the text between the first two double
								// quotes after the name.
								ni=data.toLowerCase().indexOf(sessionIdCookieName);
								if(ni>0){
									ni=data.toLowerCase().indexOf("\"", ni);
									n=ni+1;
									ni=data.indexOf("\"", n);
									sessionCookie=data.substring(n, ni);
									needCookie = false;
									relayFailed = false;
								}
							}
							DebugLogger.logDebug("Transport", " Response: "+hideCookies(data));
							DebugLogger.logDebug("Transport", " RelayCookie: '" + hideCookies(homingCookie) + "'");
							DebugLogger.logDebug("Transport", " RelayCookie17: '" + hideCookies(sessionCookie) + "'");
							DebugLogger.logDebug("Transport", " NeedCookie: " + needCookie);
							DebugLogger.logDebug("Transport", " RelayFailed: " + relayFailed);
						}
					}
					bStop=1;
				}
			}
		}
		catch(TransportCancelException tce){
			throw new TransportCancelException();
		}
		catch(Exception ex){
			throw new TransportException();
		}
	}
}
