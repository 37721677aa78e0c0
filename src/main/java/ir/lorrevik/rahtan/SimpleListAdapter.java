/*
 * Binds SimpleListItem rows into list rows and keeps each row's looked-up child views in a
 * ViewHolder stored in the row's tag. getView fills the two texts, highlights the row whose JSON
 * "Id" equals the selected value with a food or sport colour, and either shows the item's bitmap
 * or starts a download from the server path. Subclasses can adjust each finished row through
 * otherLayoutSettings, which getView calls last.
 */
package ir.lorrevik.rahtan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ir.lorrevik.rahtan.http.HTTPRequest;
import ir.lorrevik.rahtan.http.ImageDownloader;
import ir.lorrevik.rahtan.list.GeneralListAdapter;
import ir.lorrevik.rahtan.list.GeneralListItem;

import java.util.ArrayList;

import org.json.JSONObject;

public class SimpleListAdapter extends GeneralListAdapter {
    /**
     * Compared with each item's JSON "Id", not with the list position; it stays 0 when the
     * three-argument constructor is used.
     */
    private int selected;

    public SimpleListAdapter(Context context, int layoutResId, ArrayList data) {
        super(context, layoutResId, data);
    }
    public SimpleListAdapter(Context context, int layoutResId, ArrayList data,int selected) {
        super(context, layoutResId, data);
        this.selected = selected;

    }

    /**
     * Only stores the value; rows already on screen keep their highlight until getView binds them
     * again.
     */
    public void setSelected(int selected) {
        this.selected = selected;
    }

    public int getSelected() {
        return selected;
    }

    /**
     * Uses the id stored on the item; if the element is not a SimpleListItem or the position is
     * out of range, the exception is printed and the base class id is returned instead.
     */
    @Override
    public long getItemId(int position) {
        try {
            return ((SimpleListItem)data.get(position)).getId();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.getItemId(position);
    }


    /**
     * Empty hook that runs after all standard binding, so whatever a subclass sets here overrides
     * it.
     */
    protected void otherLayoutSettings(View convertView, SimpleListItem item) {
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;

        // Views are looked up only when a row is first inflated; a view the layout lacks stays
        // null in the holder, which is why later steps test holder fields before use.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResId, parent, false);

            holder = new ViewHolder();
            holder.value1 = (TextView) row.findViewById(R.id.value1);
            holder.value2 = (TextView) row.findViewById(R.id.value2);


            holder.image = (ImageView) row.findViewById(R.id.image);

            holder.selectedbg = row.findViewById(R.id.back);

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }



        // Assumes the data list holds only SimpleListItem objects; any other element fails the
        // cast.
        SimpleListItem item = (SimpleListItem) data.get(position);

        if (holder.value1 != null) { // also with no value, so a reused row drops the text and colour it had
            holder.value1.setText(item.getValue1());
            holder.value1.setTextColor(getContext().getResources().getColor(R.color.colorDarkerGray));
        }
        if (item.getValue2() !=null) {
            holder.value2.setText(item.getValue2());
            // A recycled row may have hidden this view for an earlier item
            holder.value2.setVisibility(View.VISIBLE);
        }
        else if (holder.value2 != null)
            holder.value2.setVisibility(View.GONE);


        if (holder.selectedbg != null)
        {
            // Cleared first so a recycled row does not keep the previous item's highlight when
            // this item is not selected.
            holder.selectedbg.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));

            // A null JSON object or a missing "Id" throws and is caught, leaving the row
            // transparent; for example with selected 7, an item whose "Id" is 7 and isFood true
            // gets colorFood and white title text.
            try {
                if (item.getJsonObject().getInt("Id") == getSelected()) {
                    holder.selectedbg.setBackgroundColor(getContext().getResources().getColor(item.isFood() ? R.color.colorFood : R.color.colorSport));

                    if (item.getValue1()!=null && holder.selectedbg !=null)
                        holder.value1.setTextColor(getContext().getResources().getColor(android.R.color.white));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }


        if (item.getImagePath() !=null)
        {
            ImageView imageView = holder.image;

            // Downloads only when no bitmap is held and the path is not the literal text "null";
            // the two tags pass the crop mode and rounding to the downloader, and the address is
            // serverUrl followed by the path.
            if (item.image == null && item.imagePath != null && !item.imagePath.matches("null")) {
                imageView.setTag(R.id.scale_type, ImageView.ScaleType.CENTER_CROP);
                imageView.setTag(R.id.round_image, true);
                HesanApplication.imageDownloadManager.download(HTTPRequest.serverUrl + item.imagePath, imageView);
            } else if (item.image != null)
                imageView.setImageBitmap(item.image);
            else {
                imageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_no_image));
                imageView.setImageDrawable(null);
            }
        }
        else if (holder.image != null)
            holder.image.setImageDrawable(null); // a reused row may still show another item's picture

        otherLayoutSettings(row, item);

        return row;
    }

    /**
     * Plain data holder for one row; image is public and read directly by getView, and getName
     * returns value1.
     */
    static class SimpleListItem extends GeneralListItem {
        private String value1;
        private String value2;
        private String imagePath;
        private ImageDownloader imageDownloader;
        public Bitmap image;
        /**
         * Separate from the JSON "Id": getItemId reports this field, while the highlight test
         * reads the JSON value.
         */
        private int id;
        private boolean isFood;


        public SimpleListItem(JSONObject jsonObject) {
            super(jsonObject);
        }

        public SimpleListItem() {
            super(null);
        }

        public String getValue1() {
            return value1;
        }

        @Override
        public String getName() {
            return getValue1();
        }

        public String getValue2() {
            return value2;
        }



        public void setValue1(String value1) {
            this.value1 = value1;
        }



        public void setValue2(String value2) {
            this.value2 = value2;
        }



        public void setJsonObject(JSONObject jsonObject) {
            this.jsonObject = jsonObject;
        }


        public JSONObject getJsonObject() {
            return jsonObject;
        }



        public String getImagePath() {
            return imagePath;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        public int  getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public boolean isFood() {
            return isFood;
        }

        public void setFood(boolean food) {
            isFood = food;
        }
    }


    /**
     * Any field stays null when the row layout has no view with the matching id.
     */
    class ViewHolder {
        TextView value1;
        TextView value2;
        ImageView image;
        View selectedbg;

    }
}
