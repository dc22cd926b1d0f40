/*
 * Splits a server address into scheme, host and port, filling defaults for whatever the address
 * leaves out. parseWithDefault recognises one of four case-insensitive scheme prefixes or a bare
 * "//", and reads a port after the first colon. It then rebuilds url from the scheme prefix and
 * the remainder. The getters return the results of the last parse.
 */
package com.Android.Afaria.tools;

public class UrlParser {
    protected int scheme;
    protected String url;
    protected String host;
    /**
     * 0xFFFF means no port was given. parse() resets it at the start of each parse.
     */
    protected int port = 0xFFFF;
    
    public String getSchemeName() {
    	String schemeName = "none";
    	// Codes 0 to 3 map to names; -1 or any other value gives "none".
    	switch(scheme) {
    	case 0:
    		schemeName = "xnet";
    		break;
    	case 1:
    		schemeName = "xnets";
    		break;
    	case 2:
    		schemeName = "http";
    		break;
    	case 3:
    		schemeName = "https";
    		break;
    	}
    	return schemeName;
    }
    
    public void parse(String rawUrl) {
    	parseWithDefault(rawUrl, 0);
    }

    public void parseWithDefault(String rawUrl, int defaultScheme) {
        int startIx = 0;
        scheme = -1;
        port = 0xFFFF;
        url = "xnet://";
        // The length test runs first, so substring can't throw on input shorter than the prefix.
        if (rawUrl.length() >= "xnet://".length() && rawUrl.substring(0, "xnet://".length()).equalsIgnoreCase("xnet://")) {
            startIx = "xnet://".length();
            scheme = 0;
            url = "xnet://";
        }
        else if ((rawUrl.length() >= "xnets://".length()) && rawUrl.substring(0, "xnets://".length()).equalsIgnoreCase("xnets://")) {
            startIx = "xnets://".length();
            scheme = 1;
            url = "xnets://";
        }
        else if ((rawUrl.length() >= "http://".length()) && rawUrl.substring(0, "http://".length()).equalsIgnoreCase("http://")) {            
            startIx = "http://".length();
            scheme = 2;
            url = "http://";
        }
        else if ((rawUrl.length() >= "https://".length()) && rawUrl.substring(0, "https://".length()).equalsIgnoreCase("https://")) {            
            startIx = "https://".length();
            scheme = 3;
            url = "https://";
        } 
        else if ((rawUrl.length() >= "//".length()) && rawUrl.substring(0, "//".length()).equalsIgnoreCase("//")) {
            startIx = 2;
        }
                
        String copy = rawUrl.substring(startIx);
        
        //get port
        for (int i = 0; i < copy.length(); i++) { 
            // Uses the first colon that isn't the last character. Everything after it must be
            // digits, so "host:3007/x" fails to parse and leaves 0xFFFF.
            if (copy.charAt(i) == ':' && i < (copy.length()-1)) {
                try { port = Integer.parseInt(copy.substring(i + 1)); }
                catch(NumberFormatException nfe) { port = 0xFFFF; }
                break;
            }
        }        
        
        // host keeps any ":port" suffix; getHost strips it.
        host = copy;
        url += host;
        
        // If we couldn't determine the url scheme, fall back on the provided default.
        if(-1 == scheme)
        	scheme = defaultScheme;
        
        if (0xFFFF == port)
        {
        	if(scheme == 0)
        	{
        		port = 3007;
        	}
        	else if(1 == scheme)
        	{
        		port = 3008;
        	}
        	else if(2 == scheme)
        	{
        		port = 80;
        	}
        	else if(3 == scheme)
        	{
        		port = 443;
        	}
        }        
    }
    
    public int getPort() { return port; }
    
    public String getUrl() { return url; }
    
    public String getHost() { 
    	String returnHost = host;  
    	if(host != null) {
    		int colon = host.indexOf(":");
            // Only a colon after the first character is cut, so a host that starts with a colon is
            // returned whole.
            if( colon > 0 )
            	returnHost = returnHost.substring(0, colon);
    	}
    	return returnHost;
    }
}
