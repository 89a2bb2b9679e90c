/*
 * Shows one user's profile card with its photos and details, and in match-game mode lets the
 * viewer vote yes or no by dragging the card sideways or tapping the vote buttons. The profile and
 * two flags travel in the arguments bundle; onCreate caches the profile, the server API and the
 * screen width, and onCreateView binds the views, sets their visibility for the mode, wires the
 * listeners and fills the content through refreshViews. Votes and close requests go to the host
 * activity through the listener interface that onAttach requires. A vote is reported when its exit
 * animation starts, and a close request is sent when it ends. A shared-preferences flag records
 * that the voting help panel has been dismissed.
 */
package com.daltetix.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daltetix.NicheApplication;
import com.daltetix.R;
import com.daltetix.activities.SplashActivity;
import com.daltetix.apis.ServerApi;
import com.daltetix.components.LockableScrollView;
import com.daltetix.objects.PhotoItem;
import com.daltetix.objects.UserProfileItem;
import com.daltetix.utils.Utils;

/**
 * Extends UserProfileHolderFragment. The only superclass member overridden here is
 * getProfileHolder.
 */
public class UserProfileFragment extends UserProfileHolderFragment{

    /**
     * Preference key, stored in the SplashActivity.AGREEMENT_PREF_KEY preferences file. It becomes
     * true once the user closes the voting help panel, which stops shouldShowHelpLayout from
     * returning true again.
     */
    public static final String USER_PROFILE_HELP_KEY = "user_profile_help";

    /**
     * Taken from the application in onCreate. It is used to report the profile and to supply the
     * viewer's own coordinates for the distance shown.
     */
    private ServerApi api = null;
    /**
     * The host activity, cast in onAttach. Every vote, close request and destroy notification goes
     * through it.
     */
    private UserProfileFragmentListener mCallback = null;
    /**
     * Cached copy of the "profile" argument, set in onCreate. onCreateView and every listener read
     * it.
     */
    private UserProfileItem profile = null;

    private ProgressBar loadingPanel;

    private ViewGroup centerOptionsGroup;
    private ViewGroup profilesOuterView;
    private ViewGroup showProfilesDarkLayout;

    private LockableScrollView scrollVotingImages;
    private ViewGroup showProfilesImagesLayout;
    private TextView showProfilesPhotos;
    private ImageView voteNoAlert, voteYesAlert;

    private ViewGroup profilePhotoCountBadge;
    private ViewGroup profileInfoPanel;
    private TextView profileName, profileDistance, profileProfession;
    private ImageView profileOptions;
    private ImageView voteNoButton, voteYesButton;
    private ViewGroup profileIncome;
    private ProgressBar profileIncomeBar;
    private TextView profileDone;
    private TextView centerReport, centerCancel;

    private ViewGroup headerLayout;

    private ViewGroup voteHelpPanel;
    private Button voteHelpPanelCloseButton;
    private ImageView helpDisplayButton;

    /**
     * Screen width in pixels, read in onCreate. Half of it is the unit for the normalised drag
     * position, so on a 1080 px screen a 540 px drag gives position 1.0.
     */
    int windowWidth;
    int windowHeight;
    int screenCenter;
    /**
     * The card's X at ACTION_DOWN. During a horizontal drag the card is moved relative to this
     * value.
     */
    float windowPosX;
    /**
     * downX, downY and touchEventType are set on ACTION_DOWN and read by later MOVE and UP events
     * of the same gesture, so they must persist between listener calls.
     */
    float downX = 0;
    float downY = 0;
    /**
     * 0 means the drag direction is not decided yet, 1 means horizontal and 2 means vertical.
     */
    int touchEventType = 0;
    /**
     * Degrees of card rotation per pixel of horizontal drag. A 100 px drag tilts the card by about
     * 4.19 degrees.
     */
    double rotationConstant = 0.041887902047863905;
    /**
     * Normalised drag distance below which no vote is made and the overlay shows position 0. With
     * a 1080 px screen this is 0.4 × 540 = 216 px.
     */
    float minScrollLimit = 0.4f;

    /**
     * Factory that stores everything in the arguments bundle rather than in fields. This lets the
     * getters below read the values back after the fragment is recreated.
     */
    public static UserProfileFragment newInstance(UserProfileItem profile, boolean matchGameProfile, boolean showHelpLayout)
    {
        final UserProfileFragment frag = new UserProfileFragment();

        Bundle args = new Bundle();
        args.putSerializable("profile", profile);
        args.putBoolean("match_game_profile", matchGameProfile);
        args.putBoolean("show_help_layout", showHelpLayout);
        frag.setArguments(args);

        return frag;
    }

    public UserProfileItem getProfile()
    {
        return (UserProfileItem)getArguments().getSerializable("profile");
    }

    public boolean isMatchGameProfile()
    {
        return getArguments().getBoolean("match_game_profile", false);
    }

    /**
     * True only when all three conditions hold: the fragment is in match-game mode, the caller
     * asked for help, and the help flag has not been stored yet. Needs an attached activity to
     * open the preferences.
     */
    public boolean shouldShowHelpLayout()
    {
        boolean shouldShowHelp = getArguments().getBoolean("show_help_layout", false);
        SharedPreferences sharedPrefs = getActivity().getSharedPreferences(SplashActivity.AGREEMENT_PREF_KEY, Context.MODE_PRIVATE);
        boolean helpAlreadyShown = sharedPrefs.getBoolean(USER_PROFILE_HELP_KEY, false);

        return isMatchGameProfile() && shouldShowHelp && !helpAlreadyShown;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (UserProfileFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement UserProfileFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = NicheApplication.getServerApiInstance();
        profile = getProfile();

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        windowWidth = display.getWidth();
        windowHeight = display.getHeight();
        screenCenter = windowWidth/2;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LayoutInflater ltInflater = getActivity().getLayoutInflater();
        View view = ltInflater.inflate(R.layout.user_profile_fragment, container, false);

        headerLayout = (ViewGroup)view.findViewById(R.id.headerLayout);
        // In match-game mode the header is hidden and the vote buttons and vote overlays are
        // shown; outside that mode it is the reverse.
        headerLayout.setVisibility(isMatchGameProfile() ? View.GONE : View.VISIBLE);

        profileDone = (TextView)view.findViewById(R.id.profileDone);
        profilesOuterView = (ViewGroup)view.findViewById(R.id.profilesOuterView);
        showProfilesDarkLayout = (ViewGroup)view.findViewById(R.id.showProfilesDarkLayout);
        scrollVotingImages = (LockableScrollView)view.findViewById(R.id.scrollVotingImages);
        showProfilesImagesLayout = (ViewGroup)view.findViewById(R.id.showProfilesImagesLayout);
        showProfilesPhotos = (TextView)view.findViewById(R.id.showProfilesPhotos);
        voteNoAlert = (ImageView)view.findViewById(R.id.voteNoAlert);
        voteNoAlert.setVisibility(isMatchGameProfile() ? View.VISIBLE : View.GONE);
        voteYesAlert = (ImageView)view.findViewById(R.id.voteYesAlert);
        voteYesAlert.setVisibility(isMatchGameProfile() ? View.VISIBLE : View.GONE);
        loadingPanel = (ProgressBar)view.findViewById(R.id.loadingPanel);

        profilePhotoCountBadge = (ViewGroup)view.findViewById(R.id.profilePhotoCountBadge);
        profileInfoPanel = (ViewGroup)view.findViewById(R.id.profileInfoPanel);
        profileName = (TextView)view.findViewById(R.id.profileName);
        profileName.setText(profile.getUsername());
        profileProfession = (TextView)view.findViewById(R.id.profileProfession);
        // Profession and income start hidden, and refreshViews hides them again after filling them
        // in.
        profileProfession.setVisibility(View.GONE);
        profileIncome = (ViewGroup)view.findViewById(R.id.profileIncome);
        profileIncome.setVisibility(View.GONE);
        profileIncomeBar = (ProgressBar)view.findViewById(R.id.profileIncomeBar);
        profileIncomeBar.setProgress(0);
        voteNoButton = (ImageView)view.findViewById(R.id.voteNoButton);
        voteNoButton.setVisibility(isMatchGameProfile() ? View.VISIBLE : View.GONE);
        voteYesButton = (ImageView)view.findViewById(R.id.voteYesButton);
        voteYesButton.setVisibility(isMatchGameProfile() ? View.VISIBLE : View.GONE);
        profileDistance = (TextView)view.findViewById(R.id.profileDistance);
        profileOptions = (ImageView)view.findViewById(R.id.profileOptions);

        centerOptionsGroup = (ViewGroup)view.findViewById(R.id.centerOptionsGroup);
        centerReport = (TextView)view.findViewById(R.id.centerReport);
        centerCancel = (TextView)view.findViewById(R.id.centerCancel);

        helpDisplayButton = (ImageView)view.findViewById(R.id.helpDisplayButton);

        voteHelpPanel = (ViewGroup)view.findViewById(R.id.voteHelpPanel);
        voteHelpPanelCloseButton = (Button)view.findViewById(R.id.voteHelpPanelCloseButton);

        // Either the help panel shows with its reopen button hidden, or the panel is hidden and
        // the reopen button appears only in match-game mode.
        if (shouldShowHelpLayout()) {
            voteHelpPanel.setVisibility(View.VISIBLE);
            helpDisplayButton.setVisibility(View.GONE);
        } else {
            voteHelpPanel.setVisibility(View.GONE);
            if (isMatchGameProfile())
                helpDisplayButton.setVisibility(View.VISIBLE);
            else
                helpDisplayButton.setVisibility(View.GONE);
        }

        loadingPanel.setVisibility(View.VISIBLE);

        // Zeroes the card's offset and rotation and makes both vote overlays and the dark layer
        // fully transparent. The overlays were just made visible, but they show nothing until a
        // drag raises their alpha.
        resetViewPositionAndTransformations();

        setListeners();

        // Content is filled in only once the profile carries an online status. Otherwise the
        // spinner keeps showing until refreshViews, which is public, is called from outside.
        if (profile != null && profile.getOnlineStatus() != null)
            refreshViews();

        return view;
    }

    @Override
    public void onDestroyView() {
        View wrapperView = (View)getView().getParent();

        super.onDestroyView();

        mCallback.onProfileClosed(this, wrapperView);
    }

    @Override
    public ViewGroup getProfileHolder() {
        return null;
    }

    private void setListeners()
    {
        // The options icon opens the report/cancel group; both of its entries close it again.
        profileOptions.setOnClickListener(v -> centerOptionsGroup.setVisibility(View.VISIBLE));

        centerReport.setOnClickListener(v -> {
            // Reports the profile by its duid and shows a long toast. The group is closed whatever
            // the request's outcome.
            api.reportFriend(profile.getDuid());
            Toast.makeText(getActivity().getApplicationContext(), R.string.match_game_report, Toast.LENGTH_LONG).show();
            centerOptionsGroup.setVisibility(View.GONE);
        });

        centerCancel.setOnClickListener(v -> centerOptionsGroup.setVisibility(View.GONE));

        // Closing the help panel stores the flag with apply(), so the write happens in the
        // background. After that, shouldShowHelpLayout returns false for later fragments.
        voteHelpPanelCloseButton.setOnClickListener(v -> {
            SharedPreferences.Editor prefs;
            prefs = getActivity().getSharedPreferences(SplashActivity.AGREEMENT_PREF_KEY, Context.MODE_PRIVATE).edit();
            prefs.putBoolean(USER_PROFILE_HELP_KEY, true);
            prefs.apply();

            voteHelpPanel.setVisibility(View.GONE);
            if (isMatchGameProfile())
                helpDisplayButton.setVisibility(View.VISIBLE);
        });

        // Reopening the help panel from the button does not clear the stored flag, so the panel
        // only reappears by hand.
        helpDisplayButton.setOnClickListener(v -> {
            voteHelpPanel.setVisibility(View.VISIBLE);
            helpDisplayButton.setVisibility(View.GONE);
        });

        // Drag voting and vote buttons are wired only in match-game mode. Otherwise the Done text
        // just triggers the activity's back press.
        if (isMatchGameProfile()) {
            voteNoButton.setOnClickListener(v -> setNoVote());
            voteYesButton.setOnClickListener(v -> setYesVote());

            // Returns false for every event, so the scroll view still receives the touches as
            // well; horizontal drags lock its scrolling instead.
            scrollVotingImages.setOnTouchListener((View v, MotionEvent event) -> {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Records the start of the gesture and clears the direction, so each new
                        // touch is classified again from scratch.
                        downX = event.getX();
                        downY = event.getY();
                        windowPosX = profilesOuterView.getX();
                        touchEventType = 0;
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        int curX = (int)event.getRawX();
                        // Decide once per gesture whether it is a horizontal (1) or vertical (2) drag
                        if (touchEventType == 0) {
                            float deltaX = Math.abs(downX - event.getX());
                            float deltaY = Math.abs(downY - event.getY());

                            if (deltaX > 20 || deltaY > 20) {
                                if (deltaX > deltaY) {
                                    touchEventType = 1;
                                } else {
                                    touchEventType = 2;
                                }
                            }
                        }

                        switch (touchEventType) {
                            case 1: //Horizontal scroll
                            {
                                // Normalised offset: raw X minus down X, divided by half the
                                // screen width using integer division. For example, 270 px on a
                                // 1080 px screen gives 0.5.
                                float position = (curX - downX) / (windowWidth / 2);
                                float absPosition = Math.abs(position);

                                // Inside the dead zone the overlay is driven with 0, which shows
                                // the no-overlay at alpha 0. The dark layer and card still follow
                                // the finger.
                                if (absPosition < minScrollLimit)
                                    position = 0;

                                updateOverlay(position);

                                // The dark layer's alpha uses the unclamped absolute position, so
                                // at 0.5 it is 0.5.
                                showProfilesDarkLayout.setAlpha(1 - absPosition);
                                // Moves the card by the finger's travel from its starting X and
                                // tilts it in proportion to the same travel.
                                profilesOuterView.setX(windowPosX - (downX - curX));
                                profilesOuterView.setRotation((float) ((curX - downX) * rotationConstant));

                                scrollVotingImages.setScrollingEnabled(false);
                                break;
                            }
                            // Covers types 0 and 2, so an undecided or vertical drag leaves
                            // scrolling enabled.
                            default:
                                scrollVotingImages.setScrollingEnabled(true);
                        }
                        break;
                    }
                    // A cancelled gesture snaps the card back without voting.
                    case MotionEvent.ACTION_CANCEL: {
                        scrollVotingImages.setScrollingEnabled(true);

                        resetViewPositionAndTransformations();

                        break;
                    }
                    // The vote decision uses only the horizontal offset at release, not
                    // touchEventType. Any release with an absolute position of at least 0.4 votes,
                    // and a negative offset means no.
                    case MotionEvent.ACTION_UP: {
                        scrollVotingImages.setScrollingEnabled(true);
                        int curX = (int)event.getRawX();

                        float position = (curX - downX) / (windowWidth/2);

                        // A short drag snaps the card back to its resting state.
                        if (Math.abs(position) < minScrollLimit) {
                            profilesOuterView.setX(0);
                            profilesOuterView.setRotation(0);

                            resetViewPositionAndTransformations();

                            break;
                        }

                        Animation animSlideOut;

                        // A left slide reports a no vote when the animation starts and requests
                        // closing when it ends. At the same time, the dark layer fades to
                        // transparent over 500 ms.
                        if (position < 0) {
                            animSlideOut = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.slide_out_left);
                            animSlideOut.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    mCallback.onProfileVote(UserProfileFragment.this, false);
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    mCallback.onProfileCloseRequest(UserProfileFragment.this);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            profilesOuterView.startAnimation(animSlideOut);
                            ObjectAnimator anim = ObjectAnimator.ofFloat(showProfilesDarkLayout, View.ALPHA, 0f);
                            anim.setDuration(500);
                            anim.start();
                        } else {

                            // Mirror of the left case: a right slide reports a yes vote.
                            animSlideOut = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.slide_out_right);
                            animSlideOut.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    mCallback.onProfileVote(UserProfileFragment.this, true);
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    mCallback.onProfileCloseRequest(UserProfileFragment.this);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            profilesOuterView.startAnimation(animSlideOut);
                            ObjectAnimator anim = ObjectAnimator.ofFloat(showProfilesDarkLayout, View.ALPHA, 0f);
                            anim.setDuration(500);
                            anim.start();
                        }
                        break;
                    }
                    default:
                        scrollVotingImages.setScrollingEnabled(true);
                }

                return false;
            });

        } else {
            profileDone.setOnClickListener(v -> getActivity().onBackPressed());
        }
    }

    private void updateOverlay(float position)
    {
        ImageView overlayView = null;

        if (position > 0)
            overlayView=voteYesAlert;
        else if (position <= 0)
            overlayView = voteNoAlert;

        if (overlayView != null) {
            float alpha = Math.min(Math.abs(position), 1);
            overlayView.setAlpha(alpha);
            overlayView.setVisibility(View.VISIBLE);
        }
    }

    private void setYesVote()
    {
        updateOverlay(1);

        AnimatorSet set = new AnimatorSet();
        set.setDuration(700);
        set.setInterpolator(new LinearInterpolator());
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The vote is reported at animation start, before the card leaves the screen.
                mCallback.onProfileVote(UserProfileFragment.this, true);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The close request is sent both on normal end and on cancel, so the card is
                // dismissed either way.
                mCallback.onProfileCloseRequest(UserProfileFragment.this);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mCallback.onProfileCloseRequest(UserProfileFragment.this);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        set.play(ObjectAnimator.ofFloat(profilesOuterView, View.TRANSLATION_X, 2000f)).with(ObjectAnimator.ofFloat(profilesOuterView, View.ROTATION, 45f)).with(ObjectAnimator.ofFloat(showProfilesDarkLayout, View.ALPHA, 1f, 0f));
        set.start();
    }

    private void setNoVote()
    {
        updateOverlay(-1);

        AnimatorSet set = new AnimatorSet();
        set.setDuration(700);
        set.setInterpolator(new LinearInterpolator());
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mCallback.onProfileVote(UserProfileFragment.this, false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mCallback.onProfileCloseRequest(UserProfileFragment.this);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mCallback.onProfileCloseRequest(UserProfileFragment.this);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        set.play(ObjectAnimator.ofFloat(profilesOuterView, View.TRANSLATION_X, -2000f)).with(ObjectAnimator.ofFloat(profilesOuterView, View.ROTATION, -45f)).with(ObjectAnimator.ofFloat(showProfilesDarkLayout, View.ALPHA, 1f, 0f));
        set.start();
    }

    private void resetViewPositionAndTransformations()
    {
        profilesOuterView.setX(0);
        profilesOuterView.setRotation(0);
        profilesOuterView.setLeft(0);

        voteNoAlert.setAlpha(0);
        voteYesAlert.setAlpha(0);

        showProfilesDarkLayout.setAlpha(0);
    }

    public void refreshViews(){

        profileName.setText(profile.getUsername() + " / " + profile.getAge());

        String distanceString;
        Double distance = 0.0;
        Double zeroFloat = java.lang.Double.valueOf("0");

        // Distance stays 0 when either coordinate is null or exactly 0. Otherwise it is computed
        // against the API's current coordinates with the 'M' unit flag.
        if(profile.getLatitude()!=null && profile.getLongitude()!=null && !profile.getLatitude().equals(zeroFloat) && !profile.getLongitude().equals(zeroFloat)) {
            distance = Utils.calculateDistance(profile.getLatitude(), profile.getLongitude(), api.getLatitude(), api.getLongitude(), 'M');
        }

        // Values up to 50 are rounded up and labelled in miles, so 12.3 shows "13 mi" and 0 shows
        // "0 mi"; 50.4 shows ">50 mi".
        if (distance <= 50) {
            distance = Math.ceil(distance);
            distanceString = distance.intValue() + " mi";
        } else
            distanceString = ">50 mi";

        profileDistance.setText(distanceString);

        profileProfession.setText(profile.getProfession());

        // Maps the lifestyle text to a bar value: Entry 5, Middle 38, High 70, and Wealthy or Very
        // High 100. A null or unknown value leaves 0.
        int progressBarValue = 0;
        if (profile != null && profile.getLifestyle() != null) {
            switch (profile.getLifestyle()) {
                case "Entry":
                    progressBarValue = 5;
                    break;

                case "Middle":
                    progressBarValue = 38;
                    break;

                case "High":
                    progressBarValue = 70;
                    break;

                case "Wealthy":
                case "Very High":
                    progressBarValue = 100;
                    break;
            }
        }

        profileIncomeBar.setProgress(progressBarValue);

        // Profession and income are filled in above but kept hidden.
        profileProfession.setVisibility(View.GONE);
        profileIncome.setVisibility(View.GONE);

        // The singular string is used only for exactly one photo. An empty list shows "0" with the
        // plural and keeps the badge visible, while a null list also shows "0" but hides the
        // badge.
        int nPhotos = 0;

        String txtNPhotos = "";

        if (profile.getPhotos() != null) {
            nPhotos = profile.getPhotos().size();
            txtNPhotos += nPhotos + " ";
            if (nPhotos == 1)
                txtNPhotos += getString(R.string.its_a_match_n_photo);
            else
                txtNPhotos += getString(R.string.its_a_match_n_photos);

            profilePhotoCountBadge.setVisibility(View.VISIBLE);
        }
        else
        {
            txtNPhotos += nPhotos + " ";
            txtNPhotos += getString(R.string.its_a_match_n_photos);

            profilePhotoCountBadge.setVisibility(View.GONE);
        }

        showProfilesPhotos.setText(txtNPhotos);

        // Removes the previous photos before adding the profile's, so repeated refreshes do not
        // duplicate images.
        showProfilesImagesLayout.removeAllViews();

        resetViewPositionAndTransformations();

        // This local width comes from getSize and hides the field of the same name for the rest of
        // the method.
        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        int windowWidth = size.x;

        if (profile.getPhotos() != null) {
            for (final PhotoItem pic : profile.getPhotos()) {
                ImageView imageView = new ImageView(getActivity());

                // Photos narrower than the screen are stretched to the full width while keeping
                // their aspect ratio. For example, on a 1080 px screen a 540×720 medium photo
                // gives delta 2 and a 1080×1440 view. Photos of width 0 or at least the screen
                // width keep default layout params.
                if (pic.getSize().getMedium().getWidth() != 0 && windowWidth > pic.getSize().getMedium().getWidth()) {
                    float delta = (float) windowWidth / (float) pic.getSize().getMedium().getWidth();
                    imageView.setLayoutParams(new LinearLayout.LayoutParams(windowWidth, (int) (pic.getSize().getMedium().getHeight() * delta)));
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                }

                // Loads the medium-size URL into the view without caching.
                Utils.setImageFromUrlNoCache(pic.getUrl().getMedium(), imageView);

                showProfilesImagesLayout.addView(imageView);
            }
        }

        // Hides the spinner that onCreateView showed, marking the content as filled.
        loadingPanel.setVisibility(View.GONE);
    }

    /**
     * Must be implemented by the host activity. onProfileVote carries the choice,
     * onProfileCloseRequest follows the exit animation, and onProfileClosed receives the wrapper
     * view from onDestroyView.
     */
    public interface UserProfileFragmentListener
    {
        void onProfileVote(UserProfileFragment profileFragment, boolean voteYes);
        void onProfileCloseRequest(UserProfileFragment profileFragment);
        void onProfileClosed(UserProfileFragment profileFragment, View profileView);
    }
}
