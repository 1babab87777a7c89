/*
 * Bluetooth LE link to one device that cuts each outgoing packet into pieces written to GATT
 * characteristics and reassembles incoming pieces. The constructor wires one LeIoPort to send and
 * receive LeChannels and an LeCommPort; write and read submit only once ensureConnected sees state
 * 4. init has GattConnectTask create the GATT object on the main thread, and GattCallback then
 * moves the state and feeds each written, read or notified piece back to LeIoPort. TI uses write
 * slots 0 to 3 and read slots 4 to 7 with 18-byte pieces; CSR uses slot 0 with a header byte and
 * 17 data bytes.
 */
package com.ws.up.base.comm;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ws.up.base.packet.Packet;
import com.ws.utils.ByteUtils;
import com.ws.utils.TaskPool;
import com.ws.utils.Util.Throttle;

import java.util.UUID;

@SuppressLint("NewApi")
public final class LeConnection extends CommChannel {

    public static final String TAG = LeConnection.class.getSimpleName();

    /**
     * Built from 16-bit values on the Bluetooth base UUID; 0xF371, for example, becomes
     * 0000F371-0000-1000-8000-00805F9B34FB.
     */
    public static final UUID[] SERVICE_UUIDS = new UUID[] {
            uuidFromShort(0xF371),
            uuidFromShort(0xFEF1)
    };

    /**
     * Entry 0 is a 16-bit value in hex that serviceUuid expands; entry 1 is already a full UUID
     * string.
     */
    private static String[] SERVICE_UUID_STRINGS = new String[] {
            "8007",
            "C4EDC000-9DAF-11E3-8007-00025B000B00"
    };

    /**
     * 16-bit UUIDs of the eight piece characteristics, in the slot order used by characteristics
     * and pieceUuid.
     */
    private static int[] UUID_OFFSETS = new int[] { 0xFFF1, 0xFFF2, 0xFFF3, 0xFFF4, 0xFFF5, 0xFFF6, 0xFFF7, 0xFFF8 };

    /**
     * Period handed to initLimiter, which init must pass before it starts a connection attempt.
     */
    private static long INIT_TIMEOUT_MS = 4000L;

    // leDev
    BluetoothDevice device = null;

    BluetoothGatt gatt = null;
    BluetoothGattService gattService = null;
    /**
     * Eight slots that indexOf matches by identity. resetGatt replaces the array, so
     * characteristics from an earlier GATT object no longer match.
     */
    BluetoothGattCharacteristic[] characteristics = new BluetoothGattCharacteristic[8];
    public int lastStatus = -1000;
    ChipType chipType = ChipType.UNKNOWN;

    private Throttle initLimiter = new Throttle(INIT_TIMEOUT_MS);

    /**
     * Shared by both channels and called by GattCallback; it holds the send and receive progress.
     */
    LeIoPort sendPort = null;
    private AsyncIoPort.IoResultListener port = null;

    private LeChannel sendChannel = null;
    private LeChannel receiveChannel = null;

    BluetoothGattCallback gattCallback = new GattCallback(this);
    private Integer errorCount = 0;

    /**
     * Gates both connectGatt and disconnectGatt, so a connect and a disconnect draw on the same
     * limiter.
     */
    private Throttle connectLimiter = new Throttle(1000L);

    /**
     * Result of the last gatt.connect the limiter allowed; connectGatt returns it unchanged when
     * the limiter refuses.
     */
    private boolean connected = false;

    public static enum ChipType {
        TI,
        CSR,
        UNKNOWN,
    };

    public LeConnection(BluetoothDevice device, boolean autoConnect, ChipType chip) {
        if (device == null) {
            throw new IllegalArgumentException("LEConn must init with a valid BluetoothDevice, not null!");
        }

        this.chipType = chip;
        this.device = device;
        // The address records whether the chip is TI, so chipType has to be set before this line.
        this.address = new CommAddr(device.getAddress(), isTi());
        // Starts in state 1. With autoConnect the constructor calls init right away; otherwise the
        // first readiness or alive check does.
        this.setState(1);
        this.sendPort = new LeIoPort(this);
        // Both channels run on the same LeIoPort, which keeps a separate TransferState for each
        // direction.
        this.sendChannel = new LeChannel(true, sendPort, this);
        this.receiveChannel = new LeChannel(false, sendPort, this);
        this.port = new LeCommPort(this, sendChannel, receiveChannel);

        if (autoConnect) {
            init();
        }
    }

    /**
     * Compares by reference rather than UUID and returns characteristics.length (8) for null or an
     * unknown characteristic, which callers treat as invalid.
     */
    int indexOf(BluetoothGattCharacteristic character) {
        if (character != null) {
            for (int i = 0; i < characteristics.length; i ++) {
                if (character == characteristics[i]) {
                    return i;
                }
            }
        }

        return characteristics.length;
    }

    public static UUID uuidFromShort(int shortUuid) {
        // Puts the low 16 bits on the Bluetooth base UUID; 0xFFF1 gives
        // 0000FFF1-0000-1000-8000-00805F9B34FB.
        return UUID.fromString(String.format("0000%04X-0000-1000-8000-00805F9B34FB", shortUuid & 0xFFFF));
    }

    static final UUID pieceUuid(int idx) {
        // idx must be 0 to 7; any other value throws ArrayIndexOutOfBoundsException.
        return uuidFromShort(UUID_OFFSETS[idx]);
    }

    static final UUID serviceUuid(int idx) {
        // Index 0 parses "8007" as hex 0x8007 and yields 00008007-0000-1000-8000-00805F9B34FB.
        return idx == 0 ? uuidFromShort(Integer.parseInt(SERVICE_UUID_STRINGS[idx], 16)) : UUID.fromString(SERVICE_UUID_STRINGS[idx]);
    }

    /**
     * How many pieces one message is cut into.
     * @param msgLen Length of message.
     * @return Parts of packets should be cut off.
     */
    private final int cutCount(int msgLen) {
        int cutSize = chipType == ChipType.CSR ? 17 : 18 ;
        // Ceiling division. A 40-byte message gives (40 + 17) / 18 = 3 pieces on TI and (40 + 16)
        // / 17 = 3 on CSR. Length 0 gives 0, which onSend rejects.
        return (msgLen + cutSize - 1) / cutSize;
    }

    private BluetoothGattCharacteristic getReadChar(int index) {
        // On TI, piece i is read from slot i + 4; every CSR piece comes through slot 0. TI indexes
        // of 4 or more and CSR indexes of 16 or more return null.
        return index < getReadCharCount() ? chipType == ChipType.CSR ? characteristics[0] : characteristics[index + 4] : null;
    }

    private BluetoothGattCharacteristic getWriteChar(int index) {
        // Returns null outside 0 to count - 1. TI pieces use slots 0 to 3, and CSR pieces always
        // use slot 0.
        return (index >= 0 && index < getWriteCharCount()) ? chipType == ChipType.CSR ? characteristics[0] : characteristics[index] : null;
    }

    private final int getCutSize() {
        // CSR pieces give one of their 18 bytes to the header, which leaves 17 for data.
        return chipType == ChipType.CSR ? 17 : 18;
    }

    private final int getReadCharCount() {
        // With 4 TI pieces, one TI message holds at most 4 × 18 = 72 bytes.
        return chipType == ChipType.CSR ? 16 : 4;
    }

    private final int getWriteCharCount() {
        return chipType == ChipType.CSR ? 16 : 4;
    }

    // Link states: 1 and 2 before the GATT services are set up, 3 connecting,
    // 4 connected, 5 disconnecting, 6 disconnected.
    private boolean ensureConnected() {
        // State 1 starts init and states 5 and 6 retry connect. Only state 4 counts as ready, so a
        // call that has just started connecting still returns false.
        if (getState() == 1) {
            init();
        }

        if (getState() == 6 || getState() == 5) {
            connect();
        }

        return getState() == 4;
    }

    final boolean connectGatt() {
        // When the limiter refuses, no connect is issued and the previous result is returned.
        if (connectLimiter.tryAcquire()) {
            Log.i(TAG, "Connecting: " + this);
            connected = gatt.connect();
        }
        return connected;
    }

    private void disconnectGatt() {
        // Skipped whenever connectLimiter refuses, as well as when no GATT object exists.
        if (connectLimiter.tryAcquire() && gatt != null) {
            Log.i(TAG, "Disconnecting: " + this);
            gatt.disconnect();
        }
    }

    @Override
    public void reset() {
        // clearState disconnects and ends pending channel I/O before the GATT object is closed.
        clearState();

        resetGatt();

        // With device null, init refuses to start again, so a connection that has been reset
        // cannot be reused.
        device = null;
        this.address = null;
        this.setState(1);

        super.reset();
    }

    @Override
    public boolean write(Packet packet, ResultCallback sendOpt, long timeout) {
        // isReady may start init or connect as a side effect; the packet is submitted only in
        // state 4.
        return sendPort.isReady() && sendChannel.submit(packet,  sendOpt, timeout);
    }

    @Override
    public void clearState() {
        disconnect();
        // Result 2 with no packet ends pending operations on each channel before the base state is
        // cleared.
        sendChannel.onIoResult(null, 2);
        receiveChannel.onIoResult(null, 2);
        super.clearState();
    }

    @Override
    public boolean read(Packet packet, ResultCallback sendOpt, long timeout) {
        return sendPort.isReady() && receiveChannel.submit(packet, sendOpt, timeout);
    }

    @Override
    protected CommAddr createAddress() {
        // Needs device, which reset sets to null.
        return new CommAddr(device.getAddress(), isTi());
    }

    @Override
    public String getDeviceName() {
        return device != null ? device.getName() : "LE Conn";
    }

    @Override
    public synchronized boolean connect() {
        // checkAlive may call init first; a connect is issued only from state 6.
        if (checkAlive() && getState() == 6) {
            Log.i(TAG, "Try to connecting: " + this);
            connectGatt();
        }

        // Returns the state at the time of the call; the connect itself completes later in
        // GattCallback.
        return getState() == 4;
    }

    @Override
    public synchronized boolean disconnect() {
        Log.i(TAG, "Disconnect a LE connection");
        // A disconnect is issued only from states 3 and 4, and the call returns before the link is
        // down.
        if (getState() != 1 && getState() != 2 && (getState() == 4 || getState() == 3)) {
            disconnectGatt();
        }

        return getState() == 6;
    }

    @Override
    protected boolean checkAlive() {
        // States 1 and 2 mean the GATT side is not set up, so init is tried; the link counts as
        // alive only once it has left those states.
        if (getState() == 1 || getState() == 2) {
            init();
        }

        return getState() != 1 && getState() != 2;
    }

    public boolean isTi() {
        return chipType == ChipType.TI;
    }

    public ChipType getChipType() {
        return chipType;
    }

    public void init() {
        if (device == null) {
            Log.i(TAG, "A LEConn that leDev setted to null CANNOT init again!");
        } else {
            Log.i(TAG, "try to init connection: " + getAddress());

            if (initLimiter.tryAcquire()) {
                Log.i(TAG, "Start to init connection: " + getAddress());

                // State 1 is set on every granted attempt, even when a GATT object already exists
                // and no new connection is made.
                setState(1);

                Runnable Gatt_connect = new GattConnectTask(this);

                // The GATT connection is created on the main thread, and only once.
                if (gatt == null) {
                    // Runs inline when already on the main looper; otherwise it is posted to a
                    // main-thread Handler.
                    if (Looper.getMainLooper().equals(Looper.myLooper())) {
                        Gatt_connect.run();
                    } else {
                        new Handler(Looper.getMainLooper()).post(Gatt_connect);
                    }
                }
            }
        }
    }

    public AsyncIoPort.IoResultListener getPort() {
        return port;
    }

    @Deprecated
    protected void noop() {}

    public void resetGatt() {
        Log.i(TAG, "Clear a LEConn Stack: " + this);
        if (gatt != null) {
            // The disconnect goes first, then the close. Close errors are printed and otherwise
            // ignored, so the fields below are always cleared.
            gatt.disconnect();
            try {
                gatt.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        gatt = null;
        gattService = null;
        // Fresh empty slots, so characteristics from the closed GATT object no longer match in
        // indexOf.
        characteristics = new BluetoothGattCharacteristic[8];

        // State 1 makes the next ensureConnected or checkAlive call init again.
        setState(1);
    }

    @Override
    public String toString() {
        return "{ addr: " + getAddress() + ", desc:" + (device != null ? device.toString() + "/" + device.getName() : "null")  + "}";
    }




    /**
     * Runs one send and one receive at a time, piece by piece. Each finished GATT write or read
     * calls onPieceSent or onPieceReceived, which starts the next piece or reports the packet to
     * the connection's port.
     */
    static class LeIoPort extends AsyncIoPort.IoHandler {

        LeConnection conn = null;
        /**
         * Progress of the current outgoing packet; onSend resets it, so a new send drops any send
         * still in flight.
         */
        LeIoPort.TransferState sendState = new TransferState();
        /**
         * Progress and assembly buffer for the incoming packet.
         */
        LeIoPort.TransferState recvState = new TransferState();
        // XOR key for the first TI piece; placeholder values, fill in the device's table.
        private final int[] XOR_TABLE = new int[72];

        LeIoPort(LeConnection c) {
            conn = c;
        }

        /**
         * Reports result 2 through onRead; used when the first read cannot be issued.
         */
        final void fireSendDone(final CommChannel link, final Packet packet) {
            conn.getPort().onRead(2, link, packet);
        }

        /**
         * Reports result 2 through onWritten; used when the first piece cannot be written.
         */
        final void fireSendFail(final CommChannel link, final Packet packet) {
            conn.getPort().onWritten(2, link, packet);
        }

        final void completeSend() {
            // Reports result 0 for the packet held in sendState once the last piece is confirmed.
            conn.getPort().onWritten(0, conn, sendState.message);
        }

        @Override
        public boolean onSend(CommChannel link, Packet packet) {
            // Only clears the send state and reports success; nothing is written.
            sendState.reset();
            Log.v(TAG, "Clear LEIOPort's SendIO ignored...");
            return true;
        }

        @Override
        public boolean onSend(CommChannel link, Packet packet, long timeout) {
            boolean sendResult = false;
            int cuts = conn.cutCount(packet.length);

            // Rejects empty packets and any packet needing more pieces than the chip has write
            // slots; 73 bytes on TI, for example, needs 5 of 4.
            if (cuts <= 0 || cuts > conn.getWriteCharCount()) {
                Log.w(TAG, "Cannot write because message not valid: " + packet);
            } else {
                sendState.reset();
                sendState.cutCount = cuts;
                // The bytes are copied into the 256-byte sendState.buffer, so later pieces are
                // taken from this copy.
                System.arraycopy(packet.buffer, 0, sendState.buffer, 0, packet.length);
                sendState.totalLen = packet.length;
                sendState.message = packet;

                // Moves pieceIdx from -1, set by reset, to 0, the first piece.
                sendState.pieceIdx ++;
                if (writePiece(sendState.pieceIdx)) {
                    sendResult = true;
                } else {
                    Log.w(TAG, "Cannot write because send first packet failed: " + packet);
                    // The failure is reported from the task queue, after this method has already
                    // returned false.
                    TaskPool.getQueue().post(() -> fireSendFail(link, packet));
                }
            }

            return sendResult;
        }


        @Override
        public boolean onRecv(CommChannel link, Packet packet) {
            // Only clears the receive state and returns false; nothing is read.
            recvState.reset();
            Log.v(TAG, "Clear LEIOPort's SendIO ignored...");
            return false;
        }

        @Override
        public boolean onRecv(CommChannel link, Packet packet, long timeout) {
            boolean result = false;

            recvState.reset();
            // This packet receives the assembled bytes once the message is complete.
            recvState.message = packet;

            // On TI this reads the first read slot. On CSR readPiece issues nothing and returns
            // true, and the data comes by notification.
            if (readPiece(0)) {
                result = true;
            } else {
                Log.w(TAG, "Cannot read because receive first packet failed: " + packet);
                TaskPool.getQueue().post(() -> fireSendDone(link, packet));
            }

            return result;
        }

        public boolean isReady() {
            // May start init or connect; true only in state 4.
            return conn.ensureConnected();
        }

        boolean onPieceSent(int charIndex) {
            Log.v(TAG, "Sent packet: " + charIndex + ", conn: " + conn);

            boolean sentResult = true;

            // -1 comes from CSR writes, which all share one characteristic.
            if (charIndex == -1)
                charIndex = sendState.pieceIdx;

            if (conn.chipType == ChipType.TI) {
                // TI writes pieces to slots in reverse, so slot k maps back to piece cutCount - 1
                // - k. Example: with 3 pieces, piece 0 goes to slot 2, and its callback gives 3 -
                // 1 - 2 = 0.
                charIndex = sendState.cutCount - 1 - charIndex;
            }

            // A confirmation for any other piece is logged and ignored, and the transfer does not
            // advance.
            if (charIndex != sendState.pieceIdx) {
                Log.w(TAG, "A not valid message cut sent: pieceIdx(" + charIndex + ") != sendConf.idx(" + sendState.pieceIdx + ")");
                sentResult = false;
            } else if (charIndex + 1 < sendState.cutCount) {
                writePiece(++ sendState.pieceIdx);
            } else if (charIndex + 1 == sendState.cutCount) {
                Log.v(TAG, "Sent a message: " + ByteUtils.format(sendState.buffer, sendState.totalLen));
                // Completion is posted to the task queue instead of being reported on the callback
                // thread.
                TaskPool.getQueue().post(() -> completeSend());
            }

            return sentResult;
        }

        /**
         * Assemble received element to message.
         *
         * @param charIndex  Index of GattCharacter, equals to: element's order and /time/,
         * @param authorized Received authorized, for notify from CSR device.
         * @return True for handled.
         */
        boolean onPieceReceived(int charIndex, boolean authorized) {
            boolean result = false;
            // On CSR the index comes from the low nibble of the notification header.
            BluetoothGattCharacteristic character = conn.getReadChar(charIndex);

            if (character == null) {
                Log.w(TAG, "Cannot read received data because char == null for index: " + charIndex + ", of device: " + conn);
            } else {
                byte[] buff = character.getValue();
                // Null values and values longer than 20 bytes are dropped without changing the
                // receive state.
                if (buff == null || buff.length > 20) {
                    Log.w(TAG, "Cannot use read data because newValue(" + (buff != null ? ByteUtils.format(buff) : null) + ") not valid for index: " + charIndex + ", of device: " + conn);
                } else {
                    Log.v(TAG, "Read data(piece: " + charIndex + "): " + ByteUtils.format(buff));

                    // init with first frame.
                    if (charIndex == 0) {
                        if (conn.chipType == ChipType.TI) {
                            for (int i = 0; i < buff.length; ++i) {
                                // Only TI piece 0 is decoded, using one key entry per byte of the
                                // piece.
                                buff[i] = (byte) (buff[i] ^ XOR_TABLE[i]);
                            }

                            Log.i(TAG, "ReadIOChar 0 value decoded to: " + ByteUtils.format(buff));

                            // Decoded bytes 4 and 5 give a big-endian length, to which 6 is added.
                            // Example: 0x00 and 0x20 give 32 + 6 = 38 bytes, so cutCount is (38 +
                            // 17) / 18 = 3.
                            recvState.totalLen = (buff[4] << 8 | (buff[5] & 0xFF)) + 6;
                        } else {
                            // CSR piece 0 still has its header at byte 0, so byte 8 is the eighth
                            // message byte, and the total is that plus 9. Example: 0x10 gives 25
                            // bytes and (25 + 16) / 17 = 2 pieces.
                            recvState.totalLen = (buff[8] & 0xFF) + 9;
                        }

                        recvState.cutCount = conn.cutCount(recvState.totalLen);
                        // Receiving piece 0 restarts assembly, even in the middle of a message.
                        recvState.pieceIdx = 0;

                        Log.d(TAG, "Received first cut, total len: " + recvState.totalLen + ", total cuts: " + recvState.cutCount);
                    }

                    // assemble data.
                    if (charIndex == recvState.pieceIdx) {
                        int dataOffset = conn.chipType == ChipType.CSR ? 1 : 0;
                        // Piece i lands at offset cutSize * i, and CSR skips its header byte. A
                        // piece whose index differs from the expected one is not copied.
                        System.arraycopy(buff, dataOffset, recvState.buffer, conn.getCutSize() * charIndex, buff.length - dataOffset);
                    }

                    // read next or deliver finished.
                    if (charIndex + 1 == recvState.cutCount || authorized) {
                        // Reached on the last piece by count, or on the CSR last-piece flag, which
                        // ends the message whatever cutCount says.
                        Log.i(TAG, "Received total message data: " + ByteUtils.format(recvState.buffer, recvState.totalLen));

                        // deliver received message.
                        Packet received = recvState.message;

                        // When no read is waiting, a new packet is created for the connection's
                        // address.
                        if (received == null) {
                            received = new Packet(conn.getAddress(), recvState.buffer);
                        } else {
                            received.buffer = recvState.buffer;
                        }

                        // The filled buffer now belongs to the delivered packet, so a fresh
                        // 256-byte buffer is allocated for the next message.
                        recvState.buffer = new byte[256];
                        received.length = recvState.totalLen;

                        conn.getPort().onRead(0, conn, received);
                    } else {
                        // On TI this reads the next slot; on CSR it only advances the expected
                        // index while notifications keep arriving.
                        readPiece(++ recvState.pieceIdx);
                    }
                    result = true;
                }
            }

            return result;
        }

        private boolean readPiece(int charIndex) {
            boolean result = true;

            // CSR pieces arrive as notifications, so no GATT read is made and the result stays
            // true.
            if (conn.chipType == ChipType.TI) {
                BluetoothGattCharacteristic char_read = conn.getReadChar(charIndex);
                if (char_read == null) {
                    Log.w(TAG, "Cannot read because char == null for index: " + charIndex + ", of device: " + conn);
                    result = false;
                } else {
                    conn.gatt.readCharacteristic(char_read);
                }
            }

            return result;
        }

        private boolean writePiece(int charIndex) {
            boolean result = false;
            BluetoothGatt gatt = conn.gatt;

            if (gatt == null) {
                Log.w(TAG, "Cannot write because gatt = null: " + conn);
            } else if (charIndex >= sendState.cutCount) {
                Log.w(TAG, "Cannot write because pieceIdx(" + charIndex + ") > cuts(" + sendState.cutCount + ") : " + conn);
            } else {
                if (conn.chipType == ChipType.TI) {
                    // TI slot k always carries the bytes from cutSize * k onward, and the pieces
                    // go out from the last slot down to slot 0. Example: 40 bytes in 3 pieces
                    // sends bytes 36 to 39 to slot 2, then 18 to 35 to slot 1, then 0 to 17 to
                    // slot 0.
                    charIndex = sendState.cutCount - 1 - charIndex;
                }

                BluetoothGattCharacteristic character = conn.getWriteChar(charIndex);
                if (character == null) {
                    Log.w(TAG, "Cannot write because char = null for piece index(" + charIndex + "): " + conn);
                } else {

                    // Always 18 bytes, so a short last piece is padded with zeros.
                    byte[] pieceBytes = new byte[18];
                    int cpysize = sendState.totalLen - conn.getCutSize() * charIndex;
                    cpysize = cpysize > conn.getCutSize() ? conn.getCutSize() : cpysize;

                    if (conn.chipType == ChipType.CSR) {

                        boolean isLastPiece = charIndex + 1 == sendState.cutCount;
                        // The header is 0xE0 plus the piece index, or 0xF0 plus it on the last
                        // piece, the same format GattCallback decodes for notifications. With 3
                        // pieces, piece 1 gets 0xE1 and piece 2 gets 0xF2.
                        pieceBytes[0] = (byte) (((byte) (isLastPiece ? 0xF0 : 0xE0)) + charIndex);
                        System.arraycopy(sendState.buffer, conn.getCutSize() * charIndex, pieceBytes, 1, cpysize);

                    } else {
                        System.arraycopy(sendState.buffer, conn.getCutSize() * charIndex, pieceBytes, 0, cpysize);
                    }

                    character.setValue(pieceBytes);
                    // The write result is not checked here; success or failure arrives in
                    // GattCallback.onCharacteristicWrite.
                    gatt.writeCharacteristic(character);
                    result = true;
                }
            }

            return result;
        }

        /**
         * State of one transfer in one direction, reused from one message to the next.
         */
        public static class TransferState {
            /** Number of pieces the message is cut into. */
            int cutCount = 0;
            /** Sequence order of gatt characteristic. */
            int pieceIdx = -1;
            int totalLen = 0;
            /**
             * Staging or assembly area for one message; reset leaves it in place, so old bytes can
             * remain beyond totalLen.
             */
            byte[] buffer = new byte[256];
            Packet message = null;

            void reset() {
                cutCount = 0;
                pieceIdx = -1;
                totalLen = 0;
                message = null;
            }

        }
    }

    /**
     * AsyncIoPort for one direction, constructed once with true for sending and once with false
     * for receiving, both on the same LeIoPort.
     */
    private static class LeChannel extends AsyncIoPort {
        public LeChannel(boolean si, IoHandler h, LeConnection c) {
            super (si, h, c);
        }

        @Override
        protected String getLogTag() {
            return LeConnection.class.getSimpleName();
        }
    }
}
