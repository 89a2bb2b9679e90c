/*
 * Shows a transparent full-screen dialog announcing a mutual match, with both users' pictures over
 * a particle animation and actions to view the match's profile, start a chat, keep playing or send
 * an invitation. newInstance stores the match's id, name and picture URL in the arguments Bundle,
 * and the getters read them back from there. onCreate caches the server API and application object
 * that onCreateView later uses to load the current user's picture and call getMessages. The
 * background emitters run only between onResume and onPause, and chatWithMatch looks up the
 * matched user's thread in DataProvider's message list.
 */
package com.daltetix.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltetix.Constants;
import com.daltetix.NicheApplication;
import com.daltetix.R;
import com.daltetix.activities.ChatActivity;
import com.daltetix.activities.SlideActivity;
import com.daltetix.apis.DataProvider;
import com.daltetix.apis.ServerApi;
import com.daltetix.objects.MessagesItem;
import com.daltetix.utils.RoundedImageView;
import com.daltetix.utils.Utils;
import com.plattysoft.leonids.ParticleSystem;

import java.util.List;

public class MutualMatchDialogFragment extends DialogFragment {

	public static final String TAG = "mutual_match_dialog";

	private ServerApi api;
	private NicheApplication application;
	
	/**
	 * Set in onCreateView's sibling onCreateDialog; every click handler below dismisses through
	 * this reference.
	 */
	private Dialog dialog = null;
	private RelativeLayout itsAMatchBackground;
	/**
	 * Emitters currently running; null means no animation is active, which both the create and
	 * remove helpers test.
	 */
	private List<ParticleSystem> matchBackgroundEmitters;

	
	/**
	 * Values go into the arguments Bundle rather than fields, so the system restores them if it
	 * re-creates the fragment.
	 */
	public static MutualMatchDialogFragment newInstance(int duid, String username, String pic){
		MutualMatchDialogFragment frag = new MutualMatchDialogFragment();
		Bundle args = new Bundle();
		args.putInt("duid", duid);
		args.putString("username", username);
		args.putString("match_pic", pic);
		frag.setArguments(args);
		return frag;
	}
	
	/**
	 * Falls back to 0 if the argument is missing, for example when the fragment was built without
	 * newInstance.
	 */
	public int getDuid(){
		return getArguments().getInt("duid", 0);
	}
	public String getUsername(){
		return getArguments().getString("username", "");
	}
	public String getMatchPic(){
		return getArguments().getString("match_pic", "");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs before onCreateView, so api and application are set by the time the view
		// code uses them.
		api = NicheApplication.getServerApiInstance();
		application = (NicheApplication) getActivity().getApplication();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog = new Dialog(getActivity(), R.style.MutualMatchDialog);
		// A transparent window background lets only the inflated layout's own background show.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.mutual_match_fragment, container, false);
		
		// background animation
		itsAMatchBackground = (RelativeLayout) view.findViewById(R.id.itsAMatchBackground);
		
		// title text
		TextView itsAMatchMessage = (TextView) view.findViewById(R.id.itsAMatchMessage);
		// The username is the single argument substituted into the its_a_match_message format
		// string.
		itsAMatchMessage.setText(this.getResources().getString(R.string.its_a_match_message, this.getUsername()));
		
		// current user pic
		RoundedImageView itsAMatchProfileImg = (RoundedImageView) view.findViewById(R.id.itsAMatchProfileImg);
		Utils.setImageFromUrl(Utils.turnSIntoM(application.getCurrentUser().mainPic), itsAMatchProfileImg);
		
		// matched user pic
		RoundedImageView itsAMatchFriendImg = (RoundedImageView) view.findViewById(R.id.itsAMatchFriendImg);
		Utils.setImageFromUrl(Utils.turnSIntoM(this.getMatchPic()), itsAMatchFriendImg);
		// Dismisses first, then opens the matched profile, passing the numeric id as a string.
		itsAMatchFriendImg.setOnClickListener(v -> {
			dialog.dismiss();
			Utils.showProfile(getActivity(), String.valueOf(MutualMatchDialogFragment.this.getDuid()));
		});
		
		// start chatting
		TextView itsAMatchStartChatting = (TextView) view.findViewById(R.id.itsAMatchStartChatting);
		itsAMatchStartChatting.setOnClickListener(v -> {
			dialog.dismiss();
			chatWithMatch();
		});
		
		
		// keep playing
		TextView itsAMatchKeepPlaying = (TextView) view.findViewById(R.id.itsAMatchKeepPlaying);
		itsAMatchKeepPlaying.setOnClickListener(v -> dialog.dismiss());
		

		// invite
		LinearLayout itsAMatchInviteFriendsLayout = (LinearLayout) view.findViewById(R.id.itsAMatchInviteFriendsLayout);
		itsAMatchInviteFriendsLayout.setOnClickListener(v -> Utils.sendInvitation(getActivity()));
		// Called each time the view is created.
		api.getMessages();
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// start background animation
		createMatchBackgroundAnimation();
	}

	@Override
	public void onPause() {
		
		// stop background animation
		removeMatchBackgroundAnimation();
		super.onPause();
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		// Skips showing when a fragment with this tag is already attached, so repeated calls do
		// not stack duplicate match dialogs.
		if(manager.findFragmentByTag(tag)==null)
			super.show(manager, tag);
	}
	
	private void createMatchBackgroundAnimation(){
		// Cancels any emitters still held before building new ones, so a second onResume does not
		// leave the earlier set running.
		if(matchBackgroundEmitters!=null) removeMatchBackgroundAnimation();
		matchBackgroundEmitters = Constants.createEmitterArray(getActivity(), itsAMatchBackground);
	}
	/**
	 * Safe to call with no animation running because of the null check; setting the field to null
	 * afterwards lets createMatchBackgroundAnimation start fresh.
	 */
	private void removeMatchBackgroundAnimation(){
		if(matchBackgroundEmitters!=null){
			for(int i=0; i<matchBackgroundEmitters.size(); i++){
				ParticleSystem emitter = matchBackgroundEmitters.get(i);
				emitter.cancel();
			}
			matchBackgroundEmitters.clear();
			matchBackgroundEmitters = null;
		}
	}
	

	// Go to the chat with the matched user, or to the matches page if no thread exists yet.
	private void chatWithMatch(){
		DataProvider data = DataProvider.getInstance();
		MessagesItem item = null;
		// Linear scan comparing each thread's string id with the int id converted to a string, so
		// a match id of 42 finds the item whose getDuid() is "42".
		for(MessagesItem i : data.getMessagesList()){
			if(i.getDuid().equals(String.valueOf(this.getDuid()))){
				item = i;
				break;
			}
		}
		if(item!=null){
			// The thread is marked viewed before it is handed to ChatActivity as the
			// "messagesItem" extra; with no match found, a SlideActivity host switches to its
			// matches page instead, and any other host does nothing.
			item.setViewed(true);
			Intent intent = new Intent(getActivity(), ChatActivity.class);
			intent.putExtra("messagesItem", item);
			startActivity(intent);
		}else if(getActivity() instanceof SlideActivity){
			((SlideActivity) getActivity()).setSlidePostion(SlideActivity.SlidePosition.MATCHES);
		}
	}
}
