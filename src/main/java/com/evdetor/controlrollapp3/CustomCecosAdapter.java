/*
 * Adapts a fixed list of cost-centre strings for a dropdown and filters it by text typed by the
 * user. The constructor keeps an untouched copy of the items and a shown copy. getCount and
 * getItem read only the shown copy. The Filter builds a new shown list from the untouched copy on
 * a worker thread, then swaps it in on the UI thread and refreshes the view.
 */
package com.evdetor.controlrollapp3;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// ── Adaptador de Centros de Costo con filtro ────────────────────
public class CustomCecosAdapter extends ArrayAdapter<String> {

    private final List<String> itemsOriginal;
    private List<String>       itemsFiltered;

    public CustomCecosAdapter(Context context, String[] items) {
        super(context, android.R.layout.simple_dropdown_item_1line, new ArrayList<>(Arrays.asList(items)));
        this.itemsOriginal = new ArrayList<>(Arrays.asList(items));
        this.itemsFiltered = new ArrayList<>(Arrays.asList(items));
    }

    @Override
    public int getCount() {
        return itemsFiltered.size();
    }

    @Override
    public String getItem(int position) {
        return itemsFiltered.get(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<String> filteredList = new ArrayList<>();

                // A null or empty constraint restores the whole list. Filtering always starts from
                // itemsOriginal, so deleting typed characters widens the results again.
                if (constraint == null || constraint.length() == 0) {
                    filteredList.addAll(itemsOriginal);
                } else {
                    // The match is a case-insensitive substring test after trimming: " ven"
                    // becomes "ven" and matches "Ventas". Three spaces trim to "", which every
                    // item contains, so all items are kept.
                    String filterPattern = constraint.toString().toLowerCase().trim();
                    for (String item : itemsOriginal) {
                        if (item.toLowerCase().contains(filterPattern)) {
                            filteredList.add(item);
                        }
                    }
                }

                results.values = filteredList;
                results.count = filteredList.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                itemsFiltered = (List<String>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
