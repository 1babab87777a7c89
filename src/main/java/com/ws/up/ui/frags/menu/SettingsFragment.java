/*
 * Builds the settings screen and connects it to the listeners in this package. onCreateView fills
 * the header section, wires six entry boards to one SettingsClickListener and shows the version
 * from SysConfig. For seven on/off rows it tags each switch with its row view, applies the stored
 * states through a posted SwitchStatesRunnable and attaches one shared SwitchChangeListener. Four
 * test controls share one LeTestClickListener, which also reads the send text field.
 */
package com.ws.up.ui.frags.menu;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ws.up.R;
import com.ws.up.config.SysConfig;
import com.ws.up.frame.CoreData;
import com.ws.up.ui.config.UIConfig;
import com.ws.up.ui.frags.BaseFragment;
import com.ws.up.ui.view.SimpleSwitch;

public class SettingsFragment extends BaseFragment {
    /**
     * Log tag also used by the settings listeners in this package.
     */
    static final String TAG = SettingsFragment.class.getSimpleName();

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstState) {
        // Inflated without a parent, hence the InflateParams suppression; the fragment system
        // attaches the returned view.
        final View view = inflater.inflate(R.layout.frag_settings, null);

        /** Logo
         */
        final View xl = view.findViewById(R.id.x_light_sett);

        xl.setVisibility(View.VISIBLE);

        xl.setVisibility(View.VISIBLE);

        ImageView logoImg = ((ImageView) xl.findViewById(R.id.header_logo));

        logoImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logoImg.setImageResource(R.mipmap.ic_launcher);


        final View onlineStorEntry = xl.findViewById(R.id.online_store_entry_board);
        final View weSmartWebEntry = xl.findViewById(R.id.we_smart_web_entry);
        final View userGuide = xl.findViewById(R.id.user_guide);
        final View checkUpdate = xl.findViewById(R.id.check_update);
        final View faqBoard = xl.findViewById(R.id.faq_board);
        final View shareBoard = xl.findViewById(R.id.share_app_board);

        final TextView feedbackBoard = (TextView) xl.findViewById(R.id.feedback);
        final TextView copyright = (TextView) xl.findViewById(R.id.copyright_text);

        if (UIConfig.updateFlag == 1) {
            logoImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logoImg.setImageResource(R.mipmap.ic_launcher);
            onlineStorEntry.setVisibility(View.GONE);
            weSmartWebEntry.setVisibility(View.GONE);

            feedbackBoard.setText(UIConfig.shareContent);
            copyright.setText(UIConfig.shareContent);
        }

        // The store entry ends hidden whatever updateFlag is, though it still receives the click
        // listener below.
        onlineStorEntry.setVisibility(View.GONE);

        // One listener serves all six boards and tells them apart by view id.
        final SettingsClickListener vc = new SettingsClickListener(this);

        onlineStorEntry.setOnClickListener(vc);
        weSmartWebEntry.setOnClickListener(vc);
        userGuide.setOnClickListener(vc);
        checkUpdate.setOnClickListener(vc);
        faqBoard.setOnClickListener(vc);
        shareBoard.setOnClickListener(vc);

        final TextView verTxt = (TextView) xl.findViewById(R.id.version_txt);

        // The text is the localized label, a space and SysConfig.updateInfo's version string.
        verTxt.setText(getString(R.string.settings_version) + " " + SysConfig.updateInfo.getVersionString());

        /** Switches
         */
        final View showWidget = xl.findViewById(R.id.should_show_widget);
        final View keepOnlineBg = xl.findViewById(R.id.should_keep_online_bg);
        final View enableSmsCheck = xl.findViewById(R.id.should_enable_sms_check);
        final View enableCallCheck = xl.findViewById(R.id.should_enable_call_check);
        final View enableAutoDisableBleWhenUnstable = xl.findViewById(R.id.should_enable_auto_disable_ble_when_unstable);
        final View enableGrandLight = xl.findViewById(R.id.should_gradian_lighting);
        final View doNotDisturb = xl.findViewById(R.id.should_do_not_disturb);

        final SimpleSwitch s1 = (SimpleSwitch) showWidget.findViewById(R.id.on_off);
        final SimpleSwitch s2 = (SimpleSwitch) keepOnlineBg.findViewById(R.id.on_off);
        final SimpleSwitch s3 = (SimpleSwitch) enableSmsCheck.findViewById(R.id.on_off);
        final SimpleSwitch s4 = (SimpleSwitch) enableCallCheck.findViewById(R.id.on_off);
        final SimpleSwitch s5 = (SimpleSwitch) enableAutoDisableBleWhenUnstable.findViewById(R.id.on_off);
        final SimpleSwitch s6 = (SimpleSwitch) enableGrandLight.findViewById(R.id.on_off);
        final SimpleSwitch s7 = (SimpleSwitch) doNotDisturb.findViewById(R.id.on_off);

        // Each switch carries its row view as tag. SwitchChangeListener reads the row's id from
        // that tag to learn which setting changed, so every registered switch needs a View tag.
        s1.setTag(showWidget);
        s2.setTag(keepOnlineBg);
        s3.setTag(enableSmsCheck);
        s4.setTag(enableCallCheck);
        s5.setTag(enableAutoDisableBleWhenUnstable);
        s6.setTag(enableGrandLight);
        s7.setTag(doNotDisturb);

        // Stored states are applied through the view's message queue rather than immediately; the
        // runnable only calls applySwitchStates.
        view.post(SwitchStatesRunnable.create(s1, s2, s3, s4, s5, s6, s7));

        // Arguments follow the constructor's order s2, s3, s4, s1. s2, the keep-online switch, is
        // the one the listener redraws when another row forces background disconnect off.
        final SwitchChangeListener scl = new SwitchChangeListener(this, s2, s3, s4, s1);

        // All seven switches share this listener, which handles every row id in a single method.
        s1.statusListeners.add(scl);
        s2.statusListeners.add(scl);
        s3.statusListeners.add(scl);
        s4.statusListeners.add(scl);
        s5.statusListeners.add(scl);
        s6.statusListeners.add(scl);
        s7.statusListeners.add(scl);

        /** Test buttons
         */
        final View setSpecLedColor = xl.findViewById(R.id.set_spec);
        final View setLastLedColor = xl.findViewById(R.id.set_last);
        final View readSpecLastLedColor = xl.findViewById(R.id.read_spec_last);
        final EditText leSendText = (EditText) xl.findViewById(R.id.le_send_text);
        final Button sendLeMsg = (Button) xl.findViewById(R.id.send_le_msg);

        // The text field is handed over so LeSendTask can read the message when it runs.
        final LeTestClickListener leTestClickListener = new LeTestClickListener(this, leSendText);

        // read_spec_last is wired like the others, so its clicks still animate and post a task.
        setSpecLedColor.setOnClickListener(leTestClickListener);
        setLastLedColor.setOnClickListener(leTestClickListener);
        readSpecLastLedColor.setOnClickListener(leTestClickListener);
        sendLeMsg.setOnClickListener(leTestClickListener);

        return (view);
    }

    // Status 1 shows a switch as on, 3 as off
    static void applySwitchStates(SimpleSwitch s1, SimpleSwitch s2, SimpleSwitch s3, SimpleSwitch s4, SimpleSwitch s5, SimpleSwitch s6, SimpleSwitch s7) {
        s1.setStatus(CoreData.getInstance().uiConfig.enableDesktopWidget ? 1 : 3);
        // s2 shows the inverse of enableDisconnectWhenBackground: with that flag false, the switch
        // is on.
        s2.setStatus(!SysConfig.enableDisconnectWhenBackground ? 1 : 3);
        s3.setStatus(CoreData.getInstance().uiConfig.enableSmsDetect ? 1 : 3);
        s4.setStatus(CoreData.getInstance().uiConfig.enableCallDetect ? 1 : 3);
        s5.setStatus(SysConfig.enableAutoClearReconnLe ? 1 : 3);
        s6.setStatus(SysConfig.keepScreenOn ? 1 : 3);
        // Though written as a negation, this shows on when vibrateOnAlert is true and off when it
        // is false.
        s7.setStatus(!SysConfig.vibrateOnAlert ? 3 : 1);
    }
}
