/*
 * Backs a searchable list: the adapter shows the list held in `data`, and its filter rebuilds
 * `data` from `originalData` by keeping each item whose lowercased name contains the lowercased
 * query, then tells the view to redraw. The constructor puts the same list reference in both
 * fields. Filtering casts every element to GeneralListItem, so the list must hold only those.
 */
package ir.lorrevik.rahtan.list;

import android.content.Context;
import android.support.annotation.Nullable;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;

public class GeneralListAdapter extends ArrayAdapter implements Filterable
{
    protected Context context;
    protected int layoutResId;
    protected ArrayList data ;
    protected ArrayList originalData;

    public GeneralListAdapter(Context context, int customLayoutResId, ArrayList data) {
        super(context, customLayoutResId, data);
        this.context = context;
        this.layoutResId = customLayoutResId;
        this.data = data;
        this.originalData=data;
    }
    @Override
    public int getCount() {
        // A null list counts as empty rather than failing.
        return data==null ? 0 : data.size();
    }

    protected boolean checkFilter(CharSequence filterConstraint, GeneralListItem item)
    {
        String field = item.getName();
        // Only the name is lowercased here because performFiltering already lowercased the
        // constraint; for example, the name "Tehran" with the query "TEH" matches as "teh".
        if(field.toLowerCase().contains( filterConstraint.toString()))
        {
            return true;
        }
        return false;
    }
    @Override
    public @Nullable Object getItem(int i) {
        return data.get(i);
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                // The filtered list replaces `data` while `originalData` keeps every item, so each
                // new query searches the full set again.
                data = (ArrayList) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {
                Filter.FilterResults results = new Filter.FilterResults();
                ArrayList FilteredArrList = new ArrayList<>();

                if (originalData == null) {
                    originalData = new ArrayList<>(data);
                }

                // an empty constraint returns the original values, otherwise the filtered ones
                if (constraint != null && constraint.length() != 0) {
                    String s = constraint.toString().toLowerCase();
                    for (int i = 0; i < originalData.size(); i++) {
                        if (checkFilter(s, (GeneralListItem) originalData.get(i))) {
                            FilteredArrList.add(originalData.get(i));
                        }
                    }
                    results.count = FilteredArrList.size();
                    results.values = FilteredArrList;
                } else {
                    // A null or empty query restores the full list, for example when the search
                    // box is cleared.
                    results.count = originalData.size();
                    results.values = originalData;
                }
                return results;
            }
        };
        return filter;
    }
}
