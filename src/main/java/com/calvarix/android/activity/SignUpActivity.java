/*
 * Shows the user's member level, or the free level when signed out. Two buttons pass "plus" or
 * "pro" to Billing.purchase, together with a promo code if one is pending. The activity closes
 * after a purchase that went through and stays open with a message after one that did not.
 */
package com.calvarix.android.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.calvarix.android.R;
import com.calvarix.android.request.RequestManager;
import com.calvarix.stubs.billing.Billing;

/**
 * Shows the member level the server gives the user and offers the paid levels. A promo code that
 * a server message handed on (RequestManager's "pref_promo_code") goes with the purchase.
 */
public class SignUpActivity extends Activity {
    /**
     * Null unless onCreate found a pending promo; when set, it goes with either purchase.
     */
    private String promoCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        RequestManager requestManager = RequestManager.getInstance(this);
        ((TextView) findViewById(R.id.signUpMemberLevel)).setText(requestManager.isSignedIn()
                ? requestManager.getUser().getMemberLevelName() : getString(R.string.member_level_free));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Only the string "true" counts. The flag is set to "false" at once with a synchronous
        // commit, so the code is shown and used on this opening only, and the next opening finds
        // no pending promo.
        if ("true".equals(prefs.getString("pref_promo_action", null))) {
            promoCode = prefs.getString("pref_promo_code", null);
            prefs.edit().putString("pref_promo_action", "false").commit();
            ((TextView) findViewById(R.id.signUpPromoCode)).setText(promoCode);
        }

        findViewById(R.id.btnUpgradePlus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgrade("plus");
            }
        });
        findViewById(R.id.btnUpgradePro).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgrade("pro");
            }
        });
    }

    /**
     * The server gives the new level once the purchase went through; until then nothing changes.
     */
    private void upgrade(String level) {
        if (Billing.purchase(level, promoCode)) {
            finish();
        } else {
            Toast.makeText(this, R.string.purchase_not_completed, Toast.LENGTH_SHORT).show();
        }
    }
}
