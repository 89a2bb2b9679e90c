/*
 * Runs a matching screen that shows at most three queued user profiles at a time and asks the
 * server for more when the queue is used up. Profiles live in the list held by DataProvider; this
 * fragment only reads and trims it. Results and failures come back as bus events, so the handlers
 * keep the search flag and the status views in step with each request. Bus registration runs from
 * onStart to onStop, and the picture broadcast receiver from onResume to onPause, so each is
 * released in the matching teardown step.
 */
package com.daltetix.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltetix.NicheApplication;
import com.daltetix.R;
import com.daltetix.activities.SlideActivity;
import com.daltetix.apis.ApiErrorEvent;
import com.daltetix.apis.DataProvider;
import com.daltetix.apis.ServerApi;
import com.daltetix.events.MatchGameResultsLoadedEvent;
import com.daltetix.events.UserProfileVotedEvent;
import com.daltetix.objects.MatchGameItem;
import com.daltetix.utils.EventBus;
import com.daltetix.utils.RoundedImageView;
import com.daltetix.utils.Utils;
import com.hannesdorfmann.CircleProgressView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class MatchGameFragment extends UserProfileHolderFragment {

    /**
     * Set just before a request and cleared on results, on a getMatchGameUsers error, or on stop,
     * so only one fetch is in flight while it is true.
     */
    private Boolean isSearching = false;
    private SlideActivity mSlideActivity;
    private NicheApplication application;
    private ViewGroup profileHolder;
    private ServerApi api;
    private CircleProgressView circleProgressView;
    private TextView radarCantFindPeople;
    private RoundedImageView radarProfileImg;
    private LinearLayout radarInviteFriendsLayout;
    /**
     * Taken from the DataProvider singleton when the fragment is built, so new results appear here
     * without being passed in by the event.
     */
    private List<MatchGameItem> profilesList = DataProvider.getInstance().getMatchGameItems();

    public static MatchGameFragment newInstance() {
        MatchGameFragment frag = new MatchGameFragment();
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = NicheApplication.getServerApiInstance();
        // Needs an attached activity, since getActivity() is dereferenced directly.
        application = (NicheApplication) getActivity().getApplication();
        api.setPoolStatus(true);

        if (mSlideActivity == null && getActivity() instanceof SlideActivity) {
            mSlideActivity = (SlideActivity) getActivity();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.match_game_fragment, container, false);
        radarProfileImg = (RoundedImageView) view.findViewById(R.id.radarProfileImg);
        radarCantFindPeople = (TextView) view.findViewById(R.id.radarCantFindPeople);
        radarInviteFriendsLayout = (LinearLayout) view.findViewById(R.id.radarInviteFriendsLayout);
        circleProgressView = (CircleProgressView) view.findViewById(R.id.circleProgressView);
        profileHolder = (ViewGroup) view.findViewById(R.id.profileHolder);
        setProfilePicture(radarProfileImg);
        radarInviteFriendsLayout.setOnClickListener(v -> Utils.sendInvitation(getActivity()));
        radarProfileImg.setOnClickListener(v -> loadNewOffers());
        api.setCurrentLocationValues();
        // Fills the holder from entries not yet shown, which may also start the first fetch.
        showMatchesView();
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        Utils.broadcastNewMessagesDisappear(getActivity().getApplicationContext());
        IntentFilter filter = new IntentFilter();
        filter.addAction("DefaultPictureUpdated");
        filter.addAction("DefaultPictureUploading");
        getActivity().registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.unregister(this);
        isSearching = false;
    }

    @Override
    public void onDestroyView() {
        // Marks each entry as not shown while closing its card, so a recreated view shows these
        // profiles again instead of skipping them.
        for (int i = 0; i < profilesList.size(); i++) {
            mSlideActivity.closeUserProfileFragment(profilesList.get(i).setShown(false).getDuid());
        }
        super.onDestroyView();
    }

    @Subscribe
    public void onUserProfileVotedEvent(UserProfileVotedEvent event) {
        // Matches are gathered first and removed afterwards, so no entry is skipped while the
        // indexed loop runs.
        List<MatchGameItem> toRemove = new ArrayList<>();
        for (int i = 0; i < profilesList.size(); i++) {
            if (profilesList.get(i).getDuid().equals(event.getDuid())) {
                toRemove.add(profilesList.get(i));
            }
        }
        profilesList.removeAll(toRemove);
        checkViewsStatus();
    }

    @Subscribe
    public void onMatchGameResultsLoadedEvent(MatchGameResultsLoadedEvent event) {
        isSearching = false;
        setSearchVisibleAndAnimate(false);
        if (profilesList.size() > 0) {
            setSearchNobodyFound(false);
            showMatchesView();
            radarInviteFriendsLayout.setEnabled(false);
            checkViewsStatus();
        } else {
            setSearchNobodyFound(true);
        }
    }

    @Subscribe
    public void onApiErrorEvent(ApiErrorEvent event) {
        // Errors from other server calls are ignored here.
        if ("getMatchGameUsers".equals(event.getInvokingMethod())) {
            isSearching = false;
            setSearchVisibleAndAnimate(false);
            //error on load, show "no results" if nothing was loaded before
            if (profilesList.size() == 0) {
                setSearchNobodyFound(true);
            }
        }
    }

    @Override
    public ViewGroup getProfileHolder() {
        return profileHolder;
    }

    private void updateProfileViews() {
        for (int i = 0; i < profilesList.size(); i++) {
            // Caps the holder at three cards; for example, with two children only one hidden entry
            // is added per pass once the count reaches three.
            if (!profilesList.get(i).isShown() && profileHolder.getChildCount() < 3) {
                mSlideActivity.showUserProfileFragment(this, profilesList.get(i).setShown(true).getProfile(), false);
            }
        }
        // Runs after each fill, so showing cards can lead straight into fetching more.
        loadNewOffers();
    }

    private void showMatchesView() {
        updateProfileViews();
        profileHolder.setVisibility(View.VISIBLE);
        radarInviteFriendsLayout.setEnabled(false);
    }

    private void checkViewsStatus() {
        // With no cards left the holder is hidden and the invite layout becomes tappable;
        // otherwise the holder is topped up again.
        if (profileHolder.getChildCount() == 0) {
            profileHolder.removeAllViews();
            profileHolder.setVisibility(View.GONE);
            radarInviteFriendsLayout.setEnabled(true);
        } else {
            updateProfileViews();
        }
    }

    public void setProfilePicture(ImageView view) {
        if (application.getCurrentUser() != null) {
            String img = Utils.turnSIntoM(application.getCurrentUser().mainPic);
            Utils.setImageFromUrl(img, view);
        }
    }

    private void setSearchVisibleAndAnimate(boolean enabled) {
        if (enabled) {
            radarCantFindPeople.setText(getString(R.string.searching_nearby));
        } else {
            radarCantFindPeople.setText(getString(R.string.radar_cant_find_anyone));
        }
        // The second call decides the final state: the spinner is visible only while searching.
        circleProgressView.setVisibility(enabled ? View.GONE : View.VISIBLE);
        circleProgressView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    private void setSearchNobodyFound(boolean enabled) {
        // The same text view carries both the searching message and the nothing-found message, so
        // this toggles whichever text was last set.
        radarCantFindPeople.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    private void loadNewOffers() {
        // Counts loaded entries not yet on screen; for example, 5 loaded with 3 shown leaves 2 and
        // no fetch, while 3 loaded with 3 shown leaves 0 and asks for 3 more.
        int queueSize = profilesList.size() - profileHolder.getChildCount();
        Timber.d("loadNewOffers() - called with %s profiles on the list and %s visible leaving %s in queue", profilesList.size(), profileHolder.getChildCount(), queueSize);
        // The flag keeps repeated taps or refills from starting a second request before the first
        // answers.
        if (!isSearching && queueSize <= 0) {
            int prefetch = 3;
            Timber.d("loadNewOffers() - fetching %s more results from the API to queue", prefetch);
            isSearching = true;
            setSearchVisibleAndAnimate(true);
            // Shows the text view here so the searching message set above is visible during the
            // request.
            setSearchNobodyFound(true);
            api.getMatchGameUsers(prefetch, true, true);
        }
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads the user's picture once a new default picture is reported.
            if (intent.getAction().equals("DefaultPictureUpdated")) {
                setProfilePicture(radarProfileImg);
            } else if (intent.getAction().equals("DefaultPictureUploading")) {
                // Clears the picture during an upload, but only while the image view is on screen.
                if (radarProfileImg != null && radarProfileImg.isShown()) {
                    radarProfileImg.setImageDrawable(null);
                }
            }
        }
    };
}
