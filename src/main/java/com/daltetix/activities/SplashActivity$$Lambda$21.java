package com.daltetix.activities;

import android.view.View;

final /* synthetic */ class SplashActivity$$Lambda$21 implements View.OnClickListener {
   private final SplashActivity activity;

   private SplashActivity$$Lambda$21(SplashActivity activity) {
      this.activity = activity;
   }

   private static View.OnClickListener get$Lambda(SplashActivity activity) {
      return new SplashActivity$$Lambda$21(activity);
   }

   /**
    * Builds a new listener each time; nothing is cached, so repeated setup on the same view
    * allocates again.
    */
   public static View.OnClickListener lambdaFactory$(SplashActivity activity) {
      return new SplashActivity$$Lambda$21(activity);
   }

   @Override
   public void onClick(View view) {
      SplashActivity._access$lambda$20(this.activity, view);
   }
}
