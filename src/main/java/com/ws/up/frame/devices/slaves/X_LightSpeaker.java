/*
 * Speaker-light variant of X_Light with its own random default name and an act that sends an
 * 11-byte block of speaker settings.
 */
package com.ws.up.frame.devices.slaves;

import com.ws.up.base.codec.BufferProcessor;
import com.ws.up.frame.UniId;
import com.ws.utils.Util.UIColor;

public class X_LightSpeaker extends X_Light 
{
	@Deprecated
	public X_LightSpeaker(){
		this(new UniId(0L));
	}

	public X_LightSpeaker(UniId id) 
	{ 
		super(id);
		this.config.defaultName=" X-Light V "+((int)(Math.random()*100));
	}
	

	public static class SpeakerAct extends PayloadAct {
		public SpeakerAct() {
			// Code 129 has the high bit set, so toPacket uses subType 0 and sends data, which is
			// also payload.
			this.actType=129;
			this.data=null;
			this.payload=this.data=new SpeakerData();
		}
		
		public SpeakerData data;
		
		public static class SpeakerData implements BufferProcessor.FieldCodec
		{
			public byte speed;
			public byte repeat;
			public byte cycleOn;
			public byte cycleOff;
			public byte cycleCount;
			public UIColor color;
			public byte mode;
			public byte warmRatio;
			public byte brightness;
			
			@Override
			public int encode(byte[] ary, int offset) 
			{
				// Writes 11 bytes in fixed order from offset and returns that count; color must be
				// set, because its RGB channels are written.
				BufferProcessor bp=new BufferProcessor(ary, offset);
				int markPos=bp.getWritePos();
				{
					bp .writeByte(speed)
						.writeByte(repeat)
						.writeByte(cycleOn)
						.writeByte(cycleOff)
						.writeByte(cycleCount)
						.writeByte((byte)color.red())
						.writeByte((byte)color.green())
						.writeByte((byte)color.blue())
						.writeByte(mode)
						.writeByte(warmRatio)
						.writeByte(brightness)
				;}
				int len=bp.getWritePos()-markPos;
				
				return len;
			}

			@Override
			public int decode(byte[] ary, int offset) {
				BufferProcessor bp=new BufferProcessor(ary, offset);
				int markPos=bp.getReadPos();
				{
					speed=bp.readByte(speed);
					repeat=bp.readByte(repeat);
					cycleOn=bp.readByte(cycleOn);
					cycleOff=bp.readByte(cycleOff);
					cycleCount=bp.readByte(cycleCount);
					// Channels are read unsigned and packed with alpha 0xFF, so bytes 0x12, 0x34,
					// 0x56 give colour 0xFF123456.
					int red= bp.readByte((byte)0)& (int)0xFF;
					int green= bp.readByte((byte)0)& (int)0xFF;
					int blue= bp.readByte((byte)0)& (int)0xFF;
					color=new UIColor(0xFF000000|(red<<16)|(green<<8)|blue);
					mode=bp.readByte(mode);
					warmRatio=bp.readByte(warmRatio);
					brightness=bp.readByte(brightness);
				}
				// Returns the bytes consumed, 11, matching encode.
				int len=bp.getReadPos()-markPos;
				
				return len;
			}
			
		}//:~
	}//:~

}//\X_LightSpeaker
