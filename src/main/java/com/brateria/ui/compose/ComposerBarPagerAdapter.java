/*
 * Builds the composer's tab list and runs the client callback tied to whichever tab becomes
 * selected. A per-instance copy of the static tab definitions drops the payment tab when config
 * disables payments, giving 7 or 6 pages. ComposerBarOnPageChangeListener calls
 * setSelectedPosition, which records the index and fires that tab's action. The tab strip then
 * asks getPageIconResId for icons, which depend on that index and on the client's location-sharing
 * state.
 */
package com.brateria.ui.compose;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.astuetz.PagerSlidingTabStrip;
import com.brateria.util.ConfigUtils;

import im.dasher.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.functions.Action1;

/**
 * Every page shows an empty placeholder fragment. The tabs exist only as icons that invoke a
 * client action when selected.
 */
public class ComposerBarPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.IconTabProvider {

    /**
     * Static definition of one tab: a title, normal and active icons, the client callback to run
     * on selection, and an enabled flag that starts true.
     */
    private static class Tab {
        int titleResId;
        int iconResId, iconActiveResId;
        Action1<ComposerBarClient> action;
        boolean enabled;

        Tab(int titleResId, int iconResId, int iconActiveResId, Action1<ComposerBarClient> action) {
            this.titleResId = titleResId;
            this.iconResId = iconResId;
            this.iconActiveResId = iconActiveResId;
            this.action = action;
            this.enabled = true;
        }
    }

    private static final List<Tab> baseTabs;
    private static final Tab omwTab;
    private static final Tab paymentTab;
    static {
        // omwTab and paymentTab are assigned inside the list, so the same instances sit in
        // baseTabs; Tab has no equals, so the later remove and the == check in getPageIconResId
        // match by identity.
        baseTabs = Arrays.asList(
            new Tab(R.string.composer_text, R.drawable.ic_composer_text, R.drawable.ic_composer_text_active,
                    new Action1<ComposerBarClient>() {
                        @Override
                        public void call(ComposerBarClient client) {
                            client.onComposerTextMessageOptionSelected();
                        }
                    }),
            new Tab(R.string.composer_camera, R.drawable.ic_composer_camera, R.drawable.ic_composer_camera_active,
                    new Action1<ComposerBarClient>() {
                        @Override
                        public void call(ComposerBarClient client) {
                            client.onComposerCameraOptionSelected();
                        }
                    }),
            new Tab(R.string.composer_gallery, R.drawable.ic_composer_photos, R.drawable.ic_composer_photos_active,
                new Action1<ComposerBarClient>() {
                    @Override
                    public void call(ComposerBarClient client) {
                        client.onComposerGalleryOptionSelected();
                    }
                }),
            new Tab(R.string.composer_poll, R.drawable.ic_composer_question, R.drawable.ic_composer_question_active,
                    new Action1<ComposerBarClient>() {
                        @Override
                        public void call(ComposerBarClient client) {
                            client.onComposerPollOptionSelected();
                        }
                    }),
            new Tab(R.string.composer_gif, R.drawable.ic_composer_gif, R.drawable.ic_composer_gif_active,
                    new Action1<ComposerBarClient>() {
                        @Override
                        public void call(ComposerBarClient client) {
                            client.onComposerGifOptionSelected();
                        }
                    }),
            omwTab = new Tab(R.string.composer_location, R.drawable.ic_composer_omw, R.drawable.ic_composer_omw_active,
                    new Action1<ComposerBarClient>() {
                        @Override
                        public void call(ComposerBarClient client) {
                            client.onComposerOmwOptionSelected();
                        }
                    }),
            paymentTab = new Tab(R.string.composer_pay, R.drawable.ic_composer_pay, R.drawable.ic_composer_pay_active,
                    new Action1<ComposerBarClient>() {
                        @Override
                        public void call(ComposerBarClient client) {
                            client.onComposerPayOptionSelected();
                        }
                    })
        );
    }

    /**
     * Index of the tab drawn with its active icon; starts at the first tab, text.
     */
    private int selectedPosition = 0;
    private ComposerBarClient client;
    private Resources resources;
    private List<Tab> tabs;

    public ComposerBarPagerAdapter(FragmentManager fm, ComposerBarClient client, Context context) {
        super(fm);
        this.client = client;
        resources = context.getResources();

        // Arrays.asList is fixed-size, so the copy is what makes remove possible; it also leaves
        // the shared static list untouched.
        tabs = new ArrayList<>(baseTabs);
        if (!ConfigUtils.isPaymentEnabled(context)) tabs.remove(paymentTab);
    }

    /**
     * Mutates the static paymentTab, so the flag is seen by every adapter instance; it is the only
     * enabled flag any code in this file changes.
     */
    public void setTabPaymentEnabled(boolean e) {
        paymentTab.enabled = e;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 to getCount()-1.
     */
    public boolean isTabEnabled(int position) {
        return tabs.get(position).enabled;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return resources.getString(tabs.get(position).titleResId);
    }

    @Override public int getCount() {
        return tabs.size();
    }

    @Override public Fragment getItem(int position) {
        // A fragment is added once per page, so each page needs its own.
        return new Fragment();
    }

    /**
     * Example: with the omw tab at index 5 and sharing on, an unselected index 5 returns
     * ic_composer_omw_on, while a selected index 5 returns its active icon regardless of sharing.
     */
    @Override
    public int getPageIconResId(int index) {
        if (selectedPosition == index) {
            return tabs.get(index).iconActiveResId;
        } else {
            Tab tab = tabs.get(index);
            return (tab == omwTab && client.isSharingLocationOn())
                    ? R.drawable.ic_composer_omw_on : tab.iconResId;
        }
    }

    public float getPageIconAlpha(int index) {
        return isTabEnabled(index) ? 1f : .5f;
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    /**
     * Runs the tab's action on every call, even when the index is unchanged.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;

        Tab selectedTab = tabs.get(selectedPosition);
        if (selectedTab != null)
            selectedTab.action.call(client);
    }
}
