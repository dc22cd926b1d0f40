/*
 * Contract every packet handler implements: type code, dispatcher injection, and packet handling
 * returning a result code.
 */
package com.Android.Afaria.core.request;

import com.Android.Afaria.transport.Packet;
import com.Android.Afaria.transport.TransportBase;

public interface Request
{
   byte getRequestType();

   void setHandler(RequestDispatcher handler);

   int handle(Packet packet, TransportBase trans);
}
