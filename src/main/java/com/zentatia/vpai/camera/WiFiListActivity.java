/*
 * Every request goes through RemoteCameraConnectManager with a callback made by answer(). That
 * callback posts the camera's text reply to the main thread, parses it as JSON and passes it to an
 * Answer, unless the screen is finishing. refresh() fills mNetworks, the current-network row and
 * the internet switch from the reply's "list", "current" and "internet" keys. Tapping a row swaps
 * the list for the connect form and stores the chosen network in mJoining, which join() reads
 * later. A join that succeeds returns to the list and refreshes it.
 */
package com.zentatia.vpai.camera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zcw.togglebutton.ToggleButton;
import com.zentatia.vpai.R;
import com.zentatia.vpai.VpaiWebSocketClient;
import com.zentatia.vpai.app.BaseActivity;
import com.zentatia.vpai.update.DeviceInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera's internet link: the networks the camera sees, joining one with its password,
 * forgetting one, and turning the camera's internet on and off. On cameras that support it the
 * camera scans often while this screen is open, and seldom after.
 */
public class WiFiListActivity extends BaseActivity {
    /**
     * Seconds between the camera's scans while this screen is in front; the next constant is used
     * once it leaves.
     */
    private static final int SCAN_INTERVAL_OPEN = 5;
    private static final int SCAN_INTERVAL_CLOSED = 60;
    private static final int MENU_REFRESH = 1;

    /**
     * answer() uses this handler to move replies from the socket client's callback thread onto the
     * UI thread before any view is touched.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Backs the adapter, which adds one row after these entries. It is replaced whole on each
     * successful refresh and is only changed on the main thread.
     */
    private final List<Network> mNetworks = new ArrayList<>();
    private NetworkAdapter mAdapter;
    private View mMainView, mLoadingView, mConnectView, mCurrentView, mUnknownSsidView;
    private TextView mCurrentSsid, mSsidText, mSecurityText;
    private ImageView mCurrentSignal, mCurrentLock;
    private EditText mSsidEdit, mPasswdEdit;
    private ToggleButton mInternetSwitch;
    /**
     * The network the connect form is for. showConnectView sets it and join() reads it; null means
     * the user types the name.
     */
    private Network mJoining;

    static final class Network {
        String ssid;
        int signal;
        String security;

        static Network from(JSONObject json) {
            Network n = new Network();
            // Missing keys give an empty ssid, signal 0 and security "none", so an entry without
            // "security" counts as open.
            n.ssid = json.optString("ssid", "");
            n.signal = json.optInt("signal", 0);
            n.security = json.optString("security", "none");
            return n;
        }

        /**
         * Any value other than "none" counts as locked, including ones securityName does not know.
         */
        boolean locked() {
            return !"none".equals(security);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_list);
        if (getActionBar() != null) {
            getActionBar().setTitle(R.string.select_wifi);
        }
        mMainView = findViewById(R.id.wifi_main_view);
        mLoadingView = findViewById(R.id.loading_view);
        mConnectView = findViewById(R.id.connect_wifi_view);
        mCurrentView = findViewById(R.id.cur_wifi_view);
        mCurrentSsid = (TextView) findViewById(R.id.cur_wifi_ssid);
        mCurrentSignal = (ImageView) findViewById(R.id.cur_wifi_signal);
        mCurrentLock = (ImageView) findViewById(R.id.cur_wifi_lock);
        mSsidText = (TextView) findViewById(R.id.wifi_ssid_txtview);
        mUnknownSsidView = findViewById(R.id.wifi_unknown_ssid_view);
        mSsidEdit = (EditText) findViewById(R.id.wifi_ssid_edittext);
        mSecurityText = (TextView) findViewById(R.id.wifi_security_txtview);
        mPasswdEdit = (EditText) findViewById(R.id.wifi_passwd_edittext);
        mInternetSwitch = (ToggleButton) findViewById(R.id.swith_wifi);

        ListView list = (ListView) findViewById(R.id.wifilist);
        mAdapter = new NetworkAdapter();
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position equal to mNetworks.size() is the adapter's extra last row, which
                // opens the form for a network whose name the user types.
                showConnectView(position < mNetworks.size() ? mNetworks.get(position) : null);
            }
        });
        mCurrentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the current network offers to forget it, using the name shown on the
                // row.
                confirmForget(mCurrentSsid.getText().toString());
            }
        });
        mInternetSwitch.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(final boolean on) {
                RemoteCameraConnectManager.instance().enableInternet(on, answer(new Answer() {
                    @Override
                    public void on(JSONObject json) {
                        // Only ret 0 counts as success; a reply without "ret" reads as -1 and
                        // counts as failure.
                        boolean ok = json.optInt("ret", -1) == 0;
                        toast(ok ? (on ? R.string.ok_camera_connect_internet : R.string.enable_internet)
                                : R.string.err_enable_internet);
                        if (!ok) {
                            // On failure the switch is put back to the state it had before the
                            // tap, so it matches the camera again.
                            if (on) mInternetSwitch.setToggleOff(); else mInternetSwitch.setToggleOn();
                        }
                    }
                }));
            }
        });
        findViewById(R.id.btn_connect_wifi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                join();
            }
        });
        findViewById(R.id.btn_cancel_wifi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showList();
            }
        });
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera scans every 5 seconds while the screen is visible and every 60 seconds once
        // onPause runs.
        setScanInterval(SCAN_INTERVAL_OPEN);
    }

    @Override
    protected void onPause() {
        super.onPause();
        setScanInterval(SCAN_INTERVAL_CLOSED);
    }

    private void setScanInterval(int seconds) {
        DeviceInfo info = RemoteCameraConnectManager.instance().getRecDeviceInfo();
        // The command goes out only when the device info is known and its version supports it;
        // otherwise nothing is sent. The reply is ignored.
        if (info != null && info.version >= DeviceInfo.SUPPORT_SCAN_INTERVAL_CMD_VERSION) {
            RemoteCameraConnectManager.instance().setWifiScanInterval(seconds, null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_REFRESH, 0, R.string.refresh_wifi_list).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_REFRESH) {
            refresh();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes the connect form first and leaves the screen only from the list.
        if (mConnectView.getVisibility() == View.VISIBLE) {
            showList();
        } else {
            super.onBackPressed();
        }
    }

    private void refresh() {
        // The loading view stays up until a reply is handed to the Answer below.
        mLoadingView.setVisibility(View.VISIBLE);
        RemoteCameraConnectManager.instance().getWifiList(answer(new Answer() {
            @Override
            public void on(JSONObject json) {
                mLoadingView.setVisibility(View.GONE);
                // A non-zero ret keeps the earlier list, the current row and the switch as they
                // were.
                if (json.optInt("ret", -1) != 0) {
                    toast(R.string.err_not_get_wifilist);
                    return;
                }
                mNetworks.clear();
                JSONArray list = json.optJSONArray("list");
                // A reply without "list" leaves mNetworks empty, which shows the no_wifi_list
                // toast below.
                for (int i = 0; list != null && i < list.length(); i++) {
                    mNetworks.add(Network.from(list.optJSONObject(i)));
                }
                if (mNetworks.isEmpty()) {
                    toast(R.string.no_wifi_list);
                }
                mAdapter.notifyDataSetChanged();
                JSONObject current = json.optJSONObject("current");
                // Without "current" the camera is on no network, so the row is hidden.
                mCurrentView.setVisibility(current == null ? View.GONE : View.VISIBLE);
                if (current != null) {
                    Network n = Network.from(current);
                    mCurrentSsid.setText(n.ssid);
                    // The signal value becomes the drawable's level, and the drawable picks the
                    // icon for that level.
                    mCurrentSignal.setImageLevel(n.signal);
                    mCurrentLock.setVisibility(n.locked() ? View.VISIBLE : View.INVISIBLE);
                }
                // Only "internet": 1 turns the switch on; any other value, or a missing key, turns
                // it off.
                if (json.optInt("internet", 0) == 1) mInternetSwitch.setToggleOn(); else mInternetSwitch.setToggleOff();
            }
        }));
    }

    /** network null: one the camera does not list, whose name the user types. */
    private void showConnectView(Network network) {
        mJoining = network;
        mMainView.setVisibility(View.GONE);
        mConnectView.setVisibility(View.VISIBLE);
        // The name field is shown only for a typed network. That network is assumed to use "psk",
        // which join() also uses.
        mUnknownSsidView.setVisibility(network == null ? View.VISIBLE : View.GONE);
        mSsidText.setText(network == null ? getString(R.string.others_wifi) : network.ssid);
        mSecurityText.setText(securityName(network == null ? "psk" : network.security));
        // The password is cleared each time the form opens, so a password typed for one network
        // does not carry over to the next.
        mPasswdEdit.setText("");
    }

    private void showList() {
        mConnectView.setVisibility(View.GONE);
        mMainView.setVisibility(View.VISIBLE);
    }

    private void join() {
        // A typed name is trimmed; a listed name is sent exactly as the camera gave it.
        String ssid = mJoining == null ? mSsidEdit.getText().toString().trim() : mJoining.ssid;
        String security = mJoining == null ? "psk" : mJoining.security;
        String password = mPasswdEdit.getText().toString();
        // Rejects an empty name, or a secured network with no password; an open network ("none")
        // may have an empty password.
        if (ssid.isEmpty() || (!"none".equals(security) && password.isEmpty())) {
            toast(R.string.input_wifi_passwd);
            return;
        }
        RemoteCameraConnectManager.instance().setWiFiStationInfo(ssid, password, security, answer(new Answer() {
            @Override
            public void on(JSONObject json) {
                if (json.optInt("ret", -1) == 0) {
                    toast(R.string.config_camera_wifi_ok);
                    // On success the form closes and the list reloads to show the new current
                    // network; on failure the form keeps what the user typed.
                    showList();
                    refresh();
                } else {
                    toast(R.string.config_camera_wifi_error);
                }
            }
        }));
    }

    private void confirmForget(final String ssid) {
        new AlertDialog.Builder(this).setTitle(ssid).setMessage(R.string.forget_wifi)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RemoteCameraConnectManager.instance().forgetWifiApInfo(ssid, answer(new Answer() {
                            @Override
                            public void on(JSONObject json) {
                                // Reloads after any reply, whether or not the camera forgot the
                                // network.
                                refresh();
                            }
                        }));
                    }
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    private String securityName(String security) {
        switch (security) {
            case "none":
                return getString(R.string.wifi_security_none);
            case "wep":
                return getString(R.string.wifi_security_wep);
            case "eap":
                return getString(R.string.wifi_security_eap);
            default:
                // Any code other than none, wep or eap, including "psk", gets the psk label.
                return getString(R.string.wifi_security_psk);
        }
    }

    private void toast(int res) {
        Toast.makeText(this, res, Toast.LENGTH_SHORT).show();
    }

    private interface Answer {
        void on(JSONObject json);
    }

    /** The camera's answer, parsed, on the main thread while the screen lives. */
    private VpaiWebSocketClient.VPaiWebSocketResult answer(final Answer answer) {
        return new VpaiWebSocketClient.VPaiWebSocketResult() {
            @Override
            public void onMessageResult(final String message) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A reply that arrives while the screen is finishing is dropped, so no
                        // views or toasts are touched.
                        if (isFinishing()) {
                            return;
                        }
                        // A reply that is not valid JSON shows the wifilist error toast, whichever
                        // request it answers.
                        try {
                            answer.on(new JSONObject(message));
                        } catch (Exception e) {
                            toast(R.string.err_not_get_wifilist);
                        }
                    }
                });
            }
        };
    }

    private class NetworkAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Always one row more than mNetworks: the last row is the "other network" entry.
            return mNetworks.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position < mNetworks.size() ? mNetworks.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused, so every view below is set on each call to avoid stale values from
            // an earlier network.
            if (convertView == null) {
                convertView = LayoutInflater.from(WiFiListActivity.this).inflate(R.layout.camera_wifilist_item, parent, false);
            }
            TextView ssid = (TextView) convertView.findViewById(R.id.wifi_ssid_tv);
            ImageView signal = (ImageView) convertView.findViewById(R.id.wifi_signal_img);
            ImageView lock = (ImageView) convertView.findViewById(R.id.wifi_lock_img);
            Network n = (Network) getItem(position);
            ssid.setText(n == null ? getString(R.string.others_wifi) : n.ssid);
            // The "other network" row hides its signal icon and lock, and its level is set to 0.
            signal.setVisibility(n == null ? View.INVISIBLE : View.VISIBLE);
            signal.setImageLevel(n == null ? 0 : n.signal);
            lock.setVisibility(n != null && n.locked() ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }
    }
}
