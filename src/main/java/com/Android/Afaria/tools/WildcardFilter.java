/*
 * Filters file names against a pattern with '*' wildcards, testing the part before the last dot
 * and the part after it separately. The constructor splits the pattern once into namePattern and
 * extPattern. It reduces each to a literal prefix plus a mode chosen from the number and position
 * of its asterisks. accept splits each candidate the same way, stores per-call positions in
 * instance fields and picks a case-sensitive regionMatches test for each mode pair. Because those
 * positions are fields, accept calls on one instance overwrite each other's values.
 */
package com.Android.Afaria.tools;

import java.io.File;
import java.io.FilenameFilter;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A class to implement wildcard pattern matching. The asterisk (*) is the
 * supported wildcard.
 */
public class WildcardFilter implements FilenameFilter {
    
    /**
     * Index of the first extPrefix occurrence in the current extComponent, set on each accept call
     * and used by the extension "contains" test.
     */
    private int extIndex;
    /**
     * Index of the first namePrefix occurrence in the current nameComponent, used by the name
     * "contains" test.
     */
    private int nameIndex;
    /**
     * extComponent length minus extPrefixLength, which is where a suffix match must start; for
     * example, extension "tar" with prefix "ar" gives 1.
     */
    private int extOffset;
    /**
     * nameComponent length minus namePrefixLength, which is where the name must hold namePrefix
     * for a suffix match.
     */
    private int nameOffset;
    
    /**
     * The pattern text before its last '.'-separated token, taken after any leading '.' is
     * removed.
     */
    private String namePattern;
    private String extPattern;
    /**
     * The literal the name is compared with: the whole pattern when it has no '*', the text beside
     * a single '*', or the text between the first two. An empty value places no test on the name.
     */
    private String namePrefix;
    private String extPrefix;
    private int namePrefixLength;
    private int extPrefixLength;
    /**
     * Holds one of the mode constants; an int field defaults to 0, which is modeNone, if the
     * constructor's catch leaves it unassigned.
     */
    private int nameMode;
    private int extMode;
    
    /**
     * modeNone means there is no literal to compare. modeSingle is a prefix test at position 0,
     * used for no '*' or one trailing '*'. modeDouble is a "contains" test for two asterisks, and
     * modeLeading is a suffix test for one leading '*'.
     */
    private final int modeNone = 0;
    private final int modeSingle = 1;
    private final int modeDouble = 2;
    private final int modeLeading=3;
    
    /**
     * When true, accept returns true for any directory before the pattern is consulted.
     */
    private final boolean acceptDirectories;
    
    /**
     * Public constructor that defaults to rejecting directories.
     *  
     */
    public WildcardFilter(String pattern) {
        
        this(pattern, false);
        
    }
    
    /**
     * Public constructor.
     * @param acceptDirectories <code>true</code> if the filter accepts directories;
     * <code>false</code> otherwise.
     */
    public WildcardFilter(String pattern, boolean acceptDirectories) {
        
		this.acceptDirectories = acceptDirectories;

        /* First, strip a leading '.' from the pattern. */
        
        if (pattern.length() > 0) {
            
            // With the leading '.' stripped, ".txt" becomes the single token "txt", which is then
            // treated as namePattern with an empty extPattern.
            if (pattern.charAt(0) == '.')
                pattern = pattern.substring(1);
            
        }
        
        // StringTokenizer drops empty tokens, so "a..b" splits into "a" and "b" and the doubled
        // dot is lost.
        StringTokenizer tokenizer = new StringTokenizer(pattern, ".");
        int tokenCount = tokenizer.countTokens();
        
        Vector<String> tokens = new Vector<String>();
        for (int i=0; i<tokenCount; i++) {
            
            try {
                tokens.addElement(tokenizer.nextToken());
            }
            catch (NoSuchElementException e) {
            }
            
        }
        
        // Two tokens give name and extension directly, e.g. "*.txt" gives "*" and "txt". One token
        // gives an empty extension, and no tokens keep the stripped pattern whole as namePattern.
        if (!tokens.isEmpty()) {
            
            if (tokens.size() > 1) {
                
                if (tokens.size() > 2) {
                    
                 /* A pattern such as "file.abc.xyz" is split into name = "file.abc" and
                    extension = "xyz".
                 */
                    
                    try {
                        extPattern = tokens.lastElement();
                    }
                    catch (NoSuchElementException e) {
                        
                        extPattern = "";
                        
                    }
                    
                    String tmp = "";
                    // Rejoins every token except the last with '.', leaving a trailing dot that
                    // the substring below drops.
                    for (int i=0; i<tokens.size()-1; i++)
                        tmp += tokens.elementAt(i) + ".";
                    
                    try {
                        namePattern = tmp.substring(0, tmp.length() - 1);
                    }
                    catch (StringIndexOutOfBoundsException e) {
                        
                        namePattern = "";
                        
                    }
                    
                }
                else {
                    
                    namePattern = tokens.elementAt(0);
                    extPattern = tokens.elementAt(1);
                    
                }
                
            }
            else {
                
                extPattern = "";
                namePattern = tokens.elementAt(0);
                
            }
            
        }
        else {
            
            namePattern = pattern;
            extPattern = "";
            
        }
        
        ///////////////////////////////////////////////////////////////////////
        //
        // NAME PATTERN
        //
        ///////////////////////////////////////////////////////////////////////
        
     // first asterisk...
        
        int firstAsterisk = namePattern.indexOf("*");
        // Every asterisk count above two is handled alike.
        int secondAsterisk = firstAsterisk + 1;
        // asteriskCount ends as 0, 1 or the total number of asterisks. When there are two or more,
        // secondAsterisk holds the second one's index for the substring in case 2.
        int asteriskCount = 0;
        
        // second asterisk...
        
        if (firstAsterisk != -1) {
            
            secondAsterisk = namePattern.indexOf("*", secondAsterisk);
            
            if (secondAsterisk != -1) {
                
                if (secondAsterisk + 1 < namePattern.length()) {
                    
                    asteriskCount = 2;
                    
                    // Each find bumps the count and the loop increment steps past it, so "a*b*c*d"
                    // counts 3 and falls to the default case.
                    for (int i=secondAsterisk + 1; i<namePattern.length(); i++) {
                        
                        i = namePattern.indexOf("*", i);
                        if (i == -1)
                            break;
                        else
                            asteriskCount++;
                        
                    }
                    
                }
                else {
                    
                    asteriskCount = 2;
                }
                
            }
            else {
                asteriskCount = 1;
                secondAsterisk = secondAsterisk - 1;
            }
            
        }
        else {
            secondAsterisk = 0;
            asteriskCount = 0;
        }
        
        try {
            
            StringTokenizer st1;
            
            // "report" gives prefix "report" with modeSingle, "rep*" gives "rep" with modeSingle,
            // and "*ort" gives "ort" with modeLeading. "r*t" gives "" with modeNone, "*ep*" gives
            // "ep" with modeDouble, "r*po*t" gives "po" with modeDouble, and three or more
            // asterisks give "" with modeNone.
            switch(asteriskCount) {
                case 0: // 0 asterisks...
                    
                    namePrefix = namePattern;
                    nameMode = modeSingle;
                    break;
                
                
                case 1: // 1 asterisk...
                    
                    if (namePattern.equals("*")) {
                        namePrefix = "";
                        nameMode = modeNone;
                    }
                    else if (namePattern.endsWith("*")) {
                        
                        st1 =  new StringTokenizer(namePattern, "*");
                        namePrefix = st1.nextToken(); // strip the asterisk
                        nameMode = modeSingle;
                    }
                    else if(namePattern.startsWith("*")){
                        st1 =  new StringTokenizer(namePattern, "*");
                        namePrefix = st1.nextToken(); // strip the asterisk
                        nameMode = modeLeading;
                    }
                    else {
                        // A single inner '*', as in "r*t", leaves no literal, so the name part
                        // accepts any name.
                        namePrefix = "";
                        nameMode = modeNone;
                        
                    }
                     
                    break;
                
                
                case 2: // 2 asterisks...
                    
                    // A pattern opening with "**" accepts any name. Otherwise the prefix is the
                    // text between the first two asterisks, and literals before the first or after
                    // the second are not compared.
                    if (namePattern.regionMatches(0, "**", 0, 2)) {
                        namePrefix = "";
                        nameMode = modeNone;
                    }
                    else if(namePattern.startsWith("*") && namePattern.endsWith("*")){
                        st1 =  new StringTokenizer(namePattern, "*");
                        namePrefix = st1.nextToken(); // strip the asterisk
                        nameMode = modeDouble;
                    }
                    else if(namePattern.startsWith("*") && namePattern.endsWith("*")){
                        namePrefix = "";
                        nameMode = modeNone;
                    }
                    else{
                        namePrefix = namePattern.substring(firstAsterisk+1, secondAsterisk); // strip the asterisks
                        nameMode = modeDouble;
                        
                    }
                    break;
                
                
                default:

                    namePrefix = "";
                    nameMode = modeNone;
                    
            }
            
            // namePrefixLength is the number of characters regionMatches compares in accept.
            namePrefixLength = namePrefix.length();
            
        }
        catch (NoSuchElementException e) {
            
            // On a tokenizer failure the prefix is emptied, and nameMode keeps whatever value it
            // already holds.
            namePrefix = "";
            namePrefixLength = 0;
            
        }
        
        ///////////////////////////////////////////////////////////////////////
        //
        // EXTENSION PATTERN
        //
        ///////////////////////////////////////////////////////////////////////
        
        // first asterisk...
        
        firstAsterisk = extPattern.indexOf("*");
        // The extension goes through the same counting and mode choice as the name, so "t*" gives
        // extPrefix "t" with modeSingle and "*" gives an empty extPrefix.
        secondAsterisk = firstAsterisk + 1;
        asteriskCount = 0;
        
        // second asterisk...
        
        if (firstAsterisk != -1) {
            
            secondAsterisk = extPattern.indexOf("*", secondAsterisk);
            
            if (secondAsterisk != -1) {
                
                if (secondAsterisk + 1 < extPattern.length()) {
                    
                    asteriskCount = 2;
                    
                    for (int i=secondAsterisk + 1; i<extPattern.length(); i++) {
                        
                        i = extPattern.indexOf("*", i);
                        if (i == -1)
                            break;
                        else
                            asteriskCount++;
                        
                    }
                    
                }
                else {
                    
                    asteriskCount = 2;
                }
                
            }
            else {
                asteriskCount = 1;
                secondAsterisk = secondAsterisk - 1;
            }
            
        }
        else {
            secondAsterisk = 0;
            asteriskCount = 0;
        }
        
        
        try {
            
            StringTokenizer st2;
            
            switch(asteriskCount) {
                
                case 0: // 0 asterisks...
                    
                    extPrefix = extPattern;
                    extMode = modeSingle;
                    break;
                
                
                case 1: // 1 asterisk...
                    
                    if (extPattern.equals("*")) {
                        extMode = modeNone;
                        extPrefix ="";
                    }
                    else if (extPattern.endsWith("*")) {

                        st2 =  new StringTokenizer(extPattern, "*");
                        extPrefix = st2.nextToken(); // strip the asterisk
                        extMode = modeSingle;
                    }
                    else if(extPattern.startsWith("*")){
                        st2 =  new StringTokenizer(extPattern, "*");
                        extPrefix = st2.nextToken(); // strip the asterisk
                        extMode = modeLeading;
                    }
                    else {
                        extMode = modeNone;
                        extPrefix = "";
                    }
                    break;
                
                
                case 2: // 2 asterisks...
                    
                    if (extPattern.regionMatches(0, "**", 0, 2)) {
                        extPrefix = "";
                        extMode = modeNone;
                    }
                    else if(extPattern.startsWith("*") && extPattern.endsWith("*")) {
                        st2 =  new StringTokenizer(extPattern, "*");
                        extPrefix = st2.nextToken(); // strip the asterisk
                        extMode = modeDouble;
                    }
                    else if(extPattern.startsWith("*") && extPattern.endsWith("*")) {
                        extMode = modeNone;
                        extPrefix = "";
                    }
                    else{
                        // As for the name, the extension prefix is the text between its first two
                        // asterisks.
                        extPrefix = extPattern.substring(firstAsterisk+1, secondAsterisk); // strip the asterisks
                        extMode = modeDouble;
                        
                    }
                    break;
                
                
                default:
                    
                    extPrefix = "";
                    extMode = modeNone;
                    
            }
            
            extPrefixLength = extPrefix.length();
            
        }
        catch (NoSuchElementException e) {
            
            extPrefix = "";
            extPrefixLength = 0;
            
        }
        
    }
    
    /*
     * A question mark is not treated as a single-character wildcard by this
     * method.
     */
    boolean matchesPattern(String fileName, String pattern) {
        
        boolean match;
        
        // Only a pattern without '*' is checked, by exact case-sensitive equality. A pattern with
        // '*' returns true and leaves the wildcard part to the regionMatches tests in accept.
        if (pattern.indexOf('*') == -1) {
            
            match = fileName.compareTo(pattern) == 0;
            
        }
        else {
            match = true;
        }
        
        return match;
        
    }
    
    /**
     * Checks file/directory names against the wildcard pattern supplied in the
     * constructor. This method overrides FilenameFilter.accept().
     * @param path The directory in which the file or directory was found.
     * @param filename A string specifying the name of a file or directory to be checked.
     * @return True if <tt>filename</tt> agrees with the pattern (maybe with a
     *         prefix of '.' in the case of "Unix hidden files or
     *         directories"); false otherwise.
     */
    
    @Override
    public boolean accept(File path, String filename) {
        
        // hidden records a leading '.' that is removed before the split and added back to
        // nameComponent afterwards.
        boolean hidden = false;
        boolean match = false;
        final String originalName = filename;
        
        int length = filename.length();
        if (length > 0) {
            if (filename.charAt(0) == '.') {
                hidden = true;
                filename = filename.substring(1);
            }
        }
        
        // The candidate is split exactly as the constructor split the pattern: on the last
        // non-empty '.'-separated token, with empty tokens dropped.
        StringTokenizer tokenizer = new StringTokenizer(filename, ".");
        int tokenCount = tokenizer.countTokens();
        
        Vector<String> tokens = new Vector<String>();
        for (int i=0; i<tokenCount; i++) {
            
            try {
                tokens.addElement(tokenizer.nextToken());
            }
            catch (NoSuchElementException e) {
            }
            
        }
        
        String nameComponent;
        String extComponent;
        
        if (!tokens.isEmpty()) {
            
            if (tokens.size() > 1) {
                
                if (tokens.size() > 2) {
                    
                    /* A name such as "file.abc.xyz" is split into name = "file.abc" and
                       extension = "xyz".
                    */
                    extComponent = tokens.lastElement();
                    
                    
                    String tmp = "";
                    for (int i=0; i<tokens.size()-1; i++)
                        tmp += tokens.elementAt(i) + ".";
                    
                    try {
                        nameComponent = tmp.substring(0, tmp.length() - 1);
                    }
                    catch (StringIndexOutOfBoundsException e) {
                        
                        nameComponent = "";
                        
                    }
                    
                }
                else {
                    
                    nameComponent = tokens.elementAt(0);
                    extComponent = tokens.elementAt(1);
                    
                }
                
            }
            else {
                nameComponent = tokens.elementAt(0);
                extComponent = "";
            }
            
        }
        else {
            
            // With no tokens, as for a name made only of dots, the original name including its
            // dots becomes nameComponent.
            nameComponent = originalName;
            extComponent = "";
            
        }
        
        // Adding the dot back means ".bashrc" is compared as nameComponent ".bashrc" with an empty
        // extension.
        if (hidden)
            nameComponent = "." + nameComponent;
        
        // Pre-compute the offsets of different patterns matches...
        
        if (nameComponent.equals(""))
            nameOffset = 0;
        else
            nameOffset = nameComponent.length() - namePrefixLength;
        
        // A component shorter than its prefix gives a negative offset, and regionMatches returns
        // false for that. For example, "archive.tar" against extension pattern "*ar" gives
        // extOffset 3 - 2 = 1, where "ar" matches.
        if (extComponent.equals(""))
            extOffset = 0;
        else
            extOffset = extComponent.length() - extPrefixLength;
        
        // Name....
        
        if (nameComponent.equals(""))
            nameIndex = 0;
        else {	
			// When namePrefix is absent, nameIndex is set to the name's length so a later
			// regionMatches there fails for any non-empty prefix; an empty name gives 0.
			nameIndex = nameComponent.indexOf(namePrefix);
			if (nameIndex == -1)
				nameIndex = nameComponent.indexOf(namePrefix);
                if (nameIndex == -1)
                    nameIndex = nameComponent.length();
		}

        if (extComponent.equals(""))
            extIndex = 0;
        else {
			// Same lookup for extPrefix, falling back to the extension's length when absent.
			extIndex = extComponent.indexOf(extPrefix);
			if (extIndex == -1)
				extIndex = extComponent.indexOf(extPrefix);
                if (extIndex == -1)
                    extIndex = extComponent.length();
		}

		// The directory check uses the parent path and the unmodified name, and it runs before any
		// pattern test, so with acceptDirectories set every directory passes.
		if (acceptDirectories) {
			File file = new File(path, originalName);
			if (file.isDirectory()) {
				return true;
			}
		}

		// We have four possible combinations here...

		// namePrefix is empty; extPrefix is empty

		if (namePrefix.equals("") && extPrefix.equals(""))
			return true;

		// namePrefix is empty; extPrefix is not empty

		else if (namePrefix.equals("") && !extPrefix.equals("")) {

			// Only the extension is tested here. "*.txt" needs the extension to be exactly "txt",
			// "*.t*" needs it to start with "t", "*.*x*" needs it to contain "x", and "*.*xt"
			// needs it to end with "xt".
			switch (extMode) {
				
			case modeSingle:

				// Without a '*' in extPattern the whole extension must equal it, so "*.txt"
				// rejects "notes.txt2" even though the prefix test passes.
				if ((extComponent.regionMatches(false, 0, extPrefix, 0, extPrefixLength))
						&& (matchesPattern(extComponent, extPattern)))
					match = true;
				break;

			case modeDouble:

				if ((extComponent.regionMatches(false, extIndex, extPrefix, 0,
						extPrefixLength)))
					match = true;
				break;

			case modeLeading:

				if ((extComponent.regionMatches(false, extOffset, extPrefix, 0,
						extPrefixLength)))
					match = true;
				break;

			default:

				if (extComponent.startsWith(extPrefix))
					match = true;
				break;

			}

		}

		// namePrefix is not empty; extPrefix is empty

		else if (!namePrefix.equals("") && extPrefix.equals("")) {

			// A pattern without an extension ignores the candidate's extension: pattern "readme"
			// accepts both "readme" and "readme.md", because extPrefix is empty.
			switch (nameMode) {
				
			case modeSingle:

				// With no '*' in namePattern the name must equal it exactly, while "rep*" needs
				// only the prefix at position 0.
				if (nameComponent.regionMatches(false, 0, namePrefix, 0,
						namePrefixLength)) {
					if (matchesPattern(nameComponent, namePattern))
						match = true;
				}
				break;

			case modeDouble:

				// The name must contain namePrefix, which is tested at its first occurrence;
				// modeLeading below needs namePrefix at the end instead.
				if ((nameComponent.regionMatches(false, nameIndex, namePrefix,
						0, namePrefixLength))) {
					match = true;
				}

				break;

			case modeLeading:

				if (nameComponent.regionMatches(false, nameOffset, namePrefix,
						0, namePrefixLength))
					match = true;
				break;

			default:

				if (nameComponent.startsWith(namePrefix))
					match = true;
				break;

			}

		}

		// namePrefix is not empty; extPrefix is not empty

		else if (!namePrefix.equals("") && !extPrefix.equals("")) {

			// Both parts are constrained, so the name test chosen by nameMode and the extension
			// test chosen by extMode must both pass.
			switch (nameMode) {

			case modeSingle:

				switch (extMode) {
					
				case modeSingle:

                        // Both components must start with their prefixes. A name pattern without a
                        // trailing '*' must then equal namePrefix, and likewise for the extension,
                        // so "data.txt" accepts only "data.txt" while "data*.t*" accepts
                        // "data1.tab".
                        if ((nameComponent.regionMatches(false, 0, namePrefix, 0, namePrefixLength))
                                && (extComponent.regionMatches(false, 0, extPrefix, 0, extPrefixLength))) {

                        	boolean extra = true;

                            if (!namePattern.endsWith("*"))
                            	extra = matchesPattern(nameComponent, namePrefix);
                        	
							if (extPattern.endsWith("*")) 
								match = extra;
							else {
								
								if (extra && matchesPattern(extComponent, extPrefix))
									match = true;
								
							}

                    	}
					break;

				case modeDouble:

                        if ((nameComponent.regionMatches(false, 0, namePrefix, 0, namePrefixLength))
                                && (extComponent.regionMatches(false, extIndex, extPrefix, 0, extPrefixLength))) {

                            // For a modeSingle name, a namePattern without '*' still demands exact
                            // equality, while a trailing '*' makes the prefix test already passed
                            // sufficient.
                            if (namePattern.indexOf("*") == -1)
                                match = matchesPattern(nameComponent, namePrefix);
                            else
                                match = true;
							
                        }
					break;

				case modeLeading:

                        if ((nameComponent.regionMatches(false, 0, namePrefix, 0, namePrefixLength))
                                && extComponent.regionMatches(false, extOffset, extPrefix, 0, extPrefixLength)) {

                            if (namePattern.indexOf("*") == -1)
                                match = matchesPattern(nameComponent, namePrefix);
                            else
                                match = true;

                        }
					break;

				default:

                        if ((nameComponent.regionMatches(false, 0, namePrefix, 0, namePrefixLength))
                                && extComponent.startsWith(extPrefix)) {

                            if (namePattern.indexOf("*") == -1)
                                match = matchesPattern(nameComponent, namePrefix);
                            else
                                match = true;
						
                        }
					break;

				}

				break;

			case modeDouble:

				switch (extMode) {

				case modeSingle:

                        // The name must contain namePrefix and the extension must start with
                        // extPrefix, or equal it when extPattern has no '*'; for example,
                        // "*log*.txt" accepts "mylog1.txt".
                        if ((nameComponent.regionMatches(false, nameIndex, namePrefix, 0, namePrefixLength))
                                && (extComponent.regionMatches(false, 0, extPrefix, 0, extPrefixLength))) {

							if (extPattern.indexOf("*") == -1) {
								match = matchesPattern(extComponent, extPrefix);
							} else
								match = true;
						}
					break;

				case modeDouble:

                        // Both parts use the "contains" test at their first occurrences.
                        if ((nameComponent.regionMatches(false, nameIndex, namePrefix, 0, namePrefixLength))
                                && (extComponent.regionMatches(false, extIndex, extPrefix, 0, extPrefixLength)))
						match = true;
					break;

				case modeLeading:

                        if ((nameComponent.regionMatches(false, nameIndex, namePrefix, 0, namePrefixLength))
                                && (extComponent.regionMatches(false, extOffset, extPrefix, 0, extPrefixLength)))
						match = true;
					break;

				default:

                        if ((nameComponent.regionMatches(false, nameIndex, namePrefix, 0, namePrefixLength))
                                && extComponent.startsWith(extPrefix))
						match = true;
					break;

				}

				break;

			case modeLeading:

				switch (extMode) {

				case modeSingle:

                        // The name must end with namePrefix, and the extension must equal
                        // extPrefix unless extPattern ends with '*'; for example, "*_old.bak"
                        // accepts "cfg_old.bak".
                        if ((nameComponent.regionMatches(false, nameOffset, namePrefix, 0, namePrefixLength))
                                && (extComponent.regionMatches(false, 0, extPrefix, 0, extPrefixLength))) {

							if (extPattern.endsWith("*"))
								match = true;
							else {

								match = matchesPattern(extComponent, extPrefix);

							}
						}
					break;

				case modeDouble:

                        if ((nameComponent.regionMatches(false, nameOffset, namePrefix, 0, namePrefixLength))
                                && (extComponent.regionMatches(false, extIndex, extPrefix, 0, extPrefixLength)))
						match = true;
					break;

				case modeLeading:

                        if ((nameComponent.regionMatches(false, nameOffset, namePrefix, 0, namePrefixLength))
                                && (extComponent.regionMatches(false, extOffset, extPrefix, 0, extPrefixLength)))
						match = true;
					break;

				default:

                        if ((nameComponent.regionMatches(false, nameOffset, namePrefix, 0, namePrefixLength))
                                && (extComponent.startsWith(extPrefix)))
                            match = true;
                    break;

                }
                
            break;
            
            default:
                
                switch (extMode) {
                    
                case modeSingle:
                    
                        // The name is tested with a plain startsWith, and the extension follows
                        // the same modeSingle rule as above: prefix at 0, then exact equality when
                        // extPattern has no '*'.
                        if (nameComponent.startsWith(namePrefix) && extComponent.regionMatches(false, 0, extPrefix, 0, extPrefixLength)) {

                            if (extPattern.indexOf("*") == -1)
                                match = matchesPattern(extComponent, extPrefix);
                            else
                                match = true;

                        }
                        break;
                        
                    case modeDouble:
                        
                        if (nameComponent.startsWith(namePrefix) && extComponent.regionMatches(false, extIndex, extPrefix, 0, extPrefixLength))
                            match = true;
                            break;

                    case modeLeading:

                        if (nameComponent.startsWith(namePrefix) && extComponent.regionMatches(false, extOffset, extPrefix, 0,
                                extPrefixLength))
                            match = true;
                    break;
                    
                    default:
                        
                        if (nameComponent.startsWith(namePrefix) && extComponent.startsWith(extPrefix))
                            match = true;
                    break;
                    
                }
                
            
                break;
                
            }
        
        }
        
        // match remains false whenever the chosen test for the mode pair fails.
        return match;
        
    }
}
