package com.daltetix.activities;

import android.view.View;

/**
 * Position is copied in once and never updated, so each bound row needs its own listener built for
 * its current position.
 */
final /* synthetic */ class SplashActivity$YearAdapter$$Lambda$1 implements View.OnClickListener {
   private final SplashActivity.YearAdapter adapter;
   private final int position;

   private SplashActivity$YearAdapter$$Lambda$1(SplashActivity.YearAdapter adapter, int position) {
      this.adapter = adapter;
      this.position = position;
   }

   private static View.OnClickListener get$Lambda(SplashActivity.YearAdapter adapter, int position) {
      return new SplashActivity$YearAdapter$$Lambda$1(adapter, position);
   }

   public static View.OnClickListener lambdaFactory$(SplashActivity.YearAdapter adapter, int position) {
      return new SplashActivity$YearAdapter$$Lambda$1(adapter, position);
   }

   @Override
   public void onClick(View view) {
      SplashActivity.YearAdapter._access$lambda$0(this.adapter, this.position, view);
   }
}
