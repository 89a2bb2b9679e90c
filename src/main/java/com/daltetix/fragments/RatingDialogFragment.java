/*
 * Shows a rating prompt that cannot be cancelled by back press or outside touch and routes the
 * user by the star value chosen. newInstance packs the star count, initial rating, step size and
 * popup id into the arguments, and the getters supply defaults of 5 stars, rating 0, step 1 and id
 * 0. The first rating change dismisses the dialog: 4.0 or higher opens the app's store listing,
 * falling back to the web page, and anything lower opens FeedbackActivity with a prefilled
 * message. The title and message texts in the layout are used as format strings that receive the
 * app name.
 */
package com.daltetix.fragments;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.daltetix.R;
import com.daltetix.activities.FeedbackActivity;

public class RatingDialogFragment extends DialogFragment {

	public static final String TAG = "rating_dialog";
	
	private Dialog dialog = null;

	
	public static RatingDialogFragment newInstance(int popupId, int numStars, float initialRating, float stepSize){
		RatingDialogFragment frag = new RatingDialogFragment();
        Bundle args = new Bundle();
        args.putInt("popup_id", popupId);
        args.putInt("num_stars", numStars);
        args.putFloat("initial_rating", initialRating);
        args.putFloat("step_size", stepSize);
        frag.setArguments(args);
        return frag;
	}
	
	public int getPopupId(){
		return getArguments().getInt("popup_id", 0);
	}
	public int getNumStars(){
		return getArguments().getInt("num_stars", 5);
	}
	public float getInitialRating(){
		return getArguments().getFloat("initial_rating", 0.0f);
	}
	public float getStepSize(){
		return getArguments().getFloat("step_size", 1.0f);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With the dialog not cancelable, it closes only through a rating change or the positive
		// button.
		setCancelable(false);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog = new Dialog(getActivity(), R.style.RatingDialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.rating_dialogfragment, container, false);
		
		// title message
		TextView alertTitle = (TextView) view.findViewById(R.id.alertTitle);
		// The layout's own title text acts as the format string, with the app name substituted
		// into it.
		alertTitle.setText(String.format(	alertTitle.getText().toString(),
											getString(R.string.app_name)));
		
		// content message
		TextView alertMessage = (TextView) view.findViewById(R.id.alertMessage);
		alertMessage.setText(String.format(	alertMessage.getText().toString(),
											getString(R.string.app_name)));
		
		// rating bar
		RatingBar alertReatingBar = (RatingBar) view.findViewById(R.id.alertRatingBar);
		alertReatingBar.setNumStars(this.getNumStars());
		// The initial rating is applied before the listener is attached, so it does not trigger
		// the dismiss and redirect below.
		alertReatingBar.setRating(this.getInitialRating());
		alertReatingBar.setStepSize(this.getStepSize());
		// Threshold example: with step 0.5, a rating of 4.0 or 4.5 goes to the store, while 3.5
		// goes to feedback.
		alertReatingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
			dialog.dismiss();
			if(rating>=4.0f){
				Intent intent = new Intent(Intent.ACTION_VIEW);
		        // The market scheme targets an installed store app, using this app's package name.
		        intent.setData(Uri.parse("market://details?id="+getActivity().getPackageName()));
		        try {
		        	startActivity(intent);
		        } catch (ActivityNotFoundException e) {
		        	// no store app on the device: its web page instead
		        	intent.setData(Uri.parse("https://play.google.com/store/apps/details?id="+getActivity().getPackageName()));
		        	startActivity(intent);
		        }
		        
			}else{
				// FeedbackActivity receives the rating_feedback_message text, formatted with the
				// app name, as its "feedback_message" extra.
				Intent intent = new Intent(getActivity(), FeedbackActivity.class);
		        intent.putExtra("feedback_message",
		        		String.format(getString(R.string.rating_feedback_message),
											getString(R.string.app_name)));
		        startActivity(intent);
			}
		});
		
		// dismiss button
		Button alertPositiveButton = (Button) view.findViewById(R.id.alertPositiveButton);
		alertPositiveButton.setOnClickListener(v -> dialog.dismiss());
		
		return view;
	}
	
	@Override
	public void show(FragmentManager manager, String tag) {
		// Same guard as the match dialog: a second show with a tag already present is ignored.
		if(manager.findFragmentByTag(tag)==null)
			super.show(manager, tag);
	}

}
