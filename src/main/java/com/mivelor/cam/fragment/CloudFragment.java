/*
 * Shows a dialog with a summary of the user's cloud motion-detection recordings and lets them
 * choose Google Drive or Dropbox, browse all files or delete them all. A fetch is started through
 * cloudRecordingManager, at creation when shown as a dialog or after a provider switch. Results
 * come back through cloudSubject, which the fragment subscribes to in onResume and releases in
 * onPause. The subscriber turns the "Event" list into a day count and a total size, then replaces
 * the shimmer placeholder with that text. Dropbox sign-in starts in a click handler, and the token
 * is picked up in onResume after the auth screen returns.
 */
package com.mivelor.cam.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.dropbox.core.android.Auth;
import com.mivelor.cam.AppPrefs;
import com.mivelor.cam.CloudView;
import com.mivelor.cam.MyApplication;
import com.mivelor.cam.R;
import com.mivelor.cam.dialog.DeleteAllFilesDialog;
import com.mivelor.model.CloudRecording;
import com.mivelor.util.DimensionUtil;
import com.mivelor.util.DropboxClientFactory;
import com.mivelor.view.ShimmerLayout;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class CloudFragment extends DialogFragment {

  /**
   * Layout inflated once per fragment instance in onCreateView.
   */
  private static int LAYOUT = R.layout.fragment_cloud;

  private View rootView;
  private TextView motionDetectionSummary;
  /**
   * Live subscription to cloudSubject; it exists only between onResume and onPause, so summary
   * updates never reach the views while paused.
   */
  private Disposable disposable;
  private ShimmerLayout shimmerLayout;
  private AppPrefs appPrefs;

  public static CloudFragment newInstance() {
    return new CloudFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Dialog dialog = getDialog();
    if (dialog != null) {
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      // Requests a fresh list only when shown as a dialog; the result is delivered to the
      // subscriber set up in onResume, not returned here.
      MyApplication.getInstance().appComponents.cloudRecordingManager.getCloudRecordings(true);
    }

    appPrefs = MyApplication.getInstance().appComponents.appPrefs;

    // The inflated view is kept in a field, so later calls reuse it and the listeners below are
    // attached only once.
    if (rootView == null) {
      rootView = inflater.inflate(LAYOUT, container, false);
      shimmerLayout = rootView.findViewById(R.id.shimmer_layout);
      shimmerLayout.startShimmerAnimation();

      motionDetectionSummary = rootView.findViewById(R.id.motionDetectionSummary);
      final Button use_googledrive = rootView.findViewById(R.id.use_googledrive);
      final Button use_dropbox = rootView.findViewById(R.id.use_dropbox);
      // Clearing the transformation method turns off the button's default all-caps text.
      use_googledrive.setTransformationMethod(null);
      use_dropbox.setTransformationMethod(null);

      final Drawable googledrive_yes = getResources().getDrawable(R.drawable.googledrive_yes);
      // setCompoundDrawables draws with each drawable's current bounds, so bounds are set to the
      // intrinsic size first, or the icons would have no size.
      googledrive_yes.setBounds(0, 0, googledrive_yes.getIntrinsicWidth(), googledrive_yes.getIntrinsicHeight());
      final Drawable googledrive_no = getResources().getDrawable(R.drawable.googledrive_no);
      googledrive_no.setBounds(0, 0, googledrive_no.getIntrinsicWidth(), googledrive_no.getIntrinsicHeight());

      final Drawable dropbox_yes = getResources().getDrawable(R.drawable.dropbox_yes);
      dropbox_yes.setBounds(0, 0, dropbox_yes.getIntrinsicWidth(), dropbox_yes.getIntrinsicHeight());
      final Drawable dropbox_no = getResources().getDrawable(R.drawable.dropbox_no);
      dropbox_no.setBounds(0, 0, dropbox_no.getIntrinsicWidth(), dropbox_no.getIntrinsicHeight());

      // Highlight the currently selected cloud provider
      if (appPrefs.getCloudProvider() == AppPrefs.CloudOption.GOOGLE_DRIVE) {
        use_googledrive.setCompoundDrawables(null, null, null, googledrive_yes);
        use_googledrive.setBackgroundResource(R.drawable.button_signin);
        use_dropbox.setCompoundDrawables(null, null, null, dropbox_no);
        use_dropbox.setBackgroundResource(R.drawable.button_signin_disable);
      } else {
        use_googledrive.setCompoundDrawables(null, null, null, googledrive_no);
        use_googledrive.setBackgroundResource(R.drawable.button_signin_disable);
        use_dropbox.setCompoundDrawables(null, null, null, dropbox_yes);
        use_dropbox.setBackgroundResource(R.drawable.button_signin);
      }
      use_googledrive.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Tapping the provider that is already selected does nothing, so no refetch is started.
          if (appPrefs.getCloudProvider() != AppPrefs.CloudOption.GOOGLE_DRIVE) {
            appPrefs.setCloudProvider("Google Drive");
            use_googledrive.setCompoundDrawables(null, null, null, googledrive_yes);
            use_googledrive.setBackgroundResource(R.drawable.button_signin);
            use_dropbox.setCompoundDrawables(null, null, null, dropbox_no);
            use_dropbox.setBackgroundResource(R.drawable.button_signin_disable);

            // Refetches for the new provider and shows the shimmer again until the subscriber in
            // onResume hides it.
            MyApplication.getInstance().appComponents.cloudRecordingManager.getCloudRecordings(true);
            shimmerLayout.setVisibility(View.VISIBLE);
            shimmerLayout.startShimmerAnimation();
          }
        }
      });

      use_dropbox.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (appPrefs.getCloudProvider() != AppPrefs.CloudOption.DROPBOX) {
            appPrefs.setCloudProvider("Dropbox");
            use_googledrive.setCompoundDrawables(null, null, null, googledrive_no);
            use_googledrive.setBackgroundResource(R.drawable.button_signin_disable);
            use_dropbox.setCompoundDrawables(null, null, null, dropbox_yes);
            use_dropbox.setBackgroundResource(R.drawable.button_signin);

            // With no saved token, the OAuth flow is started here, and the token it yields is
            // stored in onResume when the fragment comes back to the foreground.
            String access_token = appPrefs.getDropboxAccessToken();
            if (access_token == null) {
              Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.dropbox.com"));
              // Continues if the Dropbox app is installed or some activity can open a web URL.
              if (AppPrefs.isPackageInstalled("com.dropbox.android", getContext()) || intent.resolveActivity(getContext().getPackageManager()) != null) {
                // Sign-in is only started when no Dropbox client has been initialised yet.
                if (DropboxClientFactory.getClient() == null) {
                  Auth.startOAuth2Authentication(getContext(), "DROPBOX_APP_KEY");
                }
              }
            } else {
              // A saved token lets the client be set up and recordings fetched at once, without
              // signing in again.
              DropboxClientFactory.init(access_token);
              MyApplication.getInstance().appComponents.cloudRecordingManager.getCloudRecordings(true);
              shimmerLayout.setVisibility(View.VISIBLE);
              shimmerLayout.startShimmerAnimation();
            }
          }
        }
      });

      rootView.findViewById(R.id.viewAllFiles).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(getActivity(), CloudView.class);
          startActivity(intent);
        }
      });

      rootView.findViewById(R.id.deleteAllFiles).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Deletion runs on an io thread and its Disposable is handed to the dialog; success and
          // error both dismiss the dialog, so it stays up only while deletion runs, and the
          // Boolean result is not used.
          final DeleteAllFilesDialog deleteDialog = DeleteAllFilesDialog.newInstance();
          final FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
          deleteDialog.setDisposable(Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(SingleEmitter<Boolean> emitter) throws Exception {
              try {
                emitter.onSuccess(MyApplication.getInstance().appComponents.cloudRecordingManager.deleteAll());
              } catch (Exception e) {
                // tryOnError avoids sending the error to RxJava's global handler if the subscriber
                // has already been disposed.
                emitter.tryOnError(e);
              }
            }
          }).subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) throws Exception {
                  deleteDialog.dismiss();
                }
              }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                  throwable.printStackTrace();
                  deleteDialog.dismiss();
                }
              }));
          ft.add(deleteDialog, null);
          // Allows the commit even after the activity has saved its state, at the cost of the
          // dialog possibly not being restored.
          ft.commitAllowingStateLoss();
        }
      });
    }
    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();

    Dialog dialog = getDialog();
    if (dialog != null) {
      WindowManager.LayoutParams params = new WindowManager.LayoutParams();
      // Starts from the window's existing attributes so only width and height change.
      params.copyFrom(getDialog().getWindow().getAttributes());
      // Dialog width is 90% of the display, for example 972 px on a 1080 px wide screen.
      params.width = (int) (DimensionUtil.getDisplayWidthPixels() * 0.9);
      params.height = WindowManager.LayoutParams.WRAP_CONTENT;
      getDialog().getWindow().setAttributes(params);
    }

    // A new subscription is made on each resume and delivered on the main thread, because the
    // callback updates views.
    disposable = ((MyApplication)getActivity().getApplication()).appComponents.cloudSubject.
        observeOn(AndroidSchedulers.mainThread()).
        subscribe(new Consumer<HashMap<String, ArrayList<CloudRecording>>>() {
          @Override
          public void accept(HashMap<String, ArrayList<CloudRecording>> hashMap) throws Exception {
            // Only the list stored under the "Event" key feeds the summary.
            ArrayList<CloudRecording> recordings = hashMap.get("Event");

            // Google Drive lists the oldest recording last, Dropbox lists it first
            int offset = 0;
            if (appPrefs.getCloudProvider() == AppPrefs.CloudOption.GOOGLE_DRIVE) {
              // Picks the index of the oldest recording: with 5 Google Drive recordings the offset
              // is 4, with Dropbox it stays 0.
              offset = recordings.size() - 1;
            }

            Calendar today = Calendar.getInstance();
            Calendar first = Calendar.getInstance();
            if (!recordings.isEmpty()) first.setTime(recordings.get(offset).date);
            // Days are counted inclusively, whole days rounded down plus one: a recording 36 hours
            // old gives 129,600,000 / 86,400,000 = 1, plus 1 = 2. An empty list gives 0.
            long days = recordings.isEmpty() ? 0 : (today.getTimeInMillis() - first.getTimeInMillis()) / (1000 * 60 * 60 * 24) + 1;
            long size = 0;

            for (CloudRecording recording : recordings) {
              size += recording.size;
            }
            // Converts bytes to whole mebibytes, rounding down, so 5,000,000 bytes shows as 4.
            size /= 1024 * 1024;

            // The day count and size are passed as strings into the motion_detection_history
            // format.
            motionDetectionSummary.setText(String.format(getString(R.string.motion_detection_history), days + "", size + ""));
            motionDetectionSummary.setVisibility(View.VISIBLE);
            // Data has arrived, so the loading shimmer is stopped and removed from layout.
            shimmerLayout.stopShimmerAnimation();
            shimmerLayout.setVisibility(View.GONE);
          }
        });

    // Handles the return from the Dropbox sign-in started in the click handler, and restores the
    // client on later resumes.
    if (appPrefs.getCloudProvider() == AppPrefs.CloudOption.DROPBOX) {
      String access_token = appPrefs.getDropboxAccessToken();
      if (access_token == null) {
        // A token left by a completed sign-in is saved, so later resumes take the saved-token
        // branch instead.
        if ((access_token = Auth.getOAuth2Token()) != null) {
          appPrefs.setDropboxAccessToken(access_token);
          DropboxClientFactory.init(access_token);
          MyApplication.getInstance().appComponents.cloudRecordingManager.getCloudRecordings(true);
          shimmerLayout.setVisibility(View.VISIBLE);
          shimmerLayout.startShimmerAnimation();
        }
      } else {
        // With a saved token the client is set up again on each resume, but no refetch is started
        // here.
        DropboxClientFactory.init(access_token);
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // Disposing stops cloudSubject updates while paused, and nulling the field matches the fresh
    // subscription made in the next onResume.
    if (disposable != null) {
      disposable.dispose();
      disposable = null;
    }
  }

}
