/*
 * Relays pager page selection to ComposerBarPagerAdapter and refreshes the tab strip so its icons
 * redraw for the new selection.
 */
package com.brateria.ui.compose;

import android.support.v4.view.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

public class ComposerBarOnPageChangeListener implements ViewPager.OnPageChangeListener {

    private PagerSlidingTabStrip mComposerBarTabs;
    private ComposerBarPagerAdapter mComposerPagerAdapter;

    public ComposerBarOnPageChangeListener(PagerSlidingTabStrip composerBarTabs, ComposerBarPagerAdapter adapter) {
        mComposerBarTabs = composerBarTabs;
        mComposerPagerAdapter = adapter;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // A disabled tab is ignored: the adapter's selection and tab action stay unchanged and the
        // strip is not refreshed.
        if (mComposerPagerAdapter.isTabEnabled(position)) {
            mComposerPagerAdapter.setSelectedPosition(position);
            mComposerBarTabs.notifyDataSetChanged();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

}
