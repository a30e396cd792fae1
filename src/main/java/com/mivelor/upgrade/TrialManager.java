/*
 * Manages a small encoded file that stores either a trial balance or a licensed user name,
 * together with this device's UUID, on external storage or in app-private storage depending on a
 * preference. Building the object also creates the working folders and empties their log, event
 * and notification subfolders. isAdminFileValid reads and checks the file, or creates a fresh
 * trial file, and fills trialBalance or licensedUser from it. The two createAdminFile overloads
 * rewrite the file in the same layout: "<uuid>|<tag>:<value>;<checksum>", Base64-encoded.
 */
package com.mivelor.upgrade;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;

import com.mivelor.cam.AppPrefs;
import com.mivelor.cam.LogManager;
import com.mivelor.util.EncryptUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class TrialManager {

	/**
	 * Its location is fixed at construction from the external-storage preference. Changing that
	 * preference later does not move the file.
	 */
	private File adminFile;
	private Context context;
	private String uuid;
	/**
	 * Stays 0 until isAdminFileValid or createAdminFile sets it. isAdminFileValid sets it to 24
	 * whenever validation fails.
	 */
	private float trialBalance;
	/**
	 * Stays null unless the file holds a premium entry or createAdminFile(String) is called.
	 */
	private String licensedUser;
	private AppPrefs appPrefs;


	/**
	 * The file path and the folder setup both follow the same preference, so the admin file and
	 * the working folders always sit in the same storage area.
	 */
	public TrialManager(Context context, AppPrefs appPrefs) {
		this.context = context;
		this.appPrefs = appPrefs;
		if (appPrefs.getIsWriteExternalStorage()) {
			adminFile = new File(Environment.getExternalStorageDirectory(), "WardenCam/device_admin");
		} else {
			adminFile = new File(context.getFilesDir(), "device_admin");
		}
		// Runs on every construction, so each new TrialManager wipes the files left in the log,
		// event and notification folders.
		initFolders();
	}

	// initialize directories
	private void initFolders() {

    	if ( appPrefs.getIsWriteExternalStorage() ) {

			File extFolder = new File(Environment.getExternalStorageDirectory(), "WardenCam");
			// send greeting email only when this is the first time the folder has been created.
			if ( !extFolder.exists() ) {
				appPrefs.setSendGreetingEmail(true);
				extFolder.mkdir();
			}

			// clear the log folder or create it
			File logFolder = new File(Environment.getExternalStorageDirectory(), "WardenCam/log");
			if ( !logFolder.exists() ) {
				logFolder.mkdir();
			} else {
				// list() returns null if the folder cannot be read, which the null check guards.
				// File.delete removes only files and empty directories, so non-empty subfolders
				// stay in place.
				String[] children = logFolder.list();
				if (children != null && children.length > 0) {
					for (String child : children) {
						LogManager.d("TrialManager", "initFolders 1 delete " + child);
						new File(Environment.getExternalStorageDirectory(), "WardenCam/log/" + child).delete();
					}
				}
			}

			// clear the event folder or create it
			File eventFolder = new File(Environment.getExternalStorageDirectory(), "WardenCam/event");
			if ( !eventFolder.exists() ) {
				eventFolder.mkdir();
			} else {
				String[] children = eventFolder.list();
				if (children != null && children.length > 0) {
					for (String child : children) {
						new File(Environment.getExternalStorageDirectory(), "WardenCam/event/" + child).delete();
					}
				}
			}

			// clear the notification folder or create it
			File broadcastFolder = new File(Environment.getExternalStorageDirectory(), "WardenCam/notification");
			if ( !broadcastFolder.exists() ) {
				broadcastFolder.mkdir();
			} else {
				String[] children = broadcastFolder.list();
				if (children != null && children.length > 0) {
					for (String child : children) {
						new File(Environment.getExternalStorageDirectory(), "WardenCam/notification/" + child).delete();
					}
				}
			}

		} else {

			// Uses app-private storage with the same three subfolders as the external branch.
			File extFolder = context.getFilesDir();
			if ( !extFolder.exists() ) {
				extFolder.mkdir();
			}

			// clear the log folder or create it
			File logFolder = new File(context.getFilesDir(), "log");
			if ( !logFolder.exists() ) {
				logFolder.mkdir();
			} else {
				String[] children = logFolder.list();
				if (children != null && children.length > 0) {
					for (String child : children) {
						new File(context.getFilesDir(), "log/" + child).delete();
					}
				}
			}

			// clear the event folder or create it
			File eventFolder = new File(context.getFilesDir(), "event");
			if ( !eventFolder.exists() ) {
				eventFolder.mkdir();
			} else {
				String[] children = eventFolder.list();
				if (children != null && children.length > 0) {
					for (String child : children) {
						new File(context.getFilesDir(), "event/" + child).delete();
					}
				}
			}

			// clear the notification folder or create it
			File broadcastFolder = new File(context.getFilesDir(), "notification");
			if ( !broadcastFolder.exists() ) {
				broadcastFolder.mkdir();
			} else {
				String[] children = broadcastFolder.list();
				if (children != null && children.length > 0) {
					for (String child : children) {
						new File(context.getFilesDir(), "notification/" + child).delete();
					}
				}
			}
		}
	}


	// Validate admin Trial/License file or create one
	public boolean isAdminFileValid() {

		// Returns true when a new trial file was created or when the existing file passed the
		// checksum check. Every other path, including external storage that is not mounted, falls
		// through to set the balance to 24 and return false.
		if (appPrefs.getIsWriteExternalStorage()) {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				// admin file doesn't exist, create one with trial balance
				if (!adminFile.exists()) {
					// calc new uuid and create new trial file
					getNewUUID();
					// A missing file counts as a first run: a new UUID is generated and a 48-unit
					// trial is written.
					createAdminFile(48);
					return true;

				} else {
					// admin exists, validate
					try {
						FileInputStream fileInput = new FileInputStream(adminFile);
						// A single read of up to 1000 bytes. The unused tail of the buffer stays
						// zero and is decoded along with the file contents.
						byte[] buffer = new byte[1000];
						fileInput.read(buffer);
						// check for contents
						String verify = new String(Base64.decode(buffer, Base64.DEFAULT));
						if ( verify.contains("|") && verify.contains(":") && verify.contains(";")) {
							if (appPrefs.getUUID().isEmpty()) {
								// Restores the device UUID from the file when the preferences have
								// lost it. This keeps the server device key and the file
								// consistent.
								uuid = verify.substring(0, verify.indexOf("|"));
								appPrefs.setUUID(uuid);
							}
							// verify checksums
							String checkSum = verify.substring(verify.lastIndexOf(";") + 1);
							// The checksum covers everything up to and including the first ';',
							// which is the same string that createAdminFile passes to getCheckSum.
							String configFilter = verify.substring(0, verify.indexOf(";") + 1);
							String myCheckSum = EncryptUtil.getCheckSum(configFilter);
							if (checkSum.equals(myCheckSum)) {
								if (!verify.contains("premium")) {
									// Takes the text between the first ':' and the first ';'. For
									// example, "48,000000", which %f writes under a locale with a
									// decimal comma, becomes "48.000000" and parses as 48.0.
									String balance = verify.substring(verify.indexOf(":") + 1, verify.indexOf(";"));
									balance = balance.contains(",") ? balance.replace(",", ".") : balance;
									trialBalance = Float.parseFloat(balance);
									// On external storage, a stored balance above 84 is replaced
									// with 0 in memory. The file itself is not rewritten.
									if ( trialBalance > 84 ) {
										trialBalance = 0;
										fileInput.close();
										return true;
									} else {
										fileInput.close();
										return true;
									}
								} else {
									// specific user and device is licensed
									licensedUser = verify.substring(verify.indexOf(":") + 1, verify.indexOf(";"));
									fileInput.close();
									return true;
								}
							}
						}
						fileInput.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch ( RuntimeException e) {
						e.printStackTrace();
					}
				}
			}

		} else {
			// admin file doesn't exist, create one with trial balance
			if (!adminFile.exists()) {
				// calc new uuid and create new trial file
				getNewUUID();
				createAdminFile(48);
				return true;

			} else {
				// admin exists, validate
				try {
					FileInputStream fileInput = new FileInputStream(adminFile);
					byte[] buffer = new byte[1000];
					fileInput.read(buffer);
					// check for contents
					String verify = new String(Base64.decode(buffer, Base64.DEFAULT));
					if ( verify.contains("|") && verify.contains(":") && verify.contains(";")) {
						if (appPrefs.getUUID().isEmpty()) {
							uuid = verify.substring(0, verify.indexOf("|"));
							appPrefs.setUUID(uuid);
						}
						// verify checksums
						String checkSum = verify.substring(verify.lastIndexOf(";") + 1);
						String configFilter = verify.substring(0, verify.indexOf(";") + 1);
						String myCheckSum = EncryptUtil.getCheckSum(configFilter);
						if (checkSum.equals(myCheckSum)) {
							if (!verify.contains("premium")) {
								String balance = verify.substring(verify.indexOf(":") + 1, verify.indexOf(";"));
								balance = balance.contains(",") ? balance.replace(",", ".") : balance;
								trialBalance = Float.parseFloat(balance);
								// On internal storage, the balance is clamped in memory to the
								// range 12 to 84: 90 becomes 72, 5 becomes 12, and 40 stays 40.
								// The file is left unchanged.
								if ( trialBalance > 84 ) {
									trialBalance = 72;
									fileInput.close();
									return true;
								} else if ( trialBalance < 12 ) {
									trialBalance = 12;
									fileInput.close();
									return true;
								} else {
									fileInput.close();
									return true;
								}
							} else {
								// specific user and device is licensed
								licensedUser = verify.substring(verify.indexOf(":") + 1, verify.indexOf(";"));
								fileInput.close();
								return true;
							}
						}
					}
					fileInput.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch ( RuntimeException e) {
					// executed e.g. if Base64.decode throws IllegalArgumentException
					e.printStackTrace();
				}
			}
		}
		trialBalance = 24;
		return false;
	}


	/**
	 * Generates a random UUID and stores it both in the field and in the preferences. Files
	 * written afterwards embed it.
	 */
	private void getNewUUID() {
		uuid = UUID.randomUUID().toString();
		appPrefs.setUUID(uuid);
	}

	/**
	 * Rewrites the file as a trial entry holding newAmount. On external storage that is not
	 * mounted, it changes neither the file nor the balance.
	 */
	public void createAdminFile(float newAmount) {
		// check if we need to create file
		if ( trialBalance == newAmount ) {
			return;
		}

		if (appPrefs.getIsWriteExternalStorage()) {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				trialBalance = newAmount;
				if (adminFile.exists()) {
					adminFile.delete();
				}
				try {
					adminFile.createNewFile();
					String config =
							String.format("%s|camera balance:%f;", uuid, trialBalance);
					String checkSum = EncryptUtil.getCheckSum(config);

					FileOutputStream fOut = new FileOutputStream(adminFile);
					// Appends the checksum right after the ';', then Base64-encodes the whole
					// string using the platform default charset. This is the layout that
					// isAdminFileValid expects.
					fOut.write(Base64.encode((config + checkSum).getBytes(), Base64.DEFAULT));
					fOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			trialBalance = newAmount;
			if (adminFile.exists()) {
				adminFile.delete();
			}
			try {
				adminFile.createNewFile();
				String config =
						String.format("%s|camera balance:%f;", uuid, trialBalance);
				String checkSum = EncryptUtil.getCheckSum(config);

				FileOutputStream fOut = new FileOutputStream(adminFile);
				fOut.write(Base64.encode((config + checkSum).getBytes(), Base64.DEFAULT));
				fOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Rewrites the file as a premium entry for userName. The checksum is built the same way as for
	 * trial entries, so isAdminFileValid accepts it.
	 */
	public void createAdminFile(String userName) {

		// Stored in memory before the storage check, so getLicensedUser returns the name even when
		// external storage is not mounted and no file is written.
		licensedUser = userName;
		if (appPrefs.getIsWriteExternalStorage()) {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				if (adminFile.exists()) {
					adminFile.delete();
				}
				try {
					adminFile.createNewFile();
					String config =
							String.format("%s|premium:%s;", uuid, licensedUser);
					String checkSum = EncryptUtil.getCheckSum(config);

					FileOutputStream fOut = new FileOutputStream(adminFile);
					fOut.write(Base64.encode((config + checkSum).getBytes(), Base64.DEFAULT));
					fOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			if (adminFile.exists()) {
				adminFile.delete();
			}
			try {
				adminFile.createNewFile();
				String config =
						String.format("%s|premium:%s;", uuid, licensedUser);
				String checkSum = EncryptUtil.getCheckSum(config);

				FileOutputStream fOut = new FileOutputStream(adminFile);
				fOut.write(Base64.encode((config + checkSum).getBytes(), Base64.DEFAULT));
				fOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the last value set by validation or by a file write. This is 24 after a failed
	 * validation.
	 */
	public float getTrialBalance() {
		return trialBalance;
	}

	public String getLicensedUser() { return licensedUser; }
}
