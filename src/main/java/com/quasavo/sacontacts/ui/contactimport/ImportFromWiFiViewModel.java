/*
 * Runs a small HTTP server on the device's Wi-Fi address at port 8081 and exposes its URL and
 * connected state as LiveData for a screen to observe. loadData fills in the URL and sets the
 * state to connected. onChangeIsConnect then calls stopServer or startServer depending on that
 * state. Both run on the inherited executor and report back with postValue. The listener from
 * setListener is passed to each server when it is built, so it has to be set before a start.
 */
package com.quasavo.sacontacts.ui.contactimport;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.quasavo.sacontacts.SAContactsApplication;
import com.quasavo.sacontacts.base.BaseViewModel;
import com.quasavo.sacontacts.data.model.SAOperationResult;
import com.quasavo.sacontacts.utils.NetUtil;

import java.util.Locale;

public class ImportFromWiFiViewModel extends BaseViewModel {
    private final MutableLiveData<String> mWifiUrl = new MutableLiveData<>();
    public LiveData<String> getWifiUrl() {
        return mWifiUrl;
    }
    public void setWifiUrl(String url) {
        mWifiUrl.setValue(url);
    }
    private final MutableLiveData<Boolean> mIsConnected = new MutableLiveData<>();
    public LiveData<Boolean> getIsConnected() {
        return mIsConnected;
    }
    public void setIsConnected(Boolean is) {
        mIsConnected.setValue(is);
    }
    public ImportFromWiFiViewModel(SavedStateHandle savedStateHandle) {
        super(savedStateHandle);
    }
    /**
     * Shows the address and a connected state without starting any server, so the first
     * onChangeIsConnect after this goes to stopServer.
     */
    public void loadData() {
        mWifiUrl.setValue(getWiFiUrlAddress());
        mIsConnected.setValue(true);
    }
    private CustomHTTPD mWiFiServer;
    private CustomHTTPD.CustomHTTPDListener mListener;
    public void setListener(CustomHTTPD.CustomHTTPDListener listener) {
        mListener = listener;
    }
    public void onChangeIsConnect() {
        if (mIsConnected.getValue()) {
            stopServer();
        }
        else {
            startServer();
        }
    }

    public String getWiFiUrlAddress() {
        WifiManager wifiManager = (WifiManager) SAContactsApplication.sContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        return String.format(Locale.US,"http://%d.%d.%d.%d:%d",ipAddress & 0xff,
                ipAddress >> 8 & 0xff,
                ipAddress >> 16 & 0xff,
                ipAddress >> 24 & 0xff, 8081);
    }

    public void startServer() {
        mExecutorService.execute(() -> {
            int connectivity = NetUtil.currentReachabilityStatus(SAContactsApplication.sContext);
            // Any reachability status other than 1 shuts down an existing server, clears the shown
            // URL and reports disconnected without trying to start.
            if (connectivity != 1) {
                if (mWiFiServer != null) {
                    mWiFiServer.stop();
                }
                mWifiUrl.postValue("");
                mIsConnected.postValue(false);
                return;
            }
            try {
                if (mWiFiServer == null) {
                    // The address is read again on each start, so a changed network address is
                    // picked up.
                    String url = getWiFiUrlAddress();
                    mWiFiServer = new CustomHTTPD(url, 8081, mListener);
                    mWifiUrl.postValue(url);
                }
                else {
                    // An existing server is stopped and rebuilt so the new one does not find the
                    // port already in use and reports to the current listener.
                    mWiFiServer.stop();
                    String url = getWiFiUrlAddress();
                    mWiFiServer = new CustomHTTPD(url, 8081, mListener);
                    mWifiUrl.postValue(url);
                }
                mWiFiServer.start();
                mIsConnected.postValue(true);
            } catch (Exception e) {
                // On a failed build or start, the error goes to the inherited error state and the
                // reference is dropped, so the next start builds a new server instead of stopping
                // this one.
                e.printStackTrace();
                setError(SAOperationResult.error(e).localizedMessage());
                mWiFiServer = null;
                mIsConnected.postValue(false);
            }
        });
    }
    public void stopServer() {
        mExecutorService.execute(() -> {
            if (mWiFiServer != null) {
                mWiFiServer.stop();
            }
            mWiFiServer = null;
            mIsConnected.postValue(false);
        });
    }
}
