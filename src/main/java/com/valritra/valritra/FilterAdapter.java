/*
 * Binds category entries to switch rows and records, in an id list, which categories are switched
 * off. An id is in the list exactly when its switch is unchecked, so an empty or null list shows
 * every category on. A non-null list passed to the constructor is edited in place, so its owner
 * reads the choices through its own reference.
 */
package com.valritra.valritra;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import com.valritra.webservice.Category;

public class FilterAdapter extends BaseAdapter {
    Context context;
    com.valritra.webservice.CategoryList items;
    com.valritra.webservice.IntArray selected;

    public FilterAdapter(Context context, com.valritra.webservice.CategoryList items, com.valritra.webservice.IntArray selected) {
        super();
        this.context = context;
        this.items = items;
        this.selected = selected;
        if(this.selected == null)
            this.selected = new com.valritra.webservice.IntArray();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Casts each entry to Category, so the list must hold Category objects; the row id is its
        // categoryId.
        return ((Category) items.get(position)).categoryId;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        View row = view;
        SwitchCompat sw;

        // -- Load view
        if(row == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.row_filter, viewGroup, false);
        }

        // -- Load switch
        sw = ((SwitchCompat)row.findViewById(R.id.filterSwitch));
        Category category = (Category) items.get(position);

        sw.setText(category.categoryName);
        // Setting the tag first matters on recycled rows: the old checkListener is still attached,
        // so setChecked may fire it, and the callback then sees this row's id with a state that
        // already matches the list.
        sw.setTag(category.categoryId);
        if(selected.contains(category.categoryId))
            sw.setChecked(false);
        else
            sw.setChecked(true);
        sw.setOnCheckedChangeListener(checkListener);
        return row;
    }

    CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if(isChecked == true) {
                if(selected.contains(compoundButton.getTag()))
                    selected.remove(compoundButton.getTag());
            } else { // !isChecked
                if(!selected.contains(compoundButton.getTag()))
                    selected.add(compoundButton.getTag());
            }
        }
    };
}
