package com.daltetix.activities;

import android.view.View;

final /* synthetic */ class SplashActivity$$Lambda$27 implements View.OnClickListener {
   private final SplashActivity activity;

   private SplashActivity$$Lambda$27(SplashActivity activity) {
      this.activity = activity;
   }

   private static View.OnClickListener get$Lambda(SplashActivity activity) {
      return new SplashActivity$$Lambda$27(activity);
   }

   public static View.OnClickListener lambdaFactory$(SplashActivity activity) {
      return new SplashActivity$$Lambda$27(activity);
   }

   /**
    * Holds the activity strongly; a view outliving the activity through this listener would keep
    * the whole activity in memory.
    */
   @Override
   public void onClick(View view) {
      SplashActivity._access$lambda$26(this.activity, view);
   }
}
