/*
 * Models a slave device that turns action objects into command packets and sends them through the
 * device's asynchronous session. Each BaseAct subtype carries an actType, and toPacket uses it to
 * choose which field becomes the packet content: codes below 0x80 are switched on the code itself,
 * and higher codes on the ControlAct subType. The perform* methods route single acts, batches and
 * control acts into sendAct, which reports failures through ActResult callbacks as small integer
 * codes. performAct blocks on a lock and condition until SyncCallback signals. RGBCWContext and
 * CustomedBreath build and persist colour-scene node lists, and ModeValueAct encodes a scaled mode
 * value.
 */
package com.ws.up.frame.devices.slaves;

import android.util.Log;

import com.ws.up.base.codec.BasePacket;
import com.ws.up.base.codec.BasePacket.CommandPacket;
import com.ws.up.base.codec.BasePacket.CommandPacket.ColorScenePacket;
import com.ws.up.base.codec.BufferProcessor;
import com.ws.up.base.codec.BufferProcessor.FieldCodec;
import com.ws.up.config.SysConfig;
import com.ws.up.frame.UniId;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.devices.SlaveDevice;
import com.ws.utils.ByteUtil;
import com.ws.utils.ISRUtil;
import com.ws.utils.ISaveRestore;
import com.ws.utils.Util.ColorPoint;
import com.ws.utils.Util.UIColor;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class StandardSlave extends SlaveDevice implements SlaveMarker {
	static final String logTag = StandardSlave.class.getSimpleName();
	private TimerController timer = null;

	@Deprecated
	public StandardSlave() 
	{}

	/**
	 * 以UniId指明新建device。
	 * @param id	Device的唯一标识
	 */
	public StandardSlave(UniId id) 
	{ super(id); }
	
	/**
	 * 以id和name指明新建device。
	 * @param id	Device的唯一标识
	 * @param name	Device名称
	 */
	public StandardSlave(UniId id, String name) 
	{ super(id,name); }
	
	/**
	 * Callback base for act outcomes; the default onResult ignores the code, so callers subclass
	 * it to receive results.
	 */
	public static class ActResult
	{
		/**
		 * Maps a callback result index 0..3 to the act result code reported to callers.
		 */
		private static final int[] resultMap=new int[]{0,1,5,3};
		static {
			if(resultMap.length!=4)
				throw new Error("ActResult: msgProc_2_actRetMap.length must be same to MsgProcCB.MAX_MSG_PROC_RET");
		}
		
		/**
		 * Any index outside 0..3 is clamped to 3 before the lookup, so mapResult(2) gives 5, and
		 * mapResult(-1) or mapResult(9) give 3.
		 */
		public static int mapResult(int msgCBResult) {
			if(msgCBResult<0 || msgCBResult>=4)
				msgCBResult=3;
			return resultMap[msgCBResult];
		}
		
		public void onResult(int arg) {
		}
	}//\ActResult
	
	
	/**
	 * actType is the command code that toPacket writes into the packet; subclasses assign it in an
	 * initializer or constructor. isActive checks that it still holds the expected value, and
	 * performActsMode skips any act that fails this check.
	 */
	public abstract static class BaseAct
	{
		public int actType=11;
		
		/**要求子类均实现此方法，判断对象的正确性*/
		public abstract boolean isActive();
	}//\BaseAct

	/**
	 * 控制指令类型
	 */
	public abstract static class BaseCtrlAct extends BaseAct
	{{
		// Instance initializer: every control act starts enabled, and ModeValueAct.toFrame turns
		// this into flag 0 (disabled becomes 1).
		enabled=true;
	}
		/**控制指令的开启/关闭状态: 默认开启*/
		protected boolean enabled;		
	}	//:~
	
	/**
	 * Sends a caller-built packet unchanged; toPacket places packet directly in the command
	 * content under code 1.
	 */
	public static class RawAct extends BaseAct
	{
		{
			this.actType=1;
		}
		
		public CommandPacket.KindedPacket packet;
		
		@Override
		public boolean isActive() {
			return actType==1;
		}
	}//\RawAct
	
	public static class OnOffAct extends BaseAct 
	{
		{
			this.actType=0;
		}
		
		public CommandPacket.FlagPacket state=new CommandPacket.FlagPacket();

		/**
		 * The flag packet's invert byte ends as 1 for enable and 0 otherwise; toPacket sends it
		 * under code 0.
		 */
		public OnOffAct(boolean enable) {
			state.invert=0;
			state.invert=(byte) (enable?1:0);
		}

		@Override
		public boolean isActive() {
			return actType==0;
		}
	}//\OnOffAct
	
	/**
	 * <B>image/indicator</B>控制指令类
	 */
	public static class LevelAct extends BaseAct {
		{ actType=5; }
		
		/**
		 * kind is 1 for an image and 0 for an indicator; toPacket sends the indexed packet under
		 * code 5 and checks for it before the other code-5 acts.
		 */
		public LevelAct(boolean isImage,int index) {
			level.kind=(byte)(isImage?1:0);
			level.index=index;
		}
		
		public CommandPacket.IndexedPacket level=new CommandPacket.IndexedPacket();

		@Override
		public boolean isActive() {
			return actType==5;
		}
		
	}//:~
	
	
	/**
	 * Base of acts whose code has the high bit set (128 and up); for these, toPacket chooses the
	 * content by subType rather than by actType.
	 */
	public static class ControlAct extends BaseAct
	{
		public int subType=2;
		
		public ControlAct() {
			this.actType=128;
		}
		
		
		@Override
		public boolean isActive() {
			return actType>127; //actType最高位为1
		}

	}//\ControlAct

	/**
	 * <B> 00-payload data: 最基本的负载控制指令 </B>
	 */
	public static class PayloadAct extends ControlAct 
	{
		{
			// Subtype 0 is the only one toPacket accepts on the high-bit path; the payload codec
			// becomes the packet content.
			subType=0;
		}
		
		public FieldCodec payload;
	}//\PayloadAct


	/**
	 * <B> 03-RGBCW上下文负载控制指令 </B>
	 */
	public static class RGBCWContext extends BaseCtrlAct
	{
		{
			// Code 3 makes toPacket send packet, the ColorScenePacket that holds the node list.
			this.actType=3;
		}
		
		public ColorScenePacket packet;
		
		
		/**
		 * Shared by every instance and updated only in SysConfig.debugMode, where the add methods
		 * carry the last colour and last white position over into later nodes.
		 */
		public static UIColor lastColor=new UIColor(0);
		public static ColorPoint lastPosition=new ColorPoint(0,0);
        
		public RGBCWContext()
		{
			packet=new ColorScenePacket(0);
		}
		
		/**
		 * Single-node scene: the transition is 0.3 when SysConfig.keepScreenOn is set and 0
		 * otherwise, with no keep time.
		 */
		public RGBCWContext(UIColor color)
		{
			this(color,SysConfig.keepScreenOn?0.3:0,0);
		}
		
		public RGBCWContext(UIColor color, double transTime,double keepTime)
		{
			packet=new ColorScenePacket(0);
			this.addNode(color,transTime,keepTime);
		}
		
		/**
		 * Wraps an existing packet; nodes added afterwards go into that same packet object.
		 */
		public RGBCWContext(ColorScenePacket packet)
		{
			this.packet=packet;
		}

		public RGBCWContext(ColorPoint position)
		{
			this(position,SysConfig.keepScreenOn?0.3:0,0);
		}
		
		public RGBCWContext(ColorPoint position, double transTime,double keepTime)
		{
			packet=new ColorScenePacket(0);
			this.addPosNode(position,transTime,keepTime);
		}

		/**
		 * User-defined breathing scene: mode becomes the packet zoomFlag in fromBreath, and nodes
		 * holds NodeConf entries, which copy and copyFrom cast each element to.
		 */
		public static final class CustomedBreath implements ISaveRestore
		{
			/**
			 * The default -128 is the same bit that setRepeat sets, so a fresh breath repeats.
			 */
			public int mode=-128;
			public LinkedList nodes=new LinkedList();
			public String name="Colorful";
			public String imgUri="";
			public boolean enabled;
			
			{ enabled=true; }

			/**
			 * Deep copy: each NodeConf is copied too, so edits to the copy's nodes don't touch
			 * this instance.
			 */
			public CustomedBreath copy() 
			{
				CustomedBreath copied=new CustomedBreath();
				
				copied.mode=this.mode;
				copied.nodes.clear();
				for(Object o:this.nodes){
					copied.nodes.add(((CustomedBreath.NodeConf)o).copy());
				}
				copied.name=this.name;
				copied.imgUri=this.imgUri;
				copied.enabled=this.enabled;
				
				return copied;
			}

			@Override
			public void save(Map state) 
			{
				// The keys written here must match the ones restore reads back.
				ISRUtil.saveInteger(mode, "mode", state);
				ISRUtil.saveCollection(nodes, "nodes", state);
				ISRUtil.saveObject(name, "name", state);
				ISRUtil.saveObject(imgUri, "imgUri", state);
			}

			@SuppressWarnings("unchecked")
			@Override
			public Object restore(Map state) 
			{
				mode=ISRUtil.restoreInteger(mode, "mode", state);
				nodes.clear();
				// The old list is cleared first and then replaced by whatever collection
				// restoreCollection returns.
				nodes=(LinkedList<Object>) ISRUtil.restoreCollection(nodes, "nodes", state);
				name=(String) ISRUtil.restoreObject(name, "name", state);
				new String();
				imgUri=(String) ISRUtil.restoreObject(imgUri, "imgUri", state);
				//enabled 未保存
				
				return this;
			}

			@Override
			public Object clone() 
			{ return this.copy(); }
			
			/**
			 * Copies every field from data and deep-copies its nodes; a null argument leaves this
			 * instance unchanged.
			 */
			public void copyFrom(CustomedBreath data) 
			{
				if(data!=null){
					this.mode=data.mode;
					this.nodes.clear();
					for(Object o:data.nodes){
						this.nodes.add(((CustomedBreath.NodeConf)o).copy());
					}
					this.name=data.name;
					this.imgUri=data.imgUri;
					this.enabled=data.enabled;
				}
			}
			
			/**
			 * One scene step: hue, sat and colorBrt form the RGB colour, and warmRatio and cwBrt
			 * form the white position that fromBreath passes as a ColorPoint, alongside the
			 * transition and keep times.
			 */
			public static final class NodeConf implements ISaveRestore
			{
				/** UI-Color */
				public double hue;		
				/** UI-Color */
				public double sat;		
				/** UI-Color */
				public double colorBrt;	
				public double warmRatio;
				public double cwBrt;	
				public double transTime;
				public double keepTime;	
				
				/**
				 * The array needs at least five entries; the white fields are reset to 0 because
				 * the array carries only colour and times.
				 */
				public NodeConf setFromArray(double[] ary)
				{
					// 数组格式: {hue,sat,colorBrt,transTime,keepTime}
					this.hue=ary[0];
					this.sat=ary[1];
					this.colorBrt=ary[2];
					this.warmRatio=0;
					this.cwBrt=0;
					this.transTime=ary[3];
					this.keepTime=ary[4];
					
					return this;
				}

				public NodeConf copy() {
					NodeConf copied=new NodeConf();					
					copied.hue=this.hue;
					copied.sat=this.sat;
					copied.colorBrt=this.colorBrt;
					copied.warmRatio=this.warmRatio;
					copied.cwBrt=this.cwBrt;
					copied.transTime=this.transTime;
					copied.keepTime=this.keepTime;
					return copied;
				}

				/**
				 * A null src leaves this node unchanged; returns this for chaining.
				 */
				public NodeConf copyFrom(NodeConf src) 
				{
					if(src!=null){
						this.hue=src.hue;
						this.sat=src.sat;
						this.colorBrt=src.colorBrt;
						this.warmRatio=src.warmRatio;
						this.cwBrt=src.cwBrt;
						this.transTime=src.transTime;
						this.keepTime=src.keepTime;
					}
					
					return this;
				}

				@Override
				public void save(Map state) 
				{
					ISRUtil.saveDouble(hue, "hue", state);
					ISRUtil.saveDouble(sat, "sat", state);
					ISRUtil.saveDouble(colorBrt, "colorBrt", state);
					ISRUtil.saveDouble(warmRatio, "warmRatio", state);
					ISRUtil.saveDouble(cwBrt, "cwBrt", state);
					ISRUtil.saveDouble(transTime, "transTime", state);
					ISRUtil.saveDouble(keepTime, "keepTime", state);
				}

				@Override
				public Object restore(Map state) {
					
					hue=ISRUtil.restoreDouble(hue, "hue", state);
					sat=ISRUtil.restoreDouble(sat, "sat", state);
					colorBrt=ISRUtil.restoreDouble(colorBrt, "colorBrt", state);
					warmRatio=ISRUtil.restoreDouble(warmRatio, "warmRatio", state);
					cwBrt=ISRUtil.restoreDouble(cwBrt, "cwBrt", state);
					transTime=ISRUtil.restoreDouble(transTime, "transTime", state);
					keepTime=ISRUtil.restoreDouble(keepTime, "keepTime", state);
					
					return this;
				}
			
				@Override
				public Object clone() 
				{ return this.copy(); }
				
			}//\CustomedBreath.NodeConf
			
		}//\CustomedBreath

		/**
		 * Sets or clears the given bits of packet.zoomFlag; does nothing when packet is null.
		 */
		private final void setFlag(int flag, boolean set) {
			if(packet!=null){
				if(set)
					packet.zoomFlag|=flag;
				else
					packet.zoomFlag&=~flag;
			}
		}
		
		/**
		 * Each row is read as {hue, sat, brightness, transTime, keepTime}. Repeat is set before
		 * any node is added, so every node is built with the repeat bit already in zoomFlag.
		 */
		public static RGBCWContext fromRows(double[][] rows) {
			RGBCWContext result=new RGBCWContext().setRepeat(true);
			for(double[] row:rows){
				result.addNode(new UIColor(row[0],row[1],row[2]),row[3],row[4]);
			}
			
			return result;
		}
		
		/**
		 * Rows are {x, y, transTime, keepTime}, and each is added as a position node to a
		 * repeating scene.
		 */
		public static RGBCWContext fromPositionRows(double[][] rows) {
			RGBCWContext result=new RGBCWContext().setRepeat(true);
			for(double[] row:rows){
				result.addPosNode(new ColorPoint(row[0],row[1]),row[2],row[3]);
			}
			
			return result;
		}
		
		public static RGBCWContext fromBreath(CustomedBreath breath)
		{
			RGBCWContext result=new RGBCWContext().setRepeat(true);
			// This overwrites zoomFlag with breath.mode before the nodes are added, so mode rather
			// than setRepeat decides the flags each node sees; for example, mode -128 keeps only
			// the repeat bit.
			result.packet.zoomFlag=(byte) breath.mode;
			
			for(Object nd:breath.nodes){
				CustomedBreath.NodeConf node=(CustomedBreath.NodeConf)nd;
				result.addNodeAt(
						 new UIColor(node.hue,node.sat,node.colorBrt)
						,new ColorPoint(node.warmRatio,node.cwBrt)
						,node.transTime,node.keepTime);
			}
			
			return result;
		}
		
		/**
		 * 设置此RgbcwContext模式: 单次或重复执行
		 * @param include	是否重复执行
		 * @return	本身，用于链式调用
		 */
		public RGBCWContext setRepeat(boolean include) 
		{ 
			// As a byte mask, -128 is bit 0x80 of zoomFlag.
			setFlag(-128,include);
			return this; 
		}
		
		/**
		 * 增加一个颜色点: [Rgb&Cw]
		 * @param rgb		RGB终点色
		 * @param transTime	过渡时间
		 * @param keepTime	运行时间间隔
		 * @return	本身，用于链式调用
		 */
		public RGBCWContext addNode(UIColor rgb, double transTime, double keepTime) 
		{ 
			// Each node is built with the previous node (null for the first) and the current
			// zoomFlag, so flags must be set before nodes are added; a null colour adds nothing.
			if(rgb!=null){
				packet.nodes.add(new ColorScenePacket.RgbcwNode(rgb,transTime,keepTime
						,packet.nodes.isEmpty()?null:(ColorScenePacket.RgbcwNode)packet.nodes.get(packet.nodes.size()-1)
						,packet.zoomFlag
					));
				if(SysConfig.debugMode){	// apply the last position to the new node
					((ColorScenePacket.RgbcwNode)packet.nodes.get(packet.nodes.size()-1)).setWhite(lastPosition.y, lastPosition.x);
					lastColor=new UIColor(rgb.getHue(),rgb.getSaturation(),rgb.getBrightness()); // save as last color
				}
			} // no valid color
			
			return this; 
		}

		/**
		 * 增加一个颜色点: [Rgb&Cw]
		 * @param rgb		RGB终点色
		 * @param cw		CW终点色
		 * @param transTime	过渡时间
		 * @param keepTime	运行时间间隔
		 * @return	本身，用于链式调用
		 */
		public RGBCWContext addNodeAt(UIColor rgb, ColorPoint cw, double transTime, double keepTime) 
		{ 
			// Like addNode, but with an explicit white position; in debug mode cw is also stored
			// as lastPosition, so it must be non-null there.
			if(rgb!=null){
				packet.nodes.add(new ColorScenePacket.RgbcwNode(rgb,cw,transTime,keepTime
								,packet.nodes.isEmpty()?null:(ColorScenePacket.RgbcwNode)packet.nodes.get(packet.nodes.size()-1)
								,packet.zoomFlag
					));
				if(SysConfig.debugMode){
					lastColor=new UIColor(rgb.getHue(),rgb.getSaturation(),rgb.getBrightness()); // save as last color
					lastPosition.x=cw.x;lastPosition.y=cw.y;	// save as last position
				}
			} // no valid color	
			
			return this; 
		}

		/**
		 * 增加一个位置点: [R,G,B&cpct]
		 * @param cw		CW终点位置
		 * @param transTime	过渡时间
		 * @param keepTime	运行时间间隔
		 * @return	本身，用于链式调用
		 */
		public RGBCWContext addPosNode(ColorPoint cw,  double transTime, double keepTime) 
		{ 
			// Adds a white-position node; in debug mode the node takes lastColor, and cw becomes
			// the new lastPosition. A null cw adds nothing.
			if(cw!=null){
				packet.nodes.add(new ColorScenePacket.RgbcwNode(cw,transTime,keepTime
						,packet.nodes.isEmpty()?null:(ColorScenePacket.RgbcwNode)packet.nodes.get(packet.nodes.size()-1)
						,packet.zoomFlag
					));
				if(SysConfig.debugMode){	// apply the last color to the new node
					((ColorScenePacket.RgbcwNode)packet.nodes.get(packet.nodes.size()-1)).setColor(lastColor.getHue(),lastColor.getSaturation(),lastColor.getBrightness());
					lastPosition.x=cw.x;lastPosition.y=cw.y;
				}
			} // no valid position	

			return this; 
		}//:~
		
		@Override
		public boolean isActive() {
			return actType==3;
		}
		
	}//\RGBCWContext

	
	/**
	 * <B> Mode指令基类 </B>
	 */
	public abstract static class ModeAct extends BaseCtrlAct {
		
		/**
		 * Each constant carries a code (0 for all of them), a label and a [min, max] range with
		 * step 1, which resolve uses to scale percentages.
		 */
		public static enum Mode{
			/**通用值控制模式*/
			 CommValue(0,"CommValue",0,255)
			/**通用百分比控制模式*/
			,Percent(0,"CommPercent",0,255)
			/**通用开关/使能模式*/
			,DisEnable(0,"CommDisEnable",0,1)
			/**播放/暂停模式*/
			,PauseOrPlay(0,"PauseOrPlay",0,1)
			
			/**温度模式*/
			,Temperature(0,"Termperature",0,255)
			/**风速模式*/
			,Wind(0,"Wind",0,3)
			/**湿度模式*/
			,Humidity(0,"Humidity",0,2)
			/**加温控制模式*/
			,Warm(0,"Warm",0,255)
			/**灭火控制模式*/
			,Fire(0,"Fire",0,255)
			/**喷水控制模式*/
			,WaterFlow(0,"WaterFlow",0,255)
			/**功率模式*/
			,Power(0,"Power",0,255)
			;

			public int code;
			public String label;
			/** 步进值 */
			public int step;
			public int min;
			public int max;

			Mode(int code, String label, int min,int max) {
				this.code=code;
				this.label=label;
				this.step=1;
				this.min=min;
				this.max=max;
			}

			/** 百分比时按[min,max]换算并截取, 否则直接返回value */
			public long resolve(ModeValueAct modeValueAct) 
			{
				// Percent example: Percent has range [0,255], so percent 0.5 gives
				// (long)(255*0.5+0) = 127, while percent 1.2 gives 306, which is clamped to 255.
				// Non-percent values pass through unclamped.
				int delta=max-min;
				long result;
				if(modeValueAct.isPercent){
					result=(long)(delta*modeValueAct.percent+min);
					if(result<min)
						result=min;
					if(result>max)
						result=max;
				}
				else
					result=modeValueAct.value;
				
				return result;
			}

			public boolean flag=false;
			
			@Override
			public String toString() {
				return label+"("+code+":["+min+","+max+"]/"+step+")";
			}
		}//:~
		
	}//\ModeAct

	/**
	 * Relative mode change: value holds the step amount, and isActive requires code 4.
	 */
	public static class ModeStepAct extends ModeAct {

		public ModeStepAct(ModeAct.Mode mode, long step) 
		{ this(mode,step,0.3); }

		public ModeStepAct(ModeAct.Mode mode, long step, double transTime)
		{
			this.actType=4;
			this.mode=mode;
			this.value=step;
			this.isPercent=false;
			this.transTime=transTime;
		}

		private Mode mode=Mode.Wind;

		/** 是否以百分比度量调整Mode */
		public boolean isPercent;
		/** 百分比值时的调节Mode值*/
		public double percent=0;
		/** 需要调整数值 */
		public long value=0;
		/** mode变化时间间隔 */
		public double transTime=0.3;
		
		@Override
		public boolean isActive() {
			return actType==4;
		}
	}	//:~
	
	/**
	 * Absolute mode value under code 5; toPacket reaches it only after the LevelAct and PayloadAct
	 * checks, and then sends the packet built by toFrame.
	 */
	public static class ModeValueAct extends ModeAct {

		public ModeValueAct(ModeAct.Mode mode, long value) 
		{ this(mode,value,0.3); }

		public ModeValueAct(ModeAct.Mode mode, long value, double transTime)
		{
			this.actType=5;
			this.mode=mode;
			this.value=value;
			this.isPercent=false;
			this.transTime=transTime;
		}
		
		private Mode mode=Mode.Wind;

		/** 是否为百分比Mode值 */
		public boolean isPercent;
		/** 百分比值时的调节Mode值*/
		public double percent=0;
		/** 调节值 */
		public long value=0;
		/** mode变化时间间隔 */
		public double transTime=0.3;
		
		@Override
		public boolean isActive() {
			return actType==5;
		}

		/**
		 * 编码为TimedPacket
		 * @return 编码后的packet
		 */
		public CommandPacket.IntPacket toFrame()
		{
			CommandPacket.IntPacket timed=new CommandPacket.IntPacket();
			// flags is 0 for an enabled act and 1 for a disabled one. The value is the mode's
			// resolved number, so with isPercent false it is value unchanged.
			timed.flags=(byte) (this.enabled?0:1);
			
			long val=mode.resolve(this);
			timed.value=ByteUtil.putValue(timed.value, val);
			
			return timed;
		}
		
		@Override
		public String toString() {
			return "{ type:"+mode+", dValue:"+value+", transTime:"+transTime+"}";
		}
	}	//:~
	
	/**
	 * Returns null when dest is null or the code has no case. The code is actType cast to a byte,
	 * so 128 becomes -128 and is compared as unsigned.
	 */
	public static CommandPacket toPacket(BaseDevice dest, BaseAct act)
	{
		CommandPacket packet=null;
		
		if(dest!=null){
			packet=new CommandPacket();
			packet.code=(byte) act.actType;
			
			// For codes below 0x80 the code picks the content. Code 5 is shared, so instanceof
			// decides in order LevelAct, then PayloadAct, then ModeValueAct; any other code-5 act
			// leaves content null.
			if(ByteUtil.toUnsigned(packet.code)<0x80) switch(ByteUtil.toUnsigned(packet.code)){
			case 0:
				packet.content=(((OnOffAct)act).state);
				break;
				
			case 1:
				packet.content=(((RawAct)act).packet);
				break;
			
			case 3:
				packet.content=(((RGBCWContext)act).packet);
				break;

			case 5:
				if(act instanceof LevelAct){
					packet.content=(((LevelAct)act).level);
					break;
				}
				if(act instanceof PayloadAct){
					packet.content=(((PayloadAct)act).payload);
					break;
				}
				if(act instanceof ModeValueAct){
					packet.content=(((ModeValueAct)act).toFrame());
				}
				break;
				
			default:
				packet=null;
				break;
			}//\
			else switch(((ControlAct)act).subType)
			{
			// High-bit codes are treated as ControlAct; only subType 0 (PayloadAct) is sent, and
			// any other subtype throws.
			case 0:
				packet.content=(((PayloadAct)act).payload);
				break;
				
			default:
				packet.content=null;
				throw new IllegalArgumentException("Do-able/AnyOther act cannot be send from SendControl()!");
			}
		}
		
		return packet;
	}//:~
	
	/**
	 * Blocking form of performActAsync: it waits up to 3 seconds for the callback and returns its
	 * code. A null act returns 2, and an interrupted wait returns 3.
	 */
	public int performAct(BaseAct act) 
	{
		ByteUtil.IntHolder result=new ByteUtil.IntHolder(2);
		
		if(act!=null){
			// A fresh lock for each call; it is held before the async send so the callback's
			// signal cannot arrive between the send and the await.
			Lock lock=new ReentrantLock();
			Condition cdt=lock.newCondition();
			
			lock.lock();
			// 1 is the code returned when no callback arrives before the timeout.
			result.value=1;
			// done covers a callback that runs synchronously on this thread: the reentrant lock
			// lets SyncCallback proceed, and done then skips the wait.
			final boolean[] done=new boolean[1];
			final ActResult sync=new SyncCallback(this,lock,result,cdt);
			this.performActAsync(act, new ActResult(){
				@Override
				public void onResult(int arg) {
					sync.onResult(arg);
					done[0]=true;
				}
			});
			
			try{
				// The return value is not checked. On timeout the result stays as last written.
				// A callback that already ran on this thread needs no wait.
				if(!done[0])
					cdt.await(3000L,TimeUnit.MILLISECONDS);
			}catch(InterruptedException e){
				Log.i(logTag,"PerformStdAct() wait with exception...");
				result.value=3;
			}
			lock.unlock();
		}
		
		return result.value;
	}//:~
	
	public void performActAsync(BaseAct act, ActResult rp)
	{ 
		performActAsyncMode(act,rp,BaseDevice.SessionConfig.DEFAULT);
	}
	
	public void performActAsyncMode(BaseAct act, ActResult rp, BaseDevice.SessionConfig mode) 
	{
		// A null act is reported as 2 without sending; otherwise the act goes through the batch
		// path as a one-element array, so rp is called via SlaveBatchCallback.
		if(act!=null)
			this.performActsMode(new BaseAct[]{act},rp,mode);
		else{
			if(rp!=null) rp.onResult(2);
		}
		
	}
	
	public void performControl(ControlAct act, ActResult rp)
	{
		this.performControlMode(act,rp,BaseDevice.SessionConfig.DEFAULT);
	}
	
	public void performControlMode(ControlAct act, ActResult rp,BaseDevice.SessionConfig mode)
	{
		// Only PayloadAct instances are sent; anything else, including null, is answered with 5.
		if(act!=null && act instanceof PayloadAct){
			this.sendAct(act,rp,mode);
		}
		else if(rp!=null) rp.onResult(5);
	}//:~
	
	public void performActs(BaseAct[] actions, ActResult rp)
	{
		this.performActsMode(actions, rp, BaseDevice.SessionConfig.DEFAULT);
	}
	
	public void performActsMode(BaseAct[] actions, ActResult rp, BaseDevice.SessionConfig mode)
	{
		// Each non-null active act is sent with a shared SlaveBatchCallback that counts from
		// actions.length, and rejected acts report 2 to it directly. A null array reports 2 to rp;
		// an empty array sends nothing and calls nothing here.
		ByteUtil.IntHolder errorCode=new ByteUtil.IntHolder(2);
		
		if(actions!=null){
			AtomicInteger cnt=new AtomicInteger(actions.length);
			ActResult onResult=new SlaveBatchCallback(this,cnt,rp,actions);
			
			for(BaseAct act:actions) {
				if(act!=null && act.isActive())
					this.sendAct(act,onResult,mode);
				else{
					onResult.onResult(2);
				}
			}
		}
		else if(rp!=null){ 
			rp.onResult(errorCode.value);
		}
	}//:~


	public byte[] encodeFrame(BasePacket.FramedPacket packet, boolean isSTM32) 
	{
		// Encodes packet into a 512-byte scratch buffer and returns only the bytes written; a null
		// packet gives null. For isSTM32 the packet becomes the body of a frame header from
		// newFrameHeader(false), and if that header is null nothing is written.
		byte[] pack=null;
		
		if(packet!=null){
			byte[] buf=new byte[512];
			BufferProcessor bp=new BufferProcessor(buf,0);
			
			if(isSTM32)
			{// 包装在ControlPacket中
				BasePacket.UpdatePacketBase ctrlPckt=newFrameHeader(false);
				if(ctrlPckt!=null){
					ctrlPckt.body=packet;
					bp.writeTo(ctrlPckt);
				}
			}
			else{
				bp.writeTo(packet);
			}
			pack=Arrays.copyOf(buf, bp.getWritePos());
		}
		
		return pack;
	}
	
	/**
	 * 發送Control, 带有回调功能
	 * @param act 被发送Control
	 * @param rp 回调参数
	 * @param filtered 会话配置
	 */
	public void sendAct(BaseAct act, ActResult rp, BaseDevice.SessionConfig filtered) 
	{
		// Result codes: 6 when the device has no communication address, 5 when toPacket yields
		// null, and 3 when asyncSession refuses the packet; otherwise ControlSendCallback receives
		// the outcome.
		if(this.getCommAddr()==null){
			if(rp!=null)
				rp.onResult(6);
			return;
		}
		
		CommandPacket packet=toPacket(this,act);
		if(packet==null){
			if(rp!=null)
				rp.onResult(5);
		}
		else
		{
			ControlSendCallback onResult=new ControlSendCallback(this,rp);
			
			boolean ok=this.asyncSession(packet, 6, onResult, filtered);
			if(!ok && rp!=null) rp.onResult(3);
		}
	}//:~

}//\StandardSlave
