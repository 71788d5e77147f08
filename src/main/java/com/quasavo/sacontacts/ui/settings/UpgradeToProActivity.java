/*
 * Runs the one-time in-app purchase that unlocks the pro features, and also links to a separate
 * paid app on the Play Store. onCreate builds the screen with both buttons disabled, then connects
 * a BillingClient. Once it connects, loadProduct queries the single product, shows its price and
 * enables the purchase and restore buttons. A new purchase from the billing flow and a purchase
 * found by restore both go through handlePurchase, which acknowledges the purchase if needed and
 * then calls onProUnlocked to store the flag and post success to the view model. The success
 * observer shows a dialog whose OK finishes the activity, and finish returns RESULT_OK only after
 * that success.
 */
package com.quasavo.sacontacts.ui.settings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.quasavo.sacontacts.Prefs;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.base.BaseActivity;
import com.quasavo.sacontacts.base.BaseViewModel;
import com.quasavo.sacontacts.databinding.ActivityUpgradeToProBinding;
import com.quasavo.sacontacts.utils.DialogUtil;
import com.quasavo.sacontacts.utils.LogUtil;
import com.quasavo.sacontacts.utils.ToastUtil;

import java.util.List;

public class UpgradeToProActivity extends BaseActivity {

    /**
     * Created in setupBillingClient during onCreate and used by every billing call below;
     * onDestroy ends its connection.
     */
    private BillingClient mBillingClient;
    /**
     * Product id queried in loadProduct and matched against each purchase's product list in
     * handlePurchaseUpdate and startRestorePurchase.
     */
    private static final String SKU_PRO_UPGRADE = "pro_upgrade";

    private ActivityUpgradeToProBinding mBinding;
    private UpgradeToProViewModel mViewModel;

    public static Intent createIntent(Context context) {
        return new Intent(context, UpgradeToProActivity.class);
    }

    @Override
    protected void initViewModel() {
        mViewModel = new ViewModelProvider(this).get(UpgradeToProViewModel.class);
    }

    @Override
    protected BaseViewModel getViewModel() {
        return mViewModel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBinding = ActivityUpgradeToProBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());
        setSupportActionBar(mBinding.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // loadData runs only on first creation, not when the activity is recreated with a saved
        // state and the view model is kept.
        if (savedInstanceState == null) {
            mViewModel.loadData();
        }

        // Registered on every creation, and LiveData hands its latest value to a new observer, so
        // after recreation a stored true shows the success dialog again.
        mViewModel.getSuccess().observe(this, success -> {
            if (success) {
                mBinding.textStatus.setText("");
                DialogUtil.showOkDialogWithTitleAndListener(this, "",
                        getString(R.string.msg_success_upgrade_to_pro), this::finish);
            }
        });

        // The buttons stay disabled until loadProduct has loaded the product; the billing
        // callbacks decide when to enable them.
        mBinding.textStatus.setText(getString(R.string.msg_purchase_status_checking));
        mBinding.btnPurchase.setEnabled(false);
        mBinding.btnRestore.setEnabled(false);

        String hintText = getString(R.string.msg_upgrade_hint_from_paid_app);
        // Html.fromHtml turns the links in the string resource into URLSpans, which are collected
        // and replaced below.
        mBinding.textHintFromPaid.setText(Html.fromHtml(hintText + "", Html.FROM_HTML_MODE_LEGACY));
        mBinding.textHintFromPaid.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence text = mBinding.textHintFromPaid.getText();
        int end = text.length();
        // The cast relies on the TextView keeping its text as a Spannable, which it does once a
        // movement method is set.
        Spannable spannableText = (Spannable) mBinding.textHintFromPaid.getText();
        URLSpan[] spans = spannableText.getSpans(0, end, URLSpan.class);
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        // The builder keeps the same characters but drops every span, so the offsets read from
        // spannableText still fit and only the new click spans remain.
        ssb.clearSpans();
        // Replace the HTML links with spans that handle the clicks in-app
        for (URLSpan span : spans) {
            // Each link keeps its exact range but now calls TextViewURLSpan.onClick instead of
            // opening the href as a URL.
            ssb.setSpan(new TextViewURLSpan(span.getURL()),
                    spannableText.getSpanStart(span), spannableText.getSpanEnd(span),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The movement method set above still applies, so taps reach the new ClickableSpans.
        mBinding.textHintFromPaid.setText(ssb);

        // Billing starts last, after the binding exists, because every billing callback writes to
        // the views.
        setupBillingClient();
    }

    //region billing client
    private void setupBillingClient() {
        // 创建 PurchasesUpdatedListener
        PurchasesUpdatedListener listener = this::handlePurchaseUpdate;

        // 构建 BillingClient
        mBillingClient = BillingClient.newBuilder(this)
                .setListener(listener)
                .enablePendingPurchases()
                .build();

        // 连接客户端
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only a successful setup goes on to load the product; any other code leaves both
                // buttons disabled.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // 连接成功，加载商品
                    loadProduct();
                } else {
                    // UI changes are posted with runOnUiThread so they run on the main thread,
                    // whichever thread calls back.
                    runOnUiThread(() -> {
                        mBinding.textStatus.setText(getString(R.string.msg_purchase_status_unavailable));
                        mBinding.btnPurchase.setEnabled(false);
                        mBinding.btnRestore.setEnabled(false);
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // On disconnect only the status text changes and no reconnect is tried here; a
                // later purchase click is stopped by the isReady check in startPurchase.
                runOnUiThread(() -> {
                    mBinding.textStatus.setText(getString(R.string.msg_purchase_status_disconnected));
                });
            }
        });
    }

    /**
     * Queries details for the one INAPP product; only an OK result with a non-empty list shows the
     * price and enables the buttons.
     */
    private void loadProduct() {
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(SKU_PRO_UPGRADE)
                .setProductType(BillingClient.ProductType.INAPP) // 一次性购买用 INAPP
                .build();

        QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder()
                .setProductList(List.of(product))
                .build();

        LogUtil.d("TAG0705", "异步调用 queryProductDetails");
        mBillingClient.queryProductDetailsAsync(
                queryParams,
                (billingResult, productDetailsList) -> {
                    LogUtil.d("TAG0705", "异步调用 billingResult.getResponseCode() = " + billingResult.getResponseCode());
                    LogUtil.d("TAG0705", "异步调用 productDetailsList.isEmpty() = " + productDetailsList.isEmpty());
                    runOnUiThread(() -> {
                        // Only one product id was requested, so the first entry of the list is
                        // taken as that product.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && !productDetailsList.isEmpty()) {
                            // 获取商品详情
                            ProductDetails productDetails = productDetailsList.get(0);
                            LogUtil.d("TAG0705", "准备调用getFormattedPrice");
                            String price = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                            // The store's formatted price string is inserted into the
                            // upgrade_with_price format.
                            mBinding.btnPurchase.setText(String.format(getString(R.string.upgrade_with_price), price));
                            LogUtil.d("TAG0705", "调用getFormattedPrice，price=" + price);
                            mBinding.textStatus.setText("");
                            mBinding.btnPurchase.setEnabled(true);
                            mBinding.btnRestore.setEnabled(true);

                            // The click listeners are set only here and capture productDetails, so
                            // a purchase can start only after a successful load.
                            mBinding.btnPurchase.setOnClickListener(v -> {
                                LogUtil.d("TAG0705", "点击购买按钮，准备开始购买流程");
                                startPurchase(productDetails); // 传入 ProductDetails 启动购买
                            });
                            mBinding.btnRestore.setOnClickListener(v -> {
                                startRestorePurchase();
                            });
                        } else {
                            mBinding.textStatus.setText(getString(R.string.msg_purchase_status_unable_load_options));
                            mBinding.btnPurchase.setEnabled(false);
                            mBinding.btnRestore.setEnabled(false);
                        }
                    });
                }
        );
    }

    // 处理购买更新回调
    private void handlePurchaseUpdate(BillingResult billingResult,
                                      List<Purchase> purchases) {
        // Receives the outcome of launchBillingFlow; SERVICE_UNAVAILABLE and BILLING_UNAVAILABLE
        // show the same message, and any other unexpected code shows the generic failure.
        LogUtil.d("TAG0705", "执行 handlePurchaseUpdate， billingResult.getResponseCode() = " + billingResult.getResponseCode());
        // The purchase list can be null even with OK, so it is checked before the loop.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getProducts().contains(SKU_PRO_UPGRADE)) {
                    handlePurchase(purchase);
                    // Only the first purchase that contains the pro product is handled; if none
                    // matches, the screen is left unchanged.
                    return;
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            runOnUiThread(() -> mBinding.textStatus.setText(getString(R.string.msg_purchase_status_canceled)));
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
            runOnUiThread(() -> mBinding.textStatus.setText(getString(R.string.msg_purchase_status_unavailable)));
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
            runOnUiThread(() -> mBinding.textStatus.setText(getString(R.string.msg_purchase_status_unavailable)));
        } else {
            runOnUiThread(() -> mBinding.textStatus.setText(getString(R.string.msg_purchase_status_failed)));
        }
    }

    // 处理购买成功
    private void handlePurchase(Purchase purchase) {
        // Pending purchases are allowed by enablePendingPurchases but are not unlocked here; the
        // status text stays as it was.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }
        // A purchase that is already acknowledged, for example one found by restore, unlocks at
        // once without another acknowledgement.
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

            mBillingClient.acknowledgePurchase(
                    acknowledgeParams,
                    billingResult -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // The unlock happens only after the acknowledgement succeeds; on
                            // failure the flag is not stored and a confirm-failure status is
                            // shown.
                            onProUnlocked();
                        } else {
                            runOnUiThread(() -> mBinding.textStatus.setText(getString(R.string.msg_purchase_status_failed_confirm)));
                        }
                    }
            );
        } else {
            onProUnlocked();
        }
    }

    // 解锁Pro功能
    private void onProUnlocked() {
        // The preference keeps the unlock across launches, while the view model value drives the
        // dialog and the activity result.
        Prefs.setSuccessUpgradeToPro(UpgradeToProActivity.this, true);
        // setSuccess posts the value, so it can be called from a billing callback; observers get
        // it later on the main thread.
        this.mViewModel.setSuccess(true);
    }

    // 启动购买流程
    private void startPurchase(ProductDetails productDetails) {
        // Guards against clicks after the connection dropped; without it the billing flow would be
        // launched on a client that is not ready.
        if (!mBillingClient.isReady()) {
            runOnUiThread(() -> mBinding.textStatus.setText(getString(R.string.msg_purchase_status_not_ready)));
            return;
        }

        // 创建 ProductDetailsParams
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(
                        List.of(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails) // 传入已查询到的商品详情
                                        .build()
                        )
                )
                .build();

        // 启动购买
        BillingResult billingResult = mBillingClient.launchBillingFlow(this, flowParams);
        // The returned code is only logged; the actual outcome arrives in handlePurchaseUpdate.
        LogUtil.d("TAG0705", "launchBillingFlow responseCode: " + billingResult.getResponseCode());
    }

    // 恢复已购买项目
    private void startRestorePurchase() {
        // Restore lists the INAPP purchases the account owns and sends a match down the same
        // handlePurchase path as a new purchase.
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        mBillingClient.queryPurchasesAsync(
                queryPurchasesParams,
                (billingResult, purchases) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                            && purchases != null) {
                        for (Purchase purchase : purchases) {
                            // Only the first matching purchase is used; when one is found, the
                            // no-purchases message is skipped even if that purchase is still
                            // pending.
                            if (purchase.getProducts().contains(SKU_PRO_UPGRADE)) {
                                handlePurchase(purchase);
                                return;
                            }
                        }
                        // 没找到已购买的Pro版本
                        runOnUiThread(() ->
                                mBinding.textStatus.setText(getString(R.string.msg_purchase_status_no_purchases)));
                    } else {
                        runOnUiThread(() ->
                                mBinding.textStatus.setText(getString(R.string.msg_purchase_status_failed_restore)));
                    }
                }
        );
    }

    // 释放资源
    @Override
    protected void onDestroy() {
        // mBillingClient is still null if the activity was destroyed before setupBillingClient
        // ran.
        if (mBillingClient != null) {
            try {
                // The connection is ended only when ready, and any exception is logged and
                // ignored, so super.onDestroy still runs.
                if (mBillingClient.isReady()) {
                    mBillingClient.endConnection();
                }
            } catch (Exception e) {
                // 忽略连接关闭相关的异常
                LogUtil.d("UpgradeToProActivity", "Error ending billing connection: " + e.getMessage());
            }
        }
        super.onDestroy();
    }
    //endregion

    private class TextViewURLSpan extends ClickableSpan {
        /**
         * Holds the href of the replaced HTML link.
         */
        private String clickString;

        public TextViewURLSpan(String clickString) {
            this.clickString = clickString;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // super applies the default link styling first; the color and underline are then
            // overridden.
            super.updateDrawState(ds);
            ds.setColor(ContextCompat.getColor(UpgradeToProActivity.this, R.color.text_blue_color));
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            // Only the hrefs "install" and "paid_version" do anything; any other link does nothing
            // when tapped.
            if (clickString.equals("install") || clickString.equals("paid_version")) {
                gotoGooglePlayForPurchasingPro();
            }
        }
    }

    private void gotoGooglePlayForPurchasingPro() {
        try {
            // Package id of the paid app that the Play Store page is opened for.
            String packageName = "com.quasavo.excelcontacts.excelcontactsfull";
            LogUtil.d("SettingsFragment", "尝试打开Play商店购买Pro版本，包名: " + packageName);

            // 创建Intent
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse(String.format("market://details?id=%s", packageName)));
            // Limiting the intent to the Play Store app makes startActivity throw
            // ActivityNotFoundException when that app is missing, which starts the browser
            // fallback.
            marketIntent.setPackage("com.android.vending"); // Play商店的包名
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                // 尝试启动Intent
                startActivity(marketIntent);
                LogUtil.d("SettingsFragment", "成功启动Play商店");
            } catch (ActivityNotFoundException e) {
                // 如果Play商店应用不存在，尝试打开浏览器
                LogUtil.d("SettingsFragment", "未找到Play商店应用，尝试使用浏览器打开");
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(String.format("https://play.google.com/store/apps/details?id=%s", packageName)));
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // If no browser can handle this either, the exception reaches the outer catch,
                // which shows a toast.
                startActivity(browserIntent);
            }
        } catch (Exception e) {
            LogUtil.d("SettingsFragment", "打开Play商店失败: " + e.getMessage());
            ToastUtil.showLongToast(this, getString(R.string.cannot_open_play_store));
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar Up button acts like Back, which ends in finish and its result handling.
        onBackPressed();
        return true;
    }

    @Override
    public void finish() {
        // The value is null until setSuccess has been delivered, hence the null check before
        // unboxing.
        Boolean success = this.mViewModel.getSuccess().getValue();
        if (success != null && success) {
            // RESULT_OK is set only after an unlock; otherwise the caller gets the default
            // canceled result.
            setResult(RESULT_OK, new Intent());
        }
        super.finish();
    }
}
