/*
 * Binds a list of camera snapshots to RecyclerView rows that show a name and a preview image, and
 * reports a tap on a preview to the ClickEventListener with that snapshot's id. Each row sizes its
 * preview from the display width when its holder is created, not when it is bound.
 */
package com.mivelor.cam.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mivelor.cam.R;
import com.mivelor.model.CameraSnapshot;
import com.mivelor.util.DimensionUtil;

import java.util.List;

public class CameraPreviewAdapter extends RecyclerView.Adapter<CameraPreviewAdapter.ViewHolder> {

    private static final int LAYOUT = R.layout.list_camera_preview;

    /**
     * The list is kept as given, so the row count and the bound contents follow the caller's list,
     * and any change to it needs the usual adapter notifications.
     */
    private List<CameraSnapshot> cameraPreviewArrayList;
    private ClickEventListener listener;

    public CameraPreviewAdapter(List<CameraSnapshot> cameraPreviewArrayList, ClickEventListener listener) {
        this.cameraPreviewArrayList = cameraPreviewArrayList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(LAYOUT, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Row position and list index match one to one because this adapter adds no extra rows.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.cameraName.setText(cameraPreviewArrayList.get(position).cameraName);
        holder.cameraPreview.setImageBitmap(cameraPreviewArrayList.get(position).previewImage);
    }

    @Override
    public int getItemCount() {
        return cameraPreviewArrayList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView cameraPreview;
        private TextView cameraName;

        public ViewHolder(View itemView) {
            super(itemView);
            cameraName = itemView.findViewById(R.id.cameraName);
            cameraPreview = itemView.findViewById(R.id.cameraPreview);
            ViewGroup.LayoutParams params = cameraPreview.getLayoutParams();
            // The preview is a third of the display width and two thirds of that in height, a 3:2
            // box. For example, a 1080 px display gives a width of 360 and a height of 360 / 3 * 2
            // = 240. The division runs before the multiplication, so a width of 361 also gives 120
            // * 2 = 240.
            params.width = DimensionUtil.getDisplayWidthPixels() / 3;
            params.height = params.width / 3 * 2;
            cameraPreview.setLayoutParams(params);
            cameraPreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The camera id is looked up from the row's position when the click happens,
                    // not when the row was bound; a row whose position is unknown (removed, or
                    // awaiting relayout) takes no tap.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        listener.onClickPreview(cameraPreviewArrayList.get(getAdapterPosition()).id);
                    }
                }
            });
        }
    }
    /**
     * Implemented by the host to receive the id of the tapped snapshot.
     */
    public interface ClickEventListener {
        void onClickPreview(String cameraId);
    }
}
