/*
 * Runs the viewer side of a remote camera link as an Android service, turning camera events from
 * the communication manager into decoder setup, playback and UI updates, and turning UI requests
 * into short text commands for the camera. Encoded video and audio arrive through the event
 * listener or the static feed methods and are written into the decoder; decoded frames and sound
 * blocks come back through NewImageCallback, which queues them and plays them on two presenter
 * threads. The static fields are shared between the service, its callback threads and the view.
 * SetParent must supply the view before any event or UI request is handled, because nearly every
 * path reports through it.
 */
package com.mivelor.cam;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.IBinder;
import android.os.Process;
import android.preference.PreferenceManager;

import com.mivelor.auth.UserAuth;
import com.mivelor.manager.ComManager;
import com.mivelor.manager.EventListener;
import com.mivelor.preference.CameraPreference;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class UserService extends Service {

	public static final String US = "USERSERVICE";

	/**
	 * Guards mImage, which the image presenter thread replaces with each new frame while the view
	 * reads it.
	 */
	public static Object mImageLock = new Object();

	public static Bitmap mImage;
	private static final int NOTIFICATION_ID = 1337;
	/**
	 * Frame size reported by the camera, stored as right = width and bottom = height with left and
	 * top at 0, so width() and height() return the frame size; it stays null until the first size
	 * event.
	 */
	public static Rect mImageSize = null;
	public static Decoder mDecoder = new Decoder(0, 0);
	/**
	 * Gates almost every camera command: set by EVENT_MATCH_AVAILABLE, cleared by
	 * EVENT_MATCH_UNAVAILABLE and MSG_SWITCH_CAMERA, so requests made while it is false are
	 * dropped.
	 */
	private static boolean mIsCamAvailable;

	private ComManager mComManager;

	private UserEventListener eventListener = new UserEventListener();

	/**
	 * Stays -1 until a size event carries a ":rate" suffix; audio playback is started only when it
	 * is above 0.
	 */
	private int mAudioSampleRate = -1;

	private AppPrefs appPrefs;
	private UserAuth userAuth;

	private static UserView mUserView;

	/**
	 * The one active frame and sound callback; it is replaced on each EVENT_CAMERA_IMAGE_SIZE and
	 * closed in stopService.
	 */
	private static NewImageCallback imageCb = null;
	/**
	 * States for UI
	 */
	public static final int MSG_UDPCONNECTION = 8;
	/**
	 * Received event from server
	 */
	public final static int MSG_XMPP_EVENT = 3;
	public final static int MSG_SURVEILLANCE = 4;
	public final static int MSG_NEW_IMAGE = 5;
	public static final int MSG_BATTERY_CHARGING_VALUE = 6;
	public static final int MSG_BATTERY_VALUE = 7;
	public static final int MSG_CAM_STATUS = 9;
	public static final int MSG_RUNNING_BACKGROUND = 10;
	public static final int MSG_MOTION_EVENT = 11;
	public static final int MSG_FLASHLIGHT = 12;
	public static final int MSG_INFO_FPS = 14;
	public static final int MSG_INFO_SIZE = 15;
	public static final int MSG_INFO_KBPS = 13;
	public static final int MSG_LOADLIBERROR = 16;
	public static final int MSG_ZOOM_UPDATE = 17;
	public static final int MSG_CAMERA_UNAVAILABLE = 18;
	public static final int MSG_SWITCH_CAMERA = 19;
	public static final int MSG_RECORDING = 20;
	public static final int MSG_NIGHT_MODE = 21;
	public static final int MSG_REVERSE_CAMERA = 22;
	public static final int MSG_CAMERA_SETTINGS = 23;
	public static final int MSG_SHOW_TOAST = 24;
	public static final int MSG_GRID_MASK_ON = 25;

	public static final int MSG_REGISTER_CLIENT = 1;

	/** Unregister client. */
	public static final int MSG_UNREGISTER_CLIENT = 2;

	/**
	 * True while the UI reports that it is in the background; in that state a new size event
	 * creates the callback but does not attach it to the decoder.
	 */
	public static boolean mIsRunningBackground = false;

	@Override
	public void onCreate() {
		LogManager.d(US, "onCreate");
		// Takes its preferences and auth objects from the application's component holder, so the
		// application must build these before the service is created.
		appPrefs = ((MyApplication) getApplication()).appComponents.appPrefs;
		userAuth = ((MyApplication) getApplication()).appComponents.userAuth;
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is driven only through
		// startService and the static methods.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The communication manager is read from the application on every start, so a restart
		// picks up the current instance.
		mComManager = ((MyApplication) getApplication()).comManager;

		if (mDecoder == null) {
			mDecoder = new Decoder(0, 0);
		}

		// If the decoder's native library failed to load, the view is told and the service stops;
		// this path needs mUserView, so SetParent must run first.
		if (Decoder.loadError) {
			mUserView.handleMessage(MSG_LOADLIBERROR, 0, null);
			stopSelf();
		} else if (mComManager == null) {
			stopSelf();
		} else {
			mComManager.addListener(eventListener);
			// Resets the view's shared mode and light flag on each successful start, so the UI
			// starts from a known state.
			UserView.mMode = 0;
			UserView.mIsLightOn = false;
		}
		// START_NOT_STICKY means the system will not recreate the service after killing it; the UI
		// has to start it again.
		return START_NOT_STICKY;
	}

	/**
	 * Stores the view as a static reference used by the service, its callback threads and the
	 * static handleMessage.
	 */
	public static void SetParent(UserView userView) {
		mUserView = userView;
	}

	/**
	 * Last reported battery level in steps of ten percent and charging flag, kept so the UI is
	 * notified only when one of them changes.
	 */
	private int mBatteryLevel = 0;
	private boolean mIsCharging = false;

	@Override
	public void onDestroy() {
		LogManager.d(US, "onDestroy");
		if (mComManager != null) {
			stopService();
		}
		super.onDestroy();
	}

	private void stopService() {
		LogManager.d(US, "stopService");

		// Removes the listener only if it is still this service's own, so a listener that another
		// component registered later is left in place.
		if (mComManager.getEventListener() == eventListener) {
			mComManager.removeListener();
		}

		// The callback is closed before the decoder is released, so both presenter threads have
		// stopped before the decoder goes away.
		if (!Decoder.loadError) {
			if (UserService.imageCb != null) {
				UserService.imageCb.close();
				UserService.imageCb = null;
			}

			if (mDecoder != null) {
				mDecoder.releaseDecoder();

				try {
					if (mDecoder != null) {
						mDecoder.finalize();
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				mDecoder = null;
			}
		}

		// Passing true also removes any notification shown for the foreground state.
		stopForeground(true);
		LogManager.d(US, "stopService - finish");
	}

	/**
	 * Feeds received audio data into the decoder
	 *
	 * @param data   audio data
	 */
	public static void newAudioDataFromXMPP(byte[] data) {
		// Channel 1 is audio and channel 0 is video in writeFifoBuf2; data is dropped while there
		// is no callback, while it is paused, or after the decoder is released.
		if (imageCb != null && !imageCb.stopped && mDecoder != null) {
			mDecoder.writeFifoBuf2(data, data.length, 1);
		}
	}

	/**
	 * Feeds received encoded video data into the decoder
	 *
	 * @param frameData Encoded Video Data
	 */
	public static void newImageDataFromXMPP(byte[] frameData) {
		if (imageCb != null && !imageCb.stopped && mDecoder != null) {
			mDecoder.writeFifoBuf2(frameData, frameData.length, 0);
		}
	}
	/**
	 * Handles requests from the UI and forwards them to the camera
	 *
	 * @param msg
	 * @param value
	 */
	public static void handleMessage(int msg, int value) {
		// Called by the UI; each case either changes the local playback state or sends one short
		// command through the view's communication manager, and most commands are sent only while
		// the camera is available.
		switch (msg) {
		case MSG_RUNNING_BACKGROUND:
			// Going to the background pauses playback and frees the decoder before telling the
			// camera with "c-h1", so no frames are decoded for a hidden view.
			if (value == 1) { // Running in background
				mIsRunningBackground = true;
				if (mIsCamAvailable) {
					if (imageCb != null) {
						imageCb.Pause();
					}
					if (mDecoder != null) {
						mDecoder.releaseDecoder();
					}
					mUserView.mComManager.sendMsg("c-h1", null);
				}
			} else {
				mIsRunningBackground = false;
				// running on foreground, asking to start camera
				if (mIsCamAvailable) {
					// Coming back to the foreground re-attaches the callback at the last known
					// size before restarting it; "c-h0" is sent only if the manager reports that
					// it is online.
					if (mDecoder != null && mImageSize != null)
						mDecoder.addImageCallBack(imageCb, mImageSize.width(), mImageSize.height());

					if (imageCb != null) {
						imageCb.Restart();
					}

					if (mUserView.mComManager != null && mUserView.mComManager.isOnline(true))
						mUserView.mComManager.sendMsg("c-h0", null);
				}
			}
			break;

		// Turn Light on or off in android device
		case MSG_FLASHLIGHT:
			if (value == 1) {
				if (mIsCamAvailable)
					mUserView.mComManager.sendMsg("c-l1", null);
			} else {
				if (mIsCamAvailable)
					mUserView.mComManager.sendMsg("c-l0", null);
			}
			break;

		// send message to turn surveillance mode on or off
		case MSG_SURVEILLANCE:
			if (value == 1) {
				if (mIsCamAvailable) {
					// A null mask or the all-ones mask sends the plain surveillance command; any
					// other mask is sent with "c-mdz:" so the camera watches only the marked
					// cells.
					if (UserView.GridMask == null || UserView.GridMask.equals("111111111111111111111111111111111111111111111111111111111111"))
						mUserView.mComManager.sendMsg("c-s1", null);
					else
						mUserView.mComManager.sendMsg("c-mdz:" + UserView.GridMask, null);
				}
			} else {
				if (mIsCamAvailable)
					mUserView.mComManager.sendMsg("c-s0", null);
			}
			break;

		case MSG_REVERSE_CAMERA:
			if (mIsCamAvailable) {
				if (imageCb != null) {
					imageCb.Pause();
				}
				if (mDecoder != null) {
					mDecoder.releaseDecoder();
				}
			}
			// "c-rc" is sent even when the camera is not marked available; playback is paused
			// first only when it is, and it resumes when EVENT_REVERSE_CAMERA delivers the new
			// size.
			mUserView.mComManager.sendMsg("c-rc", null);
			break;

		case MSG_SWITCH_CAMERA:
			if (mIsCamAvailable) {
				if (imageCb != null) {
					imageCb.Pause();
				}
				if (mDecoder != null) {
					mDecoder.releaseDecoder();
				}
			}
			// After a switch the camera counts as unavailable, which blocks every gated command
			// until EVENT_MATCH_AVAILABLE arrives again.
			mIsCamAvailable = false;
			break;

		// Recording signal
		case MSG_RECORDING:
			if (value == 1) {
				if (mIsCamAvailable)
					mUserView.mComManager.sendMsg("c-r1", null);

			} else {
				if (mIsCamAvailable)
					mUserView.mComManager.sendMsg("c-r0", null);
			}
			break;
		case MSG_NIGHT_MODE:
			if (mIsCamAvailable)
				mUserView.mComManager.sendMsg("c-n" + value, null);
			break;
		case MSG_CAMERA_SETTINGS:
			if (mIsCamAvailable)
				mUserView.mComManager.sendMsg("set-"+ CameraPreference.cameraSettings, null);
		default:
			break;
		}
	}

	public static Bitmap rotateImage(Bitmap src, int degrees) {
		// Rotates only when the angle is neither 0 nor 180; for example 90 builds a rotated copy
		// with filtering, while 0 or 180 returns the same bitmap.
		if (degrees != 0 && degrees != 180) {
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);
			src = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
		}
		return src;
	}
	/**
	 * class for presenting image
	 */
	public class NewImageCallback {
		/**
		 * Decoded frames and sound blocks wait here in arrival order until a presenter thread
		 * takes the head entry; each list is locked on itself for adds, removes and clears.
		 */
		private List<ImageSet> mImageCollection = Collections.synchronizedList(new ArrayList<ImageSet>());
		private List<SoundSet> mSoundCollection = Collections.synchronizedList(new ArrayList<SoundSet>());
		private Bitmap img = null;
		private ImagePresenter imgPresenter = null;
		private SoundPresenter soundPresenter = null;
		/**
		 * Volatile because both presenter loops poll it from their own threads to know when to
		 * exit.
		 */
		public volatile boolean stopped = false;
		/**
		 * Becomes true when the first frame is shown; until then the sound presenter throws audio
		 * away.
		 */
		private boolean videoRunning = false;
		private long startRefTime = 0;
		private long startSysTime = 0;
		private long curSysTime = 0;
		private boolean hasAudio = false;
		private AudioTrack audioTrack;

		/**
		 * The image presenter starts at once, so frames can be shown as soon as the decoder
		 * delivers them.
		 */
		NewImageCallback() {
			// presenter thread started
			imgPresenter = new ImagePresenter();
			imgPresenter.start();
		}

		public void SetVideoInfo(int kbps, int fps) {
			mUserView.handleMessage(MSG_INFO_FPS, fps, null);
			mUserView.handleMessage(MSG_INFO_KBPS, kbps, null);
		}

		public void StartAudio() {
			LogManager.i(US, "StartAudio");
			hasAudio = true;
			// The buffer size is the platform minimum for mono 16-bit PCM at the reported rate;
			// play() is called only if the track initialized, and a sound thread is started in
			// either case.
			int buffer = AudioTrack.getMinBufferSize(mAudioSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mAudioSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, buffer, AudioTrack.MODE_STREAM);
			if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
				audioTrack.play();
			}

			// presenter thread started
			soundPresenter = new SoundPresenter();
			soundPresenter.start();
		}

		/**
		 * Stops playback without discarding the callback: it sets stopped, waits in 10 ms steps
		 * until each presenter thread has ended, then clears the queues and releases the audio
		 * track. A second call does nothing until Restart runs.
		 */
		public void Pause() {
			if (!stopped) {
				stopped = true;
				// Waiting for the thread to end before clearing ensures the presenter is no longer
				// reading the head of the list.
				while (imgPresenter.isAlive()) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e2) {
						e2.printStackTrace();
					}
				}
				synchronized (mImageCollection) {
					mImageCollection.clear();
					LogManager.d(US, "remove all image buffer");
				}
				if (hasAudio) {
					while (soundPresenter.isAlive()) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e2) {
							e2.printStackTrace();
						}
					}
					// The audio track is released only after the sound thread has exited, because
					// that thread writes to it.
					audioTrack.release();
					audioTrack = null;
					{
						synchronized (mSoundCollection) {
							mSoundCollection.clear();
							LogManager.d(US, "remove all sound buffer");
						}
					}
					hasAudio = false;
				}
			}
		}

		/**
		 * A finished Thread cannot be started again, so a new image presenter is created; audio
		 * restarts only if a rate above 0 is known.
		 */
		public void Restart() {
			if (stopped) {
				// presenter thread started
				stopped = false;
				imgPresenter = new ImagePresenter();
				imgPresenter.start();
				startRefTime = 0;
				if (mAudioSampleRate > 0) {
					StartAudio();
				}
			}
		}

		/**
		 * Call back method for showing image frame
		 *
		 * @param frameBuffer Decoded Video frame
		 * @param timeStamp   Video time stamp
		 */
		public void NewImageReady(ByteBuffer frameBuffer, long timeStamp) {
			if (!stopped) {
				// Builds an RGB_565 bitmap at the decoder's size and fills it from the buffer, so
				// the buffer must hold width × height × 2 bytes; the frame is queued after
				// rotation by RotateDegree.
				img = Bitmap.createBitmap(mDecoder.width, mDecoder.height, Bitmap.Config.RGB_565);
				img.copyPixelsFromBuffer(frameBuffer);
				if (img != null) {
					synchronized (mImageCollection) {
						mImageCollection.add(new ImageSet(timeStamp, rotateImage(img, RotateDegree)));
					}
				} else {
					LogManager.d(US, "invalid mImage");
				}
			} else {
				// Frames that arrive while paused are dropped but still counted back to the
				// decoder, as the presenter does for each shown frame.
				mDecoder.reduceImageCount();
			}
		}

		/**
		 * Callback to handle new audio frame
		 *
		 * @param sound Audio Data
		 * @param len   Audio frame length
		 * @param pts   Audio time stamp
		 */
		public void NewSoundTrackReady(ByteBuffer sound, int len, long pts) {
			if (!stopped && hasAudio) {
				// Only 2048-byte blocks are queued, which is 1024 samples of mono 16-bit PCM;
				// blocks of any other length are discarded.
				if (len == 2048) {
					byte[] data = new byte[len];
					sound.get(data);
					synchronized (mSoundCollection) {
						mSoundCollection.add(new SoundSet(pts, data));
					}
				}
			}

		}

		/**
		 * Like Pause but without the stopped check and without clearing hasAudio; used when the
		 * callback is being thrown away.
		 */
		public void close() {
			stopped = true;
			while (imgPresenter.isAlive()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e2) {
					e2.printStackTrace();
				}
			}
			synchronized (mImageCollection) {
				mImageCollection.clear();
			}
			if (hasAudio) {
				while (soundPresenter.isAlive()) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e2) {
						e2.printStackTrace();
					}
				}
				audioTrack.release();
				audioTrack = null;
				{
					synchronized (mSoundCollection) {
						mSoundCollection.clear();
					}
				}
			}
		}

		public void decoderFailed() {
		}

		private class ImageSet {
			public long pts;
			public Bitmap image;

			ImageSet(long _pts, Bitmap _image) {
				pts = _pts;
				image = _image;
			}
		}

		private class SoundSet {
			public long pts;
			public byte[] sound;

			SoundSet(long _pts, byte[] _sound) {
				pts = _pts;
				sound = _sound;
			}
		}

		private class SoundPresenter extends Thread {
			public void run() {
				// The presenter threads run at urgent display priority so playback is not held
				// back by ordinary background work.
				Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
				while (!stopped) {
					// Audio is taken only when at least two blocks are queued, so one block is
					// always kept in reserve; otherwise the thread sleeps 50 ms.
					if (mSoundCollection.size() > 1) {
						byte[] sound;
						// drop sound until video is running
						if (!videoRunning) {
							// Before the first frame is shown, the head block is removed and the
							// loop repeats, which keeps audio from running ahead of the picture.
							synchronized (mSoundCollection) {
								mSoundCollection.remove(0);
								continue;
							}
						}
						sound = mSoundCollection.get(0).sound;
						try {
							// A NullPointerException here is swallowed, so a track released during
							// a pause does not end the thread with an exception.
							audioTrack.write(sound, 0, sound.length);
						} catch (NullPointerException e) {
						}
						synchronized (mSoundCollection) {
							mSoundCollection.remove(0);
						}
					} else {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}
				mSoundCollection.clear();
			}
		}

		private class ImagePresenter extends Thread {
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
				while (!stopped) {
					if (mImageCollection.size() > 0) {
						if (!videoRunning) {
							videoRunning = true;

							// The first shown frame of each presenter run adds one to the rate-me
							// counter, unless that counter is -1.
							if(appPrefs.getRateMe() != -1)
								appPrefs.setRateMe(appPrefs.getRateMe() + 1);
						}

						// The head frame becomes the shared image under mImageLock and the view is
						// then told to draw it; it is removed only afterwards, so the list is
						// never empty while it is read.
						synchronized (mImageLock) {
							mImage = mImageCollection.get(0).image;
						}
						mUserView.handleMessage(MSG_NEW_IMAGE, 0, null);

						// Each shown frame is counted back to the decoder.
						mDecoder.reduceImageCount();

						synchronized (mImageCollection) {
							mImageCollection.remove(0);
						}
					} else {
						try {
							Thread.sleep(1);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}
				LogManager.d(US, "image presenter stopped");
				mImageCollection.clear();
			}
		}

	}

	/**
	 * Rotation applied to every decoded frame; set from the camera settings event and 0 when the
	 * settings carry no rotation.
	 */
	public static int RotateDegree = 0;

	/**
	 * Receives camera events from the communication manager on its callback thread and maps each
	 * event type onto decoder, playback or view updates.
	 */
	public class UserEventListener implements EventListener {

		/**
		 * Called when there is some messages
		 */
		@Override
		public void handleCommEvents(final int eType, final String message, byte[] data) {
			String command = null;
			switch (eType) {

			// Received motion event
			case ComManager.EVENT_USER_MOTION_DETECTED:
				LogManager.d(US, "EVENT_USER_MOTION_DETECTED " + message);
				mUserView.handleMessage(MSG_MOTION_EVENT, 1, null);
				break;

			// Connection closed
			case ComManager.EVENT_CONNECTION_CLOSED:
				LogManager.e(US, "XMPPManager.EVENT_CONNECTION_CLOSED");
				break;

			// Reconnected
			case ComManager.EVENT_RECONNECTED:
				LogManager.e(US, "XMPPManager.EVENT_RECONNECTED");
				break;

			// New encoded video data
			case ComManager.EVENT_USER_NEW_IMAGE2:
				if (imageCb != null && !imageCb.stopped) {
					mDecoder.writeFifoBuf2(data, data.length, 0);
				}
				break;

			// New audio data
			case ComManager.EVENT_USER_NEW_AUDIO2:
				if (imageCb != null && !imageCb.stopped) {
					mDecoder.writeFifoBuf2(data, data.length, 1);
				}
				break;

			// Client added: report background state and push token, then read camera image size
			case ComManager.EVENT_CAMERA_IMAGE_SIZE:
				// Before the size is parsed, the camera is told the current background state and,
				// if one is stored, the push token with an "fcm-" prefix.
				if (mIsRunningBackground)
					mComManager.sendMsg("c-h1", null);
				else
					mComManager.sendMsg("c-h0", null);

				if (appPrefs.getFcmToken() != null)
					mComManager.sendMsg("fcm-" + appPrefs.getFcmToken(), null);

				// Message format is "W,H" or "W,H:rate"; for "640,480:8000" the rate becomes 8000
				// and "640,480" gives width 640 and height 480. Without a colon, the earlier audio
				// rate is kept.
				if (message.contains(":")) {
					mAudioSampleRate = Integer.parseInt(message.substring(message.lastIndexOf(":") + 1));
					command = message.substring(0, message.lastIndexOf(":"));
				} else {
					command = message;
				}
				mImageSize = new Rect();
				mImageSize.bottom = Integer.parseInt(command.substring(command.lastIndexOf(",") + 1));
				mImageSize.left = 0;
				mImageSize.right = Integer.parseInt(command.substring(0, command.lastIndexOf(",")));
				mImageSize.top = 0;

				// the previous callback's presenter threads and audio track end with it
				if (imageCb != null) {
					imageCb.close();
				}
				imageCb = new NewImageCallback();

				// In the background the new callback exists but is not attached to the decoder;
				// the foreground branch of handleMessage attaches it later at mImageSize.
				if (!mIsRunningBackground) {
					if (mAudioSampleRate > 0 && !AppPrefs.isEmulator()) {
						imageCb.StartAudio();
					}

					// The decoder is released before the callback is attached at the new size, and
					// the audio rate is passed on after that.
					mDecoder.releaseDecoder();
					mDecoder.addImageCallBack(imageCb, mImageSize.width(), mImageSize.height());
					mDecoder.setAudioSampleRate(mAudioSampleRate);
				}

				mUserView.handleMessage(MSG_INFO_SIZE, 0, null);
				LogManager.d(US, "XMPPManager.EVENT_CAMERA_IMAGE_SIZE. AudioSampleRate = " + mAudioSampleRate + " Size = " + mImageSize.width() + "," + mImageSize.height());
				break;

			// Camera is available
			case ComManager.EVENT_MATCH_AVAILABLE:
				LogManager.d(US, "Cam is available");
				mIsCamAvailable = true;
				mUserView.handleMessage(MSG_CAM_STATUS, 1, null);
				break;

			// Grid mask settings
			case ComManager.EVENT_MOTION_DETECTION_WITH_MASK:
				// Everything after the first colon is kept as the grid mask, and the view is told
				// that surveillance is on with a mask.
				UserView.GridMask = message.substring(message.indexOf(":") + 1);
				mUserView.handleMessage(MSG_SURVEILLANCE, 1, null);
				mUserView.handleMessage(MSG_GRID_MASK_ON, 0, null);
				break;

			// Handle Camera unavailable event
			case ComManager.EVENT_MATCH_UNAVAILABLE:
				LogManager.d(US, "Cam is unavailable");
				mIsCamAvailable = false;
				mUserView.handleMessage(MSG_CAM_STATUS, 0, null);
				try {
					if (imageCb != null) {
						imageCb.Pause();
					}
					if (mDecoder != null) {
						mDecoder.releaseDecoder();
					}

				} catch (NullPointerException e) {

				}
				break;

			// Handle Surveillance mode
			case ComManager.EVENT_SURVEILLANCE:
				LogManager.d(US, "EVENT_SURVEILLANCE " + message);
				if (message.contains("s1")) {
					mUserView.handleMessage(MSG_SURVEILLANCE, 1, null);
					// Plain surveillance means every cell is watched, so the stored mask is reset
					// to all ones.
					UserView.GridMask = "111111111111111111111111111111111111111111111111111111111111";
				} else if (message.contains("s0")) {
					mUserView.handleMessage(MSG_SURVEILLANCE, 0, null);
				}
				break;

			// UDP connection state
			case ComManager.EVENT_UDPCONNECTION:
				LogManager.d(US, "EVENT_UDPCONNECTION " + message);
				// "-1" means no UDP link; any other text is reported as connected.
				if (message.compareTo("-1") == 0) {
					mUserView.handleMessage(MSG_UDPCONNECTION, 0, null);
				} else {
					mUserView.handleMessage(MSG_UDPCONNECTION, 1, null);
				}
				break;

			// Handle battery level
			case ComManager.EVENT_USER_BATTERY_STAT:
				LogManager.d(US, "EVENT_USER_BATTERY_STAT " + message);
				// Message format is "level:charging"; for "87:true" the level is 87, the step is 8
				// and the charging branch runs. The view is updated only if the step or charging
				// state changed.
				int level = Integer.parseInt(message.substring(0, message.lastIndexOf(":")));
				if (message.contains("true")) {
					if (! (mBatteryLevel == level/ 10 && mIsCharging)) {
						mIsCharging = true;
						mBatteryLevel = level / 10;
						mUserView.handleMessage(MSG_BATTERY_CHARGING_VALUE, mBatteryLevel, null);
					}
				} else {
					if (! (mBatteryLevel == level / 10 && !mIsCharging)) {
						mIsCharging = false;
						mBatteryLevel = level/ 10;
						mUserView.handleMessage(MSG_BATTERY_VALUE, mBatteryLevel, null);
					}
				}
				break;

			// P2P connection established
			case ComManager.EVENT_TCP_CONNECTION_ESTABLISHED:
				LogManager.d(US, "EVENT_TCP_CONNECTION_ESTABLISHED " + message);
				mUserView.handleMessage(MSG_UDPCONNECTION, 1, null);
				break;

			// Flashlight state
			case ComManager.EVENT_FLASHLIGHT:
				LogManager.d(US, "EVENT_FLASHLIGHT " + message);
				if (message.compareTo("l0") == 0) {
					mUserView.handleMessage(MSG_FLASHLIGHT, 0, null);
				} else if (message.compareTo("l1") == 0) {
					mUserView.handleMessage(MSG_FLASHLIGHT, 1, null);
				}
				break;

			// Recording state
			case ComManager.EVENT_RECORDING:
				LogManager.d(US, "EVENT_RECORDING " + message);
				if (message.contains("r1")) {
					mUserView.handleMessage(MSG_RECORDING, 1, null);
				} else if (message.contains("r0")) {
					mUserView.handleMessage(MSG_RECORDING, 0, null);
				}
				break;

			// Night mode state
			case ComManager.EVENT_NIGHT_MODE:
				LogManager.d(US, "EVENT_NIGHT_MODE " + message);
				if (message.contains("n1")) {
					mUserView.handleMessage(MSG_NIGHT_MODE, 1, null);
				} else if (message.contains("n0")) {
					mUserView.handleMessage(MSG_NIGHT_MODE, 0, null);
				}
				break;

			// Camera switched: update connection state and image size
			case ComManager.EVENT_REVERSE_CAMERA:
				// A P2P status other than 0 and -1 is shown as connected, -1 as disconnected, and
				// 0 leaves the indicator unchanged.
				if (mComManager.getP2PComStatus() != 0 && mComManager.getP2PComStatus() != -1) {
					mUserView.handleMessage(MSG_UDPCONNECTION, 1, null);
				} else if (mComManager.getP2PComStatus() == -1) {
					mUserView.handleMessage(MSG_UDPCONNECTION, 0, null);
				}

				// The message is "W,H", parsed like the size event but without an audio rate; the
				// camera is then treated as being in the foreground.
				mImageSize = new Rect();
				mImageSize.bottom = Integer.parseInt(message.substring(message.lastIndexOf(",") + 1));
				mImageSize.left = 0;
				mImageSize.right = Integer.parseInt(message.substring(0, message.lastIndexOf(",")));
				mImageSize.top = 0;
				mIsRunningBackground = false;

				// Playback is paused and the decoder released, then re-attached at the new size
				// and restarted, all only while the camera is marked available.
				if (mIsCamAvailable) {
					if (imageCb != null) {
						imageCb.Pause();
					}
					if (mDecoder != null) {
						mDecoder.releaseDecoder();
					}
				}

				if (mIsCamAvailable) {
					if (mDecoder != null && mImageSize != null) {
						mDecoder.addImageCallBack(imageCb, mImageSize.width(), mImageSize.height());
					}
					if (imageCb != null)
						imageCb.Restart();
				}

				mUserView.handleMessage(MSG_INFO_SIZE, 0, null);
				LogManager.d(US, "XMPPManager.EVENT_REVERSE_CAMERA. AudioSampleRate = " + mAudioSampleRate + " Size = " + mImageSize.width() + "," + mImageSize.height());
				break;

			// Camera reported unavailable with a reason
			case ComManager.EVENT_CAMERA_UNAVAILABLE:
				mUserView.handleMessage(MSG_CAMERA_UNAVAILABLE, 0, message);
				break;

			// All camera settings as JSON
			case ComManager.EVENT_CAMERA_SETTINGS:
				try {
					// Parsed with json-simple, where whole numbers come back as Long, decimals as
					// Double and booleans as Boolean, which is why the casts below are used. A key
					// that is missing where a value is unboxed throws NullPointerException and
					// ends the update.
					JSONObject jsonObject = (JSONObject) new JSONParser().parse(message);
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(UserService.this);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString(getString(R.string.key_video_resolution), (String) jsonObject.get(getString(R.string.key_video_resolution)));
					editor.putFloat(getString(R.string.key_exposure_compensation), ((Double) jsonObject.get(getString(R.string.key_exposure_compensation))).floatValue());
					// The rotation is optional: when present it is stored and applied to later
					// frames, otherwise frames are not rotated.
					if (jsonObject.get(getString(R.string.key_rotate_image_degree)) != null) {
						editor.putString(getString(R.string.key_rotate_image_degree), (String) jsonObject.get(getString(R.string.key_rotate_image_degree)));
						RotateDegree = Integer.valueOf((String) jsonObject.get(getString(R.string.key_rotate_image_degree)));
						editor.commit();
					} else RotateDegree = 0;

					editor.putBoolean(getString(R.string.key_disable_audio), (Boolean) jsonObject.get(getString(R.string.key_disable_audio)));
					editor.putBoolean(getString(R.string.key_save_power), (Boolean) jsonObject.get(getString(R.string.key_save_power)));
					editor.putBoolean(getString(R.string.key_play_siren), (Boolean) jsonObject.get(getString(R.string.key_play_siren)));
					editor.putBoolean(getString(R.string.key_auto_start), (Boolean) jsonObject.get(getString(R.string.key_auto_start)));
					editor.putBoolean(getString(R.string.key_email_alert), (Boolean) jsonObject.get(getString(R.string.key_email_alert)));
					if (jsonObject.get(getString(R.string.key_night_vision)) !=null)
						editor.putBoolean(getString(R.string.key_night_vision), (Boolean) jsonObject.get(getString(R.string.key_night_vision)));
					editor.putString(getString(R.string.key_log_space), (String) jsonObject.get(getString(R.string.key_log_space)));
					editor.putString(getString(R.string.key_event_space), (String) jsonObject.get(getString(R.string.key_event_space)));
					// The stored boolean quality flag is turned into the high or low label.
					editor.putString(getString(R.string.key_compression_quality), (Boolean) jsonObject.get(getString(R.string.key_compression_quality_bool)) ?
							getString(R.string.cq_high) : getString(R.string.cq_low));

					int sensitivity = ((Long) jsonObject.get(getString(R.string.key_motion_sensitivity))).intValue();
					// Only 50, 35, 25, 20 and 10 map to a sensitivity label; any other value
					// leaves the stored label unchanged.
					switch (sensitivity) {
						case 50:
							editor.putString(getString(R.string.key_motion_sensitivity), getString(R.string.cq_high));
							break;
						case 35:
							editor.putString(getString(R.string.key_motion_sensitivity), getString(R.string.cq_medium_high));
							break;
						case 25:
							editor.putString(getString(R.string.key_motion_sensitivity), getString(R.string.cq_medium));
							break;
						case 20:
							editor.putString(getString(R.string.key_motion_sensitivity), getString(R.string.cq_medium_low));
							break;
						case 10:
							editor.putString(getString(R.string.key_motion_sensitivity), getString(R.string.cq_low));
							break;
					}
					editor.commit();

					// The raw numbers, flags and detection schedule go to a separate private
					// preferences file, next to the labels in the default preferences.
					SharedPreferences privatePrefs = getSharedPreferences(getString(R.string.key_prefs), MODE_PRIVATE);
					SharedPreferences.Editor outEditor = privatePrefs.edit();
					outEditor.putInt(getString(R.string.key_motion_sensitivity), ((Long) jsonObject.get(getString(R.string.key_motion_sensitivity))).intValue());
					outEditor.putBoolean(getString(R.string.key_compression_quality_bool), (Boolean) jsonObject.get(getString(R.string.key_compression_quality_bool)));
					outEditor.putBoolean(getString(R.string.key_enable_auto_detection), (Boolean) jsonObject.get(getString(R.string.key_enable_auto_detection)));
					outEditor.putInt(getString(R.string.key_start_time_hour), ((Long) jsonObject.get(getString(R.string.key_start_time_hour))).intValue());
					outEditor.putInt(getString(R.string.key_start_time_min), ((Long) jsonObject.get(getString(R.string.key_start_time_min))).intValue());
					outEditor.putInt(getString(R.string.key_end_time_hour), ((Long) jsonObject.get(getString(R.string.key_end_time_hour))).intValue());
					outEditor.putInt(getString(R.string.key_end_time_min), ((Long) jsonObject.get(getString(R.string.key_end_time_min))).intValue());
					outEditor.putInt(getString(R.string.key_weekdays_detection), ((Long) jsonObject.get(getString(R.string.key_weekdays_detection))).intValue());
					outEditor.commit();
				} catch (ParseException e) {

				} catch (NullPointerException e) {

				}
				break;

			// Zoom settings
			case ComManager.EVENT_ZOOM_CAMERA:
				// The first two characters are a prefix; for "zm5" the zoom becomes 5.
				UserView.ZoomSetting = Integer.valueOf(message.substring(2));
				mUserView.handleMessage(MSG_ZOOM_UPDATE, 0, null);
				break;

			// List of camera states separated by ';'
			case ComManager.EVENT_UI_CONTROL:
				// The message holds several state tokens separated by ';', each mapped to the same
				// view update as its single event, for example "s1;n0;zm3".
				StringTokenizer tokenizer = new StringTokenizer(message, ";");
				while (tokenizer.hasMoreTokens()) {
					String token = tokenizer.nextToken();
					LogManager.d(US, token);
					if (token.equals("s1")) {
						mUserView.handleMessage(MSG_SURVEILLANCE, 1, null);
						UserView.GridMask = "111111111111111111111111111111111111111111111111111111111111";
					} else if (token.equals("s0")) {
						mUserView.handleMessage(MSG_SURVEILLANCE, 0, null);
					} else if (token.equals("n1")) {
						mUserView.handleMessage(MSG_NIGHT_MODE, 1, null);
					} else if (token.equals("n0")) {
						mUserView.handleMessage(MSG_NIGHT_MODE, 0, null);
					} else if (token.equals("l1")) {
						mUserView.handleMessage(MSG_FLASHLIGHT, 1, null);
					} else if (token.equals("l0")) {
						mUserView.handleMessage(MSG_FLASHLIGHT, 0, null);
					} else if (token.equals("r1")) {
						mUserView.handleMessage(MSG_RECORDING, 1, null);
					} else if (token.equals("r0")) {
						mUserView.handleMessage(MSG_RECORDING, 0, null);
					} else if (token.contains("zm")) {
						UserView.ZoomSetting = Integer.valueOf(token.substring(2));
						mUserView.handleMessage(MSG_ZOOM_UPDATE, 0, null);
					} else if (token.contains("mdz:")) {
						UserView.GridMask = token.substring(token.indexOf(":") + 1);
						mUserView.handleMessage(MSG_SURVEILLANCE, 1, null);
					} else if (token.contains("mdz0:")) {
						UserView.GridMask = token.substring(token.indexOf(":") + 1);
					}
				}
				break;

			// Show toast
			case 24:
				// Event type 24 passes its text to the view to show as a toast.
				mUserView.handleMessage(MSG_SHOW_TOAST, 0, message);
				break;

			default:
				break;
		}
	}

	}
}
