/*
 * Hosts a three-page swipe pager (side menu, a swappable center screen, and the messages list) and
 * animates one shared toolbar as the pager scrolls. Scroll callbacks feed updateToolbarItems,
 * which slides and fades each toolbar button by recomputing its left margin in setToolbarPosition.
 * The adapter's swapFragments switches the center page between the match game and the chat grid.
 * User profiles are stacked as fragments inside the center fragment's profile holder, and touch
 * swiping stays off while that holder has any child. New-message broadcasts (registered from
 * onResume to onPause) and event-bus events (registered from onStart to onStop) refresh the
 * message badge and show mutual-match dialogs.
 */
package com.daltetix.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltetix.NicheApplication;
import com.daltetix.R;
import com.daltetix.apis.DataProvider;
import com.daltetix.components.SlidePager;
import com.daltetix.events.MutualMatchEvent;
import com.daltetix.events.UserProfileShownEvent;
import com.daltetix.events.UserProfileVotedEvent;
import com.daltetix.fragments.ChatGridFragment;
import com.daltetix.fragments.MatchGameFragment;
import com.daltetix.fragments.MenuFragment;
import com.daltetix.fragments.MessagesFragment;
import com.daltetix.fragments.MutualMatchDialogFragment;
import com.daltetix.fragments.UserProfileFragment;
import com.daltetix.fragments.UserProfileHolderFragment;
import com.daltetix.objects.UserProfileItem;
import com.daltetix.utils.EventBus;
import com.squareup.otto.Subscribe;

import timber.log.Timber;

public class SlideActivity extends BaseActivity
		implements SlidePager.SlidePagerEvents, MenuFragment.LeftFragmentEvents, UserProfileFragment.UserProfileFragmentListener {

	/**
	 * Each prefix is joined with a profile's duid to name a back stack entry, a fragment and a
	 * container view, so closeUserProfileFragment, onProfileClosed and getVisibileProfile can find
	 * them again by the same id.
	 */
	public static final String PROFILE_BACK_STACK_TAG = "profileback_";
	public static final String PROFILE_FRAGMENT_TAG = "profilefrag_";
	public static final String PROFILE_VIEW_TAG = "profileview_";
	private SectionsPagerAdapter mSectionsPagerAdapter;
	private SlidePager mViewPager;
	private ImageView mLeftMenuButton;
	private ImageView mLeftMenuCloseButton;
	private ImageView mCenterButton;
	private ImageView mRightMenuButton;
	private ImageView mRightMenuCloseButton;

	private MenuFragment menuFragment;
	private MessagesFragment messagesFragment;
	private MatchGameFragment matchGameFragment;
	private ChatGridFragment chatGridFragment;

	/**
	 * Toggled by the edit button, pushed to messagesFragment, and read by updateControls to choose
	 * the edit button's label.
	 */
	private boolean mRightMenuEditMode = false;
	private TextView mEditButton;

	/**
	 * Pre-incremented for each profile container, so view ids start at 1 and keep growing for the
	 * life of this activity instance.
	 */
	private int profileViewId = 0;

	/**
	 * Requested center page for swapFragments; asking for the one already shown leaves it in
	 * place.
	 */
	public enum CenterFragmentView {
		MATCH_GAME, CHAT_GRID
	}

	/**
	 * The ordinal is used directly as the pager index: MENU 0, CONTENT 1, MATCHES 2.
	 */
	public enum SlidePosition {
		MENU, CONTENT, MATCHES
	}

	/**
	 * Target slot for setToolbarPosition; each case interpolates a left margin from the scroll
	 * offset.
	 */
	enum ToolbarPosition {
		FarLeft, Left, Center, Right, FarRight
	}

	@Override
	public void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// With no extras, an empty bundle lets the switch fall to default instead of failing.
		final Bundle arguments = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
		// The "" default matters because a switch on a null String throws NullPointerException.
		switch (arguments.getString("action", "")) {
			case "messages":
				// The "messages" action slides to the messages page, and a thread_id extra also
				// opens ChatActivity with all the same extras.
				mViewPager.setCurrentItemSlow(2);
				if (arguments.containsKey("thread_id")) {
					Intent chatIntent = new Intent(this, ChatActivity.class);
					chatIntent.putExtras(arguments);
					startActivity(chatIntent);
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_slide);

		menuFragment = new MenuFragment();
		menuFragment.setSlidePagerListener(this);
		matchGameFragment = MatchGameFragment.newInstance();
		messagesFragment = MessagesFragment.newInstance();
		chatGridFragment = ChatGridFragment.newInstance();

		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		mViewPager = (SlidePager) findViewById(R.id.pager);
		mLeftMenuCloseButton = (ImageView) findViewById(R.id.leftMenuCloseButton);
		mLeftMenuButton = (ImageView) findViewById(R.id.leftButton);
		mCenterButton = (ImageView) findViewById(R.id.header);
		mRightMenuButton = (ImageView) findViewById(R.id.rightButton);
		mRightMenuCloseButton = (ImageView) findViewById(R.id.rightMenuCloseButton);
		mEditButton = (TextView) findViewById(R.id.editButton);

		mViewPager.setAdapter(mSectionsPagerAdapter);
		mViewPager.setSlidePagerListener(this);
		// The pager starts on the center page, and the toolbar is laid out for page 1 at offset 0
		// directly, so the buttons are placed before any scroll callback arrives.
		mViewPager.setCurrentItem(1);
		updateToolbarItems(1, 0);

		setListeners();
		updateControls();

		// The launch intent is routed through the same handler as later intents, so an "action"
		// extra works on a cold start too. A recreated activity has handled it already.
		if (savedInstanceState == null) {
			onNewIntent(getIntent());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("NewMessagesAppear");
		intentFilter.addAction("NewMessagesDisppear");
		// Must stay paired with unregisterReceiver in onPause; unregistering a receiver that is
		// not registered throws IllegalArgumentException.
		registerReceiver(broadcastReceiver, intentFilter);

		updateControls();

		//set whether the view pager can be touch scrolled based on whether the center
		//screen has a user profile view open
		this.setTouchScrollEnabled(true);
		// getItem(1) returns whichever fragment is the current center (defaulting to the chat
		// grid), so this check follows earlier swaps.
		if (mSectionsPagerAdapter.getItem(1) instanceof UserProfileHolderFragment) {
			final UserProfileHolderFragment profFrag = (UserProfileHolderFragment) mSectionsPagerAdapter.getItem(1);
			if (profFrag != null) {
				final ViewGroup profContainerView = profFrag.getProfileHolder();
				if (profContainerView != null && profContainerView.getChildCount() > 0) {
					this.setTouchScrollEnabled(false);
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(broadcastReceiver);
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			if ("NewMessagesAppear".equals(intent.getAction()) || "NewMessagesDisppear".equals(intent.getAction())) {
				updateControls();
			}
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		// Event-bus subscriptions such as onMutualMatchEvent are live only between onStart and
		// onStop.
		EventBus.register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.unregister(this);
	}

	public void setSlidePostion(final SlidePosition position) {
		// For example, MATCHES gives 2 and slides to the messages page.
		int pos = position.ordinal();
		if (mViewPager.getChildCount() >= pos) {
			mViewPager.setCurrentItemSlow(pos);
		}
	}

	@Override
	public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
		// positionOffset runs from 0 to 1 as the pager moves from position toward position + 1, so
		// the toolbar tracks the finger continuously.
		updateToolbarItems(position, positionOffset);
	}

	/**
	 * On page 0 the offset fades the center and right buttons in and the menu close button out as
	 * the content page arrives. From page 1 toward page 2 the left and center buttons slide off
	 * and fade while the right close and edit buttons fade in.
	 */
	private void updateToolbarItems(final int position, float positionOffset) {
		switch (position) {
			case 0: // MENU
				//keep menu static, but reposition items
				setToolbarPosition(ToolbarPosition.Left, mLeftMenuButton, positionOffset);
				mLeftMenuButton.setAlpha(1);
				setToolbarPosition(ToolbarPosition.Center, mCenterButton, positionOffset);
				mCenterButton.setAlpha(positionOffset);
				mCenterButton.setClickable(false);
				setToolbarPosition(ToolbarPosition.Right, mRightMenuButton, positionOffset);
				mRightMenuButton.setAlpha(positionOffset);

				setToolbarPosition(ToolbarPosition.Center, mLeftMenuCloseButton, positionOffset);
				mLeftMenuCloseButton.setAlpha(1 - positionOffset);
				mLeftMenuCloseButton.setVisibility(View.VISIBLE);
				mRightMenuCloseButton.setAlpha(0);
				mRightMenuCloseButton.setVisibility(View.GONE);
				mEditButton.setAlpha(0);
				mEditButton.setVisibility(View.GONE);
				break;

			case 1: // CONTENT
			case 2: // MATCHES
				//hide menu, reposition items
				positionOffset = position == 2 ? 1 : positionOffset;
				setToolbarPosition(ToolbarPosition.FarLeft, mLeftMenuButton, positionOffset);
				mLeftMenuButton.setAlpha(1 - positionOffset);
				setToolbarPosition(ToolbarPosition.Left, mCenterButton, positionOffset);
				mCenterButton.setAlpha(1 - positionOffset);
				// The center button is clickable only while the content page is the left-hand page
				// of the scroll.
				mCenterButton.setClickable(position == 1);
				setToolbarPosition(ToolbarPosition.Center, mRightMenuButton, positionOffset);
				mRightMenuButton.setAlpha(1);

				mLeftMenuCloseButton.setAlpha(0);
				mLeftMenuCloseButton.setVisibility(View.GONE);
				setToolbarPosition(ToolbarPosition.Left, mRightMenuCloseButton, positionOffset);
				mRightMenuCloseButton.setVisibility(View.VISIBLE);
				mRightMenuCloseButton.setAlpha(positionOffset);
				mRightMenuCloseButton.setClickable(position == 2);
				setToolbarPosition(ToolbarPosition.Right, mEditButton, positionOffset);
				mEditButton.setAlpha(positionOffset);
				mEditButton.setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
	}

	/**
	 * Margins move linearly between two slots as offset goes from 0 to 1. With width 1080,
	 * lp.width 80 and density 2 (15dp is 30px): Left gives 500 (centered) at 0 and 30 at 1; Center
	 * gives 970 at 0 and 500 at 1; Right gives 1500 (off screen) at 0 and 970 at 1; FarLeft gives
	 * 30 at 0 and -470 at 1. The math needs an explicit pixel width and RelativeLayout params, or
	 * the cast fails.
	 */
	private void setToolbarPosition(final ToolbarPosition position, final View v, final float offset) {
		final DisplayMetrics dm = getResources().getDisplayMetrics();
		final float w = dm.widthPixels;
		final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
		final float offset_dp = 15f * dm.density;
		float off;

		switch (position) {
			case FarLeft:
				off = (w - lp.width);
				lp.leftMargin = Math.round(0 - (off / 2) * offset + offset_dp);
				break;
			case Left:
				off = ((w - lp.width) / 2);
				lp.leftMargin = Math.round(off - off * offset + offset_dp * offset);
				break;
			case Center:
				off = (w - lp.width);
				lp.leftMargin = Math.round(off - (off / 2) * offset - offset_dp * (1 - offset));
				break;
			case Right:
				off = (w - lp.width);
				lp.leftMargin = Math.round(off + (off / 2) * (1 - offset) - offset_dp * offset);
				break;
			case FarRight:
				off = (w - lp.width);
				lp.leftMargin = Math.round(off + (w / 3) - (w / 3) * offset - offset_dp * offset);
				break;
		}
		// Reassigning the params requests a new layout so the changed margin is applied.
		v.setLayoutParams(lp);
	}

	@Override
	public void onBackPressed() {
		// Back from either side page returns to the center first; only from the center does it
		// leave the activity.
		if (mViewPager.getCurrentItem() != 1) {
			mViewPager.setCurrentItemSlow(1);
		} else {
			super.onBackPressed();
		}
	}

	private void setListeners() {
		mLeftMenuButton.setOnClickListener(view -> {
            // Only a nearly opaque button reacts, so taps on a button that is still half-faded
            // during a slide do nothing.
            if (view.getAlpha() > 0.9f) {
                mViewPager.setCurrentItemSlow(0);
            }
        });

		mCenterButton.setOnClickListener(view -> {
            if (view.getAlpha() > 0.9f) {
                mViewPager.setCurrentItemSlow(1);
            }

            // Besides sliding to the center, a tap opens the web profile of the visible profile
            // when it has a non-empty duid.
            UserProfileItem upi = getVisibileProfile();
            if (upi != null && upi.getDuid() != null && !upi.getDuid().isEmpty()) {
                NicheApplication.openMobileWebProfile(SlideActivity.this, upi.getDuid());
            }
        });

		mRightMenuButton.setOnClickListener(view -> {
            if (view.getAlpha() > 0.9f) {
                mViewPager.setCurrentItemSlow(2);
            }
        });

		mLeftMenuCloseButton.setOnClickListener(view -> {
            if (view.getAlpha() > 0.9f) {
                mViewPager.setCurrentItemSlow(1);
            }
        });

		mRightMenuCloseButton.setOnClickListener(view -> {
            if (view.getAlpha() > 0.9f) {
                mViewPager.setCurrentItemSlow(1);
            }
        });

		mEditButton.setOnClickListener(view -> {
            if (view.getAlpha() > 0.9f) {
            }
        });

		// Flips edit mode, forwards it to the messages list, and relabels the button through
		// updateControls.
		mEditButton.setOnClickListener(view -> {
            mRightMenuEditMode = !mRightMenuEditMode;
            messagesFragment.setEdit(mRightMenuEditMode);

            updateControls();
        });
	}

	public void updateControls() {
		if (mRightMenuEditMode) {
			mEditButton.setText(getResources().getString(R.string.matchesCancelButton_text));
		} else {
			mEditButton.setText(getResources().getString(R.string.matchesEditButton_text));
		}

		if (mRightMenuButton != null) {
			// The plain icon appears only when both new-message counts are zero; any nonzero count
			// shows the notification icon.
			if (DataProvider.getInstance().getNewMessagesCount() == 0 && DataProvider.getInstance().getNewMessagesCountFromMatches() == 0) {
				mRightMenuButton.setImageResource(R.drawable.nav_message_icon);
			} else {
				mRightMenuButton.setImageResource(R.drawable.nav_message_with_notification);
			}
		}
	}

	@Subscribe
	public void onMutualMatchEvent(MutualMatchEvent event) {
		// The duid is parsed as an integer, which throws NumberFormatException if it is not
		// numeric, and it also appears in the dialog tag, so each match gets its own tag.
		MutualMatchDialogFragment.newInstance(Integer.valueOf(event.getDuid()), event.getUsername(), event.getPic())
				.show(getSupportFragmentManager(), "mutual_match_dialog:" + event.getDuid());
	}

	/**
	 * Always three pages: only page 1's fragment changes, while pages 0 and 2 keep their
	 * fragments.
	 */
	public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

		static final int NUM_ITEMS = 3;
		private Fragment centerFragment;
		private final FragmentManager mFragmentManager;

		public SectionsPagerAdapter(final FragmentManager fm) {
			super(fm);
			mFragmentManager = fm;
		}

		/**
		 * Hides the current center, switches to the other fragment only when a different view is
		 * requested, and shows the result. For example, center MatchGameFragment with CHAT_GRID
		 * becomes chatGridFragment. Touch scroll is then recomputed, and notifyDataSetChanged
		 * makes the pager ask getItemPosition, which drops the replaced fragment so page 1 is
		 * rebuilt.
		 */
		public void swapFragments(CenterFragmentView newCenterFragmentView) {
			boolean scrollEnabled = true;
			mFragmentManager.beginTransaction().hide(centerFragment).commit();
			if (centerFragment instanceof MatchGameFragment && newCenterFragmentView != CenterFragmentView.MATCH_GAME) {
				centerFragment = chatGridFragment;
			} else if (centerFragment instanceof ChatGridFragment && newCenterFragmentView != CenterFragmentView.CHAT_GRID) {
				centerFragment = matchGameFragment;
			}
			mFragmentManager.beginTransaction().show(centerFragment).commit();

			if (centerFragment != null && centerFragment instanceof UserProfileHolderFragment) {
				final UserProfileHolderFragment uphFrag = (UserProfileHolderFragment) centerFragment;
				if (uphFrag.getProfileHolder() != null && uphFrag.getProfileHolder().getChildCount() > 0) {
					scrollEnabled = false;
				}
			}
			setTouchScrollEnabled(scrollEnabled);
			notifyDataSetChanged();
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			switch (position) {
				case 0:
					fragment = menuFragment;
					break;
				case 1:
					// The first request for page 1 makes the chat grid the center fragment.
					fragment = centerFragment != null ? centerFragment : chatGridFragment;
					if (centerFragment == null) {
						centerFragment = chatGridFragment;
					}
					break;
				case 2:
					fragment = messagesFragment;
					break;
				default:
					fragment = null;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return NUM_ITEMS;
		}

		@Override
		public int getItemPosition(final Object object) {

			// A match-game or chat-grid fragment that is no longer the center returns
			// POSITION_NONE so the pager discards it; every other fragment keeps its page.
			return object instanceof MatchGameFragment && !(centerFragment instanceof MatchGameFragment)
					|| object instanceof ChatGridFragment && !(centerFragment instanceof ChatGridFragment) ? POSITION_NONE : POSITION_UNCHANGED;
		}
	}

	@Override
	public void onLeftMenuHomeButtonClicked() {
		// Home puts the match game in the center and slides there; the nearby button does the same
		// with the chat grid.
		mSectionsPagerAdapter.swapFragments(CenterFragmentView.MATCH_GAME);
		mViewPager.setCurrentItemSlow(1);
	}

	@Override
	public void onLeftMenuNearbyButtonClicked() {
		mSectionsPagerAdapter.swapFragments(CenterFragmentView.CHAT_GRID);
		mViewPager.setCurrentItemSlow(1);
	}

	@Override
	public void onLeftMenuChatButtonClicked() {
		mViewPager.setCurrentItemSlow(2);
	}

	public void setTouchScrollEnabled(final boolean isTouchEnabled) {
		// The flag is stored on the pager itself, and profile open and close calls toggle it.
		mViewPager.touchEnabled = isTouchEnabled;
		Timber.d("setTouchScrollEnabled() - %s", Boolean.toString(isTouchEnabled));
	}

	public void showUserProfileFragment(final UserProfileHolderFragment hostFragment, final UserProfileItem profile, boolean addToBackStack) {
		boolean hasBeenShownUserProfilePopup = getSharedPreferences(SplashActivity.AGREEMENT_PREF_KEY, Context.MODE_PRIVATE).getBoolean(UserProfileFragment.USER_PROFILE_HELP_KEY, false);
		// The profile opens expanded only when the help flag has not yet been stored and the
		// holder has no profile yet.
		boolean profileOpen = (!hasBeenShownUserProfilePopup && hostFragment.getProfileHolder().getChildCount() == 0);

		final LinearLayout newView = new LinearLayout(this);
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		newView.setLayoutParams(params);
		// Each container gets a fresh id so the fragment transaction can target it, and its tag
		// carries the duid for getVisibileProfile.
		newView.setId(++profileViewId);
		newView.setTag(PROFILE_VIEW_TAG + profile.getDuid());
		final FragmentManager fragMngr = getSupportFragmentManager();
		final FragmentTransaction ft = fragMngr.beginTransaction();
		// commit only schedules the transaction, so the container can still be added to the holder
		// just below, before the fragment is attached to it.
		ft.add(newView.getId(), UserProfileFragment.newInstance(profile, true, profileOpen), PROFILE_FRAGMENT_TAG + profile.getDuid());
		if (addToBackStack) {
			ft.addToBackStack(PROFILE_BACK_STACK_TAG + profile.getDuid());
		}
		ft.commit();
		//add new view to the beginning of the layout
		hostFragment.getProfileHolder().addView(newView, 0);
		hostFragment.getProfileHolder().setVisibility(View.VISIBLE);

		//disable view pager's swipe scroll since a profile is open
		if (hostFragment.getProfileHolder().getChildCount() > 0) {
			setTouchScrollEnabled(false);
		}

		EventBus.post(new UserProfileShownEvent(profile));
	}

	public void closeUserProfileFragment(final String userId) {
		// Looks the fragment up by its duid-based tag; if no such fragment exists, nothing
		// happens.
		final UserProfileFragment frag = (UserProfileFragment) getSupportFragmentManager().findFragmentByTag(PROFILE_FRAGMENT_TAG + userId);
		if (frag != null) {
			onProfileCloseRequest(frag);
		}
	}

	@Override
	public void onProfileVote(final UserProfileFragment frag, final boolean voteYes) {
		//voted yes or no
		NicheApplication.getServerApiInstance().rateUser(voteYes ? "YES" : "NO", frag.getProfile().getDuid());
		EventBus.post(new UserProfileVotedEvent(frag.getProfile().getDuid(), voteYes));
	}

	@Override
	public void onProfileCloseRequest(final UserProfileFragment userFrag) {
		// Skipped while finishing; a commit after state is saved throws IllegalStateException,
		// which is caught, so the removal is then dropped.
		if (!isFinishing()) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction fragTrans = fm.beginTransaction();
			fragTrans.remove(userFrag);
			try {
				fragTrans.commit();
			} catch (IllegalStateException e) {
				//attempted to commit after onSaveInstanceState
			}
		}
	}

	@Override
	public void onProfileClosed(final UserProfileFragment userFrag, final View v) {
		Timber.d("Closed profile: %s (%s)", userFrag.getProfile().getUsername(), userFrag.getProfile().getDuid());
		if (v != null) {
			final View contentV = v;
			// Pops the back stack entry named for this profile and every entry above it, then
			// detaches the container view. An empty holder is hidden and swiping is turned back
			// on, matching showUserProfileFragment.
			if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
				//remove our entry from back stack (if present)
				try {
					getSupportFragmentManager().popBackStack(PROFILE_BACK_STACK_TAG + userFrag.getProfile().getDuid(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
				} catch (IllegalStateException e) {
					//attempted to commit after onSaveInstanceState
				}
			}
			final ViewGroup containerView = (ViewGroup) contentV.getParent();
			containerView.removeView(contentV);
			if (containerView.getChildCount() == 0) {
				containerView.setVisibility(View.GONE);
				setTouchScrollEnabled(true);
			}
		}
	}

	/**
	 * Takes the holder's last child, strips the prefix from its tag and looks up the fragment with
	 * that duid. For example, "profileview_42" gives "42", which finds "profilefrag_42". Any
	 * missing step returns null.
	 */
	public final UserProfileItem getVisibileProfile() {
		if (mSectionsPagerAdapter.getItem(1) instanceof UserProfileHolderFragment) {
			final UserProfileHolderFragment profFrag = (UserProfileHolderFragment) mSectionsPagerAdapter.getItem(1);
			if (profFrag != null) {
				final ViewGroup profContainerView = profFrag.getProfileHolder();
				if (profContainerView != null) {
					final View v = profContainerView.getChildAt(profContainerView.getChildCount() - 1);
					if (v != null && v.getTag().toString().startsWith(PROFILE_VIEW_TAG)) {
						final String userid = v.getTag().toString().replace(PROFILE_VIEW_TAG, "");
						if (userid != null) {
							final UserProfileFragment userFrag = (UserProfileFragment) getSupportFragmentManager().findFragmentByTag(PROFILE_FRAGMENT_TAG + userid);
							if (userFrag != null) {
								return userFrag.getProfile();
							}
						}
					}
				}
			}
		}
		return null;
	}
}
