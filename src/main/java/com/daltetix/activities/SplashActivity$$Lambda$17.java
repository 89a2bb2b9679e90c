package com.daltetix.activities;

import android.view.View;

final /* synthetic */ class SplashActivity$$Lambda$17 implements View.OnClickListener {
   private final SplashActivity activity;

   private SplashActivity$$Lambda$17(SplashActivity activity) {
      this.activity = activity;
   }

   private static View.OnClickListener get$Lambda(SplashActivity activity) {
      return new SplashActivity$$Lambda$17(activity);
   }

   /**
    * Each call creates a separate object, so identity checks against a listener obtained earlier
    * always fail.
    */
   public static View.OnClickListener lambdaFactory$(SplashActivity activity) {
      return new SplashActivity$$Lambda$17(activity);
   }

   @Override
   public void onClick(View view) {
      SplashActivity._access$lambda$16(this.activity, view);
   }
}
