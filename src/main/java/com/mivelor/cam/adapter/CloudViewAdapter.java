package com.mivelor.cam.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mivelor.cam.R;
import com.mivelor.model.CloudRecording;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;

/**
 * The cloud recordings of CloudView, one row each (date and time, camera, size), with the selected
 * one (the one playing) highlighted. A row tap selects it and asks the screen to play it.
 */
public class CloudViewAdapter extends RecyclerView.Adapter<CloudViewAdapter.RecordingViewHolder> {

    public interface ClickEventListener {
        void onClickPreview(CloudRecording cloudRecording);
    }

    private Context context;
    private ClickEventListener clickEventListener;
    private ArrayList<CloudRecording> dataSet = new ArrayList<>();
    private int selected = 0;

    /**
     * The screen's CompositeDisposable is taken for work a row may start; rows here only show text.
     */
    public CloudViewAdapter(Context context, CompositeDisposable compositeDisposable, ClickEventListener clickEventListener) {
        this.context = context;
        this.clickEventListener = clickEventListener;
    }

    /**
     * Null while there is no data.
     */
    public CloudRecording getCurrentSelected() {
        return dataSet.isEmpty() ? null : dataSet.get(selected);
    }

    /**
     * Moves the selection one row down and returns that recording, or null at the end of the list.
     */
    public CloudRecording selectNext() {
        if (selected + 1 >= dataSet.size()) {
            return null;
        }
        select(selected + 1);
        return dataSet.get(selected);
    }

    /**
     * Removes the selected row; the row that takes its place (or the new last row) is selected.
     * Returns true when no row is left.
     */
    public boolean removeCurrent() {
        if (!dataSet.isEmpty()) {
            dataSet.remove(selected);
            notifyItemRemoved(selected);
            if (selected >= dataSet.size()) {
                selected = Math.max(dataSet.size() - 1, 0);
            }
            if (!dataSet.isEmpty()) {
                notifyItemChanged(selected);
            }
        }
        return dataSet.isEmpty();
    }

    public void clearDataSet() {
        dataSet = new ArrayList<>();
        selected = 0;
        notifyDataSetChanged();
    }

    /**
     * Keeps the selected position, moved back to the last row when the new list is shorter.
     */
    public void setDataSet(ArrayList<CloudRecording> list) {
        dataSet = list;
        if (selected >= dataSet.size()) {
            selected = Math.max(dataSet.size() - 1, 0);
        }
        notifyDataSetChanged();
    }

    private void select(int position) {
        int previous = selected;
        selected = position;
        notifyItemChanged(previous);
        notifyItemChanged(selected);
    }

    @Override
    public RecordingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (12 * parent.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        row.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView dateText = new TextView(parent.getContext());
        dateText.setTextSize(16);
        TextView detailText = new TextView(parent.getContext());
        detailText.setTextSize(13);
        row.addView(dateText);
        row.addView(detailText);
        return new RecordingViewHolder(row, dateText, detailText);
    }

    @Override
    public void onBindViewHolder(RecordingViewHolder holder, int position) {
        CloudRecording recording = dataSet.get(position);
        holder.dateText.setText(recording.getRecordingDate() + "  " + recording.getRecordingTime());
        holder.detailText.setText((recording.cameraName == null ? "" : recording.cameraName + "  ")
                + Formatter.formatShortFileSize(context, recording.size));
        boolean isSelected = position == selected;
        holder.itemView.setBackgroundColor(isSelected
                ? ContextCompat.getColor(context, R.color.colorPrimary) : Color.TRANSPARENT);
        // The theme's text colour, or white on the highlight.
        ColorStateList textColor = isSelected ? ColorStateList.valueOf(Color.WHITE) : holder.themeTextColor;
        holder.dateText.setTextColor(textColor);
        holder.detailText.setTextColor(textColor);
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    public class RecordingViewHolder extends RecyclerView.ViewHolder {
        private TextView dateText;
        private TextView detailText;
        private ColorStateList themeTextColor;

        RecordingViewHolder(View itemView, TextView dateText, TextView detailText) {
            super(itemView);
            this.dateText = dateText;
            this.detailText = detailText;
            this.themeTextColor = dateText.getTextColors();
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    select(position);
                    clickEventListener.onClickPreview(dataSet.get(position));
                }
            });
        }
    }
}
