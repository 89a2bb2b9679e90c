/*
 * Shows a grid of users fetched page by page from the server API and, when a cell is tapped,
 * requests that user's profile and hands it to the hosting SlideActivity to show. Pages are
 * requested through requestResultsNextPage, which bumps currentPage and sets loadingData. Results
 * arrive later as bus events, which append to the shared items list through the adapter and clear
 * loadingData. The scroll listener asks for the next page as the user nears the bottom. Vote
 * events either mark an item as voted yes or fade it out and remove it. Bus handlers are
 * registered only between onStart and onStop, and the picture receiver only between onResume and
 * onPause.
 */
package com.daltetix.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daltetix.NicheApplication;
import com.daltetix.R;
import com.daltetix.activities.SlideActivity;
import com.daltetix.apis.ApiErrorEvent;
import com.daltetix.apis.ServerApi;
import com.daltetix.events.ChatGridPageLoadedEvent;
import com.daltetix.events.UserProfileLoadedEvent;
import com.daltetix.events.UserProfileShownEvent;
import com.daltetix.events.UserProfileVotedEvent;
import com.daltetix.objects.ChatGridItem;
import com.daltetix.objects.ChatGridResult;
import com.daltetix.utils.EventBus;
import com.daltetix.utils.RoundedImageView;
import com.daltetix.utils.Utils;
import com.hannesdorfmann.CircleProgressView;
import com.squareup.otto.Subscribe;

import java.util.LinkedList;

import timber.log.Timber;

/**
 * ChatGridFragment shows a paged grid of users; tapping one loads
 * and shows that user's profile.
 */
public class ChatGridFragment extends UserProfileHolderFragment 
	implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener{

	/**
	 * Page size used by newInstance() and as the fallback in getItemsPerPage.
	 */
	public final static int DEFAULT_ITEMS_PER_PAGE = 30;
	/**
	 * Number of rows from the end of the loaded items at which onScroll asks for another page; it
	 * is multiplied by the column count to get an item count.
	 */
	public final static int AUTO_LOAD_ROWS_THRESHOLD = 3;
	
	private ServerApi api = null;
	private NicheApplication application = null;
	private SlideActivity mSlideActivity;
	
	private ViewGroup chatGridParent;
	private RoundedImageView radarProfileImg;
	private TextView radarCantFindPeople;
	private LinearLayout radarInviteFriendsLayout;
	private CircleProgressView circleProgressView;
	private GridView chatGrid;
	private ChatGridAdapter chatGridAdapter;
	private ViewGroup chatGridLoading;
	private ViewGroup profileHolder;
	
	/**
	 * Last page number requested; requestResultsNextPage pre-increments it, so the first request
	 * after a reset to 0 asks for page 1.
	 */
	private int currentPage = 0;
	/**
	 * True while a page request is outstanding, which keeps onScroll from issuing another; cleared
	 * by onChatGridPageLoaded and also reset in onStart and onStop so an unhandled page event
	 * cannot leave paging blocked.
	 */
	private boolean loadingData = false;
	/**
	 * Total item count when onScroll last requested a page; no new request is made until the total
	 * differs, that is until the previous page has been appended.
	 */
	private int mPrevTotalItemCount = 0;
	
	/**
	 * Shared by the fragment and its adapter and created by the first adapter; because it lives on
	 * the fragment, a later onCreateView builds a new adapter over the same items.
	 */
	private LinkedList<ChatGridItem> items = null;

	/**
	 * Cell and duid of the last accepted tap; the cell shows the loading spinner and is the one
	 * faded out when a no vote arrives.
	 */
	private View clickedView = null;
	private String clickedDuid = null;
	
	/**
	 * Lock allowing one profile load at a time: set on tap, cleared by the matching profile-shown
	 * event or by any API error.
	 */
	private boolean userProfileLoading = false;
	
	public static ChatGridFragment newInstance(){		
		return newInstance(DEFAULT_ITEMS_PER_PAGE);
	}
	
	public static ChatGridFragment newInstance(int itemsPerPage){
		ChatGridFragment frag = new ChatGridFragment();
		Bundle args = new Bundle();
		args.putInt("items_per_page", itemsPerPage);
		frag.setArguments(args);
		return frag;
	}
	
	/**
	 * Reads the page size stored by newInstance, falling back to the default when the key is
	 * absent.
	 */
	public int getItemsPerPage(){
		return getArguments().getInt("items_per_page", DEFAULT_ITEMS_PER_PAGE);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Timber.d("onCreate()");
		// The application and API are fetched once per fragment instance, and the API's pool
		// status is switched on only with that first fetch.
		if(application == null) {
			application = (NicheApplication)getActivity().getApplication();
			
			if(api == null) {
				api = NicheApplication.getServerApiInstance();
				api.setPoolStatus(true);
			}
		}

		// mSlideActivity stays null under any other host, and onUserProfileLoaded calls it, so
		// profiles can only be shown under a SlideActivity.
		if(mSlideActivity == null && getActivity() instanceof SlideActivity) {
			mSlideActivity = (SlideActivity)getActivity();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		EventBus.register(this);
		loadingData = false;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Timber.d("onStop()");
		EventBus.unregister(this);
		loadingData = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Timber.d("onResume()");
		// An empty adapter means nothing is loaded yet, so paging restarts from page 1; onScroll
		// cannot start this case because an empty total equals the initial mPrevTotalItemCount of
		// 0.
		if (chatGridAdapter.getCount() == 0) {
			currentPage = 0;
			requestResultsNextPage();
		}
		
		// Tracks upload state of the current user's picture so the header image is blanked during
		// upload and reloaded when done; unregistered in onPause.
		IntentFilter filter = new IntentFilter();
		filter.addAction("DefaultPictureUpdated");
		filter.addAction("DefaultPictureUploading");
		getActivity().registerReceiver(broadcastReceiver,filter);		
	}
	
	@Override
	public void onPause() {
		Timber.d("onPause()");
		super.onPause();
		getActivity().unregisterReceiver(broadcastReceiver);		
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.chatgrid_fragment, container, false);
		Timber.d("onCreateView()");
		 chatGridParent = (ViewGroup)view.findViewById(R.id.chatGridParent);
		 radarProfileImg = (RoundedImageView)view.findViewById(R.id.radarProfileImg);
		 radarCantFindPeople = (TextView)view.findViewById(R.id.radarCantFindPeople);		
		 radarInviteFriendsLayout = (LinearLayout)view.findViewById(R.id.radarInviteFriendsLayout);		
		 circleProgressView = (CircleProgressView)view.findViewById(R.id.circleProgressView);
		 
		 // Must run before the search display below, which reads items.size() and needs the list
		 // the adapter creates.
		 chatGridAdapter = new ChatGridAdapter();
		 chatGrid = (GridView)view.findViewById(R.id.chatGrid);
		 chatGrid.setAdapter(chatGridAdapter);
		 chatGrid.setOnScrollListener(this);
		 chatGrid.setOnItemClickListener(this);
		 
		 chatGridLoading = (ViewGroup)view.findViewById(R.id.chatGridLoading);
		 circleProgressView = (CircleProgressView)view.findViewById(R.id.circleProgressView);
		 
		 radarProfileImg = (RoundedImageView)view.findViewById(R.id.radarProfileImg);
		 
		 profileHolder = (ViewGroup)view.findViewById(R.id.profileHolder);
		 
		 // display the search animation while waiting for the server
		 setSearchVisibleAndAnimate(items.size() == 0);
		 
		 return view;
	}
	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		  if (intent.getAction().equals("DefaultPictureUploading")) {
            if (radarProfileImg != null && radarProfileImg.isShown()) {            
                radarProfileImg.setImageDrawable(null);
            }
		  } else if (intent.getAction().equals("DefaultPictureUpdated")) {
            setProfilePicture(radarProfileImg);
		  }
		}
	};
	
	// sets the profile picture of the current user
	public void setProfilePicture(ImageView view){
		// Nothing is loaded when there is no current user.
		if(application.getCurrentUser() != null){
			String img = Utils.turnSIntoM(application.getCurrentUser().mainPic);
			Utils.setImageFromUrl(img, view);
		}
	}
	
	public void requestResultsNextPage(){
		// With currentPage at 2 this asks for page 3; the answer comes back as a
		// ChatGridPageLoadedEvent.
		api.getChatGridPage(++currentPage, getItemsPerPage());
		loadingData = true;
	}
	
	/**
	 * Starts a profile load for the tapped cell unless one is already loading or a profile view
	 * already sits in profileHolder; the cell's spinner stays until the matching profile-shown
	 * event.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// start loading the user profile
		if(!userProfileLoading && profileHolder.getChildCount() == 0) {
			userProfileLoading = true;
			ChatGridItem item = chatGridAdapter.getItem(position);
			
			clickedView = view;
			clickedDuid = item.getDuid();
			clickedView.findViewById(R.id.chatGridItemLoading).setVisibility(View.VISIBLE);
			
			api.getProfile(item.getDuid());
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) { }

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// calculate how far from the bottom of the screen to auto-load more
		final int loadFromBottomCount = chatGrid.getNumColumns() * AUTO_LOAD_ROWS_THRESHOLD;
		// Example: with 3 columns the margin is 9 items; with 60 loaded and items 40 to 51
		// visible, 52 >= 51, so another page is wanted.
		final boolean loadMore = (firstVisibleItem + visibleItemCount) >= (totalItemCount - loadFromBottomCount);
		// onScroll fires many times for the same total, so comparing with the total at the last
		// request stops duplicate requests for one page.
		final boolean totalUnchanged = totalItemCount == mPrevTotalItemCount;
		
		// only load more if we're not already waiting on more data, and the total
		// grid items hasn't changed yet
		if (loadMore && !totalUnchanged && !loadingData) {
			mPrevTotalItemCount = totalItemCount;
            requestResultsNextPage();
		}		
	}
	
	@Override
	public ViewGroup getProfileHolder() {
		return profileHolder;
	}
	
	/**
	 * Adapter backing the GridView; holds the loaded result items
	 * and displays them to the user
	 */
	private class ChatGridAdapter extends BaseAdapter {
		
		public ChatGridAdapter() {
			if(items == null) items = new LinkedList<ChatGridItem>();
		}
			
		/**
		 * Appends in the order given and refreshes the grid once for the whole batch.
		 */
		public void addResults(LinkedList<ChatGridItem> newItems) {		
			for(ChatGridItem item : newItems) {
				items.add(item);
			}
			
			notifyDataSetChanged();
		}
		
		/**
		 * Removes the first element that equals the given item.
		 */
		public void removeItem(ChatGridItem item) {
			items.remove(item);
			notifyDataSetChanged();
		}
		
		public int getCount() {
			return items.size();
		}

		public ChatGridItem getItem(int position) {
			return items.get(position);
		}

		/**
		 * Linear search by duid; returns null when nothing matches, and the first match wins if
		 * duids repeat.
		 */
		public ChatGridItem findItemByDuid(String duid) {
			ChatGridItem found = null;
			for(ChatGridItem item : items) {
				if(item.getDuid().equals(duid)) {
					found = item;
					break;
				}
			}
					
			return found;
		}
		
		public long getItemId(int position) {
			// Parses the duid as a long, so a non-numeric duid throws NumberFormatException.
			return Long.valueOf(items.get(position).getDuid());
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).
						inflate(R.layout.chatgrid_item, parent, false);
				
				viewHolder = new ViewHolder();
				viewHolder.chatGridItemImage = (ImageView)convertView.findViewById(R.id.chatGridItemImage);
				viewHolder.votedYesImage = (ImageView)convertView.findViewById(R.id.votedYesImage);
				viewHolder.chatGridItemText = (TextView)convertView.findViewById(R.id.chatGridItemText);
				viewHolder.chatGridItemLoading = (ProgressBar)convertView.findViewById(R.id.chatGridItemLoading);
				
				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
		
			// Recycled cells may still show the spinner or yes badge of an earlier item, so both
			// are reset before binding.
			viewHolder.chatGridItemLoading.setVisibility(View.GONE);
			ChatGridItem item = items.get(position);
			
			Utils.setImageFromUrl(item.getPhotos().getMedium(), viewHolder.chatGridItemImage);
			
			viewHolder.votedYesImage.setVisibility(View.GONE);
			// Only a rating of exactly YES shows the badge; null or any other value leaves it
			// hidden.
			if(item.getRating() != null && item.getRating().equals("YES")) {
				viewHolder.votedYesImage.setVisibility(View.VISIBLE);
			}
			
			viewHolder.chatGridItemText.setText(String.format("%s / %s", item.getUsername(), item.getAge()));
			viewHolder.chatGridItemText.setTag(item.getDuid());
			
			return convertView;
		}
		
		private class ViewHolder {
			private ImageView chatGridItemImage;
			private TextView chatGridItemText;
			private ProgressBar chatGridItemLoading;
			private ImageView votedYesImage;
		}
		
	}
		
	/// EventBus handlers
	
	@Subscribe
	public void onChatGridPageLoaded(ChatGridPageLoadedEvent event) {
		// get the appended results
		ChatGridResult result = event.getChatGridResult();
		// A null result still clears loadingData and hides the search display, so the grid does
		// not stay in the waiting state.
		if(result != null) {
			Timber.d("getChatGrid() - Success! Got %s results on page %s", 
					result.getUsers().size(), event.getPage());
			
			chatGridAdapter.addResults(result.getUsers());
		}
		
		loadingData = false;
		setSearchVisibleAndAnimate(false);
	}
	
	@Subscribe
	public void onUserProfileShownEvent(UserProfileShownEvent event) {
		// Only a tap on this grid sets clickedView; without one the event is ignored.
		if(clickedView != null) {
			String duid = event.getProfile().getDuid();
			
			// The duid check means a shown event for another profile leaves this tap's spinner and
			// load lock in place. The tapped item is found by its duid: its cell may have scrolled off
			// or been reused for another item since the tap.
			ChatGridItem clickedItem = chatGridAdapter.findItemByDuid(clickedDuid);			
			if(clickedItem != null && clickedItem.getDuid().equals(duid)) {
				clickedView.findViewById(R.id.chatGridItemLoading).setVisibility(View.GONE);
				userProfileLoading = false;
			}
		}
	}
	
	@Subscribe
	public void onUserProfileVotedEvent(UserProfileVotedEvent event) {
		// Anything other than a yes vote is passed as NO, which removes the item from the grid.
		updateItemAfterVote(event.getDuid(), event.isYesVote() ? "YES" : "NO");
	}
	
	/**
	 * Follows the profile request made in onItemClick and shows it enlarged through the
	 * SlideActivity host.
	 */
	@Subscribe
	public void onUserProfileLoaded(UserProfileLoadedEvent event) {		
		// show the enlarged user profile
		mSlideActivity.showUserProfileFragment(this, event.getProfile(), true);
	}
	
	@Subscribe
	public void onApiError(ApiErrorEvent event) {
		// Any API error releases the profile-load lock so another tap can start a load.
		userProfileLoading = false;
	}
	/// end EventBus handlers
	private void updateItemAfterVote(String duid, String vote) {
		// YES keeps the item and marks it; NO removes it, first fading the last tapped cell out
		// over one second when one is bound.
		final ChatGridItem votedItem = chatGridAdapter.findItemByDuid(duid);
		if (votedItem != null) {
			if ("YES".equals(vote)) {
				votedItem.setRating(vote);
				chatGridAdapter.notifyDataSetChanged();
			} else {
				//if there is clickedView bound, animate it vanishing
				if(clickedView != null){
					// Transient state keeps the grid from recycling the cell mid-animation; alpha
					// goes back to 1 after removal because the view can be reused for another
					// item.
					ViewCompat.setHasTransientState(clickedView, true);
					ObjectAnimator anim = ObjectAnimator.ofFloat(clickedView, View.ALPHA, 0.f);
					anim.setDuration(1000);       
					anim.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							chatGridAdapter.removeItem(votedItem);            
							clickedView.setAlpha(1f);
							ViewCompat.setHasTransientState(clickedView, false);
							clickedView = null;            
						}
					});
					anim.start();			
				}else{
					chatGridAdapter.removeItem(votedItem);
				}
			}
		}
	}
			
	/**
	 * true shows the loading panel with the searching text; false hides the panel and shows the
	 * text saying nobody was found.
	 */
	private void setSearchVisibleAndAnimate(boolean enabled){
		 chatGridLoading.setVisibility(enabled ? View.VISIBLE : View.GONE);
		 radarCantFindPeople.setText(enabled 
                 ? getString(R.string.searching_nearby)
                 : getString(R.string.radar_cant_find_anyone));
		 circleProgressView.setVisibility(enabled ? View.GONE : View.VISIBLE); 
		 circleProgressView.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}
}
