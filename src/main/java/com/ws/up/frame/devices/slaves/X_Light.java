/*
 * Light slave device that syncs its name with a Bluetooth LE channel and defines name and colour
 * payload acts. syncDeviceName pushes the local name to the device through a NameSetAct when
 * renaming is requested and the names differ, and adopts the channel's name when the local name is
 * empty. NameData encodes a name as a length byte followed by UTF-8 bytes.
 */
package com.ws.up.frame.devices.slaves;

import android.util.Log;

import com.ws.up.base.codec.BasePacket;
import com.ws.up.base.codec.BufferProcessor;
import com.ws.up.base.comm.CommAddr;
import com.ws.up.base.comm.CommChannel;
import com.ws.up.base.comm.LeConnection;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.utils.Util.UIColor;

import java.io.UnsupportedEncodingException;

public class X_Light extends StandardSlave 
{
	static final String logTag=X_Light.class.getSimpleName();

	@Deprecated
	public X_Light(){
		this(new UniId((long)0));
	}

	public X_Light(UniId id) 
	{ this(id,null); }
	
	public X_Light(UniId id, String devName) 
	{ 
		// Without a name, the label ' X-Light ' plus a random number from 0 to 99 is used.
		super(id,devName!=null?devName:(" X-Light "+((int)((Math.random()*100)))));
		
		this.config.mode=0;
	}
	
	@Override
	public void syncDeviceName(CommAddr addr)
	{
		Log.i(logTag, getName()+'('+addr+')'+" synchronizing name...");
		
		CoreData core=CoreData.getInstance();
		CommChannel channel=core.connManager.getConnectionInfo(addr);
		// Only LE connections are handled; any other or missing channel returns without changes.
		if(channel==null || !(channel instanceof LeConnection)) return;
		boolean isDisconn=channel.getState()!=4;
		
		if(this.reqUpdateName && !this.getName().equals(channel.getDeviceName()) ){
			PayloadAct action=new NameSetAct(this.getName());
			performControl(action,new LightRenameCallback(this,isDisconn,channel));
		}
		
		if(this.getName().equals("") ){
			updateName(channel.getDeviceName());
		}
		
	}//:~
	
	public static final class NameData extends BasePacket
	{
		public NameData(String name) 
		{ setText(name); }
		
		private byte length=1;		// length[1]
		private byte[] bytes=new byte[1]; // bytes[length]
		
		@Override
		public BasePacket encodeBody(BufferProcessor bp) 
		{
			// length[1]
			bp.writeByte(length)
			// bytes[length]  name
				.writeBytes(bytes);
			
			return this;
		}

		@Override
		public BasePacket decodeBody(BufferProcessor bp) 
		{
			// length[1]
			length=bp.readByte(length);
			// Masking reads the length byte as 0 to 255.
			bytes=new byte[length & 0xFF];
			//  bytes[length]  name
			bp.readBytes(bytes);
			
			return this;
		}
		
		/**
		 * Accepts 1 to 16 UTF-8 bytes and returns true; otherwise the previous bytes stay and
		 * false is returned. Five Chinese characters take 15 bytes and fit, but six take 18 and
		 * are rejected.
		 */
		public boolean setText(String str) {
			if(str!=null){
				byte[] value=null;
				try {
					value=str.getBytes("UTF-8");//** one Chinese character is converted to 3 bytes for UTF-8
				} catch (UnsupportedEncodingException e) {}
				
				if(value!=null && value.length>0){
					if(value.length<=16){
						this.length=(byte)(this.bytes=value).length;
						return true;
					}
				}
			}
			
			return false;
		}
		
	}//\NameData
	
	public static class NameSetAct extends PayloadAct{

		public NameSetAct() {
			this(null);
		}

		public NameSetAct(String name) {
			
			// Code 5 on a PayloadAct sends the NameData payload through toPacket's code-5 branch.
			this.actType=5;
			this.payload= new NameData(name);
		}
		
	}//\NameSetAct
	
	public static class ColorAct extends PayloadAct {
		public RGBCWContext colorContext;

		public ColorAct() {
			this(null);
		}

		public ColorAct(UIColor color){
			// Code 128 takes the high-bit path, where subType 0 sends the colour scene packet as
			// the payload; a null colour leaves the scene empty.
			this.actType=128;
			colorContext=new RGBCWContext();
			if(color!=null)
				colorContext.addNode(color,2.0,2.0);
			
			this.payload=colorContext.packet;
		}
	}
}
