package com.daltetix.activities;

import android.view.KeyEvent;
import android.widget.TextView;

final /* synthetic */ class SplashActivity$$Lambda$16 implements TextView.OnEditorActionListener {
   private final SplashActivity activity;

   private SplashActivity$$Lambda$16(SplashActivity activity) {
      this.activity = activity;
   }

   private static TextView.OnEditorActionListener get$Lambda(SplashActivity activity) {
      return new SplashActivity$$Lambda$16(activity);
   }

   public static TextView.OnEditorActionListener lambdaFactory$(SplashActivity activity) {
      return new SplashActivity$$Lambda$16(activity);
   }

   @Override
   public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
      return SplashActivity._access$lambda$15(this.activity, view, actionId, event);
   }
}
