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
        // getUserRestrictions needs API 18, so older devices always pass the check.
        if(Build.VERSION.SDK_INT >= 18)
        {
            Bundle restrictions = ((UserManager) activity.getSystemService(Context.USER_SERVICE)).getUserRestrictions();
            // The UserManager key for barring account changes; a profile with it set cannot
            // purchase.
            String restriction = "no_modify_accounts";
            if(restrictions.getBoolean(restriction, false))
            {
                String message = "Restricted profile";
                storeCallback.onFailure(AimingLinkBridgeResult.GOOGLE_PLAY_PURCHASE_RESTRICTED, message);
                return;
            }
        }
        // Success carries no payload.
        storeCallback.onSuccess(null);
    }
}
