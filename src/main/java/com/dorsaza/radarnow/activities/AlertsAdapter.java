/*
 * Shows a list of alert rows in a RecyclerView and sends row taps, long-presses, action-menu taps
 * and swipes back to the caller through three listener interfaces. Each row's text comes from a
 * ListRecord, and its "id" key is parsed to look up a WarningRecord that sets the colour strip,
 * the bold name and the "new" indicator. The list and the map are the caller's own objects, so the
 * caller must keep them in step with the notifications it sends. Each holder stores the index it
 * was last bound to, and all callbacks report that index.
 */
package com.dorsaza.radarnow.activities;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.fentavik.lib.UIHelper;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.alerts.WarningRecord;

import java.util.List;
import java.util.Map;

public class AlertsAdapter extends RecyclerView.Adapter<AlertsAdapter.AlertsViewHolder> {


    /**
     * The listeners get the row's bound index, not a live adapter position. The action-menu
     * listener gets the menu button as its view, even for a long-press.
     */
    public interface OnRowClicked {
        public void onRowClicked(View view, int position);
    }
    public interface OnActionMenuClicked {
        public void onActionMenuClicked(View view, int position);
    }
    public interface OnRowSwiped {
        public void onRowSwiped(View view, int position);
    }
    private final OnRowClicked mOnRowClicked;
    private final OnRowSwiped mOnRowSwiped;
    private final OnActionMenuClicked mOnActionMenuClicked;

    class AlertsViewHolder extends RecyclerView.ViewHolder {

        private final TextView nameView, detailsView;
        /**
         * Written only in onBindViewHolder and read by the click, long-click and swipe handlers,
         * so it holds the index from the last bind of this holder.
         */
        private int position;


        public AlertsViewHolder(View view) {
            super(view);
            nameView = view.findViewById(android.R.id.text1);
            detailsView = view.findViewById(android.R.id.text2);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnRowClicked.onRowClicked(view, position);
                }
            });

            // The row layout must contain R.id.action_menu; otherwise findViewById returns null
            // and the next call throws.
            final View actionMenuButton = view.findViewById(R.id.action_menu);
            actionMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnActionMenuClicked.onActionMenuClicked(actionMenuButton, position);
                }
            });
            // A long-press opens the same action menu, anchored on the button. Returning true
            // consumes the press, so no ordinary click follows it.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    mOnActionMenuClicked.onActionMenuClicked(actionMenuButton, position);
                    return true;
                }
            });
        }
    }






    /**
     * An index outside the list yields null instead of throwing, which lets getWarning treat it
     * like a row with no warning.
     */
    private WarningListActivity.ListRecord getRecord(int i) {
        if (i >= 0 && i < records().size()) {
            return records().get(i);
        }
        return null;
    }

    private List<WarningListActivity.ListRecord> records() {
        return mRecords;
    }

    /**
     * The record's "id" string is parsed as a long map key, so "42" looks up 42L. A missing or
     * non-numeric id throws NumberFormatException, and an id absent from the map gives null.
     */
    private WarningRecord getWarning(int i) {
        final WarningListActivity.ListRecord r = getRecord(i);
        if (r==null) return null;
        final Long id = Long.parseLong(r.get("id"));
        return mWarningRecords.get(id);
    }


    private final int mResId;
    private final List<WarningListActivity.ListRecord> mRecords;
    private final Map<Long, WarningRecord> mWarningRecords;


    public AlertsAdapter(int res_id, List<WarningListActivity.ListRecord> records, Map<Long, WarningRecord> warning_records, OnRowClicked onRowClicked, OnRowSwiped onRowSwiped, OnActionMenuClicked onActionMenuClicked) {
        mResId = res_id;
        mRecords = records;
        mWarningRecords = warning_records;
        mOnRowClicked = onRowClicked;
        mOnRowSwiped = onRowSwiped;
        mOnActionMenuClicked = onActionMenuClicked;
    }


    @Override
    public AlertsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        final Context context = viewGroup.getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(mResId, viewGroup, false);
        return new AlertsViewHolder(view);
    }


    @Override
    public void onBindViewHolder(AlertsViewHolder viewHolder, int i) {
        final WarningRecord r = getWarning(i);

        // Text and position are bound for every row, even one with no matching warning.
        viewHolder.position = i;

        final View view = viewHolder.itemView;

        viewHolder.nameView.setText(records().get(i).get("name"));
        viewHolder.detailsView.setText(records().get(i).get("details"));
        // Holders are recycled, so a row without a warning must reset the bold face and hide the
        // indicator left by an earlier row.
        if (r==null) {
            viewHolder.nameView.setTypeface(null, Typeface.NORMAL);
            UIHelper.showView(view, R.id.indicator, false);
            return;
        }
        final View warning_color = view.findViewById(R.id.warning_color);
        if (warning_color != null) {
            warning_color.setBackgroundColor(r.getColorRGB());
        }
        if (viewHolder.nameView != null) {
            // A nonzero isnew, such as 1, gives a bold name and a visible indicator; 0 gives
            // normal text and a hidden indicator.
            viewHolder.nameView.setTypeface(null, r.getIsnew()!=0 ? Typeface.BOLD : Typeface.NORMAL);
        }
        UIHelper.showView(view, R.id.indicator, r.getIsnew()!=0);

    }

    @Override
    public int getItemCount() {
        return mRecords.size();
    }

    /**
     * Zero drag flags turn off drag-to-move; LEFT | RIGHT allows swiping in both directions.
     */
    private final ItemTouchHelper.SimpleCallback mItemTouchCallback = new ItemTouchHelper.SimpleCallback(0,
            ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Called when the user drags the view; we don't handle this
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // Called when the user's swipe action exceeds the threshold; notify the listener
            // The direction is expected to be LEFT or RIGHT,
            // but we don't actually care about the direction
            mOnRowSwiped.onRowSwiped(viewHolder.itemView, ((AlertsViewHolder) viewHolder).position);
        }
    };

    /**
     * The caller must attach this helper to the RecyclerView before swipes reach mOnRowSwiped. It
     * is declared after mItemTouchCallback so that the callback is already set when this
     * initializer runs.
     */
    public final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(mItemTouchCallback);

}
