/*
 * Runs the app's entry screen, its email/password login and a multi-step sign-up wizard inside one
 * activity, swapping whole content layouts with setContentView instead of using fragments.
 * layoutCounter holds the current wizard step, and shiftLayout maps a step id to the show method
 * that builds that screen, while Next buttons, server verification callbacks and Back move the
 * counter. Entered values pile up on the application's current ProfileItem, and the server API
 * calls back into public methods here (verificationSuccess, registerFailed, setSuggestedLocations,
 * loginSuccessful) to carry the flow on. A Facebook path opens a session through
 * UiLifecycleHelper, checks the user on the server, and reuses the wizard steps only for fields
 * still missing. Sign-up, login and Facebook entry are each gated by a stored terms-agreement
 * flag, and a blocked action is remembered and retried in onResume.
 */
package com.daltetix.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;
import com.daltetix.Constants;
import com.daltetix.MainActivity;
import com.daltetix.NicheApplication;
import com.daltetix.R;
import com.daltetix.apis.DataProvider;
import com.daltetix.apis.ServerApi;
import com.daltetix.fragments.AlertDialogFragment;
import com.daltetix.objects.LocationItem;
import com.daltetix.objects.ProfileItem;
import com.daltetix.utils.SettingsManager;
import com.daltetix.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;

import timber.log.Timber;

public class SplashActivity extends BaseActivity {

    /**
     * Name of the SharedPreferences file that checkAgreement opens; AGREEMENT_VALUE_KEY is the
     * boolean inside it, read with a default of false so a device with no stored answer is
     * prompted.
     */
    public static String AGREEMENT_PREF_KEY = "AGREEMENT";
    public static String AGREEMENT_VALUE_KEY = "AGREEMENT_VALUE";
    public static String AGREEMENT_MOBILE_WEB_KEY = "AGREEMENT_MOBILE_WEB";

    /**
     * Facebook SDK helper bound to callback; every lifecycle method below forwards to it, and
     * onActivityResult forwards too, so the result of the Facebook login screen reaches the active
     * session.
     */
    private UiLifecycleHelper uiHelper;

    public LoginButton splashSignUpFacebook;
    public TextView splashWeNeverPost;
    private RelativeLayout splashHeader;
    private TextView splashSignUp;
    private TextView splashNextButton;
    private ImageView splashSignUpEmail;
    private ImageView splashLogo;
    private RelativeLayout splashAlreadyHasAccountLayout;
    private TextView splashAlreadyHasAccountText;

    private NicheApplication application;
    /**
     * Set by doFacebookCheck and cleared again when the me-request returns no user;
     * verificationSuccess, the birthday Next button and the email handlers branch on it to resume
     * Facebook registration instead of walking the wizard one step at a time.
     */
    public boolean facebookLogin = false;

    private ListView splashYearList;
    private ListView splashMonthList;
    private ListView splashDayList;
    private YearAdapter yearAdapter;
    private MonthAdapter monthAdapter;
    private DayAdapter dayAdapter;
    /**
     * Lookup tables built once by fillYearList and fillMonthList: yearMap turns year text into its
     * list position, monthMap turns a full month name into its 0-based position, and
     * monthOfYearMap turns a 1-based month number into that name.
     */
    private Map<String, Integer> yearMap;
    private Map<String, Integer> monthMap;
    private Map<Integer, String> monthOfYearMap;
    /**
     * Day numbers in list order, rebuilt by fillDayList, so position i always holds i + 1 and
     * daySelectedItem indexes into it.
     */
    private List<Integer> dayArray;

    /**
     * Split dates into numeric year, month and day text using the default time zone; the birthday
     * format writes the full month name, so its text follows the default locale.
     */
    private SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
    private SimpleDateFormat monthFormat = new SimpleDateFormat("MM");
    private SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
    private final SimpleDateFormat simpleDateFormatBirthday = new SimpleDateFormat("MMMM-dd-yyyy");
    /**
     * Selected positions in the three date lists, not calendar values; saveBirthday turns them
     * back into a date and each adapter highlights the row whose position matches.
     */
    private int yearSelectedItem;
    private int monthSelectedItem;
    private int daySelectedItem;
    /**
     * Backing lists the three adapters actually render, because each adapter's getCount and
     * getView read these fields; as fields of the activity they outlive the adapters, which
     * showBirthdayLayout recreates on every visit.
     */
    private List<String> yearList = new ArrayList<String>();
    private List<String> monthList = new ArrayList<String>();
    private List<String> dayList = new ArrayList<String>();
    /**
     * Negative offset added to today's year so the birthday picker opens 18 years back, matching
     * the newest year fillYearList offers.
     */
    private final int SUBTRACT_YEARS = -18;
    private final String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    private EditText splashEditBirthday;
    private EditText splashLoginEmail;
    private EditText splashLoginPassword;
    private AutoCompleteTextView splashEditName;
    private AutoCompleteTextView splashEditLocation;
    private EditText splashEditPassword;
    private AutoCompleteTextView splashEditEmail;

    private RelativeLayout splashLoginPassLayout;
    private ImageView splashLoginPasswordX;
    private RelativeLayout splashLoginEmailLayout;
    private ImageView splashLoginEmailX;
    private TextView splashLoginLetmein;

    /**
     * showMainLayout runs again each time the wizard returns to step 0; this flag limits the logo
     * slide-in to the first time the main screen appears.
     */
    private boolean animationRunned = false;
    /**
     * Ordered list of every step id, filled in onCreate from mainLayout through picLayout.
     */
    private List<Integer> currentLayout;
    /**
     * Step ids must stay consecutive from 0 to 7, because moving forward is layoutCounter++ and
     * moving back is layoutCounter--; they are constant-initialised finals, which is what lets
     * shiftLayout use them as case labels.
     */
    public final int mainLayout      = 0;
    public final int genderLayout    = 1;
    public final int nameLayout      = 2;
    public final int birthdayLayout  = 3;
    public final int emailLayout     = 4;
    public final int passwordLayout  = 5;
    public final int locationLayout  = 6;
    public final int picLayout       = 7;
    /**
     * Current wizard position; shiftLayout shows the step passed to it but changes this counter
     * only in the gender, location and out-of-range cases, so callers update the counter first and
     * pass it in.
     */
    private int layoutCounter = mainLayout;
    // GENDER
    private TextView splashGenderText;
    private TextView splashGenderMale;
    private TextView splashGenderFemale;
    private ServerApi api;
    /**
     * Dropdown position of the location suggestion the user tapped; it stays null until a
     * suggestion is picked and is set back to null on every edit of the location text.
     */
    private Integer locationListItemSelected = null;

    private ViewGroup loadingOverlay;

    /**
     * Last list received in setSuggestedLocations; its indexes match the dropdown positions, which
     * is how the location Next button turns a tapped position into a location id.
     */
    private List<LocationItem> locationsSuggested;
    /**
     * Action deferred by a missing agreement: 0 none, 1 sign-up, 2 login, 3 Facebook. The go
     * methods set it when checkAgreement prompts, and onResume replays it and resets it to 0.
     */
    public int stateAgreement = 0;
    /**
     * Set once a registration has been sent to the server; loginSuccessful then opens the
     * thank-you page in a browser and finishes instead of starting MainActivity.
     */
    private boolean fromRegistration = false;
    // Facebook permissions to ask for
    public static final String[] FACEBOOK_READ_PERMISSIONS = {
            "public_profile",
            "email",
            "user_birthday",
            "user_location",
    };
    // Facebook session callbacks
    private Session.StatusCallback callback = (session, state, exception) -> {
        // Called by UiLifecycleHelper on each Facebook session state change, including the change
        // caused by tapping the login button.
        onSessionStateChange(session, state, exception);
    };

    /**
     * Only an opened session starts the Facebook path; opening, closed and failed states fall
     * through silently, and goToFacebook still checks the agreement before contacting the server.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        if (session != null && session.isOpened()) {
            goToFacebook();
        }
    }

    /**
     * On key-down, Back steps one wizard step back through onBack and is consumed. The key-up then
     * reaches the previous step's view, which must not step back a second time.
     */
    private View.OnKeyListener fragmentOnKeyListener = (v, keyCode, event) -> {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            onBack();
            return true;
        }
        // Keys other than Back, and the Back key-up, return false so the focused field still
        // handles them normally.
        return false;
    };

    /**
     * Shows the loading overlay, then asks Facebook for the signed-in user's profile in the
     * background. With a user it sends the Facebook id and session token to the server's
     * facebookCheck, passing this activity so the server result can come back through its public
     * callbacks; facebookLogin stays true for the rest of the flow.
     */
    @SuppressWarnings("unused")
    private void doFacebookCheck() {
        showLoading(true);
        facebookLogin = true;
        Session session = Session.getActiveSession();
        Request request = Request.newMeRequest(session, (user, response) -> {
            // A failed request (no network, or the session closed meanwhile) answers without a user
            if (user == null) {
                facebookLogin = false;
                showLoading(false);
                return;
            }
            Timber.d("facebookLogin() - user result: %s", user.getInnerJSONObject().toString());
            // The token is read from the active session again here rather than from the session
            // captured above.
            api.facebookCheck(user.getId(), Session.getActiveSession().getAccessToken(), SplashActivity.this);
        });
        Request.executeBatchAsync(request);
    }

    @SuppressWarnings("unused")
    public void onFacebookCheckExistingUser() {
        // Logs in with the md5 already stored on the application's current user, so that user must
        // be filled in before this callback runs.
        api.loginFromFacebook(application.getCurrentUser().md5, SplashActivity.this);
    }

    @SuppressWarnings("unused")
    public void onFacebookCheckNewUser() {

        // Any gender other than "man", null included, stops to ask for confirmation; Yes forces
        // gender and seeking to "man" and goes on to register, No logs out of Facebook and leaves
        // the overlay hidden.
        if (!"man".equals(application.getCurrentUser().gender)) {

            showLoading(false);

            new AlertDialogFragment.Builder(this).showTitle(false)//
                    .setMessage(getString(R.string.facebook_gender_mismatch))
                    .setNegativeButton(getString(R.string.profile_confirm_no_button), dialog -> {
                        dialog.dismiss();
                        // Log out of Facebook
                        Utils.doFacebookLogout(SplashActivity.this);
                    })
                    .setPositiveButton(getString(R.string.profile_confirm_yes_button), dialog -> {
                        dialog.dismiss();

                        // The overlay comes back on before doFacebookRegister, which hides it
                        // again if a field is still missing.
                        showLoading(true);
                        application.getCurrentUser().gender = "man";
                        application.getCurrentUser().seeking = "man";
                        doFacebookRegister();
                    }).show();
        } else {
            doFacebookRegister();
        }
    }

    public void doFacebookRegister() {

        // Registration needs gender, seeking, name, birthday, email and a GPS fix. When one is
        // missing, the chain below opens the first missing step in the order gender, name,
        // birthday, email, location; the final else is reached only when seeking is the sole
        // missing field.
        if (application.getCurrentUser().gender == null || application.getCurrentUser().seeking == null || application.getCurrentUser().name == null || application.getCurrentUser().birthday == null || application.getCurrentUser().email == null || !api.gpsCanGetLocation()) {
            showLoading(false);
            // Show the next incomplete field
            if (application.getCurrentUser().gender == null) {
                // The gender case of shiftLayout does not show a screen: it fills gender and
                // seeking with "man" and advances layoutCounter by one.
                shiftLayout(genderLayout);
            } else if (application.getCurrentUser().name == null) {
                shiftLayout(nameLayout);
            } else if (application.getCurrentUser().birthday == null) {
                shiftLayout(birthdayLayout);
            } else if (application.getCurrentUser().email == null) {
                shiftLayout(emailLayout);
            } else if (!api.gpsCanGetLocation()) {
                shiftLayout(locationLayout);
            } else {
                shiftLayout(mainLayout);
            }
        } else {
            // Everything is present, so the overlay stays up while the server registers the
            // Facebook user and calls back into this activity.
            showLoading(true);
            api.registerFromFacebook(SplashActivity.this);
        }
    }

    //	======= METHODS =======

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the Facebook helper is created and logged out before any layout exists,
        // the step list is built, the main screen is shown, and only then is api fetched; the main
        // screen does not touch api, but an earlier call to a step that uses it would find it
        // null.
        super.onCreate(savedInstanceState);

        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);
        // Logs out through the app's helper on every creation, before the session callback can
        // start the Facebook path.
        Utils.doFacebookLogout(this);

        application = (NicheApplication) getApplication();

        currentLayout = new LinkedList<Integer>();
        currentLayout.add(mainLayout);
        currentLayout.add(genderLayout);
        currentLayout.add(nameLayout);
        currentLayout.add(birthdayLayout);
        currentLayout.add(emailLayout);
        currentLayout.add(passwordLayout);
        currentLayout.add(locationLayout);
        currentLayout.add(picLayout);
        // layoutCounter starts at mainLayout, so this always opens the main screen.
        shiftLayout(layoutCounter);

        // Resets a static flag on CameraActivity before the picture step can launch it.
        CameraActivity.isPrivate = false;

        api = NicheApplication.getServerApiInstance();
        api.setPoolStatus(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        uiHelper.onResume();
        // Retries the action the agreement prompt blocked. Each case calls checkAgreement again:
        // if the flag is still false it prompts once more and writes the code again, but the reset
        // to 0 right after clears it, so a declined agreement leaves nothing pending.
        switch (stateAgreement) {
            case 1:
                goToSignUp();
                stateAgreement = 0;
                break;
            case 2:

                goToHasAccount();
                stateAgreement = 0;
                break;
            case 3:

                goToFacebook();
                stateAgreement = 0;
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Timber.d("onActivityResult() - requestCode: %s", requestCode);
        Timber.d("onActivityResult() - resultCode: %s", resultCode);
        // Must be forwarded so the Facebook login screen's result reaches the session and triggers
        // callback.
        uiHelper.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {


            // Matches the request code used in showPicLayout when the camera screen is started.
            case 12345:

                // The chosen picture path comes back through CameraActivity's static field, not
                // through data; an empty path is stored as null, and registration is sent either
                // way.
                if (CameraActivity.selectedImagePath != null && !"".equals(CameraActivity.selectedImagePath)) {
                    application.getCurrentUser().mainPic = CameraActivity.selectedImagePath;
                } else {
                    application.getCurrentUser().mainPic = null;
                }
                // Set before register so that a login triggered by the registration result opens
                // the thank-you page.
                fromRegistration = true;
                api.register(application.getCurrentUser(), this);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    /**
     * The overlay view is found only in showMainLayout, so calls made before the main screen has
     * been built do nothing.
     */
    public void showLoading(boolean show) {
        if (loadingOverlay != null) {
            loadingOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Opens the wizard step with id i. Gender and location (when GPS can give a location) are
     * never displayed; they advance layoutCounter and recurse, and an id outside 0..7 is clamped
     * to the nearest end, so for example -1 shows the main screen and 8 relaunches the camera.
     */
    public void shiftLayout(int i) {

        Utils.hideKeyboard(this); // <-- Always call this first!

        switch (i) {
            case mainLayout:
                showMainLayout();
                break;
            case genderLayout:
                // A profile is created on demand so later steps always have a current user to
                // write to.
                if (application.getCurrentUser() == null) {
                    application.setUser(new ProfileItem());
                }

                // Automatically set normal user as a Male
                application.getCurrentUser().gender = "man";
                // Seeking copies gender, which was just set to "man", so the first preference
                // branch below is the one taken here.
                application.getCurrentUser().seeking = application.getCurrentUser().gender;

                // Add gender to the User Preferences
                SharedPreferences.Editor editor = getApplicationContext()//
                        .getSharedPreferences(SettingsManager.APP_PREFERENCES, Context.MODE_PRIVATE)//
                        .edit();

                editor.putString(SettingsManager.GENDER, application.getCurrentUser().gender);
                // Placing a Seeking Gender filter preference
                if ("man".equals(application.getCurrentUser().seeking)) {
                    editor.putBoolean(SettingsManager.SHOW_MEN, true);
                    editor.putBoolean(SettingsManager.SHOW_WOMEN, false);
                } else if ("woman".equals(application.getCurrentUser().seeking)) {
                    editor.putBoolean(SettingsManager.SHOW_MEN, false);
                    editor.putBoolean(SettingsManager.SHOW_WOMEN, true);
                } else {
                    editor.putBoolean(SettingsManager.SHOW_MEN, true);
                    editor.putBoolean(SettingsManager.SHOW_WOMEN, true);
                }
                // apply writes the preferences in the background without waiting for the disk.
                editor.apply();
                // Worked trace from sign-up: goToSignUp raises the counter from 0 to 1 and calls
                // here; the counter becomes 2 and the recursion opens the name step.
                layoutCounter++;
                shiftLayout(layoutCounter);
                break;
            case nameLayout:
                showNameLayout();
                break;
            case birthdayLayout:
                showBirthdayLayout();
                break;
            case emailLayout:
                showEmailLayout();
                break;
            case passwordLayout:
                showPasswordLayout();
                break;
            case locationLayout:
                // With a usable GPS fix the city step is skipped: at a counter of 6 it becomes 7
                // and the camera picture step starts.
                if (api.gpsCanGetLocation()) {
                    layoutCounter++;
                    shiftLayout(layoutCounter);
                } else {
                    showLocationLayout();
                }
                break;
            case picLayout:
                showPicLayout();
                break;
            default:
                // Each id from 0 to 7 has its own case, so the default branch only sees
                // out-of-range values.
                if (i < 0) {
                    layoutCounter = mainLayout;
                    shiftLayout(layoutCounter);
                    return;
                }
                if (i > picLayout) {
                    layoutCounter = picLayout;
                    shiftLayout(layoutCounter);
                    return;
                }
                break;
        }

    }

    /**
     * Must be called after setContentView for the current step, since it looks up the header views
     * in the new content. Next gets a default listener that saves the current field through
     * keepValue and moves one step on; most steps then replace that listener or hide the button.
     */
    public void showHeader() {
        splashHeader = (RelativeLayout) findViewById(R.id.splashHeader);
        splashSignUp = (TextView) findViewById(R.id.splashSignUp);
        splashNextButton = (TextView) findViewById(R.id.splashNextButton);
        splashNextButton.setOnClickListener(view -> {
            keepValue();
            layoutCounter++;
            shiftLayout(layoutCounter);
        });
        splashNextButton.setVisibility(View.VISIBLE);
    }

    /**
     * Copies the text of the current step's field, chosen by layoutCounter, into the profile;
     * empty text leaves any earlier value in place, and steps without a case here save nothing.
     */
    private void keepValue() {

        switch (layoutCounter) {
            case nameLayout:
                String name = splashEditName.getText().toString();
                if (name != null && !name.isEmpty()) {
                    application.getCurrentUser().name = name;
                }
                break;
            case emailLayout:
                String email = splashEditEmail.getText().toString();
                if (email != null && !email.isEmpty()) {
                    application.getCurrentUser().email = email;
                }
                break;
            case passwordLayout:
                String pass = splashEditPassword.getText().toString();
                if (pass != null && !pass.isEmpty()) {
                    application.getCurrentUser().passwd = pass;
                }
                break;
        }
    }

    /**
     * Rebuilds the whole main screen, because setContentView discards the previous views and every
     * field reference must be found again. The Facebook button receives the read permissions, so a
     * login through it opens a session that reaches callback.
     */
    private void showMainLayout() {
        setContentView(R.layout.splash_activity);
        configViewBackButtonListener(R.id.splashLayout);
        splashSignUpEmail = (ImageView) findViewById(R.id.splashSignUpEmail);
        splashLogo = (ImageView) findViewById(R.id.splashLogo);
        splashAlreadyHasAccountLayout = (RelativeLayout) findViewById(R.id.splashAlreadyHasAccountLayout);
        splashAlreadyHasAccountText = (TextView) findViewById(R.id.splashAlreadyHasAccountText);

        splashSignUpEmail.setOnClickListener(view -> {
            goToSignUp();
        });
        splashAlreadyHasAccountLayout.setOnClickListener(view -> {
            goToHasAccount();
        });

        splashSignUpFacebook = (LoginButton) findViewById(R.id.splashSignUpFacebook);
        splashSignUpFacebook.setReadPermissions(Arrays.asList(FACEBOOK_READ_PERMISSIONS));

        splashWeNeverPost = (TextView) findViewById(R.id.splashWeNeverPost);

        // The overlay starts hidden; showLoading toggles it later.
        loadingOverlay = (ViewGroup) findViewById(R.id.loadingOverlay);
        loadingOverlay.setVisibility(View.GONE);

        // Only the first display animates, using the doubled long duration; later returns to this
        // screen keep the buttons as the layout defines them.
        if (!animationRunned) {
            animateMain(true, true);
            animationRunned = true;
        }
    }

    /**
     * Opens the login screen once the agreement is stored; otherwise records code 2 for onResume
     * to retry.
     */
    private void goToHasAccount() {
        if (checkAgreement()) {
            showLogin();
        } else {
            stateAgreement = 2;
        }
    }

    /**
     * Advances the counter from 0 to 1, which shiftLayout passes through the gender case on to the
     * name step; without the agreement it records code 1 instead.
     */
    private void goToSignUp() {
        if (checkAgreement()) {
            layoutCounter++;
            shiftLayout(layoutCounter);
        } else {
            stateAgreement = 1;
        }
    }

    /**
     * Runs the Facebook server check once the agreement is stored; otherwise records code 3 so
     * onResume can retry after the prompt.
     */
    private void goToFacebook() {
        if (checkAgreement()) {
            doFacebookCheck();
        } else {
            stateAgreement = 3;
        }
    }

    // Prompting the user to accept the agreement if not yet accepted
    public boolean checkAgreement() {
        // Returns true only when the stored agreement flag is true. Otherwise it shows the
        // agreement dialog and returns false at once without waiting for an answer, so callers
        // record their action in stateAgreement and rely on onResume to retry it.
        boolean result = false;
        SharedPreferences sharedPref = getSharedPreferences(AGREEMENT_PREF_KEY, Context.MODE_PRIVATE);
        boolean agreed = sharedPref.getBoolean(AGREEMENT_VALUE_KEY, false);

        // If user have not yet agreed to the Terms && Privacy Policy, prompt
        // him to do so
        if (!agreed) {
            Utils.showAlertDialogAgreement(this, getString(R.string.agreement), getString(R.string.agreement_msg));
        } else {
            result = true;
        }
        return result;
    }

    // Control the Animation in and out
    private void animateMain(boolean in, boolean ani) {
        // With in true, the sign-up and login buttons are hidden at the start and shown when the
        // animation ends, while the logo slides up into place; in false reverses the button
        // visibility. With ani false the duration is 0 and the end listener runs on the next
        // frame.
        final boolean isIn = in;

        int time = 0;
        if (ani) {
            // The system long animation time is doubled, so the animation takes twice that
            // duration.
            time = getResources().getInteger(android.R.integer.config_longAnimTime) * 2;
        }

        int vSet = View.GONE;
        if (!in) {
            vSet = View.VISIBLE;
        }

        splashSignUpEmail.setVisibility(vSet);
        splashAlreadyHasAccountLayout.setVisibility(vSet);
        // The Facebook button and the never-post notice are hidden at the start and shown at the
        // end whatever the direction.
        splashSignUpFacebook.setVisibility(View.GONE);
        splashWeNeverPost.setVisibility(View.GONE);

        // Display height in pixels; the logo starts half of it below its layout position, for
        // example 960 pixels on a 1920-pixel-high display, and moves up to 0.
        int windowHeight = getWindowManager().getDefaultDisplay().getHeight();

        AnimatorSet mainAnimTogether = new AnimatorSet();
        mainAnimTogether.setDuration(time);

        // animators
        ObjectAnimator mainWeNeverPostTransYAnim = ObjectAnimator.ofFloat(splashLogo, View.TRANSLATION_Y, windowHeight / 2, 0);

        // A set with a single animator, so the set's duration and end listener apply to the logo
        // slide alone.
        mainAnimTogether.play(mainWeNeverPostTransYAnim);
        mainAnimTogether.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            // isIn is a final copy of in so this anonymous listener can read it.
            @Override
            public void onAnimationEnd(Animator arg0) {
                int vSet = View.VISIBLE;
                if (!isIn) {
                    vSet = View.GONE;
                }
                splashSignUpEmail.setVisibility(vSet);
                splashAlreadyHasAccountLayout.setVisibility(vSet);
                splashSignUpFacebook.setVisibility(View.VISIBLE);

                splashWeNeverPost.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator arg0) {
            }
        });
        mainAnimTogether.start();
    }

    // GENDER LAYOUT
    private void showGenderLayout() {
        // Builds the gender picker: the header's Next button is hidden because tapping either
        // gender advances by itself. It also asks the server API to take the current latitude and
        // longitude.
        setContentView(R.layout.splash_gender);
        showHeader();
        api.setLatLon();
        configViewBackButtonListener(R.id.splashGenderLayout);
        splashNextButton.setVisibility(View.GONE);

        splashGenderText = (TextView) findViewById(R.id.splashGenderText);
        splashGenderMale = (TextView) findViewById(R.id.splashGenderMale);
        splashGenderFemale = (TextView) findViewById(R.id.splashGenderFemale);

        // Restores the highlight for a gender chosen earlier.
        if (application.getCurrentUser() != null && application.getCurrentUser().gender != null) {
            if (application.getCurrentUser().gender == "man") {
                splashGenderMale.setBackgroundColor(getResources().getColor(R.color.daltetix_blue));
                splashGenderFemale.setBackgroundColor(getResources().getColor(R.color.white));
                application.getCurrentUser().gender = "man";
            } else {
                splashGenderFemale.setBackgroundColor(getResources().getColor(R.color.daltetix_blue));
                splashGenderMale.setBackgroundColor(getResources().getColor(R.color.white));
                application.getCurrentUser().gender = "woman";
            }

        }

        splashGenderMale.setOnClickListener(view -> genderClick(true));
        splashGenderFemale.setOnClickListener(view -> genderClick(false));

    }

    /**
     * Records the tapped gender, true for male and false for female, highlights it and moves to
     * the next step. The gender preference is written after the next step is shown; it holds the
     * same value just put on the profile.
     */
    private void genderClick(boolean click) {
        // If The User is null or hasn't selected a Gender yet
        if (application.getCurrentUser() == null) application.setUser(new ProfileItem());

        if (click) {// MALE
            splashGenderMale.setBackgroundColor(getResources().getColor(R.color.daltetix_blue));
            splashGenderFemale.setBackgroundColor(getResources().getColor(R.color.white));
            application.getCurrentUser().gender = "man";
        } else {
            splashGenderFemale.setBackgroundColor(getResources().getColor(R.color.daltetix_blue));
            splashGenderMale.setBackgroundColor(getResources().getColor(R.color.white));
            application.getCurrentUser().gender = "woman";
        }

        layoutCounter++;
        shiftLayout(layoutCounter);

        // Add gender to the User Preferences
        SharedPreferences.Editor editor = getApplicationContext()//
                .getSharedPreferences(SettingsManager.APP_PREFERENCES, Context.MODE_PRIVATE)//
                .edit();
        editor.putString(SettingsManager.GENDER, application.getCurrentUser().gender);
        editor.apply();
    }

    /**
     * Builds the username step with the keyboard shown and any earlier name restored. Done and
     * Next both check every space-separated word, then send the name to the server; the wizard
     * only advances when the server answers through verificationSuccess.
     */
    private void showNameLayout() {
        setContentView(R.layout.splash_name);
        showHeader();
        configViewBackButtonListener(R.id.splashEditName);
        // Next starts hidden for an empty name; the text watcher below shows it as soon as there
        // is text.
        if (application.getCurrentUser().name == null || "".equals(application.getCurrentUser().name)) {
            splashNextButton.setVisibility(View.GONE);
        }
        splashEditName = (AutoCompleteTextView) findViewById(R.id.splashEditName);
        splashEditName.requestFocus();
        Utils.showKeyBoard(getApplicationContext());
        if (application.getCurrentUser().name != null && !"".equals(application.getCurrentUser().name)) {
            splashEditName.setText(application.getCurrentUser().name);
        }
        splashEditName.setOnEditorActionListener((textView, actionId, keyEvent) -> {

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Each word must be one or more letters, digits, underscores or hyphens. "Ann Lee"
                // passes, "Ann!" fails, and a double space yields an empty word that fails too;
                // trailing spaces are dropped by split, so "Ann " passes.
                String[] nameTEMP = textView.getText().toString().split(" ");
                boolean go = true;
                String errorMsg = "Only alphanumeric characters plus - and _ are allowed.";
                for (String p : nameTEMP) {
                    if (!p.matches("^[\\p{L}0-9_-]+$")) {
                        Utils.showAlertDialog(SplashActivity.this, "Register Error", errorMsg);
                        go = false;
                        break;

                    }
                }

                if (go) {
                    application.getCurrentUser().name = textView.getText().toString();
                    api.checkRegisterInput("username", application.getCurrentUser().name, SplashActivity.this);
                }
                // Every editor action is consumed, so other keyboard actions on this field do
                // nothing.
                return true;
            }
            return true;
        });

        splashEditName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!"".equals(s.toString())) {
                    splashNextButton.setVisibility(View.VISIBLE);
                } else {
                    splashNextButton.setVisibility(View.GONE);
                }
            }
        });

        // Replaces the header's default listener, so the name reaches the profile through this
        // validation instead of keepValue.
        splashNextButton.setOnClickListener(view -> {
            String[] nameTEMP = splashEditName.getText().toString().split(" ");
            boolean go = true;
            String errorMsg = "Only alphanumeric characters plus - and _ are allowed.";

            for (String p : nameTEMP) {
                if (!p.matches("^[\\p{L}0-9_-]+$")) {
                    Utils.showAlertDialog(SplashActivity.this, "Register Error", errorMsg);
                    go = false;
                    break;
                }
            }

            if (go) {
                application.getCurrentUser().name = splashEditName.getText().toString();
                api.checkRegisterInput("username", application.getCurrentUser().name, SplashActivity.this);
            }
        });
    }

    /**
     * Called after the server accepts a name, email or password input, on the UI thread via
     * runOnUiThread. On the Facebook path it rebuilds the main screen, so the loading overlay
     * exists again, and lets doFacebookRegister choose the next missing field or register;
     * otherwise it moves one step forward.
     */
    @SuppressWarnings("unused")
    public void verificationSuccess() {

        runOnUiThread(() -> {
            if (facebookLogin) {
                showMainLayout();
                fromRegistration = true;
                doFacebookRegister();
            } else {
                layoutCounter++;
                shiftLayout(layoutCounter);
            }
        });
    }

    /**
     * Shows the server's message and leaves the step and counter unchanged, so the user can
     * correct the field.
     */
    public void verificationFailure(String message) {
        Utils.showAlertDialog(this, "Register Error", message);
    }

    /**
     * Sends the current name text for suggestions; the name field exists only after the name step
     * has been shown.
     */
    public void requestNameSugesstions() {
        api.getUsernameSugesstions(splashEditName.getText().toString(), this);
    }

    /**
     * Posts to the UI thread, then attaches the suggestions as the name field's dropdown and opens
     * it.
     */
    public void showNameSuggestions(String[] suggestions) {
        runOnUiThread(() -> {
            ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(SplashActivity.this,
                    R.layout.suggestions_dropdown_item, suggestions);
            splashEditName.setAdapter(myAdapter);
            splashEditName.showDropDown();
        });
    }

    /**
     * Builds three scrolling columns for year, month and day. fillYearList and fillMonthList loop
     * only while the shared backing lists are empty, so on a later visit the new adapters show the
     * lists built the first time, while the day list is rebuilt every time.
     */
    @SuppressWarnings("deprecation")
    public void showBirthdayLayout() {
        setContentView(R.layout.splash_birthday);
        showHeader();
        configViewBackButtonListener(R.id.splashBirthdayLayout);
        splashEditBirthday = (EditText) findViewById(R.id.splashEditBirthday);
        splashYearList = (ListView) findViewById(R.id.splashYearList);
        yearAdapter = new YearAdapter(this, R.layout.splash_year_item);
        splashYearList.setAdapter(yearAdapter);
        splashYearList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        splashYearList.setStackFromBottom(false);
        fillYearList();
        splashMonthList = (ListView) findViewById(R.id.splashMonthList);
        monthAdapter = new MonthAdapter(this, R.layout.splash_month_item);
        splashMonthList.setAdapter(monthAdapter);
        splashMonthList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        splashMonthList.setStackFromBottom(false);
        fillMonthList();
        splashDayList = (ListView) findViewById(R.id.splashDayList);
        dayAdapter = new DayAdapter(this, R.layout.splash_day_item);
        splashDayList.setAdapter(dayAdapter);
        splashDayList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        splashDayList.setStackFromBottom(false);
        fillDayList(31);

        // For x years ago from today
        Calendar cal = Calendar.getInstance();
        // The default selection is today's date 18 years back: if today is the 15th of March in
        // year Y, the picker opens on Y - 18, March, 15, and Y - 18 is the last entry of the year
        // list.
        cal.add(Calendar.YEAR, SUBTRACT_YEARS);

        String year = yearFormat.format(cal.getTime());
        String month = monthFormat.format(cal.getTime());
        String day = dayFormat.format(cal.getTime());
        // yearMap gives the row position; if this year text were missing from the map, unboxing
        // the null would throw.
        yearSelectedItem = yearMap.get(year);
        splashYearList.setSelection(yearMap.get(year));
        // Month text "03" becomes the number 3, then "March" through monthOfYearMap, then position
        // 2 through monthMap.
        monthSelectedItem = monthMap.get(monthOfYearMap.get(Integer.valueOf(month)));
        splashMonthList.setSelection(monthMap.get(monthOfYearMap.get(Integer.valueOf(month))));
        // The day list is refilled for this month before the day lookup, because fillDayList
        // replaces dayArray.
        fillDaysFromMonth(monthOfYearMap.get(Integer.valueOf(month)));
        // Day positions are day numbers minus one, so the 15th is position 14.
        daySelectedItem = dayArray.indexOf(Integer.valueOf(day));
        splashDayList.setSelection(dayArray.indexOf(Integer.valueOf(day)));

        // If User have already selected Birthday before, lets show it!
        if (application.getCurrentUser().birthday != null) {

            // A stored birthday overrides the defaults; a year that is not in the list gives null
            // and keeps the default row.
            Integer yearSelected = yearMap.get(yearFormat.format(application.getCurrentUser().birthday));
            if (yearSelected != null) {
                yearSelectedItem = yearSelected;
                splashYearList.setSelection(yearSelected);
            }

            Integer monthSelected = monthMap.get(monthOfYearMap.get(Integer.valueOf(monthFormat.format(application.getCurrentUser().birthday))));
            if (monthSelected != null) {
                monthSelectedItem = monthSelected;
                splashMonthList.setSelection(monthSelected);
                // The month position is 0-based and monthOfYearMap is keyed 1 to 12, hence the +
                // 1.
                fillDaysFromMonth(monthOfYearMap.get(monthSelected + 1));
            }

            daySelectedItem = dayArray.indexOf(Integer.valueOf(dayFormat.format(application.getCurrentUser().birthday)));
            splashDayList.setSelection(daySelectedItem);

        }

        // Replaces the header's default listener. saveBirthday stores the highlighted selection
        // even if the user tapped nothing. On the Facebook path a known email sends registration
        // right away, otherwise the email step opens; the normal path moves from step 3 to step 4.
        splashNextButton.setOnClickListener(view -> {
            saveBirthday();
            if (facebookLogin) {
                Timber.e("FACEBOOK LOGIN - EMAIL IS: %s", application.getCurrentUser().email);
                if (application.getCurrentUser().email != null && !application.getCurrentUser().email.isEmpty()) {
                    showMainLayout();
                    fromRegistration = true;
                    api.registerFromFacebook(this);
                } else {
                    showEmailLayout();
                }
            } else {
                Timber.e("NOT FACEBOOK LOGIN - EMAIL IS: %s", application.getCurrentUser().email);
                layoutCounter++;
                shiftLayout(layoutCounter);
            }
        });
    }

    /**
     * Builds the email step. The field is filled from the device's accounts whose names look like
     * email addresses, then replaced by any email already on the profile; the wizard advances only
     * when the server confirms the address through verificationSuccess.
     */
    private void showEmailLayout() {
        setContentView(R.layout.splash_email);
        showHeader();
        configViewBackButtonListener(R.id.splashEditEmail);
        if (application.getCurrentUser().email == null || "".equals(application.getCurrentUser().email)) {
            splashNextButton.setVisibility(View.GONE);
        }
        splashEditEmail = (AutoCompleteTextView) findViewById(R.id.splashEditEmail);

        // TreeSet sorts the account names and drops duplicates, so the prefilled address is the
        // alphabetically first one.
        TreeSet<String> emailNames = new TreeSet<String>();
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(getApplicationContext()).getAccounts();

        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                emailNames.add(account.name);
            }
        }

        if (emailNames.size() > 0) {
            // pollFirst also removes that address from the set. With two matching accounts one
            // remains and no dropdown opens; with three or more the others are offered.
            splashEditEmail.setText(emailNames.pollFirst());
            splashNextButton.setVisibility(View.VISIBLE);

            if (emailNames.size() > 1) {
                ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(SplashActivity.this,
                        R.layout.suggestions_dropdown_item, new ArrayList<String>(emailNames));

                splashEditEmail.setAdapter(myAdapter);
                splashEditEmail.showDropDown();
            }
        }

        // If User have already written an Email before, lets restore it
        if (application.getCurrentUser().email != null && !"".equals(application.getCurrentUser().email)) {
            splashEditEmail.setText(application.getCurrentUser().email);
        }

        splashEditEmail.setOnEditorActionListener((textView, actionId, keyEvent) -> {

            // Any other editor action is consumed too, since the handler returns true in every
            // case.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // When pressing Done, verify with the server if the typed Email
                // is available (uniqueness validation)
                application.getCurrentUser().email = textView.getText().toString();
                api.checkRegisterInput("email", application.getCurrentUser().email, SplashActivity.this);

                // On the Facebook path the keyboard is hidden while the server check runs.
                if (facebookLogin) {
                    Utils.hideKeyboard(SplashActivity.this);
                }
            }
            return true;
        });

        splashEditEmail.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!"".equals(s.toString())) {
                    splashNextButton.setVisibility(View.VISIBLE);
                } else {
                    splashNextButton.setVisibility(View.GONE);
                }
            }
        });

        // Replaces the header's default listener with the same server check the Done key uses.
        splashNextButton.setOnClickListener(view -> {
            // When pressing Next button, verify with the server if the typed
            // Email is available (uniqueness validation)
            application.getCurrentUser().email = splashEditEmail.getText().toString();
            api.checkRegisterInput("email", application.getCurrentUser().email, SplashActivity.this);

            if (facebookLogin) {
                Utils.hideKeyboard(SplashActivity.this);
            }

        });

    }

    /**
     * Builds the city step used when no GPS location is available. Typing asks the server for
     * suggestions, tapping a suggestion records its position, and Next stores that suggestion's
     * location id and moves on.
     */
    private void showLocationLayout() {
        setContentView(R.layout.splash_location);
        showHeader();

        splashEditLocation = (AutoCompleteTextView) findViewById(R.id.splashEditLocation);

        splashEditLocation.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // Minimum of 3 character needs to be typed before we start
                // sending request for autocompletion
                String searchString = splashEditLocation.getText().toString();
                // From the third character on, each change sends a new suggestion request.
                if (searchString.length() >= 3) {
                    api.getLocationSuggestions(splashEditLocation.getText().toString(), SplashActivity.this);
                }

                // Any edit clears the stored location id and the tapped position, so Next needs a
                // new pick from the suggestions.
                application.getCurrentUser().locationId = "";
                locationListItemSelected = null;
            }
        });

        splashEditLocation.setOnItemClickListener((parent, view, position, id) -> locationListItemSelected = position);

        // A local lookup of the same header button; it shadows the field of the same name inside
        // this method.
        TextView splashNextButton = (TextView) findViewById(R.id.splashNextButton);
        splashNextButton.setOnClickListener(view -> {
            // locationListItemSelected stays null until the user picks one of the suggestions
            if (locationsSuggested != null && locationListItemSelected != null && locationListItemSelected < locationsSuggested.size()) {
                application.getCurrentUser().locationId = locationsSuggested.get(locationListItemSelected).getLocationId();
                layoutCounter++;
                shiftLayout(layoutCounter);
            } else {

                Utils.showAlertDialog(this, null, "No GPS location and no city selected. Please select a city and try again.");
            }
        });
    }

    /**
     * Keeps the server's list and, when it is not empty, shows it as the location dropdown. Each
     * entry reads city, then state code, location id and country code when a country code exists:
     * Springfield, IL, 123 and US give "Springfield, IL (123), US", while a null country code
     * leaves only the city name.
     */
    public void setSuggestedLocations(List<LocationItem> suggestedLocations) {
        locationsSuggested = suggestedLocations;
        if (suggestedLocations != null && suggestedLocations.size() > 0) {
            // Entry i of the array matches entry i of locationsSuggested, which is what lets a
            // tapped position be read back in the Next listener.
            String[] suggestionsStr = new String[suggestedLocations.size()];

            for (int i = 0; i < suggestedLocations.size(); i++) {
                LocationItem locationItem = suggestedLocations.get(i);
                StringBuilder locationAtributes = new StringBuilder();
                locationAtributes.append(locationItem.getCityName());// holds city name
                if (locationItem.getCountryCode() != null) {
                    locationAtributes.append(", ").append(locationItem.getStateCode().trim());
                    locationAtributes.append(" (").append(locationItem.getLocationId().trim()).append("), ").append(locationItem.getCountryCode().trim());
                }
                suggestionsStr[i] = locationAtributes.toString();
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(SplashActivity.this, R.layout.suggestions_dropdown_item, suggestionsStr);
            splashEditLocation.setAdapter(adapter);
            splashEditLocation.showDropDown();
        }
    }

    /**
     * Builds the password step, restoring any earlier password with the keyboard shown. Done and
     * Next both send the text for server validation, and verificationSuccess then moves on to the
     * location step.
     */
    private void showPasswordLayout() {
        setContentView(R.layout.splash_password);
        showHeader();
        configViewBackButtonListener(R.id.splashEditPassword);
        if (application.getCurrentUser().passwd == null || "".equals(application.getCurrentUser().passwd)) {
            splashNextButton.setVisibility(View.GONE);
        }
        splashEditPassword = (EditText) findViewById(R.id.splashEditPassword);
        splashEditPassword.requestFocus();
        Utils.showKeyBoard(getApplicationContext());

        // If User have already written a valid password before, lets show it!
        if (application.getCurrentUser().passwd != null && !"".equals(application.getCurrentUser().passwd)) {
            splashEditPassword.setText(application.getCurrentUser().passwd);
        }

        splashEditPassword.setOnEditorActionListener((textView, actionId, keyEvent) -> {

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                application.getCurrentUser().passwd = textView.getText().toString();
                api.checkRegisterInput("password", application.getCurrentUser().passwd, SplashActivity.this);
            }
            return true;
        });

        splashEditPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!"".equals(s.toString())) {
                    splashNextButton.setVisibility(View.VISIBLE);
                } else {
                    splashNextButton.setVisibility(View.GONE);
                }
            }
        });

        splashNextButton.setOnClickListener(view -> {
            // When pressing Next button, verify with the server if the typed
            // Password is valid
            application.getCurrentUser().passwd = splashEditPassword.getText().toString();
            api.checkRegisterInput("password", application.getCurrentUser().passwd, SplashActivity.this);
        });
    }

    /**
     * Opens the camera screen in profile mode; its result comes back in onActivityResult under the
     * same request code, where registration is sent.
     */
    private void showPicLayout() {
        Intent intent = new Intent(getApplicationContext(), CameraActivity.class);
        intent.putExtra("profile", true);
        startActivityForResult(intent, 12345);
    }

    /**
     * Steps back one step after a failed registration. From the picture step the counter drops
     * from 7 to 6; if GPS can give a location, the location case advances it to 7 again and the
     * camera opens once more.
     */
    public void registerFailed() {
        runOnUiThread(() -> {
            // Registration failed; go back one step to allow redoing it
            layoutCounter--;
            shiftLayout(layoutCounter);
        });
    }

    /**
     * Day column adapter. Its count and rows come from dayList, and clear only swaps dayList for a
     * new empty list, so that field alone decides what is shown.
     */
    public class DayAdapter extends ArrayAdapter<String> {
        public DayAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public void clear() {
            dayList = new ArrayList<String>();
        }

        /**
         * Each add appends to dayList and to the adapter's own storage, then redraws the list.
         */
        @Override
        public void add(String object) {
            dayList.add(object);
            super.add(object);
            notifyDataSetChanged();
        }

        public int getCount() {
            return dayList.size();
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A new row is inflated for every position without reusing convertView. Tapping a row
         * makes it the selected day, saves the birthday and redraws so the highlight moves.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Get data item for this position
            String item = dayList.get(position);

            DayViewHolder viewHolder = new DayViewHolder();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.splash_day_item, parent, false);

            viewHolder.splashDayItemText = (TextView) view.findViewById(R.id.splashDayItemText);
            viewHolder.splashDayItemText.setText(item);

            viewHolder.splashDayItemLayout = (RelativeLayout) view.findViewById(R.id.splashDayItemLayout);
            viewHolder.splashDayItemLayout.setOnClickListener(v -> {
                daySelectedItem = position;
                saveBirthday();
                notifyDataSetChanged();
            });

            view.setTag(viewHolder);

            // Highlight the selected item
            if (position == daySelectedItem) {
                viewHolder.splashDayItemText.setTextColor(getResources().getColor(R.color.black));
                viewHolder.splashDayItemLayout.setBackgroundColor(getResources().getColor(R.color.daltetix_background_selected));
            } else {
                viewHolder.splashDayItemText.setTextColor(getResources().getColor(R.color.splash_date_picker_unselected_color));
                viewHolder.splashDayItemLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
            }

            // Return the completed view to render on screen
            return view;
        }
    }

    /**
     * Holds the two views of a day row; it is stored as the row's tag.
     */
    private class DayViewHolder {
        public TextView splashDayItemText;
        public RelativeLayout splashDayItemLayout;
    }

    /**
     * Month column adapter drawn from monthList; positions 0 to 11 follow the order fillMonthList
     * adds the names.
     */
    public class MonthAdapter extends ArrayAdapter<String> {
        public MonthAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public void add(String object) {
            monthList.add(object);
            super.add(object);
            notifyDataSetChanged();
        }

        public int getCount() {
            return monthList.size();
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Get data item for this position
            String item = monthList.get(position);

            MonthViewHolder viewHolder = new MonthViewHolder();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.splash_month_item, parent, false);

            viewHolder.splashMonthItemText = (TextView) view.findViewById(R.id.splashMonthItemText);
            viewHolder.splashMonthItemText.setText(item);

            viewHolder.splashMonthItemLayout = (RelativeLayout) view.findViewById(R.id.splashMonthItemLayout);
            viewHolder.splashMonthItemLayout.setOnClickListener(v -> {
                // The day list is refilled for the new month before saving, so the day index is
                // already clamped. With the 31st selected (position 30), tapping April refills 30
                // days and clamps to position 29, the 30th.
                fillDaysFromMonth(monthOfYearMap.get(position + 1));
                monthSelectedItem = position;
                saveBirthday();
                notifyDataSetChanged();
            });

            view.setTag(viewHolder);

            // Highlight the selected item
            if (position == monthSelectedItem) {
                viewHolder.splashMonthItemText.setTextColor(getResources().getColor(R.color.black));
                viewHolder.splashMonthItemLayout.setBackgroundColor(getResources().getColor(R.color.daltetix_background_selected));
            } else {
                viewHolder.splashMonthItemText.setTextColor(getResources().getColor(R.color.splash_date_picker_unselected_color));
                viewHolder.splashMonthItemLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
            }

            // Return the completed view to render on screen
            return view;
        }
    }

    private class MonthViewHolder {
        public TextView splashMonthItemText;
        public RelativeLayout splashMonthItemLayout;
    }

    /**
     * Year column adapter drawn from yearList; position 0 is 1900 and each later row is one year
     * later.
     */
    public class YearAdapter extends ArrayAdapter<String> {
        public YearAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public void add(String object) {
            yearList.add(object);
            super.add(object);
            notifyDataSetChanged();
        }

        public int getCount() {
            return yearList.size();
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Get data item for this position
            String item = yearList.get(position);

            YearViewHolder viewHolder = new YearViewHolder();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.splash_year_item, parent, false);

            viewHolder.splashYearItemText = (TextView) view.findViewById(R.id.splashYearItemText);
            viewHolder.splashYearItemText.setText(item);

            viewHolder.splashYearItemLayout = (RelativeLayout) view.findViewById(R.id.splashYearItemLayout);
            // Tapping a year saves the birthday with it; the number of days shown does not change.
            viewHolder.splashYearItemLayout.setOnClickListener(v -> {
                yearSelectedItem = position;
                saveBirthday();
                notifyDataSetChanged();
            });

            view.setTag(viewHolder);

            // Highlight the selected item
            if (position == yearSelectedItem) {
                viewHolder.splashYearItemText.setTextColor(getResources().getColor(R.color.black));
                viewHolder.splashYearItemLayout.setBackgroundColor(getResources().getColor(R.color.daltetix_background_selected));
            } else {
                viewHolder.splashYearItemText.setTextColor(getResources().getColor(R.color.splash_date_picker_unselected_color));
                viewHolder.splashYearItemLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
            }

            // Return the completed view to render on screen
            return view;
        }
    }

    private class YearViewHolder {
        public TextView splashYearItemText;
        public RelativeLayout splashYearItemLayout;
    }

    /**
     * Fills years from 1900 up to the current year minus 18, each mapped to its offset from 1900,
     * so "1950" sits at position 50; it does nothing when yearList is already filled.
     */
    private void fillYearList() {
        if (yearAdapter.getCount() == 0) {
            int index = 0;
            yearMap = new LinkedHashMap<String, Integer>();
            int min = 1900;
            int max;
            Calendar cal = Calendar.getInstance();
            Date result = cal.getTime();
            // Max year = Current Year - 18 years
            max = (Integer.valueOf(yearFormat.format(result)) - 18);

            while (min <= max) {
                yearMap.put(String.valueOf(min), index);
                yearAdapter.add(String.valueOf(min));
                ++index;
                ++min;
            }
        }
    }

    /**
     * Builds the month tables and rows in calendar order; January is key 1 in monthOfYearMap and
     * position 0 in monthMap.
     */
    private void fillMonthList() {
        if (monthAdapter.getCount() == 0) {
            monthOfYearMap = new LinkedHashMap<Integer, String>();
            monthMap = new LinkedHashMap<String, Integer>();

            String[] months = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
            int index = 0;

            for (String month : months) {
                monthOfYearMap.put(index + 1, month);
                monthMap.put(month, index);
                monthAdapter.add(month);
                ++index;
            }
        }
    }

    /**
     * Rebuilds dayArray and the day rows with days 1 to max.
     */
    private void fillDayList(int max) {
        dayArray = new LinkedList<Integer>();
        dayAdapter.clear();
        for (int i = 1; i <= max; i++) {
            dayArray.add(i);
            dayAdapter.add(String.valueOf(i));
        }
        dayAdapter.notifyDataSetChanged();
    }

    /**
     * Expects a full month name present in monthMap; a missing name would make the unboxing of the
     * lookup throw. Month positions map to 31, 28 or 30 days, then the selected day is clamped to
     * the last row and the list scrolls to it.
     */
    private void fillDaysFromMonth(String monthOfYearKey) {
        int monthsIndex = monthMap.get(monthOfYearKey);
        switch (monthsIndex) {
            case 0:
                fillDayList(31);
                break;
            case 1:
                fillDayList(28);
                break;
            case 2:
                fillDayList(31);
                break;
            case 3:
                fillDayList(30);
                break;
            case 4:
                fillDayList(31);
                break;
            case 5:
                fillDayList(30);
                break;
            case 6:
                fillDayList(31);
                break;
            case 7:
                fillDayList(31);
                break;
            case 8:
                fillDayList(30);
                break;
            case 9:
                fillDayList(31);
                break;
            case 10:
                fillDayList(30);
                break;
            case 11:
                fillDayList(31);
                break;
        }

        // Example: with position 30 (the 31st) selected and 30 days loaded, the index becomes 29.
        if (dayArray.size() <= daySelectedItem) daySelectedItem = dayArray.size() - 1;

        splashDayList.setSelection(daySelectedItem);
    }

    /**
     * Turns the three selected positions into a Date on the profile, works out the age and shows
     * the date in the field. The month position is already the 0-based month Calendar expects, and
     * the time of day stays at the current time.
     */
    private void saveBirthday() {
        Calendar cal = Calendar.getInstance();
        int year = 0;
        int month = monthSelectedItem;
        int day = dayArray.get(daySelectedItem);
        // The year is found by scanning yearMap for the entry whose position equals the selection.
        for (String tempYear : yearMap.keySet()) {
            if (yearMap.get(tempYear) == yearSelectedItem) {
                year = Integer.valueOf(tempYear);
                cal.set(year, month, day);
            }
        }
        application.getCurrentUser().birthday = cal.getTime();
        // calcAge takes a 1-based month, hence month + 1.
        application.getCurrentUser().age = calcAge(year, month + 1, day);
        splashEditBirthday.setText(simpleDateFormatBirthday.format(cal.getTime()));
    }

    /**
     * Whole years between the given date and today, minus one while this year's birthday is still
     * ahead. Birth year Y - 34 in June on the 20th, checked on the 10th of June in year Y, gives
     * 33.
     */
    private String calcAge(int birthYear, int birthMonth, int birthDay) {
        Calendar cal = Calendar.getInstance();
        Date result = cal.getTime();
        int thisYear = Integer.valueOf(yearFormat.format(result));
        int thisMonth = Integer.valueOf(monthFormat.format(result));
        int thisDay = Integer.valueOf(dayFormat.format(result));

        int age = thisYear - birthYear;
        if (thisMonth < birthMonth) {
            age--;
        } else if (thisMonth == birthMonth) {
            if (thisDay < birthDay) {
                age--;
            }
        }
        return String.valueOf(age);
    }

    // LOGIN
    private void showLogin() {
        // Builds the login screen without changing layoutCounter. Let me in appears only while
        // both email and password have text; Done on the email moves focus to the password, and
        // Done on the password presses Let me in.
        setContentView(R.layout.splash_login);
        splashSignUp = (TextView) findViewById(R.id.splashSignUp);
        splashLoginEmail = (EditText) findViewById(R.id.splashLoginEmail);
        splashLoginPassLayout = (RelativeLayout) findViewById(R.id.splashLoginPassLayout);
        splashLoginEmailLayout = (RelativeLayout) findViewById(R.id.splashLoginEmailLayout);
        splashLoginPassword = (EditText) findViewById(R.id.splashLoginPassword);
        splashLoginPasswordX = (ImageView) findViewById(R.id.splashLoginPasswordX);
        splashLoginEmailX = (ImageView) findViewById(R.id.splashLoginEmailX);
        splashLoginLetmein = (TextView) findViewById(R.id.splashLoginLetmein);

        splashLoginEmail.requestFocus();
        Utils.showKeyBoard(getApplicationContext());

        splashLoginEmail.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!"".equals(s.toString()) && !"".equals(splashLoginPassword.getText().toString())) {
                    splashLoginLetmein.setVisibility(View.VISIBLE);
                } else {
                    splashLoginLetmein.setVisibility(View.GONE);
                }
            }
        });

        splashLoginPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!"".equals(s.toString()) && !"".equals(splashLoginEmail.getText().toString())) {
                    splashLoginLetmein.setVisibility(View.VISIBLE);
                } else {
                    splashLoginLetmein.setVisibility(View.GONE);
                }
            }
        });

        splashLoginEmail.setOnEditorActionListener((textView, actionId, keyEvent) -> {

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (!"".equals(textView.getText().toString())) {
                    splashLoginPassword.requestFocus();
                }
            }
            return true;
        });

        splashLoginPassword.setOnEditorActionListener((textView, actionId, keyEvent) -> {

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (!"".equals(textView.getText().toString())) {
                    splashLoginLetmein.performClick();
                }
            }
            return true;
        });

        // Log in with the entered credentials
        splashLoginLetmein.setOnClickListener(view -> {
            // The keyboard is hidden before the server login; success comes back through
            // loginSuccessful.
            Utils.hideKeyboard(this);
            api.login(splashLoginEmail.getText().toString(), splashLoginPassword.getText().toString(), true, this);
        });

        // The X beside the password clears the field and its background highlight; the email X
        // only hides itself and clears the highlight.
        splashLoginPasswordX.setOnClickListener(view -> {
            splashLoginPasswordX.setVisibility(View.GONE);
            splashLoginPassLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
            splashLoginPassword.setText("");
            Utils.showKeyBoard(getApplicationContext());

        });
        splashLoginEmailX.setOnClickListener(view -> {
            splashLoginEmailX.setVisibility(View.GONE);
            splashLoginEmailLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
        });
    }

    /**
     * Shows the wrong-password alert and leaves both fields as typed.
     */
    public void setErrorOnPassword() {

        Utils.showAlertDialog(this,//
                null,//
                getResources().getString(R.string.splash_log_in_alert_password_message));
    }

    /**
     * Runs after the server accepts a login or registration. A username typed in this session's
     * name step is sent as a profile edit, and messages are requested when the cache is empty.
     * After a registration the thank-you page opens in a browser with platform, package, device id
     * and user md5 query parameters and the activity finishes; otherwise MainActivity starts in a
     * fresh task.
     */
    public void loginSuccessful() {

        Timber.d("loginSuccessful() - Starting");

        // splashEditName is set only after the name step has been shown while this activity
        // instance has been alive.
        if (splashEditName != null && splashEditName.getText() != null && !splashEditName.getText().toString().isEmpty()) {
            Map<String, String> options = new LinkedHashMap<String, String>();
            options.put("username", splashEditName.getText().toString());

            api.editProfile(options);
        }

        if (DataProvider.getInstance().getMessagesList() == null || DataProvider.getInstance().getMessagesList().isEmpty()) {
            api.getMessages();
        }

        // If user just signed up, open the thanks page
        if (fromRegistration) {

            Uri.Builder b = Uri.parse(Constants.REGISTER_THANKS_URL).buildUpon();
            b.appendQueryParameter("platform", "google");
            b.appendQueryParameter("package", getApplicationContext().getPackageName());
            b.appendQueryParameter("device_id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            b.appendQueryParameter("user_id", application.getCurrentUser().md5);

            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, b.build());
            startActivity(intent);
            finish();

        } else {
            Timber.d("loginSuccessful() - Launching main activity!");
            Timber.d("loginSuccessful() - FUID: %s", application.getCurrentUser().fuid);
            // The new-task and clear-task flags end this activity's task as MainActivity starts.
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
    }

    @Override
    public void onBackPressed() {
        onBack();
    }

    /**
     * Back is consumed here and routed to onBack; any other key returns false without calling the
     * superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            result = true;
            onBack();
        }
        return result;
    }

    /**
     * On the login screen, Back reshows the step in layoutCounter, which is still the main screen
     * when login was opened from it. In the wizard it steps back one step: from the name step the
     * counter goes 2 to 1, skips to 0 and shows the main screen. At step 0 the activity finishes.
     */
    private void onBack() {

        Timber.d("onBack() - onBackPressed");

        if (splashLoginEmail != null && splashLoginEmail.isShown()) {
            shiftLayout(layoutCounter);
        } else if (layoutCounter > mainLayout) {
            // genderLayout is skipped: shiftLayout never shows it and advances straight to nameLayout
            if (--layoutCounter == genderLayout) layoutCounter--;
            shiftLayout(layoutCounter);
        } else finish();
    }

    /**
     * The given view becomes focusable in touch mode and takes focus, since key events only reach
     * the OnKeyListener of the focused view.
     */
    private void configViewBackButtonListener(int viewId) {
        View focView = findViewById(viewId);
        focView.setFocusableInTouchMode(true);
        focView.requestFocus();
        focView.setOnKeyListener(fragmentOnKeyListener);
        // sets a OnKeyListener on a View so I know when the back key is pressed
    }

}
