package com.Android.Afaria.tools.os;

import android.os.Environment;

import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.WildcardFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

public class OSFile extends File 
{
	private static final long serialVersionUID = 1L;
	
	public static final int OK               = 0;
	public static final int ERROR            = -1;
	public static final int FILE_NOT_FOUND   = 2;
	public static final int PATH_NOT_FOUND   = 3;
	public static final int ACCESS_DENIED    = 5;

  // Our attributes
	public static final int ARCHIVE          = 1;
	/**
	 * The attributes are separate bits meant to be combined with OR, e.g. HIDDEN | READONLY = 10.
	 */
	public static final int HIDDEN           = 2;
	public static final int SYSTEM	         = 4;
  public static final int READONLY	       = 8;
  
	public OSFile(File parent, String child) {
		super(parent, child);
	}

	public OSFile(String parent, String child) {
		super(parent, child);
	}

	public OSFile(String pathname) {
		super(pathname);
	}

	public static String checkSep( String path )
	{
		String rval;
		int len = path.length();
		// An empty path becomes the separator alone, e.g. "" gives "/", and "a/b" gives "a/b/" on
		// Unix-like systems.
		if( len == 0 || path.charAt(len - 1) != File.separatorChar )
			rval = path + File.separatorChar;
		else
			rval = path;
		
		return rval;
	}
	
  
  public static String concatPath( String path1, String path2 )
  {
    String path2PF = OSFile.formatPath(path2);
  	String path1PF = OSFile.checkSep(OSFile.formatPath(path1));
  	
  	// The test compares contents, so any "." or empty path1 matches. In that case path2 is
  	// returned without formatting.
  	if( path1.equals(".") || path1.length() == 0 )
  	{
  		// No base path - return the second path unchanged
  		return path2;
  	}

  	// Concatenate them without doubling the separator
  	if( path2PF.length() > 0 )
  	{
	  	// A leading separator on path2 is dropped so it is not doubled, e.g. "/sdcard" and
	  	// "/x.txt" give "/sdcard/x.txt".
	  	if( path2PF.charAt(0) == File.separatorChar )
	  		path1PF += path2PF.substring(1);
	  	else
	  		path1PF += path2PF;
  	}
  	
  	return path1PF;
  }


  /**
   * Copy the source file to the destination file.  If overwrite is true
   * and the dest file exists, nothing is copied and false is returned.
   * @param srcFile
   * @param destFile
   * @param overwrite
   * @return True if the file was copied.
   * @throws IOException
   */
	public static final boolean copyFile(String srcFile, String destFile, boolean overwrite) throws IOException
	{
		if( overwrite && (new File(destFile).exists()) )
			return false;

		// Copy the file
		FileInputStream inStream = new FileInputStream(srcFile);
		try
		{
			FileOutputStream outStream = new FileOutputStream(destFile);
			try
			{
				int bufSize = 16384;
				int toRead;
				byte[] buffer = new byte[bufSize];
				// For a FileInputStream, available() is the number of bytes left, so a 40000-byte file is
				// copied in passes of 16384, 16384 and 7232 bytes.
				while( (toRead = inStream.available()) > 0)
				{
					toRead = (toRead < bufSize ? toRead : bufSize);
					inStream.read(buffer, 0, toRead);
					outStream.write(buffer, 0, toRead);
				}
			}
			finally
			{
				outStream.close();
			}
		}
		finally
		{
			inStream.close();
		}
		
		return true;
	}
	
	
  public static boolean createDirectory( String path )
  {
    // Only the directory part is created, e.g. "a/b/f.txt" creates "a/b", and a path ending in a
    // separator is created whole. mkdirs returns false if the directory already exists.
    String myPath = parseDirectory( path );

    File dir = new File(myPath);
    return dir.mkdirs();
  }
  
  
  public static void deleteDirectory(File path) 
  {
    if( path.exists() ) 
    {
      if( path.isDirectory() )
      {
        File[] dirFiles = path.listFiles();
        for(int i=0; i<dirFiles.length; i++) 
          deleteDirectory(dirFiles[i]);
      }
      // Children are removed first because a directory must be empty before delete succeeds.
      path.delete();
    }
  }
 
  
  /** 
   * Delete all directories under the directory represented by 'path'
   */
  public static boolean deleteDirsUnder(String path)
  { 
  	File dir = new File(path);
  	if( dir.isDirectory() )
  	{
  		String[] files = dir.list();
  		// For each file in the list ...
  		for( int i = 0; i < files.length; i++ ) 
  		{
  			File file = new File(path + File.separatorChar + files[i]);
  			// If 'file' is a directory, recursively delete its dirs
  			if( file.isDirectory() )
  			{
  				// Only subdirectories are removed. Any regular file left in a directory makes its
  				// delete fail, so false is returned.
  				if( !deleteDirsUnder(concatPath(path, files[i])))
  					// Stop at the first subdirectory that could not be deleted
  					break;
  			}
  		}

  		// Delete this directory
  		if( !dir.delete())
  			return false;
  	}
  	else
  		// Give up if asked to delete something that isn't a dir
  		return false;
  	
  	return true;
  }
  
  
	/** Sees if the file pattern has any 'wild' characters in it.*/
  public static boolean isWild(String filePattern)
  {
    // Only '*' makes a pattern wild; a name with '?' is treated as a literal file name.
    int starpos = filePattern.indexOf("*");
    // Look to see if we have any wildcards in the way
    if( starpos >= 0 )
  	    return true;

  	return false;
  }

  
  /**
   * Finds the files in the current directory that match the 
   * pattern given by path.
   */
  public static String[] findFilesInCurrentDir(String path, boolean ignoreHidden)
  {
    String dir = OSFile.parseDirectory( path );
    String fileName = OSFile.parseFname( path );
  	return findFilesInCurrentDir(dir, fileName, ignoreHidden);
  }
  
  
  public static String[] findFilesInCurrentDir(String path, String filePattern, boolean ignoreHidden)
  {
  	String[] files;

  	// Ensure we have a trailing separator
  	File pathDir = new File(formatPath(checkSep(path)));

  	// Check to see if the pattern was wild
    if( isWild(filePattern) )
    {
        // We use the file list filter
        FilenameFilter filter = new WildcardFilter(filePattern);
        files = pathDir.list(filter);
        if( files == null )
        	files = new String[0];
    }
    else
    {
    	// Get ourselves in the same format
    	String[] tmpFiles = new String[1];
    	// A non-wild pattern is returned as the single match without checking that such a file
    	// exists.
    	tmpFiles[0] = new String(filePattern);
    	files = tmpFiles;
    }

    String file;
		Vector<String> fileVector = new Vector<String>();
  	// For each file in the list ...
		int len = files.length;
  	for( int i = 0; i < len; i++ ) 
  	{
  		file = files[i];

  		boolean isHidden = false;
  		if( ignoreHidden )
  		{
  			// On Unix-like systems isHidden looks only for a leading dot, so the bare name is
  			// enough.
  			File f = new File(file);
  			isHidden = f.isHidden();
  		}
  		if( !ignoreHidden || !isHidden )
  			fileVector.addElement(concatPath( path, file)); // Prepend the path
   	}

  	// Put the resulting vector into an array for the caller
  	files = new String[fileVector.size()];
    fileVector.copyInto(files);
    
    return files;
  }
  
  
  /** Returns a string array with the files that match the pattern
   *  under the root path.
   *  The trailing path separators are taken care of automatically
   */
  public static String[] findFilesUnder(String fileName, boolean ignoreHidden)
  {
    return findFilesUnder(parseDirectory(fileName), parseFname(fileName), ignoreHidden );
  }
  
  
  
  /** Returns a string array with the files that match the pattern
   *  under the root path.
   *  The trailing path separators are taken care of automatically
   */
  public static String[] findFilesUnder(String rootPath, String fileName, boolean ignoreHidden)
  {
    //fileName is the file with the wildcard
    String[] listDir;
    Vector<String> constFile = new Vector<String>();
    String[] rVal;
    String[] listFile;
    int len;
    int i;
    String currentDir;
    // The list includes rootPath itself, so files directly in the root are matched too.
    listDir = OSFile.getDirsUnder(rootPath);
    if( listDir == null )
      listDir = new String[0];
    len = listDir.length;

    // For each directory (including the root) we find the files that
    // match the pattern given by fileName (and prepend the dir name).
    for (i = 0; i < len; i++)
    {
      currentDir = listDir[i];
      listFile = OSFile.findFilesInCurrentDir(currentDir, fileName, ignoreHidden);
      int len2 = listFile.length;
      for (int k = 0;  k < len2; k++)
      {
      	String file = listFile[k];

  			boolean isHidden = false;
      	// Entries were already filtered per directory; this repeats the check on the full path.
      	if( ignoreHidden )
      	{
      		File f = new File(file);
      		isHidden = f.isHidden();
      	}

      	if( !ignoreHidden || !isHidden )
      		constFile.addElement(listFile[k]);
      }
    }

  	// Put the resulting vector into an array for the caller
  	len = constFile.size();
    rVal = new String[len];
    constFile.copyInto(rVal);

    return rVal;
  }
  
  
  /** Returns a string with '\\' replaced with whatever OS
   *  separatorChar File.separatorChar uses, eg "/" for UNIX.
   */
public static String formatPath(String path)
  {
    String rval;

    // On Windows, replace / with separator char
    if( '\\' == File.separatorChar )
    {
      // On Windows only '/' is converted, and any drive prefix is kept.
      char otherSepChar = '/';
      rval = path.replace(otherSepChar, File.separatorChar);
    }
    else
    {
      // On non-windows OS's we don't check for drive letter, we just
      // ignore it.
      String temp = path;

      // A drive prefix is dropped only when something follows it, e.g. "C:\data\a.ini" gives
      // "/data/a.ini" while "C:" stays as is.
      if( temp.length() > 2 && (temp.charAt(1) == ':') )
        temp = temp.substring(2);

      // Now replace \ with File.separatorChar
      char target = '\\';
      rval = temp.replace(target, File.separatorChar);
    }

    return rval;
  }
  
  
  /**
   * 
   * @param baseDir
   * @param path Must start with the baseDir in order for the prefix to be returned
   * @return The part of path following baseDir, or "".
   */
  public static String getDirectoryPrefix( String baseDir, String path )
  {
  	// Equal paths give "" ignoring case, but the prefix test is case-sensitive, e.g. "/sdcard" and
  	// "/sdcard/logs" give "/logs".
  	if( baseDir.equalsIgnoreCase(path) )
  		return "";
  	if( path.startsWith(baseDir) )
  		return path.substring(baseDir.length());
 	
  	return "";
  }


  /** Returns a string array with the names of all directories under the
   *  path given, including itself. 
   */
  public static String[] getDirsUnder( String dir )
  {
  	String[] rval;
  	Vector<String> dirVector = new Vector<String>();
  	// Returns null, not an empty array, when dir is not a directory, so callers must handle null.
  	File path = new File(dir);

  	// Told to look at a non-existent dir
  	if( !path.isDirectory() )
  		return null;
  	
  	// Get a listing of all the files under here
  	dirVector.addElement(dir);
  	// The root is listed first and each subtree follows its parent depth-first, e.g. r, r/a, r/a/b
  	// when a holds b.
  	String[] files = path.list();
  	if( files == null )
  		files = new String[0];

  	// For each file in the list ...
  	for( int i = 0; i < files.length; i++ ) 
  	{
   		File file = new File(dir + File.separatorChar + files[i]);

  		// Add its subdirectories as well to our list
  		if( file.isDirectory() )
  		{
  			String[] dirList = getDirsUnder(concatPath(dir, files[i]));
        int j = 0;
  			while( dirList != null && j < dirList.length )
        {
            dirVector.addElement(dirList[j]);
            j++;
        }
  		}
    }
  	rval = new String[dirVector.size()];

  	dirVector.copyInto(rval);
  	return rval;
  }
  
  
  /**
   * Gets the size and time stats for the file or folder given.
   */
  public static int getFileStats(String path, FileStats stats)
  {
  	File file = new File(path);
  	if( file.exists() )
  	{
  		// The length is truncated to int, so sizes above 2147483647 bytes do not fit.
  		stats.setSize((int)file.length());
  		long lasttime = file.lastModified();
  		stats.setTime(new Date(lasttime));
  		return OK;
  	}
  	else
  		return OSFile.FILE_NOT_FOUND;
  }
  
  
  public static int getFileStatsForDir(String path, /*out*/FileStats stats)
  {
  	String[] filelist = OSFile.findFilesInCurrentDir( path, true );

  	if( filelist.length > 0 )
    {
  		int sizesum = 0;
     	// For each file in the list ...
  		for( int i = 0; i < filelist.length; i++ ) 
  		{
  			File file = new File(filelist[i]);
				// The sum is an int, so totals above 2147483647 bytes overflow.
				sizesum += (int)file.length();
	    }
  		stats.setSize(sizesum);
  		//count
  		int len = filelist.length;
  		stats.setCount(len);
  	}
  	else
  	{
  		return OSFile.FILE_NOT_FOUND;
  	}
  	
  	return OSFile.OK;
  }


  public static boolean isHidden(String path)
  {
  	boolean result = false;
  	
  	File f = new File(path);
  	result = f.isHidden();
  	
  	return result;
  }
  
  
  /** Changes the 'Last Modified' time of the path given to the 
   *  time given.
   */
  public static boolean setLastModified(String path, long lastModTime )
  {
    File file = new File(path);
    return file.setLastModified(lastModTime);
    
  }
  
  
  /** Set the file given to be read-only.
   * @param fname The name of the file to be set read-only
   */
  public static boolean setReadOnly(String fname)
  {
    File f = new File(fname);
    
    return f.setReadOnly();
    
  }
  
  
  /** Set file attributes for the file given.  Currently this is a no-op. 
   */
  public static void setAttribute(String fname, int attributes)
  {
  }
  
  
  /** Set the time the file given was last modified to the value given.
   *  Class File has no method for setting creation time, only last modified
   *  time.  
   */
  public static void setTime(String fname, long lastModified)
  {
    File f = new File(fname);
    
    f.setLastModified(lastModified);
  }
  
  
  /** Returns the directory part of the filename given, or the current
   *  directory if the name has no directory part.
   */
  public static String parseDirectory( String fname )
  {
  	String path;
  	int lastSep;

  	String fnamePF = formatPath(fname);
  	path = fname;
  	 
    // fname must be non-empty. A name already ending in a separator is returned unchanged, e.g.
    // "logs/" stays "logs/", while "a/b/c.txt" gives "a/b".
    if( fname.charAt(fname.length() - 1) != File.separatorChar )
    {
      // If the last separator is at the end, return the given string,
      // otherwise truncate it at the last separator.

      lastSep = fnamePF.lastIndexOf(File.separatorChar);
      if( lastSep < 0 )
      {
        // No directory info - we use the CWD
      	try
      	{
      		// With no separator the canonical working directory is returned, e.g. "c.txt" gives
      		// the absolute current directory.
      		File d = new File(".");
      		path = d.getCanonicalPath();
      	}
      	catch(Exception e)
      	{
      		// Keep the name given
      	}
      }
      else
      {
         // Truncate at the last separator (before the file name)
      	path = fname.substring(0, lastSep + fname.length() - fnamePF.length() );
      }
    }

    return path;
  }
  

  /** Return the filename only - with no path info.
   *  Will return the entire string if no path info was given.
   * @param tempStr The path from which we will parse out the file name.
   * @return String The file name without its directory.
   */
  public static String parseFname(String tempStr)
  {
    File f = new File(tempStr);
    return f.getName();
  }
  
  
  /** Returns the name of the external storage dir, or "" if not found.
   * @return String The path to the sdcard.
   */
  public static String sdcardDirectoryPath()
  {
    String state = Environment.getExternalStorageState();
    String retPath = "";
    if( !Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) )
    	return retPath;

    File f = Environment.getExternalStorageDirectory();
    if( f != null )
    {
    	String absPath = f.getAbsolutePath();
 
    	if( absPath != null && absPath.length() > 0 )
    	{
    		// We have a good path
    		retPath = absPath;
    	}
  	}

    return retPath;
  }
  
  
  /** Returns a string with separatorChar replaced with '\\'.
   *  Our parse routines use the OS separator char.
   */
  public static String unformatPath(String path)
  {
    String rval;

    // On Windows, leave the path as it is
    if( '\\' == File.separatorChar )
    {
      rval = path;
    }
    else
    {
      // Reverses formatPath on Unix-like systems, but a removed drive prefix is not restored.
      rval = path.replace(File.separatorChar, '\\');
    }
    return rval;
  }
  
  
  /** Checks that the path given is valid, i.e. that we have
   *  write access to its directory.
   */
  public static boolean validDirectoryPath( String path )
  {
  	boolean rval = false;
  	
  	// First check if we've got something to check
  	if( path == null || path.length() <= 0 )
  	{
      return rval;
  	}
  	
  	String tmpPath = parseDirectory(path);
  	if( tmpPath == null || tmpPath.length() <= 0 )
  	{
      return rval;
  	}
  	
  	File testFile;
  	try 
  	{
  		// Check write access to the directory
  		testFile = new File(tmpPath);
  		// Tests write access on the directory itself; no test file is created.
  		rval = testFile.canWrite();
    	DebugLogger.logDebug("MobSec", "WriteAccess(" + tmpPath + "): " + rval );
  	} 
		catch (Exception e) 
		{
  		DebugLogger.logError("MobSec", "ValidDirectoryPath:", e);
		}

  	

  	return rval;
  }
  
  // Non-static jobs ...
  
  public void setTime(long lastModified)
  {
  	setTime(getAbsolutePath(), lastModified);
  }
  
  
  public void setAttribute(int attributes) 
  {
  	// Does nothing, because the static setAttribute is empty.
  	setAttribute(getAbsolutePath(), attributes);
  }

}
