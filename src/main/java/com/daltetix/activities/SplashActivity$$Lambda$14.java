package com.daltetix.activities;

final /* synthetic */ class SplashActivity$$Lambda$14 implements Runnable {
   private final SplashActivity activity;
   private final String[] values;

   private SplashActivity$$Lambda$14(SplashActivity activity, String[] values) {
      this.activity = activity;
      // The array is stored by reference, not copied, so changes made to it before run() are seen
      // by the activity.
      this.values = values;
   }

   private static Runnable get$Lambda(SplashActivity activity, String[] values) {
      return new SplashActivity$$Lambda$14(activity, values);
   }

   public static Runnable lambdaFactory$(SplashActivity activity, String[] values) {
      return new SplashActivity$$Lambda$14(activity, values);
   }

   @Override
   public void run() {
      SplashActivity._access$lambda$13(this.activity, this.values);
   }
}
