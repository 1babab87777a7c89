/*
 * Lets the user send Wi-Fi credentials through ElianNative's smart-connection calls. The SSID
 * field is prefilled from the current Wi-Fi connection. Start begins a transmission with the typed
 * SSID and password and disables itself, and Stop ends it and re-enables Start. The ElianNative
 * object and the connecting flag are static, so every instance of the fragment shares them.
 */
package com.ws.up.ui.breathe;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.mediatek.elian.ElianNative;
import com.ws.up.R;
import com.ws.up.ui.frags.BaseFragment;

public class SmartConnectFragment extends BaseFragment {

    private static ElianNative smartConnection = new ElianNative();
    private EditText ssidInput;
    private EditText passwordInput;
    private static boolean connecting = false;
    private Button startButton;
    private Button stopButton;
    private ImageView backButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frag_smart_connect, container, false);

        ssidInput = (EditText) view.findViewById(R.id.edtSsid);
        passwordInput = (EditText) view.findViewById(R.id.edtPassword);

        backButton = (ImageView) view.findViewById(R.id.ivBack);

        backButton.setOnClickListener(this::exitActivity);

        WifiManager wm = (WifiManager)getActivity().getSystemService(Context.WIFI_SERVICE);
        if (wm != null)
        {
            WifiInfo wi = wm.getConnectionInfo();
            // getSSID wraps a name that decodes as UTF-8 in double quotes, so "\"Home\"" becomes
            // Home before it fills the field.
            String s = wi.getSSID();
            if (s.startsWith("\"") && s.endsWith("\""))
                s = s.substring(1, s.length() - 1);

            ssidInput.setText(s);
        }

        startButton = (Button) view.findViewById(R.id.btnStart);
        stopButton = (Button) view.findViewById(R.id.btnStop);

        startButton.setOnClickListener(this::startConnecting);
        stopButton.setOnClickListener(this::stopConnecting);

        return view;
    }

    /**
     * Acts only while a start is recorded, so a tap before Start, or a second tap, does nothing.
     */
    private void stopConnecting(View view) {
        if (connecting)
        {
            smartConnection.StopSmartConnection();
            connecting = false;

            startButton.setEnabled(true);
            startButton.setClickable(true);
            startButton.setText(R.string.send);
        }
    }
    /**
     * Start stays disabled until stopConnecting runs.
     */
    private void startConnecting(View view) {
        String ssid = ssidInput.getText().toString();
        String password = passwordInput.getText().toString();

        smartConnection.InitSmartConnection(null, 0, 1);
        smartConnection.StartSmartConnection(ssid, password, "", (byte) 9);
        connecting = true;

        startButton.setText(R.string.sending);
        startButton.setEnabled(false);
        startButton.setClickable(false);
    }

    // Exit the current activity.
    private void exitActivity(View view) {
        getActivity().finish();
    }

}
