/*
 * Decides whether the current user profile may make purchases. Each call reports exactly one
 * outcome to the StoreCallback: failure with GOOGLE_PLAY_PURCHASE_RESTRICTED, or success with a
 * null payload.
 */
package com.norlanex.link.purchase.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;

import com.norlanex.link.common.AimingLinkBridgeResult;
import com.norlanex.link.purchase.service.AimingLinkPurchaseBridge;

public class RestrictionChecker
{
    public RestrictionChecker()
    {
    }

    public void check(Activity activity, AimingLinkPurchaseBridge.StoreCallback storeCallback)
    {
        // getUserRestrictions needs API 18. On older devices the check is skipped and success is
        // reported.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            Bundle restrictions = ((UserManager) activity.getSystemService(Context.USER_SERVICE)).getUserRestrictions();
            // A profile barred from changing accounts cannot purchase.
            if(restrictions.getBoolean(UserManager.DISALLOW_MODIFY_ACCOUNTS, false))
            {
                storeCallback.onFailure(AimingLinkBridgeResult.GOOGLE_PLAY_PURCHASE_RESTRICTED, "Restricted profile");
                return;
            }
        }
        // Reached when the restriction is absent or false, or when the API level is below 18.
        storeCallback.onSuccess(null);
    }
}
