/*
 * Orders camera preview sizes by width plus height, smallest first.
 */
package com.ws.utils.camera;

import android.hardware.Camera;

import java.util.Comparator;

class PreviewSizeComparator implements Comparator<Camera.Size> { 

	public int compareSizes(Camera.Size lhs, Camera.Size rhs) {
		
		// A negative result puts lhs first; 320x240 (560) against 640x480 (1120) gives -560.
		return (lhs.height + lhs.width) - (rhs.height + rhs.width);
	}

	@Override
	public int compare(Camera.Size lhs, Camera.Size rhs) {
		return compareSizes(lhs, rhs);
	}
	
}
