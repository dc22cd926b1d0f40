package com.Android.Afaria.tools;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A class to read and write .ini files.
 */
public class IniFile
{
	/** The name of the file the instance reads and writes */
  protected String 			fileName;
  protected String 			tempFileName;
  protected RandomAccessFile reader;
  protected RandomAccessFile writer;
  
  /**
   * Constructor
   * A class to read and write .ini files.
   */
  public IniFile(String fileName)
  {
    this.fileName = fileName;
    // The temporary copy sits beside the file, e.g. "app.ini" becomes "app.ini.initmp". Any
    // leftover copy is deleted at the start of each write.
    this.tempFileName = fileName + ".initmp";
  }

  /** Read the next line from the input file. Returns true at end of file. */
  boolean readNextLine(StringHolder theLine) 
  { 
  	theLine.setValue("");
  	boolean EndOfFile = false;
    try{
    	// A position equal to the length means end of file. The holder then stays "", so callers
    	// can trim it without a null check.
    	long pos = reader.getFilePointer();
    	long end = reader.length();
	    if( pos == end)
	      return true;
    }
    catch (IOException e)
    {
    	return EndOfFile;
    }
    try
    {
      // The line terminator is stripped here, so every line copied out gets "\r\n" appended
      // whatever ending it had.
      String line = reader.readLine();
      theLine.setValue(line);
    }
    catch (IOException e1) 
    {
    	theLine.setValue("");
    	EndOfFile = true;
    }
    catch(Exception e)
    {
      // Ignored, not treated as end of file
    }
    return EndOfFile;
  }

  
  /**
   * Delete an entry from the .INI file.
   * @param section The name of the section holding the key.
   * @param key The name of the key to be deleted.
   * @return True if the updated file replaced the old one.
   */
  public boolean deleteEntry(String section, String key)
  {
  	// The empty value is never written. With deletion set, matching lines are dropped and nothing
  	// is added.
  	return writeEntry(section, key, "", true);
  }
  
  /**
   * Writes out an entry to the INI file.  Replaces an existing entry.
   * @param sectionName
   * @param keyName
   * @param keyValue
   * @return True if the updated file replaced the old one.
   */
  public boolean writeEntry(String sectionName, String keyName, String keyValue)
  {
  	return writeEntry(sectionName, keyName, keyValue, false);
  }
  
  /**
   * Writes out an entry to the INI file.  If deleteKeyName is set, the
   * key named keyName will be deleted from the section named sectionName.
   * Otherwise the key is replaced or added, together with its section
   * if that does not exist.
   * @param sectionName
   * @param keyName
   * @param keyValue
   * @param deleteKeyName
   * @return True if the updated file replaced the old one.
   */
  public boolean writeEntry(String sectionName, String keyName, String keyValue, boolean deleteKeyName)
  {
  	String line;
  	StringHolder theLine = new StringHolder();
  	boolean EOF;
  	
  	try
  	{
  		// Delete the temp file if it exists
  		File tmpFile = new File(tempFileName);
  		if( tmpFile.exists())
  			tmpFile.delete();
       
	    // Open the .ini file and the temporary output file
  		reader = new RandomAccessFile(fileName, "rw");
  		writer = new RandomAccessFile(tempFileName, "rw");  		
  		String secName;
  		boolean foundKey = false;
  		boolean sectionEnded = false;

      // Loop through the input file copying it out to the temporary
  		// output file until we find the section, key, or EOF.  If we
      // found the section, do nothing.  The line(s) we're looking for
      // will be written out within the next loop.
      EOF = readNextLine(theLine);
      while( !EOF )
      {
      	line = theLine.getValue();
      	// Lines outside the target section are copied untrimmed, while lines inside it are written
      	// back trimmed.
      	writer.writeBytes(line + "\r\n");
        line = line.trim();
      	// Check for section name
  			if( line != null && line.length() > 0 && line.charAt(0) == '[' && line.charAt(line.length() - 1) == ']' )
  			{
  				// For "[Main]" this gives "Main". Section names match ignoring case, and only the
  				// first matching section is updated because the inner loop reads to end of file.
  				secName = line.substring(1, line.length() - 1);
  	
  		  	if( secName.equalsIgnoreCase(sectionName ))
  		  	{
  					// Loop through keys until we find the right one.
  					while( !EOF )
  					{
  						EOF = readNextLine(theLine);
  			      	line = theLine.getValue();
  			      	line = line.trim();
  		
  				    // Once the next header is seen, sectionEnded stays true. The inner loop then
  				    // copies every remaining line and the outer loop ends.
  				    if( sectionEnded ||
  				    		(line != null && line.length() > 0 && line.charAt(0) == '[' ))
  				    {
  				    	// We are past the end of the section.
  				    	// If the key is still missing, write it out before
  				    	// the line we found, then copy the rest unchanged.
   	      			if( !foundKey && !deleteKeyName )
   	      			{
   	      		    // The new key goes just before the next section's header, i.e. at the end of
   	      		    // the target section.
   	      		    String strTemp = keyName + "=" + keyValue + "\r\n";
   	      		    writer.writeBytes(strTemp);
   	      		    foundKey = true;
   	      			}
   	      			writer.writeBytes(line + "\r\n");
   	      			sectionEnded = true;
  				    }
  				    else if( line != null && line.length() > 0 && line.charAt(0) != '[' && line.indexOf('=') >= 0 )
  				    {
  				    	// The key is the text before the '=', untrimmed, so "Port = 1" has key
  				    	// "Port " and does not match "Port".
  				    	String testKeyName = line.substring(0, line.indexOf('='));
  				    	if( testKeyName.equalsIgnoreCase(keyName ))
  				    	{
	  				    	// We found the key
	  				    	if( deleteKeyName )
	  				    	{
	  				    		// We're deleting this guy, do nothing - the next iteration
	  				    		// of the loop will pick up the next line/key.
	  				    	}
	  				    	else
	  				    	{
	  				    		// Keeps the key's spelling from the file; only the value changes.
	  				    		String strTemp = testKeyName + "=" + keyValue + "\r\n";
	  				    		writer.writeBytes(strTemp);
	  				    		foundKey = true;
	  				    	}
  				    	}
  				    	else
  				    	{
  				    		// Not our key, write out the line we read.
  				    		writer.writeBytes(line + "\r\n");
  				    	}
  				    }
  				    else
  				    {
  							// A blank line, or one without '=' such as a comment, write it out.
     	      		writer.writeBytes(line + "\r\n"); 				    	
  				    }
  					} // while !EOF

  		  		// If we didn't find the key, and we're not deleting it, add
  					// the entry at the end of the section.
  		  		if( !foundKey && !deleteKeyName )
  		  		{
  		  			// Reached when the target section runs to end of file.
  		  			line = keyName + "=" + keyValue + "\r\n";
  		  		  writer.writeBytes(line);
  		  		  foundKey = true;
  		  		}
  		  		
  		  	} // if secName equal section
  		  	else
  		  	{
  		  		// Skip this section
  		  	  EOF = readNextLine(theLine);
  		      // The header was already copied, and the following lines are copied by the outer
  		      // loop.
  		      line = theLine.getValue();
  		      line = line.trim();
  		  	}
  			} // line has section start
  			else
  			{
  				// Read the next line and see what we got
	  	    EOF = readNextLine(theLine);
	      	line = theLine.getValue();
	      	line = line.trim();  	
  			}
      } // while !EOF

      // If we didn't find the key, and we're not supposed to be deleting it,
      // the section didn't exist.
      if( !foundKey && !deleteKeyName )
      {
      	// Write out the new section name.
  		  line = "[" + sectionName + "]\r\n";
  		  // The section was never seen, so a new section and key are appended at end of file.
  		  writer.writeBytes(line);
    		// Write out the new key.
  		  line = keyName + "=" + keyValue + "\r\n";
  		  writer.writeBytes(line);
      } 
  	} 
  	catch (IOException e)
  	{
  		// The copy is incomplete, so the original stays.
  		return false;
  	}
  	finally
  	{
  		try
  		{
  			writer.close();
  			reader.close();
  		}
  		catch(Exception e)
  		{
  			// Do nothing
  		} 
  	}
  	
  	// Swap out the .ini file with our temp file.
  	File srcFile = new File(fileName);
  	File dstFile =  new File(tempFileName);
  	// Reached only when the copy completed. The result reflects whether the rename succeeded.
  	srcFile.delete();
  	srcFile = new File(fileName);
  	
  	return dstFile.renameTo(srcFile);
  }
  
  
  /**
   * Returns the value of key (keyName) in section (sectionName).  If not
   * found, returns defaultValue.
   * @param sectionName
   * @param keyName
   * @param defaultValue
   * @return The value found, or defaultValue.
   */
  public String getValue(String sectionName, String keyName, String defaultValue)
  {
  	String line;
  	String rval = "";
  	boolean EOF;
    boolean done = false;
    StringHolder theLine = new StringHolder();

    // Opening with "rw" creates an empty file when none exists, so a missing file yields the
    // default.
    try
  	{
	    // Open the .ini file
	    reader = new RandomAccessFile(fileName, "rw");
  		
  		String secName;
      
      // Loop through the input file until we find the section or EOF.
      // The first section with the given name is searched for the key.
      theLine.setValue("");
      EOF = readNextLine(theLine);
      while( !EOF )
      {
      	line = theLine.getValue();
      	line = line.trim();
      	// Check for section name
  			if( line.length() > 0 && line.charAt(0) == '[' && line.charAt(line.length() - 1) == ']' )
  			{
  				secName = line.substring(1, line.length() - 1);
  	
  		  	if( secName.equalsIgnoreCase(sectionName ))
  		  	{
   					// Loop through keys until we find the right one.
  					theLine.setValue("");
  					EOF = readNextLine(theLine);
  					while( !EOF )
  					{
  						line = theLine.getValue();
  			      line = line.trim();
  		
  				    if( line != null && line.length() > 0 && line.charAt(0) == '[' )
  				    {
  				    	// We found the next section, stop searching
  				    	done = true;
  				    	// Reaching the next header ends the search, so a key in a later section of
  				    	// the same name is not found.
  				    	break;
  				    }
  				    else if( line != null && line.length() > 0 && line.charAt(0) != '[' && line.indexOf('=') >= 0 )
  				    {
  				    	// As in writeEntry, lines without '=' are passed over. The value is
  				    	// everything after the first '=', e.g. "Url=a=b" gives "a=b".
  				    	int iPos = line.indexOf('=');
  				    	String testKeyName = line.substring(0, iPos);
  				    	if( testKeyName.equalsIgnoreCase(keyName) )
  				    	{
  				    		// We found the key, parse its value and leave
  				         rval = line.substring(iPos + 1);
  				         done = true;
  				         break;
  				    	}
  				    }
  				    EOF = readNextLine(theLine);
  					} // while !EOF
  		  	} // if secName equal section
   			} // line has section start
  			
  			if( done )
  				break;

  	    EOF = readNextLine(theLine);
      } // while !EOF
  	} 
  	catch (IOException e)
  	{
  		DebugLogger.logError("MobSec", "WinIniFile.getPrivateProfileString IOException.", e );
  	}
  	finally
  	{
  		try
  		{
  			reader.close();
  		}
  		catch(Exception e)
  		{
  			// Do nothing
  		} 
  	}
  	
  	// rval still holds the literal assigned at the start when no key was found, so this identity
  	// test returns the default then.
  	if( rval == "" )
  		rval = defaultValue;
  	
  	return rval;
  }
	
  
}
