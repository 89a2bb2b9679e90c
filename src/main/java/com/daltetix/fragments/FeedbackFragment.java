/*
 * Screen for sending free-text feedback: an optional message from the arguments is shown above a
 * text box, and the send button stays disabled until the box has text. Sending posts the text
 * through the server API and closes the screen with the activity's back action, as the done button
 * does. The keyboard's done action sends only when the button is enabled.
 */
package com.daltetix.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltetix.NicheApplication;
import com.daltetix.R;

public class FeedbackFragment extends BaseFragment {
	private ImageView doneButton;
	private TextView feedbackMessage;
	private EditText feedbackText;
	private TextView feedbackButton;
	
	/**
	 * The message may be null, in which case the layout's own text is kept.
	 */
	public static FeedbackFragment newInstance(String feedbackMessage) {
		FeedbackFragment frag = new FeedbackFragment();
		Bundle args = new Bundle();
		args.putString("feedback_message", feedbackMessage);
		frag.setArguments(args);
		return frag;
	}
	
	public String getFeedbackMessage() {
		return getArguments().getString("feedback_message");
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.feedback_fragment, container, false);
    	
    	doneButton = (ImageView)view.findViewById(R.id.doneButton);
    	doneButton.setOnClickListener(v -> getActivity().onBackPressed());
    	
    	feedbackMessage = (TextView)view.findViewById(R.id.feedbackMessage);
    	
    	if(getFeedbackMessage() != null) {
        	feedbackMessage.setText(getFeedbackMessage());
    	}
    	
    	feedbackText = (EditText)view.findViewById(R.id.feedbackText);
    	feedbackText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) { }

			@Override
			public void afterTextChanged(Editable s) {
				// Any non-empty text, even only spaces, enables sending.
				feedbackButton.setEnabled(feedbackText.getText().toString().length() > 0);
			}
    	});
    	
    	// Runs only on later editor actions, by which time feedbackButton below has been assigned.
    	feedbackText.setOnEditorActionListener((v, actionId, event) -> {
      boolean handled = false;
      if (actionId == EditorInfo.IME_ACTION_DONE && feedbackButton.isEnabled()) {
        feedbackButton.performClick();
        handled = true;
      }
      return handled;
    });
    	
    	feedbackButton = (TextView)view.findViewById(R.id.feedbackButton);
    	feedbackButton.setOnClickListener(v -> {
      NicheApplication.getServerApiInstance().sendFeedback(feedbackText.getText().toString());
      getActivity().onBackPressed();
    });
    	// Starts disabled because the watcher runs only on text changes, not for the initial empty
    	// box.
    	feedbackButton.setEnabled(false);
		
		return view;
	}
}
