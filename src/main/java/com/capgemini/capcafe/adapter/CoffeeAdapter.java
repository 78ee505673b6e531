/*
 * Fills a grid with one cell per entry in web, each showing the name in the medium typeface and an
 * image chosen by matching that name. The four coffees are matched case-insensitively against
 * string resources, other names by case-sensitive substrings, and title_logo is used when nothing
 * matches. Cells carry no item object or distinct id, so callers work from the position.
 */
package com.capgemini.capcafe.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.capgemini.capcafe.R;
import com.capgemini.capcafe.app.MainApplication;

public class CoffeeAdapter extends BaseAdapter {
    private Context mContext;
    private final int[] Imageid;
    private final String[] web;

    public CoffeeAdapter(Context c, String[] web, int[] Imageid) {
        mContext = c;
        this.Imageid = Imageid;
        this.web = web;
    }

    @Override
    public int getCount() {
        // The cell count comes from web alone.
        return web.length;
    }

    @Override
    public Object getItem(int position) {
        // Every cell reports no item and id 0, so click handlers must use the position to know
        // which name was tapped.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View grid;

        if (convertView == null) {
            grid = new View(mContext);

            // get layout from grid_single.xml
            grid = inflater.inflate(R.layout.grid_single, null);

            // set value into textview
            TextView textView = (TextView) grid
                    .findViewById(R.id.grid_text);
            ImageView imageView = (ImageView) grid
                    .findViewById(R.id.grid_image);
            textView.setTypeface(MainApplication.medium);
            textView.setText(web[position]);
            // The first match wins, so a name that matches a resource string takes that image
            // before any substring test is tried.
            if (web[position].equalsIgnoreCase(mContext.getResources().getString(R.string.cappuccino)))
                imageView.setImageResource(R.mipmap.cappuccino);
            else if (web[position].equalsIgnoreCase(mContext.getResources().getString(R.string.espresso)))
                imageView.setImageResource(R.mipmap.espresso);
            else if (web[position].equalsIgnoreCase(mContext.getResources().getString(R.string.latte_macchiato)))
                imageView.setImageResource(R.mipmap.latte_macchiato);
            else if (web[position].equalsIgnoreCase(mContext.getResources().getString(R.string.caffe_latte)))
                imageView.setImageResource(R.mipmap.caffe_latte);
            else if (web[position].contains("Choco"))
                imageView.setImageResource(R.mipmap.white_chocolate);
            else if (web[position].contains("Smarties"))
                imageView.setImageResource(R.mipmap.smarties);
            else if (web[position].contains("Strawberry"))
                imageView.setImageResource(R.mipmap.strawberry);
            else if (web[position].contains("Granula"))
                imageView.setImageResource(R.mipmap.granola);
            else
                imageView.setImageResource(R.mipmap.title_logo);


        } else {
            // A recycled cell is not reused: a fresh one is bound for this position.
            grid = getView(position, null, parent);
        }

        return grid;
    }


}
