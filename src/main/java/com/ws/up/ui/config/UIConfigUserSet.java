/*
 * HashSet that also keeps a reference to the owning UIConfig.
 */
package com.ws.up.ui.config;

import java.util.HashSet;

class UIConfigUserSet
	extends HashSet
{
	UIConfigUserSet( UIConfig parent ){
		super();
		outer = parent;
	}

	final UIConfig outer;
}
