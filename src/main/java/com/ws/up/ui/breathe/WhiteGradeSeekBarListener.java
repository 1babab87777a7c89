/*
 * Passes each CustomSeekBar value change, with its fromUser flag, to the host ColorFragment's
 * onWhiteGradeChanged; it follows the same pattern as RgbSeekBarListener but calls the white-grade
 * handler.
 */
package com.ws.up.ui.breathe;

import com.ws.up.ui.view.CustomSeekBar;

final class WhiteGradeSeekBarListener
	implements CustomSeekBar.OnValueChangeListener
{
	private WhiteGradeSeekBarListener( ColorFragment host ){
		this.host = host;
	}

	public static CustomSeekBar.OnValueChangeListener create( ColorFragment host ){
		return new WhiteGradeSeekBarListener( host );
	}

	@Override
	public void onValueChange( float value, boolean fromUser ){
		host.onWhiteGradeChanged( value, fromUser );
	}

	private final ColorFragment host;
}
