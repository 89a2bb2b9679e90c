package com.daltetix.activities;

import android.view.View;

final /* synthetic */ class SplashActivity$$Lambda$15 implements View.OnClickListener {
   private final SplashActivity activity;

   private SplashActivity$$Lambda$15(SplashActivity activity) {
      this.activity = activity;
   }

   private static View.OnClickListener get$Lambda(SplashActivity activity) {
      return new SplashActivity$$Lambda$15(activity);
   }

   /**
    * A fresh listener per call; the activity is held strongly, so the view that keeps it also
    * keeps the activity reachable.
    */
   public static View.OnClickListener lambdaFactory$(SplashActivity activity) {
      return new SplashActivity$$Lambda$15(activity);
   }

   @Override
   public void onClick(View view) {
      SplashActivity._access$lambda$14(this.activity, view);
   }
}
