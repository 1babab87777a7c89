/*
 * Holds app-wide UI settings: static values fixed at class load (language index, breath presets
 * and tables, share text, update flag) and per-instance user state such as music position, last
 * colours and feature switches. save writes the instance fields into a map under fixed keys, and
 * restore reads them back under the same keys, so the two lists must stay in step. The static
 * initialisers depend on textual order: languageIndex is settled before the share text uses it,
 * and updateFlag before shareUrl and shareContent. FragmentFactory turns an integer type code into
 * a new fragment.
 */
package com.ws.up.ui.config;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.ws.up.config.SysConfig;
import com.ws.up.R;
import com.ws.up.ui.breathe.BreatheFragment;
import com.ws.up.ui.breathe.SmartConnectFragment;
import com.ws.up.ui.frags.BulbSelectFragment;
import com.ws.up.ui.frags.draw.ColorDrawFragment;
import com.ws.up.ui.frags.draw.DrawPhotoFragment;
import com.ws.up.ui.frags.faq.FaqFragment;
import com.ws.up.ui.frags.games.BabyColorFragment;
import com.ws.up.ui.frags.games.HeartFragment;
import com.ws.up.ui.frags.games.PinchBombFragment;
import com.ws.up.ui.frags.games.RoarFragment;
import com.ws.up.ui.frags.games.ShakeDanceFragment;
import com.ws.up.ui.frags.lighting.LightingFragment;
import com.ws.up.ui.frags.menu.WelcomeFragment;
import com.ws.up.ui.frags.scene.AddAlarmFragment;
import com.ws.up.ui.frags.scene.AddCountdownFragment;
import com.ws.up.ui.frags.scene.BreathEditFragment;
import com.ws.up.ui.frags.scene.BreathFragment;
import com.ws.up.ui.frags.scene.DayNightFragment;
import com.ws.up.ui.frags.scene.GroupEditFragment;
import com.ws.up.ui.frags.scene.GroupListFragment;
import com.ws.up.ui.frags.scene.MusicFragment;
import com.ws.up.ui.frags.scene.TimerFragment;
import com.ws.utils.ISRUtil;
import com.ws.utils.ISaveRestore;
import com.ws.utils.Util;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UIConfig
	extends Activity
	implements ISaveRestore
{
	private static final String			TAG										= UIConfig.class.getSimpleName();
	/**
	 * Codes compared case-insensitively with the R.string.LANG resource; the position of the match
	 * becomes languageIndex, so EN is 0 and CHS is 1.
	 */
	private static final String[]		LANGUAGES								= {
																					"EN", "CHS" };
	/**
	 * Stays 0 when no code matches the resource, so any unmatched language falls back to EN.
	 */
	private static int					languageIndex							= 0 ;
	/**
	 * Runs once at class load, before any later static field that calls getLanguageIndex.
	 */
	static
	{
		Log.i( TAG, "Current app language is:3 " + languageIndex );
		for( int i = 0 ; i < LANGUAGES.length ; i ++ )
		{
			if( LANGUAGES[i].equalsIgnoreCase( UiHelper.getStringRes( R.string.LANG ) ) )
			{
				languageIndex = i ;
				break ;
			}
		}
		Log.i( TAG, "Current app language is:2 " + languageIndex );
	}

	/**
	 * Five preset pairs; the first value steps down from 1.00 to 0.00 while the second stays 1.00.
	 */
	public static final double[][]		breathPresets							= { { 1.00, 1.00 },
																					{ 0.95, 1.00 }, { 0.65, 1.00 },
																					{ 0.25, 1.00 }, { 0.00, 1.00 } };

	/**
	 * These values are copied into breathTables at class load; they must stay above it, since a
	 * forward reference by simple name would not compile, and reassigning them later leaves the
	 * tables unchanged.
	 */
	static double						unitA									= 1.00, unitB = 1.00,
		factorMid = 2.5, unitC = 1.00;
	/**
	 * factorMid and unitC fill the last two columns of the first breath table, factorHigh and
	 * factorLow those of the second; entries written 00 are int literals widened to 0.0.
	 */
	static double						factorHigh								= 5.0, factorLow = 2.0 ;
	// Each breath table holds rows of five values.
	public static final double[][][]	breathTables							= {
																					{
																							{ 0.00, unitA, unitB, factorMid, unitC },
																							{ 0.125, unitA, unitB, factorMid, unitC },
																							{ 0.16666, unitA, unitB, factorMid, unitC },
																							{ 0.333333, unitA, unitB, factorMid, unitC },
																							{ 0.5, unitA, unitB, factorMid, unitC },
																							{ 0.666667, unitA, unitB, factorMid, unitC },
																							{ 0.8333333, unitA, unitB, factorMid, unitC } },
																					{
																							{ 0.00, unitA, unitB, factorHigh, factorLow },
																							{ 0.125, unitA, unitB, factorHigh, factorLow },
																							{ 0.16666, unitA, unitB, factorHigh, factorLow },
																							{ 0.333333, unitA, unitB, factorHigh, factorLow },
																							{ 0.5, unitA, unitB, factorHigh, factorLow },
																							{ 0.666667, unitA, unitB, factorHigh, factorLow },
																							{ 0.8333333, unitA, unitB, factorHigh, factorLow } },
																					{ { 0.00, 1.00, 1.00, 1.00, 0.00 },
																							{ 00, 1.00, 0.00, 1.00, 0.20 } },
																					{ { 0.00, 1.00, 1.00, 2.00, 0.00 },
																							{ 00, 1.00, 0.00, 2.00, 0.20 } },
																					{ { 0.3333, 1.00, 1.00, 2.00, 0.00 },
																							{ 0.3333, 1.00, 0.00, 2.00, 0.20 } },
																					{ { 0.6667, 1.00, 1.00, 2.00, 0.00 },
																							{ 0.6667, 1.00, 0.00, 2.00, 0.20 } },
																					{ { 0.00, 1.00, 1.00, 0.00, 0.50 },
																							{ 0.6667, 1.00, 1.00, 0.00, 0.50 } },
																					{ { 0.00, 1.00, 1.00, 0.00, 0.05 },
																							{ 00, 1.00, 0.00, 0.00, 0.30 },
																							{ 0.333, 1.00, 1.00, 0.00, 0.05 },
																							{ 0.333, 1.00, 0.00, 0.00, 0.30 },
																							{ 0.666, 1.00, 1.00, 0.00, 0.05 },
																							{ 0.666, 1.00, 0.00, 0.00, 0.30 },
																							{ 0.8333, 1.00, 1.00, 0.00, 0.05 },
																							{ 0.8333, 1.00, 0.00, 0.00, 0.30 } },
																					{ { 0.05, 1.00, 1.00, 1.00, 0.05 },
																							{ 00, 1.00, 0.00, 1.00, 0.30 },
																							{ 0.36, 1.00, 1.00, 1.00, 0.05 },
																							{ 0.45, 1.00, 0.00, 1.00, 0.30 },
																							{ 0.8, 1.00, 1.00, 1.00, 0.05 },
																							{ 0.5, 1.00, 0.00, 1.00, 0.30 } },
																					{ { 0.30, 0.85, 1.00, 3.00, 2.00 },
																							{ 0.30, 0.70, 1.00, 3.00, 2.00 },

																							{ 0.35, 0.85, 1.00, 3.00, 2.00 },
																							{ 0.35, 0.70, 1.00, 3.00, 2.00 } },
																					{ { 0.125, 0.95, 1.00, 3.00, 2.00 },
																							{ 0.125, 0.75, 1.00, 3.00, 2.00 },

																							{ 0.1666, 0.95, 1.00, 3.00, 2.00 },
																							{ 0.1666, 0.75, 1.00, 3.00, 2.00 }
																					} };

	public static String				musicServiceAction						= UiHelper.getStringRes( R.string.music_service_action );

	/**
	 * 1 when SysConfig.UpdateInfo.channelIndex is positive, else 0; shareUrl and shareContent
	 * branch on it, so it must be initialised first.
	 */
	public static int					updateFlag								= SysConfig.UpdateInfo.channelIndex > 0
																						? 1 : 0 ;

	/**
	 * Chosen by language index 1 versus any other value; it is built once at class load, so it
	 * does not follow later changes.
	 */
	private static final String			shareContentDefault						= ( getLanguageIndex() == 1
																						? "X-Light，大家都说好玩的灯泡"
																						: "X-Light, Everybody said the fun of bulbs" )
																						+ " http://www.lightco.example";
	/**
	 * Holds a share address only when updateFlag is 0.
	 */
	public static final String			shareUrl								= ( updateFlag == 0 ) ? "http://androidapp-share.lightco.example"
																						: "";

	/**
	 * When updateFlag is 0 this is shareContentDefault; otherwise both language branches yield the
	 * same literal, so the language has no effect.
	 */
	public static final String			shareContent							= ( updateFlag == 0 ) ? shareContentDefault
																						: ( getLanguageIndex() == 1 ? "" : "" );

	/**
	 * Returns the index settled by the static block: 0 for EN, 1 for CHS, and 0 when neither
	 * matched.
	 */
	public static int getLanguageIndex()
	{
		return languageIndex ;
	}

	/**
	 * A new config starts with fourteen generated colours; restore replaces this list.
	 */
	public List							bubbleColors							= new LinkedList();
	{
		// The first component is i/14.0, evenly spaced from 0.0 up to 13/14 (about 0.929) without
		// reaching 1.0; for i = 7 it is 0.5.
		for( int i = 0 ; i < 14 ; i ++ )
			bubbleColors.add( new Util.UIColor( i / 14.0, 1.0, 1.0 ) );
	}
	public LinkedList					customedBreaths							= new LinkedList();

	// MUSIC
	public int							machineMaxAudioVolume					= 4000;
	/**
	 * A HashSet subclass that keeps a back reference to this config; restore assigns whatever
	 * ISRUtil.restoreObject returns, cast to HashSet.
	 */
	public HashSet						userScanDir								= new UIConfigUserSet( this );
	public int							lastMusicPlayIdx						= 0;
	public long							lastPlayDur								= 0;
	public int							musicLoopMode							= 0;

	//COLOR
	public double						lastWarmRatio							= 0.5;
	public double						lastCWBrt								= .3;
	public Util.UIColor					lastRGB									= new Util.UIColor( 0.0, 1.0, 1.0 );

	public boolean						wifiConfigAlerted						= false;
	public boolean						smartEnabled							= false;

	/**
	 * These three switches, like wifiConfigAlerted, are persisted; the switches are saved under
	 * upper-case keys, unlike the other fields, which use their field names.
	 */
	public boolean						enableDesktopWidget						= true;
	public boolean						enableSmsDetect							= true;
	public boolean						enableCallDetect						= true;

	/**
	 * Writes each persisted field into ctx under a string key; restore reads the same keys, so a
	 * key renamed in only one of the two methods no longer matches.
	 */
	@Override
	public void save( Map ctx )
	{
		ISRUtil.saveObject( bubbleColors, "bubbleColors", ctx );
		ISRUtil.saveObject( userScanDir, "userScanDir", ctx );
		ISRUtil.saveInteger( Integer.valueOf( lastMusicPlayIdx ), "lastMusicPlayIdx", ctx );
		ISRUtil.saveLong( Long.valueOf( lastPlayDur ), "lastPlayDur", ctx );
		ISRUtil.saveInteger( Integer.valueOf( musicLoopMode ), "musicLoopMode", ctx );
		ISRUtil.saveInteger( Integer.valueOf( machineMaxAudioVolume ), "machineMaxAudioVolume", ctx );
		ISRUtil.saveDouble( Double.valueOf( lastWarmRatio ), "lastWarmRatio", ctx );
		ISRUtil.saveDouble( Double.valueOf( lastCWBrt ), "lastCWBrt", ctx );
		ISRUtil.saveObject( lastRGB, "lastRGB", ctx );
		ISRUtil.saveObject( customedBreaths, "customedBreaths", ctx );
		ISRUtil.saveBoolean( Boolean.valueOf( enableDesktopWidget ), "ENABLE_DESKTOP_WIDGET", ctx );
		ISRUtil.saveBoolean( Boolean.valueOf( enableSmsDetect ), "ENABLE_SMS_DETECT", ctx );
		ISRUtil.saveBoolean( Boolean.valueOf( enableCallDetect ), "ENABLE_CALL_DETECT", ctx );
		ISRUtil.saveBoolean( Boolean.valueOf( wifiConfigAlerted ), "wifiConfigAlerted", ctx );
	}

	/**
	 * Reads the saved fields back under the same keys, passing each current value to ISRUtil with
	 * its key and assigning the result, then returns this.
	 */
	@Override
	public Object restore( Map ctx )
	{
		// The list is emptied before its reference is passed in, so restoreObject receives an
		// empty list rather than the fourteen generated colours.
		bubbleColors.clear();
		bubbleColors = (List) ISRUtil.restoreObject( bubbleColors, "bubbleColors", ctx );
		// Same pattern for the scan set; the cast requires the restored object to be a HashSet,
		// otherwise a ClassCastException is thrown.
		userScanDir.clear();
		userScanDir = (HashSet) ISRUtil.restoreObject( userScanDir, "userScanDir", ctx );
		lastMusicPlayIdx = ISRUtil.restoreInteger( Integer.valueOf( lastMusicPlayIdx ), "lastMusicPlayIdx", ctx );
		lastPlayDur = ISRUtil.restoreLong( Long.valueOf( lastPlayDur ), "lastPlayDur", ctx );
		musicLoopMode = ISRUtil.restoreInteger( Integer.valueOf( musicLoopMode ), "musicLoopMode", ctx );
		machineMaxAudioVolume = ISRUtil.restoreInteger( Integer.valueOf( machineMaxAudioVolume ), "machineMaxAudioVolume", ctx );

		lastWarmRatio = ISRUtil.restoreDouble( Double.valueOf( lastWarmRatio ), "lastWarmRatio", ctx );
		lastCWBrt = ISRUtil.restoreDouble( Double.valueOf( lastCWBrt ), "lastCWBrt", ctx );
		lastRGB = (Util.UIColor) ISRUtil.restoreObject( lastRGB, "lastRGB", ctx );

		// Unlike the two collections above, customedBreaths is not cleared before the call.
		customedBreaths = (LinkedList) ISRUtil.restoreObject( customedBreaths, "customedBreaths", ctx );

		enableDesktopWidget = ISRUtil.restoreBoolean( Boolean.valueOf( enableDesktopWidget ), "ENABLE_DESKTOP_WIDGET", ctx );
		enableSmsDetect = ISRUtil.restoreBoolean( Boolean.valueOf( enableSmsDetect ), "ENABLE_SMS_DETECT", ctx );
		enableCallDetect = ISRUtil.restoreBoolean( Boolean.valueOf( enableCallDetect ), "ENABLE_CALL_DETECT", ctx );
		wifiConfigAlerted = ISRUtil.restoreBoolean( Boolean.valueOf( wifiConfigAlerted ), "wifiConfigAlerted", ctx );
		return this ;
	}

	/**
	 * Maps type codes 1 to 22 to a newly constructed fragment on each call; any other code,
	 * including 0 and negatives, reaches default and returns null.
	 */
	public static class FragmentFactory
	{
		/**
		 * Neither read nor written inside create.
		 */
		public static int lastType = 0 ;

		public static Fragment create( int type )
		{
			Fragment f = null ;
			// For example, create(4) yields a new BreathFragment, while create(23) returns null.
			switch( type )
			{

				case 1:
					f = new ShakeDanceFragment();
					break;

				case 2 :
					f = new MusicFragment();
					break;

				case 3:
					f = new TimerFragment();
					break;

				case 4 :
					f = new BreathFragment();
					break;

				case 5 :
					f = new DayNightFragment();
					break;

				case 6 :
					f = new GroupListFragment();
					break;

				case 7 :
					f = new ColorDrawFragment();
					break;

				case 8 :
					f = new PinchBombFragment();
					break;

				case 9 :
					f = new RoarFragment();
					break;

				case 10:
					f = new BabyColorFragment();
					break;

				case 11:
					f = new HeartFragment();
					break;

				case 12 :
					f = new BulbSelectFragment();
					break;

				case 13 :
					f = new WelcomeFragment();
					break;

				case 14:
					f = new DrawPhotoFragment();
					break;

				case 15 :
					f = new LightingFragment();
					break;

				case 16:
					f = new GroupEditFragment();
					break;

				case 17:
					f = new AddCountdownFragment();
					break;

				case 18:
					f = new AddAlarmFragment();
					break;

				case 19:
					f = new FaqFragment();
					break;

				case 20:
					f = new BreathEditFragment();
					break;

				case 21:
					f = new SmartConnectFragment();
					break;

				case 22:
					f = new BreatheFragment();
					break;

				default :
					break;
			}
			return f ;
		}
	}
}
