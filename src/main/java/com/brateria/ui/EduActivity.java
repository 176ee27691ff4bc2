/*
 * Runs the first-run tutorial using two stacked ViewPagers. A two-page welcome pager is shown
 * first and is then swapped for the edu pager. The edu pager shows the slides loaded from a
 * resource array, an optional contacts-upload slide, and a blank end slide; selecting the end
 * slide finishes the activity. The slide list is built once and shared with the adapters and
 * fragments through getSlide. The page-change listeners switch pagers, update the indicator dots,
 * fade controls and send analytics screen views. The contacts upload goes through
 * RuntimePermissionHelper, and a granted permission request re-enters startContactsUpload.
 */
package com.brateria.ui;

import android.Manifest;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brateria.data.ContactManager;
import com.brateria.ui.util.ActivityCompat;
import com.brateria.util.ConfigUtils;
import com.brateria.util.FragmentUtils;
import com.brateria.util.LogUtils;
import com.brateria.util.PermissionUtils;
import com.brateria.util.TaggedLog;
import com.brateria.util.ViewUtils;
import com.brateria.util.ga.GaScreenNameProvider;

import im.dasher.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EduActivity extends ActivityCompat
        implements android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback,
        GaScreenNameProvider {

    private static final TaggedLog log = TaggedLog.of(EduActivity.class);

    /**
     * Intent extra key; when true, the welcome pager is skipped, no contacts slide is added and
     * back presses are allowed.
     */
    public static final String EXTRA_DISABLE_WELCOME = EduActivity.class.getName() + ":disableWelcome";

    private ViewPager pager_welcome;
    private ViewPager pager_edu;
    private FragmentPagerAdapter adapter_edu;
    private View button_next;
    private View button_skip;
    private View view_controls;
    private ViewGroup layout_pageIndicators;
    /**
     * Mirrors the inverse of EXTRA_DISABLE_WELCOME and also gates onBackPressed.
     */
    private boolean enableWelcomeSlide;
    /**
     * Only ever true when the welcome flow runs and READ_CONTACTS is not yet granted; it adds one
     * page to EduAdapter and shifts every "count - n" check in the listeners.
     */
    private boolean enableContactsUploadSlide;
    private List<EduSlide> slides;
    private ContactManager cm;
    private RuntimePermissionHelper contactsPermHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns before inflating the layout when the activity is already finishing, so none of
        // the views or fields below are set up.
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_edu);

        button_next = findViewById(R.id.edu_next);
        button_skip = findViewById(R.id.edu_skip);
        view_controls = findViewById(R.id.edu_bar);

        // Must run before the adapters are attached because EduAdapter.getCount reads
        // slides.size().
        createSlides();

        pager_welcome = (ViewPager)findViewById(R.id.edu_pager_welcome);
        pager_welcome.setAdapter(new WelcomeAdapter(getSupportFragmentManager()));
        pager_welcome.addOnPageChangeListener(new WelcomeOnPageChangeListener());

        pager_edu = (ViewPager) findViewById(R.id.edu_pager_actual);
        pager_edu.setAdapter(adapter_edu = new EduAdapter(getSupportFragmentManager()));
        pager_edu.addOnPageChangeListener(new ActualOnPageChangeListener());

        createButtons();

        // A missing intent counts as the welcome flow being enabled.
        enableWelcomeSlide = getIntent() == null || !getIntent().getBooleanExtra(EXTRA_DISABLE_WELCOME, false);

        if (enableWelcomeSlide) {
            enableContactsUploadSlide = !PermissionUtils.checkPermission(this, Manifest.permission.READ_CONTACTS);
            if (enableContactsUploadSlide) {
                // The edu adapter was attached while the flag was still false, so it is told its
                // count grew by one page.
                adapter_edu.notifyDataSetChanged();
            }
        }

        layout_pageIndicators = (ViewGroup) findViewById(R.id.edu_pager_indicators);
        // One dot per loaded slide; the contacts and end pages get no dot.
        createPagerIndicators(layout_pageIndicators, slides.size());

        if (!enableWelcomeSlide) {
            // Without the welcome flow the edu pager is shown straight away, with the indicators
            // and skip button faded in.
            switchToEduPager();
        }

        cm = app().deps().contactManager();

        // Created after pager_edu is found because that pager is passed to the helper.
        contactsPermHelper = new RuntimePermissionHelper(this, Manifest.permission.READ_CONTACTS,
                R.string.tutorial_contacts_permission_denied_prompt,
                R.string.tutorial_contacts_permission_help_prompt, pager_edu);

        // Sends the first screen view; later views come from the page listeners, since
        // onStartGaScreenView is a no-op.
        ga().sendScreenView();
    }

    private void switchToEduPager() {
        pager_edu.setVisibility(View.VISIBLE);
        pager_welcome.setVisibility(View.GONE);
        ViewUtils.showWithFade(layout_pageIndicators, this);
        ViewUtils.showWithFade(button_skip, this);
    }

    /**
     * Lazy and idempotent, so getSlide can also build the list when fragments restored during
     * super.onCreate attach before onCreate reaches its own call.
     */
    private void createSlides() {
        if (slides == null) {
            slides = EduSlide.fromArray(getResources(), R.array.tutorial__slides);
            filterPaymentsSlide(slides);
        }
    }

    EduSlide getSlide(int pos) {
        createSlides();
        return slides.get(pos);
    }

    /**
     * Drops the payment slide when payments are disabled, identifying it by the array resource it
     * was loaded from; the removal goes through the iterator so the loop can keep going.
     */
    private void filterPaymentsSlide(List<EduSlide> eduSlides) {
        for (Iterator<EduSlide> it = eduSlides.iterator(); it.hasNext(); ) {
            EduSlide slide = it.next();

            if (slide.selfResId == R.array.tutorial__slide_payment && !ConfigUtils.isPaymentEnabled(this)) {
                it.remove();
            }
        }
    }

    /**
     * Fits the dots already in the layout to count. Extras are removed from the front, the first
     * remaining dot is marked active, and each new dot is inserted before the current last child.
     * When the layout is empty, the index -1 appends.
     */
    private void createPagerIndicators(ViewGroup layout_pageIndicators, int count) {
        // remove extra
        while (layout_pageIndicators.getChildCount() > count) {
            layout_pageIndicators.removeViewAt(0);
        }
        if (layout_pageIndicators.getChildCount() > 0) {
            ImageView dot = (ImageView) layout_pageIndicators.getChildAt(0);
            dot.setImageResource(R.drawable.circle_purple_active);
        }

        int size = getResources().getDimensionPixelSize(R.dimen.view_pager_circle_size);
        int rightMargin = getResources().getDimensionPixelSize(R.dimen.horizontal_margin);
        while (layout_pageIndicators.getChildCount() < count) {
            ImageView dot = new ImageView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.rightMargin = rightMargin;
            dot.setLayoutParams(lp);
            dot.setImageResource(R.drawable.circle_purple_normal);
            layout_pageIndicators.addView(dot, layout_pageIndicators.getChildCount() - 1);
        }
    }

    /**
     * Skip leaves the welcome pager if it is showing. It then jumps to the contacts slide at count
     * - 2 (for example 3 slides + contacts + end = 5, so it jumps to page 3) or finishes when
     * there is no such slide. Next advances whichever pager is visible by one page, so reaching
     * the end slide finishes through the listener.
     */
    private void createButtons() {
        button_skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pager_welcome.getVisibility() == View.VISIBLE) {
                    switchToEduPager();
                }
                if (enableContactsUploadSlide) {
                    pager_edu.setCurrentItem(adapter_edu.getCount() - 2);
                } else {
                    finish();
                }
            }
        });
        button_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean welcomePagerVisible = pager_welcome.getVisibility() == View.VISIBLE;
                ViewPager pager = welcomePagerVisible ? pager_welcome : pager_edu;
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // back is ignored while the welcome flow is enabled
        if (!enableWelcomeSlide) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStartGaScreenView() {
        // screen views are sent explicitly
    }

    /**
     * The welcome pager's second page shows slide 0 and is reported as page 0. On the edu pager
     * the end slide is reported as complete, and every other page, including the contacts slide,
     * by its index.
     */
    @Override
    public String getGaScreenName() {
        if (pager_welcome.getVisibility() == View.VISIBLE) {
            return pager_welcome.getCurrentItem() == 0
                    ? "IntroSequenceController"
                    : "intro_sequence_page_0";
        } else {
            int currentItem = pager_edu.getCurrentItem();
            return currentItem >= adapter_edu.getCount() - 1
                    ? "intro_sequence_complete"
                    : "intro_sequence_page_" + currentItem;
        }
    }

    /**
     * The upload runs only when the helper reports the permission as held. The subscription only
     * logs its outcome, and the activity finishes without waiting for it.
     */
    public void startContactsUpload() {
        if (contactsPermHelper.checkPermission()) {
            cm.upload().subscribe(
                    LogUtils.logOkAction(log.tag, "contacts upload ok"),
                    LogUtils.logErrorAction(log.tag, "contacts upload error")
            );
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // A true result from the helper sends the flow back through startContactsUpload, which
        // rechecks the permission before uploading.
        if (contactsPermHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            startContactsUpload();
        }
    }

    /**
     * Renders one edu slide. Only its index is kept in the arguments, and the slide data is looked
     * up from the hosting EduActivity, so the fragment assumes that host.
     */
    public static class EduSlideFragment extends Fragment {

        private static final String ARG_SLIDE = "slide";
        private EduSlide eduSlide;

        public EduSlideFragment() {
            // Required empty public constructor
        }

        /**
         * Stores the index in the bundle returned by FragmentUtils.requireArguments and returns
         * this for chaining inside the adapters.
         */
        public EduSlideFragment withSlideIndex(int pos) {
            FragmentUtils.requireArguments(this).putInt(ARG_SLIDE, pos);
            return this;
        }

        private int getSlideIndex() {
            Bundle args = getArguments();
            // -1 means no index was given; initEduSlide then leaves eduSlide null, which
            // onCreateView does not handle.
            return args == null ? -1 : args.getInt(ARG_SLIDE);
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);

            // The slide is resolved both here and in onCreate from the same index, so either
            // lifecycle step yields the same EduSlide.
            initEduSlide((EduActivity)context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            initEduSlide((EduActivity)getActivity());
        }

        private void initEduSlide(EduActivity act) {
            if (getSlideIndex() >= 0) {
                eduSlide = act.getSlide(getSlideIndex());
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.edu_slide, container, false);

            ImageView image = (ImageView)view.findViewById(R.id.edu_image);
            applyImage(image);

            TextView text = (TextView)view.findViewById(R.id.edu_text);
            text.setText(EduActivity.slideText(getActivity(), eduSlide.body));

            // The border drawable is only applied below Lollipop.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                image.setBackgroundResource(R.drawable.border_background);
            }
            return view;
        }

        private void applyImage(ImageView image) {
            // imgResId is 0 when the slide array has no resource at index 1, in which case the
            // image view is removed from the layout.
            if (eduSlide.imgResId == 0) {
                image.setVisibility(View.GONE);
            } else {
                image.setImageResource(eduSlide.imgResId);
            }
        }
    }

    /**
     * Its only job is forwarding the button click to the host activity's startContactsUpload,
     * which may ask for the permission first.
     */
    public static class ContactsUploadSlideFragment extends Fragment {

        private Button button_contactsUpload;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.edu_contacts_upload, container, false);

            button_contactsUpload = (Button)view.findViewById(R.id.edu_button_contactsUpload);
            button_contactsUpload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((EduActivity)getActivity()).startContactsUpload();
                }
            });

            return view;
        }
    }

    /**
     * Shows the two intro strings with their bold parts recoloured by slideText.
     */
    public static class WelcomeSlideFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.edu_welcome, container, false);
            TextView text0 = (TextView)view.findViewById(R.id.eduwelcome_textView_0);
            text0.setText(slideText(getActivity(), getText(R.string.tutorial_slide_intro1)));
            TextView text1 = (TextView)view.findViewById(R.id.eduwelcome_textView_1);
            text1.setText(slideText(getActivity(), getText(R.string.tutorial_slide_intro2)));
            return view;
        }
    }

    /**
     * Selecting this page sets the finish flag in ActualOnPageChangeListener, which closes the
     * activity once scrolling settles.
     */
    public static class EndSlideFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // lightweight end slide for simplest finish of the activity
            View view = new View(getActivity());
            view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent));
            return view;
        }
    }

    public class WelcomeAdapter extends FragmentPagerAdapter {
        public WelcomeAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Page 1 shows edu slide 0, the same slide as edu page 0, so the later swap to the edu
            // pager keeps the same content on screen.
            return position == 0 ? new WelcomeSlideFragment()
                                 : new EduSlideFragment().withSlideIndex(0);
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    public class EduAdapter extends FragmentPagerAdapter {
        public EduAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Pages are the slides in order, then the optional contacts slide, then the end slide.
            // For example, with 3 slides and the contacts slide, count is 5: page 4 is the end
            // slide, page 3 is contacts and pages 0–2 are slides. Without contacts, count is 4 and
            // page 3 is the end slide.
            final int count = getCount();
            return position == count - 1
                    ? new EndSlideFragment()
                    : enableContactsUploadSlide && position == count - 2
                            ? new ContactsUploadSlideFragment()
                            : new EduSlideFragment().withSlideIndex(position);
        }

        @Override
        public int getCount() {
            return slides.size() + 1 + (enableContactsUploadSlide ? 1 : 0);
        }
    }

    /**
     * Holds one tutorial slide: its text, an optional image resource (0 for none) and selfResId,
     * the slide's own array resource, which filterPaymentsSlide uses.
     */
    private static class EduSlide {

        private static final TaggedLog log = TaggedLog.of(EduSlide.class);

        CharSequence body;
        int imgResId;
        int selfResId;

        EduSlide(CharSequence body, int imgResId, int selfResId) {
            this.body = body;
            this.imgResId = imgResId;
            this.selfResId = selfResId;
        }

        /**
         * Reads an array of references to per-slide arrays, each holding text at index 0 and an
         * image at index 1. Missing references are logged and skipped, so the list can be shorter
         * than the array. Both typed arrays are recycled in finally blocks even when reading
         * throws.
         */
        static List<EduSlide> fromArray(Resources res, int resId) {
            TypedArray eduSlideResources = res.obtainTypedArray(resId);
            try {
                List<EduSlide> out = new ArrayList<>(eduSlideResources.length());
                for (int i = 0, n = eduSlideResources.length(); i < n; i++) {
                    int slideRes = eduSlideResources.getResourceId(i, 0);
                    if (slideRes == 0) {
                        log.e("missing edu slide resource " + i, null);
                        continue;
                    }

                    TypedArray slideResource = res.obtainTypedArray(slideRes);
                    try {
                        out.add(new EduSlide(slideResource.getText(0), slideResource.getResourceId(1, 0), slideRes));
                    } finally {
                        slideResource.recycle();
                    }
                }
                return out;
            } finally {
                eduSlideResources.recycle();
            }
        }
    }

    /**
     * Swaps bold styling in the text for the purple bold colour.
     */
    private static CharSequence slideText(Context applCtx, CharSequence text) {
        return ViewUtils.replaceBoldWithTextColor(text,
                ContextCompat.getColor(applCtx, R.color.purpleTextBold));
    }

    /**
     * Drives the edu pager's fades, indicator dots, analytics and finishing. All page checks are
     * relative to the adapter count, so they follow the optional contacts slide.
     */
    private class ActualOnPageChangeListener implements ViewPager.OnPageChangeListener {
        private boolean shouldFinish = false;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int count = adapter_edu.getCount();
            // position is the page left of the scroll. Halfway from the last real page to the end
            // slide (offset 0.5), the controls are at alpha 0.5 and the pager at 0.875.
            if (position == count - 2) { // move last slide with fade on next
                ViewUtils.setAlpha(view_controls, 1f - positionOffset);
                ViewUtils.setAlpha(pager_edu, 1f - positionOffset / 4f);
            } else if (enableContactsUploadSlide && position == count - 3) {
                // hide page indicators on contacts upload
                ViewUtils.setAlpha(layout_pageIndicators, 1f - positionOffset);
                ViewUtils.setAlpha(button_skip, 1f - positionOffset);
            }
        }

        @Override
        public void onPageSelected(int position) {
            int count = adapter_edu.getCount();
            // The end slide only sets a flag; finishing waits for the scroll to settle in
            // onPageScrollStateChanged.
            if (position == count - 1) {
                shouldFinish = true;
            } else if (position < --count) {
                for (int i = 0; i < layout_pageIndicators.getChildCount(); ++i) {
                    ImageView dot = (ImageView) layout_pageIndicators.getChildAt(i);
                    dot.setImageResource(position == i ? R.drawable.circle_purple_active
                            : R.drawable.circle_purple_normal);
                }
            }
            ga().sendScreenView();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Waiting for the idle state lets the swipe to the blank page finish before the
            // activity closes.
            if (shouldFinish && state == ViewPager.SCROLL_STATE_IDLE) {
                finish();
            }
        }
    }

    /**
     * Swaps to the edu pager once the welcome pager settles on its second page.
     */
    private class WelcomeOnPageChangeListener implements ViewPager.OnPageChangeListener {
        private boolean shouldSwitchPagers = false;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            // finish welcome slide
            if (position == 1) {
                shouldSwitchPagers = true;
                ga().sendScreenView();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // postpone switching pagers until first slide becomes invisible
            if (shouldSwitchPagers &&
                    pager_welcome.getVisibility() == View.VISIBLE && state == ViewPager.SCROLL_STATE_IDLE) {
                switchToEduPager();
            }
        }
    }
}
