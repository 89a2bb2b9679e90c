/*
 * Shows the user's message threads in a pull-to-refresh list split into two tabs, mutual matches
 * and other chats, with a name-prefix search and a multi-select delete mode. Data lives in the
 * shared DataProvider list; the fragment asks ServerApi for messages when nothing is cached, on a
 * pull, or after opening a chat, and the MessagesLoadedEvent from the bus reruns the filter. The
 * adapter's Filter reads the full provider list each time, keeps the current tab's items whose
 * names start with the search text, swaps that result in as the shown list and then refreshes the
 * tab badges. setEdit switches rows to checkboxes whose ticks mark items for the delete button,
 * and bus events are received only between onStart and onStop.
 */
package com.daltetix.fragments;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltetix.NicheApplication;
import com.daltetix.R;
import com.daltetix.activities.ChatActivity;
import com.daltetix.activities.SlideActivity;
import com.daltetix.apis.ApiErrorEvent;
import com.daltetix.apis.DataProvider;
import com.daltetix.apis.ServerApi;
import com.daltetix.components.SlideActivityEvents;
import com.daltetix.events.MessagesLoadedEvent;
import com.daltetix.gcm.NotificationReceiver;
import com.daltetix.objects.MessagesItem;
import com.daltetix.utils.EventBus;
import com.daltetix.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MessagesFragment extends BaseFragment implements SlideActivityEvents{
	private View view;
	private ListMatchesAdapter listMatchesAdapter;
	private TextView chatTabButton;
	private TextView matchesTabButton;
	private EditText searchMatches;
	private ServerApi serverApi;
	private LinearLayout matchesTabLayout;
	private PullToRefreshListView matchesList;
	private TextView matchesDeleteButton;
	private LinearLayout matchesInviteFriendsLayout;
	private TextView inviteFriendsText;
	/**
	 * When true, rows show delete checkboxes and are not clickable; it changes through setEdit and
	 * is cleared in onDestroy.
	 */
	private boolean edit=false;
	DataProvider dataProvider = DataProvider.getInstance();
	TextView textNoMatches;
	/**
	 * Selects the tab the filter fills: true keeps only mutual matches, false keeps only the rest.
	 */
	boolean showMatches = false;
	/**
	 * Appended to a tab's base label when its count is positive, so a count of 3 adds " (3)".
	 */
	private String countTemplate=" (%d)";
	private String chatTabButtonText;
	private String matchesTabButtonText;


	public static MessagesFragment newInstance() {
		MessagesFragment frag = new MessagesFragment();
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		serverApi=NicheApplication.getServerApiInstance();	
	}

	/**
	 * Only starts a request; the result arrives later on the bus as a MessagesLoadedEvent or an
	 * ApiErrorEvent.
	 */
	public void forceRefresh(){
		serverApi.getMessages();
	}
	@Override
	public void onStart(){
		super.onStart();
		// Registered only while started, so events arriving while stopped are not delivered here;
		// onResume then re-filters the cached list or fetches.
		EventBus.register(this);
	}
	@Override
	public void onStop(){
		super.onStop();
		EventBus.unregister(this);
	}
	@Override
	public void onResume(){
		super.onResume();
		// Cached data is shown straight away; a missing or empty list triggers a fetch instead.
		if(dataProvider.getMessagesList()!=null&&!dataProvider.getMessagesList().isEmpty()){
			filter();
		}else if(serverApi!=null){
			forceRefresh();
		}
	}
	@Override
	public void onPause(){
		super.onPause();
		// Clears every mark in the shown list and the tick counter, so coming back to the screen
		// starts with nothing selected.
		List<MessagesItem> matches=listMatchesAdapter.getList();
		for(MessagesItem item:matches){
			if(item.isMarkedForDeletion()){
				item.setMarkedForDeletion(false);
			}
		}
		listMatchesAdapter.resetCounter();
		listMatchesAdapter.notifyDataSetChanged();
	}
	
	
	@Override
	public void onDestroy(){
		List<MessagesItem> matches=listMatchesAdapter.getList();
		for(MessagesItem item:matches){
			if(item.isMarkedForDeletion()){
				item.setMarkedForDeletion(false);
			}
		}
		listMatchesAdapter.notifyDataSetChanged();
		// If the fragment is destroyed while editing, edit is cleared and Utils.handleMoveFragment
		// is called with "right".
		if(edit){
			edit=false;
			Utils.handleMoveFragment(getActivity(), "right");
		}
		super.onDestroy();
	}
	
	@Subscribe
	public void onMessagesLoadedEvent(MessagesLoadedEvent event){
		// The event can arrive before an adapter exists; creating one here lets the filter below
		// run.
		if(listMatchesAdapter==null){
			setMatchItemAdapter();
		}
		// Stops the pull-to-refresh spinner if one is showing.
		if(matchesList.isRefreshing()){
			matchesList.onRefreshComplete();
		}
		filter();
	}
	
	@Subscribe
	public void onApiErrorEvent(ApiErrorEvent event) {
		// A failed pull-to-refresh ends its spinner and tells the user why.
		if("getMessages".equals(event.getInvokingMethod()) && matchesList.isRefreshing()){
			matchesList.onRefreshComplete();
			Utils.error(getActivity(), event.getErrorString());
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		view = getActivity().getLayoutInflater().inflate(R.layout.matches_fragment, container, false);
		searchMatches = (EditText) view.findViewById(R.id.searchMatches);
		textNoMatches = (TextView) view.findViewById(R.id.textNoMatches);
		matchesDeleteButton=(TextView) view.findViewById(R.id.matchesDeleteButton);
		matchesTabLayout = (LinearLayout) view.findViewById(R.id.matchesTabLayout);
		chatTabButton = (TextView) view.findViewById(R.id.chatTabButton);
		matchesTabButton = (TextView) view.findViewById(R.id.matchesTabButton);
		matchesList=(PullToRefreshListView) view.findViewById(R.id.matchesList);
		matchesInviteFriendsLayout = (LinearLayout) view.findViewById(R.id.matchesInviteFriendsLayout);
		inviteFriendsText = (TextView) view.findViewById(R.id.inviteFriendsText);
		// The layout's labels are kept so updateChatCount rebuilds each label from its base text
		// instead of appending to an earlier count.
		chatTabButtonText = chatTabButton.getText().toString();
		matchesTabButtonText = matchesTabButton.getText().toString();
		// Opening the list dismisses the notification posted under
		// NotificationReceiver.NOTIFICATION_ID.
		NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(
				Activity.NOTIFICATION_SERVICE);
		notificationManager.cancel(NotificationReceiver.NOTIFICATION_ID);
		
		matchesList.setOnRefreshListener(refreshView -> forceRefresh());
		
		// The adapter must exist before the listeners, since the search watcher and tab buttons
		// call its filter.
		setMatchItemAdapter();
		setListener();
		
		return view;
	}
	
	
	/**
	 * Called after every filter publish: the first count goes on the chat tab, the count from
	 * matches on the matches tab, and then the host's controls are updated, which requires the
	 * hosting activity to be a SlideActivity.
	 */
	public void updateChatCount(){
		int newChatCount =dataProvider.getNewMessagesCount();
		if(newChatCount>0){
			chatTabButton.setText(chatTabButtonText+String.format(countTemplate, newChatCount));
		}else{
			chatTabButton.setText(chatTabButtonText);
		}
		newChatCount = dataProvider.getNewMessagesCountFromMatches();
		if(newChatCount>0){
			matchesTabButton.setText(matchesTabButtonText+String.format(countTemplate, newChatCount));
		}else{
			matchesTabButton.setText(matchesTabButtonText);
		}
		
		((SlideActivity)getActivity()).updateControls();
	}

	private void setListener() {

		searchMatches.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every keystroke reruns the filter with the whole field text as the name prefix.
				listMatchesAdapter.getFilter().filter(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Highlights this tab, dims the other, sets showMatches and refilters with the current
		// search text.
		matchesTabButton.setOnClickListener(v -> {
			matchesTabButton.setTextColor(getResources().getColor(R.color.GhostWhite));
			matchesTabButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rect_selection_on_left));
			chatTabButton.setTextColor(getResources().getColor(R.color.daltetix_blue));
			chatTabButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rect_selection_off_right));
			showMatches = true;
			filter();
		});
		
		chatTabButton.setOnClickListener(v -> {
				matchesTabButton.setTextColor(getResources().getColor(R.color.daltetix_blue));
				matchesTabButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rect_selection_off_left));
				chatTabButton.setTextColor(getResources().getColor(R.color.GhostWhite));
				chatTabButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rect_selection_on_right));
				showMatches = false;
				filter();
		});

		matchesDeleteButton.setOnClickListener(v -> {
			// delete the marked items of both tabs on the server and drop them from the full list
			Iterator<MessagesItem> it = dataProvider.getMessagesList().iterator();
				while(it.hasNext()){
					MessagesItem item = it.next();
					if(item.isMarkedForDeletion()){
						serverApi.deleteFriend(item.getDuid());
						serverApi.deleteThread(item.getThreadId());
						it.remove();
					}
				}
				// drop them from the shown list as well
				Iterator<MessagesItem> itShown = listMatchesAdapter.getList().iterator();
				while(itShown.hasNext()){
					MessagesItem item = itShown.next();
					if(item.isMarkedForDeletion()){
						itShown.remove();
					}
				}
				
				filter();
				// Counter and button go back to the unselected state; the button stays hidden
				// until a box is ticked again.
				listMatchesAdapter.resetCounter();
				matchesDeleteButton.setText(getResources().getString(R.string.matchesDeleteButton_text));
				matchesDeleteButton.setVisibility(View.GONE);
				
		});
		
		matchesInviteFriendsLayout.setOnClickListener(v -> Utils.sendInvitation(getActivity()));
	}	
	
	/**
	 * Filtering is asynchronous; the shown list and tab counts change only when publishResults
	 * runs.
	 */
	public void filter(){
		listMatchesAdapter.getFilter().filter(searchMatches.getText().toString());
	}

	/**
	 * The adapter starts on the provider's list itself, or an empty list, and is filtered at once
	 * so the first display follows the current tab and search text.
	 */
	public void setMatchItemAdapter() {
		if(dataProvider.getMessagesList()!=null){
			listMatchesAdapter = new ListMatchesAdapter(getActivity(),dataProvider.getMessagesList());
		}else{
			listMatchesAdapter = new ListMatchesAdapter(getActivity(),new ArrayList<>());
		}
		matchesList.setAdapter(listMatchesAdapter);
		filter();
	}
	/**
	 * Only an unviewed item changes the provider's counts and the tab badges; the refresh after
	 * starting the chat requests fresh messages.
	 */
	private void openChatActivity(MessagesItem item){
		if(!item.isViewed()){
			item.setViewed(true);
			DataProvider.getInstance().updateMessageCounts();
			updateChatCount();
		}
		Intent intent = new Intent(getActivity(), ChatActivity.class);
		intent.putExtra("messagesItem", item);
		startActivity(intent);
		forceRefresh();
	}
	
	
	/**
	 * Row view references; getView sets one as each row's tag.
	 */
	private static class ViewHolder {
		public ImageView matchItemImage;
		public TextView matchItemName;
		public TextView matchItemInfo;
		public CheckBox matchItemSelect;
		public ImageView matchItemUnread;
	}

	/**
	 * Shows listMatchItems, which each filter publish replaces wholesale; checkCounter counts
	 * boxes ticked since the last reset.
	 */
	public class ListMatchesAdapter extends BaseAdapter implements Filterable{
		Activity activity;
		public List<MessagesItem> listMatchItems;
		private Filter filter;
		int checkCounter=0;

		public ListMatchesAdapter(Activity activity, List<MessagesItem> listMatchItems) {
			this.activity = activity;
			this.listMatchItems = listMatchItems;
			if(this.listMatchItems==null){
				this.listMatchItems=new ArrayList<>();
			}
		}
		
		public void resetCounter(){
			checkCounter=0;
		}
		public List<MessagesItem> getList(){
			return listMatchItems;
		}
		
		@Override
		public int getCount() {
			return listMatchItems.size();
		}

		@Override
		public Object getItem(int arg0) {
			return listMatchItems.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return 1;
		}
		
		@Override
		public void notifyDataSetChanged(){
			super.notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			final MessagesItem item = listMatchItems.get(position);
			final ViewHolder viewHolder;
			viewHolder = new ViewHolder();
			LayoutInflater inflater = activity.getLayoutInflater();
			view = inflater.inflate(R.layout.matches_item, null);
			viewHolder.matchItemSelect=(CheckBox)view.findViewById(R.id.matchItemSelect);
			viewHolder.matchItemUnread = (ImageView) view.findViewById(R.id.matchItemUnread);
			viewHolder.matchItemImage = (ImageView) view.findViewById(R.id.matchItemImage);
			viewHolder.matchItemName = (TextView) view.findViewById(R.id.matchItemName);
			viewHolder.matchItemInfo = (TextView) view.findViewById(R.id.matchItemInfo);
			Utils.setImageFromUrl(item.getPic(), viewHolder.matchItemImage);
			if(item.isViewed()){
				viewHolder.matchItemUnread.setVisibility(View.GONE);
			}else{
				viewHolder.matchItemUnread.setVisibility(View.VISIBLE);
			}
			// In edit mode the delete button shows once any bound row is already marked; outside
			// edit mode the button and checkboxes are hidden.
			if(edit){
				if(item.isMarkedForDeletion()){
					matchesDeleteButton.setVisibility(View.VISIBLE);
				}
				viewHolder.matchItemSelect.setVisibility(View.VISIBLE);
				// The checked state is restored before the listener is attached, so restoring a
				// mark does not change checkCounter.
				viewHolder.matchItemSelect.setChecked(item.isMarkedForDeletion());
				viewHolder.matchItemSelect.setOnCheckedChangeListener((buttonView, isChecked) ->{
						item.setMarkedForDeletion(isChecked);
						// Ticking two boxes makes the counter 2 with the numbered label; unticking
						// one leaves 1, still numbered; unticking the last takes the else branch
						// back to the plain label and a hidden button.
						if(isChecked){
							checkCounter++;
							matchesDeleteButton.setText(getResources().getString(R.string.matchesDeleteButton_text_num,checkCounter));
							matchesDeleteButton.setVisibility(View.VISIBLE);
						}else if(checkCounter>1){
							checkCounter--;
							matchesDeleteButton.setText(getResources().getString(R.string.matchesDeleteButton_text_num,checkCounter));
						}else{
							checkCounter--;
							matchesDeleteButton.setText(getResources().getString(R.string.matchesDeleteButton_text));
							matchesDeleteButton.setVisibility(View.GONE);
						}
				});
			}else{
				matchesDeleteButton.setVisibility(View.GONE);
				viewHolder.matchItemSelect.setVisibility(View.GONE);
			}

			view.setTag(viewHolder);
			// Shows "username / age" when an age is present and non-empty, otherwise just the
			// username.
			viewHolder.matchItemName.setText(item.getAge()!=null && ! item.getAge().isEmpty() ? item.getUsername() + " / " + item.getAge() : item.getUsername());

			// A row without a last message falls back to the fixed "Matched on " text.
			if(item.getMessage()!=null&&!"".equals(item.getMessage())){
				viewHolder.matchItemInfo.setText(item.getMessage());
			}else{
				viewHolder.matchItemInfo.setText("Matched on ");
			}
			// Rows open a chat only outside edit mode; the click reads the item at this position
			// from the list current at click time.
			if(!edit){
				view.setOnClickListener(v -> {
						MessagesItem clickedItem = listMatchItems.get(position);
						openChatActivity(clickedItem);
				});
			}
			return view;
		}
		
		@Override
		public Filter getFilter(){
			// One Filter is created lazily and reused for every search and tab change.
			if(filter==null){
				filter = new Filter(){
					@Override
					protected void publishResults(CharSequence constraint, FilterResults results) {
						// A null result keeps the old list; the redraw and badge update happen on
						// every publish.
						if(results.values!=null){
							listMatchItems=(List<MessagesItem>) results.values;
						}
						notifyDataSetChanged();	
						updateChatCount();
					}

					@Override
					protected FilterResults performFiltering(CharSequence prefix) {
						FilterResults results = new FilterResults();
						List<MessagesItem> filteredList = new ArrayList<MessagesItem>();
						
						// split the messages into mutual matches and chats
						if(dataProvider.getMessagesList()!=null){
								// Only names starting with the typed text; each goes to exactly one
								// tab: mutual matches when showMatches is set, all others otherwise.
								for (final MessagesItem item : dataProvider.getMessagesList()) {
									// Both sides are lowercased, so "al" keeps "Alex", and an
									// empty search keeps every name.
									if(!item.getUsername().toLowerCase().startsWith(prefix.toString().toLowerCase())) continue;
									if(showMatches&&item.isMutualMatch()){
										filteredList.add(item);
									}else if(!showMatches&&!item.isMutualMatch()){
										filteredList.add(item);
									}
								}
						}
						// performFiltering runs off the UI thread, so the empty-state text is
						// toggled through runOnUiThread; it shows only on the matches tab when no
						// item passed.
						if(textNoMatches!=null){
							if(showMatches&&filteredList.size()==0){
								activity.runOnUiThread(() -> textNoMatches.setVisibility(View.VISIBLE));
							}else{
								activity.runOnUiThread(() -> textNoMatches.setVisibility(View.GONE));
							}
						}
						
						results.count = filteredList.size();
						results.values = filteredList;
						return results;
					}	
				};
			}
			return filter;
		}
	}

	public void setEdit(Boolean value){
		// Only a real change redraws the rows, which rebinds checkboxes or click listeners for the
		// new mode.
		if(edit!=value){
			edit=value;
			listMatchesAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onSlideActivityPartSetVisible(SlideActivity sender) {
		// When this part of the slide host becomes visible, touch scrolling is turned on; becoming
		// gone does nothing here.
		sender.setTouchScrollEnabled(true);
	}

	@Override
	public void onSlideActivityPartSetGone(SlideActivity sender) {
		
	}
}
