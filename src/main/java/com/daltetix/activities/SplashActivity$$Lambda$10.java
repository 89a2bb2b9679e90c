package com.daltetix.activities;

import android.view.View;

final /* synthetic */ class SplashActivity$$Lambda$10 implements View.OnClickListener {
   private final SplashActivity activity;

   private SplashActivity$$Lambda$10(SplashActivity activity) {
      this.activity = activity;
   }

   private static View.OnClickListener get$Lambda(SplashActivity activity) {
      return new SplashActivity$$Lambda$10(activity);
   }

   /**
    * Each call returns a new listener, never a shared one; keep the instance if it must be
    * compared or detached later.
    */
   public static View.OnClickListener lambdaFactory$(SplashActivity activity) {
      return new SplashActivity$$Lambda$10(activity);
   }

   @Override
   public void onClick(View view) {
      SplashActivity._access$lambda$9(this.activity, view);
   }
}
