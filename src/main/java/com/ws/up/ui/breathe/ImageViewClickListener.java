/*
 * Binds one ImageView at creation; each click calls the host's clearStatusImages with that stored
 * ImageView first and the clicked view second, which can differ.
 */
package com.ws.up.ui.breathe;

import android.view.View;
import android.widget.ImageView;

final class ImageViewClickListener
	implements View.OnClickListener
{
	private ImageViewClickListener( ColorFragment host, ImageView imageView ){
		this.host = host;
		this.imageView = imageView;
	}

	public static View.OnClickListener create( ColorFragment host, ImageView imageView ){
		return new ImageViewClickListener( host, imageView );
	}

	@Override
	public void onClick( View view ){
		host.clearStatusImages( imageView, view );
	}

	private final ColorFragment host;
	private final ImageView imageView;
}
