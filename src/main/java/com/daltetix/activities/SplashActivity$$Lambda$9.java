package com.daltetix.activities;

import android.view.View;

final /* synthetic */ class SplashActivity$$Lambda$9 implements View.OnClickListener {
   private final SplashActivity activity;

   private SplashActivity$$Lambda$9(SplashActivity activity) {
      this.activity = activity;
   }

   private static View.OnClickListener get$Lambda(SplashActivity activity) {
      return new SplashActivity$$Lambda$9(activity);
   }

   public static View.OnClickListener lambdaFactory$(SplashActivity activity) {
      return new SplashActivity$$Lambda$9(activity);
   }

   /**
    * The activity's handler runs synchronously inside the click, on the main thread, before the
    * next input event is handled.
    */
   @Override
   public void onClick(View view) {
      SplashActivity._access$lambda$8(this.activity, view);
   }
}
