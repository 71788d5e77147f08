/*
 * Shows the Wi-Fi import screen, which runs a local HTTP server through ImportFromWiFiViewModel
 * and displays its URL and a connect/disconnect button. When the server reports a received file,
 * the activity returns that file's absolute path to its caller under "file_path" and finishes.
 * Stopping the server is scheduled one second after finish.
 */
package com.quasavo.sacontacts.ui.contactimport;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.SavedStateViewModelFactory;
import androidx.lifecycle.ViewModelProvider;

import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.base.BaseActivity;
import com.quasavo.sacontacts.base.BaseViewModel;
import com.quasavo.sacontacts.databinding.ActivityImportFromWifiBinding;

import java.io.File;

public class ImportFromWiFiActivity extends BaseActivity implements CustomHTTPD.CustomHTTPDListener {
    private ActivityImportFromWifiBinding mBinding;
    private ImportFromWiFiViewModel mViewModel;

    @Override
    protected BaseViewModel getViewModel() {
        return mViewModel;
    }

    @Override
    protected void initViewModel() {
        mViewModel = new ViewModelProvider(this, new SavedStateViewModelFactory(getApplication(), this)).get(ImportFromWiFiViewModel.class);
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, ImportFromWiFiActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBinding = ActivityImportFromWifiBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());
        setSupportActionBar(mBinding.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle(getString(R.string.wifi));

        // Data is loaded only on first creation; after recreation the ViewModel already holds it.
        if (savedInstanceState == null) {
            mViewModel.loadData();
        }
        // The listener is set on every creation, so that received-file callbacks reach the current
        // activity instance.
        mViewModel.setListener(this);

        // A null connection flag means this is the first run, so the server is started. Otherwise
        // the server is started or stopped to match the saved flag.
        if (mViewModel.getIsConnected().getValue() == null) {
            mViewModel.startServer();
        } else if (mViewModel.getIsConnected().getValue()) {
            mViewModel.startServer();
        } else {
            mViewModel.stopServer();
        }

        mViewModel.getWifiUrl().observe(this, (url) -> {
            mBinding.textWifiUrl.setText(url);
        });

        // Switches the button between a danger-coloured "disconnect" state and a primary "connect"
        // state, following the connection flag.
        mViewModel.getIsConnected().observe(this, (connected) -> {
            if (connected) {
                mBinding.btnConnect.setText(getString(R.string.disconnect));
                mBinding.btnConnect.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.button_danger_bg_color)));
                mBinding.btnConnect.setTextColor(getColor(R.color.button_primary_text_color));
            } else {
                mBinding.btnConnect.setText(getString(R.string.connect));
                mBinding.btnConnect.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.button_primary_bg_color)));
                mBinding.btnConnect.setTextColor(getColor(R.color.button_primary_text_color));
            }
        });

        mBinding.btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewModel.onChangeIsConnect();
            }
        });
    }

    @Override
    public void onCustomHTTPDReceivedFile(File file) {
        Intent intent = new Intent();
        intent.putExtra("file_path", file.getAbsolutePath());
        setResult(RESULT_OK, intent);

        finish();
    }

    @Override
    public void finish() {
        super.finish();

        mBinding.getRoot().postDelayed(() -> mViewModel.stopServer(), 1000L);
    }
}
