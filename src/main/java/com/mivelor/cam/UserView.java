/*
 * Viewer-side live screen for one camera. onCreate wires the controls, fills the camera strip from
 * the static cameraPreviews, registers itself with UserService, starts that service and switches
 * the ComManager to the camera id from the intent. Taps go out through UserService.handleMessage
 * or ComManager.sendMsg, and each button is redrawn at once by show, the same method that
 * UserService's messages reach through handleMessage and the main-thread Handler. onResume and
 * onPause report foreground or background to the service, and onDestroy stops it. Public static
 * fields hold state other classes can read or set, such as GridMask and ZoomSetting.
 */
package com.mivelor.cam;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivelor.cam.adapter.CameraPreviewAdapter;
import com.mivelor.cam.dialog.MyVoiceDialog;
import com.mivelor.manager.ComManager;
import com.mivelor.model.CameraProperties;
import com.mivelor.model.CameraSnapshot;
import com.mivelor.util.PermissionUtil;
import com.mivelor.view.GridElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The viewer's live view of one camera: UserService receives and decodes the camera's frames and
 * sound, this screen draws UserService.mImage, shows the camera's state and sends the controls.
 * Started by HomeFragment with EXTRA_CAMERA_ID and the home list in cameraPreviews.
 */
public class UserView extends Activity {

    private static final String TAG = "USERVIEW";
    public static final String EXTRA_CAMERA_ID = "EXTRA_CAMERA_ID";
    /**
     * Default mask used when GridMask is null: one '1' per cell, read in row-major order by
     * showMask, where '1' turns a cell on.
     */
    private static final String ALL_CELLS = "111111111111111111111111111111111111111111111111111111111111";
    private static final int TALK_SAMPLE_RATE = 16000;

    /**
     * The caller fills this before starting the screen; onCreate copies it once into the strip's
     * snapshots.
     */
    public static ArrayList<CameraProperties> cameraPreviews = new ArrayList<>();
    public static List<UserPreview> previews = new ArrayList<>();
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this activity, so an
     * older screen's destroy cannot clear a newer one.
     */
    public static UserView instance;
    public static int mMode;
    public static boolean mIsLightOn;
    /**
     * One '1' or '0' per cell; null means every cell is on. It is written from the grid when
     * arming and read by showMask.
     */
    public static String GridMask;
    /**
     * Only read here, by the MSG_ZOOM_UPDATE case, to move the zoom bar.
     */
    public static int ZoomSetting;

    public ComManager mComManager;
    /**
     * Main-looper Handler: handleMessage posts here so views are only touched on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ImageView liveImage;
    private TextView statusText, infoText, batteryText, zoomText;
    private ImageButton motionButton, lightButton, recordButton;
    private Button nightButton;
    private SeekBar zoomBar;
    private GridLayout grid;
    private RecyclerView strip;
    /**
     * Last state shown for each control; toggle sends the opposite of it.
     */
    private boolean isSurveillanceOn, isRecordingOn, isNightModeOn;
    /**
     * Both are kept because every info update redraws fps and kbps together.
     */
    private int fps, kbps;
    /**
     * Non-null only while talk is held; startTalk and stopTalk use it to ignore a second start or
     * stop.
     */
    private TWAudioEncoder twAudioEncoder;
    private MyVoiceDialog voiceDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_view);
        instance = this;
        // Null until sign-in has connected it; startTalk and the first camera switch below check
        // for that.
        mComManager = ((MyApplication) getApplication()).comManager;
        liveImage = findViewById(R.id.liveImage);
        statusText = findViewById(R.id.statusText);
        infoText = findViewById(R.id.infoText);
        batteryText = findViewById(R.id.batteryText);
        zoomText = findViewById(R.id.zoomText);
        zoomBar = findViewById(R.id.zoomBar);
        grid = findViewById(R.id.mygrid);
        motionButton = findViewById(R.id.motionDetect);
        lightButton = findViewById(R.id.lightButton);
        recordButton = findViewById(R.id.recordButton);
        nightButton = findViewById(R.id.nightButton);
        statusText.setText(R.string.still_connecting);

        motionButton.setOnClickListener(v -> {
            // The mask is read back only when arming with the editable grid visible; disarming
            // leaves GridMask unchanged.
            if (!isSurveillanceOn && grid.getVisibility() == View.VISIBLE) {
                // The mask being edited goes with the arming command (c-mdz when not every cell).
                StringBuilder mask = new StringBuilder();
                // Children come back in the order showMask added them, which is row-major, so the
                // string index matches the cell index.
                for (int i = 0; i < grid.getChildCount(); i++) {
                    mask.append(((GridElement) grid.getChildAt(i)).isTouchOn() ? '1' : '0');
                }
                GridMask = mask.toString();
                grid.removeAllViews();
                grid.setVisibility(View.GONE);
            }
            toggle(UserService.MSG_SURVEILLANCE, isSurveillanceOn);
        });
        // A long press opens the editable mask only while disarmed; returning true consumes it, so
        // no click follows.
        motionButton.setOnLongClickListener(v -> {
            if (!isSurveillanceOn) showMask(true);
            return true;
        });
        lightButton.setOnClickListener(v -> toggle(UserService.MSG_FLASHLIGHT, mIsLightOn));
        recordButton.setOnClickListener(v -> toggle(UserService.MSG_RECORDING, isRecordingOn));
        nightButton.setOnClickListener(v -> toggle(UserService.MSG_NIGHT_MODE, isNightModeOn));
        // Reversing goes to UserService with value 0 and changes no local state.
        findViewById(R.id.reverseCameraButton).setOnClickListener(v -> UserService.handleMessage(UserService.MSG_REVERSE_CAMERA, 0));
        findViewById(R.id.focusButton).setOnClickListener(v -> mComManager.sendMsg("c-focus", null));
        // Push-to-hold: down starts, up or cancel stops; returning true keeps the rest of the
        // gesture coming to this listener.
        findViewById(R.id.talkButton).setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) startTalk();
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) stopTalk();
            return true;
        });
        zoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the label follows the thumb; the zoom command goes out once, on release.
                zoomText.setText(progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is appended as a plain number, e.g. 40 sends "c-zm40".
                mComManager.sendMsg("c-zm" + seekBar.getProgress(), null);
            }
        });

        List<CameraSnapshot> snapshots = new ArrayList<>();
        for (CameraProperties camera : cameraPreviews) {
            snapshots.add(new CameraSnapshot(camera.cameraName, camera.id, camera.previewImage));
        }
        strip = findViewById(R.id.cameraStrip);
        strip.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // switchCamera receives the id of the tapped camera.
        strip.setAdapter(new CameraPreviewAdapter(snapshots, this::switchCamera));

        UserService.SetParent(this);
        startService(new Intent(this, UserService.class));
        String cameraId = getIntent().getStringExtra(EXTRA_CAMERA_ID);
        // Without a ComManager or an id, no camera is switched and the status stays on
        // still_connecting.
        if (mComManager != null && cameraId != null) {
            mComManager.switchCamera(cameraId);
        }
    }

    /** Sends the control's other state and shows it: the camera does not answer each command. */
    private void toggle(int msg, boolean on) {
        // The value sent is the new state, not the current one: when on is false it sends 1, e.g.
        // MSG_FLASHLIGHT with 1 to light up.
        UserService.handleMessage(msg, on ? 0 : 1);
        // show gets the same value with a null text, so the button changes before any reply.
        show(msg, on ? 0 : 1, null);
    }

    /** Shows the camera's mask on the grid: editable before arming, read-only while armed. */
    private void showMask(boolean editable) {
        // With no stored mask every cell starts on; the string needs at least rows × columns
        // characters.
        String mask = GridMask == null ? ALL_CELLS : GridMask;
        grid.removeAllViews();
        for (int i = 0; i < grid.getRowCount() * grid.getColumnCount(); i++) {
            // Index to cell: x = i % columns, y = i / columns; with 10 columns, i = 23 gives x 3,
            // y 2.
            GridElement cell = new GridElement(this, i % grid.getColumnCount(), i / grid.getColumnCount());
            cell.setIsEnabled(editable);
            cell.setTouchOn(mask.charAt(i) == '1');
            // Row spec from y and column spec from x, each with weight 1; the zero width and
            // height below let the weights share the space evenly.
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(cell.getIdY(), 1f), GridLayout.spec(cell.getIdX(), 1f));
            params.width = 0;
            params.height = 0;
            params.setMargins(5, 5, 5, 5);
            grid.addView(cell, params);
        }
        grid.setVisibility(View.VISIBLE);
    }

    /** Redraws the camera strip (previews pushed by the legacy GCM handler). */
    public void updatePreviews() {
        // Needs onCreate to have run, since the strip's adapter is set there.
        strip.getAdapter().notifyDataSetChanged();
    }

    private void switchCamera(String cameraId) {
        // The status resets and UserService is told of the switch before the ComManager moves to
        // the new camera.
        statusText.setText(R.string.still_connecting);
        UserService.handleMessage(UserService.MSG_SWITCH_CAMERA, 0);
        mComManager.switchCamera(cameraId);
    }

    private void startTalk() {
        // Ignores a second down while talk is on, and does nothing before sign-in.
        if (twAudioEncoder != null || mComManager == null) return;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Without the permission this press only makes the request; the user has to press
            // again once it is granted.
            PermissionUtil.requestPermission(new String[]{Manifest.permission.RECORD_AUDIO}, this);
            return;
        }
        twAudioEncoder = new TWAudioEncoder(TALK_SAMPLE_RATE, mComManager);
        voiceDialog = MyVoiceDialog.show(this, "", getString(R.string.talk_back), false);
    }

    private void stopTalk() {
        if (twAudioEncoder == null) return;
        // The encoder is stopped and cleared before A1- is sent, so a later press can start talk
        // again.
        twAudioEncoder.stopAudioEncoder();
        twAudioEncoder = null;
        mComManager.sendMsg("A1-", null);
        // voiceDialog is set together with the encoder in startTalk, so it is non-null here.
        voiceDialog.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 0 on resume and 1 on pause tell UserService whether the screen is in front.
        UserService.handleMessage(UserService.MSG_RUNNING_BACKGROUND, 0);
    }

    @Override
    protected void onPause() {
        // A hold still in progress is ended here, so the encoder does not outlive the visible
        // screen.
        stopTalk();
        UserService.handleMessage(UserService.MSG_RUNNING_BACKGROUND, 1);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // UserService is stopped together with this screen.
        stopService(new Intent(this, UserService.class));
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /**
     * UserService's messages (MSG_* codes); they come from service and presenter threads.
     */
    public void handleMessage(final int msg, final int value, final String text) {
        // The values are final so the posted lambda can capture them; show then runs on the main
        // thread, in post order.
        handler.post(() -> show(msg, value, text));
    }

    private void show(int msg, int value, String text) {
        switch (msg) {
            case UserService.MSG_NEW_IMAGE:
                Bitmap image;
                // Takes only the shared frame reference under UserService.mImageLock and draws it
                // outside the lock; a null frame leaves the last one shown.
                synchronized (UserService.mImageLock) {
                    image = UserService.mImage;
                }
                if (image != null) liveImage.setImageBitmap(image);
                break;
            case UserService.MSG_CAM_STATUS:
                // 1 means connected; any other value shows not available.
                statusText.setText(value == 1 ? R.string.camera_connected : R.string.camera_not_available);
                break;
            case UserService.MSG_UDPCONNECTION:
                // 1 shows the P2P string; any other value shows relay.
                statusText.setText(value == 1 ? R.string.connection_p2p : R.string.connection_relay);
                break;
            case UserService.MSG_SURVEILLANCE:
                isSurveillanceOn = value == 1;
                // Disarming also hides the mask grid.
                if (!isSurveillanceOn) grid.setVisibility(View.GONE);
                motionButton.setImageResource(isSurveillanceOn ? R.drawable.motiondetect_on : R.drawable.motiondetect_off);
                break;
            case UserService.MSG_GRID_MASK_ON:
                statusText.setText(R.string.grid_mask_on);
                // Shows the stored mask read-only.
                showMask(false);
                break;
            case UserService.MSG_MOTION_EVENT:
                statusText.setText(R.string.motion_detected);
                break;
            case UserService.MSG_FLASHLIGHT:
                mIsLightOn = value == 1;
                lightButton.setImageResource(mIsLightOn ? R.drawable.flashlight_on : R.drawable.flashlight_off);
                break;
            case UserService.MSG_RECORDING:
                isRecordingOn = value == 1;
                recordButton.setImageResource(isRecordingOn ? R.drawable.record_on : R.drawable.record_off);
                break;
            case UserService.MSG_NIGHT_MODE:
                isNightModeOn = value == 1;
                nightButton.setText(isNightModeOn ? R.string.night_mode_on : R.string.night_mode_off);
                break;
            case UserService.MSG_ZOOM_UPDATE:
                // Progress comes from ZoomSetting, not from value; setProgress also calls
                // onProgressChanged, so the percent label follows.
                zoomBar.setProgress(ZoomSetting);
                break;
            case UserService.MSG_BATTERY_VALUE:
            case UserService.MSG_BATTERY_CHARGING_VALUE:
                // UserService hands the level in tenths
                batteryText.setText(getString(msg == UserService.MSG_BATTERY_VALUE ? R.string.battery_level : R.string.battery_charging, value * 10));
                break;
            case UserService.MSG_INFO_FPS:
                fps = value;
                // Each update redraws both numbers, using the last stored value of the other.
                infoText.setText(getString(R.string.video_info, fps, kbps));
                break;
            case UserService.MSG_INFO_KBPS:
                kbps = value;
                infoText.setText(getString(R.string.video_info, fps, kbps));
                break;
            case UserService.MSG_CAMERA_UNAVAILABLE:
                statusText.setText(R.string.camera_not_available);
                break;
            case UserService.MSG_LOADLIBERROR:
                Toast.makeText(this, R.string.toast_load_lib_error, Toast.LENGTH_LONG).show();
                // A library load failure ends the screen, and onDestroy then stops UserService.
                finish();
                break;
            default:
                break;
        }
    }
}
