/*
 * Presents a premium upgrade dialog. onAttach keeps the hosting activity, onCreate fetches the
 * preferences and premium manager from the application, and onCreateView shows either an upgrade
 * button or a congratulations view depending on premium status. Pressing the button opens an
 * activation dialog when the preference disables store billing. Otherwise it starts a store
 * purchase, and if no billing manager exists it falls back to the same activation dialog. Every
 * success path ends in handleUpdateSuccessful, which records the upgrade, swaps the visible views
 * and restarts the activity after a delay.
 */
package com.mivelor.cam.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.mivelor.cam.AppPrefs;
import com.mivelor.cam.MyApplication;
import com.mivelor.cam.R;
import com.mivelor.cam.common.BaseAppCompatActivity;
import com.mivelor.cam.dialog.InAppPurchaseDialog;
import com.mivelor.upgrade.PremiumManager;
import com.mivelor.upgrade.billing.BillingManager;
import com.mivelor.util.DimensionUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;

public class UpgradeFragment extends DialogFragment {
    private static final String TAG = UpgradeFragment.class.getSimpleName();

    private static final int IAP_CODE = 16819;
    private static final int LAYOUT = R.layout.fragment_upgrade;

    /**
     * Set only when the attached context is an Activity, and used for the fallback toast and for
     * the restart after an upgrade.
     */
    private Activity activity;
    private View view;
    private AppPrefs appPrefs;
    private PremiumManager premiumManager;

    public static UpgradeFragment newInstance() {
        return new UpgradeFragment();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Copies the current window attributes and overrides only width and height, sizing the
        // dialog to 90 percent of the display width (972 px on a 1080 px display) with content
        // height.
        if(getDialog() != null) {
            //define the width of the dialog
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(getDialog().getWindow().getAttributes());
            lp.width = (int) (DimensionUtil.getDisplayWidthPixels() * 0.90);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(lp);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in onCreate, which runs before onCreateView, so both fields are set by the time the
        // premium check and the button listener use them.
        appPrefs = MyApplication.getInstance().appComponents.appPrefs;
        premiumManager = MyApplication.getInstance().appComponents.premiumManager;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            activity = (Activity) context;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();

        if (dialog != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        // The view is inflated once and then reused, so the premium check below runs only on the
        // first inflation and later calls return the cached view unchanged.
        if (view == null) {
            view = inflater.inflate(LAYOUT, container, false);

            // Non-premium users get the visible upgrade button, while premium users see only the
            // congratulations view.
            if (!premiumManager.isPremiumStatus()) {
                Button payButton = (Button) view.findViewById(R.id.upgradeButton);
                payButton.setVisibility(View.VISIBLE);
                payButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The preference picks the path: true goes through store billing, false
                        // opens the activation dialog directly.
                        if (appPrefs.getUseGoogle()) {
                            doInAppPurchase();
                        } else {
                            InAppPurchaseDialog inAppPurchaseDialog = new InAppPurchaseDialog();
                            // The activation result is observed on the main thread because
                            // handleUpdateSuccessful changes views.
                            inAppPurchaseDialog.getActivationResult()
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Action() {
                                        @Override
                                        public void run() throws Exception {
                                            handleUpdateSuccessful();
                                        }
                                    });

                            inAppPurchaseDialog.show(getChildFragmentManager(), "");
                        }
                    }
                });
            } else {
                view.findViewById(R.id.congrads).setVisibility(View.VISIBLE);
            }
        }

        return view;
    }

    private void doInAppPurchase() {
        // The listener is registered before the purchase flow starts, so the premium manager can
        // report a completed purchase back to this dialog.
        premiumManager.setUpgradeSuccessListener(new PremiumManager.UpgradeSuccessListener() {
            @Override
            public void onUpdateSuccessful() {
                handleUpdateSuccessful();
            }
        });

        // Without a billing manager the user sees a toast, and the same activation dialog used
        // when billing is disabled is shown instead.
        BillingManager billingManager = premiumManager.getBillingManager();
        if (billingManager != null) {
            billingManager.initiatePurchaseFlow("wardencam_premium", "inapp");
        } else {
            Toast.makeText(activity, getString(R.string.toast_google_iap), Toast.LENGTH_LONG).show();

            InAppPurchaseDialog inAppPurchaseDialog = new InAppPurchaseDialog();
            inAppPurchaseDialog.getActivationResult()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action() {
                        @Override
                        public void run() throws Exception {
                            handleUpdateSuccessful();
                        }
                    });

            inAppPurchaseDialog.show(getChildFragmentManager(), "");
        }

    }

    /**
     * Records the upgrade in preferences and through the trial manager, keyed on the user ID, then
     * hides the upgrade button and shows the congratulations view.
     */
    private void handleUpdateSuccessful() {
        appPrefs.setMotionEventsLimit("2000");
        MyApplication.getInstance().appComponents.trialManager.createAdminFile(appPrefs.getUserID());

        view.findViewById(R.id.upgradeButton).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.congrads).setVisibility(View.VISIBLE);
                /*
                 *  reboot the app so that Premium takes effect immediately
                 */
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            // Runs on the main looper 2000 ms later, restarting the stored activity through
            // BaseAppCompatActivity, so the congratulations view stays visible for two seconds
            // first.
            @Override
            public void run() {
                ((BaseAppCompatActivity)activity).restart();
            }
        }, 2000);

    }
}
