/*
 * Lets the user pick a phone country code from a list fetched over the network. onCreateView binds
 * the views, builds an adapter over an empty list that this class also holds, starts the request,
 * and hooks the search box to the adapter's filter. A successful reply replaces the list contents
 * in place and notifies the adapter; each failure path shows an error toast. Picking an entry
 * posts it on the event bus with the tag changeCountryCode and finishes the host activity. The
 * request uses networkOperator, so initVariables must have set it before onCreateView runs.
 */
package com.selrifen.v5.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.selrifen.v5.R;
import com.selrifen.v5.adapter.CountryCodeAdapter;
import com.selrifen.v5.commons.ErrorNotifier;
import com.selrifen.v5.commons.JsonUtil;
import com.selrifen.v5.commons.Util;
import com.selrifen.v5.libs.butterknife.ButterKnife;
import com.selrifen.v5.libs.eventbus.EventBus;
import com.selrifen.v5.model.CountryCode;
import com.selrifen.v5.network.CancelableCallback;
import com.selrifen.v5.network.NetworkOperator;
import com.selrifen.v5.ui.BaseFragment;
import com.selrifen.v5.widget.EndlessRecyclerOnScrollListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class CountryCodeFragment extends BaseFragment implements View.OnClickListener, CountryCodeAdapter.CountryCodeAdapterListener {

    private static final String TAG = "CountryCodeFragment";
    private RecyclerView recyclerView;
    /**
     * The same list object is handed to the adapter, so it must be changed in place with clear and
     * addAll. Assigning a new list here would leave the adapter showing the old one.
     */
    private List<CountryCode> countryCodes;
    private CountryCodeAdapter mAdapter;
    private Button btnBack;
    private Button btnSubmit;
    private EditText editSearch;
    private ProgressBar progressBar;

    private NetworkOperator networkOperator;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.com_gamota_fragment_country_code, container, false);
        ButterKnife.bind(this, mParent);
        btnBack = ButterKnife.findById(mParent, R.id.btnBack);
        btnSubmit = ButterKnife.findById(mParent, R.id.com_gamota_button_submit);

        recyclerView = ButterKnife.findById(mParent, R.id.recycler_view);
        editSearch = ButterKnife.findById(mParent, R.id.edtSearch);
        progressBar = ButterKnife.findById(mParent, R.id.progressBar);

        btnBack.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        // initRecyclerView must run before phoneCountries and handleSearch, because both use
        // mAdapter and the reply callback writes into countryCodes.
        initRecyclerView();
        phoneCountries();

        handleSearch();
        return mParent;
    }

    @Override
    public void initVariables() {
        networkOperator = NetworkOperator.getInstance().init(mContext);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnBack) {
            getActivity().finish();
        }
    }

    private void handleSearch() {
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the search box refilters too, which brings back the whole list.
                mAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void loadData() {

    }

    private void initRecyclerView() {
        // The list starts empty and is filled only when phoneCountries gets a reply with
        // error_code 0.
        countryCodes = new ArrayList<>();

        mAdapter = new CountryCodeAdapter(getContext(), countryCodes, this);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext);

        recyclerView.setLayoutManager(mLayoutManager);

        recyclerView.setAdapter(mAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        // onLoadMore is empty, so reaching the end of the list requests nothing more. The list is
        // filled only by the phoneCountries call.
        recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int current_page) {

            }
        });
    }

    private void phoneCountries() {
        // With no connection, no request is made: the default error toast shows and the progress
        // bar stays visible.
        if (!Util.isNetworkConnected(mContext)) {
            showErrorDefault();
            return;
        }

        networkOperator.phoneCountries(new CancelableCallback<ResponseBody>(TAG) {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A null response or body returns without any message, and the progress bar stays
                // visible.
                if (response == null || response.body() == null) {
                    return;
                }

                try {
                    String responseString = response.body().string();

                    JSONObject jsonMainObject = new JSONObject(responseString);
                    if (jsonMainObject == null) {

                        return;
                    }

                    try {
                        // getInt throws if error_code is missing or cannot be read as an int. The
                        // inner catch turns that into the default error toast.
                        int errorCode = jsonMainObject.getInt("error_code");
                        if (errorCode == 0) {
                            /// success
                            progressBar.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            List<CountryCode> countryCodesReceived;
                            countryCodesReceived = JsonUtil.parseCountryCode(jsonMainObject);
                            // An empty result leaves the current entries untouched and skips the
                            // notify.
                            if (countryCodesReceived.size() > 0) {
                                countryCodes.clear();
                                countryCodes.addAll(countryCodesReceived);
                                mAdapter.notifyDataSetChanged();
                            }
                        } else {
                            /// error
                            String message = jsonMainObject.getString("message");
                            showErrorWithMessage(message);
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        showErrorDefault();
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    showErrorDefault();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                t.printStackTrace();
                showErrorDefault();
            }

        });

    }

    /**
     * Every failure path without a reply message uses this one fixed text, passed as a literal
     * rather than looked up from resources.
     */
    private void showErrorDefault() {
        ErrorNotifier.showErrorToast(mContext, "Có lỗi xảy ra, vui lòng thử lại");
    }

    private void showErrorWithMessage(String message) {
        ErrorNotifier.showErrorToast(mContext, message);
    }

    @Override
    public void onCountryCodeSelected(CountryCode countryCode) {
        EventBus.getDefault().post(countryCode, "changeCountryCode");
        getActivity().finish();
    }
}
