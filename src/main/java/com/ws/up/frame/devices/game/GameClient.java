/*
 * Runs a two-player game session over UDP through a game server. start() opens the connection and
 * sends a bind packet. onRead decodes incoming packets into a server uid assignment, peer state
 * requests or game ops. A heartbeat task keeps sending our game state to the bound peer. Binding,
 * play state, peer status and timing live in fields shared by the callbacks, the heartbeat and the
 * public calls; onRead, onWritten, sendGameStateRequest, stop and the heartbeat all lock on the
 * instance. Our game ops only go out while playState is 2, and stop() closes the connection and
 * resets the session fields.
 */
package com.ws.up.frame.devices.game;

import android.util.Log;

import com.ws.up.base.codec.BasePacket;
import com.ws.up.base.codec.BufferProcessor;
import com.ws.up.base.codec.PacketBuilder;
import com.ws.up.base.comm.CommAddr;
import com.ws.up.base.comm.CommChannel;
import com.ws.up.base.comm.UdpConnection;
import com.ws.up.base.packet.Packet;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.utils.ByteUtils;
import com.ws.utils.IdGenerator;
import com.ws.utils.TaskPool;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class GameClient extends CommChannel.ResultCallback {

  private static final String TAG = GameClient.class.getSimpleName();

  /**
   * Built during class initialisation, so it is the one construction the constructor's counter
   * lets through. start() replaces its host and port with serverHost and serverPort.
   */
  public static GameClient instance = new GameClient("203.0.113.10", 9090);

  /** The game server's address, a setting that start() reads; a run points it at its own server. */
  public static String serverHost = "203.0.113.10";
  /**
   * Port half of the server setting, read by start().
   */
  public static int serverPort = 9090;

  /**
   * Counts constructions; the second one throws.
   */
  private static int instanceCount = 0;
  /**
   * Set from the server's type-0 packet or from the sender of the first same-game state request.
   * While it is null, the heartbeat does nothing and sendGameStateRequest only logs.
   */
  private UniId peerUid = null;
  /**
   * Built in start() from the server setting. It is the address for every outgoing packet and the
   * key stop() uses to find the connection.
   */
  private CommAddr localAddr = null;
  private GameBase game;
  private GameListener listener;
  private String host;
  private int port;

  /**
   * Starts at -1, and stop() resets it to -1. handleStateReq sets 1 when a request comes before
   * any same-game request has been handled, and 2 when the peer's status changes to 2. sendGameOp
   * sends only at 2.
   */
  public byte playState = -1;
  /**
   * onRead sets 1 when the server sends a uid; handleStateReq sets 2 on the first same-game
   * request while it is still 0.
   */
  public byte bindState = 0; // 0--ubnd 1--require bind 2--bind done
  /**
   * State requests whose game type differs from this are logged and otherwise ignored.
   */
  private byte myGameType = -1;
  /**
   * Stays 0 until the first same-game state request. The heartbeat uses 0 versus a positive value
   * to pick which 10-second timeout applies.
   */
  private long lastRecvTime = 0;
  /**
   * One task reused by startHeartBeat; stop() and both timeout tasks remove it from the fast queue
   * and clear it.
   */
  HeartBeatTask heartBeat = null;

  private byte peerStatus = 0;
  private byte peerGameType = -1;
  /**
   * -1 means no status has been seen, so the first status is never treated as a change.
   */
  private byte lastPeerStatus = -1;  // for detecting state change

  /**
   * Set on each startHeartBeat; it is the start of the 10-second wait for a first request.
   */
  private long lastHeartBeatTime = 0;

  /**
   * Every call to these comes from onRead while the instance lock is held.
   */
  public interface GameListener {
    void onRequestBound();  // first req from peer received, now bound to it
    void onBound();         // server sent an uid
    void onPeerPlaying();   // peer has started playing
    void onPinch(byte dist, byte dir);
  }

  // singleton
  private GameClient(String host, int port) {
    this.host = host;
    this.port = port;
    // The static instance takes count 1, so any later construction throws.
    instanceCount++;
    if (instanceCount > 1) {
      throw (new RuntimeException("singleton created twice!"));
    }
  }

  /**
   * Maps 0 to 3 to names; any other code gives null, which string concatenation prints as "null".
   */
  private String resultName(int stat) {
    String result = null;
    switch (stat) {
      case 0:
        result = "SUCC";
        break;
      case 1:
        result = "TIMEOUT";
        break;
      case 2:
        result = "REJECT";
        break;
      case 3:
        result = "FAILED";
        break;
    }
    return result;
  }

  /**
   * If no connection is found for localAddr, nothing is reset and the old session fields remain.
   * Otherwise it detaches this listener before disconnecting, then clears the session state and
   * the heartbeat. serverHost and serverPort are untouched, so start() can read them again.
   */
  public synchronized void stop() {
    UdpConnection conn = (UdpConnection) CoreData.getInstance().connManager.getConnectionInfo(localAddr);
    if (conn == null) {
      Log.e(TAG, "in stop, can not get the connection!!");
    } else {
      conn.setListener((CommChannel.ResultCallback) null);
      CoreData.getInstance().connManager.disconnect(localAddr);
      game = null;
      peerUid = null;
      listener = null;
      localAddr = null;
      host = null;
      port = 0;
      playState = -1;
      myGameType = -1;
      bindState = 0;
      TaskPool.getFastQueue().remove(heartBeat);
      heartBeat = null;
      lastRecvTime = 0;
      lastPeerStatus = -1;
    }
  }

  /**
   * Stored as given; it is the status that state requests send and that sendGameOp checks.
   */
  public void setPlayState(byte ps) {
    playState = ps;
  }

  /**
   * Joins the game server from the setting: the listener gets the game events, the server's
   * datagrams come to onRead, and the bind request carries our uid, which the server hands to the
   * peer; the peer's uid comes back the same way (onBound).
   */
  public void start(GameListener listener, byte gameType) {
    // The listener and game type are stored before any check, so they stay set even when start
    // returns early on a bad address or with UDP off.
    this.listener = listener;
    myGameType = gameType;
    host = serverHost;
    port = serverPort;
    try {
      // getByName may perform a name lookup, which blocks the calling thread.
      localAddr = new CommAddr(port, InetAddress.getByName(host).getAddress());
    } catch (UnknownHostException e) {
      Log.e(TAG, "bad game server address: " + host);
      return;
    }
    UdpConnection conn = CoreData.getInstance().connManager.openUdp(localAddr);
    if (conn == null) {
      Log.e(TAG, "in start, UDP is off!!");
      return;
    }
    conn.setListener(this);
    PacketBuilder.UidCodec bind = new PacketBuilder.UidCodec();
    // The bind packet carries kind 0 and a newly generated uid.
    bind.kind = 0;
    bind.uid = IdGenerator.newId();
    Packet pkt = new PacketBuilder(localAddr, true).setPayloadCodec(bind).setChecksum().getPacket();
    CoreData.getInstance().connManager.onReceive(pkt, this);
  }

  /**
   * Addressed to peerUid. When playState is not 2 the op is logged and dropped.
   */
  private void sendGameOp(BufferProcessor.FieldCodec op) {

    if (playState == 2) {
      Packet pkt = new PacketBuilder(localAddr, true)
              .setTarget((byte) 0, peerUid)
              .setPayloadCodec(op)
              .setChecksum()
              .getPacket();
      CoreData.getInstance().connManager.onReceive(pkt, this);
    } else {
      Log.e(TAG, "not playing but sending data!!!!");
    }
  }

  public void sendPinch(byte strength, byte angle) {
    PacketBuilder.BodyCodec body  = new PacketBuilder.BodyCodec();
    body.payload = new PacketBuilder.BodyCodec.PairCodec(strength, angle);
    sendGameOp(body);
  }

  /**
   * Only kind 1 (pinch) is handled; other kinds are dropped without a log.
   */
  private void handleGameOp(PacketBuilder.HeaderCodec hcodec) {
    switch (hcodec.kind) {
      case 1:
        handlePinch(hcodec);
        break;

    }
  }

  /**
   * Only mode 0 is handled, with its payload read as a pair; other modes are ignored.
   */
  private void handlePinch(PacketBuilder.HeaderCodec hcodec) {
    PacketBuilder.BodyCodec body = (PacketBuilder.BodyCodec) hcodec.delegate;
    switch (body.mode) {
      case 0:
        PacketBuilder.BodyCodec.PairCodec pc = (PacketBuilder.BodyCodec.PairCodec) body.payload;
        Log.i(TAG, "pinch with strength:" + pc.first + ", angle:" + pc.second);
        if (listener != null) {
          listener.onPinch(pc.first, pc.second);
        }
        break;
    }
  }

  private void handleStateReq(PacketBuilder.AttrCodec req, BasePacket.EncryptedPacket.EncryptedHeader header) {
    // lastRecvTime is 0 only before any same-game request, so a request arriving then, even from
    // another game, sets playState to 1.
    if (lastRecvTime == 0) {
      playState = 1;
    }
    peerGameType = req.second;
    Log.i(TAG, "my game type:" + myGameType + ", peer game type:" + peerGameType);
    // A mismatch returns without touching lastRecvTime, so the heartbeat's timeouts run as if
    // nothing arrived.
    if (myGameType != peerGameType) {
      Log.i(TAG, "we are not playing the same game!");
    } else {
      lastRecvTime = System.currentTimeMillis();
      // Binding happens only from state 0. After a server uid (state 1), the sender is not taken
      // as peer and onRequestBound does not fire.
      if (bindState == 0) {
        Log.i(TAG, "first req come from peer:" + ByteUtils.toHex(header.idB.getBytes()) + " ,just bound it");
        peerUid = header.idB;
        bindState = 2;
        startHeartBeat();
        if (listener != null && myGameType == peerGameType) {
          listener.onRequestBound();
        }
      }
      peerStatus = req.third;
      // Example: lastPeerStatus 1 and a new status of 2 fires onPeerPlaying, sets playState to 2
      // and replies at once. Going from 2 to 1 only logs the change.
      if (lastPeerStatus != -1 && lastPeerStatus != peerStatus) {
        Log.i(TAG, "peer status changed from:" + lastPeerStatus + " to:" + peerStatus);
        if (peerStatus == 2) {
          // peer start to play
          if (listener != null) {
            Log.i(TAG, "peer start playing!!");
            listener.onPeerPlaying();
          }
          playState = 2;
          // we should respond now !
          sendGameStateRequest();
        }
      }
      // A status of -1 is stored as -1, so the next status again counts as the first.
      lastPeerStatus = peerStatus;
      // Logging only; no state depends on this switch.
      switch (req.third) {
        case -1:
          Log.i(TAG, "peer game status is \"INVALID\"");
          break;
        case 0:
          Log.i(TAG, "peer game status is \"NOT READY\"");
          break;
        case 1:
          Log.i(TAG, "peer game status is \"READY\"");
          break;
        case 2:
          Log.i(TAG, "peer game status is \"PLAYING\"");
          break;
        default:
          Log.i(TAG, "peer game status unknown! it is:" + req.third);
      }
    }
  }

  /**
   * Reuses the existing task if there is one. Each call schedules it on the fast queue and
   * restarts the first-request timeout clock.
   */
  private void startHeartBeat() {
    if (heartBeat == null) {
      heartBeat = new HeartBeatTask(this);
    }
    Log.i(TAG, "start heart beat!");
    TaskPool.getFastQueue().schedule(heartBeat, 1000L, 0L);

    lastHeartBeatTime = System.currentTimeMillis();
  }

  @Override
  public synchronized void onWritten(Packet packet, int stat) {
    Log.i(TAG, "MsgSent stat:" + resultName(stat));
  }

  /**
   * Needs a non-zero bindState and a peerUid, and sends our game type and playState to the peer.
   * It is called by the heartbeat and by handleStateReq, which already hold this lock; Java locks
   * are reentrant, so those calls do not block.
   */
  public synchronized void sendGameStateRequest() {
    if (bindState == 0) {
      Log.e(TAG, "sendGameStateRequest trying to get peer game state when not bound");
    } else {
      if (peerUid == null) {
        Log.e(TAG, "sendGameStateRequest peer uid not valid!");
      } else {
        Packet pkt = new PacketBuilder(localAddr, true)
                .setTarget((byte) 0, peerUid)
                .setPayloadCodec(new PacketBuilder.AttrCodec(myGameType, playState))
                .setChecksum()
                .getPacket();
        CoreData.getInstance().connManager.onReceive(pkt, this);
      }
    }
  }

  @Override
  public synchronized void onRead(Packet packet, int stat) {
    Log.i(TAG, "MsgRecved stat:" + resultName(stat) + "message len is " + packet.length);
    if (packet.length < 46) {
      Log.e(TAG, "we have received a message with length:" + packet.length);
    } else {
      if (stat == 0) {
        // parse the message
        BasePacket.EncryptedPacket pkt = new BasePacket.EncryptedPacket();
        pkt.header = new BasePacket.EncryptedPacket.EncryptedHeader();
        pkt.body = new BasePacket.FramedPacket();
        pkt.body.body = new PacketBuilder.RootCodec();
        PacketBuilder.RootCodec bcodec = (PacketBuilder.RootCodec) pkt.body.body;
        BasePacket.EncryptedPacket.EncryptedHeader header = pkt.header;

        int parsed = pkt.decode(packet.buffer, 0);
        // A length mismatch is only logged; the decoded fields are still used.
        if (parsed != packet.length) {
          Log.e(TAG, "parse error ? msg len:" + packet.length + ",parsed len:" + parsed);
        }
        // the receiver id
        UniId rcvid = IdGenerator.newId();
        switch (bcodec.type) {
          case 0:
            PacketBuilder.UidCodec payload = (PacketBuilder.UidCodec) bcodec.delegate;
            Log.i(TAG, "server sent an uid:" + payload.uid);
            // The server's uid becomes the peer target with bindState 1, and the heartbeat starts
            // sending state requests to it.
            peerUid = payload.uid;
            bindState = 1;
            if (listener != null) {
              listener.onBound();
            }
            startHeartBeat();
            break;
          case 1:
            PacketBuilder.AttrCodec req = (PacketBuilder.AttrCodec) bcodec.delegate;
            Log.i(TAG, "req state from peer:" + ByteUtils.toHex(header.idB.getBytes()));
            // verify the receiver id ( must be ourself )
            if (!rcvid.equals(header.idC)) {
              Log.e(TAG, "req state from peer but receiver id is messed up, will not respond!");
            } else {
              handleStateReq(req, header);
            }
            break;
          case 3:
            PacketBuilder.HeaderCodec hcodec = (PacketBuilder.HeaderCodec) bcodec.delegate;
            Log.i(TAG, "game op from peer:" + ByteUtils.toHex(header.idB.getBytes()));
            // verify the receiver id ( must be ourself )
            if (!rcvid.equals(header.idC)) {
              Log.e(TAG, "ame op from peer but receiver id is messed up, will not respond!");
            } else {
              handleGameOp(hcodec);
            }
            break;
          default:
            Log.e(TAG, "unkown command?");
        }
      }
    }
  }

  /**
   * Each run holds the client's lock and returns at once while there is no peer uid. Otherwise it
   * checks two 10-second timeouts and sends a state request. Example: with lastRecvTime 0 and
   * lastHeartBeatTime T, a run at T+10001 posts FirstTimeoutTask; with lastRecvTime R>0, a run at
   * R+10001 posts TimeoutTask. Both tasks stop the heartbeat.
   */
  static class HeartBeatTask implements Runnable {

    /**
     * Back-reference that the timeout tasks use to reach the client's heartBeat field.
     */
    GameClient client;

    public HeartBeatTask(GameClient client) {
      this.client = client;
    }

    @Override
    public void run() {
      synchronized (client) {
        if (client.peerUid == null) {
          return;
        }
        long cur = System.currentTimeMillis();
        // 10 seconds no req arrived and no state message
        if (client.lastRecvTime == 0 && cur - client.lastHeartBeatTime > 10000L) {
          Log.e(TAG, "no state msg from user after 10 seconds and not a single req packet received");
          TaskPool.getSlowQueue().post(new FirstTimeoutTask(this));
        }
        // 10 seconds no request
        if (cur - client.lastRecvTime > 10000L && client.lastRecvTime > 0) {
          Log.e(TAG, "no state msg from user after 10 seconds");
          TaskPool.getSlowQueue().post(new TimeoutTask(this));
        }
        // This runs after the timeout checks, so a run that posts a timeout still sends one more
        // request.
        client.sendGameStateRequest();
        Log.i(TAG, "sent a stat to uid:" + ByteUtils.toHex(client.peerUid.getBytes()) + " time since last recv:" + (cur - client.lastRecvTime));
      }
    }

}

}
