package com.daltetix.activities;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphUser;

final /* synthetic */ class SplashActivity$$Lambda$3 implements Request.GraphUserCallback {
   private final SplashActivity activity;

   private SplashActivity$$Lambda$3(SplashActivity activity) {
      this.activity = activity;
   }

   private static Request.GraphUserCallback get$Lambda(SplashActivity activity) {
      return new SplashActivity$$Lambda$3(activity);
   }

   public static Request.GraphUserCallback lambdaFactory$(SplashActivity activity) {
      return new SplashActivity$$Lambda$3(activity);
   }

   @Override
   public void onCompleted(GraphUser user, Response response) {
      SplashActivity._access$lambda$2(this.activity, user, response);
   }
}
