package com.ironsource.mediationsdk.integration;

import android.app.Activity;

/**
 * Stand-in for the IronSource SDK's integration check: there are no ad networks to check here.
 */
public class IntegrationHelper {
    public static void validateIntegration(Activity activity) {
    }
}
