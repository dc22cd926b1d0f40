/*
 * Shared result codes for request handlers. The dispatcher handles success, done and stop each in
 * its own way. It sends any other value back in a fail packet, and that includes error and the
 * positive codes.
 */
package com.Android.Afaria.core.request;

public class ResultCodes {
    public static int success = 0;
    public static int error = -1;
    public static int done = -2;
    public static int stop = -4;
    public static int eof = -3;
    public static int notReadable = 2;
    public static int notFound = 3;
    public static int reserved112 = 112;
    public static int reserved23 = 23;
    public static int notWritable = 5;
    public static int reserved1392 = 1392;
    public static int reserved30 = 30;
    public static int reserved87 = 87;
    public static int reserved183 = 183;
    public static int reserved145 = 145;
    public static int reserved267 = 267;
    public static int reserved259 = 259;
}
