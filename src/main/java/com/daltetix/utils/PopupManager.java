/*
 * Maps the integer popup type constants to one display method each and shows the matching dialog
 * on the FragmentActivity given at construction. Only the rate-app type shows anything, a
 * RatingDialogFragment on the activity's support fragment manager; the other types log a message
 * and return.
 */
package com.daltetix.utils;

import android.support.v4.app.FragmentActivity;

import com.daltetix.fragments.RatingDialogFragment;

import timber.log.Timber;

public class PopupManager {
	
	 /**
	  * NO_POPUP has no case in display, so it takes the default branch and is logged as an unknown
	  * type.
	  */
	 public static final int NO_POPUP = 0;
	 public static final int FLIRT_POPUP = 1;
	 public static final int UPLOAD_PIC_POPUP = 2;	
	 public static final int RATE_APP_POPUP = 3;
	 public static final int WANTS_TO_MEET_POPUP = 4;
	 public static final int UPGRADE_APP_POPUP = 5;
	
	private FragmentActivity activity = null;
	
	public PopupManager(FragmentActivity activity) {
		// The log line dereferences activity, so a null argument throws here before the field is
		// assigned.
		Timber.d("new PopupManager(%s)", activity.getClass().getSimpleName());
		
		this.activity = activity;
	}
	
	/**
	 * popupId is passed on unchanged; the rate-app popup hands it to
	 * RatingDialogFragment.newInstance and the other methods ignore it.
	 */
	public void display(int popupType, int popupId) {
		Timber.d("display(): type: %d, id: %d", popupType, popupId);
		
		switch(popupType) {
		case FLIRT_POPUP:
			displayFlirtPopup(popupId);
			break;
		case UPLOAD_PIC_POPUP:
			displayUploadPicPopup(popupId);
			break;		
		case RATE_APP_POPUP:
			displayRateAppPopup(popupId);
			break;
		case WANTS_TO_MEET_POPUP: 
			displayWantsToMeetPopup(popupId);
			break;
		case UPGRADE_APP_POPUP:
			displayUpgradeAppPopup(popupId);
			break;
		default:
			Timber.d("display(): Unknown popup type: %d", popupType);
			break;
		}
	}
	
	public void displayFlirtPopup(int popupId) {
		Timber.d("displayFlirtPopup()");
		
		if(activity == null) { 
			Timber.d("displayFlirtPopup() - Error: activity is null");
			
		} else {
			Timber.d("displayFlirtPopup() - Error: not yet implemented");
			
		}
	}
	
	public void displayUploadPicPopup(int popupId) {
		Timber.d("displayUploadPicPopup()");
		
		if(activity == null) { 
			Timber.d("displayUploadPicPopup() - Error: activity is null");
			
		} else {
			Timber.d("displayUploadPicPopup() - Error: not yet implemented");
			
		}
	}
	
	public void displayRateAppPopup(int popupId) {
		Timber.d("displayRateAppPopup()");
		
		if(activity == null) { 
			Timber.d("displayRateAppPopup() - Error: activity is null");
			
		} else {
            // Shown under RatingDialogFragment.TAG so the fragment manager can find the dialog
            // again by that tag.
            RatingDialogFragment.newInstance(popupId, 5, 0.0F, 1.0F).show(activity.getSupportFragmentManager(), RatingDialogFragment.TAG);
		}
	}
	
	public void displayWantsToMeetPopup(int popupId) {
		Timber.d("displayWantsToMeetPopup()");
		
		if(activity == null) { 
			Timber.d("displayWantsToMeetPopup() - Error: activity is null");
			
		} else {
			Timber.d("displayWantsToMeetPopup() - Error: not yet implemented");
			
		}
	}
	
	public void displayUpgradeAppPopup(int popupId) {
		Timber.d("displayUpgradeAppPopup()");
		
		if(activity == null) { 
			Timber.d("displayUpgradeAppPopup() - Error: activity is null");
			
		} else {
			Timber.d("displayUpgradeAppPopup() - Error: not yet implemented");
			
		}
	}
}
