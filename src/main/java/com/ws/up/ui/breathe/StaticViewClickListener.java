/*
 * Stateless click listener shared through getInstance; every click goes to the static
 * ColorFragment.onCupView with the clicked view, so no fragment reference is kept.
 */
package com.ws.up.ui.breathe;

import android.view.View;

final class StaticViewClickListener
	implements View.OnClickListener
{
	private StaticViewClickListener(){
	}

	public static View.OnClickListener getInstance(){
		return INSTANCE;
	}

	@Override
	public void onClick( View view ){
		ColorFragment.onCupView( view );
	}

	private static final View.OnClickListener INSTANCE = new StaticViewClickListener();
}
