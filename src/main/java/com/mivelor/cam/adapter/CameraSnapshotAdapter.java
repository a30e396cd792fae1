/*
 * Lists cameras in a RecyclerView, one row per CameraProperties, and inserts a native ad row at
 * position 1 whenever an ad view has been set. Past that slot, a row's list index is its position
 * minus one, a rule repeated in onBindViewHolder, getItemId and both menu actions. Each camera row
 * shows a cropped preview, its connection state, a motion-detection toggle and a motion-event
 * badge. Taps on the preview, settings, motion and cloud buttons go to ClickEventListener, while
 * the options menu deletes or pins a camera directly in the shared list and persists the change
 * through AppPrefs.
 */
package com.mivelor.cam.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.mivelor.cam.AppPrefs;
import com.mivelor.cam.R;
import com.mivelor.model.CameraProperties;
import com.mivelor.view.BadgeView;

import io.reactivex.Completable;
import io.reactivex.functions.Action;

import java.util.ArrayList;

public class CameraSnapshotAdapter extends RecyclerView.Adapter<CameraSnapshotAdapter.ViewHolder> {

    private static final int LAYOUT = R.layout.list_camera_snapshot;
    private static final int AD_LAYOUT = R.layout.list_ad_holder;

    public static final int CAMERA_VIEW = 0;
    /**
     * These are the only two values getItemViewType returns, and onCreateViewHolder picks a layout
     * and holder class from them.
     */
    private static final int AD_VIEW = 1;

    private Context context;
    private AppPrefs appPrefs;
    private ArrayList<CameraProperties> cameraPropertiesArrayList;
    private ClickEventListener clickEventListener;
    /**
     * When non-null, an ad row takes position 1 and every later camera moves down one place. When
     * null, row positions and list indexes coincide.
     */
    private NativeAdView nativeAdView;

    public CameraSnapshotAdapter(Context context, AppPrefs appPrefs, ArrayList<CameraProperties> cameraPropertiesArrayList, ClickEventListener clickEventListener) {
        this.context = context;
        this.appPrefs = appPrefs;
        this.clickEventListener = clickEventListener;
        this.cameraPropertiesArrayList = cameraPropertiesArrayList;
        // Stable ids let RecyclerView match rows across notifyDataSetChanged, and getItemId
        // supplies them.
        setHasStableIds(true);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        switch (viewType) {
            case AD_VIEW: {
                final View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(AD_LAYOUT, viewGroup, false);
                return new AdViewHolder(view);
            }
            case CAMERA_VIEW: {
                final View view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(LAYOUT, viewGroup, false);
                return new CameraViewHolder(view);
            }
            default:
                return null;
        }
    }

    /**
     * Position 1 is the ad row only while nativeAdView is set; otherwise it is the camera at index
     * 1. For later positions the index drops by one when an ad is present, so with an ad, position
     * 3 binds index 2.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        if (position == 1) {
            if (nativeAdView != null) {
                AdViewHolder adViewHolder = (AdViewHolder) holder;
                // The reattach is skipped when the ad view is already this holder's first child,
                // so rebinding the same holder leaves it in place.
                if (nativeAdView != adViewHolder.adHolder.getChildAt(0)) {
                    adViewHolder.adHolder.removeAllViews();
                    // A view can have only one parent, so the ad is detached from any holder that
                    // showed it before; addView would otherwise throw.
                    if (nativeAdView.getParent() != null) {
                        ((ViewGroup) nativeAdView.getParent()).removeView(nativeAdView);
                    }
                    adViewHolder.adHolder.addView(nativeAdView);
                }
            } else {
                CameraSnapshotAdapter.CameraViewHolder cameraViewHolder = (CameraSnapshotAdapter.CameraViewHolder) holder;
                CameraProperties cameraProperties = cameraPropertiesArrayList.get(position);
                cameraViewHolder.bindTo(cameraProperties);
            }
        } else {
            int index = position;
            if (position > 1 && nativeAdView != null) {
                index = position - 1;
            }
            CameraSnapshotAdapter.CameraViewHolder cameraViewHolder = (CameraSnapshotAdapter.CameraViewHolder) holder;
            CameraProperties cameraProperties = cameraPropertiesArrayList.get(index);
            cameraViewHolder.bindTo(cameraProperties);
        }
    }

    @Override
    public int getItemCount() {
        // An empty camera list yields no rows at all, so the ad never appears alone. Otherwise the
        // ad adds one row, so three cameras plus an ad give four rows.
        if (cameraPropertiesArrayList.size() == 0) {
            return 0;
        } else {
            return cameraPropertiesArrayList.size() + (nativeAdView != null ? 1 : 0);
        }
    }

    @Override
    public long getItemId(int position) {
        // Stable ids: the ad row has its own, each camera row the one of its camera's name.
        if (getItemViewType(position) == AD_VIEW) {
            return Long.MAX_VALUE;
        }
        // Camera ids are the hash codes of camera names, so an id follows its camera when pinning
        // moves it. The same index shift as in onBindViewHolder applies here.
        return cameraPropertiesArrayList.get(position > 1 && nativeAdView != null ? position - 1 : position).cameraName.hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        // The ad row exists only when there is a position 1, which getItemCount provides as soon
        // as the list holds one camera and the ad is set.
        if (position == 1 && nativeAdView != null) {
            return AD_VIEW;
        }
        return CAMERA_VIEW;
    }

    public class CameraViewHolder extends CameraSnapshotAdapter.ViewHolder {

        /**
         * This is the camera last passed to bindTo. Every click handler reads it, so each acts on
         * whichever camera the recycled row currently shows.
         */
        private CameraProperties cameraProperties;
        private ImageView previewImage;
        private TextView titleText;
        private ImageButton settings;
        private ImageButton options;
        private ImageButton motionDetect;
        private ImageButton cloud;
        private BadgeView eventbadge;
        private View loadingBar;
        private TextView stillConnecting;

        public CameraViewHolder(final View v) {
            super(v);
            loadingBar = v.findViewById(R.id.progressBar);
            titleText = v.findViewById(R.id.title);
            stillConnecting = v.findViewById(R.id.still_connecting);

            previewImage = v.findViewById(R.id.previewImage);
            previewImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickEventListener.onClickPreview(cameraProperties.id);
                }
            });

            settings = v.findViewById(R.id.settings);
            settings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickEventListener.onClickSettings(cameraProperties.id, cameraProperties.settings);
                }
            });

            options = v.findViewById(R.id.options);
            options.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popup = new PopupMenu(context, options);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.option_camera_preview, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            // Menu items are told apart by comparing their titles with string
                            // resources, so the menu's titles must match those strings.
                            if (item.getTitle().equals(context.getString(R.string.menu_delete))) {
                                int adapterPosition = getAdapterPosition();
                                // A negative position (NO_POSITION) means the row is no longer in
                                // the adapter, and the choice is ignored.
                                if (adapterPosition >= 0) {
                                    // account for the ad slot shown at position 1
                                    if(nativeAdView!=null && adapterPosition>1) {
                                        adapterPosition = adapterPosition - 1;
                                    }
                                    CameraProperties cameraProperties = cameraPropertiesArrayList.get(adapterPosition);
                                    final String cameraName = cameraProperties.cameraName;
                                    cameraPropertiesArrayList.remove(adapterPosition);
                                    // When the last camera goes, getItemCount drops to zero and
                                    // the ad row vanishes too, which is two rows at once if an ad
                                    // is shown. A full refresh is therefore used instead of a
                                    // single removal notice, and the listener is told first.
                                    if (cameraPropertiesArrayList.size() == 0) {
                                        clickEventListener.onAllDeleted();
                                        notifyDataSetChanged();
                                    } else {
                                        notifyItemRemoved(getAdapterPosition());
                                    }
                                    // The camera name was copied into a final local before the
                                    // removal, so the action can still remove the matching cache
                                    // entry from AppPrefs.
                                    Completable.fromAction(new Action() {
                                        @Override
                                        public void run() throws Exception {
                                            appPrefs.removeCameraFromCache(cameraName);
                                        }
                                    }).subscribe();
                                }
                            } else if (item.getTitle().equals(context.getString(R.string.menu_pin_to_top))) {
                                int adapterPosition = getAdapterPosition();
                                if (adapterPosition >= 0) {
                                    // account for the ad slot shown at position 1
                                    if(adapterPosition>1 && nativeAdView!=null) {
                                        adapterPosition = adapterPosition - 1;
                                    }
                                    CameraProperties cameraProperties = cameraPropertiesArrayList.get(adapterPosition);
                                    final String cameraName = cameraProperties.cameraName;
                                    CameraProperties tempCameraProperties = cameraPropertiesArrayList.remove(adapterPosition);
                                    // Index 0 becomes position 0, ahead of the ad row. Every row
                                    // between the old and new places shifts, so the whole list is
                                    // refreshed.
                                    cameraPropertiesArrayList.add(0, tempCameraProperties);
                                    notifyDataSetChanged();
                                    Completable.fromAction(new Action() {
                                        @Override
                                        public void run() throws Exception {
                                            appPrefs.pinCameraToTop(cameraName);
                                        }
                                    }).subscribe();
                                }
                            }
                            return true;
                        }
                    });
                    popup.show();
                }
            });

            motionDetect = v.findViewById(R.id.motionDetect);
            motionDetect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles the camera's flag locally and swaps the icon at once. The listener
                    // receives one of two fixed command strings, chosen by the state before the
                    // toggle.
                    if (cameraProperties.isSurveillanceOn) {
                        clickEventListener.onClickMotionDetect(cameraProperties.id, "c-s0");
                        cameraProperties.isSurveillanceOn = false;
                        motionDetect.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_motion_detect_off));
                    } else {
                        clickEventListener.onClickMotionDetect(cameraProperties.id, "c-s1");
                        cameraProperties.isSurveillanceOn = true;
                        motionDetect.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_motion_detect_on));
                    }
                }
            });

            cloud = v.findViewById(R.id.cloud);
            cloud.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickEventListener.onClickCloud(cameraProperties.cameraName);
                }
            });

            // The badge is attached to the cloud button and starts hidden; bindTo sets its count
            // and visibility.
            eventbadge = new BadgeView(context, cloud);
            eventbadge.setBadgePosition(4);
            eventbadge.setTextSize(7);
            eventbadge.hide();
        }

        /**
         * Copies one camera into the row: title, preview bitmap, connection state, motion icon and
         * event badge. Connection state and the motion icon are set in both branches, so a
         * recycled row always reflects the newly bound camera for those views.
         */
        void bindTo(CameraProperties cameraProperties) {
            this.cameraProperties = cameraProperties;
            titleText.setText(cameraProperties.cameraName);
            Bitmap bitmap = null;
            // The HD preview is used when present. When neither image exists, the view keeps
            // whatever bitmap it already had.
            if (this.cameraProperties.hdPreviewImage == null) {
                bitmap = this.cameraProperties.previewImage;
            } else {
                bitmap = this.cameraProperties.hdPreviewImage;
            }
            if (bitmap != null) {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int width = displayMetrics.widthPixels;
                int height = width / 2;
                previewImage.setMaxHeight(height);
                // Trims the top and bottom equally to leave a 2:1 strip, which is then mapped onto
                // a box of screen width by half that. For example, a 640x480 bitmap gives
                // cropHeight (480 - 320) / 2 = 80, so rows 80 to 400 (640x320) fill a 1080x540 box
                // on a 1080 px screen.
                int cropHeight = (bitmap.getHeight() - bitmap.getWidth() / 2) / 2;
                Matrix matrix = new Matrix();
                matrix.setRectToRect(new RectF(0, cropHeight, bitmap.getWidth(), bitmap.getHeight() - cropHeight), new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
                previewImage.setImageMatrix(matrix);
                previewImage.setImageBitmap(bitmap);
            }

            // Cached data shows the spinner and the still-connecting notice; live data hides both.
            if (!this.cameraProperties.fromCache) {
                loadingBar.setVisibility(View.GONE);
                stillConnecting.setVisibility(View.GONE);
            } else {
                loadingBar.setVisibility(View.VISIBLE);
                stillConnecting.setVisibility(View.VISIBLE);
            }
            if (this.cameraProperties.isSurveillanceOn) {
                motionDetect.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_motion_detect_on));
            } else {
                motionDetect.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_motion_detect_off));
            }
            // While isDirty is set, the badge is left as it was.
            if (!this.cameraProperties.isDirty) {
                if (this.cameraProperties.motionEventList.size() > 0) {
                    eventbadge.setText(this.cameraProperties.motionEventList.size() + "");
                    eventbadge.show();
                } else {
                    eventbadge.hide();
                }
            }
        }
    }

    /**
     * A shared base type lets the one adapter return both camera and ad holders.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View v) {
            super(v);
        }
    }

    public class AdViewHolder extends ViewHolder {
        private FrameLayout adHolder;

        public AdViewHolder(View itemView) {
            super(itemView);
            adHolder = itemView.findViewById(R.id.ad_holder);
        }
    }

    /**
     * Replaces the list reference without notifying the adapter. The caller must refresh it, and
     * the menu actions then edit this new list in place.
     */
    public void setData(ArrayList<CameraProperties> cameraPropertiesArrayList) {
        this.cameraPropertiesArrayList = cameraPropertiesArrayList;
    }

    /**
     * Fills the ad view from the ad before storing it. The adapter is not notified, so the ad row
     * appears at position 1 only after the caller refreshes.
     */
    public void setUnifiedNativeAd(NativeAd unifiedNativeAd, NativeAdView adView) {
        populateUnifiedNativeAdView(unifiedNativeAd, adView);
        this.nativeAdView = adView;
    }

    /**
     * Dropping the ad makes row positions match list indexes again; the caller must refresh the
     * adapter for rows to move back.
     */
    public void clearAd() {
        this.nativeAdView = null;
    }

    /**
     * Registers each asset view with the NativeAdView, fills the headline, media, body and icon,
     * and calls setNativeAd last, once every asset is in place. A missing body is made INVISIBLE
     * and keeps its space, while a missing icon is set to GONE and collapses.
     */
    private void populateUnifiedNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        adView.setMediaView(adView.findViewById(R.id.ad_media));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        adView.getMediaView().setMediaContent(nativeAd.getMediaContent());
        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }
        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }
        adView.setNativeAd(nativeAd);
    }

    /**
     * Implemented by the host. The adapter calls it from row taps and menu actions, including
     * onAllDeleted once the last camera is deleted.
     */
    public interface ClickEventListener {
        void onClickPreview(String id);

        void onAllDeleted();

        void onClickSettings(String id, String settings);

        void onClickMotionDetect(final String cameraId, String command);

        void onClickCloud(String cameraId);
    }
}
