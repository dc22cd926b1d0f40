package com.Android.Afaria;

/**
 * One row of an IconTextAdapter: an icon resource and a text.
 */
public class IconTextItem
{
	private final int iconResId;
	private final String text;

	public IconTextItem(int iconResId, String text)
	{
		this.iconResId = iconResId;
		this.text = text;
	}

	public int getIconResId()
	{
		return iconResId;
	}

	public String getText()
	{
		return text;
	}
}
