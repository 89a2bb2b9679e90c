/*
 * Builds the slide-out left menu: it inflates menu_fragment, keeps references to each row, icon
 * and title, and wires each row to an action. Profile, settings and feedback start their own
 * activities. Nearby, home and chat go back to the host through LeftFragmentEvents. Invite sends
 * an invitation, and the mobile row opens the mobile web. While a row is pressed, a touch listener
 * turns its title blue and tints its icon with highlightFilter. A broadcast receiver, registered
 * in onResume and unregistered in onPause, swaps the profile picture for a loading panel during an
 * upload and reloads the picture once the update arrives.
 */
package com.daltetix.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltetix.NicheApplication;
import com.daltetix.R;
import com.daltetix.activities.FeedbackActivity;
import com.daltetix.activities.ProfileActivity;
import com.daltetix.activities.SettingsActivity;
import com.daltetix.activities.SlideActivity;
import com.daltetix.components.SlideActivityEvents;
import com.daltetix.utils.RoundedImageView;
import com.daltetix.utils.Utils;

/**
 * SlideActivity tells this fragment through SlideActivityEvents when the menu part is shown or
 * hidden.
 */
public class MenuFragment extends BaseFragment implements SlideActivityEvents {
    private View view;
    private RoundedImageView leftMenuProfileImg;
    private RelativeLayout leftMenuProfile, leftMenuNearby, leftMenuHome, leftMenuChat,
            leftMenuSettings, leftMenuInvite, leftMenuFeedback, leftMenuMobile,
            leftFragmentLoadingPanel;
    private ImageView leftMenuNearbyImg, leftMenuHomeImg, leftMenuChatImg, leftMenuSettingsImg, leftMenuInviteImg,
            leftMenuFeedbackImg;
    private TextView leftMenuProfileTitle, leftMenuNearbyTitle, leftMenuHomeTitle, leftMenuChatTitle,
            leftMenuSettingsTitle, leftMenuInviteTitle, leftMenuFeedbackTitle;
    private final int THUMB_SIZE = 70;
    private ColorFilter highlightFilter;
    private NicheApplication application;
    /**
     * Receives the nearby, home and chat clicks. onAttach sets it from the host activity and
     * setSlidePagerListener can replace it, so whichever assignment ran last wins.
     */
    protected LeftFragmentEvents mEventListener;

    /**
     * Creates the fragment with no arguments bundle, so nothing is carried across recreation other
     * than what the fields rebuild in the lifecycle methods.
     */
    public static MenuFragment newInstance() {
        MenuFragment frag = new MenuFragment();
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast only succeeds if the app's Application class is NicheApplication, otherwise a
        // ClassCastException is thrown here. The cached reference is what setProfilePicture reads
        // the current user from.
        application = (NicheApplication) getActivity().getApplication();
        // Multiplying every channel by black zeroes the RGB and adding daltetix_blue then paints
        // each pixel that blue. For example (200,100,50) becomes 0 plus blue, which is plain blue.
        // Alpha is left alone, so icon shapes keep their outline.
        highlightFilter = new LightingColorFilter(Color.BLACK, getResources().getColor(R.color.daltetix_blue));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with registerReceiver in onResume. Android throws IllegalArgumentException when
        // unregistering a receiver that is not registered, so both calls must stay in this
        // resume/pause pair.
        getActivity().unregisterReceiver(defaultPicChangedReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = getActivity().getLayoutInflater().inflate(R.layout.menu_fragment, container, false);
        leftMenuProfile = (RelativeLayout) view.findViewById(R.id.leftMenuProfile);
        leftMenuNearby = (RelativeLayout) view.findViewById(R.id.leftMenuNearby);
        leftMenuHome = (RelativeLayout) view.findViewById(R.id.leftMenuHome);
        leftMenuChat = (RelativeLayout) view.findViewById(R.id.leftMenuChat);
        leftMenuSettings = (RelativeLayout) view.findViewById(R.id.leftMenuSettings);
        leftMenuInvite = (RelativeLayout) view.findViewById(R.id.leftMenuInvite);
        leftMenuFeedback = (RelativeLayout) view.findViewById(R.id.leftMenuFeedback);
        leftMenuMobile = (RelativeLayout) view.findViewById(R.id.leftMenuMobile);
        leftMenuProfileImg = (RoundedImageView) view.findViewById(R.id.leftMenuProfileImg);
        leftMenuNearbyImg = (ImageView) view.findViewById(R.id.leftMenuNearbyImg);
        leftMenuHomeImg = (ImageView) view.findViewById(R.id.leftMenuHomeImg);
        leftMenuChatImg = (ImageView) view.findViewById(R.id.leftMenuChatImg);
        leftMenuSettingsImg = (ImageView) view.findViewById(R.id.leftMenuSettingsImg);
        leftMenuInviteImg = (ImageView) view.findViewById(R.id.leftMenuInviteImg);
        leftMenuFeedbackImg = (ImageView) view.findViewById(R.id.leftMenuFeedbackImg);
        leftMenuProfileTitle = (TextView) view.findViewById(R.id.leftMenuProfileTitle);
        leftMenuNearbyTitle = (TextView) view.findViewById(R.id.leftMenuNearbyTitle);
        leftMenuHomeTitle = (TextView) view.findViewById(R.id.leftMenuHomeTitle);
        leftMenuChatTitle = (TextView) view.findViewById(R.id.leftMenuChatTitle);
        leftMenuSettingsTitle = (TextView) view.findViewById(R.id.leftMenuSettingsTitle);
        leftMenuInviteTitle = (TextView) view.findViewById(R.id.leftMenuInviteTitle);
        leftMenuFeedbackTitle = (TextView) view.findViewById(R.id.leftMenuFeedbackTitle);
        leftFragmentLoadingPanel = (RelativeLayout) view.findViewById(R.id.leftFragmentLoadingPanel);
        // Both calls read the fields looked up above, so they must run after every findViewById or
        // they hit null views.
        setListener();
        setProfilePicture();
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing here, at attach time, surfaces a host that lacks the interface before any menu
        // row is tapped. The rethrown message names the activity.
        try {
            mEventListener = (LeftFragmentEvents) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement LeftFragmentEvents");
        }
    }

    /**
     * The IntentFilter in onResume admits only these two actions, so any intent reaching onReceive
     * matches one of the branches.
     */
    private BroadcastReceiver defaultPicChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("DefaultPictureUpdated")) {
                setProfilePicture();
                // the upload is over: the picture shows again instead of the loading panel
                leftFragmentLoadingPanel.setVisibility(View.GONE);
            }
            else if(intent.getAction().equals("DefaultPictureUploading")) {
                // isShown is true only when the panel and all its ancestors are visible. A
                // repeated uploading broadcast while the panel already shows changes nothing.
                if(!leftFragmentLoadingPanel.isShown()) {
                    leftMenuProfileImg.setImageDrawable(null);
                    leftFragmentLoadingPanel.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("DefaultPictureUpdated");
        filter.addAction("DefaultPictureUploading");
        getActivity().registerReceiver(defaultPicChangedReceiver, filter);
        // A default picture changed on another screen was broadcast while this one was paused
        setProfilePicture();
    }

    /**
     * With no current user the method returns without touching the image view, so whatever picture
     * was shown before stays. Otherwise mainPic goes through Utils.turnSIntoM and the result is
     * loaded into the rounded view by Utils.setImageFromUrl.
     */
    private void setProfilePicture() {
        if(application.getCurrentUser() != null) {
            String img = Utils.turnSIntoM(application.getCurrentUser().mainPic);
            Utils.setImageFromUrl(img, leftMenuProfileImg);
        }
    }

    private void setListener() {
        // Profile, settings and feedback open activities directly. Nearby, home and chat
        // dereference mEventListener, so they need onAttach or setSlidePagerListener to have run.
        leftMenuProfile.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), ProfileActivity.class);
            startActivity(intent);
        });
        leftMenuNearby.setOnClickListener(view -> mEventListener.onLeftMenuNearbyButtonClicked());
        leftMenuHome.setOnClickListener(view -> mEventListener.onLeftMenuHomeButtonClicked());
        leftMenuChat.setOnClickListener(view -> mEventListener.onLeftMenuChatButtonClicked());
        leftMenuSettings.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            startActivity(intent);
        });
        leftMenuInvite.setOnClickListener(view -> Utils.sendInvitation(getActivity()));
        leftMenuFeedback.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), FeedbackActivity.class);
            startActivity(intent);
        });
        leftMenuMobile.setOnClickListener(view -> NicheApplication.openMobileWeb(getActivity()));
        // Every touch listener returns false so the event still reaches the click listeners above;
        // returning true would consume it and the rows would stop responding to clicks.
        // ACTION_CANCEL also resets the color, so a press taken over by a parent gesture does not
        // leave the row highlighted. This row changes only its title colour and does not tint the
        // picture.
        leftMenuProfile.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                leftMenuProfileTitle.setTextColor(getResources().getColor(R.color.daltetix_blue));
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                leftMenuProfileTitle.setTextColor(getResources().getColor(R.color.black));
            }
            return false;
        });
        // Same press pattern as the profile row, plus the icon: ACTION_DOWN applies
        // highlightFilter and ACTION_UP or ACTION_CANCEL clears it.
        leftMenuNearby.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                leftMenuNearbyTitle.setTextColor(getResources().getColor(R.color.daltetix_blue));
                leftMenuNearbyImg.setColorFilter(highlightFilter);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                leftMenuNearbyTitle.setTextColor(getResources().getColor(R.color.black));
                leftMenuNearbyImg.clearColorFilter();
            }
            return false;
        });
        // The home row follows the same down/up/cancel highlight pattern with its own title and
        // icon.
        leftMenuHome.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                leftMenuHomeTitle.setTextColor(getResources().getColor(R.color.daltetix_blue));
                leftMenuHomeImg.setColorFilter(highlightFilter);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                leftMenuHomeTitle.setTextColor(getResources().getColor(R.color.black));
                leftMenuHomeImg.clearColorFilter();
            }
            return false;
        });
        // The chat row follows the same down/up/cancel highlight pattern with its own title and
        // icon.
        leftMenuChat.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                leftMenuChatTitle.setTextColor(getResources().getColor(R.color.daltetix_blue));
                leftMenuChatImg.setColorFilter(highlightFilter);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                leftMenuChatTitle.setTextColor(getResources().getColor(R.color.black));
                leftMenuChatImg.clearColorFilter();
            }
            return false;
        });
        // The settings row follows the same down/up/cancel highlight pattern with its own title
        // and icon.
        leftMenuSettings.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                leftMenuSettingsTitle.setTextColor(getResources().getColor(R.color.daltetix_blue));
                leftMenuSettingsImg.setColorFilter(highlightFilter);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                leftMenuSettingsTitle.setTextColor(getResources().getColor(R.color.black));
                leftMenuSettingsImg.clearColorFilter();
            }
            return false;
        });
        // The invite row follows the same down/up/cancel highlight pattern with its own title and
        // icon.
        leftMenuInvite.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                leftMenuInviteTitle.setTextColor(getResources().getColor(R.color.daltetix_blue));
                leftMenuInviteImg.setColorFilter(highlightFilter);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                leftMenuInviteTitle.setTextColor(getResources().getColor(R.color.black));
                leftMenuInviteImg.clearColorFilter();
            }
            return false;
        });
        // The feedback row is the last row given the down/up/cancel highlight; the mobile row has
        // no touch listener and never highlights.
        leftMenuFeedback.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                leftMenuFeedbackTitle.setTextColor(getResources().getColor(R.color.daltetix_blue));
                leftMenuFeedbackImg.setColorFilter(highlightFilter);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                leftMenuFeedbackTitle.setTextColor(getResources().getColor(R.color.black));
                leftMenuFeedbackImg.clearColorFilter();
            }
            return false;
        });
    }

    /**
     * Overrides the listener taken from the host in onAttach, so later nearby, home and chat
     * clicks go to this listener instead.
     */
    public void setSlidePagerListener(final LeftFragmentEvents listener) {
        mEventListener = listener;
    }

    @Override
    public void onSlideActivityPartSetVisible(SlideActivity sender) {
        sender.setTouchScrollEnabled(true);
    }

    @Override
    public void onSlideActivityPartSetGone(SlideActivity sender) {
    }

    /**
     * The host must implement these three callbacks, one for each row whose click is delegated
     * instead of handled here.
     */
    public interface LeftFragmentEvents {
        public void onLeftMenuChatButtonClicked();
        public void onLeftMenuHomeButtonClicked();
        public void onLeftMenuNearbyButtonClicked();
    }

}
