/*
 * Shows a list of country entries in a RecyclerView and narrows it as the user types. The adapter
 * keeps the full list and a filtered list, which starts as the same list. Binding, counting and
 * click handling all read the filtered list, so positions refer to what is shown. getFilter builds
 * a new filtered list off the UI thread, publishResults swaps it in and redraws, and a tapped
 * row's entry goes to the listener given at construction.
 */
package com.selrifen.v5.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.selrifen.v5.R;
import com.selrifen.v5.model.CountryCode;

import java.util.ArrayList;
import java.util.List;

public class CountryCodeAdapter extends RecyclerView.Adapter<CountryCodeAdapter.CountryCodeViewHolder> implements Filterable {

    private Context context;
    private List<CountryCode> countryCodes;
    /**
     * Only ever reassigned: the filter sets it to a new list or back to the full list.
     */
    private List<CountryCode> countryCodesFiltered;
    private CountryCodeAdapterListener listener;

    public class CountryCodeViewHolder extends RecyclerView.ViewHolder {
        private TextView tvCountry;
        private TextView tvCode;

        public CountryCodeViewHolder(View view) {
            super(view);
            tvCountry = view.findViewById(R.id.tvCountry);
            tvCode = view.findViewById(R.id.tvCode);

            // The listener receives the entry at the holder's current position in the filtered
            // list, so a click after filtering reports the visible row, not the row at that index
            // in the full list.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // send selected country code in callback
                    listener.onCountryCodeSelected(countryCodesFiltered.get(getAdapterPosition()));
                }
            });
        }
    }

    public CountryCodeAdapter(Context context, List<CountryCode> countryCodes, CountryCodeAdapterListener listener) {
        this.context = context;
        this.listener = listener;
        this.countryCodes = countryCodes;
        // Both fields point at the same list object until the first filter result replaces the
        // filtered one.
        this.countryCodesFiltered = countryCodes;
    }

    @Override
    public CountryCodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.com_gamota_country_code_item, parent, false);
        return new CountryCodeViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(CountryCodeViewHolder holder, int position) {
        final CountryCode countryCode = countryCodesFiltered.get(position);
        holder.tvCountry.setText(countryCode.getName());
        holder.tvCode.setText(countryCode.getCode());
    }

    @Override
    public int getItemCount() {
        return countryCodesFiltered.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<CountryCode> filtered;
                // An empty query restores the full list itself rather than a copy.
                if (charString.isEmpty()) {
                    filtered = countryCodes;
                } else {
                    List<CountryCode> filteredList = new ArrayList<>();
                    for (CountryCode row : countryCodes) {

                        // non-numeric input matches the country, numeric input matches the name
                        // (a leading zero is ignored)
                        if (!isInteger(charString)) {
                            // Case is ignored by lower-casing both sides, so "Vi" and "vi" match
                            // the same rows.
                            if (row.getCountry().toLowerCase().contains(charString.toLowerCase())) {
                                filteredList.add(row);
                            }
                        } else {
                            // charSequence.length() > 0 always holds here, since an empty query
                            // took the branch above; rows with an empty name are skipped.
                            if (!TextUtils.isEmpty(row.getName()) && charSequence.length() > 0) {
                                String query = charString;
                                String firstLetter = String.valueOf(query.charAt(0));
                                if (firstLetter.equals("0")) {
                                    // Example: query "084" becomes "84" and matches any name
                                    // containing "84", while a query of just "0" becomes empty and
                                    // matches every row with a name.
                                    query = query.substring(1, query.length());
                                }
                                if (row.getName().contains(query)) {
                                    filteredList.add(row);
                                }
                            }
                        }
                    }

                    filtered = filteredList;
                }

                // Built on the filter's own thread; only publishResults, on the UI thread, swaps
                // it in.
                FilterResults filterResults = new FilterResults();
                filterResults.values = filtered;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                countryCodesFiltered = (ArrayList<CountryCode>) filterResults.values;
                // notifyDataSetChanged redraws every row, since the new list may differ in length
                // and order.
                notifyDataSetChanged();
            }
        };
    }


    public interface CountryCodeAdapterListener {
        void onCountryCodeSelected(CountryCode countryCode);
    }

    /**
     * Returns true only when Integer.parseInt succeeds, so "-5" and "+5" count as numeric, while a
     * digit string beyond int range, such as "99999999999", counts as text and is matched against
     * countries.
     */
    private boolean isInteger(String text) {
        boolean isInteger = true;
        try {
            Integer.parseInt(text);
        } catch (Exception e) {
            isInteger = false;
        }
        return isInteger;
    }
}
