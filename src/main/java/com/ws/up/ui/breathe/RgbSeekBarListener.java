/*
 * Adapts CustomSeekBar value changes to the host ColorFragment's onRgbValueChanged, passing the
 * value and the fromUser flag through unchanged, with no filtering of its own.
 */
package com.ws.up.ui.breathe;

import com.ws.up.ui.view.CustomSeekBar;

final class RgbSeekBarListener
	implements CustomSeekBar.OnValueChangeListener
{
	private RgbSeekBarListener( ColorFragment host ){
		this.host = host;
	}

	public static CustomSeekBar.OnValueChangeListener create( ColorFragment host ){
		return new RgbSeekBarListener( host );
	}

	@Override
	public void onValueChange( float value, boolean fromUser ){
		host.onRgbValueChanged( value, fromUser );
	}

	private final ColorFragment host;
}
