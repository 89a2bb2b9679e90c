package com.daltetix.activities;

import android.view.View;

/**
 * The position is fixed when the listener is built; a recycled row must get a new listener, or
 * clicks report the row's old position.
 */
final /* synthetic */ class SplashActivity$DayAdapter$$Lambda$1 implements View.OnClickListener {
   private final SplashActivity.DayAdapter adapter;
   private final int position;

   private SplashActivity$DayAdapter$$Lambda$1(SplashActivity.DayAdapter adapter, int position) {
      this.adapter = adapter;
      this.position = position;
   }

   private static View.OnClickListener get$Lambda(SplashActivity.DayAdapter adapter, int position) {
      return new SplashActivity$DayAdapter$$Lambda$1(adapter, position);
   }

   public static View.OnClickListener lambdaFactory$(SplashActivity.DayAdapter adapter, int position) {
      return new SplashActivity$DayAdapter$$Lambda$1(adapter, position);
   }

   @Override
   public void onClick(View view) {
      SplashActivity.DayAdapter._access$lambda$0(this.adapter, this.position, view);
   }
}
