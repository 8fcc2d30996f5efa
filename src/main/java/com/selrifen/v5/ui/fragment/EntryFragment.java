/*
 * Hosts five sections (login, register, forgot password, support, language) in a TabHost whose own
 * tab strip is hidden; a row of buttons switches tabs instead. The starting index 0–4 comes from
 * the arguments. Each button click stores its index in viewPagerCurentItem, resets all five
 * buttons to the unselected background, moves the TabHost to that index, and highlights that
 * button. Each tab change runs onTabChanged, which detaches every child fragment it finds and then
 * adds or attaches only the one whose tag equals the new tab id. On destroy, a close event is
 * posted only when the last selected index is 0.
 */
package com.selrifen.v5.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TabHost;

import com.selrifen.v5.R;
import com.selrifen.v5.commons.DummyTabContent;
import com.selrifen.v5.libs.butterknife.ButterKnife;
import com.selrifen.v5.libs.eventbus.EventBus;
import com.selrifen.v5.ui.BaseFragment;

public final class EntryFragment extends BaseFragment implements TabHost.OnTabChangeListener, View.OnClickListener {

    private Button btnTabLogin;
    private Button btnTabRegister;
    private Button btnTabLanguage;
    private Button btnTabForgotPassword;
    private Button btnTabSupport;
    private TabHost tabHost;
    /**
     * Index of the selected section: 0 login, 1 register, 2 forgot password, 3 support, 4
     * language. It is set from the arguments, then changed only by button clicks, and read again
     * in onDestroy.
     */
    private int viewPagerCurentItem;


    public EntryFragment() {
        //// Empty argument
    }

    /**
     * Create instances through this method, because onCreate calls getArguments() with no null
     * check, so an instance made with the bare constructor would fail there.
     */
    public static EntryFragment NewInstance(int viewPagerCurentItem) {
        Bundle args = new Bundle();
        args.putInt("viewPagerCurentItem", viewPagerCurentItem);
        EntryFragment fragment = new EntryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A bundle without this key falls back to 0, the login section.
        viewPagerCurentItem = getArguments().getInt("viewPagerCurentItem", 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.com_gamota_fragment_entry, container, false);
        ButterKnife.bind(this, mParent);

        btnTabLogin = ButterKnife.findById(mParent, R.id.btnTabUserInfo);
        btnTabRegister = ButterKnife.findById(mParent, R.id.btnTabPayment);
        btnTabForgotPassword = ButterKnife.findById(mParent, R.id.btnTabForgotPassword);
        btnTabSupport = ButterKnife.findById(mParent, R.id.btnTabSupport);
        btnTabLanguage = ButterKnife.findById(mParent, R.id.btnTabLanguage);
        tabHost = ButterKnife.findById(mParent, R.id.tabhost);
        initTabHost();

        setLanguage(preferenceHelper.getLang());
        return mParent;
    }

    private void initTabHost() {
        tabHost.setup();
        // The built-in tab strip is made INVISIBLE, and the buttons wired below switch tabs
        // instead.
        tabHost.getTabWidget().setVisibility(View.INVISIBLE);
        tabHost.setOnTabChangedListener(this);
        // Tabs are added in this order, so their positions 0–4 are the indices passed to
        // setCurrentTab in the tab*Active methods. These tags must also match the ones looked up
        // in onTabChanged.
        createTab("login", "Login");
        createTab("register", "Register");
        createTab("forgotpassword", "Forgot Password");
        createTab("support", "Support");
        createTab("language", "Language");

        btnTabLogin.setOnClickListener(this);
        btnTabRegister.setOnClickListener(this);
        btnTabForgotPassword.setOnClickListener(this);
        btnTabSupport.setOnClickListener(this);
        btnTabLanguage.setOnClickListener(this);

        // A value outside 0–4 activates no section here, and every button keeps its inflated
        // background.
        if (viewPagerCurentItem == 0) {
            tabLoginActive();
        } else if (viewPagerCurentItem == 1) {
            tabRegisterActive();
        } else if (viewPagerCurentItem == 2) {
            tabForgotPasswordActive();
        } else if (viewPagerCurentItem == 3){
            tabSupportActive();
        } else if (viewPagerCurentItem == 4) {
            tabLanguageActive();
        }
    }

    private void createTab(String tag, String label) {
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
        tabSpec.setIndicator(label);
        // The visible section content is a child fragment that onTabChanged places in
        // realtabcontent, not this tab content.
        tabSpec.setContent(new DummyTabContent(mContext));
        tabHost.addTab(tabSpec);
    }

    /**
     * Resetting before each highlight leaves exactly one button with the selected background.
     */
    private void tabUnSelected() {
        btnTabLogin.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_unselected));
        btnTabRegister.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_unselected));
        btnTabForgotPassword.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_unselected));
        btnTabSupport.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_unselected));
        btnTabLanguage.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_unselected));
    }

    private void tabLoginActive() {
        tabUnSelected();
        tabHost.setCurrentTab(0);
        btnTabLogin.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_selected));
    }

    private void tabRegisterActive() {
        tabUnSelected();
        tabHost.setCurrentTab(1);
        btnTabRegister.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_selected));
    }

    private void tabForgotPasswordActive() {
        tabUnSelected();
        tabHost.setCurrentTab(2);
        btnTabForgotPassword.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_selected));
    }

    private void tabSupportActive() {
        tabUnSelected();
        tabHost.setCurrentTab(3);
        btnTabSupport.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_selected));
    }

    private void tabLanguageActive() {
        tabUnSelected();
        tabHost.setCurrentTab(4);
        btnTabLanguage.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_selected));
    }

    @Override
    public void initVariables() {

    }

    @Override
    public void loadData() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // viewPagerCurentItem holds the last clicked index, so the event is posted only if login
        // was the selected section at destroy time. For example, start at 0, tap Support (3), then
        // leave: nothing is posted.
        if (viewPagerCurentItem == 0) {
            EventBus.getDefault().post("close_login_view", "CloseLoginViewSuccess");
        }
    }

    @Override
    public void onTabChanged(String tabId) {
        setLanguage(preferenceHelper.getLang());
        FragmentManager fm = getChildFragmentManager();
        LoginFragment loginFragment;
        RegisterFragment registerFragment;
        BrowserFragment forgotPasswordFragment;
        SupportFragment supportFragment;
        LanguageFragment languageFragment;
        // Lookups use the same tags that attachFragment adds fragments with; a null result means
        // that section has not been added yet.
        loginFragment = (LoginFragment) fm.findFragmentByTag("login");
        registerFragment = (RegisterFragment) fm.findFragmentByTag("register");
        forgotPasswordFragment = (BrowserFragment) fm.findFragmentByTag("forgotpassword");
        supportFragment = (SupportFragment) fm.findFragmentByTag("support");
        languageFragment = (LanguageFragment) fm.findFragmentByTag("language");
        FragmentTransaction ft = fm.beginTransaction();

        // Each call builds a new fragment as its argument, but that instance is added only when
        // its tag is the selected one and no fragment with that tag exists yet; otherwise it is
        // dropped. The forgot-password fragment gets the stored forgot-password value and a title
        // string.
        attachFragment(ft, loginFragment, new LoginFragment(), tabId, "login");
        attachFragment(ft, registerFragment, new RegisterFragment(), tabId, "register");
        attachFragment(ft, forgotPasswordFragment, BrowserFragment.NewInstance(preferenceHelper.getSupportForgotPassword(),
        mContext.getString(R.string.com_gamota_forgot), false), tabId, "forgotpassword");
        attachFragment(ft, supportFragment, new SupportFragment(), tabId, "support");
        attachFragment(ft, languageFragment, new LanguageFragment(), tabId, "language");

        // All detaches and the single add or attach are committed together in one transaction.
        ft.commit();
    }

    /**
     * Existing fragments are detached rather than removed, so each child keeps its instance across
     * switches. Example: going from login to support detaches login; support is added on its first
     * visit and attached on later ones.
     */
    private void attachFragment(FragmentTransaction ft, Fragment existingFragment, Fragment newFragment, String tabId, String tag) {
        if (existingFragment != null) {
            ft.detach(existingFragment);
        }
        // The match ignores case, and tab ids come from the tags given in createTab.
        if (tabId.equalsIgnoreCase(tag)) {
            if (existingFragment == null) {
                ft.add(R.id.realtabcontent, newFragment, tag);
            } else {
                ft.attach(existingFragment);
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Button ids differ from the section names: btnTabUserInfo drives login and btnTabPayment
        // drives register.
        if (id == R.id.btnTabUserInfo) {
            viewPagerCurentItem = 0;
            tabLoginActive();
        } else if (id == R.id.btnTabPayment) {
            viewPagerCurentItem = 1;
            tabRegisterActive();
        } else if (id == R.id.btnTabForgotPassword) {
            viewPagerCurentItem = 2;
            tabForgotPasswordActive();
        } else if (id == R.id.btnTabSupport) {
            viewPagerCurentItem = 3;
            tabSupportActive();
        } else if (id == R.id.btnTabLanguage) {
            viewPagerCurentItem = 4;
            tabLanguageActive();
        }
    }
}
