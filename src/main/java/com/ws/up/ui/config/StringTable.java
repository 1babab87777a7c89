/*
 * Fixed lookup table of 29 display strings, each row holding an English entry at column 0 and a
 * Chinese entry at column 1; getString picks the row by id and the column by
 * CoreData.getLanguage2().
 */
package com.ws.up.ui.config;

import com.ws.up.frame.CoreData;

/**
 * Static string table with an English and a Chinese entry per id.
 */
public class StringTable
{
	/**
	 * Row position is the id: row 0 is All Devices, row 4 is On, row 28 is Purple love; inserting
	 * a row shifts every later id.
	 */
	private static final String[][]	strings = {
												{
														"All Devices",
														"全部"
												},
												{
														"Group",
														"群组"
												},
												{
														"All Area",
														"全家"
												},
												{
														"Area",
														"区域"
												},
												{
														"On",
														"打开"
												},
												{
														"Off",
														"关闭"
												},
												{
														"15% Warm",
														"15% 暖光"
												},
												{
														"30% Warm",
														"30% 暖光"
												},
												{
														"100% Warm",
														"100% 暖光"
												},
												{
														"15% White",
														"15% 白光"
												},
												{
														"30% White",
														"30% 白光"
												},
												{
														"100% White",
														"100% 白光"
												},
												{
														"Red",
														"红"
												},
												{
														"Green",
														"绿"
												},
												{
														"Blue",
														"蓝"
												},
												{
														"Red breath",
														"红色呼吸"
												},
												{
														"Green breath",
														"绿色呼吸"
												},
												{
														"Blue breath",
														"蓝色呼吸"
												},
												{
														"White breath",
														"白色呼吸"
												},
												{
														"Custom Lighting",
														"自定义颜色"
												},
												{
														"Circadian Day",
														"昼节律"
												},
												{
														"Circadian Night",
														"夜节律"
												},
												{
														"Value Changes",
														"值更改"
												},
												{
														"Delta Changes",
														"差值变化"
												},
												{
														"Rainbow breath",
														"彩虹呼吸"
												},
												{
														"Alarm",
														"警报灯"
												},
												{
														"Green feeling",
														"绿色心情"
												},
												{
														"Sunset",
														"夕阳美景"
												},
												{
														"Purple love",
														"淡紫谜语"
												}
										};

	/**
	 * Runs once at class load; if the row count is not 29 or the first row lacks exactly two
	 * columns, the exception aborts class initialisation and every later use of StringTable fails.
	 */
	static
	{
		if( 29 != strings.length || strings[0].length != 2 )
			throw new IllegalArgumentException( "Please init Rsc.stringRsc[][] synchonized with MAX_STR_RSC & CoreData.MAX_LANG." );
	}

	public static final String getString( int id )
	{
		// Ids of 29 or more return null instead of raising an index error; for id 4 the result is
		// whichever of On or its Chinese entry sits at the language column.
		return id < strings.length ? strings[id][CoreData.getLanguage2()] : null ;
	}
}
