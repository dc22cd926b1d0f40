/*
 * Replaces each "|" or "%7C" followed by two hex digits with that character, handling all "|"
 * forms first.
 */
package com.Android.Afaria.applist;

public class PipeUnescaper
{
	public static String unescapePipes(String target)
	{
		String pipeChars[] = { "|", "%7C" };
		int i = 0;
		int pos;

		while (i < pipeChars.length) {
			pos = target.indexOf(pipeChars[i]);
			while (pos != -1) {
				int end = pos + pipeChars[i].length() + 2;
				String code = target.substring(pos + pipeChars[i].length(), end);
				char ch = (char) Integer.parseInt(code, 16);
				target = target.substring(0, pos) + ch + target.substring(end);
				// Searching from pos + 1 skips the decoded character, so a decoded "|" is not
				// decoded again.
				pos = target.indexOf(pipeChars[i], pos + 1);
			}
			i++;
		}

		return target;
	}
}
