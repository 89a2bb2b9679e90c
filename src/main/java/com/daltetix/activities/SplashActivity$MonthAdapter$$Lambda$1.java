package com.daltetix.activities;

import android.view.View;

/**
 * Captures the row position at construction; if the month list shifts, listeners built earlier
 * still report their stale index until rebuilt.
 */
final /* synthetic */ class SplashActivity$MonthAdapter$$Lambda$1 implements View.OnClickListener {
   private final SplashActivity.MonthAdapter adapter;
   private final int position;

   private SplashActivity$MonthAdapter$$Lambda$1(SplashActivity.MonthAdapter adapter, int position) {
      this.adapter = adapter;
      this.position = position;
   }

   private static View.OnClickListener get$Lambda(SplashActivity.MonthAdapter adapter, int position) {
      return new SplashActivity$MonthAdapter$$Lambda$1(adapter, position);
   }

   public static View.OnClickListener lambdaFactory$(SplashActivity.MonthAdapter adapter, int position) {
      return new SplashActivity$MonthAdapter$$Lambda$1(adapter, position);
   }

   @Override
   public void onClick(View view) {
      SplashActivity.MonthAdapter._access$lambda$0(this.adapter, this.position, view);
   }
}
