package com.Android.Afaria;

import android.os.Parcel;
import android.os.Parcelable;

import com.Android.Afaria.core.ClientProperties;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A question the seed data asks the user (variable name, text shown, input rules), and the
 * substitution of the stored answers for the $P...$ variables in configuration values.
 * Answers are stored as UserPrompt%d_Key (the variable), UserPrompt%d_Val (encrypted) and
 * UserPrompt%d_Mod, userPromptCount of them.
 */
public class UserPrompt implements Parcelable
{
	private static final Pattern VARIABLE = Pattern.compile("\\$P[^$]*\\$");

	public String variable;
	public String map;
	public String type;
	public String display;
	private String svType;
	private String mask;
	private int maxLen = 0;
	private int minLen = 0;

	public UserPrompt()
	{
	}

	private UserPrompt(Parcel in)
	{
		variable = in.readString();
		map = in.readString();
		type = in.readString();
		display = in.readString();
		svType = in.readString();
		mask = in.readString();
		maxLen = in.readInt();
		minLen = in.readInt();
	}

	public void setSvType(String svType)
	{
		this.svType = svType;
	}

	public void setMask(String mask)
	{
		this.mask = mask;
	}

	public void setMaxLen(String maxLen)
	{
		this.maxLen = parseLength(maxLen);
	}

	public void setMinLen(String minLen)
	{
		this.minLen = parseLength(minLen);
	}

	/**
	 * True when the answer is to be typed hidden, as a password is.
	 */
	public boolean isMasked()
	{
		return (mask != null) && (mask.equals("1") || mask.equalsIgnoreCase("true") || mask.equalsIgnoreCase("yes"));
	}

	/**
	 * Whether an answer keeps to the length limits (0 is no limit).
	 */
	public boolean isValid(String answer)
	{
		int length = (answer == null) ? 0 : answer.length();
		return (length >= minLen) && ((maxLen <= 0) || (length <= maxLen));
	}

	private static int parseLength(String value)
	{
		try
		{
			return (value == null || value.length() == 0) ? 0 : Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/**
	 * The stored answer for a variable, given as "$PName$" or as "Name"; null when there is none.
	 */
	public static String getAnswer(String name)
	{
		String bare = name;
		if (bare.startsWith("$P") && bare.endsWith("$") && bare.length() > 2)
			bare = bare.substring(2, bare.length() - 1);
		int count = ClientProperties.getInt("userPromptCount", 0);
		for (int i = 0; i < count; i++)
		{
			String key = ClientProperties.getString(String.format("UserPrompt%s_Key", i), "");
			if (key.length() > 0 && (key.equals(name) || key.equals(bare) || key.equals("$P" + bare + "$")))
				return ClientProperties.getDecryptedString(String.format("UserPrompt%s_Val", i), null);
		}
		return null;
	}

	/**
	 * Replaces the $P...$ variables of a text by the stored answers; a variable without an
	 * answer is kept as it is.
	 */
	private static String substitute(String text)
	{
		if (text == null || text.indexOf("$P") < 0)
			return text;
		Matcher matcher = VARIABLE.matcher(text);
		StringBuffer result = new StringBuffer();
		while (matcher.find())
		{
			String answer = getAnswer(matcher.group());
			matcher.appendReplacement(result, Matcher.quoteReplacement(answer != null ? answer : matcher.group()));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * The text with its variables replaced; a text that names a variable (with or without the
	 * $P...$ marks) gives that variable's answer. Null when a variable has no answer.
	 */
	public static String format(String text)
	{
		if (text == null)
			return null;
		if (!VARIABLE.matcher(text).find())
			return getAnswer(text);
		String result = substitute(text);
		return VARIABLE.matcher(result).find() ? null : result;
	}

	/**
	 * Formats the values read from configuration files.
	 */
	public static class ValueFormatter
	{
		public static String format(String value)
		{
			return substitute(value);
		}
	}

	/**
	 * Formats the values of certificate requests.
	 */
	public static class PromptFormatter
	{
		public static String format(String value)
		{
			return substitute(value);
		}
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(variable);
		out.writeString(map);
		out.writeString(type);
		out.writeString(display);
		out.writeString(svType);
		out.writeString(mask);
		out.writeInt(maxLen);
		out.writeInt(minLen);
	}

	public static final Parcelable.Creator<UserPrompt> CREATOR = new Parcelable.Creator<UserPrompt>()
	{
		@Override
		public UserPrompt createFromParcel(Parcel in)
		{
			return new UserPrompt(in);
		}

		@Override
		public UserPrompt[] newArray(int size)
		{
			return new UserPrompt[size];
		}
	};
}
