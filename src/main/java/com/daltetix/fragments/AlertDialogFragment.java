/*
 * Shows a full-window alert built from an AlertDialogParams: Builder setters fill one params
 * object, create hands it to a new fragment through setParams, and show adds that fragment under
 * TAG. onCreate makes the alert non-cancelable, onCreateDialog paints a translucent window with
 * the params' background color, and onCreateView inflates the params' layout and fills its title,
 * message and two buttons. params has to be set before the fragment is shown, since these
 * callbacks read it; the overridden show drops a request when a fragment with the same tag is
 * already in the manager.
 */
package com.daltetix.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daltetix.R;

public class AlertDialogFragment extends DialogFragment
{
	/**
	 * Builder.show adds every alert under this tag, so with the show override below a second alert
	 * is dropped while one is still present.
	 */
	public static final String TAG = "alert_dialog";
	/**
	 * Kept so the button handlers can pass it to a listener or dismiss it.
	 */
	private Dialog dialog = null;
	private AlertDialogParams params;
	
	/**
	 * Button callback that receives the fragment's Dialog rather than the clicked view; when a
	 * listener is set, the dialog stays open unless the listener dismisses it.
	 */
	public static interface OnClickListener 
	{
		void onClick(DialogInterface dialog);
	}
	
	/**
	 * Mutable settings read by onCreateView: title and message show by default, a null text keeps
	 * the layout's own text, and both buttons stay hidden until a setter shows them.
	 */
	public static class AlertDialogParams 
	{
		public int layoutResourceId = R.layout.alert_dialogfragment;
		
		/**
		 * parseColor reads #AARRGGBB, so this is black with alpha 0xAA, 170 of 255, about two
		 * thirds opaque.
		 */
		public int backgroundColor = Color.parseColor("#AA000000");
		
		public String title = null;
		public boolean showTitle = true;
		
		public String message = null;
		public boolean showMessage = true;
		
		public boolean positiveButtonVisible = false;
		public String positiveButtonText = null;
		public OnClickListener positiveButtonListener = null;
		
		public boolean negativeButtonVisible = false;
		public String negativeButtonText = null;
		public OnClickListener negativeButtonListener = null;

		public AlertDialogParams(int layoutResourceId) {
			this.layoutResourceId = layoutResourceId;
		}
	}
	
	/**
	 * Every setter writes into the one final P and returns this for chaining; create passes that
	 * same object, so fragments from repeated create calls share it and later setter calls reach
	 * them.
	 */
	public static class Builder 
	{
		private final AlertDialogParams P;
		private FragmentActivity activity;
		
		public Builder(FragmentActivity activity)
		{
			this(activity, R.layout.alert_dialogfragment);
		}
		
		public Builder(FragmentActivity activity, int layoutResourceId)
		{
			this.activity = activity;
			P = new AlertDialogParams(layoutResourceId);
		}
		
		public Builder setBackgroundColor(int color) 
		{
			P.backgroundColor = color;
			return this;
		}
				
		public Builder setTitle(String title) 
		{
			P.title = title;
			return this;
		}
		
		public Builder showTitle(boolean showTitle) 
		{
			P.showTitle = showTitle;
			return this;
		}
		
		public Builder setMessage(String message) 
		{
			P.message = message;
			return this;
		}
		
		public Builder showMessage(boolean showMessage) 
		{
			P.showMessage = showMessage;
			return this;
		}
		
		public Builder setPositiveButton(String text) 
		{
			// A null listener makes onCreateView wire the button to just close the dialog.
			return setPositiveButton(text, null);
		}
		
		public Builder setPositiveButton(String text, OnClickListener listener) 
		{
			P.positiveButtonVisible = true;
			P.positiveButtonText = text;
			P.positiveButtonListener = listener;
			return this;
		}
		
		public Builder setNegativeButton(String text) 
		{
			return setNegativeButton(text, null);
		}
		
		public Builder setNegativeButton(String text, OnClickListener listener) 
		{
			P.negativeButtonVisible = true;
			P.negativeButtonText = text;
			P.negativeButtonListener = listener;
			return this;
		}
		
		public AlertDialogFragment create() 
		{
			AlertDialogFragment fragment = new AlertDialogFragment();
			fragment.setParams(P);
			return fragment;
		}
		
		public void show() 
		{
			// With no activity nothing is shown and nothing reports it.
			if(activity!=null){
				AlertDialogFragment fragment = this.create();
				fragment.show(activity.getSupportFragmentManager(), AlertDialogFragment.TAG);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Back presses and touches outside do not close the alert; only the buttons or an explicit
		// dismiss do.
		setCancelable(false);
		// Recreated by the system (a rotation), the fragment has lost its params and their
		// listeners: it closes, with the default params until it is gone.
		if (params == null) {
			params = new AlertDialogParams(R.layout.alert_dialogfragment);
			dismiss();
		}
    }
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
		// params were set through setParams before this runs, or by onCreate for a recreated alert.
		dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		// The backdrop color fills the whole translucent window behind the inflated layout.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(params.backgroundColor));

		return dialog;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup containter, Bundle savedInstanceState) 
	{
	    // attachToRoot is false because the DialogFragment attaches the returned view itself.
	    View view = inflater.inflate(params.layoutResourceId, containter, false);
	    
	    // Each of the four views is used without a null check, so a custom layoutResourceId needs
	    // the ids alertTitle, alertMessage, alertPositiveButton and alertNegativeButton.
	    TextView alertTitle = (TextView) view.findViewById(R.id.alertTitle);
	    if(params.showTitle){
	    	if(params.title!=null){
	    		alertTitle.setText(params.title);
	    	}
	    	alertTitle.setVisibility(View.VISIBLE);
	    }
	    else{
	    	alertTitle.setVisibility(View.GONE);
	    }

	    TextView alertMessage = (TextView) view.findViewById(R.id.alertMessage);
	    if(params.showMessage){
	    	if(params.message!=null){
	    		alertMessage.setText(params.message);
	    	}
	    	alertMessage.setVisibility(View.VISIBLE);
	    }
	    else{
	    	alertMessage.setVisibility(View.GONE);
	    }

	    TextView alertPositiveButton = (TextView) view.findViewById(R.id.alertPositiveButton);
	    if(params.positiveButtonVisible){
	    	alertPositiveButton.setVisibility(View.VISIBLE);
	    	
	    	if(params.positiveButtonText!=null){
	    		alertPositiveButton.setText(params.positiveButtonText);
	    	}
	    	if(params.positiveButtonListener!=null){
	    		alertPositiveButton.setOnClickListener(new View.OnClickListener() {			
					@Override
					public void onClick(View v) {
						params.positiveButtonListener.onClick(dialog);
					}
				});
	    	}
	    	else{
	    		// Without a listener the button just closes the dialog
	    		alertPositiveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
	    	}
	    }
	    else{
	    	alertPositiveButton.setVisibility(View.GONE);
	    }

	    TextView alertNegativeButton = (TextView) view.findViewById(R.id.alertNegativeButton);
	    if(params.negativeButtonVisible){
	    	alertNegativeButton.setVisibility(View.VISIBLE);
	    	if(params.negativeButtonText!=null){
	    		alertNegativeButton.setText(params.negativeButtonText);
	    	}
	    	if(params.negativeButtonListener!=null){
	    		alertNegativeButton.setOnClickListener(new View.OnClickListener() {			
					@Override
					public void onClick(View v) {
						params.negativeButtonListener.onClick(dialog);
					}
				});
	    	}
	    	else{
	    		// Without a listener the button just closes the dialog
	    		alertNegativeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
	    	}
	    }
	    else{
	    	alertNegativeButton.setVisibility(View.GONE);
	    }

	    return view;
	}
	
	// Only show when no fragment with this tag is already present
	@Override
	public void show(FragmentManager manager, String tag) {
		if(manager.findFragmentByTag(tag) == null){
			super.show(manager, tag);
		}
	}
	
	public void setParams(AlertDialogParams params) 
	{
		// Needs to run before the system creates the fragment's dialog and view; a fragment left
		// without params closes itself in onCreate.
		this.params = params;
	}
}
