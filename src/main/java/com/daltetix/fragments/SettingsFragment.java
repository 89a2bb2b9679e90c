/*
 * Shows and edits the user's search settings (distance, age range, match notifications, income and
 * profession filters) and offers invite, help, feedback and logout actions. Each time the view is
 * created and on every resume, stored settings are loaded from SettingsManager into currSettings.
 * The listeners then change currSettings and raise change flags. On pause, saveSettings stores
 * everything locally, sends only the changed groups to the server and clears the flags. Two
 * multi-select fragments are created in onCreate and pass their selections back through
 * onSelectionChanged. Logout saves first, then turns off saving through a flag shared by all
 * instances.
 */
package com.daltetix.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daltetix.NicheApplication;
import com.daltetix.R;
import com.daltetix.activities.BaseActivity;
import com.daltetix.activities.SettingsActivity;
import com.daltetix.activities.SplashActivity;
import com.daltetix.apis.DataProvider;
import com.daltetix.apis.ServerApi;
import com.daltetix.objects.SettingsParams;
import com.daltetix.utils.RangeSeekBar;
import com.daltetix.utils.SettingsManager;
import com.daltetix.utils.Utils;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import timber.log.Timber;

public class SettingsFragment extends BaseFragment {
	private static final String MULTISELECT_KEYTAG_INCOME = "lifestyle_range";
	private static final String MULTISELECT_KEYTAG_PROFESSION = "profession_range";
	/**
	 * Shared by every instance. Logout sets it to false so the onPause that follows does not save
	 * again, and onCreateView sets it back to true.
	 */
	private static boolean savingAllowed = true;
	private View view;
	private NicheApplication application;

	/**
	 * The distance bar works in steps: progress p means p * DISTANCE_STEP + DISTANCE_MIN. Reaching
	 * DISTANCE_MAX means unlimited, which is stored as 0.
	 */
	public final static int DISTANCE_STEP = 10;
	public final static int DISTANCE_MAX = 260;
	public final static int DISTANCE_MIN = 10;

	private ImageView doneButton;
	private SeekBar distanceBar;
	private RangeSeekBar<Integer> agesBar;
	private TextView maleButton, femaleButton, agesValue, distanceValue;
	private CheckBox toggleMen, toggleWomen;
	private RelativeLayout myGenderLayout, showMeLayout;
	private RelativeLayout logoutLayout, searchFiltersLayout, incomeFilterLayout, professionFilterLayout;
	private RelativeLayout inviteFriendsLayout, helpLayout, feedbackLayout;
	private TextView incomeFilterSelected,professionFilterSelected;
	private TextView settingsVersionText;
	private TextView settingsBuildText;

	/**
	 * These flags decide which server calls saveSettings makes. They are cleared after every save.
	 */
	private boolean changedDistance = false;
	private boolean changedToggleMen=false, changedToggleWomen=false;
	private boolean changedAges = false;

	private boolean changedIncomes=false, changedProfessions=false;
	private CheckBox toggleNotifications;

	private MultiSelectFragment searchFilterIncomeFragment = null, searchFilterProfessionFragment = null;

	private SettingsParams currSettings;

	private ServerApi api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (NicheApplication) getActivity().getApplication();
		api = NicheApplication.getServerApiInstance();

		// The filter fragments are created once per fragment instance, so they outlive view
		// recreation. setAllSettings fills their selections from the stored settings.
		searchFilterIncomeFragment = MultiSelectFragment.newInstance(
				MULTISELECT_KEYTAG_INCOME, getString(R.string.income_title),
				getResources().getStringArray(R.array.userLifestyleOptions));

		searchFilterProfessionFragment = MultiSelectFragment.newInstance(
				MULTISELECT_KEYTAG_PROFESSION, getString(R.string.profession_title),
				getResources().getStringArray(R.array.professionOptions));
	}

	@Override
	public void onResume() {
		super.onResume();
		setAllSettings();
	}

	@Override
	public void onPause() {
		if (savingAllowed) {
			saveSettings();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.settings_fragment, container, false);
		Timber.d("onCreateView() - FUID: " + application.getCurrentUser().fuid);

		// These are cleared because the view and its listeners are rebuilt, and setAllSettings
		// reloads currSettings below.
		changedToggleMen = changedToggleWomen = changedAges = false;
		changedIncomes = changedProfessions = false;

		doneButton = (ImageView) view.findViewById(R.id.doneButton);
		
		distanceValue = (TextView) view.findViewById(R.id.distanceValue);
		// This starting label matches progress 0 (distance 10). If the stored progress differs,
		// setAllSettings replaces it through the seek bar listener.
		distanceValue.setText(getResources().getString(R.string.search_dist_value, DISTANCE_STEP));
		
		distanceBar = (SeekBar) view.findViewById(R.id.distanceBar);
		// (260 - 10) / 10 = 25 steps, so progress runs from 0 to 25.
		distanceBar.setMax((DISTANCE_MAX - DISTANCE_MIN) / DISTANCE_STEP);
		
		agesValue = (TextView) view.findViewById(R.id.agesValue);
		agesValue.setText(getResources().getString(R.string.show_ages_values, 
				18, 
				99));
		
		// The age range bar is built in code with bounds 18 to 99 and placed inside the agesBar
		// LinearLayout from the layout.
		agesBar = new RangeSeekBar<Integer>(18, 99, getActivity().getApplicationContext());
		agesBar.setNotifyWhileDragging(true);
		
		LinearLayout agesLayout = (LinearLayout)view.findViewById(R.id.agesBar);
		agesLayout.addView(agesBar);
		
		maleButton = (TextView) view.findViewById(R.id.maleButton);
		femaleButton = (TextView) view.findViewById(R.id.femaleButton);
		
		toggleMen = (CheckBox) view.findViewById(R.id.toggleMen);
		toggleMen.setText(null);
		toggleWomen = (CheckBox) view.findViewById(R.id.toggleWomen);
		toggleWomen.setText(null);

		myGenderLayout = (RelativeLayout) view.findViewById(R.id.myGenderLayout);
		showMeLayout = (RelativeLayout) view.findViewById(R.id.showMeLayout);
		// Hide the gender select
		myGenderLayout.setVisibility(View.GONE);
		showMeLayout.setVisibility(View.GONE);
		
		toggleNotifications = (CheckBox) view.findViewById(R.id.toggleNotifications);
		toggleNotifications.setText(null);

		searchFiltersLayout = (RelativeLayout) view.findViewById(R.id.searchFiltersLayout);
		incomeFilterLayout = (RelativeLayout) view.findViewById(R.id.incomeFilterLayout);
		incomeFilterSelected = (TextView) view.findViewById(R.id.incomeFilterSelected);
		professionFilterLayout = (RelativeLayout) view.findViewById(R.id.professionFilterLayout);
		professionFilterSelected = (TextView) view.findViewById(R.id.professionFilterSelected);
		// Hide the search filters
		searchFiltersLayout.setVisibility(View.GONE);
		
		inviteFriendsLayout = (RelativeLayout) view.findViewById(R.id.inviteFriendsLayout);
		helpLayout = (RelativeLayout) view.findViewById(R.id.helpLayout);
		feedbackLayout  = (RelativeLayout) view.findViewById(R.id.feedbackLayout);
		logoutLayout = (RelativeLayout) view.findViewById(R.id.logoutLayout);

		settingsVersionText = (TextView) view.findViewById(R.id.settingsVersionText);
		settingsBuildText = (TextView) view.findViewById(R.id.settingsBuildText);
		
		// Listeners are attached before the settings are applied. Changing the progress in code
		// then runs onProgressChanged, which updates the distance label and
		// currSettings.searchDistance.
		setListener();
		setAllSettings();
		// This turns saving back on after an earlier logout turned it off.
		savingAllowed = true;
		try{
			// If the package lookup fails, the version and build views keep their text from the
			// layout.
			String versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
			settingsVersionText.setText(versionName);
			
			int versionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
			settingsBuildText.setText(""+versionCode);
		}
		catch (PackageManager.NameNotFoundException e) {
			Timber.e("onCreateView() - Error while trying to get versionName and versionCode");
			e.printStackTrace();
		}
		return view;
	}
	
	private void setAllSettings() {
		currSettings = SettingsManager.getSettings(getActivity().getApplicationContext());
		
		// Example: a stored distance of 50 gives (50 - 10) / 10 = 4. A stored 0 would give -1, so
		// it is replaced by the maximum, 25.
		int progress = ((currSettings.searchDistance - DISTANCE_MIN) / DISTANCE_STEP);
		// A search distance of 0 means unlimited
		if (currSettings.searchDistance == 0) {
			progress = distanceBar.getMax();
		}
		distanceBar.setProgress(progress);
		
		agesBar.setSelectedMinValue(currSettings.ageMin);
		agesBar.setSelectedMaxValue(currSettings.ageMax);
		agesValue.setText(getResources().getString(R.string.show_ages_values, 
				currSettings.ageMin, currSettings.ageMax));
		
		toggleNotifications.setChecked(currSettings.notificationsOnMatch);
		
		// Stored ranges are comma-joined keys. Passing false updates the label and currSettings
		// without marking the filter as changed.
		searchFilterIncomeFragment.setSelected(currSettings.lifestyleRange.split(","));
		onSelectionChanged(MULTISELECT_KEYTAG_INCOME, false);
		searchFilterProfessionFragment.setSelected(currSettings.professionRange.split(","));
		onSelectionChanged(MULTISELECT_KEYTAG_PROFESSION, false);
	}

	private void setListener() {
		doneButton.setOnClickListener( v -> getActivity().onBackPressed());
		maleButton.setOnClickListener(this::onMaleClicked);
		femaleButton.setOnClickListener(this::onFemaleClicked);
		toggleMen.setOnCheckedChangeListener(this::onShowMenCheckedChanged);
		toggleWomen.setOnCheckedChangeListener(this::onShowWomenCheckedChanged);
		incomeFilterLayout.setOnClickListener(this::openIncomeFilter);
		professionFilterLayout.setOnClickListener(this::openProfessionFilter);
		
		distanceBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Example: progress 4 gives 50. Progress 25 gives 260, which equals DISTANCE_MAX,
				// so the label shows the maximum text and 0 is stored.
				int prog = (progress * DISTANCE_STEP) + DISTANCE_MIN;
				if (prog == DISTANCE_MAX) {
					distanceValue.setText(getString(R.string.search_dist_max));
					currSettings.searchDistance = 0;
				}
				else {
					distanceValue.setText(getString(R.string.search_dist_value, prog));
					currSettings.searchDistance = prog;
				}
				// Any progress change raises this flag, including one made in code by
				// setAllSettings.
				changedDistance = true;
			}
		});
		
		agesBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener()
		{
			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue)
			{
				// The bar is built with Integer bounds, so its Object values can be cast to
				// Integer.
				agesValue.setText(getString(R.string.show_ages_values, minValue, maxValue));
				
				currSettings.ageMin = (Integer) minValue;
				currSettings.ageMax = (Integer) maxValue;
				changedAges = true;
			}
		});
		
		toggleNotifications.setOnCheckedChangeListener( (button,checked) -> {
			currSettings.notificationsOnMatch = checked;
			// The notification flag reaches the server only through modAccountSettings. That call
			// is sent when changedDistance is set, so this toggle raises that flag.
			changedDistance = true;
		});
		
		inviteFriendsLayout.setOnClickListener(v -> Utils.sendInvitation(getActivity()));

		helpLayout.setOnClickListener(v -> showHelp());
		
		feedbackLayout.setOnClickListener(v -> showFeedback());
		
		// Settings are saved (stored and sent) before saving is turned off, so the last edits are
		// kept and onPause does not save a second time.
		logoutLayout.setOnClickListener(v -> {
			saveSettings();
			savingAllowed = false;

			// A non-null fuid picks the Facebook logout path. Other accounts are removed through
			// SettingsManager.
			if (application.getCurrentUser().fuid != null) {
				// Only facebook users
				Timber.d("Logging out facebook user!");
				Utils.doFacebookLogout((BaseActivity)getActivity());
			}
			else {
				Timber.d("Logging out non-facebook user!");
				SettingsManager.deleteUser(getActivity());
			}

			// Clear the stored profile help flag
			SharedPreferences.Editor prefs = getActivity().getSharedPreferences(SplashActivity.AGREEMENT_PREF_KEY, Context.MODE_PRIVATE).edit();
			prefs.remove(UserProfileFragment.USER_PROFILE_HELP_KEY);
			prefs.apply();

			// Cached messages and match game items are cleared. The broadcasts tell screens that
			// show these lists to refresh.
			DataProvider.getInstance().setMessagesList(new LinkedList<>());
			DataProvider.getInstance().getMatchGameItems().clear();
			Utils.broadcastProfilesListUpdated(getActivity().getApplicationContext());
			Utils.broadcastMatchesListUpdated(getActivity().getApplicationContext());

			// CLEAR_TASK together with NEW_TASK empties the back stack, so Back cannot return to
			// screens from the logged-out session.
			Intent intent = new Intent(getActivity().getApplicationContext(), SplashActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
					Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		});
	}
	
	/**
	 * Gender is only written to currSettings and raises no change flag. It is kept by the local
	 * save in saveSettings.
	 */
	private void onMaleClicked(View view) {
		switchToMale();
		currSettings.gender = "man";
	}

	private void onFemaleClicked(View view) {
		switchToFemale();
		currSettings.gender = "woman";
	}

	/**
	 * At least one of the two "show" boxes always stays checked. Unchecking men while women is
	 * unchecked checks women again. That setChecked call runs onShowWomenCheckedChanged, which
	 * updates currSettings.showWomen.
	 */
	private void onShowMenCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		currSettings.showMen = isChecked;
		// The flag is flipped rather than set, so checking and then unchecking brings it back to
		// false.
		changedToggleMen = !changedToggleMen;
		if (!isChecked && !toggleWomen.isChecked()) {
			toggleWomen.setChecked(true);
			changedToggleWomen = !changedToggleWomen;
		}
	}

	private void onShowWomenCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		currSettings.showWomen = isChecked;
		changedToggleWomen = !changedToggleWomen;
		if (!isChecked && !toggleMen.isChecked()) {
			toggleMen.setChecked(true);
			changedToggleMen = !changedToggleMen;
		}
	}


	/**
	 * The host activity must be a SettingsActivity; with any other host this cast throws.
	 */
	private void openIncomeFilter(View v)
	{
		((SettingsActivity)getActivity()).addFragmentFromRight(searchFilterIncomeFragment);
	}

	
	private void openProfessionFilter(View v)
	{
		((SettingsActivity)getActivity()).addFragmentFromRight(searchFilterProfessionFragment);
	}

	
	/**
	 * Gives the female button the "on" style and the male button the "off" style; switchToMale
	 * does the reverse.
	 */
	private void switchToFemale() {
		maleButton.setTextColor(getResources().getColor(R.color.daltetix_blue));
		maleButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rect_selection_off_left));
		
		femaleButton.setTextColor(getResources().getColor(R.color.white));
		femaleButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rect_selection_on_right));
	}

	private void switchToMale() {
		maleButton.setTextColor(getResources().getColor(R.color.white));
		maleButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rect_selection_on_left));
		
		femaleButton.setTextColor(getResources().getColor(R.color.daltetix_blue));
		femaleButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rect_selection_off_right));
	}

	/**
	 * Opens the help page in a WebView inside a dialog. Returning true after loading the URL keeps
	 * followed links inside the WebView.
	 */
	private void showHelp() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle(application.getString(R.string.help_alert_title));

		WebView wv = new WebView(getActivity());
		wv.loadUrl(getString(R.string.help_url));

		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});

		alert.setView(wv);
		alert.setNegativeButton("Close", (dialog, id) -> dialog.dismiss());
		alert.show();
	}

	/**
	 * A WebView inside a dialog that reports itself as a text editor and takes focus on touch down
	 * and up. This lets the soft keyboard open for form fields on the page.
	 */
	private static class MyWebView extends WebView {
		public MyWebView(Context context) {
			super(context);
		}

		@Override
		public boolean onCheckIsTextEditor() {
			return true;
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:       // Fall thru
				case MotionEvent.ACTION_UP:
					if (!hasFocus())
						requestFocus();
			}
			return super.onTouchEvent(ev);
		}
	}

	private void showFeedback() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle(application.getString(R.string.feedback_window_title));

		// This horizontal dialog shows loading progress for the survey page. It can be cancelled
		// by the user.
		ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(application.getString(R.string.feedback_window_progress));
		progressDialog.setCancelable(true);

		// WebView that takes focus on touch so its form fields can receive input
		MyWebView wv = new MyWebView(getActivity());

		WebSettings settings = wv.getSettings();
		// JavaScript is turned on for the survey page loaded in this WebView.
		settings.setJavaScriptEnabled(true);
		wv.loadUrl(getString(R.string.survey_url));
		wv.requestFocusFromTouch();

		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});

		wv.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// For each progress report the dialog is shown, reset to 0 and moved forward by
				// progress, so its bar shows 0 to 100. Activity.setProgress uses a range of 0 to
				// 10000, so 100 becomes 10000. The dialog closes at 100.
				if (progressDialog != null) {
					progressDialog.show();
					progressDialog.setProgress(0);
					getActivity().setProgress(progress * 100);
					progressDialog.incrementProgressBy(progress);

					if (progress == 100 && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			}
		});

		alert.setView(wv);
		alert.setNegativeButton("Close", (dialog, id) -> dialog.dismiss());
		alert.show();
	}

	/**
	 * Saves every setting locally, then contacts the server only for groups that changed. Ages go
	 * through setPrefs as age_start and age_end, and cached match game items outside the new range
	 * are dropped. Notifications, distance and both filter ranges are sent together through
	 * modAccountSettings. The flags are then cleared so an unchanged later pause sends nothing.
	 */
	private void saveSettings(){
		SettingsManager.saveSettings(currSettings, application, true);
		
		if (changedAges) {
			// save new Settings to the server
			Map<String, String> ageOpts = new LinkedHashMap<String, String>();
			ageOpts.put("age_start", String.valueOf(currSettings.ageMin));
			ageOpts.put("age_end", String.valueOf(currSettings.ageMax));
			api.setPrefs(ageOpts);
			DataProvider.getInstance().removeMatchGameItemsOutOfAgeRange(currSettings.ageMin, currSettings.ageMax);
		}
		
		if (changedDistance || changedIncomes || changedProfessions) {
			api.modAccountSettings(
					currSettings.notificationsOnMatch,
					currSettings.searchDistance,
					currSettings.lifestyleRange,
					currSettings.professionRange );
		}
		
		changedAges = changedToggleWomen = changedToggleMen = false;
		changedDistance= changedIncomes=changedProfessions=false;
	}

	/**
	 * The tag chooses the filter fragment. Its selected keys are copied into currSettings, and its
	 * label shows the selected values or the "no filter" text. The changes argument sets the
	 * matching flag; setAllSettings passes false. An unknown tag is ignored.
	 */
	public void onSelectionChanged(String tag, boolean changes) {
		if(tag.equals(MULTISELECT_KEYTAG_INCOME)){
			currSettings.lifestyleRange = searchFilterIncomeFragment.getSelectedKeys();
			
			incomeFilterSelected.setText(searchFilterIncomeFragment.getSelectedValues(getString(R.string.settings_no_filter)));
			changedIncomes = changes;
			
		}
		else if(tag.equals(MULTISELECT_KEYTAG_PROFESSION)){
			currSettings.professionRange = searchFilterProfessionFragment.getSelectedKeys();
			
			professionFilterSelected.setText(searchFilterProfessionFragment.getSelectedValues(getString(R.string.settings_no_filter)));
			changedProfessions = changes;
		}
	}
}
