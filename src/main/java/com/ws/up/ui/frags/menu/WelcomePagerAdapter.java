/*
 * Pager adapter that builds one center-cropped ImageView per id in currentPageIds up front and
 * hands out those same views. Because of that, instantiateItem adds the prebuilt view and
 * isViewFromObject is a plain identity test. The fragment must be attached to an activity and have
 * currentPageIds set when the adapter is constructed.
 */
package com.ws.up.ui.frags.menu;

import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ws.up.R;

/**
 * Welcome pager's adapter.
 *
 */
class WelcomePagerAdapter extends PagerAdapter {

    WelcomePagerAdapter(WelcomeFragment _fragment) {
        fragment = _fragment;
        pageViews = new View[fragment.currentPageIds.length];

        for (int i = 0; i < fragment.currentPageIds.length; i++) {
            ImageView imgView = (ImageView) ImageView.inflate(
                    fragment.getActivity().getApplicationContext(),
                    R.layout.image_view_layout,
                    null);
            imgView.setImageResource(fragment.currentPageIds[i]);
            imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            pageViews[i] = imgView;
        }

        // Guards the last-index lookup, which would be -1 for an empty id array.
        if (pageViews.length > 0) {
            pageViews[fragment.currentPageIds.length - 1].setOnClickListener(
                    fragment.finishClick);
        }

        Log.i(WelcomeFragment.TAG, "Welcome fragment slider size: " + pageViews.length);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(pageViews[position]);
        return pageViews[position];
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removing the view keeps it in pageViews, so the same view can be added again later.
        container.removeView(pageViews[position]);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        // This matches pageViews.length as long as currentPageIds is not reassigned after
        // construction.
        return fragment.currentPageIds.length;
    }

    final WelcomeFragment fragment;

    public final View[] pageViews;

}
