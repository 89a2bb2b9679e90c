package com.daltetix.activities;

import android.view.View;

final /* synthetic */ class SplashActivity$$Lambda$8 implements View.OnClickListener {
   private final SplashActivity activity;

   private SplashActivity$$Lambda$8(SplashActivity activity) {
      this.activity = activity;
   }

   private static View.OnClickListener get$Lambda(SplashActivity activity) {
      return new SplashActivity$$Lambda$8(activity);
   }

   public static View.OnClickListener lambdaFactory$(SplashActivity activity) {
      return new SplashActivity$$Lambda$8(activity);
   }

   /**
    * A new listener per factory call, so listeners from separate calls never compare equal by
    * identity.
    */
   @Override
   public void onClick(View view) {
      SplashActivity._access$lambda$7(this.activity, view);
   }
}
