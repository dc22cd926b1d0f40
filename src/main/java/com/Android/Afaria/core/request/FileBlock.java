package com.Android.Afaria.core.request;

// Stores a chunk of a file
class FileBlock {
	int index;
	byte[] data; // The actual block
	int offset;
	int length;
}
