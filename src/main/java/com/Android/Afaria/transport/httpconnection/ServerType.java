package com.Android.Afaria.transport.httpconnection;

/**
 * The server an HTTP request goes to: the enrollment server (its URL comes from the stored
 * enrollment URL) or the package server (the request carries the whole URL).
 */
public enum ServerType
{
    Enrollment,
    Package
}
