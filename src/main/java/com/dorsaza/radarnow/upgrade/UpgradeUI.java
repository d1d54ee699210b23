/*
 * Builds and shows the upgrade menu from two chained asynchronous billing queries: the product
 * details query, then, inside its callback, the owned purchases query, whose callback fills and
 * shows the menu. With no owned purchase the first product is offered for purchase, plus a trial
 * entry when one is available; an owned, purchased first product instead marks premium on the
 * billing partial. Help for expired subscriptions and, in debug mode, diagnostic entries are
 * appended before the menu is shown. An IllegalStateException thrown while starting the queries is
 * reported with a toast.
 */
package com.dorsaza.radarnow.upgrade;

import android.app.Activity;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.UIHelper;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.activities.MarketingActivity;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.iab.BillingPartial;
import com.dorsaza.radarnow.ui.AbsActivityPartial;
import com.dorsaza.radarnow.ui.RegistrationUI;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Wraps an activity through AbsActivityPartial and routes purchases and premium state through the
 * BillingPartial supplied at construction.
 */
public class UpgradeUI extends AbsActivityPartial<Activity> {
    private final BillingPartial mBillingPartial;

    public UpgradeUI(Activity activity, BillingPartial billingPartial) {
        super(activity);

        mBillingPartial = billingPartial;
    }

    public BillingPartial billingPartial() {
        return mBillingPartial;
    }

    @Override
    public void show() {
        // The menu is created here but filled and shown only from the purchases callback, which
        // captures it.
        final MightyMenu menu = new MightyMenu(activity(), R.string.title_upgrade);

        try {
            final SkuDetailsResponseListener skuDetailsResponseListener = new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult skuBillingResult, final List<SkuDetails> allSKUlist) {
                    // Response code 0 is the billing library's OK code; an error or an empty
                    // product list ends here with no purchases query and no menu.
                    if (skuBillingResult.getResponseCode() == 0 && (allSKUlist != null && !allSKUlist.isEmpty())) {
                        final PurchasesResponseListener purchaseResponseListener = new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult purchaseBillingResult, List<Purchase> ownedSKUlist) {
                                // On a failed purchases query the purchase and trial entries are
                                // skipped, but the help, debug and cancel entries below still run
                                // and the menu is still shown.
                                if (purchaseBillingResult.getResponseCode() == 0) {
                                    if (ownedSKUlist == null || ownedSKUlist.isEmpty()){
                                        // Only the first returned product is offered; the purchase
                                        // action reads the same first element of the captured list
                                        // when clicked.
                                        SkuDetails displayedPremiumProduct = allSKUlist.get(0);

                                        // Title and formatted price are joined with a space, e.g.
                                        // a product titled Premium priced $2.99 shows as "Premium
                                        // $2.99".
                                        String title = displayedPremiumProduct.getTitle() + " " + displayedPremiumProduct.getPrice();
                                        menu.addItem(title, 0, new Runnable() {
                                            @Override
                                            public void run() {
                                                billingPartial().initiatePurchase(allSKUlist.get(0));
                                            }
                                        });

                                        // The same availability check runs again in onStartTrial
                                        // when the entry is clicked.
                                        if (RadarNow.core().upgradeManager().isTrialAvailable()) {
                                            menu.addItem(R.string.title_upgrade_start_trial, new Runnable() {
                                                @Override
                                                public void run() {
                                                    onStartTrial();
                                                }
                                            });
                                        }
                                    } else {
                                        // The first owned product matches the offered premium product
                                        if (ownedSKUlist.get(0).getPurchaseState() == Purchase.PurchaseState.PURCHASED
                                                && ownedSKUlist.get(0).getSkus() != null
                                                && !ownedSKUlist.get(0).getSkus().isEmpty()
                                                && ownedSKUlist.get(0).getSkus().get(0).equalsIgnoreCase(allSKUlist.get(0).getSku())
                                        ) {
                                            // A pending purchase, or a first SKU that differs,
                                            // leaves the premium state unchanged; in this branch
                                            // no purchase or trial entry is added either way.
                                            billingPartial().setPremiumState(true);
                                        }
                                    }
                                }

                                // Reads only isExpired, so the stored confirmed status plays no
                                // part and the help entry appears on every opening while the
                                // registration is expired.
                                if (RadarNow.core().upgradeManager().getExpirationNotice().isExpired) {
                                    menu.addItem(R.string.title_help, new Runnable() {
                                        @Override
                                        public void run() {
                                            MarketingActivity.showMarketingText(activity(), "file:///android_asset/help/learn_more_expired_subscription.html");
                                        }
                                    });
                                }

                                // These entries reuse the lists captured from both queries.
                                if (SettingsWrapperRadarNow.isDebug()) {
                                    menu.addItem("Debug: Consume purchased products (purchased: true)", 0, new Runnable() {
                                        @Override
                                        public void run() {
                                            billingPartial().consumeAllPurchasedProducts();
                                        }
                                    });

                                    menu.addItem("Debug: Show available SKUs", 0, new Runnable() {
                                        @Override
                                        public void run() {
                                            String text = "Queried SKUs: " + allSKUlist.toString();
                                            MightyLog.i(text);
                                            UIHelper.showMessage(activity(), text, "SKUs", null);
                                        }
                                    });

                                    menu.addItem("Debug: Show purchased SKUs", 0, new Runnable() {
                                        @Override
                                        public void run() {
                                            StringBuilder sb = new StringBuilder();

                                            // Each purchase contributes its SKU list followed by
                                            // ", ", so the text keeps a trailing separator.
                                            for (Purchase p : ownedSKUlist) {
                                                sb.append(p.getSkus().toString());
                                                sb.append(", ");
                                            }
                                            String text = "Purchased SKUs: " + sb.toString();
                                            MightyLog.i(text);
                                            UIHelper.showMessage(activity(), text, "SKUs", null);
                                        }
                                    });

                                    menu.addItem("Debug: Clear trial", 0, new Runnable() {
                                        @Override
                                        public void run() {
                                            // Removing this setting is what the entry reports as
                                            // clearing the trial.
                                            SettingsWrapperRadarNow.removeSetting("ssadflkjwefshskasdkkjhf");
                                            UIHelper.showMessage(activity(), "Trial cleared", "SKUs", null);
                                            MightyLog.i("Trial cleared");
                                        }
                                    });

                                    menu.addItem("Debug: toggle premium cache", 0, new Runnable() {
                                        @Override
                                        public void run() {
                                            boolean isCachedPremium = SettingsWrapperRadarNow.getCachedPremium();

                                            SettingsWrapperRadarNow.setCachedPremium(!isCachedPremium);
                                        }
                                    });
                                }

                                // The menu is titled with the thank-you string whether or not the
                                // user already owns premium.
                                menu.addCancel();
                                menu.show(R.string.title_thank_you_for_premium);
                            }
                        };

                        mBillingPartial.queryPurchase(purchaseResponseListener);
                    }
                }
            };

            mBillingPartial.querySkuDetails(skuDetailsResponseListener);
        } catch (IllegalStateException e) {
            // Logs the exception and its stack trace, then shows the billing connection failure
            // toast; no menu appears from this call.
            MightyLog.i("UpgradeUI.show produced exception: " + e);
            MightyLog.i(GenericUtils.getStacktrace(e));
            UIHelper.toast(getString(R.string.msg_could_not_connect_to_billing_service));
        }
    }

    /**
     * True only for exactly eight word characters (letters, digits, underscore), since
     * Pattern.matches must match the whole string; e.g. "AB12cd_9" passes, while "AB12cd-9" and
     * nine-character codes fail.
     */
    public static boolean validateUnlockCode(String code) {
        return Pattern.matches("\\w{8}", code);
    }

    /**
     * Returns silently when no trial is available, e.g. for a paid user, because isTrialAvailable
     * is false whenever isPaid is true.
     */
    protected void onStartTrial() {
        if (!RadarNow.core().upgradeManager().isTrialAvailable())
            return;

        new RegistrationUI.StartTrialUI(activity()).show();
    }

    /**
     * Runnable that calls dismissDialog and then shows the given string resource as a message
     * titled with the app name.
     */
    class ShowUpgradeResult implements Runnable {
        int _msgResId;
        public ShowUpgradeResult(int msgResId) {
            _msgResId = msgResId;
        }

        @Override
        public void run() {
            dismissDialog();
            UIHelper.showMessage(activity(), getString(_msgResId), getString(R.string.app_name), null);
        }
    }
}
