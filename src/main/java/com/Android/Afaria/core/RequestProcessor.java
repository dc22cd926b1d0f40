/*
 * Runs one server session on its own thread. A subclass prepares and supplies a channel, then run
 * handles the server's first packet. Each later packet goes to a RequestDispatcher until it
 * returns stop, no packet arrives, or running is cleared. After the loop, whatever the outcome,
 * the subclass's execute cleans up, the channel is dropped, progress output is cleared, and a
 * transport failure is recorded as status code 40. The public send and show methods let request
 * code answer the server and report through SessionLog.
 */
package com.Android.Afaria.core;

import android.os.Looper;

import com.Android.Afaria.R;
import com.Android.Afaria.core.request.ConnectRequest;
import com.Android.Afaria.core.request.FailRequest;
import com.Android.Afaria.core.request.RequestDispatcher;
import com.Android.Afaria.core.request.ResultCodes;
import com.Android.Afaria.core.request.SuccessRequest;
import com.Android.Afaria.core.request.TransferInfo;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.SessionLog;
import com.Android.Afaria.tools.StringResolver;
import com.Android.Afaria.tools.WaitFlag;
import com.Android.Afaria.transport.Packet;
import com.Android.Afaria.transport.PacketConfig;
import com.Android.Afaria.transport.PacketType;
import com.Android.Afaria.transport.Transport;
import com.Android.Afaria.transport.TransportBase;
import com.Android.Afaria.transport.TransportConfig;
import com.Android.Afaria.transport.TransportException;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

import unnamed.DataIoUtils;

public abstract class RequestProcessor extends Thread
{
    /**
     * Sends one control packet from a separate thread. If that fails, clearing running stops the
     * packet loop in run before its next receive.
     */
    private class NakSenderThread extends Thread
    {
        @Override
        public void run()
        {
            try
            {
                sendNak();
            }
            catch( Exception exc )
            {
                running = false;
            }
        }
    }

    /**
     * Built with this processor; it looks up handlers by byte code and processes each received
     * packet.
     */
    private final RequestDispatcher requestFactory;
    /**
     * volatile because NakSenderThread writes it from another thread while the loop in run reads
     * it.
     */
    volatile boolean running = true;
    /**
     * These labels are resolved once at construction; reportTransfer re-resolves the kbytes and of
     * labels on every call.
     */
    String kbytesLabel = StringResolver.getString( R.string.UI_KBYTES );
    String ofLabel = StringResolver.getString( R.string.UI_KOF );
    String secondsLabel = StringResolver.getString( R.string.UI_KSEC );
    private Transport transportSender = null;
    /**
     * Set when run starts and reset when run ends.
     */
    private final WaitFlag threadGate = new WaitFlag( true );
    /**
     * Null until setChannel is called; run skips all packet handling while it is null.
     */
    private TransportBase channel = null;
    private PacketConfig transport;
    private final TransportConfig ackChannel;

    protected RequestProcessor( PacketConfig transportConfig, TransportConfig ackConfig )
    {
        transport = transportConfig;
        ackChannel = ackConfig;

        requestFactory = new RequestDispatcher( this );
    }

    // Handles the server's response to the Hello packet
    private boolean processConnect() throws TransportException
    {
        // The first packet must be a connect packet that ConnectRequest handles successfully. Only
        // then is an ACK sent and true returned, which lets run enter its loop.
        DebugLogger.logDebug( "Requests", "RP:processConnect" );

        Packet pack = getChannel().receivePacket();

        if( pack == null )
        {
            DebugLogger.logDebug( "Requests", "RP: got a null packet in response to Hello packet" );
            return false;
        }

        if( pack.getType() == PacketType.cnt() )
        {
            ConnectRequest handler = new ConnectRequest( getRequestFactory() );
            int result;

            result = handler.handle( pack, getChannel() );

            if( result == ResultCodes.success )
            {
                try
                {
                    sendAck();

                    // Flag 32 marks a successful connect. Failures below set 256 instead, except
                    // an ACK failure, which returns false without a flag.
                    setDisplayFlag( 32 );
                    showAlert( StringResolver.getString( R.string.UI_HELLOREQUESTOK ) );
                    DebugLogger.logDebug( "Requests", "RP:processConnect OK" );
                    // reset user prompt values
                    if( ClientProperties.getBoolean( "SentUserPrompts", false ) )
                    {
                        // Once prompts have been sent, the connect clears the pending markers and
                        // each UserPrompt<n>_Mod flag from 0 to userPromptCount-1. Example: a
                        // count of 2 clears UserPrompt0_Mod and UserPrompt1_Mod.
                        ClientProperties.remove( new String[] { "NeedUserPrompts", "SentUserPrompts" } );
                        int userpromptCount = ClientProperties.getInt( "userPromptCount", 0 );
                        for( int i = 0; i < userpromptCount; i++ )
                        {
                            ClientProperties.setBoolean( String.format( "UserPrompt%s_Mod", Integer.valueOf( i ) ), false );
                        }
                    }
                    return true;
                }
                catch( Exception exc )
                {
                    SessionLog.logError( StringResolver.getString( R.string.EXCEPTION_ACK ) + exc );
                    DebugLogger.logError( "Requests", StringResolver.getString( R.string.EXCEPTION_ACK ) + exc );
                    return false;
                }
            }
            else
            {
                DebugLogger.logError( "Requests", StringResolver.getString( R.string.UI_HELLOREQUESTERROR ) );
            }
        }
        else
        {
            // Logs the unexpected packet type as a number.
            DebugLogger.logError( "Requests", StringResolver.getString( R.string.RQPROC_NOTCNT ) + ( int )pack.getType() );
        }

        setDisplayFlag( 256 );
        DebugLogger.logDebug( "Requests", "Hello packet processing failure" );
        return false;
    }

    public void setErrorCode( int errorCode )
    {
        SessionController.setStatusCode( errorCode );
    }

    protected abstract void prepare() throws Exception;

    /**
     * Update UI to reflect progress.
     * 
     * @param aTransferInfo Information about the progress of the transfer. This instance should be used to hold information about a single transfer.
     * @param aIsSending True if a file is being sent, false if it is being received.
     * @param aProgressMode 0 for minimum progress reporting, 1 for less, 2 for more.
     */
    public void reportProgress( TransferInfo aTransferInfo, boolean aIsSending, int aProgressMode )
    {
        // A zero total would divide by zero below, so nothing is reported. Example: 512 of 2048
        // bytes gives 25.
        if( 0 == aTransferInfo.getTotalSize() )
        {
            return;
        }
        int progress = ( int )( aTransferInfo.getBytesProcessed() * 100 / aTransferInfo.getTotalSize() );
        DebugLogger.logDebug( "Requests", "\tProgress % = " + Integer.valueOf( progress ).toString() );

        String text = "";
        if( aIsSending )
        {
            text = StringResolver.getString( R.string.IDS_PROGRESS_SENDING ) + aTransferInfo.getName();
        }
        else
        {
            text = StringResolver.getString( R.string.IDS_PROGRESS_RECEIVING ) + aTransferInfo.getName();
        }

        // Modes 0 and 1 only log the percentage.
        if( ( 1 == aProgressMode ) || ( 0 == aProgressMode ) )
        {
            // no transfer details in these modes
        }
        else if( 2 == aProgressMode )
        {
            // Mode 2 shows at least 1%: 10 bytes of 2048 computes 0 and logs 1.
            if( 0 == progress )
            {
                progress = 1;
            }
            reportTransfer( aIsSending, aTransferInfo );
            showStatus( text );
        }
        else
        {
            // Any other mode value reports the transfer without the status text.
            reportTransfer( aIsSending, aTransferInfo );
        }

        SessionLog.logPercent( progress );
    }

    public void setSender( Transport transportSender )
    {
        this.transportSender = transportSender;
    }

    /**
     * A null config keeps the current PacketConfig and only swaps the channel.
     */
    protected final void setChannel( TransportBase channel, PacketConfig transportConfig )
    {
        this.channel = channel;
        if( transportConfig != null )
        {
            transport = transportConfig;
        }
    }

    public void showMessage( String message )
    {
        // Null or empty messages are ignored.
        if( ( message == null ) || ( message.length() <= 0 ) )
        {
            return;
        }

        DebugLogger.logDebug( "Requests", message );

        SessionLog.logFailed( message );
    }

    public void showRequestingStatus( String server, boolean isChannel )
    {
        String text;
        if( isChannel )
        {
            text = String.format( StringResolver.getString( R.string.IDS_REQUESTING_CHANNEL ), server );
        }
        else
        {
            text = String.format( StringResolver.getString( R.string.IDS_WORKOBJ_EXECUTING ), server );
        }
        showMessage( text );
    }

    /**
     * Builds "current of total KB" text and adds a speed when enough is known. The text is logged
     * only once some bytes have been processed.
     */
    public void reportTransfer( boolean aIsSending, TransferInfo aTransferInfo )
    {
        long currentSize = aTransferInfo.getBytesProcessed();
        long originalSize = aTransferInfo.getTotalSize();

        int progress = 0;
        if( originalSize > 0 )
        {
            // Under 1 KB both sizes are shown as 1. Larger sizes are whole KB by integer division,
            // with current raised to at least 1. Example: 2000 of 5000 bytes shows 1 of 4.
            if( originalSize < 1024 )
            {
                progress = ( int )( currentSize * 100 / originalSize );
                originalSize = 1;
                currentSize = 1;
            }
            else
            {
                originalSize = originalSize / 1024;
                currentSize = currentSize / 1024;
                if( 0 == currentSize )
                {
                    currentSize = 1;
                }
                progress = ( int )( ( currentSize > 0 ) ? ( currentSize / originalSize * 100 ) : ( ( currentSize * 100 ) / originalSize ) );
            }
        }

        ofLabel = StringResolver.getString( R.string.UI_KOF );
        kbytesLabel = StringResolver.getString( R.string.UI_KBYTES );
        String paintText = Long.valueOf( currentSize ).toString() + ofLabel + Long.valueOf( originalSize ).toString() + kbytesLabel;

        // see if we know enough to calculate a speed
        long speed = 0;
        long estimatedSeconds = 0;
        // Speed needs a total over 4096 bytes, more than 1024 ms elapsed and more than 4096 bytes
        // left. The elapsed check puts at least one whole second in the divisor, so it is never
        // zero. Example: 300000 bytes from file position 0 after 3000 ms gives 100000 bytes per
        // second.
        if( aTransferInfo.getTotalSize() > 4096 )
        {
            long now = new Date().getTime();
            long starttime = aTransferInfo.getStartDate().getTime();
            // only once more than a second has elapsed
            if( now - starttime > 1024 )
            {
                // see if there is more than 4KB left to go
                long remaining = aTransferInfo.getTotalSize() - aTransferInfo.getBytesProcessed();
                if( remaining > 4096 )
                {
                    // bytes per second since the starting file position
                    speed = ( aTransferInfo.getBytesProcessed() - aTransferInfo.getFilePosition() ) / ( ( now - starttime ) / 1000 );
                    if( speed > 0 )
                    {
                        // Now divide this into how much is remaining to get how long it will take
                        estimatedSeconds = remaining / speed;
                    }
                }
            }
        }
        // speed is in bytes per second; express it as whole KBytes and one decimal
        long[] speedkbytes = new long[3];
        if( speed > 0 )
        {
            // Whole KB plus tenths taken from the remainder divided by 100: 100000 gives 97 and
            // 672/100 = 6, shown as 97.6. A remainder of 1000 to 1023 would give 10, so the value
            // rounds up to the next whole KB with .0; 2047 shows 2.0.
            speedkbytes[0] = speed / 1024;
            speedkbytes[1] = ( speed % 1024 ) / 100;
            if( speedkbytes[1] > 9 )
            {
                speedkbytes[0] += 1;
                speedkbytes[1] = 0;
            }
        }

        if( speed > 0 )
        {
            paintText += " (" + Long.valueOf( speedkbytes[0] ).toString() + "." + Long.valueOf( speedkbytes[1] ).toString() + secondsLabel + ") ";
        }

        // Nothing is logged before the first byte.
        if( aTransferInfo.getBytesProcessed() > 0 )
        {
            DebugLogger.logDebug( "Requests", "\t" + paintText );

            SessionLog.logDetail( paintText );
        }
    }

    /**
     * Builds the packet with the handler registered for code 31 and sends it. Returns the result
     * of waitForAck when asked, otherwise true.
     */
    public boolean sendFailPacket( int reason, boolean waitForAck ) throws IOException
    {
        Packet pack = getChannel().createPacket();
        FailRequest failHandler = ( FailRequest )getRequestFactory().findHandler( ( byte )31 );

        DebugLogger.logDebug( "Requests", "RP: Send Fail" );

        // configure the packet with the reason code
        failHandler.encode( pack.getDataOutput(), reason );
        // send to the server
        getChannel().sendPacket( pack );

        if( waitForAck )
        {
            return waitForAck();
        }

        return true;
    }

    /**
     * Returns true without sending anything when no handler is registered for code 32.
     */
    public boolean sendSuccess( boolean waitForAckOrNak ) throws IOException
    {
        SuccessRequest handler = ( SuccessRequest )getRequestFactory().findHandler( ( byte )32 );
        if( handler != null )
        {
            DebugLogger.logDebug( "Requests", "RP: Send Success" );

            Packet pack = getChannel().createPacket();
            handler.writeTo( pack.getDataOutput() );
            getChannel().sendPacket( pack );
            if( waitForAckOrNak )
            {
                return waitForAck();
            }
        }
        return true;
    }

    /**
     * Sends a success packet followed by an error code.
     * 
     * @param waitForAckOrNak boolean to wait for ACK
     * @param errorinfo error code associated with the packet
     * @return boolean
     * @throws IOException
     */
    public boolean sendSuccessWithCode( boolean waitForAckOrNak, int errorinfo ) throws IOException
    {
        SuccessRequest handler = ( SuccessRequest )getRequestFactory().findHandler( ( byte )32 );
        if( handler != null )
        {
            DebugLogger.logDebug( "Requests", "RP: Send Success" );

            Packet pack = getChannel().createPacket();
            DataOutput dataIo = pack.getDataOutput();
            handler.writeTo( dataIo );
            // The error code follows the success payload as an int in DataOutput's big-endian
            // form.
            dataIo.writeInt( errorinfo );
            getChannel().sendPacket( pack );
            if( waitForAckOrNak )
            {
                return waitForAck();
            }
        }
        return true;

    }

    /**
     * Sends a success packet followed by an optional text parameter.
     * 
     * @param waitForAckOrNak boolean to wait for ACK
     * @param errorinfo optional text
     * @return boolean
     * @throws IOException
     */
    public boolean sendSuccessWithText( boolean waitForAckOrNak, String errorinfo ) throws IOException
    {
        SuccessRequest handler = ( SuccessRequest )getRequestFactory().findHandler( ( byte )32 );
        if( handler != null )
        {
            DebugLogger.logDebug( "Requests", "RP: Send Success" );

            Packet pack = getChannel().createPacket();
            DataOutput dataIo = pack.getDataOutput();
            handler.writeTo( dataIo );
            DataIoUtils.writeString( dataIo, errorinfo, -1 );
            getChannel().sendPacket( pack );
            if( waitForAckOrNak )
            {
                return waitForAck();
            }
        }
        return true;

    }


    /**
     * Subclass clean-up; run calls it once the packet loop ends, including after a caught
     * exception or ThreadDeath.
     */
    protected abstract void execute();

    /**
     * Hands the flag to SessionController.
     */
    public void setDisplayFlag( int flag )
    {
        SessionController.setSessionFlags( flag );

    }

    public void showStatus( String methodName )
    {
        // Empty text is ignored, which makes the showStatus("") call in finish do nothing.
        if( ( methodName == null ) || ( methodName.length() <= 0 ) )
        {
            return;
        }

        DebugLogger.logDebug( "Requests", "\t" + methodName );

        SessionLog.logProgressMessage( methodName );
        SessionLog.logNotice( methodName );

    }

    // Opens the session's channel: SessionController calls it before start(). The clean-up
    // after the packet loop is execute().
    public abstract void connect() throws Exception;

    public void showDetail( String detailString )
    {
        if( ( detailString == null ) || ( detailString.length() <= 0 ) )
        {
            return;
        }

        DebugLogger.logDebug( "Requests", "\t" + detailString );

        SessionLog.logSuccess( detailString );
    }

    /**
     * Turns on the sender's no-delay option when a sender is set, then sends a NAK on a new
     * thread. A failure in either step clears running.
     */
    public void startAckThread()
    {
        try
        {
            if( transportSender != null )
            {
                transportSender.setNoDelay( true );
            }

            new NakSenderThread().start();
        }
        catch( Exception exc )
        {
            running = false;
        }
    }

    public void showWarning( String methodName )
    {
        SessionLog.logWarning( methodName );
    }

    public final TransportBase getChannel()
    {
        return channel;
    }

    public void showAlert( String methodName )
    {
        SessionLog.logSuccess( methodName );
    }

    protected final TransportConfig getAckChannel()
    {
        return ackChannel;
    }

    public void showError( String errorString )
    {
        SessionLog.logError( errorString );
    }

    public final PacketConfig getTransport()
    {
        return transport;
    }

    protected final RequestDispatcher getRequestFactory()
    {
        return requestFactory;
    }

    /**
     * Consumes the next packet and returns true only if it is an ACK. Any other packet, or null,
     * returns false, and that packet is not dispatched.
     */
    protected final boolean waitForAck() throws TransportException
    {
        DebugLogger.logDebug( "Requests", "RP: waiting for ACK Pkt" );

        Packet pack = getChannel().receivePacket();
        if( pack != null && pack.getType() == PacketType.ack() )
        {
            DebugLogger.logDebug( "Requests", "RP: Got Ack" );

            return true;
        }

        DebugLogger.logDebug( "Requests", "RP: Got wrong Pkt other than Ack" );

        return false;
    }

    /**
     * Returns true whenever it returns; a transport failure throws instead.
     */
    public boolean sendAck() throws TransportException
    {
        DebugLogger.logDebug( "Requests", "RP: Send Ack" );

        Packet pack = getChannel().getAckPacket();
        getChannel().sendPacket( pack );
        return true;
    }

    /**
     * Sends the channel's control packet; NakSenderThread calls this.
     */
    public boolean sendNak() throws TransportException
    {
        Packet pack = getChannel().createControlPacket();
        getChannel().sendPacket( pack );

        return true;
    }

    /**
     * Clears the status detail and progress shown through SessionLog.
     */
    public void finish()
    {
        showStatus( "" );
        clearProgressText();
        resetProgress();
        SessionLog.logPercent( 0 );
    }

    public void clearProgressText()
    {
        SessionLog.logDetail( "" );
    }

    public void resetProgress()
    {
        SessionLog.logPercent( 0 );
    }

    @Override
    public final void run()
    {
        // Signals the gate before anything else runs on this thread.
        threadGate.set();

        boolean bThreadDeath = false;

        boolean bTransport = false;

        try
        {
            // Gives this thread an Android message queue. A failure, such as a queue that is
            // already prepared, is logged and the session continues.
            Looper.prepare();
        }
        catch( Exception exc )
        {
            DebugLogger.logError( "Requests", "Request Processor:", exc );
        }

        try
        {
            // Setup Request Processor thread
            prepare();

            // Process the hello packet & then continue with request loop
            DebugLogger.logDebug( "Requests", "RP.run:" );

            // GetPackets and Process them.
            if( channel != null )
            {
                try
                {
                    // A failed connect skips the loop but still reaches clean-up.
                    if( processConnect() )
                    {
                        Packet pack = null;
                        int result = ResultCodes.success;

                        // The loop ends on a stop result, a null packet, or running being cleared.
                        while( running && ( result != ResultCodes.stop ) )
                        {
                            pack = getChannel().receivePacket();
                            if( pack == null )
                            {
                                break;
                            }
                            result = getRequestFactory().processPacket( pack, getChannel() );
                            pack = null;
                        }
                    }
                }
                catch( Exception exc )
                {
                    // If an error occur while the Session was running.
                    if( exc instanceof TransportException )
                    {
                        // A TransportException here or from prepare marks the session for status
                        // code 40 after clean-up.
                        bTransport = true;
                    }

                    DebugLogger.logError( "Requests", StringResolver.getString( R.string.RQPROC_EXCEPTION ) + exc );

                    // Only errors raised during connect or the loop go to
                    // SessionController.logException.
                    SessionController.logException( exc );
                }

                DebugLogger.logDebug( "Requests", "RequestProcessor deinitialized" );
            }
        }
        catch( ThreadDeath exc )
        {
            DebugLogger.logError( "Requests", StringResolver.getString( R.string.RQPROC_THREADDEATH ) );
            // ThreadDeath is held until after clean-up, then rethrown so the thread still ends as
            // requested.
            bThreadDeath = true;
        }
        catch( Exception exc )
        {
            if( exc instanceof TransportException )
            {
                bTransport = true;
            }

            DebugLogger.logError( "Requests", StringResolver.getString( R.string.RQPROC_EXCEPTION ) + exc );
        }

        // Clean up specific to the Request Processor.
        execute();

        // Clean up common to the Request Processors
        {
            // The channel is dropped only after execute, so subclass clean-up can still use it.
            channel = null;
            finish();

            if( true == bTransport )
            {
                SessionController.setStatusCode( 40 );
            }

            // Reset after all clean-up and before any ThreadDeath is rethrown.
            threadGate.reset();
            if( bThreadDeath == true )
            {
                throw new ThreadDeath();
            }
        }
    }
}
