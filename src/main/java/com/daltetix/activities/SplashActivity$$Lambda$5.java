package com.daltetix.activities;

import android.content.DialogInterface;

import com.daltetix.fragments.AlertDialogFragment;

/**
 * No button index reaches this callback, only the dialog, so this instance is tied to whichever
 * single button it was set on.
 */
final /* synthetic */ class SplashActivity$$Lambda$5 implements AlertDialogFragment.OnClickListener {
   private final SplashActivity activity;

   private SplashActivity$$Lambda$5(SplashActivity activity) {
      this.activity = activity;
   }

   private static AlertDialogFragment.OnClickListener get$Lambda(SplashActivity activity) {
      return new SplashActivity$$Lambda$5(activity);
   }

   public static AlertDialogFragment.OnClickListener lambdaFactory$(SplashActivity activity) {
      return new SplashActivity$$Lambda$5(activity);
   }

   @Override
   public void onClick(DialogInterface dialog) {
      SplashActivity._access$lambda$4(this.activity, dialog);
   }
}
