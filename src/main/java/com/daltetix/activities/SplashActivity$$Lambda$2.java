package com.daltetix.activities;

import android.view.KeyEvent;
import android.view.View;

final /* synthetic */ class SplashActivity$$Lambda$2 implements View.OnKeyListener {
   private final SplashActivity activity;

   private SplashActivity$$Lambda$2(SplashActivity activity) {
      this.activity = activity;
   }

   private static View.OnKeyListener get$Lambda(SplashActivity activity) {
      return new SplashActivity$$Lambda$2(activity);
   }

   public static View.OnKeyListener lambdaFactory$(SplashActivity activity) {
      return new SplashActivity$$Lambda$2(activity);
   }

   @Override
   public boolean onKey(View view, int keyCode, KeyEvent event) {
      return SplashActivity._access$lambda$1(this.activity, view, keyCode, event);
   }
}
