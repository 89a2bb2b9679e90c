package com.daltetix.activities;

import android.view.View;
import android.widget.AdapterView;

final /* synthetic */ class SplashActivity$$Lambda$18 implements android.widget.AdapterView.OnItemClickListener {
   private final SplashActivity activity;

   private SplashActivity$$Lambda$18(SplashActivity activity) {
      this.activity = activity;
   }

   private static android.widget.AdapterView.OnItemClickListener get$Lambda(SplashActivity activity) {
      return new SplashActivity$$Lambda$18(activity);
   }

   public static android.widget.AdapterView.OnItemClickListener lambdaFactory$(SplashActivity activity) {
      return new SplashActivity$$Lambda$18(activity);
   }

   @Override
   public void onItemClick(AdapterView parent, View view, int position, long id) {
      SplashActivity._access$lambda$17(this.activity, parent, view, position, id);
   }
}
