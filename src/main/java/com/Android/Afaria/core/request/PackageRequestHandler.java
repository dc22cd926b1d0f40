/*
 * Marker interface for package requests, adding nothing to Request.
 */
package com.Android.Afaria.core.request;

public interface PackageRequestHandler extends Request {
 }
