package com.valritra.valritra;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import com.valritra.webservice.Post;

/**
 * Same switch behaviour as FilterAdapter, but for channels: a listed channel id shows unchecked.
 */
public class CategoryAdapter extends BaseAdapter {
    Context context;
    com.valritra.webservice.ChannelInfoArray items;
    com.valritra.webservice.IntArray selected;

    public CategoryAdapter(Context context, com.valritra.webservice.ChannelInfoArray items, com.valritra.webservice.IntArray selected) {
        super();
        this.context = context;
        this.items = items;
        this.selected = selected;
        // A null list becomes an empty one, so contains, add and remove in the switch handler
        // never see null.
        if(this.selected == null)
            this.selected = new com.valritra.webservice.IntArray();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Each item is cast to Post to read its id, so the list is expected to hold Post objects.
        return ((Post) items.get(i)).id;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View view2 = view;
        SwitchCompat sw;

        // -- Load view
        if(view2 == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view2 = inflater.inflate(R.layout.row_filter, viewGroup, false);
        }

        // -- Load switch
        sw = ((SwitchCompat)view2.findViewById(R.id.filterSwitch));
        Post category = (Post) items.get(i);

        sw.setText(category.title);
        sw.setTag(category.id);
        // The list holds the ids to exclude, so a listed id shows unchecked and every other id
        // shows checked.
        if(selected.contains(category.id))
            sw.setChecked(false);
        else
            sw.setChecked(true);
        // The handler is attached after setChecked, so filling a recycled row does not count as
        // the user toggling it.
        sw.setOnCheckedChangeListener(checkListener);
        return view2;
    }

    CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // Turning a switch on removes its id and turning it off adds it; the contains checks
            // stop an id from being listed twice.
            if(b == true) {
                if(selected.contains(compoundButton.getTag()))
                    selected.remove(compoundButton.getTag());
            } else { // !b
                if(!selected.contains(compoundButton.getTag()))
                    selected.add(compoundButton.getTag());
            }
        }
    };
}
