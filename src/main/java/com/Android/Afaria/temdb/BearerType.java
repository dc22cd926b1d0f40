/*
 * Integer codes for kinds of connection bearer, numbered in order from 0x00 to 0x14. The class is
 * final and holds only constants, so it is never used as an object. DataEvent.mBearerType is an
 * int field, and its default of 0 equals EUnknown.
 */
package com.Android.Afaria.temdb;

public final class BearerType 
	{
	    public static final int EUnknown = 0x00;
        public static final int ECSD = 0x01;
        public static final int EWCDMA = 0x02;
        public static final int ELAN = 0x03;
        public static final int ECDMA2000 = 0x04;
        public static final int EGPRS = 0x05;
        public static final int EHSCSD = 0x06;
        public static final int EEdgeGPRS = 0x07;
       public static final int EWLAN = 0x08;
        public static final int EBluetooth = 0x09;
        public static final int EVirtual = 0x0A;
        public static final int EVirtualVPN = 0x0B;
        public static final int EWcdmaCSD = 0x0C;
        public static final int EHSDPA = 0x0D;
        public static final int EHSUPA = 0x0E;
        public static final int EHSPA = 0x0F;
        public static final int ECDMA = 0x10;
        public static final int EEVDO_O = 0x11;
        public static final int EEVDO_A = 0x12;
        public static final int E1xRTT = 0x13;
        public static final int EIDEN = 0x14;
    }
