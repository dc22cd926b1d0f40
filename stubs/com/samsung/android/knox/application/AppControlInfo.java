package com.samsung.android.knox.application;

import java.util.List;

/**
 * Stand-in for Samsung's AppControlInfo record (Samsung SDK, not served by any registry): one
 * admin's package black or white list. Read by field name.
 */
public class AppControlInfo
{
	public String adminPackageName;
	public List<String> entries;
}
