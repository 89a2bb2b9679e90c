package com.daltetix.activities;

import com.facebook.Session;
import com.facebook.SessionState;

/**
 * Hands each session status change to the activity, which stays reachable for as long as the
 * session keeps this callback registered.
 */
final /* synthetic */ class SplashActivity$$Lambda$1 implements Session.StatusCallback {
   private final SplashActivity activity;

   private SplashActivity$$Lambda$1(SplashActivity activity) {
      this.activity = activity;
   }

   private static Session.StatusCallback get$Lambda(SplashActivity activity) {
      return new SplashActivity$$Lambda$1(activity);
   }

   /**
    * Every call builds a new instance, so a callback added earlier cannot be found or removed by
    * calling this again.
    */
   public static Session.StatusCallback lambdaFactory$(SplashActivity activity) {
      return new SplashActivity$$Lambda$1(activity);
   }

   @Override
   public void call(Session session, SessionState state, Exception exception) {
      SplashActivity._access$lambda$0(this.activity, session, state, exception);
   }
}
