/*
 * Adapter for the payment packages grid. getView reuses a recycled cell when one is given, or else
 * inflates the item layout, then fills it from the package at that position. Images are loaded
 * through the Picasso instance passed in.
 */
package com.selrifen.v5.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrifen.v5.R;
import com.selrifen.v5.libs.picasso.Picasso;
import com.selrifen.v5.model.PackagesModel;

import java.util.List;

/**
 * Grid of the payment packages: each cell shows the package's image, name and price.
 */
public class PackagesGridAdapter extends BaseAdapter {
    private Context context;
    /**
     * Kept by reference, so the caller's later changes appear after notifyDataSetChanged; getCount
     * and getView index straight into it.
     */
    private List<PackagesModel> packages;
    private Picasso picasso;

    public PackagesGridAdapter(Context context, List<PackagesModel> packages, Picasso picasso) {
        this.context = context;
        this.packages = packages;
        this.picasso = picasso;
    }

    @Override
    public int getCount() {
        return packages.size();
    }

    @Override
    public Object getItem(int position) {
        return packages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift when the list changes order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // With attachToRoot false, the parent only supplies layout params; the grid adds the
            // view itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.com_gamota_packages_item, parent, false);
        }
        PackagesModel item = packages.get(position);
        ImageView image = convertView.findViewById(R.id.com_gamota_package_image);
        // A reused cell drops the previous package's picture when this one has none.
        if (!TextUtils.isEmpty(item.getImage())) {
            // Loaded asynchronously into the cell's ImageView; an empty or null image name skips
            // the load.
            picasso.load(item.getImage()).into(image);
        } else {
            image.setImageDrawable(null);
        }
        ((TextView) convertView.findViewById(R.id.com_gamota_package_name)).setText(item.getName());
        ((TextView) convertView.findViewById(R.id.com_gamota_package_price)).setText(item.getPrice());
        return convertView;
    }
}
