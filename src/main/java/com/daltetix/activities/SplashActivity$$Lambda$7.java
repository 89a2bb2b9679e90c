package com.daltetix.activities;

import android.view.View;

final /* synthetic */ class SplashActivity$$Lambda$7 implements View.OnClickListener {
   private final SplashActivity activity;

   private SplashActivity$$Lambda$7(SplashActivity activity) {
      this.activity = activity;
   }

   private static View.OnClickListener get$Lambda(SplashActivity activity) {
      return new SplashActivity$$Lambda$7(activity);
   }

   public static View.OnClickListener lambdaFactory$(SplashActivity activity) {
      return new SplashActivity$$Lambda$7(activity);
   }

   /**
    * Keeps a strong reference to the activity for as long as the clicked view holds this listener.
    */
   @Override
   public void onClick(View view) {
      SplashActivity._access$lambda$6(this.activity, view);
   }
}
