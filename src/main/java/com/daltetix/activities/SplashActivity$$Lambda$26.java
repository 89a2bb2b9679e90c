package com.daltetix.activities;

import android.view.View;

final /* synthetic */ class SplashActivity$$Lambda$26 implements View.OnClickListener {
   private final SplashActivity activity;

   private SplashActivity$$Lambda$26(SplashActivity activity) {
      this.activity = activity;
   }

   private static View.OnClickListener get$Lambda(SplashActivity activity) {
      return new SplashActivity$$Lambda$26(activity);
   }

   public static View.OnClickListener lambdaFactory$(SplashActivity activity) {
      return new SplashActivity$$Lambda$26(activity);
   }

   /**
    * The view passed on is the one that was clicked, which lets the activity tell apart views
    * sharing this listener.
    */
   @Override
   public void onClick(View view) {
      SplashActivity._access$lambda$25(this.activity, view);
   }
}
