/*
 * Builds the settings screen once the activity exists. It loads three metronome settings from a
 * named preferences file into a seek bar and two switches, and every change to any of them writes
 * all three back. It also wires rows that open legal web pages and the review page, and a contact
 * row that builds a support email. That email carries the app version, device and OS details and
 * the user id, and attaches a dump of the system log shared through a file provider.
 */
package com.calrozo.rhythms.Screens.Menu;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.calrozo.analytics.Analytics;
import com.calrozo.rhythms.BuildConfig;
import com.calrozo.rhythms.R;
import com.calrozo.rhythms.Screens.RhythmsFragment;
import com.calrozo.rhythms.UserSettings;
import com.calrozo.rhythms.Utils.RateUsUtils;
import com.calrozo.utils.Files.FileSystemUtils;
import com.calrozo.utils.Other.MiscUtils;
import com.calrozo.utils.Other.ToastFactory;
import com.calrozo.utils.System.MyLog;
import com.tordevio.rhythmsuser.UserManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class SettingsFragment extends RhythmsFragment {

    SeekBar mVolume;
    SwitchCompat mSwitchLive;
    SwitchCompat mSwitchStep;

    View mContactUs;
    View mRateUs;

    View mTermsOfService;
    View mPrivacyPolicy;
    View mSubscriptionTerms;

    TextView mVersion;

    Toolbar mToolbar;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyLog.d("onCreateView");
        return inflater.inflate(R.layout.fragment_menu_settings, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MyLog.d("onActivityCreated");
        // Runs here rather than in onCreateView because initView reads widgets through getView,
        // which is only set after onCreateView returns.
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        MyLog.d("onResume");
    }

    @Override
    public void onPause() {
        MyLog.d("onPause");
        super.onPause();
    }

    private void initView() {

        mToolbar = getView().findViewById(R.id.settings_activity_toolbar);
        mToolbar.setNavigationIcon(null);
        mVolume = getView().findViewById(R.id.settings_seek_bar_volume);
        mSwitchLive = getView().findViewById(R.id.settings_metronome_switch_live_mode);
        mSwitchStep = getView().findViewById(R.id.settings_metronome_switch_step_mode);

        // Fires on every progress change, including the one made by setProgress below, so volume
        // is saved while the user drags, not just when the drag ends.
        mVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                applySoundSettings();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // These listeners are attached before the saved values are restored, so each restoring
        // setter that actually changes a widget also triggers a save of all three widgets; once
        // the last setter has run, the widgets hold the loaded values.
        mSwitchLive.setOnCheckedChangeListener((compoundButton, b) -> applySoundSettings());
        mSwitchStep.setOnCheckedChangeListener((compoundButton, b) -> applySoundSettings());

        // The file name and the three keys must match those in saveToSharedPreferences. On first
        // run the defaults apply: UserSettings.DEFAULT_VOLUME, live mode on and step mode off.
        SharedPreferences preferences = getRhythmsActivity().getSharedPreferences("SHARED_PREFERENCES_APP_SETTINGS", Context.MODE_PRIVATE);
        int volume = preferences.getInt("SETTINGS_METRONOME_VOLUME", UserSettings.DEFAULT_VOLUME);
        boolean liveModeEnabled = preferences.getBoolean("SETTINGS_LIVE_MODE_METRONOME_ENABLED", true);
        boolean stepModeEnabled = preferences.getBoolean("SETTINGS_STEP_MODE_METRONOME_ENABLED", false);

        mSwitchStep.setChecked(stepModeEnabled);
        mSwitchLive.setChecked(liveModeEnabled);
        mVolume.setProgress(volume);


        mContactUs = getView().findViewById(R.id.settings_contact_us);
        mContactUs.setOnClickListener(view -> contactUs());

        mRateUs = getView().findViewById(R.id.settings_write_review);
        mRateUs.setOnClickListener(view -> RateUsUtils.showRateUsPage(getActivity()));

        mTermsOfService = getView().findViewById(R.id.settings_terms_of_service);
        mTermsOfService.setOnClickListener(view -> MiscUtils.navigateToWebPage(
                this.getRhythmsActivity(),
                "https://www.legal-pages.example/legal/terms-of-service"
        ));

        mPrivacyPolicy = getView().findViewById(R.id.settings_privacy_policy);
        mPrivacyPolicy.setOnClickListener(view -> MiscUtils.navigateToWebPage(
                this.getRhythmsActivity(),
                "https://www.legal-pages.example/legal/privacy-policy"
        ));

        mSubscriptionTerms = getView().findViewById(R.id.settings_subscriptions_terms);
        mSubscriptionTerms.setOnClickListener(view -> MiscUtils.navigateToWebPage(
                this.getRhythmsActivity(),
                "https://www.legal-pages.example/legal/subscriptions-terms"
        ));

        mVersion = getView().findViewById(R.id.settings_version);
        // Shows a fixed version label with the build time from BuildConfig on a second line.
        String versionText = "Version 1.0.7/19\n" + BuildConfig.buildTime;
        mVersion.setText(versionText);

        Analytics.trackOpenScreen(getRhythmsActivity(), "kLDPSettingsScreenName");
    }

    /**
     * Writes all three widgets every time, whichever one changed. apply updates the in-memory
     * preferences at once and writes to disk in the background, so calling it on every seek bar
     * step does not block the UI thread.
     */
    private void saveToSharedPreferences() {
        SharedPreferences.Editor editor = getRhythmsActivity().getSharedPreferences("SHARED_PREFERENCES_APP_SETTINGS", Context.MODE_PRIVATE).edit();
        editor.putBoolean("SETTINGS_LIVE_MODE_METRONOME_ENABLED", mSwitchLive.isChecked());
        editor.putBoolean("SETTINGS_STEP_MODE_METRONOME_ENABLED", mSwitchStep.isChecked());
        editor.putInt("SETTINGS_METRONOME_VOLUME", mVolume.getProgress());
        editor.apply();
    }

    private void applySoundSettings() {
        saveToSharedPreferences();
    }

    private void contactUs() {
        // The message/rfc822 type limits the chooser to apps that accept mail messages.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"help@support.example"});

        String subject = getResources().getString(R.string.contact_us_subject);

        String text = getResources().getString(R.string.contact_us_text);
        text += getResources().getString(R.string.contact_us_version);
        text += "1.0.7 ";
        text += getResources().getString(R.string.contact_us_android) + "\n";
        text += getResources().getString(R.string.contact_us_device) + " ";
        // The body ends with device and OS lines, for example an OS line with the release string
        // followed by the SDK level in brackets, such as "(33)".
        text += Build.DEVICE + " " + Build.MODEL + " " + Build.PRODUCT + "\n";
        text += getResources().getString(R.string.contact_us_os) + " ";
        text += Build.VERSION.RELEASE + " " + "(" + String.valueOf(Build.VERSION.SDK_INT) + ")\n";

        this.getRhythmsActivity().getSharedPreferences("RHYTHMS_GENERIC_SHARED_PREFERENCES_NAME", Context.MODE_PRIVATE);

        String userId = UserManager.getCurrentUser().getId();

        // With an empty user id, the body gets the not-defined string instead of an id line.
        if (userId.equals("")) {
            text += getResources().getString(R.string.contact_us_app_info_not_defined);
        } else {
            text += getResources().getString(R.string.contact_us_app_info) + " " + userId;
        }

        // The log is attached only if it was read and written to the logs folder in external
        // cache; otherwise the email is still sent, just without the attachment.
        String logcat = getLogcat();
        if (logcat != null) {
            File path = new File(this.getRhythmsActivity().getExternalCacheDir(), "logs");
            if (!path.exists()) {
                path.mkdirs();
                path.mkdir();
            }
            String logFileName = path.getAbsolutePath() + "/" + "log" + ".txt";
            if (FileSystemUtils.writeStringAsFile(logFileName, logcat)) {
                Uri uri = MiscUtils.getFileProviderFileUriForSharingDefault(
                        this.getRhythmsActivity(),
                        new File(logFileName)
                );

                // The read-permission flag lets the receiving mail app open the file provider URI,
                // which it could not read otherwise.
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            }
        }

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, text);

        // With no app able to take the intent, the error is logged and tracked and a long toast is
        // shown, so the tap fails quietly instead of crashing.
        try {
            MyLog.d("Starting send email activity");
            startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.contact_us_send_email)));
        } catch (ActivityNotFoundException e) {
            MyLog.e("Exception: " + e.getMessage());
            Analytics.trackInternalEvent("Contact us: failed to send mail", e.getMessage());
            ToastFactory.makeText(this.getRhythmsActivity(), getResources().getString(R.string.contact_us_no_email_clients_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs "logcat -d", which dumps the current log buffer and exits, so the read loop ends at end
     * of stream. Lines are joined with newline characters, and null is returned when an
     * IOException stops the read.
     */
    private String getLogcat() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            StringBuilder log=new StringBuilder();
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line);
                log.append("\n");
            }
            return log.toString();
        } catch (IOException e) {
            MyLog.e("Can't read logcat: " + e.toString());
        } finally {
            // Also closes the process's streams, which the reader is built on.
            if (process != null) {
                process.destroy();
            }
        }

        return null;
    }
}
