package com.daltetix.activities;

import android.view.View;

final /* synthetic */ class SplashActivity$$Lambda$25 implements View.OnClickListener {
   private final SplashActivity activity;

   private SplashActivity$$Lambda$25(SplashActivity activity) {
      this.activity = activity;
   }

   private static View.OnClickListener get$Lambda(SplashActivity activity) {
      return new SplashActivity$$Lambda$25(activity);
   }

   public static View.OnClickListener lambdaFactory$(SplashActivity activity) {
      return new SplashActivity$$Lambda$25(activity);
   }

   /**
    * Click callbacks arrive on the main thread, so the activity's handler must not block; long
    * work belongs on another thread.
    */
   @Override
   public void onClick(View view) {
      SplashActivity._access$lambda$24(this.activity, view);
   }
}
