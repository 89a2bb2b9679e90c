package com.daltetix.activities;

import android.content.DialogInterface;

import com.daltetix.fragments.AlertDialogFragment;

/**
 * The callback receives only the dialog, with no button index, so each button needing its own
 * action gets a separate listener such as this one.
 */
final /* synthetic */ class SplashActivity$$Lambda$4 implements AlertDialogFragment.OnClickListener {
   private final SplashActivity activity;

   private SplashActivity$$Lambda$4(SplashActivity activity) {
      this.activity = activity;
   }

   private static AlertDialogFragment.OnClickListener get$Lambda(SplashActivity activity) {
      return new SplashActivity$$Lambda$4(activity);
   }

   public static AlertDialogFragment.OnClickListener lambdaFactory$(SplashActivity activity) {
      return new SplashActivity$$Lambda$4(activity);
   }

   @Override
   public void onClick(DialogInterface dialog) {
      SplashActivity._access$lambda$3(this.activity, dialog);
   }
}
