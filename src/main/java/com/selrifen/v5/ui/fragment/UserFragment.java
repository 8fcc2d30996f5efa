/*
 * Shows a user area: a column of section buttons beside a content pane, with a TabHost whose own
 * tab strip is hidden. Each button click runs a tab*Active method, which sets the column's width
 * and labels, logs an analytics view, highlights the button and makes that tab current. Changing
 * the tab runs onTabChanged, which swaps the section's child fragment in one transaction. The
 * selected index is then posted on the EventBus. onCreate must read the arguments before
 * onCreateView, because initTabHost and onTabChanged use viewPagerCurentItem and packageID.
 */
package com.selrifen.v5.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.selrifen.v5.GMOFBEventTracking;
import com.selrifen.v5.R;
import com.selrifen.v5.commons.DummyTabContent;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.libs.butterknife.ButterKnife;
import com.selrifen.v5.libs.eventbus.EventBus;
import com.selrifen.v5.model.GMOUserLoginResult;
import com.selrifen.v5.ui.BaseFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

public class UserFragment extends BaseFragment implements TabHost.OnTabChangeListener, View.OnClickListener {

    private Button btnTabUserInfo, btnTabPayment, btnTabNews, btnTabEvent, btnTabGC, btnTabSupport, btnLogout;
    private TabHost tabHost;
    private FrameLayout frTabVertical;
    private String packageID;
    /**
     * Index of the selected section, 0 to 5, in the same order as the tabs. It comes from the
     * arguments at first and is overwritten by each tab button click. The logout button does not
     * change it.
     */
    private int viewPagerCurentItem;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * The values go in the argument Bundle instead of fields so that onCreate can read them back,
     * including when the system recreates the fragment.
     */
    public static UserFragment NewInstance(int viewPagerCurentItem, String packageID) {

        Bundle args = new Bundle();
        args.putInt("viewPagerCurentItem", viewPagerCurentItem);
        args.putString("packageID", packageID);
        UserFragment fragment = new UserFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This expects the fragment to have been built through NewInstance, because getArguments()
        // is null when no arguments were set. An index absent from the Bundle defaults to 0, the
        // user info section.
        viewPagerCurentItem = getArguments().getInt("viewPagerCurentItem", 0);
        packageID = getArguments().getString("packageID");
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mParent = inflater.inflate(R.layout.com_gamota_fragment_user, container, false);
        ButterKnife.bind(this, mParent);

        EventBus.getDefault().register(this);

        btnTabUserInfo = ButterKnife.findById(mParent, R.id.btnTabUserInfo);
        btnTabPayment = ButterKnife.findById(mParent, R.id.btnTabPayment);
        btnTabNews = ButterKnife.findById(mParent, R.id.btnTabNews);
        btnTabEvent = ButterKnife.findById(mParent, R.id.btnTabEvent);
        btnTabGC = ButterKnife.findById(mParent, R.id.btnTabGC);
        btnTabSupport = ButterKnife.findById(mParent, R.id.btnTabSupport);
        btnLogout = ButterKnife.findById(mParent, R.id.btnLogout);
        tabHost = ButterKnife.findById(mParent, R.id.tabhost);
        frTabVertical = ButterKnife.findById(mParent, R.id.frTabVertical);

        // initTabHost picks the starting section and checkShowTab hides the buttons of disabled
        // modules. setLanguage then applies the stored language.
        initTabHost();
        checkShowTab();
        setLanguage(preferenceHelper.getLang());

        return mParent;
    }

    @Override
    public void initVariables() {

    }

    @Override
    public void loadData() {

    }

    private void initTabHost() {

        tabHost.setup();
        // The built-in indicators are hidden because the custom buttons take their place. Hiding
        // them does not disable setCurrentTab.
        tabHost.getTabWidget().setVisibility(View.INVISIBLE);
        // The listener is set before any tab is added. Adding the first tab therefore already
        // makes it current and runs onTabChanged with "info".
        tabHost.setOnTabChangedListener(this);

        // Tabs only carry dummy content; the real fragments are swapped in onTabChanged
        createTab("info", "UserInfo");
        // The order in which tabs are added fixes their indices for setCurrentTab: info 0, topup
        // 1, news 2, event 3, gc 4, support 5. These match the values of viewPagerCurentItem.
        createTab("topup", "Top Up");
        createTab("news", "News");
        createTab("event", "Event");
        createTab("gc", "GC");
        createTab("support", "Support");

        btnTabUserInfo.setOnClickListener(this);
        btnTabPayment.setOnClickListener(this);
        btnTabNews.setOnClickListener(this);
        btnTabEvent.setOnClickListener(this);
        btnTabGC.setOnClickListener(this);
        btnTabSupport.setOnClickListener(this);
        btnLogout.setOnClickListener(this);

        // For example, index 2 with news disabled shows a toast and calls no tab method. The
        // TabHost stays on "info" from when the tabs were added, but 2 is still posted below. An
        // index outside 0 to 5 selects nothing at all.
        if (viewPagerCurentItem == 0) {
            tabUserInfoActive();
        } else if (viewPagerCurentItem == 1) {
            tabPaymentActive();
        } else if (viewPagerCurentItem == 2) {
            if (preferenceHelper.getFloatButtonNewsStatus()) {
                tabNewsActive();
            } else {
                Toast.makeText(getContext(), "Module News chưa được thiết lập!", Toast.LENGTH_LONG).show();
            }
        } else if (viewPagerCurentItem == 3) {
            if (preferenceHelper.getFloatButtonEventStatus()) {
                tabEventActive();
            } else {
                Toast.makeText(getContext(), "Module Event chưa được thiết lập!", Toast.LENGTH_LONG).show();
            }
        } else if (viewPagerCurentItem == 4) {
            if (preferenceHelper.getFloatButtonGCStatus()) {
                tabGCActive();
            } else {
                Toast.makeText(getContext(), "Module GC chưa được thiết lập!", Toast.LENGTH_LONG).show();
            }
        } else if (viewPagerCurentItem == 5) {
            tabSupportActive();
        }
        // This is posted whatever branch ran above, including the toast-only ones.
        checkCurrentTab(viewPagerCurentItem);
    }

    /**
     * GONE removes a disabled module's button from the layout, so it takes no space in the column.
     * The info, payment, support and logout buttons are always shown.
     */
    private void checkShowTab() {
        boolean isNewsTabEnable = preferenceHelper.getFloatButtonNewsStatus();
        if (isNewsTabEnable) {
            btnTabNews.setVisibility(View.VISIBLE);
        } else {
            btnTabNews.setVisibility(View.GONE);
        }

        boolean isEventTabEnable = preferenceHelper.getFloatButtonEventStatus();
        if (isEventTabEnable) {
            btnTabEvent.setVisibility(View.VISIBLE);
        } else {
            btnTabEvent.setVisibility(View.GONE);
        }

        boolean isGCTabEnable = preferenceHelper.getFloatButtonGCStatus();
        if (isGCTabEnable) {
            btnTabGC.setVisibility(View.VISIBLE);
        } else {
            btnTabGC.setVisibility(View.GONE);
        }
    }

    /**
     * The width is in pixels and the weight is 0, so the column takes exactly this width. Callers
     * pass 160dp when labels are shown and 60dp when they are cleared.
     */
    private void setupSizeTab(int width) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, 0);
        frTabVertical.setLayoutParams(params);
        frTabVertical.requestLayout();
    }

    /**
     * name is the tab tag that onTabChanged receives and reuses as the child fragment's tag. title
     * is the indicator text, which stays invisible because the tab widget is hidden.
     */
    private void createTab(String name, String title) {
        TabHost.TabSpec spec = tabHost.newTabSpec(name);
        spec.setIndicator(title);
        spec.setContent(new DummyTabContent(mContext));
        tabHost.addTab(spec);
    }

    /**
     * Resets all six section buttons to the unselected background; the logout button is not
     * touched. Each tab*Active method calls this before it highlights its own button, so exactly
     * one section appears selected.
     */
    private void tabUnSelected() {
        btnTabUserInfo.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_unselected));
        btnTabPayment.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_unselected));
        btnTabNews.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_unselected));
        btnTabEvent.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_unselected));
        btnTabGC.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_unselected));
        btnTabSupport.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_unselected));
    }

    /**
     * Each tab*Active method runs the same sequence: labels, column width, analytics, reset
     * highlights, set the current tab, then highlight its own button. This section passes 1 to
     * analytics while its tab index is 0; the payment section passes 0 for tab 1.
     */
    private void tabUserInfoActive() {
        setTextFromTab();
        setupSizeTab(Util.convertDPToPixels(getContext(), 160));
        trackInfoView(1);
        tabUnSelected();
        tabHost.setCurrentTab(0);
        btnTabUserInfo.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_selected));
    }

    private void tabPaymentActive() {
        setTextFromTab();
        setupSizeTab(Util.convertDPToPixels(getContext(), 160));
        trackInfoView(0);
        tabUnSelected();
        tabHost.setCurrentTab(1);
        btnTabPayment.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_selected));
    }

    /**
     * News, event and GC clear the button labels and narrow the column to 60dp, leaving the rest
     * of the width to the content pane.
     */
    private void tabNewsActive() {
        removeTextFromTab();
        setupSizeTab(Util.convertDPToPixels(getContext(), 60));
        trackInfoView(2);
        tabUnSelected();
        tabHost.setCurrentTab(2);
        btnTabNews.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_selected));
    }

    private void tabEventActive() {
        removeTextFromTab();
        setupSizeTab(Util.convertDPToPixels(getContext(), 60));
        trackInfoView(3);
        tabUnSelected();
        tabHost.setCurrentTab(3);
        btnTabEvent.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_selected));
    }

    private void tabGCActive() {
        removeTextFromTab();
        setupSizeTab(Util.convertDPToPixels(getContext(), 60));
        trackInfoView(4);
        tabUnSelected();
        tabHost.setCurrentTab(4);
        btnTabGC.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_selected));
    }

    private void tabSupportActive() {
        setTextFromTab();
        setupSizeTab(Util.convertDPToPixels(getContext(), 160));
        trackInfoView(5);
        tabUnSelected();
        tabHost.setCurrentTab(5);
        btnTabSupport.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_selected));
    }

    /**
     * Clears the text of all seven buttons, logout included, so the narrow 60dp column shows them
     * without labels.
     */
    private void removeTextFromTab() {
        btnTabUserInfo.setText("");
        btnTabPayment.setText("");
        btnTabNews.setText("");
        btnTabEvent.setText("");
        btnTabGC.setText("");
        btnTabSupport.setText("");
        btnLogout.setText("");
    }

    private void setTextFromTab() {
        btnTabUserInfo.setText(mContext.getString(R.string.com_gamota_tab_user_info));
        btnTabPayment.setText(mContext.getString(R.string.com_gamota_tab_user_recharge));
        btnTabNews.setText(mContext.getString(R.string.com_gamota_tab_user_news));
        btnTabEvent.setText(mContext.getString(R.string.com_gamota_tab_user_event));
        // The GC label is a literal rather than a string resource, so it stays the same in every
        // language.
        btnTabGC.setText("GC");
        btnTabSupport.setText(mContext.getString(R.string.com_gamota_tab_user_support));
        btnLogout.setText(mContext.getString(R.string.com_gamota_logout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The stored language is applied again on every switch. Each section fragment is then looked
     * up by its tag in the child manager, and the result is null until that section has first been
     * shown.
     */
    @Override
    public void onTabChanged(String tabId) {

        setLanguage(preferenceHelper.getLang());

        FragmentManager fm = getChildFragmentManager();

        UserProfileFragment userInfoFragment = (UserProfileFragment) fm.findFragmentByTag("info");
        UserGooglePaymentFragment topUpFragment = (UserGooglePaymentFragment) fm.findFragmentByTag("topup");
        BrowserFragment newsFragment = (BrowserFragment) fm.findFragmentByTag("news");
        BrowserFragment eventFragment = (BrowserFragment) fm.findFragmentByTag("event");
        BrowserFragment gcFragment = (BrowserFragment) fm.findFragmentByTag("gc");
        SupportFragment supportFragment = (SupportFragment) fm.findFragmentByTag("support");

        // Putting every detach and the single attach in one transaction means the content pane
        // changes in one step when it commits. commit() schedules the change rather than running
        // it at once.
        FragmentTransaction ft = fm.beginTransaction();
        attachFragment(ft, userInfoFragment, new UserProfileFragment(), tabId, "info");
        // A new instance is built for every section on each call, but attachFragment uses it only
        // when no fragment with that tag exists yet. Otherwise the instance is discarded.
        attachFragment(ft, topUpFragment, UserGooglePaymentFragment.NewInstance(packageID), tabId, "topup");
        // The link is read from preferences only when the news fragment is first created. After
        // that the detached fragment is re-attached, so a later change of the stored link does not
        // reach it.
        attachFragment(ft, newsFragment,
                BrowserFragment.NewInstance(preferenceHelper.getFloatButtonNewsLink(),
                        mContext.getString(R.string.v6_com_gamota_header_title_news), false), tabId, "news");
        attachFragment(ft, eventFragment,
                BrowserFragment.NewInstance(preferenceHelper.getFloatButtonEventLink(),
                        mContext.getString(R.string.v6_com_gamota_header_title_event), false), tabId, "event");
        attachFragment(ft, gcFragment,
                BrowserFragment.NewInstance(preferenceHelper.getFloatButtonGCLink(), "Giftcode", false), tabId, "gc");
        attachFragment(ft, supportFragment, new SupportFragment(), tabId, "support");
        ft.commit();
    }

    // Detaches the existing fragment; if its tag is the selected tab, re-attaches it or adds the new one
    private void attachFragment(FragmentTransaction ft, Fragment existingFragment, Fragment newFragment, String tabId,
            String tag) {
        // Detaching keeps the fragment in the manager, so findFragmentByTag finds it on the next
        // switch. For example, with tabId "news" and an existing "info" fragment, "info" is
        // detached and a new news fragment is added to realtabcontent under tag "news".
        if (existingFragment != null) {
            ft.detach(existingFragment);
        }
        // Tab ids and tags come from the same strings in createTab, so the case-insensitive
        // comparison also matches exact equals.
        if (tabId.equalsIgnoreCase(tag)) {
            if (existingFragment == null) {
                ft.add(R.id.realtabcontent, newFragment, tag);
            } else {
                ft.attach(existingFragment);
            }
        }
    }

    /**
     * Each tab button stores its index, activates its section and posts the index. A click on a
     * hidden button cannot arrive, because GONE views receive no touches.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnTabUserInfo) {
            viewPagerCurentItem = 0;
            tabUserInfoActive();
            checkCurrentTab(viewPagerCurentItem);
        } else if (id == R.id.btnTabPayment) {
            viewPagerCurentItem = 1;
            tabPaymentActive();
            checkCurrentTab(viewPagerCurentItem);
        } else if (id == R.id.btnTabNews) {
            viewPagerCurentItem = 2;
            tabNewsActive();
            checkCurrentTab(viewPagerCurentItem);
        } else if (id == R.id.btnTabEvent) {
            viewPagerCurentItem = 3;
            tabEventActive();
            checkCurrentTab(viewPagerCurentItem);
        } else if (id == R.id.btnTabGC) {
            viewPagerCurentItem = 4;
            tabGCActive();
            checkCurrentTab(viewPagerCurentItem);
        } else if (id == R.id.btnTabSupport) {
            viewPagerCurentItem = 5;
            tabSupportActive();
            checkCurrentTab(viewPagerCurentItem);
        } else if (id == R.id.btnLogout) {
            logout();
        }
    }

    /**
     * The index is sent as an Integer under the tag "UserCurrentTab" for any subscriber registered
     * for that tag.
     */
    private void checkCurrentTab(int currentTab) {
        EventBus.getDefault().post(currentTab, "UserCurrentTab");
    }

    /**
     * The dialog cannot be cancelled, so only its two buttons close it. Only the positive button
     * acts: it posts true under "EventLogout" and then finishes the host activity. The negative
     * button only closes the dialog.
     */
    private void logout() {
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    EventBus.getDefault().post(true, "EventLogout");
                    getActivity().finish();
                }

            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(false);
        builder.setMessage(Util.getStringFromResource(mContext, R.string.com_gamota_logout_confirm));
        builder.setPositiveButton(Util.getStringFromResource(mContext, R.string.ok), dialogListener);
        builder.setNegativeButton(Util.getStringFromResource(mContext, R.string.cancel), dialogListener);
        builder.show();
    }

    /**
     * The view is logged only when the encrypted preference "isLogin" is true. A missing key
     * counts as false, so nothing is sent.
     */
    private void trackInfoView(int viewIndex) {
        boolean isLogin = encryptedPreferences.getBoolean("isLogin", false);

        if (isLogin) {
            GMOUserLoginResult loginResult = createLoginResult();
            GMOFBEventTracking.trackInfoView(mFirebaseAnalytics, loginResult, viewIndex);
        }
    }
}
