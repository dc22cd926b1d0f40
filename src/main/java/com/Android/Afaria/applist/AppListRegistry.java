package com.Android.Afaria.applist;

/**
 * The catalogue's registry under the name the tabbed catalogue screen (AppListUI) knows it by: the
 * list, its requests to the package server and the listeners are AppListManager's, reached through
 * this name.
 */
public class AppListRegistry extends AppListManager {
}
