/*
 * Handles request type 3. It sets the inherited compressed flag, so blocks go out through
 * FileCompressedBlockRequest, then runs the normal file send.
 */
package com.Android.Afaria.core.request;

import com.Android.Afaria.transport.Packet;
import com.Android.Afaria.transport.TransportBase;

public class SendFileCompressRequest extends SendFileRequest {
    SendFileCompressRequest() {
    }

    @Override
    public byte getRequestType() {
        return 3;
    }

    @Override
    public int handle(Packet inPacket, TransportBase ti) {
        this.compressed = true;
        return super.handle(inPacket, ti);
    }
}
