/*
 * Page-change listener for the welcome pager. On selection it compares the position with the last
 * index of currentPageIds, which is set before the listener is registered, and the scroll
 * callbacks take no action.
 */
package com.ws.up.ui.frags.menu;

import android.support.v4.view.ViewPager;

class PageChangeListener implements ViewPager.OnPageChangeListener {

    PageChangeListener(WelcomeFragment _fragment) {
        fragment = _fragment;
    }

    @Override
    public void onPageSelected(int position) {
        if (position == fragment.currentPageIds.length - 1) {

        } else {
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    final WelcomeFragment fragment;

}
