/*
 * Builds the app's settings screen from an XML preference resource and adds two behaviours to it.
 * Choosing an event-notification option plays a sample vibration or sound and stores a matching
 * type code in AppPrefs. Tapping the share-view item opens a dialog that edits a colon-separated
 * list of accounts kept in private SharedPreferences. The dialog's rows, add button and remove-all
 * button all change one shared in-memory set. The set is written back only when the dialog is
 * dismissed, and onDestroy dismisses any open dialog so edits still reach storage.
 */
package com.mivelor.preference;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.mivelor.cam.AppPrefs;
import com.mivelor.cam.LogManager;
import com.mivelor.cam.MyApplication;
import com.mivelor.cam.R;

import java.util.HashSet;

@SuppressLint("NewApi")
public class ViewerPreference extends PreferenceActivity {
    /**
     * Type codes handed to AppPrefs.setNotificationType; the change listener picks one by
     * comparing the chosen list value with string resources.
     */
    public static final int NONE = 0;
    public static final int VIBE = 1;
    public static final int BEEP = 2;
    private AppPrefs appPrefs;
    /**
     * Holds the most recently opened share dialog so onDestroy can dismiss it and trigger its
     * save.
     */
    private Dialog shareDialog;

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Both branches report the item as handled; only the action-bar home arrow acts, by
        // closing this screen.
        switch(item.getItemId()) {
            case android.R.id.home: {
                finish();
                break;
            }
            default:
                return true;
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies when the window's views are first
        // created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            setTheme(R.style.AppThemeHolo);
        }
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(getString(R.string.menu_settings));
        actionBar.setDisplayHomeAsUpEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back_icon);
        }

        // The translucent flag is cleared and system-bar drawing enabled first, because
        // setStatusBarColor has no effect otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));

        }
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.signinpreference);
        // appPrefs must be assigned here, before any preference listener can run, since the
        // notification listener writes through it.
        appPrefs = ((MyApplication)getApplication()).appComponents.appPrefs;

        Preference viewShare = findPreference(getString(R.string.key_shareview));
        viewShare.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                createShareViewDialog();
                return true;
            }

        });

        final ListPreference notificationSettings = (ListPreference)findPreference(getString(R.string.key_event_notification));
        notificationSettings.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // The summary shows the newly chosen text, and returning true below lets the
                // ListPreference persist that value.
                notificationSettings.setSummary((String)o);
                if(o.equals(getString(R.string.notification_vibration))){ // vibration
                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    // The vibration starts at once, runs 100 ms, pauses 200 ms, then runs 300 ms;
                    // a repeat index of -1 plays it once.
                    long[] pattern = {0, 100, 200, 300};
                    v.vibrate(pattern, -1);
                    appPrefs.setNotificationType(VIBE);
                }
                else if(o.equals(getString(R.string.notification_beep))) {
                    Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), defaultRingtoneUri);
                    // getRingtone can return null when no default notification sound is available,
                    // so the sample plays only when one exists.
                    if(r != null) {
                        r.play();
                    }
                    appPrefs.setNotificationType(BEEP);
                }
                else {
                    // Any value other than the vibration or beep strings maps to NONE.
                    appPrefs.setNotificationType(NONE);
                }
                return true;
            }
        });
        // The initial summary comes from AppPrefs rather than from the ListPreference's own stored
        // value.
        notificationSettings.setSummary(appPrefs.getEventNotification());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // A share dialog still open (rotation, recreation) is closed, so its list is saved.
        if (shareDialog != null) shareDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Each call builds a new dialog whose listeners share the local set, table and editor below;
     * nothing is saved until dismissal.
     */
    private void createShareViewDialog() {
        final Dialog dialog = new Dialog(this);
        shareDialog = dialog;
        dialog.setTitle(getString(R.string.pref_share_live_view));
        dialog.setContentView(R.layout.dialog_share_view);

        // editable updated preferences
        final SharedPreferences prefs = getSharedPreferences(getString(R.string.key_prefs),Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        final String[] sharedAccounts = prefs.getString(getString(R.string.key_shareview), "").split(":");

        // A set drops repeated accounts, but its iteration order need not match the stored order,
        // so rows may be listed differently each time.
        final HashSet<String> list = new HashSet<>();
        LogManager.d("Preference", "share to "+sharedAccounts.length+" google accounts");
        for (int i=0; i < sharedAccounts.length; i++){
            if(sharedAccounts[i].length() > 0) {
                LogManager.d("Preference", sharedAccounts[i]);
                list.add(sharedAccounts[i]);
            }
        }
        final TableLayout sharelist = dialog.findViewById(R.id.sharetolist);
        // Each row gives the text weight 3 and the checkbox weight 1, so they take roughly three
        // quarters and one quarter of the width.
        for(final String str: list){
            final TableRow tr = new TableRow(this);
            TableRow.LayoutParams rowlayout = new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
            tr.setLayoutParams(rowlayout);
            final TextView textView = new TextView(this);
            textView.setText(str);
            textView.setTextSize(14);
            final TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 3f);
            textView.setLayoutParams(tableRowParams);
            tr.addView(textView);
            final CheckBox delbox = new CheckBox(this);
            delbox.setText(getString(R.string.menu_delete));
            delbox.setTextSize(14);
            delbox.setLayoutParams(new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,	TableRow.LayoutParams.WRAP_CONTENT, 1f));
            // Checking the box removes the account from the set and its row at once; there is no
            // way to undo a removal within the row.
            delbox.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    list.remove(str);
                    sharelist.removeView(tr);
                }
            });
            tr.addView(delbox);
            sharelist.addView(tr,new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
        }
        final EditText txt = dialog.findViewById(R.id.txtshareto);
        View addbtn = dialog.findViewById(R.id.addtoshare);
        addbtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Input is lowercased so that differently cased forms of one account collapse into
                // a single entry; trimming happens only when saving.
                final String account = txt.getText().toString().toLowerCase();
                if(account.isEmpty())
                    return;
                LogManager.d("Preference",account);
                // add returns false for an account already in the set, so a duplicate creates no
                // second row.
                if(list.add(account)){
                    final TableRow tr = new TableRow(ViewerPreference.this);
                    TableRow.LayoutParams rowlayout = new TableRow.LayoutParams(
                            TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                    tr.setLayoutParams(rowlayout);
                    tr.setPadding(10, 10, 10, 10);
                    final TextView textView = new TextView(ViewerPreference.this);
                    textView.setText(account);
                    textView.setTextSize(14);
                    final TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams(
                            TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 3f);
                    textView.setLayoutParams(tableRowParams);
                    tr.addView(textView);
                    final CheckBox delbox = new CheckBox(ViewerPreference.this);
                    delbox.setText(getString(R.string.menu_delete));
                    delbox.setTextSize(14);
                    delbox.setLayoutParams(new TableRow.LayoutParams(
                            TableRow.LayoutParams.MATCH_PARENT,	TableRow.LayoutParams.WRAP_CONTENT, 1f));
                    delbox.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            // The listener captures this row's account, so removing it leaves
                            // other entries untouched.
                            list.remove(account);
                            sharelist.removeView(tr);
                        }
                    });
                    tr.addView(delbox);
                    sharelist.addView(tr,new TableLayout.LayoutParams(
                            TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
                }
            }
        });
        View rmallbtn = dialog.findViewById(R.id.removeall);
        rmallbtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The set and the table are cleared together so the saved list matches what was
                // shown.
                list.clear();
                sharelist.removeAllViews();
            }
        });

        // Dismissal is the only place the list is saved, whether the user closes the dialog or
        // onDestroy closes it.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface arg0) {
                // Entries are joined with a trailing colon, e.g. {a, b} becomes "a:b:", matching
                // the format the split above reads.
                final StringBuilder sb= new StringBuilder();
                for(String str: list) {
                    sb.append(str.trim());
                    sb.append(":");
                }
                // Storage is written, and the toast shown, only when the joined text differs from
                // the stored string.
                if(sb.toString().compareTo(prefs.getString(getString(R.string.key_shareview),"")) != 0 ) {
                    editor.putString(getString(R.string.key_shareview), sb.toString());
                    // apply writes the change asynchronously, so this dismissal does not wait for
                    // disk.
                    editor.apply();
                    Toast.makeText(getApplicationContext(), R.string.pref_share_live_view_restart_toast, Toast.LENGTH_LONG).show();
                }
            }
        });
        dialog.show();
    }
}
