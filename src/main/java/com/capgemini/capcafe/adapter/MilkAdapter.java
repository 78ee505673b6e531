/*
 * Adapts two parallel collections, labels and image resource ids, into views for grid or list
 * parents. getItem and getView both index them by the same position, while getCount follows the
 * label list alone.
 */
package com.capgemini.capcafe.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.capgemini.capcafe.R;

import java.util.List;

/**
 * Rows of option labels, each with the image of the same position in imageId; the milk, sauce and
 * snack choices. Grid cells are tiles (grid_single); list rows are compact (option_row), so a
 * product's option lists show all their rows.
 */
public class MilkAdapter extends BaseAdapter {
    private Context mContext;
    private final List<String> web;
    /**
     * Must hold at least as many ids as web has labels, since getView indexes it by the label
     * position.
     */
    private final int[] imageId;

    public MilkAdapter(Context c, List<String> web, int[] imageId) {
        mContext = c;
        this.web = web;
        this.imageId = imageId;
    }

    @Override
    public int getCount() {
        return web.size();
    }

    @Override
    public Object getItem(int position) {
        return web.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is; it came from the same parent, so it already has the
        // layout for that parent's type. Both layouts need grid_text and grid_image.
        View row = convertView != null ? convertView : LayoutInflater.from(mContext).inflate(parent instanceof ListView ? R.layout.option_row : R.layout.grid_single, parent, false);
        ((TextView) row.findViewById(R.id.grid_text)).setText(web.get(position));
        ((ImageView) row.findViewById(R.id.grid_image)).setImageResource(imageId[position]);
        return row;
    }
}
