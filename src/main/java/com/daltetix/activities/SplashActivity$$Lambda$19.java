package com.daltetix.activities;

import android.view.View;

final /* synthetic */ class SplashActivity$$Lambda$19 implements View.OnClickListener {
   private final SplashActivity activity;

   private SplashActivity$$Lambda$19(SplashActivity activity) {
      this.activity = activity;
   }

   private static View.OnClickListener get$Lambda(SplashActivity activity) {
      return new SplashActivity$$Lambda$19(activity);
   }

   /**
    * New instance on every call; two listeners from this factory are never the same object even
    * for the same activity.
    */
   public static View.OnClickListener lambdaFactory$(SplashActivity activity) {
      return new SplashActivity$$Lambda$19(activity);
   }

   @Override
   public void onClick(View view) {
      SplashActivity._access$lambda$18(this.activity, view);
   }
}
