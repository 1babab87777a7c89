/*
 * Holds a tagged communication address: addrType picks the kind, and addr holds one of three
 * nested value classes (IP, BLE MAC, UDP relay). Instances serve as map keys across the comm
 * servers, so equality and hashing combine the tag with the inner value. Saving and restoring go
 * through ISRUtil. restore reads the tag first, builds a placeholder of the matching class, then
 * restores the stored fields into it.
 */
package com.ws.up.base.comm;

import android.util.Log;

import com.ws.utils.ByteUtils;
import com.ws.utils.ISRUtil;
import com.ws.utils.ISaveRestore;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Map;

public final class CommAddr implements ISaveRestore {

	private static final String LOG_TAG = CommAddr.class.getSimpleName();

	/**
	 * Indexed directly by addrType: 0 IPv4, 1 IPv6, 2 BT, 3 TI LE, 4 relay, 5 mesh LE.
	 */
	public final static String[] TYPE_NAMES = { "IPv4", "IPv6", "BT", "BT_LE_TI", "IPv4_Relay", "BT_LE_MESH", "IPv6_Relay", "unknown" };

	int    addrType;
	Object    addr;

	@Deprecated
    public CommAddr() {
		// For ISaveRestore usage only.
	}

	public CommAddr(byte ip[], int port, long id) {
		addrType = 4;
		addr = new Ip4UdpRelayAddress(ip, port, id);

	}

	public CommAddr(int port, byte[] ipaddr) {
		// Decided by length alone: 4 bytes give type 0, any other length gives type 1.
		addrType = ipVersionOf(ipaddr);
		addr = new IpAddr(port, ipaddr);
	}


	public CommAddr(String addrStr, boolean isTIType) {
		// TI chips give type 3, other chips give type 5.
		addrType = isTIType ? 3 : 5;
		addr = new BleAddr(addrStr);
	}

	private final static int ipVersionOf(byte[] ipaddr) {

		// ip4
		if (ipaddr.length == 4) {
			return 0;
		}
		// ip6
		else {
			return 1;
		}
	}

	public int getAddrType() {
		return addrType;
	}

	@Override
	public void save(Map dest) {
		ISRUtil.saveObject(addrType, "addrType", dest);
		ISRUtil.saveObject(addr, "addr", dest);
	}

	/**
	 * Retrieve raw address attribute.
	 */
	public Object getAddr() {
		return addr;
	}

	@Override
	public Object restore(Map source) {
		addrType = ISRUtil.restoreInteger(addrType, "addrType", source);
		// addrType must be restored before this switch so that restoreObject gets an instance of
		// the right class. Types 2, 3 and 5 all share BleAddr.
		switch (addrType) {
		case 0:
			// IpAddr.restore loops over the existing array, so the placeholder's length (4 here,
			// 16 for type 1) decides how many ip bytes are read.
			addr = new IpAddr(0, new byte[]{0,0,0,0});
			break;

		case 1:
			addr = new IpAddr(0, new byte[]{0,0,0,0,
											0,0,0,0,
											0,0,0,0,
											0,0,0,0});
			break;

		case 3:
		case 5:
		case 2:
			addr = new BleAddr(new byte[]{0,0,0,0,0,0});
			break;

		case 4:
			addr = new Ip4UdpRelayAddress(new byte[]{0,0,0,0}, 0, 0);
			break;

			default:
				Log.e(LOG_TAG, "Please implement ISaveRestore for all type of addr in CommAddr!");
		}
		addr = ISRUtil.restoreObject(addr, "addr", source);
		return this;
	}

	@Override
	public boolean equals(Object oth) {
		// Addresses are equal only with the same tag and equal inner values, so a TI and a mesh
		// address with the same MAC differ.
		return oth == this
				|| oth != null && oth instanceof CommAddr && ((CommAddr) oth).addrType == addrType && ((CommAddr) oth).addr.equals(addr);
	}

	@Override
	public int hashCode() {
		// Tag plus inner hash. This matches equals, since equal tags and equal inner values give
		// equal sums.
		return addrType + addr.hashCode();
	}

	@Override
	public String toString() {

		return String.format("%s: %s", TYPE_NAMES[addrType], addr.toString());
	}

	/**
	 * IP address
	 */
	public static final class IpAddr implements ISaveRestore {
		int         port;
		byte [] ip;

		final static byte    EMPTY_IP16[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

		public IpAddr(int port, byte[] ipaddr) {
			// The port is masked to 16 bits. For example, 70000 & 0xffff = 4464. Any length other
			// than 4 or 16 falls back to EMPTY_IP16. The caller's array is kept by reference.
			this.port = 0;
			this.ip = EMPTY_IP16;

			setAddress(port, ipaddr);
		}


		private void setAddress(int port, byte[] ipaddr) {
			this.port = port & 0x0000ffff;

			if (ipaddr.length == 4 || ipaddr.length == 16) {
				this.ip = ipaddr;
			} else {
				this.ip = EMPTY_IP16;
			}
		}

		@Override
		public void save(Map dest) {
			ISRUtil.saveObject(port, "port", dest);
			for(int i = 0; i < ip.length; i++)
			{
				ISRUtil.saveObject(ip[i], "ip" + i, dest);
			}
		}

		@Override
		public Object restore(Map src) {
			// Bytes are restored in place into the array set at construction, so its length never
			// changes here.
			port = ISRUtil.restoreInteger(port, "port", src);
			for(int i = 0; i < ip.length; i++)
			{
				ip[i] = ISRUtil.restoreByte(ip[i], "ip" + i, src);
			}
			return this;
		}

		@Override
		public boolean equals(Object obj) {
			// Addresses are compared byte by byte only when the port and length match. Otherwise
			// they are equal only when they are the same object.
			if (obj != null && obj instanceof IpAddr && port == ((IpAddr)obj).port && ip.length == ((IpAddr)obj).ip.length) {
				for(int i = 0; i < ip.length; i++) {
					if (ip[i] != ((IpAddr)obj).ip[i])
						return false;
				}
			}
			else
				return obj == this;

			return true;
		}

		@Override
		public int hashCode() {
			int hash = 0;
			for(int i = 0; i < ip.length; i+= 4) {
				hash += (ip[i + 0] << 24) + (ip[i + 0] << 16) + (ip[i + 0] << 8) + ip[i + 0];
			}
			return port + hash;
		}


		@Override
		public String toString() {
			// 4-byte addresses print through InetSocketAddress, 16-byte ones as hex groups. "??"
			// is returned only if InetAddress rejects the bytes.
			if (ip.length == 4) {
				try {
					InetAddress addr = InetAddress.getByAddress(ip);
					return (new InetSocketAddress(addr,port)).toString();
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
			}
			else {
				return String.format(Locale.getDefault(), "[%2X%2X:%2X%2X:%2X%2X:%2X%2X:%2X%2X:%2X%2X:%2X%2X:%2X%2X]:%d",
						ip[0],ip[1],ip[2],ip[3],
						ip[4],ip[5],ip[6],ip[7],
						ip[8],ip[9],ip[10],ip[11],
						ip[12],ip[13],ip[14],ip[15],
						port
				);
			}

			return "??";
		}
	}

	public static final class BleAddr implements ISaveRestore {
		String address;

		public BleAddr(String addr) {
			address = "00:00:00:00:00:00";
			address = addr;
		}

		public BleAddr(byte[] data) {
			address = "00:00:00:00:00:00";

			// Prints the first six bytes as two-digit upper-case hex joined by colons.
			address = String.format("%02X:%02X:%02X:%02X:%02X:%02X",
					data[0], data[1], data[2], data[3], data[4] , data[5]);
		}

		/**
		 * Folds the six bytes big-endian into 48 bits. For example, "01:02:03:04:05:06" gives
		 * 0x010203040506. The masks stop negative bytes from sign-extending.
		 */
		public long toLong() {
			byte[] data = toBytes();

			long ret = data[0] & 0xffL;

			for(int i = 1; i < data.length; i++)
				ret = (ret << 8)|(data[i] & 0xff);

			return ret;
		}

		@Override
		public void save(Map dest) {
			ISRUtil.saveObject(address, "addr", dest);
		}

		@Override
		public Object restore(Map src) {
			address = (String) ISRUtil.restoreObject(address, "addr", src);
			return this;
		}

		public byte [] toBytes() {
			byte [] data = new byte[6];

			for (int i = 0; i < data.length; i++)
				data[i] = (byte) Integer.parseInt(address.substring(i * 3, (i + 1) * 3 - 1), 16);

			return data;
		}

		@Override
		public boolean equals(Object obj) {
			return obj != null && obj instanceof BleAddr && toLong() == ((BleAddr)obj).toLong()
					|| obj == this;
		}

		@Override
		public int hashCode() {
			// The low 32 bits of the 48-bit value. Equal addresses give equal values.
			return (int)toLong();
		}

		@Override
		public String toString() {
			return address;
		}
	}

	public static final class Ip4UdpRelayAddress implements ISaveRestore {
		public byte ip[];
		public int port;
		private long id;

		private String label = "relay:";

		public Ip4UdpRelayAddress(byte[] ip, int port, long id) {
			this.ip = ip;
			this.port = port;
			this.id = id;

			// The label holds only the id in hex. For example, id 255 gives "relay , id:FF".
			// equals and hashCode use only the label, so relays with the same id match whatever
			// their ip or port.
			label = "relay , id:" + String.format("%X", this.id);
		}

		@Override
		public void save(Map dest) {
			ISRUtil.saveObject(ByteUtils.toHex(ip), "ip", dest);
			ISRUtil.saveObject(port, "port", dest);
			ISRUtil.saveObject(id, "id", dest);
		}

		@Override
		public Object restore(Map src) {
			// The ip is rebuilt from its saved hex string, and the label is recomputed from the
			// restored id so equality follows the stored id.
			ip = ByteUtils.fromHex(((String)ISRUtil.restoreObject("", "ip", src)).toCharArray());
			port = ISRUtil.restoreInteger(port, "port", src);
			id = ISRUtil.restoreLong(id, "id", src);

			label = "relay , id:" + String.format("%X", id);

			Log.i(LOG_TAG, "RELAY ADDRESS RESTORED! :" + label);
			return this;
		}

		@Override
		public boolean equals(Object obj) {
			return obj != null && (obj instanceof Ip4UdpRelayAddress) && hashCode() == obj.hashCode();
		}

		@Override
		public int hashCode() {
			return label.hashCode();
		}

		@Override
		public String toString() {
			return label;
		}
	}
}
