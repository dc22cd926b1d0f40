package com.Android.Afaria.tools.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * implementers of this must be able to serialize/deseralize themselves from/to 
 * data streams 
 */
public interface Exportable {
	/**
	 * Import must read the same fields, in the same order and widths, that export writes.
	 */
	void exportObject(DataOutput stream) throws IOException;	
	void importObject(DataInput stream) throws IOException;	
}
