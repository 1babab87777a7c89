/*
 * Shows the start-up pager, and the static welcomeType chooses between a one-image preface (type
 * 0) and a three-page user guide (type 1), with UIConfig.updateFlag picking the image variants.
 * onCreateView sets currentPageIds before the adapter and PageChangeListener read it. onResume
 * then either finishes at once or, for the preface, polls DeviceWaitTask on handler4 until the
 * device config is ready. Tapping the last page finishes the activity through finishClick, and
 * pausing after the guide records that it was displayed.
 */
package com.ws.up.ui.frags.menu;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ws.up.R;
import com.ws.up.frame.CoreData;
import com.ws.up.ui.config.UIConfig;
import com.ws.up.ui.frags.BaseFragment;
import com.ws.up.ui.view.CustomViewPager;

/**
 * Please keep the {@code pagerGroups.length == 2}.
 */
public class WelcomeFragment extends BaseFragment {

	static final String TAG = WelcomeFragment.class.getSimpleName();

	private final static int userGuideIds[] = {
			R.drawable.user_guide_1,
			R.drawable.user_guide_2,
			R.drawable.user_guide_3
	};
	private final static int userGuideWsIds[] = {
			R.drawable.user_guide_1,
			R.drawable.user_guide_2,
			R.drawable.user_guide_w_3
	};
	private final static int prefaceIds[] = {
			UIConfig.updateFlag == 0 ? R.drawable.preface : R.drawable.preface_no_ws
	};
	private final static int pagerIds[] = UIConfig.updateFlag == 0 ?
					userGuideIds : userGuideWsIds;

	// If you add page groups above, please change this array
	//	and keep the format consistency.
	//
	private final static int pagerGroups[][] = {
			prefaceIds,
			pagerIds
	};

	public static int getWelcomeType() {
		return welcomeType;
	}
	public static void setWelcomeType(int type) {
		// Out-of-range types are ignored, so with two groups only 0 and 1 are accepted, and a
		// value of 2 leaves the current type unchanged.
		if (type >= 0 && type < pagerGroups.length) welcomeType = type;
	}

	private static int welcomeType = 1;

	private CustomViewPager viewPager;
	private PagerAdapter pagerAdapter = null;
	int currentPageIds[] = null;

	public WelcomeFragment() {
		if (pagerGroups.length != 2) {
			throw new IllegalArgumentException("Welcome fragment's pagers's length must be MAX_WELCOME_TYPE!");
		}
	}

	/** {@inheritDoc} */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							   Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_welcome, container, false);

		Log.i(TAG, "Starting welcome fragment...");
		
		currentPageIds = pagerGroups[getWelcomeType()];
		pagerAdapter = new WelcomePagerAdapter(this);

		viewPager = (CustomViewPager) v.findViewById(R.id.intro_pics);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new PageChangeListener(this));

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (currentPageIds.length == 0) {
			// Finish ASAP
			getActivity().finish();
		} else if (currentPageIds == prefaceIds) {
			// Poll until ready, then finish
			handler4.post(deviceWaitTask);
		}
	}

	@Override
	public void onPause() {
		// Flags are only set once the user guide was shown
		if (getWelcomeType() == 1) {
			// The flag is saved on every pause while the type is 1, including pauses that do not
			// end the fragment.
			CoreData.getInstance().sysConfig.setWelcomePageDisplayed(true);
			CoreData.getInstance().dbManager.save();
		}
		super.onPause();
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
	 * the polling runs on that thread.
	 */
	Handler handler4 = new Handler();
	private Runnable deviceWaitTask = new DeviceWaitTask(this);

	View.OnClickListener finishClick = new FinishClickListener(this);

}
