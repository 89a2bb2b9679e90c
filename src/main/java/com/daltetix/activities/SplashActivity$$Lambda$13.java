package com.daltetix.activities;

/**
 * Holds the activity strongly, so a posted but not yet run instance keeps that activity alive.
 */
final /* synthetic */ class SplashActivity$$Lambda$13 implements Runnable {
   private final SplashActivity activity;

   private SplashActivity$$Lambda$13(SplashActivity activity) {
      this.activity = activity;
   }

   private static Runnable get$Lambda(SplashActivity activity) {
      return new SplashActivity$$Lambda$13(activity);
   }

   public static Runnable lambdaFactory$(SplashActivity activity) {
      return new SplashActivity$$Lambda$13(activity);
   }

   @Override
   public void run() {
      SplashActivity._access$lambda$12(this.activity);
   }
}
