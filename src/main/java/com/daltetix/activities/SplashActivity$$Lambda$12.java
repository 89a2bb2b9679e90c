package com.daltetix.activities;

import android.view.View;

final /* synthetic */ class SplashActivity$$Lambda$12 implements View.OnClickListener {
   private final SplashActivity activity;

   private SplashActivity$$Lambda$12(SplashActivity activity) {
      this.activity = activity;
   }

   private static View.OnClickListener get$Lambda(SplashActivity activity) {
      return new SplashActivity$$Lambda$12(activity);
   }

   /**
    * Never returns a cached listener, so setting it twice on one view replaces one object with a
    * distinct but equivalent one.
    */
   public static View.OnClickListener lambdaFactory$(SplashActivity activity) {
      return new SplashActivity$$Lambda$12(activity);
   }

   @Override
   public void onClick(View view) {
      SplashActivity._access$lambda$11(this.activity, view);
   }
}
