/*
 * Answers a volume-size request. It reads and discards a flags short, reads a path, and resolves
 * it with RequestPaths.derivePath2. It replies with byte 0x92 followed by a TimestampPacket
 * holding the two size values SizeLimits returns for that location. Any exception, including one
 * from sending, is shown as a session warning and returns ResultCodes.error.
 */
package com.Android.Afaria.core.request;

import com.Android.Afaria.R;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.StringResolver;
import com.Android.Afaria.tools.os.SizeLimits;
import com.Android.Afaria.transport.Packet;
import com.Android.Afaria.transport.TransportBase;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import unnamed.AbstractDataIo;
import unnamed.TimestampPacket;

/**
 * Handles request code -111.
 * Replies with 'Ignore' (-110) carrying the size values of the specified volume location (path).
 */

public class CheckVolumeRequest extends BaseRequest {

    private RequestDispatcher context;

    CheckVolumeRequest() {
        super(expectsReply);
    }

    @Override
    public byte getRequestType() {
        // As a signed byte, 0x91 is -111, the code the class comment names; the reply byte 0x92 is
        // -110.
        return (byte) 0x91;
    }

    @Override
    public void setHandler(RequestDispatcher dispatcher) {
        this.context = dispatcher;
    }

    @Override
    public int handle(Packet packet, TransportBase transport) {
        int retval = ResultCodes.done;
        DebugLogger.logDebug("Requests","***CheckVolumeRequest***");
        try{
            DataInput packetInput = packet.getDataInput();

            // The flags are read only to move the input past them to the path.
            packetInput.readShort(); // flags, not used
            String path = AbstractDataIo.readString(packetInput,-1);

            String fPath =  RequestPaths.derivePath2(path);

            sendIgnore(fPath,transport);

        }catch(Exception ex){
            retval = ResultCodes.error;
            String error = "CheckVolumeRequest" + StringResolver.getString2(R.string.GOT_EXCEPTION)+ ex;
            getContext().getSession().showWarning(error);
            DebugLogger.logError("Requests","\t" + error);
            SessionController.logException(ex);
        }
        return retval;
    }

    int sendIgnore(String location, TransportBase transport)throws IOException
    {
        int retval = 0;
        TimestampPacket packet = new TimestampPacket();
        // getMax24 supplies the first value and getMax32 the second; the local names call them
        // used and total space.
        long usedSpace = SizeLimits.getMax24(location);
        long totalSpace = SizeLimits.getMax32(location);
        packet.setSecondValue(totalSpace);
        packet.setFirstValue(usedSpace);
        retval = ResultCodes.done;

        Packet tPacket = transport.createPacket();
        DataOutput output = tPacket.getDataOutput();
        //IgnoreRequest
        DebugLogger.logDebug("Requests","\tReturning Ignore -110");
        output.write(0x92);
        //TimeStamp
        packet.writeTo(output);
        transport.sendPacket(tPacket);

        DebugLogger.logDebug("Requests","\tReturning Ignore");
        // Returns done whenever sending completes; handle does not use this value.
        return retval;
    }

    public RequestDispatcher getContext(){
        return context;
    }
}
