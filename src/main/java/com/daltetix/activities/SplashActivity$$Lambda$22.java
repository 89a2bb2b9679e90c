package com.daltetix.activities;

final /* synthetic */ class SplashActivity$$Lambda$22 implements Runnable {
   private final SplashActivity activity;

   private SplashActivity$$Lambda$22(SplashActivity activity) {
      this.activity = activity;
   }

   private static Runnable get$Lambda(SplashActivity activity) {
      return new SplashActivity$$Lambda$22(activity);
   }

   public static Runnable lambdaFactory$(SplashActivity activity) {
      return new SplashActivity$$Lambda$22(activity);
   }

   @Override
   public void run() {
      SplashActivity._access$lambda$21(this.activity);
   }
}
