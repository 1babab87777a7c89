/*
 * Per-request receiver that checks a reply against the session it was sent with and hands the
 * result to a RecvCallback. A status 0 read whose header matches the session is passed on with
 * status 0, together with the processor that read the header. A mismatched header and any other
 * read status are both reported as status 3 with a null packet and processor, so the callback
 * cannot tell them apart.
 */
package com.ws.up.frame.devices;

import android.util.Log;

import com.ws.up.base.codec.BasePacket;
import com.ws.up.base.codec.BufferProcessor;
import com.ws.up.base.comm.CommChannel;
import com.ws.up.base.packet.Packet;
import com.ws.utils.ByteUtils;

class SessionMsgReceiver extends CommChannel.ResultCallback
{
    final BaseDevice device;
    final int protocolId;
    final BasePacket.FramedPacket session;
    final BaseDevice.RecvCallback callback;

    SessionMsgReceiver( BaseDevice _cntxt, int _proId, BasePacket.FramedPacket _session, BaseDevice.RecvCallback _callback )
    {
        device      = _cntxt;
        protocolId  = _proId;
        session     = _session;
        callback    = _callback;
    }

    @Override
    public void onRead(Packet result, int status)
    {
        // Logs "--" when the packet fills its whole buffer, and otherwise the hex of the used
        // bytes.
        Log.i( BaseDevice.TAG,"ProtId("+protocolId+") recvMsg("+status+"): "+((result.length == result.buffer.length)?"--":ByteUtils.toHex( result.buffer,result.length )));
        if( status == 0)
        {
            BufferProcessor repBP = result.toProcessor();
            BasePacket.FramedPacket repObj = device.checkHeader(repBP);

            if( device.isReplyOf(repObj, session) )
            {
                callback.onRecv(repObj, repBP, 0);
            } else {
                Log.i( BaseDevice.TAG,"CheckSessValid() failed..." );
                callback.onRecv(null, null, 3);
            }
        } else {
            callback.onRecv(null, null, 3);
        }
    }
}
