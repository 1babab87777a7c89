package com.ws.up.ui.frags;

import android.os.Handler;
import android.support.v4.app.Fragment;

import com.ws.up.ui.activity.BaseActivity;

public class BaseFragment extends Fragment {

	/**
	 * The no-arg Handler binds to the looper of the thread that constructs the fragment; posts
	 * from callbacks run there.
	 */
	protected Handler handler = new Handler();

	/**
	 * Does nothing unless getActivity() is a BaseActivity, so a fragment hosted elsewhere can call this
	 * without a cast failure.
	 */
	public void notifyHost() {
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).requestExit();
		}
	}
	
	/**
	 * Same guard as notifyHost: the flag is dropped when getActivity() is not a BaseActivity.
	 */
	public void setActivityFlag(boolean bAllowBgTouch) {
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).setBackgroundAllowed(bAllowBgTouch);
		}
	}
}
