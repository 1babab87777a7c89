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

import com.ws.up.res.IdRes;
import com.ws.up.res.LayoutIds;
import com.ws.up.res.MipmapIds;
import com.ws.up.res.StringIds;
import com.ws.up.config.SysConfig;
import com.ws.up.frame.CoreData;
import com.ws.up.ui.config.UIConfig;
import com.ws.up.ui.frags.BaseFragment;
import com.ws.up.ui.view.SimpleSwitch;

/**
 * Settings screen: info entries, seven toggle rows and LE test controls, all looked up inside the
 * x_light_sett block.
 */
public class SettingsFragment extends BaseFragment {
    static final String TAG = SettingsFragment.class.getSimpleName();

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstState) {
        // Inflated with no parent, so layout params on the XML root are not applied.
        final View view = inflater.inflate(LayoutIds.frag_settings, null);

        /** Logo
         */
        final View xl = view.findViewById(IdRes.x_light_sett);

        xl.setVisibility(View.VISIBLE);

        xl.setVisibility(View.VISIBLE);

        ImageView logoImg = ((ImageView) xl.findViewById(IdRes.header_logo));

        logoImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logoImg.setImageResource(MipmapIds.ic_launcher);


        final View onlineStorEntry = xl.findViewById(IdRes.online_store_entry_board);
        final View weSmartWebEntry = xl.findViewById(IdRes.we_smart_web_entry);
        final View userGuide = xl.findViewById(IdRes.user_guide);
        final View checkUpdate = xl.findViewById(IdRes.check_update);
        final View faqBoard = xl.findViewById(IdRes.faq_board);
        final View shareBoard = xl.findViewById(IdRes.share_app_board);

        final TextView feedbackBoard = (TextView) xl.findViewById(IdRes.feedback);
        final TextView copyright = (TextView) xl.findViewById(IdRes.copyright_text);

        if (UIConfig.updateFlag == 1) {
            logoImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logoImg.setImageResource(MipmapIds.ic_launcher);
            onlineStorEntry.setVisibility(View.GONE);
            weSmartWebEntry.setVisibility(View.GONE);

            feedbackBoard.setText(UIConfig.shareContent);
            copyright.setText(UIConfig.shareContent);
        }

        // Hidden whatever updateFlag is.
        onlineStorEntry.setVisibility(View.GONE);

        // One listener serves all six entries and tells them apart by view id.
        final SettingsClickListener vc = new SettingsClickListener(this);

        onlineStorEntry.setOnClickListener(vc);
        weSmartWebEntry.setOnClickListener(vc);
        userGuide.setOnClickListener(vc);
        checkUpdate.setOnClickListener(vc);
        faqBoard.setOnClickListener(vc);
        shareBoard.setOnClickListener(vc);

        final TextView verTxt = (TextView) xl.findViewById(IdRes.version_txt);

        verTxt.setText(getString(StringIds.settings_version) + " " + SysConfig.updateInfo.getVersion());

        /** Switches
         */
        final View showWidget = xl.findViewById(IdRes.should_show_widget);
        final View keepOnlineBg = xl.findViewById(IdRes.should_keep_online_bg);
        final View enableSmsCheck = xl.findViewById(IdRes.should_enable_sms_check);
        final View enableCallCheck = xl.findViewById(IdRes.should_enable_call_check);
        final View enableAutoDisableBleWhenUnstable = xl.findViewById(IdRes.should_enable_auto_disable_ble_when_unstable);
        final View enableGrandLight = xl.findViewById(IdRes.should_gradian_lighting);
        final View doNotDisturb = xl.findViewById(IdRes.should_do_not_disturb);

        final SimpleSwitch s1 = (SimpleSwitch) showWidget.findViewById(IdRes.on_off);
        final SimpleSwitch s2 = (SimpleSwitch) keepOnlineBg.findViewById(IdRes.on_off);
        final SimpleSwitch s3 = (SimpleSwitch) enableSmsCheck.findViewById(IdRes.on_off);
        final SimpleSwitch s4 = (SimpleSwitch) enableCallCheck.findViewById(IdRes.on_off);
        final SimpleSwitch s5 = (SimpleSwitch) enableAutoDisableBleWhenUnstable.findViewById(IdRes.on_off);
        final SimpleSwitch s6 = (SimpleSwitch) enableGrandLight.findViewById(IdRes.on_off);
        final SimpleSwitch s7 = (SimpleSwitch) doNotDisturb.findViewById(IdRes.on_off);

        // Each switch carries its row as its tag. SwitchChangeListener reads the tag's id to pick
        // the setting, so every switch needs this tag.
        s1.setTag(showWidget);
        s2.setTag(keepOnlineBg);
        s3.setTag(enableSmsCheck);
        s4.setTag(enableCallCheck);
        s5.setTag(enableAutoDisableBleWhenUnstable);
        s6.setTag(enableGrandLight);
        s7.setTag(doNotDisturb);

        // Runs later on the UI thread. It sets only statuses 1 and 3, which SwitchChangeListener
        // ignores, so no setting is rewritten by it.
        view.post(SwitchStatesRunnable.create(s1, s2, s3, s4, s5, s6, s7));

        // The listener's parameters are ordered (s2, s3, s4, s1). The keep-online switch passed
        // first lands in its s2 field, which it updates when other switches turn on.
        final SwitchChangeListener scl = new SwitchChangeListener(this, s2, s4, s5, s1);

        s1.statusListeners.add(scl);
        s2.statusListeners.add(scl);
        s3.statusListeners.add(scl);
        s4.statusListeners.add(scl);
        s5.statusListeners.add(scl);
        s6.statusListeners.add(scl);
        s7.statusListeners.add(scl);

        /** Test buttons
         */
        final View setSpecLedColor = xl.findViewById(IdRes.set_spec);
        final View setLastLedColor = xl.findViewById(IdRes.set_last);
        final View readSpecLastLedColor = xl.findViewById(IdRes.read_spec_last);
        final EditText leSendText = (EditText) xl.findViewById(IdRes.le_send_text);
        final Button sendLeMsg = (Button) xl.findViewById(IdRes.send_le_msg);

        // Shared by the four test controls; the text field is read when a send runs.
        final LeTestClickListener leTestClickListener = new LeTestClickListener(this, leSendText);

        setSpecLedColor.setOnClickListener(leTestClickListener);
        setLastLedColor.setOnClickListener(leTestClickListener);
        readSpecLastLedColor.setOnClickListener(leTestClickListener);
        sendLeMsg.setOnClickListener(leTestClickListener);

        return (view);
    }

    // Status 1 shows a switch as on, 3 as off
    static void applySwitchStates(SimpleSwitch s1, SimpleSwitch s2, SimpleSwitch s3, SimpleSwitch s4, SimpleSwitch s5, SimpleSwitch s6, SimpleSwitch s7) {
        // s2 shows on when disconnect-in-background is off. s7 shows on when vibrateOnAlert is
        // set.
        s1.setStatus(CoreData.getInstance().uiConfig.enableDesktopWidget ? 1 : 3);
        s2.setStatus(!SysConfig.enableDisconnectWhenBackground ? 1 : 3);
        s3.setStatus(CoreData.getInstance().uiConfig.enableSmsDetect ? 1 : 3);
        s4.setStatus(CoreData.getInstance().uiConfig.enableCallDetect ? 1 : 3);
        s5.setStatus(SysConfig.enableAutoClearReconnLe ? 1 : 3);
        s6.setStatus(SysConfig.keepScreenOn ? 1 : 3);
        s7.setStatus(!SysConfig.vibrateOnAlert ? 3 : 1);
    }
}
