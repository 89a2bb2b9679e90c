package com.daltetix.activities;

import android.view.View;

final /* synthetic */ class SplashActivity$$Lambda$6 implements View.OnClickListener {
   private final SplashActivity activity;

   private SplashActivity$$Lambda$6(SplashActivity activity) {
      this.activity = activity;
   }

   private static View.OnClickListener get$Lambda(SplashActivity activity) {
      return new SplashActivity$$Lambda$6(activity);
   }

   public static View.OnClickListener lambdaFactory$(SplashActivity activity) {
      return new SplashActivity$$Lambda$6(activity);
   }

   /**
    * Runs on the main thread whenever the clicked view is enabled; the view argument is that
    * clicked view.
    */
   @Override
   public void onClick(View view) {
      SplashActivity._access$lambda$5(this.activity, view);
   }
}
