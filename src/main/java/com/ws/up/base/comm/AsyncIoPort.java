/*
 * Runs one direction of a channel's traffic, send or receive, by taking queued messages one at a
 * time and handing each to an IoHandler. submit wraps a packet with its callback and an optional
 * timeout task, then pushes it on the queue. pump claims the port through the busy flag, takes the
 * next message and calls tryProcess, which either starts it or finishes it at once and moves on. A
 * started message stays pending and keeps the port busy until onIoResult, usually reached through
 * IoResultListener, or MsgTimeoutTask completes it; onIoResult then releases the port and posts a
 * new pump. Each message's status moves from 0 to 1 under its own lock, and both onIoResult and
 * MsgTimeoutTask act only while it is still 0, so whichever comes first reports the message.
 */
package com.ws.up.base.comm;

import android.util.Log;

import com.ws.up.base.packet.Packet;
import com.ws.utils.BufferPool;
import com.ws.utils.TaskPool;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Asynchronous IO port, handling its queued messages one by one.
 */
abstract class AsyncIoPort
{
    CommChannel connection = null;
    IoHandler listener = null;
    BufferPool queue = null;
    /**
     * Message currently handed to the handler. It is set only while busy is held, and onIoResult
     * reads it to find which message a result belongs to.
     */
    private CommChannel.PendingMessage pending = null;
    /**
     * True while one pump owns the port, from claiming it until the message is rejected, the queue
     * is empty, or a result or timeout calls clearPending. Its monitor also serialises tryProcess,
     * onIoResult and clearPending.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Set by every pump before it tries to claim the port, and cleared by the pump that claims it.
     */
    private final AtomicBoolean pumpRequested = new AtomicBoolean(false);
    /**
     * Direction of this port: true routes messages to onSend and onWritten, false to onRecv and
     * onRead.
     */
    boolean send = true;
    String tag = "AsyncIOPort";

    /**
     * Performs the actual transfer, and each method returns whether the operation was started.
     * These defaults return false, which tryProcess treats as a failed start, so the port moves on
     * to the next message. tryProcess calls the timeout overloads, and MsgTimeoutTask calls the
     * shorter ones after a message expires.
     */
    public static abstract class IoHandler
    {
        public boolean onSend(CommChannel connection, Packet pkt) {
            return false;
        }

        public boolean onSend(CommChannel connection, Packet pkt, long timeout) {
            return false;
        }

        public boolean onRecv(CommChannel connection, Packet pkt) {
            return false;
        }

        public boolean onRecv(CommChannel connection, Packet pkt, long timeout) {
            return false;
        }
    }

    public static abstract class IoResultListener
    {
        /**
         * Maps a raw completion status to the port's status: 0 stays 0, 1 stays 1, and 2 and 3
         * both become 3.
         */
        private static final int[] statusMap = new int[] {
                0,
                1,
                3,
                3,
        };

        static {
            // Makes class loading fail if statusMap is edited to a length other than 4.
            if (statusMap.length != 4) {
                throw new IllegalArgumentException("IOPort map length invalid...");
            }
        }

        /**
         * Out-of-range codes take the entry at index 2, so -1 or 7 maps to 3, the same as 2.
         */
        public static int mapStatus(int status) {
            return (status >= 0 && status < statusMap.length) ? statusMap[status] : statusMap[2];
        }

        private AsyncIoPort sendPort = null, recvPort = null;

        /**
         * Both ports are required, because onWritten always forwards to sendPort and onRead always
         * forwards to recvPort.
         */
        public IoResultListener(AsyncIoPort sendPort, AsyncIoPort recvPort) {
            if (sendPort == null || recvPort == null) {
                throw new IllegalArgumentException("IOPortLsnr must init with a valid IOConfigMachine!");
            }
            this.sendPort = sendPort;
            this.recvPort = recvPort;
        }

        protected abstract String getTag();

        public void onWritten(int status, CommChannel connection, Packet packet) {
            Log.v(getTag(), "Written Conn(" + connection.getAddress() + "): ret = " + status +
                    ", buf(" + packet.length + ") = " + packet.describe());
            sendPort.onIoResult(packet, mapStatus(status));
        }

        public void onRead(int status, CommChannel connection, Packet packet) {
            Log.v(getTag(), "Read Conn(" + connection.getAddress() + "): ret = " + status +
                    ", buf(" + packet.length + ") = " + packet.describe());
            recvPort.onIoResult(packet, mapStatus(status));
        }
    }

    /**
     * Registers a PortWakeListener on the queue's dispatcher so that queue events call pump.
     * extMsg turns on in-flight tracking of started send messages.
     */
    private AsyncIoPort(BufferPool queue, boolean send, IoHandler listener, boolean extMsg) {
        this.queue = queue;
        this.send = send;
        tag = this.send ? "AsyncSend" : "AsyncRecv";
        trackInFlight = extMsg;
        this.listener = listener;
        this.queue.dispatcher.add(new PortWakeListener(this));
    }

    /**
     * Always uses a fresh queue and leaves in-flight tracking off.
     */
    public AsyncIoPort(boolean isSend, IoHandler listener, CommChannel connection) {
        this(new BufferPool(), isSend, listener, false);
        this.connection = connection;
    }

    /**
     * Keys of the send messages started while trackInFlight is set, each mapped to this port. An
     * entry leaves when its message completes, and clearPending drops them all.
     */
    private final HashMap inFlight = new HashMap<MsgKey, AsyncIoPort>();
    private boolean trackInFlight = false;

    private static class MsgKey
    {
        public int tag = 0;

        public static MsgKey fromMessage(Packet pkt) {
            // Key from bytes 5 and 6 of the packet, or -1
            int key = -1;
            if (pkt != null) {
                // Needs at least 7 bytes so that indexes 5 and 6 are in the used range; otherwise
                // the key stays -1.
                if (pkt.buffer != null && pkt.length > 6 && pkt.lastIndex() >= pkt.length) {
                    // Big-endian: buffer[5] = 0x12 and buffer[6] = 0x34 give key 0x1234 (4660).
                    key = ((pkt.buffer[5] & 0xFF) << 8) | (pkt.buffer[6] & 0xFF);
                }
            }
            return new MsgKey(key);
        }

        public MsgKey(int tag) {
            this.tag = tag;
        }

        @Override
        public boolean equals(Object o) {
            return o == this ||
                    (o instanceof MsgKey && ((MsgKey)o).tag == tag);
        }

        @Override
        public int hashCode() {
            // Only the low byte feeds the hash, so keys 0x1234 and 0x0534 share a bucket; equals
            // still tells them apart by the full tag.
            return tag & 0xFF;
        }
    }

    /**
     * Starts msg if the port is still claimed, and returns true only when the handler reports a
     * started transfer. Inactive, buffer-less and empty send messages are finished here without
     * reaching the handler, and they release the port. If the handler refuses, this returns false
     * with pending still set, leaving pump to release the port.
     */
    private boolean tryProcess(CommChannel.PendingMessage msg) {
        boolean started = false;

        // Acts only for the pump that holds busy. The check is repeated under the lock because a
        // timeout task may call clearPending in between.
        if (busy.get()) {
            synchronized (busy) {
                if (busy.get() && msg != null) {
                    synchronized (msg) {
                        if (!msg.message.active.get()) {
                            Log.w(getLogTag(), "A already " + (send ? "sended" : "recved") + " processed message passed!");
                            // The message was already completed elsewhere, so it is marked done,
                            // its timeout is cancelled and the port is released with no callback.
                            msg.status = 1;
                            TaskPool.getSlowQueue().remove(msg.timeoutTask);
                            clearPending();
                        }
                        else if (msg.message.buffer == null || (send && msg.message.length == 0)) {
                            Log.w(getLogTag(), "A " + (send ? "sended" : "recved") + " message passed because of" +
                                    " (msg.content == " + null + "), or" + " (msg.contLen == " + msg.message.length + ")");
                            msg.status = 1;
                            TaskPool.getSlowQueue().remove(msg.timeoutTask);
                            if (msg.callback != null) {
                                if (send) {
                                    // Reports 0 for a zero-length message and 2 when the buffer is
                                    // null. For example, a send with a buffer and length 0 reports
                                    // 0, and a receive with a null buffer and length 5 reports 2.
                                    msg.callback.onWritten(msg.message, msg.message.length == 0 ? 0 : 2);
                                }
                                else {
                                    msg.callback.onRead(msg.message, msg.message.length == 0 ? 0 : 2);
                                }
                            }
                            clearPending();
                        } else {
                            // Set before the handler is called, since the result may reach
                            // onIoResult before the call returns and must find this message.
                            pending = msg;
                            Log.d(getLogTag(),
                                    "Try start to port." + (send ? "AsyncSend" : "AsyncRecv") + "...");
                            Log.d(getLogTag(),
                                    "Try start to port:" + listener + ", conn:" + connection);
                            if (send) {
                                started = listener.onSend(connection, msg.message, msg.timeout);
                            } else {
                                started = listener.onRecv(connection, msg.message, msg.timeout);
                            }

                            // Only a started send is recorded, keyed by bytes 5 and 6 of its
                            // packet.
                            if (started && trackInFlight) {
                                if (send) {
                                    inFlight.put(MsgKey.fromMessage(pending.message), this);
                                }
                            }
                        }
                    }   // End synchronized(pending)
                }
                else {
                    // Either the port was released meanwhile or msg is null; this makes sure the
                    // port ends up released.
                    clearPending();
                }
            }   // End synchronized(busy)
        }

        return started;
    }

    /**
     * Waked from send/recv complete, or send a new request
     */
    final void pump() {
        // Should not enter twice (or infinite loop!)

        pumpRequested.set(true);
        // Each pass claims the port and takes one message. It then either leaves that message
        // running or releases the port and tries the next one.
        while (true) {
            // Another pump owns the port. That pump will see pumpRequested and run another pass,
            // so this call can return.
            if (!busy.compareAndSet(false, true)) {
                break;
            }
            // Cleared only after claiming, so that only requests made from now on force another
            // pass.
            pumpRequested.set(false);

            // Try handle next message one-by-one
            CommChannel.PendingMessage msg = (CommChannel.PendingMessage) queue.acquire();
            if (msg == null) {
                // The port is released here, and the loop runs again if a pump was turned away
                // meanwhile.
                clearPending();
                if (pumpRequested.get()) {
                    continue;
                }
                break;
            }
            // A started message keeps busy set until onIoResult or the timeout task releases it.
            if (tryProcess(msg)) {
                break; // Started
            }
            Log.d(getLogTag(), "Start " + (send ? "send" : "recv") + " msg failed...");
            // Releases the port so that the next pass can claim it for the next message.
            clearPending();
        }
    }

    public long clampTimeout(long timeout) {
        // Zero or negative gives 0 and anything above 20000 gives 20000: 35000 becomes 20000,
        // while 1500 stays 1500.
        return (timeout > 0 ? (timeout > 20000 ? 20000 : timeout) : 0);
    }

    protected String getLogTag() {
        return AsyncIoPort.class.getSimpleName();
    }

    /**
     * Completes the pending message with the given status and returns true. If the port is idle,
     * the result belongs to nothing and this returns false.
     */
    public boolean onIoResult(Packet buffer, int status) {
        boolean ignored = true;

        if (busy.get()) {
            // Checked again under the lock
            synchronized (busy) {
                if (busy.get()) {
                    CommChannel.PendingMessage msg = pending;
                    if (msg != null) {
                        synchronized(msg) {
                            // Only the first of result and timeout reports the message; whichever
                            // comes second finds status 1 and does nothing.
                            if (msg.status == 0) {
                                msg.status = 1;
                                // A result later than the message's own timeout is reported as
                                // status 1. With timeout 2000 and the result arriving after 2500
                                // ms, any status becomes 1.
                                if (msg.timeout > 0 && System.currentTimeMillis() - msg.startTime > msg.timeout) {
                                    status = 1;
                                }

                                TaskPool.getSlowQueue().remove(msg.timeoutTask);
                                if (msg.callback != null) {
                                    if (send) {
                                        msg.callback.onWritten(msg.message, status);
                                    }
                                    else {
                                        if (buffer != null) {
                                            // len starts at msg.message.lastIndex() and is capped
                                            // at buffer.length. With 20 and 8, 8 bytes are copied
                                            // and length becomes 8.
                                            int len = msg.message.lastIndex();
                                            if (len > buffer.length) {
                                                len = buffer.length;
                                            }
                                            msg.message.length = len;
                                            System.arraycopy(buffer.buffer, 0, msg.message.buffer, 0, len);
                                        }
                                        msg.callback.onRead(msg.message, status);
                                    }
                                }
                            }   // End if (msg.status == 0)
                        }   // End synchronized(pending)
                    }
                    // The port is released even when the message was already completed, so a late
                    // result still frees it.
                    clearPending();
                    if (trackInFlight) {
                        if (send) {
                            inFlight.remove(MsgKey.fromMessage(msg.message));
                        }
                    }
                }
            }   // End synchronized(busy)

            // Posted rather than called, so the next message starts outside this callback and its
            // locks.
            TaskPool.getQueue().post(AsyncPortPump.create(this)); // We complete a IO, send next.
            ignored = false;
        }

        return !ignored;
    }

    public boolean submit(Packet packet, CommChannel.ResultCallback callback, long timeout) {
        MsgTimeoutTask timeoutTask;

        // A negative timeout means the default of 2000 ms, and zero means no timeout task at all.
        if (timeout < 0) {
            timeout = 2000;
        }

        CommChannel.PendingMessage msg = new CommChannel.PendingMessage(packet, callback, timeout);

        if (timeout > 0) {
            // Schedule timeout task
            msg.timeoutTask = timeoutTask = new MsgTimeoutTask(AsyncIoPort.this, msg, packet, callback);
            // The delay is capped at 20000 ms while the message keeps its full timeout, so a
            // timeout of 30000 makes the task fire after 20000 ms.
            TaskPool.getSlowQueue().postDelayed(timeoutTask, clampTimeout(timeout));
        }

        return queue.push(msg);
    }

    /**
     * Clear the current message and release the port.
     */
    public boolean clearPending() {
        // Releases only a claimed port. pending is dropped before busy so that a new claimer never
        // sees the old message.
        synchronized (busy) {
            if (busy.get()) {
                pending = null;
                busy.set(false);
            }
        }

        // Clear the in-flight keys too
        inFlight.clear();

        return true;
    }
}
