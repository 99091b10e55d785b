/*
 * Feeds a RecyclerView drawer whose first row is a header and whose other rows show the DrawerItem
 * list, shifted down by one position. Position 0 maps to view type 1 and a HeaderViewHolder. Every
 * other position maps to type 2 and a DrawerItemViewHolder bound to items[position - 1]. A tap on
 * an item row reports that item's id, not its index, to the listener given to the constructor.
 */
package com.valritra.valritra;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class DrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // -- Interfaces
    public interface OnItemClickListener {
        public void onItemSelected(int index);
    };

    // -- Variables
    private OnItemClickListener listener;

    private ArrayList<DrawerItem> items;

    // -- Constructors
    public DrawerAdapter(ArrayList<DrawerItem> items, OnItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    // -- Adapter methods
    @Override
    public int getItemCount() {
        // Adds one row for the header; for example, three items give a count of 4.
        return ( items.size() + 1 );
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header has nothing to bind, and this check also keeps the cast below from receiving
        // a HeaderViewHolder.
        if(position > 0) {
            DrawerItemViewHolder drawerItemViewHolder = (DrawerItemViewHolder)holder;
            drawerItemViewHolder.icon.setImageDrawable(items.get(position-1).icon);
            drawerItemViewHolder.title.setText(items.get(position-1).title);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder result = null;
        View view;

        switch(viewType) {
            case 1: // -- Header
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_drawer, parent, false);
                result = new HeaderViewHolder(view);
                break;
            case 2: // -- Item
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_drawer, parent, false);
                result = new DrawerItemViewHolder(view);
                break;
            // getItemViewType returns only 1 or 2, so this null result is not reached.
            default:
                break;
        }
        return result;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0? 1: 2;
    }

    @Override
    public long getItemId(int position) {
        // The header has no item, so it reports no id.
        long result = RecyclerView.NO_ID;

        if(position != 0)
            result = items.get(position - 1).id;
        return result;
    }

    // -- Nested classes
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        // -- Constructors
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class DrawerItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        // -- Variables
        public ImageView icon;
        public TextView title;

        // -- Constructors
        public DrawerItemViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            icon = (ImageView)itemView.findViewById(R.id.rowIcon);
            title = (TextView)itemView.findViewById(R.id.rowText);
        }

        // -- Click handler
        @Override
        public void onClick(View view) {
            // Subtracts the header row to find the item; for example, a tap at adapter position 2
            // reports items[1].id through onItemSelected.
            listener.onItemSelected(items.get(getAdapterPosition() - 1).id);
        }
    }
}
