/*
 * Decides whether the app runs as premium or free by checking two sources: Google Play in-app
 * purchases through BillingManager, and a per-user license list fetched from the server.
 * checkPremiumStatus resets the status to FREE and then starts both checks. Each check reports its
 * result on the main thread through ShowUIListener and updates the shared premiumStatus field, so
 * the last callback to arrive decides what the UI shows. If the server grants more licenses than
 * registered devices, this camera is added to the list and writeUserLicense posts the list back
 * after an auth-token exchange.
 */
package com.mivelor.upgrade;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;
import com.mivelor.cam.AppPrefs;
import com.mivelor.cam.LogManager;
import com.mivelor.cam.MyApplication;
import com.mivelor.model.apiModels.AuthSeed;
import com.mivelor.model.apiModels.LicenseStatus;
import com.mivelor.upgrade.billing.BillingManager;

import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class PremiumManager {

	private static final String TAG = PremiumManager.class.getSimpleName();
	private AppPrefs appPrefs;
	private BillingManager billingManager;
	private LicenseStatus licenseStatus;
	/**
	 * Starts as FREE and is reset to FREE at the start of each checkPremiumStatus call. Both
	 * callbacks read and write it on the main thread, so each one can see what the other has
	 * already decided.
	 */
	private PremiumStatus premiumStatus = PremiumStatus.FREE;
	private Context context;
	private UpgradeSuccessListener upgradeSuccessListener;
	private ShowUIListener showUIListener;

	/**
	 * Records which source granted premium. FREE is the only value that isPremiumStatus treats as
	 * not premium.
	 */
	public enum PremiumStatus {
		FREE,
		UPGRADE_PLAY_STORE,
		UPGRADE_MONGODB
	}

	/**
	 * Receives the UI decisions. A check can call these methods several times, and it may call the
	 * premium and free methods in either order.
	 */
	public interface ShowUIListener {
		void onShowPremiumUI();
		void onShowFreeUI();
		void onShowEnableLicenseDialog(LicenseStatus licenseStatus);
	}

	/**
	 * One-shot hook. It fires once after a Play purchase containing the premium SKU, then it is
	 * cleared.
	 */
	public interface UpgradeSuccessListener {
		void onUpdateSuccessful();
	}

	public PremiumManager(AppPrefs appPrefs, Context context) {
		this.appPrefs = appPrefs;
		this.context = context;
	}

	/**
	 * Stays null until checkPremiumStatus has run, because getIAPUpgradeStatus is the only place
	 * that creates it.
	 */
	public BillingManager getBillingManager() {
		return billingManager;
	}

	/**
	 * Starts the billing check and the server license check. Both run asynchronously, so this
	 * method returns before either result is known.
	 */
	public void checkPremiumStatus(ShowUIListener showUIListener, Activity activity, TrialManager manager) {

		// check for Google Play in-app upgrade
		this.showUIListener = showUIListener;

		// Reset before either check starts, so a premium result from an earlier call does not
		// block the free UI or the license slot logic in this round.
		premiumStatus = PremiumStatus.FREE;
		getIAPUpgradeStatus(showUIListener, activity);

		// check for a license registered on the server
		MyApplication.getInstance().appComponents.myApi.getLicense(appPrefs.getUserID())
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new Consumer<LicenseStatus>() {
				@Override
				public void accept(LicenseStatus licenseStatus) throws Exception {
					// Keeps the latest server list so that later calls can use it.
					PremiumManager.this.licenseStatus = licenseStatus;

					LogManager.d(TAG, "User has " + licenseStatus.numLicenses + " licenses. Enabled devices are");
					// This device's key in the server list, for example camera name "Door" and
					// UUID "ab12" give "Door:ab12". A matching entry marks this camera premium.
					String myCam = appPrefs.getCameraName() + ":" + appPrefs.getUUID();
					for ( String camera : licenseStatus.deviceIds ) {
						LogManager.d(TAG, camera);
						if ( myCam.equals(camera) ) {
							premiumStatus = PremiumStatus.UPGRADE_MONGODB;
							showUIListener.onShowPremiumUI();
						}
					}
					// if no license for this camera
					if (premiumStatus != PremiumStatus.UPGRADE_MONGODB && premiumStatus != PremiumStatus.UPGRADE_PLAY_STORE ) {
						// A free slot exists when the license count exceeds the registered
						// devices. For example, 3 licenses with 2 devices adds this camera, while
						// 2 with 2 prompts the user.
						if (licenseStatus.numLicenses > licenseStatus.deviceIds.size()) {
							// camera not registered on server, add this device and write license
							licenseStatus.deviceIds.add(myCam);
							// Sends the updated list, with this camera appended in place, to the
							// server. The premium UI is shown only after that write succeeds.
							writeUserLicense(licenseStatus);
						} else {
							// no license available, prompt
							showUIListener.onShowFreeUI();
							showUIListener.onShowEnableLicenseDialog(licenseStatus);
						}
					}
				}
			}, new Consumer<Throwable>() {
				@Override
				public void accept(Throwable throwable) throws Exception {
					// On failure the error is only logged, so the UI stays as the billing check
					// left it.
					LogManager.e(TAG, throwable.getMessage(), new Exception(throwable));
				}
			});
	}

	private void getIAPUpgradeStatus(ShowUIListener showUIListener, Activity activity) {
		// A new BillingManager is built on each call and replaces the previous reference.
		billingManager = new BillingManager(activity, new BillingManager.BillingUpdatesListener() {
			@Override
			public void onPurchasesUpdated(final List<Purchase> purchases) {
				// Purchase results are handled on the UI thread, the same thread as the server
				// callback, so updates to premiumStatus and the listener calls do not interleave.
				activity.runOnUiThread(() -> {
					boolean purchased = false;
					for (Purchase purchase : purchases) {
						if ( purchase.getSkus().contains(SKU_PREMIUM) ) {
							showUIListener.onShowPremiumUI();
							premiumStatus = PremiumStatus.UPGRADE_PLAY_STORE;
							purchased = true;
							break;
						}
					}
					if ( purchased ) {
						showUIListener.onShowPremiumUI();
					} else if ( premiumStatus != PremiumStatus.UPGRADE_MONGODB ){
						showUIListener.onShowFreeUI();
					}

					if (purchased && upgradeSuccessListener != null) {
						upgradeSuccessListener.onUpdateSuccessful();
						// Cleared so that later purchase updates do not fire the success hook a
						// second time.
						upgradeSuccessListener = null;
					}
				});
			}
		});
	}

	/**
	 * The Play product id that counts as the premium purchase.
	 */
	public static final String SKU_PREMIUM = "wardencam_premium";

	public void setUpgradeSuccessListener(UpgradeSuccessListener upgradeSuccessListener) {
		this.upgradeSuccessListener = upgradeSuccessListener;
	}

	public boolean isPremiumStatus() {
		return premiumStatus != PremiumStatus.FREE;
	}

	public PremiumStatus getPremiumStatus() {
		return premiumStatus;
	}

	/**
	 * Runs three server calls in sequence: fetch an auth seed for the user, exchange a token
	 * derived from it for an access token, then write the license list using the returned token. A
	 * failure at any step skips the rest and is only logged.
	 */
	public void writeUserLicense(LicenseStatus licenseStatus) {
		final LicenseStatus license = licenseStatus;
		MyApplication.getInstance().appComponents.myApi
				.getAuthSeed(appPrefs.getUserID())
				.subscribeOn(Schedulers.io())
				.flatMap(new Function<AuthSeed, SingleSource<AuthSeed>>() {
					@Override
					public SingleSource<AuthSeed> apply(AuthSeed authSeed) throws Exception {
						// The token is the lowercase hex MD5 of the seed followed by a fixed
						// suffix, hashed as UTF-8 through Guava.
						String passMD5 = authSeed.seed + "YOUR_AUTH_SALT";
					    authSeed.authToken = Hashing.md5().newHasher().putString(passMD5, Charsets.UTF_8).hash().toString();
						return MyApplication.getInstance().appComponents.myApi.getAccessToken(authSeed.authToken, authSeed.authEmail);
					}
				})
				.flatMap(new Function<AuthSeed, SingleSource<LicenseStatus>>() {
					@Override
					public SingleSource<LicenseStatus> apply(AuthSeed authSeed) throws Exception {
						// Uses the authToken carried in the access-token response, not the locally
						// hashed one.
						return MyApplication.getInstance().appComponents.myApi.writeLicense(authSeed.authToken, "application/json", license);
					}
				})
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<LicenseStatus>() {
					@Override
					public void accept(LicenseStatus licenseStatus) {
						Toast.makeText(context, "Upgrade Enabled", Toast.LENGTH_SHORT).show();
						// Replaces the cached list with the server's response, but premiumStatus
						// itself is left as it was.
						PremiumManager.this.licenseStatus = licenseStatus;
					    showUIListener.onShowPremiumUI();
					}
				}, new Consumer<Throwable>() {
					@Override
					public void accept(Throwable throwable) throws Exception {
						LogManager.e(TAG, throwable.getMessage(), new Exception(throwable));
					}
				});
	}
}
