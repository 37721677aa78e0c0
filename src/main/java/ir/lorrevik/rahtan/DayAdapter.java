/*
 * Feeds a calendar grid for one month. The first seven cells are the day names from Saturday to
 * Friday, then startDayOfWeek blank cells, then one cell per day. getItemId turns a grid position
 * into a day index for days, where 0 marks a rest day and any other value is the text shown. One
 * day is highlighted: the one equal to currentDayIndex, or, when that is -2, the non-rest days
 * flagged in activeDays. The food flag picks the day layout and the text colour.
 */
package ir.lorrevik.rahtan;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class DayAdapter extends BaseAdapter {
    public static ValueAnimator valueAnimator;
    /**
     * After each bind it holds the background chosen for the last day cell drawn, which is the one
     * the highlight is applied to.
     */
    public TextView bgView;
    private Context context;
    /**
     * Left null by the first constructor, and then the eye icons are never touched.
     */
    private boolean[] seenDays;
    private int[] days;
    private int daysCount;
    private int startDayOfWeek;
    /**
     * A 0-based day index like pos. The value -2 switches to the activeDays mode, and a value no
     * day has, such as -1, highlights nothing.
     */
    private int currentDayIndex;
    private boolean[] activeDays;
    private boolean isFood;
    /**
     * Affects only rest days: when false, a rest day's title is not set.
     */
    private boolean showNumbers;

    public DayAdapter(Context inContext, int[] inDays, int inDaysCount, int inStartDayOfWeek, int inCurrentDayIndex, boolean inIsFood) {
        super();
        context = inContext;
        days = inDays;
        daysCount = inDaysCount;
        startDayOfWeek = inStartDayOfWeek;
        currentDayIndex = inCurrentDayIndex;
        isFood = inIsFood;
        showNumbers = true;
    }

    public DayAdapter(Context inContext, int[] inDays, int inDaysCount, boolean[] inSeenDays, int inStartDayOfWeek, int inCurrentDayIndex, boolean inIsFood, boolean inShowNumbers) {
        super();
        context = inContext;
        days = inDays;
        seenDays = inSeenDays;
        daysCount = inDaysCount;
        startDayOfWeek = inStartDayOfWeek;
        currentDayIndex = inCurrentDayIndex;
        isFood = inIsFood;
        showNumbers = inShowNumbers;
    }

    /**
     * index is a day index, not a grid position. Setting it to 0 turns the day into a rest day on
     * the next draw.
     */
    public void setItem(int index, int value) {
        days[index] = value;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // With 30 days starting on the fourth column (startDayOfWeek 3), the grid has 30 + 7 + 3 =
        // 40 cells.
        return daysCount + 7 + startDayOfWeek;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The result is negative for header and blank cells, e.g. -10 for position 0 when
        // startDayOfWeek is 3, so getView calls it only for day cells.
        return position - 7 - startDayOfWeek;
    }

    // The week's day names, the empty cells before the first day and the days each have a layout of their own
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // With startDayOfWeek 2, positions 0 to 6 are type 0, positions 7 and 8 are type 1, and
        // positions 9 and up are type 2. These match getView's branches, so a recycled view always
        // has the right layout.
        return position < 7 ? 0 : position < startDayOfWeek + 7 ? 1 : 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position < 7) {
            int[] dayOfWeeks = new int[]{R.string.saturday, R.string.sunday, R.string.monday, R.string.tuesday, R.string.wednesday,
                    R.string.thursday, R.string.friday};
            if (convertView == null)
                convertView = LayoutInflater.from(context).inflate(R.layout.program_day_of_week, null);
            TextView textView = (TextView) convertView.findViewById(R.id.title);
            textView.setText(context.getResources().getString(dayOfWeeks[position]));
        }
        else if (position >= 7 && position < startDayOfWeek + 7) {
            // Empty cells before the first day of the month
            if (convertView == null)
                convertView = LayoutInflater.from(context).inflate(R.layout.program_day, null);
        }
        else {

            int pos = (int) getItemId(position);
            if (convertView == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(context);
                if (isFood)
                    convertView = layoutInflater.inflate(R.layout.program_food_day, null);
                else
                    convertView = layoutInflater.inflate(R.layout.program_day, null);

            }
            final TextView textView = (TextView) convertView.findViewById(R.id.title);
            // a reused cell drops the highlight of the day it showed before
            for (int backId : new int[]{R.id.back, R.id.back_rest, R.id.back2}) {
                View back = convertView.findViewById(backId);
                if (back != null)
                    back.setVisibility(View.INVISIBLE);
            }
            textView.setTextColor(context.getResources().getColor(isFood ? R.color.colorFood : R.color.colorSport));
            // back is the default background, and a rest day switches to back_rest so the
            // current-day highlight below uses the rest style.
            bgView = (TextView) convertView.findViewById(R.id.back);
            ImageView restIcon = (ImageView) convertView.findViewById(R.id.rest_icon);
            if (days[pos] == 0) {
                bgView = (TextView) convertView.findViewById(R.id.back_rest);
                if (restIcon != null)
                    restIcon.setVisibility(View.VISIBLE);

                // Rest days show their 1-based number, e.g. pos 4 shows 5, while other days show
                // the value stored in days.
                if (showNumbers)
                    textView.setText(String.valueOf(pos + 1));
            }
            else {
                if (restIcon != null)
                    restIcon.setVisibility(View.GONE);

                textView.setText(String.valueOf(days[pos]));
                final ImageView eye = (ImageView) convertView.findViewById(R.id.eye);
                // Updated only when seen flags exist and the layout has an eye view; otherwise a
                // reused cell keeps its old eye state.
                if (seenDays != null && eye != null) {
                    if (seenDays[pos])
                        eye.setVisibility(View.VISIBLE);
                    else
                        eye.setVisibility(View.GONE);
                }
            }
            // In -2 mode a day gets the back2 background and white text only if it is not a rest
            // day and activeDays marks it.
            if (currentDayIndex == -2 && days[pos] != 0) {
                if (activeDays != null && activeDays[pos]) {
                    bgView = (TextView) convertView.findViewById(R.id.back2);
                    bgView.setVisibility(View.VISIBLE);
                    textView.setTextColor(context.getResources().getColor(android.R.color.white));
                }
            }
            else {
                // Otherwise only the day matching currentDayIndex is lit, with back or back_rest
                // as chosen above.
                if (pos == currentDayIndex) {
                    bgView.setVisibility(View.VISIBLE);
                    textView.setTextColor(context.getResources().getColor(android.R.color.white));
                }
            }
        }

        return convertView;
    }
}
