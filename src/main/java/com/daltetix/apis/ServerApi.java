/*
 * Wraps the app's dating-server HTTP API. Each public method builds an ordered map of form fields
 * with an "a" action name, and usually the current user's auth token, then sends it through a
 * Retrofit service built once in the constructor. A few calls instead go through a synchronous
 * Apache HttpClient POST on a background task. Results go back to the calling screen, out on the
 * EventBus, or into the application's shared current-user object and the stored settings. Login
 * and registration run as a chain of asynchronous calls: register, then login, then messages, full
 * profile, account settings, location lookup and the picture list. The static flags loggingIn and
 * fromRegister carry progress between those steps. GPS coordinates are read into string fields by
 * setLatLon and reused by registration and location lookups.
 */
package com.daltetix.apis;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.daltetix.Constants;
import com.daltetix.MainActivity;
import com.daltetix.NicheApplication;
import com.daltetix.R;
import com.daltetix.activities.BaseActivity;
import com.daltetix.activities.SplashActivity;
import com.daltetix.events.ChatGridPageLoadedEvent;
import com.daltetix.events.MatchGameResultsLoadedEvent;
import com.daltetix.events.MessageThreadLoadedEvent;
import com.daltetix.events.MessagesLoadedEvent;
import com.daltetix.events.MutualMatchEvent;
import com.daltetix.events.UserProfileLoadedEvent;
import com.daltetix.fragments.ProfileFragment;
import com.daltetix.objects.AccountSettingsResult;
import com.daltetix.objects.ChatGridResult;
import com.daltetix.objects.FacebookCheckResult;
import com.daltetix.objects.FullProfileResult;
import com.daltetix.objects.LocationItem;
import com.daltetix.objects.LocationResult;
import com.daltetix.objects.MatchGameItem;
import com.daltetix.objects.MessageThreadResult;
import com.daltetix.objects.MessagesResult;
import com.daltetix.objects.MutualMatchResult;
import com.daltetix.objects.PictureItem;
import com.daltetix.objects.ProfileItem;
import com.daltetix.objects.RegisterResult;
import com.daltetix.objects.SettingsParams;
import com.daltetix.objects.UserMediaResult;
import com.daltetix.objects.UserProfileItem;
import com.daltetix.objects.UsernameSuggestionsResult;
import com.daltetix.utils.ConcurrentAsyncTask;
import com.daltetix.utils.EventBus;
import com.daltetix.utils.GPSTracker;
import com.daltetix.utils.PopupManager;
import com.daltetix.utils.SettingsManager;
import com.daltetix.utils.TrackingManager;
import com.daltetix.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedFile;

import rx.Scheduler;
import rx.Subscriber;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * One instance owns the Retrofit service, the polling timer, the GPS tracker and the last
 * coordinates read. The static flags are shared by every instance and are set and cleared by the
 * callbacks of chained calls, so their values depend on which responses have already arrived.
 */
public class ServerApi {
	
	//API CALL, LOGIN USERNAME
	public static final String USERNAME = "username";
	//API CALL, LOGIN PASSWORD
	public static final String PASSWORD = "password";
	//API CALL, LOGIN EMAIL
	public static final String EMAIL = "email"; 
	
	//REGISTER, LOGIN FLAG 
	public static boolean loggingIn = false;
	
	//LOGIN STATUS FLAG
	public static int loginStatus = -1;
	
	//Success flags for chained calls
	private boolean fullProfileSuccess = false;
	
	//REGISTER FLAG
	private static boolean fromRegister = false;

	//SEARCHING FLAGS
	private static boolean searchRunning = false;
	private static boolean gettingMatchesList = false;
	
	/**
	 * Retrofit-generated implementation of DaltetixServiceApi, created once in the constructor;
	 * every Retrofit request in this class goes through it and its OkHttp client.
	 */
	private DaltetixServiceApi service;
	/**
	 * The application context, not an activity, so it outlives any screen; it is used for toasts,
	 * error dialogs, settings storage and the cache directory.
	 */
	private Context context;
	/**
	 * Holder of the current user; getCurrentUser can return null before any login or Facebook
	 * check, which is why many methods test it first.
	 */
	private NicheApplication application;
	
	//RESULTS
	private ProfileItem fullProfileResult;
	
	//SYNC RELATED
	private Timer timerSync;
	
	//RX ANSWERS GO FROM RETROFIT'S HTTP THREADS TO THE MAIN THREAD, LIKE CALLBACK ANSWERS
	private final Scheduler mainThread = Schedulers.from(new Handler(Looper.getMainLooper())::post);
	
	//GPS/LOCATION STUFF
	private GPSTracker gpsTracker;
	/**
	 * Coordinates are kept as the text form of a double because they are sent verbatim as form
	 * values; they stay empty until setLatLon reads the GPS, and getLatitude and getLongitude turn
	 * the empty string into 0.
	 */
	private String latitude = "";
	private String longitude = "";
	
	//DATES
	private SimpleDateFormat amd = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Facebook birthdays arrive month first and are parsed with this pattern, while the amd
	 * pattern above formats birth_date for the server as year-month-day.
	 */
	private SimpleDateFormat facebookDateFormat = new SimpleDateFormat("MM/dd/yyyy");
	
	//SAVES A DOWNLOADED REMOTE PICTURE TO THE CACHE AND UPLOADS IT
	private Target imageDownloadTarget = new Target() {
		// Picasso delivers this on the main thread once the remote image is decoded. The bitmap is
		// written to a JPEG file in the cache, and that local path is passed back into
		// sendPicture, which then takes its upload branch instead of downloading again.
		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			Timber.d("sendPicture(REMOTE) - Image downloaded");
			try {
				File cacheDir = context.getApplicationContext().getCacheDir();
				// The file name is fixed, so each remote upload reuses the same cache file;
				// deleting a leftover first means a stale image from an earlier upload can never
				// be sent.
				File tmpFile = new File(cacheDir, "_tmpPic.jpg");
				
				if (tmpFile.exists()) {
					tmpFile.delete();
				}
				
				Timber.d("sendPicture(REMOTE) - Saving picture locally to: %s", tmpFile.getPath());
				
				FileOutputStream out = new FileOutputStream(tmpFile);
				// Quality 100 is the top of JPEG's 0 to 100 range, so the local copy loses as
				// little detail as the format allows before it is uploaded.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
				out.close();
				
				Timber.d("sendPicture(REMOTE) - Calling back to sendPicture()");
				// The cache path does not start with "http", so sendPicture uploads this file
				// rather than handing it to Picasso again.
				sendPicture(tmpFile.getPath());
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure while writing the file reports a network error and hides the profile
				// loading indicator, so the screen does not stay in its loading state.
				Utils.networkError(context);
				ProfileFragment.hideLoading();
			}
		}

		@Override
		public void onBitmapFailed(Drawable errorDrawable) {
			// A failed download gets the same cleanup as a failed save: a network error message
			// and the loading indicator hidden.
			Timber.d("sendPicture(REMOTE) - Image download FAILED");
			Utils.networkError(context);
			ProfileFragment.hideLoading();
		}

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {
		}
	};
	
	/**
	 * Starts or stops message polling at the application's default interval.
	 */
	public void setPoolStatus(boolean shouldBeRunning)
	{
		setPoolStatus(shouldBeRunning, NicheApplication.MESSAGE_POLLING_DEFAULT_MS);
	}
	
	/**
	 * Cancels any running timer first, so at most one timer polls through this object. With
	 * shouldBeRunning false, the method only stops polling.
	 */
	public void setPoolStatus(boolean shouldBeRunning, long repeatMs)
	{
		//CANCEL EVENTUALLY CURRENT EXISTING TIMER 
		if(timerSync != null)
		{
			timerSync.cancel();
			timerSync = null;
		}
		
		//REINSTALL IT IF NECESSARY
		if(shouldBeRunning)
		{
			timerSync = new Timer();
			// The first run is scheduled for the current time, so polling starts at once.
			// Timer.schedule with a period is fixed-delay: with repeatMs of 30000, each later
			// getMessages call comes about 30 seconds after the previous one began, on the timer's
			// background thread.
			timerSync.schedule(new TimerTask() {
				@Override
				public void run() {
					getMessages();
				}
			}, Calendar.getInstance().getTime(), repeatMs);
		}
	}
	
	/**
	 * Builds the whole HTTP stack once per instance. Every Retrofit request shares these timeouts,
	 * header and JSON converter, and callbacks return on the main thread as Retrofit does on
	 * Android.
	 */
	public ServerApi(NicheApplication application)
	{	
		this.context = application.getApplicationContext();
		this.application = application;
		
		final OkHttpClient okHttpClient = new OkHttpClient();
		// A connect that takes longer than 15 seconds, or a read that stalls for 30 seconds, fails
		// the request and reaches the failure callback or the Rx error path.
		okHttpClient.setConnectTimeout(15, TimeUnit.SECONDS);
		okHttpClient.setReadTimeout(30, TimeUnit.SECONDS);
		
		// Request interceptor for retrofit
	    RequestInterceptor requestInterceptor = new RequestInterceptor() {
	    	  @Override
	    	  public void intercept(RequestFacade request) {
	    	    // Added to every Retrofit request; the Apache-based sendRequest path does not pass
	    	    // through this interceptor, so those requests carry the Apache client's default
	    	    // agent.
	    	    request.addHeader("User-Agent", "app_android");
	    	  }
	    };
	    
	    // Response bodies typed as ApiResponse are read through ApiResponseDeserializer, which is
	    // what gives the ok(), getResult(), getErrors() and getAuth() accessors used by every
	    // handler.
	    Gson gson =  new GsonBuilder()
        	.registerTypeAdapter(ApiResponse.class, new ApiResponseDeserializer())
        	.create();
	    
		// Relative request paths from DaltetixServiceApi are resolved against Constants.ENDPOINT
		// and sent through the OkHttp client configured above.
		final RestAdapter restAdapter = new RestAdapter.Builder()
			.setClient(new OkClient(okHttpClient))
			.setEndpoint(Constants.ENDPOINT)
			.setRequestInterceptor(requestInterceptor)
			.setConverter(new GsonConverter(gson))
			.build();
		
		service = restAdapter.create(DaltetixServiceApi.class);
	}
	
	//HELPER TO GET AUTH STRING
	private String getAuth()
	{
		// Without a current user this yields an empty token. Most callers still send it as auth,
		// while fullProfile stops early on an empty one.
		return application.getCurrentUser() != null ? application.getCurrentUser().auth : "";
	}
	
	/**
	 * Asks the server to validate one registration field. An ok answer calls verificationSuccess.
	 * Otherwise the errors are joined with newlines. For the username field with a non-empty
	 * error, name suggestions are requested before verificationFailure runs. A network failure is
	 * only logged, so the splash screen gets no callback in that case.
	 */
	public void checkRegisterInput(final String field, String input, final SplashActivity splash) 
	{		
		Map<String, String> options = new LinkedHashMap<String, String>();
		options.put("a", "user.check_register_input");
		options.put("field", field);
		options.put("input", input);
		
		service.checkRegisterInput(options, new Callback<ApiResponse>() {
			@Override
			public void success(ApiResponse apiResponse, Response response) {
				if(apiResponse.ok())
				{
					splash.verificationSuccess();
				}
				else
				{
					String error = apiResponse.getErrorsAsString("\n");
					// The field name is lower-cased before comparing, so "Username" or "USERNAME"
					// also triggers the suggestion request.
					if(field.toLowerCase().equals("username") && !error.isEmpty())
					{
						splash.requestNameSugesstions();
						Timber.d("checkRegisterInput() - Username in use. Suggesting new ones");
					}
					else
					{
						Timber.e("checkRegisterInput() - Error: %s", error);
					}
					
					splash.verificationFailure(error);
				}
			}

			@Override
			public void failure(RetrofitError error) {
				Timber.e("checkRegisterInput() - Error: %s", error.getMessage());
			}
		});
	}
	
	/**
	 * The Facebook id and token are stored on the current user, creating one if none exists,
	 * before the request is sent. The later registerFromFacebook and loginFromFacebook steps read
	 * them from there.
	 */
	public void facebookCheck(final String fuid, final String accessToken, final SplashActivity splashActivity)
	{
		Timber.d("facebookCheck() - FUID: %s", fuid);
		
		if(application.getCurrentUser() == null)
		{
			application.setUser(new ProfileItem());
		}
		
		application.getCurrentUser().fuid = fuid;
		application.getCurrentUser().accessToken = accessToken;
		
		Map<String, String> options = new LinkedHashMap<String, String>();
		options.put("a", "user.facebook_check");
		options.put("fuid", fuid);
		options.put("access_token", accessToken);
		
		service.facebookCheck(options, new Callback<ApiResponse<FacebookCheckResult>>() {
			@Override
			public void success(ApiResponse<FacebookCheckResult> apiResponse, Response response) {
				if(apiResponse.ok())
				{
					Timber.d("facebookCheck() - Successful");
					//USER EXISTS CHECK
					if(!apiResponse.getResult().isExistingUser())
					{
						Timber.d("facebookCheck() - User does not exist, proceed to register user.");
						// Only the exact value "male" maps to "man"; anything else becomes
						// "woman". Seeking is then set to the same value as gender.
						application.getCurrentUser().gender = apiResponse.getResult().getFacebookCheckItem().getGender().equals("male") ? "man" : "woman";
						application.getCurrentUser().seeking = application.getCurrentUser().gender;
						
						//FB BIRTHDAY
						if(apiResponse.getResult().getFacebookCheckItem().getBirthday() != null)
						{
							try 
							{
								// A birthday that does not match the month-first pattern leaves
								// birthday null; a missing birthday leaves whatever value was
								// already on the user.
								application.getCurrentUser().birthday = facebookDateFormat.parse(apiResponse
										.getResult().getFacebookCheckItem().getBirthday());
							} catch (ParseException e) 
							{
								application.getCurrentUser().birthday = null;
							}
						}
						
						//FB EMAIL
						String email = null;
						
						// The contact email is preferred over the account email, and empty strings
						// count as absent, so email stays null when both are null or empty.
						if(apiResponse.getResult().getFacebookCheckItem().getContactEmail() != null 
							&& !apiResponse.getResult().getFacebookCheckItem().getContactEmail().isEmpty())
						{
							email = apiResponse.getResult().getFacebookCheckItem().getContactEmail();
						}
						else if(apiResponse.getResult().getFacebookCheckItem().getEmail() != null 
							&& !apiResponse.getResult().getFacebookCheckItem().getEmail().isEmpty())
						{
							email = apiResponse.getResult().getFacebookCheckItem().getEmail();
						}
						
						application.getCurrentUser().email = email;
						// Facebook accounts register without a password, so any password left from
						// an earlier attempt is cleared.
						application.getCurrentUser().passwd = null;
						
						//MISSING GPS POSITION
						if(latitude.isEmpty() || longitude.isEmpty())
						{
							// The Facebook large picture becomes the main picture only while no
							// coordinates have been stored yet; it is later sent by
							// sendFacebookPic and kept through loginFromFacebook.
							application.getCurrentUser().mainPic = apiResponse.getResult().getFacebookCheckItem().getPicBig();
						}
						
						//CALL THE NEXT FACEBOOK REGISTRATION STAGE
						splashActivity.onFacebookCheckNewUser();
					}
					else
					{
						Timber.d("facebookCheck() - User is already registered.");
						// An existing account is identified by the md5 returned here, which the
						// login step sends instead of email and password.
						application.getCurrentUser().md5 = apiResponse.getResult().getMd5();
						splashActivity.onFacebookCheckExistingUser();
					}
				}
				else 
				{
					String error = apiResponse.getErrorsAsString("\n");
					Timber.d("facebookCheck() - Error: %s", error);
					// A server-side error only hides the splash loading state, while a network
					// failure shows a network error and leaves the loading state untouched.
					splashActivity.showLoading(false);
				}
			}

			@Override
			public void failure(RetrofitError retrofitError) {
				Timber.d("facebookCheck() - Retrofit Error: %s", retrofitError.getMessage());
				Utils.networkError(context);
			}
		});
	}
	
	//FACEBOOK REGISTER
	public void registerFromFacebook(final SplashActivity splash) 
	{
		//AVOID BREAKAGE
		if(application.getCurrentUser() == null)
		{
			// Without a user object there are no Facebook id, token or profile fields to send, so
			// registration stops with a dialog.
			splash.registerFailed();
			Utils.showAlertDialog(splash, "Register Failed", "Please try again.");
			Timber.d("registerFromFacebook() - Register Failed: User object was null"); 
			return;
		}
		
		//LOCATION IS MANDATORY
		if (!setLatLon()) {
			// setLatLon shows its own dialog when location is unavailable. When it reads
			// coordinates of 0.0 it returns false without one, so this toast is the only message
			// in that case.
			Utils.makeToast(splash, "No location was found. You need to turn on the locations services to finish the sign up.");
			return;
		}

		// LinkedHashMap keeps insertion order, so the fields go out in the order they are put
		// here.
		Map<String, String> options = new LinkedHashMap<String, String>();
		options.put("a", "user.register");
		options.put("username", application.getCurrentUser().name);
		options.put("email", application.getCurrentUser().email);
		options.put("gender", application.getCurrentUser().gender);
		options.put("latitude", latitude);
		options.put("longitude", longitude);
		options.put("seeking", application.getCurrentUser().seeking);
		// The birthday is formatted year-month-day; it came from the Facebook check's month-first
		// value.
		options.put("birth_date", amd.format(application.getCurrentUser().birthday));
		options.put("type", "google");
		options.put("platform", "google");
		options.put("udid", MainActivity.unique_device_id);
		options.put("device_id", MainActivity.gcmRegisterId);
		//FACEBOOK REGISTRATION
		options.put("fuid", application.getCurrentUser().fuid);
		options.put("fb_pic", "true");
		options.put("access_token", application.getCurrentUser().accessToken);
		
		Timber.d("registerFromFacebook() - Registering with Latitude: %s and Longitude: %s", latitude, longitude);
		
		service.register(options, new Callback<ApiResponse<RegisterResult>>() {
			@Override
			public void success(ApiResponse<RegisterResult> apiResponse, Response response) {
				if (apiResponse.ok()) {
					Timber.d("registerFromFacebook() - Register successful. Logging in.");
					
					application.getCurrentUser().md5 = apiResponse.getResult().getMd5();
					application.getCurrentUser().duid = apiResponse.getResult().getDuid();
					// Marks the rest of the chain as a fresh registration: sendPicture and
					// getProfile read this flag, and getProfile's success clears it.
					fromRegister = true;
					// Registration returns an md5 rather than an auth token, so the new account is
					// logged in immediately with that md5.
					loginFromFacebook(application.getCurrentUser().md5, splash);
				} else {
					Utils.showAlertDialog(splash, "Register Error", apiResponse.getErrorsAsString("\n"));
					Timber.d("registerFromFacebook() - Register Error: %s", apiResponse.getErrorsAsString("\n"));
					Timber.d("registerFromFacebook() - Register Error Response\n" + 
							" - Reason: %s\n" + 
							" - Url: %s\n" + 
							" - Body: %s\n" + 
							" - toString: %s", response.getReason(), response.getUrl(), response.getBody().toString(), response.toString());
					
					// On a server-side registration error the Facebook session is ended, so the
					// user starts the Facebook flow again from the beginning.
					Utils.doFacebookLogout(splash);
				}
			}

			@Override
			public void failure(RetrofitError retrofitError) {
				Timber.d("regsiterFromFacebook - Error: %s", retrofitError.getMessage());
				Utils.networkError(context);
			}
		});
	}
	
	/**
	 * Logs in with the md5 obtained from the Facebook check or registration. On success it saves
	 * the user and fires the post-login requests, without waiting for any of them.
	 */
	public void loginFromFacebook(String md5, final FragmentActivity activity) 
	{
		Map<String, String> options = new LinkedHashMap<String, String>();
		options.put("a", "user.login");
		options.put("md5", md5);
		options.put("type", "google");
		options.put("udid", MainActivity.unique_device_id);
		options.put("device_id", MainActivity.gcmRegisterId);
		
		// As in login(), this allows up to five attempts, and the callbacks run on the main thread.
		service.login(options)
		.subscribeOn(Schedulers.io())
	    .retry(4).observeOn(mainThread)
	    .subscribe(new Subscriber<ApiResponse<ProfileItem>>() {
			
			@Override
			public void onCompleted() 
			{
				Timber.d("loginFromFacebook() - Successful");
			}

			@Override
			public void onError(Throwable th) 
			{
				Timber.d("loginFromFacebook() - Error: %s", th.getMessage());
				Utils.networkError(context);
			}

			@Override
			public void onNext(ApiResponse<ProfileItem> response) 
			{
				if (response.ok()) 
				{
					// The server's profile object does not carry the locally held email, Facebook
					// id, token and picture, so those are set on it before it is copied into the
					// current user.
					ProfileItem user = response.getResult();
					user.email = application.getCurrentUser().email;
					user.passwd = "";
					user.fuid = application.getCurrentUser().fuid;
					Timber.d("loginFromFacebook() - setting user.fuid as %s", application.getCurrentUser().fuid);
					user.accessToken = application.getCurrentUser().accessToken;
					Timber.d("loginFromFacebook() - setting user.accessToken");
					// The auth token comes from the response envelope, not the profile body; every
					// later call reads it back through getAuth.
					user.auth = response.getAuth();
					Timber.d("loginFromFacebook() - duid returned is %s. Duid here is: %s.", user.duid, application.getCurrentUser().duid);
					user.mainPic = application.getCurrentUser().mainPic;
					Timber.d("loginFromFacebook() - setting user.mainPic as %s", application.getCurrentUser().mainPic);
					//SET THE VALUES TO THE SAVED PROFILE ITEM
					application.getCurrentUser().copy(user);
					
					Timber.d("loginFromFacebook() - User %s successfully logged in.", application.getCurrentUser().duid);
					
					// Only the splash screen is told about the login; any other activity just gets
					// the user saved and the follow-up requests.
					if(activity instanceof SplashActivity)
					{
						Timber.d("loginFromFacebook() - calling SplashActivity.loginSuccessful()");
						((SplashActivity)activity).loginSuccessful();
					}

					SettingsManager.saveUser(application.getCurrentUser(), activity.getApplicationContext());
					// Stays true until the picture-list request in getProfile succeeds.
					loggingIn = true;
					// All of these requests start at once and run in parallel, so their responses,
					// and the user fields they write, can arrive in any order.
					sendFacebookPic();
					//FURTHER ACTION CHAIN
					getMessages();
					Timber.d("loginFromFacebook() - calling fullProfile()");
					fullProfile();
					getAccountSettings();
					setCurrentLocationValues();
					//LETS GET PROFILE
					getProfile();
				} 
				else 
				{
					Timber.d("loginFromFacebook() - status is 0: %s", response.getErrors());
					Utils.showAlertDialog(activity, null, response.getErrorsAsString());
				}
			}
	    });
	}
	
	//FACEBOOK SEND
	public void sendFacebookPic()
	{
		// url_arr is built as a one-element JSON array by string concatenation: a mainPic of
		// pic.jpg is sent as ["pic.jpg"], with no escaping of the value.
		Map<String, String> options = new LinkedHashMap<String, String>();
		options.put("a", "user.upload_pic_facebook");
		options.put("auth", getAuth());
		options.put("fuid", application.getCurrentUser().fuid);
		options.put("url_arr", "[\"" + application.getCurrentUser().mainPic + "\"]");
		
		Timber.d("sendFacebookPic() - sending fuid as %s", application.getCurrentUser().fuid);
		Timber.d("sendFacebookPic() - sending url_arr as [%s]", application.getCurrentUser().mainPic);
		
		service.sendFacebookPic(options, new Callback<ApiResponse>() {
			@Override
			public void success(ApiResponse apiResponse, Response response) {
				if (apiResponse.ok()) {					
					Timber.d("sendFacebookPic() - Successful");
				} else {
					String error = apiResponse.getErrorsAsString();
					Timber.d("sendFacebookPic() - Error: %s", error);
					Utils.error(context, error);
				}
			}

			@Override
			public void failure(RetrofitError retrofitError) {
				Timber.d("sendFacebookPic() - Error: %s", retrofitError.getMessage());
				Utils.networkError(context);
			}
		});
	}
	
	//SIMPLE REGISTER
	public void register(final ProfileItem user, final SplashActivity splash) {
		// Email and password registration. On success it sets the login flags and logs in with the
		// same credentials, which then uploads the chosen picture through sendPicture.
		Map<String, String> options = new LinkedHashMap<String, String>();
		options.put("a", "user.register");
		options.put("username", user.name);
		options.put("email", user.email);
		// Only the exact value "man" is kept; any other gender value is sent as "woman".
		options.put("gender", user.gender.equals("man") ? "man" : "woman");
		
		//AVOID BREAKAGE
		if(user == null)
		{
			splash.registerFailed();
			Utils.showAlertDialog(splash, "Register Failed", "Please try again.");
			Timber.d("register() - Register Failed: User object was null"); 
			return;
		}
		
		// Without GPS coordinates, a city chosen earlier, held as locationId on the current user,
		// is sent instead. If there is none, registration stops with a dialog. With coordinates,
		// only latitude and longitude are sent, not location_id.
		if (!setLatLon()) {
			// couldn't get gps lon/lat
			if (application.getCurrentUser().locationId == null) {
				Utils.showAlertDialog(context, "Register Failed", "No GPS location and no city selected. Please select a city and try again.");	
				Timber.d("register() - Register Failed: No GPS location and no city selected. Please select a city and try again."); 
				return;
			} else
				options.put("location_id", application.getCurrentUser().locationId); // use
																				// selected
																				// value
		} else {
			options.put("latitude", latitude);
			options.put("longitude", longitude);
		}
		
		options.put("password", user.passwd);
		// Seeking is set to match gender on the passed object only; it is not among the
		// registration fields sent.
		user.seeking = user.gender;
		
		// birth_date is optional here, unlike the Facebook path: a null birthday just leaves the
		// field out.
		if (user.birthday != null)
			options.put("birth_date", amd.format(user.birthday));
		
		options.put("type", "google");
		options.put("platform", "google");
		options.put("udid", MainActivity.unique_device_id);
		options.put("device_id", MainActivity.gcmRegisterId);
		
		Timber.d("register() - Registering with Latitude: %s and Longitude: %s", latitude, longitude);
		
		service.register(options, new Callback<ApiResponse<RegisterResult>>() {
			@Override
			public void success(ApiResponse<RegisterResult> apiResponse, Response response) 
			{
				if (apiResponse.ok()) 
				{
					// Both flags are set before login, so login takes its picture-upload branch
					// when a main picture is present and getProfile later ends the registration
					// chain.
					loggingIn = true;
					fromRegister = true;
					
					TrackingManager.trackRegistration(context, user.duid);
					
					Timber.d("register() - Register successful. Logging in.");
					// fromSplash is true, so login casts the splash activity back and calls
					// loginSuccessful on it.
					login(user.email, user.passwd, true, splash);
				} 
				else 
				{
					Utils.showAlertDialog(context, "Register Error", apiResponse.getErrorsAsString("\n"));
					Timber.d("register() - Register Error: %s", apiResponse.getErrorsAsString("\n"));
					Timber.d("register() - Register Error Response\n" + 
							" - Reason: %s\n" + 
							" - Url: %s\n" + 
							" - Body: %s\n" + 
							" - toString: %s", response.getReason(), response.getUrl(), response.getBody().toString(), response.toString());
				}
			}

			@Override
			public void failure(RetrofitError retrofitError) {
				Timber.d("register() - retrofit error: %s", retrofitError.getMessage());
				Utils.networkError(context);
			}
		});
	}
	
	/**
	 * Re-establishes a session from a stored md5 with the same retrying Rx pipeline as the other
	 * logins. Unlike login, it only refreshes the picture list and shows any popup the server asks
	 * for. Errors are only logged.
	 */
	public void refreshLogin(final BaseActivity activity, String md5) 
	{
		Map<String, String> options = new LinkedHashMap<String, String>();
		options.put("a", "user.login");
		options.put("md5", md5);
		options.put("type", "google");
		options.put("udid", MainActivity.unique_device_id);
		options.put("device_id", MainActivity.gcmRegisterId);

		service.login(options)
		.subscribeOn(Schedulers.io())
	    .retry(4).observeOn(mainThread)
	    .subscribe(new Subscriber<ApiResponse<ProfileItem>>() {
			@Override
			public void onCompleted() {
				Timber.d("refreshLogin() - Completed");
			}

			@Override
			public void onError(Throwable th) {
				Timber.d("refreshLogin() - Error: %s", th.getMessage());
			}

			@Override
			public void onNext(ApiResponse<ProfileItem> response) 
			{
				if (response.ok()) 
				{
					Timber.d("refreshLogin() - Success");
					
					ProfileItem user = response.getResult();
					user.auth = response.getAuth();
					
					if(application.getCurrentUser() == null)
					{
						application.setUser(new ProfileItem());
					}
					
					application.getCurrentUser().copy(user);
		
					SettingsManager.saveUser(application.getCurrentUser(), context);
					
					Timber.d("refreshLogin() - Session Updated");
					
					//LETS GET PROFILE AND HANDLE THE REST
					getProfile();
					
					// The popup flag and id come from the server's login result, not from the
					// merged current user.
					new PopupManager(activity).display(response.getResult().showPopup, response.getResult().popupId);

				} 
				else 
				{
					Timber.d("refreshLogin() - Error: %s", response.getErrors());
				}
			}
	     });
	}
	
	/**
	 * Email and password login. When fromSplash is true, the activity must be a SplashActivity
	 * because it is cast to one.
	 */
	public void login(String email, String passwd, final boolean fromSplash, final FragmentActivity activity) 
	{
		Map<String, String> options = new LinkedHashMap<String, String>();
		options.put("a", "user.login");
		options.put(EMAIL, email);
		options.put(PASSWORD, passwd);
		options.put("type", "google");
		options.put("udid", MainActivity.unique_device_id);
		options.put("device_id", MainActivity.gcmRegisterId);

		// retry(4) resubscribes after an error, and each resubscription sends the request again,
		// so there are up to five attempts before onError. observeOn hands these callbacks to the
		// main thread.
		service.login(options).subscribeOn(Schedulers.io())
	    .retry(4).observeOn(mainThread)
	    .subscribe(new Subscriber<ApiResponse<ProfileItem>>() {
			@Override
			public void onCompleted() {
				
			}

			@Override
			public void onError(Throwable th) {
				Timber.d("login() - error: %s", th.getMessage());
				Utils.networkError(activity);
			}

			@Override
			public void onNext(ApiResponse<ProfileItem> response) 
			{
				// loginStatus holds the server status only while this handler runs and is reset to
				// -1 before it returns. Only code called synchronously from here, such as
				// loginSuccessful or the alert, can see another value.
				loginStatus = response.getStatus();
				
				if (response.ok()) 
				{
					ProfileItem user = response.getResult();
					user.auth = response.getAuth();
					
					if(application.getCurrentUser() == null)
					{
						application.setUser(new ProfileItem());
					}
										
					// The main picture the user chose locally is kept, because the server's object
					// would otherwise replace it when copied.
					user.mainPic = application.getCurrentUser().mainPic;					
					application.getCurrentUser().copy(user);
					SettingsManager.saveUser(application.getCurrentUser(), context);
					
					//TRACK THAT EVENT
					TrackingManager.trackLogin(activity, application.getCurrentUser().duid);
					
					Timber.d("login() - User %s successfully logged in.", application.getCurrentUser().duid);
					
					if(fromSplash)
					{
						Timber.d("login() - calling SplashActivity.loginSuccessful()");
						((SplashActivity)activity).loginSuccessful();
					}

					getMessages();
					loggingIn = true;
					
					// A normal login, or a registration without a picture, fetches the full
					// profile, settings and picture list now. A registration with a picture
					// uploads it first. In that case sendPicture's success sees fromRegister still
					// true and then calls fullProfile, setCurrentLocationValues and getProfile
					// itself.
					if (!fromRegister || application.getCurrentUser().mainPic == null) 
					{	
						Timber.d("login() - calling fullProfile()");
						fullProfile();
						getAccountSettings();
						//LETS GET PROFILE AND HANDLE THE REST
						getProfile();
					}
					else
					{
						Timber.d("login() - calling sendPicture() with %s", application.getCurrentUser().mainPic);
						sendPicture(application.getCurrentUser().mainPic);
						getAccountSettings();
					}
					
				} 
				else 
				{
					Timber.d("login() - status is 0: %s", response.getErrors());
					
					if (activity != null) {
						Utils.showAlertDialog(activity, null, response.getErrorsAsString());
					}
				}
				
				loginStatus = -1;
			}
		});
	}
	
	/**
	 * Fetches the full profile, folds its age and gender preferences into the stored settings,
	 * merges it into the current user and then starts a location lookup. It does nothing without
	 * an auth token.
	 */
	public void fullProfile() 
	{
		Map<String, String> options = new LinkedHashMap<String, String>();
		options.put("a", "user.full_profile");
		
		String auth = getAuth();
		if(auth == null || auth.length() == 0)
		{
			return;
		}
		
		options.put("auth", auth);

		// Up to five attempts as in login, with results on the main thread; an error after the
		// last retry is only logged.
		service.getFullProfile(options).subscribeOn(Schedulers.io()).retry(4).observeOn(mainThread).subscribe(new Subscriber<ApiResponse<FullProfileResult>>() 
		{	
				@Override
				public void onCompleted() 
				{
					// fullProfileSuccess carries success from onNext to onCompleted and is reset
					// here, so the next call starts false. onCompleted does not run after onError,
					// so the location lookup follows only a completed fetch.
					if(fullProfileSuccess)
					{
						fullProfileSuccess = false;
						
						Timber.d("fullProfile() - calling setCurrentLocationValues()");
						setCurrentLocationValues();
					}
				}

				@Override
				public void onError(Throwable th) 
				{
					Timber.d("fullProfile() - error: %s", th.getMessage());
				}

				@Override
				public void onNext(ApiResponse<FullProfileResult> response) 
				{					
					if (response.ok())
					{
						//TAKE THE RESULT
						final FullProfileResult result = response.getResult();
						
						//PROCESS THE BASE OF THE USER PROFILE
						fullProfileResult = result.convertToProfileItem(application.getCurrentUser());
						fullProfileResult.auth = getAuth();
						
						//PREFERENCE UPDATE
						final int ageStart = result.getAgeStart();
						final int ageEnd = result.getAgeEnd();
						
						//UPDATE SETTING INFORMATION
						SettingsParams settings = SettingsManager.getSettings(context);
						settings.ageMin = ageStart;
						settings.ageMax = ageEnd;
						
						// Only the exact value "woman" keeps that setting; any other gender value
						// is stored as "man".
						if(fullProfileResult.gender.equals("woman"))
						{
							settings.gender = "woman";
						}
						else
						{
							settings.gender = "man";
						}
						
						// A seeking value with a comma, such as "man,woman", shows both. Otherwise
						// only the exact value "man" shows men, and any other single value shows
						// women.
						if(fullProfileResult.seeking.contains(","))
						{
							settings.showMen = true;
							settings.showWomen = true;	
						}
						else
						{
							if (fullProfileResult.seeking.equals("man")) {
								settings.showMen = true;
								settings.showWomen = false;
							} else {
								settings.showMen = false;
								settings.showWomen = true;
							}
						}
						
						SettingsManager.saveSettings(settings, application, false);
						
						//THIS WILL PUSH THE 'OPTIONAL' AND OTHER ITEMS TO THE USER
						application.getCurrentUser().copy(fullProfileResult);
						
						// The field only holds the merged profile for the length of this handler
						// and is cleared once its values are copied into the current user.
						fullProfileResult = null;
						fullProfileSuccess = true;
						
						Timber.d("fullProfile() - success");
					}
				}

		     });
	}
	
	//===============================================================================================================
	
	public void getMatchGameUsers(int howMany, boolean useAgePrefs, boolean useDistancePrefs)
	{
		// Requests match-game candidates, sending the two preference switches as "1" or "0".
		// Results are appended to DataProvider's list rather than replacing it.
		// MatchGameResultsLoadedEvent is posted even when the result is null or empty, so
		// listeners always hear back on a server-ok response. Errors go out as ApiErrorEvent.
		Map<String, String> options = new LinkedHashMap<String, String>();
		options.put("a","wanttomeet.get_user");
		options.put("auth", getAuth());
		options.put("use_age_prefs", useAgePrefs ? "1" : "0");
		options.put("use_distance_prefs", useDistancePrefs ? "1" : "0");
		options.put("format", "array");
		options.put("num_matches", Integer.toString(howMany));
		
		service.getMatchGameUsers(options, new Callback<ApiResponse<List<MatchGameItem>>>() {
			@Override
			public void success(ApiResponse<List<MatchGameItem>> apiResponse, Response response) {
				if(apiResponse.ok()) 
				{
					Timber.d("getMatchGameUsers() - Got successful response from API");
					
					if(apiResponse.getResult() != null && !apiResponse.getResult().isEmpty())
					{
						Timber.d("getMatchGameUsers() - Got %s results", apiResponse.getResult().size());
						DataProvider.getInstance().getMatchGameItems().addAll(apiResponse.getResult());
					}
					
					EventBus.post(new MatchGameResultsLoadedEvent());
				}
				else
				{
					// getClass() here runs on the anonymous callback, so the error event carries
					// that callback's class.
					EventBus.post(new ApiErrorEvent(getClass(), response, apiResponse.getErrors()));
				}
			}

			@Override
			public void failure(RetrofitError error) {
				EventBus.post(new ApiErrorEvent(getClass(), error));
			}
         });
	}
	
	/**
	 * Loads another user's profile by duid; the result and any error only reach listeners through
	 * the EventBus.
	 */
	public void getProfile(String profileDuid) {
		Map<String, String> options = new LinkedHashMap<String, String>();
		options.put("a", "user.profile");
		options.put("auth", getAuth());
		options.put("profile_duid", profileDuid);
		
		service.getProfile(options, new Callback<ApiResponse<UserProfileItem>>() {
			@Override
			public void success(ApiResponse<UserProfileItem> apiResponse, Response response) 
			{
				if(apiResponse.ok()) 
				{					
					EventBus.post(new UserProfileLoadedEvent(apiResponse.getResult()));
				}
				else 
				{
					EventBus.post(new ApiErrorEvent(getClass(), response, apiResponse.getErrors()));
				}
			}

			@Override
			public void failure(RetrofitError error) {
				EventBus.post(new ApiErrorEvent(getClass(), error));
			}
         });
	}
	
	/**
	 * Loads the current user's pictures and lifestyle details. It stops without a request when
	 * there is no user or no duid. Its success also ends the login and registration chains by
	 * clearing loggingIn and fromRegister.
	 */
	public void getProfile() 
	{
		if (application.getCurrentUser() == null) 
		{
			return;
		}
		
		Map<String, String> options = new LinkedHashMap<String, String>();
		options.put("a", "user.profile");
		options.put("auth", getAuth());
		
		if(application.getCurrentUser().duid == null)
		{
			Timber.e("getProfile() - Tried to load current user media with application.getCurrentUser().duid empty");
			return;
		}
		
		options.put("profile_duid", application.getCurrentUser().duid);
		options.put("nopic_off", "0");

			service.getUserMedia(options).subscribeOn(Schedulers.io()).retry(4).observeOn(mainThread).subscribe(new Subscriber<ApiResponse<UserMediaResult>>() {
				@Override
				public void onCompleted() 
				{
					Timber.d("ServerApi.getProfile() - Successful");
				}

				@Override
				public void onError(Throwable th) 
				{
					Timber.d("getProfile() - Retrofit error: %s", th.getMessage());
				}

				@Override
				public void onNext(ApiResponse<UserMediaResult> apiResponse) {
					if (apiResponse.ok()) {
						// Each picture is stamped with the owner's numeric id, marked as the
						// default when any of its sizes matches mainPic, and flagged private.
						List<PictureItem> list = apiResponse.getResult().getPics();
						boolean setDefault = false;
						for (PictureItem p : list) {
							if (application.getCurrentUser().duid != null && !application.getCurrentUser().duid.isEmpty())
							{
								// The duid must be a decimal integer string here, since
								// Integer.valueOf parses it.
								p.userId = Integer.valueOf(application.getCurrentUser().duid);
							}
							

							// A picture counts as the default when any of its three size URLs
							// equals the current mainPic; setDefault records whether any picture
							// matched.
							if (p.getSmall().equals(application.getCurrentUser().mainPic) || p.getMedium().equals(application.getCurrentUser().mainPic)
								|| p.getLarge().equals(application.getCurrentUser().mainPic)) 
							{
								p.isDefaultPic = true;
								setDefault = true;
							} 
							else 
							{
								p.isDefaultPic = false;
							}
						
							p.privatePic = true;
						}// end for :PictureItem p : list
						
						if (!setDefault) 
						{
							// With no match, the first picture's small URL becomes the main
							// picture: for pictures A and B and a mainPic matching neither,
							// mainPic becomes A's small URL.
							application.getCurrentUser().mainPic = list.get(0).getSmall();
						}
						
						// The old picture list is replaced by a new one rather than merged, so
						// pictures deleted on the server disappear locally.
						application.getCurrentUser().pics = new LinkedList<PictureItem>();
						application.getCurrentUser().pics.addAll(list);
						
						//SET SOME EXTRA INFORMATION
						//LIFESTYLE
						if ("Ask Me".equalsIgnoreCase(apiResponse.getResult().getLifestyle())) 
						{
							// Two server labels are renamed for display, compared without case:
							// "Ask Me" becomes "Tell you later" and "Very High" becomes "Wealthy".
							// Any other value is kept as sent.
							application.getCurrentUser().userLifestyleOptions = "Tell you later";
						} 
						else if ("Very High".equalsIgnoreCase(apiResponse.getResult().getLifestyle())) 
						{
							application.getCurrentUser().userLifestyleOptions = "Wealthy";
						} 
						else 
						{
							application.getCurrentUser().userLifestyleOptions = apiResponse.getResult().getLifestyle();
						}
						
						//PROFESSION
						application.getCurrentUser().profession = apiResponse.getResult().getProfession();
						
						//SAVE AND BROADCAST
						SettingsManager.saveUser(application.getCurrentUser(), context);
						
						// The user is saved before these broadcasts go out, so receivers that
						// reload the user see the new picture list and default picture.
						Utils.broadcastPictureListChanged(context);
						Utils.broadcastDefaultPictureUpdated(context);
						
						// Clearing loggingIn here marks the end of the login chain that set it.
						if(loggingIn)
						{
							loggingIn = false;
						}
						
						if(fromRegister)
						{
							// A fresh registration gets an extra default-picture broadcast, and
							// the flag is reset, so later picture refreshes behave like those of a
							// normal session.
							Utils.broadcastDefaultPictureUpdated(context);	
							fromRegister = false;
						}
					}
					else 
					{
						Timber.d("getProfile() - Status is 0: %s", apiResponse.getErrorsAsString());
					}
					
				}// end public void onNext(ApiResponse<UserMediaResult> apiResponse)

		     });
	}
	
	// ===========================================================================================================
	public void deletePicture(String num, final ProfileFragment frag)
	{
		// Without a current user no request is sent and the fragment gets no callback; on success
		// the fragment is told through deletePictureSuccess.
		if (application.getCurrentUser() == null) {
			return;
		}
		Map<String, String> options = new LinkedHashMap<String, String>();
		options.put("a", "user.delete_pic");
		options.put("auth", getAuth());
		options.put("picnum", num);
		
		service.deletePic(options, new Callback<ApiResponse>() {
			@Override
			public void success(ApiResponse response, Response response2) {
				if(response.ok()) {
					frag.deletePictureSuccess();
					Timber.d("deletePicture() - Picture Successfully Deleted");
				} else {
					Timber.d("deletePicture() - Error: %s", response.getErrorsAsString());
					Utils.error(context, response.getErrorsAsString());
				}
			}

			@Override
			public void failure(RetrofitError error) {
				Timber.d("deletePicture() - Retrofit error: %s", error.getMessage());
				Utils.networkError(context);
			}
         });
	}

	/**
	 * Rates another user. When the server reports a mutual match, a MutualMatchEvent carries that
	 * user's id, name, picture and the message thread id for the new conversation.
	 */
	public void rateUser(final String rating, final String duid) {
		if (application.getCurrentUser() == null) {
			return;
		}
		Map<String, String> options = new LinkedHashMap<String, String>();
		options.put("a","wanttomeet.rate_user");
		options.put("auth", getAuth());
		options.put("rated", duid);
		options.put("rating", rating);
		
		service.rateUser(options, new Callback<ApiResponse<MutualMatchResult>>() {
			@Override
			public void success(ApiResponse<MutualMatchResult> apiResponse, Response response) {
				if (apiResponse.ok()) {					
					if(apiResponse.getResult().isMutualMatch()) {
						Timber.d("MUTUAL MATCH WITH %s(%s)!", apiResponse.getResult().getUsername(), duid);
						EventBus.post(new MutualMatchEvent(duid, apiResponse.getResult().getUsername(), apiResponse.getResult().getPic(), apiResponse.getResult().getThreadId()));
					}
					Timber.d("rateUser() - Successful for id %s. User id: %s", duid, application.getCurrentUser().duid);
				} 
				else 
				{
					String error = apiResponse.getErrorsAsString("\n");
					Timber.d("rateUser() - Error: %s", error);
					Utils.error(context, error);
				}
			}

			@Override
			public void failure(RetrofitError error) {
				Timber.d("rateUser() - Retrofit error: %s", error.getMessage());
				Utils.networkError(context);
			}
         });
	}
	
	///////MESSAGES//////////////////////////////////////////////////////////////////
	public void getMessages() {
		// Replaces DataProvider's message list and posts MessagesLoadedEvent. It is called by the
		// polling timer, after login and after deleting a thread or sending a message, so
		// overlapping requests can finish in any order and the last response wins.
		Map<String, String> options = new LinkedHashMap<String, String>();
		options.put("a", "messaging.messages");
		options.put("auth", getAuth());
		options.put("ignore_age_prefs", "1");
		service.getMessages(options, new Callback<ApiResponse<MessagesResult>>() {		
			@Override
			public void success(ApiResponse<MessagesResult> apiResponse,
					Response response) {
				if (apiResponse.ok()) {
					DataProvider.getInstance().setMessagesList(apiResponse.getResult().getMessages());
					EventBus.post(new MessagesLoadedEvent());
				} else {
					EventBus.post(new ApiErrorEvent(getClass(), response, apiResponse.getErrors()));
				}
			}
	
			@Override
			public void failure(RetrofitError error) {
				EventBus.post(new ApiErrorEvent(getClass(), error));
			}
        });
	}
		
	/**
	 * Loads one conversation with order set to "reverse"; the thread result reaches listeners only
	 * through MessageThreadLoadedEvent.
	 */
	public void getMessageThread(String threadId) 
	{
		Map<String, String> options = new LinkedHashMap<String, String>();
		options.put("a", "messaging.view_message_thread");
		options.put("auth", getAuth());
		options.put("thread_id", threadId);
		options.put("order", "reverse");
		
		service.getMessageThread(options, new Callback<ApiResponse<MessageThreadResult>>() {
			@Override
			public void success(ApiResponse<MessageThreadResult> apiResponse, Response response) 
			{
				if (apiResponse.ok()) 
				{					
					EventBus.post(new MessageThreadLoadedEvent(apiResponse.getResult()));
				} 
				else
				{
					EventBus.post(new ApiErrorEvent(getClass(), response, apiResponse.getErrors()));
				}
			}

			@Override
			public void failure(RetrofitError error) {
				EventBus.post(new ApiErrorEvent(getClass(), error));
			}
        });
	}
	
	/**
	 * Sends a chat message through the Apache client on a ConcurrentAsyncTask, whose
	 * executeConcurrently lets it run alongside other background tasks. The message list is
	 * refreshed on success only when refreshRightList is true.
	 */
	public void sendMessage(final String receivingDuid, final String message, final boolean attachment, final boolean refreshRightList) {
		new ConcurrentAsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				
				List<NameValuePair> p = new LinkedList<NameValuePair>();
				p.add(new BasicNameValuePair("a", "messaging.send_message"));
				p.add(new BasicNameValuePair("auth", getAuth()));
				p.add(new BasicNameValuePair("to_duid", receivingDuid));
				p.add(new BasicNameValuePair("msg_txt", message));
				p.add(new BasicNameValuePair("request_attachments", attachment ? "1" : "0"));
			
				try {			
					// sendRequest blocks until the response is read, which is why it runs inside
					// doInBackground rather than on the main thread.
					String response = sendRequest(Constants.METHOD_ENDPOINT, p);
					JSONObject obj = new JSONObject(response);
					Timber.d("sendMessage() - Response: %s", response);
					
					// A body that is not JSON, or has no integer status, throws and lands in the
					// catch below, which reports it as a network error.
					if (obj.getInt("status") == 1) {												
						if(refreshRightList) {
							getMessages();					
						}
						
						TrackingManager.trackMessageSent(context, application.getCurrentUser().duid);
						Timber.d("sendMessage() - Message Sent!");
					} else {
						Timber.d("sendMessage() - Error: %s", obj.getString("errors"));
						Utils.error(context, obj.getString("errors"));
					}
				} catch (Exception e) {
					Utils.networkError(context);
					Timber.d("sendMessage() - Exception: %s", e.toString());
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
			}
		}.executeConcurrently();
	}
	
	/**
	 * Removes a match by duid. Success is only logged; a server error is shown with its messages.
	 */
	public void deleteFriend(final String duid) {
		Map<String, String> options = new LinkedHashMap<String, String>();
		options.put("a","wanttomeet.del_match");
		options.put("auth", getAuth());
		options.put("duid", duid);
		
		service.deleteFriend(options, new Callback<ApiResponse>() {
			@Override
			public void success(ApiResponse apiResponse, Response response2) {
				if (apiResponse.ok()) {
					Timber.d("deleteFriend() - User %s successfully deleted user %s", application.getCurrentUser().duid, duid);
				} else {
					Timber.d("deleteFriend() - Error: %s", apiResponse.getErrorsAsString());
					Utils.error(context, apiResponse.getErrorsAsString());
				}
			}

			@Override
			public void failure(RetrofitError error) {
				Timber.d("deleteFriend() - Retrofit error: %s", error.getMessage());
				Utils.networkError(context);
			}
        });
	}
	
	/**
	 * A successful delete refreshes the message list so the removed thread disappears from it.
	 */
	public void deleteThread(final String threadId) {
		Map<String, String> options = new LinkedHashMap<String, String>();
		options.put("a","messaging.delete_thread");
		options.put("auth", getAuth());
		options.put("thread_id", threadId);
		
		service.deleteThread(options, new Callback<ApiResponse>() {
			@Override
			public void success(ApiResponse apiResponse, Response response2) 
			{
				if (apiResponse.ok()) 
				{
					getMessages();
					Timber.d("deleteThread() - User %s successfully deleted thread %s", application.getCurrentUser().duid, threadId);
				} 
				else 
				{
					Timber.d("deleteThread() - Error: %s", apiResponse.getErrorsAsString());
					Utils.error(context, apiResponse.getErrorsAsString());
				}
			}

			@Override
			public void failure(RetrofitError error) 
			{
				Timber.d("deleteThread() - Retrofit error: %s", error.getMessage());
				Utils.networkError(context);
			}
        });
	}
	
	/**
	 * Blocks a user and confirms with a toast; server errors are shown to the user, network
	 * failures as a network error.
	 */
	public void blockFriend(final String duid) {
		
		Map<String, String> options = new LinkedHashMap<String, String>();
		options.put("a","user.block_user");
		options.put("auth", getAuth());
		options.put("block_duid", duid);
		
		service.blockFriend(options, new Callback<ApiResponse>() {
			@Override
			public void success(ApiResponse apiResponse, Response response2) 
			{
				if (apiResponse.ok()) 
				{
					Timber.d("blockFriend() - User blocked.");
					Utils.makeToast(context, context.getString(R.string.chat_user_blocked));
				} 
				else 
				{
					Timber.d("blockFriend() - Error blocking user: %s", apiResponse.getErrorsAsString());
					Utils.error(context, apiResponse.getErrorsAsString());
				}
			}

			@Override
			public void failure(RetrofitError error) {
				Timber.d("blockFriend() - Retrofit error blocking user: %s", error.getMessage());
				Utils.networkError(context);
			}
        });
	}
	
	/**
	 * Reverses a block with the same reporting pattern as blockFriend.
	 */
	public void unblockFriend(final String duid) {
		
		Map<String, String> options = new LinkedHashMap<String, String>();
		options.put("a","user.unblock_user");
		options.put("auth", getAuth());
		options.put("unblock_duid", duid);
		
		service.unblockFriend(options, new Callback<ApiResponse>() {
			@Override
			public void success(ApiResponse apiResponse, Response response2) 
			{
				if (apiResponse.ok()) 
				{
					Timber.d("unblockFriend() - User unblocked.");
					Utils.makeToast(context, context.getString(R.string.chat_user_unblocked));
				} 
				else 
				{
					Timber.d("unblockFriend() - Error unblocking user: %s", apiResponse.getErrorsAsString());
					Utils.error(context, apiResponse.getErrorsAsString());
				}
			}

			@Override
			public void failure(RetrofitError error) {
				Timber.d("unblockFriend() - Retrofit error unblocking user: %s", error.getMessage());
				Utils.networkError(context);
			}
        });
	}
	
	/**
	 * The reported user's id is sent under the scammer_duid key, and success is confirmed with the
	 * match-game report string.
	 */
	public void reportFriend(final String duid) {
		
		Map<String, String> options = new LinkedHashMap<String, String>();
		options.put("a","user.report_user");
		options.put("auth", getAuth());
		options.put("scammer_duid", duid);
		
		service.reportFriend(options, new Callback<ApiResponse>() {
			@Override
			public void success(ApiResponse apiResponse, Response response2) 
			{
				if (apiResponse.ok()) 
				{
					Timber.d("reportFriend() - User reported.");
					Utils.makeToast(context, context.getString(R.string.match_game_report));
				} 
				else 
				{
					Timber.d("reportFriend() - Error reporting user: %s", apiResponse.getErrorsAsString());
					Utils.error(context, apiResponse.getErrorsAsString());
				}
			}

			@Override
			public void failure(RetrofitError error) {
				Timber.d("reportFriend() - Retrofit error reporting user: %s", error.getMessage());
				Utils.networkError(context);
			}
        });
	}
	
	/**
	 * Uses the same background Apache path as sendMessage; the duid is sent under the fuid key,
	 * and the JSON status decides between the confirmation toast and the error message.
	 */
	public void addFavorite(final String duid) {
		new ConcurrentAsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				
				List<NameValuePair> p = new LinkedList<NameValuePair>();
				p.add(new BasicNameValuePair("a", "network.add_favorite"));
				p.add(new BasicNameValuePair("auth", getAuth()));
				p.add(new BasicNameValuePair("fuid", duid));
				
				try {			
					String response = sendRequest(Constants.METHOD_ENDPOINT, p);
					JSONObject obj = new JSONObject(response);
					
					if (obj.getInt("status") == 1) {
						Timber.d("addFavorite() - Successful");
						Utils.makeToast(context, context.getString(R.string.chat_favorite_added));
					} else {
						Timber.d("addFavorite() - Error: %s", obj.getString("errors"));
						Utils.error(context, obj.getString("errors"));
					}
				} catch (Exception e) {
					Timber.d("addFavorite() - Exception: %s", e.toString());
					Utils.networkError(context);
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
			}
		}.executeConcurrently();
	}
	
	/**
	 * Mirror of addFavorite with the delete action; every failure path reports either the server
	 * errors or a network error.
	 */
	public void deleteFavorite(final String duid) {
		new ConcurrentAsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				
				List<NameValuePair> p = new LinkedList<NameValuePair>();
				p.add(new BasicNameValuePair("a", "network.del_favorite"));
				p.add(new BasicNameValuePair("auth", getAuth()));
				p.add(new BasicNameValuePair("fuid", duid));
				
				try {			
					String response = sendRequest(Constants.METHOD_ENDPOINT, p);
					JSONObject obj = new JSONObject(response);
					
					if (obj.getInt("status") == 1) {
						Timber.d("deleteFavorite()","Successful");
						Utils.makeToast(context, context.getString(R.string.chat_favorite_removed));
					} else {
						Timber.d("deleteFavorite() - Error: %s", obj.getString("errors"));
						Utils.error(context, obj.getString("errors"));
					}
				} catch (Exception e) {
					Timber.d("deleteFavorite() - Exception: %s", e.toString());
					Utils.networkError(context);
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
			}
		}.executeConcurrently();
	}
	
	/**
	 * Reads the GPS, looks up the place at those coordinates, stores the first match on the
	 * current user and saves it to the server profile with editProfile. The result of setLatLon is
	 * not checked, so the lookup uses whatever coordinates are stored, which are empty strings if
	 * none were ever read.
	 */
	public void setCurrentLocationValues() 
	{
		if (application.getCurrentUser() == null) 
		{
			Timber.d("setCurrentLocationValues() - Exiting because application.getCurrentUser() is null");
			return;
		}
		
		setLatLon();
		Map<String, String> options = new LinkedHashMap<String, String>();
		options.put("a", "geo.simple_lookup");
		options.put("latitude", latitude);
		options.put("longitude", longitude);
		
		Timber.d("setCurrentLocationValues() - Setting current location values with Latitude: %s and Longitude: %s", latitude, longitude);
		
		service.simpleLookup(options, new Callback<ApiResponse<LocationResult>>() {
			@Override
			public void success(ApiResponse<LocationResult> apiResponse, Response response2) {
				if (apiResponse.ok()) {

					// Here the lookup must report exactly one match, while getLocationSuggestions
					// accepts any positive count. Any other count shows the server errors.
					if (apiResponse.getResult().getFound() == 1) {

						List<LocationItem> list = apiResponse.getResult().getLocations();

						if (list.size() > 0) {
							Map<String, String> options = new LinkedHashMap<String, String>();

							// Only the first location is used. When it is null, zip_code is left
							// out and the city and country already on the user are sent again.
							LocationItem obj = list.get(0);

							if (obj != null) {
								application.getCurrentUser().cityName = obj.getCityName();
								application.getCurrentUser().countryCode = obj.getCountryCode();
								application.getCurrentUser().locationId = obj.getLocationId();
								options.put("zip_code", obj.getLocationId());
							}

							options.put("city_name", application.getCurrentUser().cityName);
							options.put("country_code", application.getCurrentUser().countryCode);
							options.put("latitude", latitude);
							options.put("longitude", longitude);
							// editProfile adds the auth token and its fixed income and marital
							// status fields around these location values.
							editProfile(options);

							Timber.d("setCurrentLocationValues() - Successful");
						}

					} else {
						Timber.d("setCurrentLocationValues() - \"found\" is NOT 1");
						Utils.error(context, apiResponse.getErrorsAsString());
					}
				} else {
					Timber.d("setCurrentLocationValues() - status is NOT 1\n%s", apiResponse.getErrorsAsString());
				}
			}

			@Override
			public void failure(RetrofitError error) {
				Timber.d("setCurrentLocationValues() - Retrofit error: %s", error.getMessage());
				Utils.networkError(context);
			}
        });
	}
	
	/**
	 * A null or empty city sends no request and gives no callback. Matches go to the splash
	 * screen, and a network failure is only logged.
	 */
	public void getLocationSuggestions(String city, final SplashActivity splashActivity) {
		Map<String, String> options = new LinkedHashMap<String, String>();

		if(city != null && !city.equals("")) {
			options.put("a", "geo.simple_lookup");
			options.put("q", city);
			
			Timber.d("getLocationSuggestions() - Setting current location values with q: %s", city);
			service.simpleLookup(options, new Callback<ApiResponse<LocationResult>>() {
				@Override	
				public void success(ApiResponse<LocationResult> apiResponse, Response response2) {
					if (apiResponse.ok() ) {
					
						if(apiResponse.getResult().getFound() > 0) {
						
							splashActivity.setSuggestedLocations(apiResponse.getResult().getLocations());
							Timber.d("getLocationSuggestions() - Successful");
						} else {
							Timber.d("getLocationSuggestions() - \"found\" is NOT 1");
						}
					} else {
						Timber.d("getLocationSuggestions() - status is NOT 1 - %s", apiResponse.getErrorsAsString());
						Utils.error(context, apiResponse.getErrorsAsString());
					}
				}
	
				@Override
				public void failure(RetrofitError error) {
					Timber.d("getLocationSuggestions() - Retrofit error: %s", error.getMessage());
				}
	        });
		}
	}
	
	/**
	 * Sends a profile edit. The action, auth and two fixed fields go in first, then the caller's
	 * values. A caller key that is already present, such as income, replaces the default but keeps
	 * its earlier place in the map order. It does nothing without a current user.
	 */
	public void editProfile(Map<String, String> values) {
		Map<String, String> options = new LinkedHashMap<String, String>();
		options.put("a", "user.edit_profile");
		
		if(application.getCurrentUser() == null) {
			return;
		}
		
		options.put("auth", getAuth());
		options.put("income", "TELL YOU LATER");
		options.put("marital_status", "TELL YOU LATER");
		
		if(values != null) {
			options.putAll(values);			
		}

		service.editProfile(options, new Callback<ApiResponse>() {
			@Override
			public void success(ApiResponse apiResponse, Response response) 
			{
				if(apiResponse.ok()) 
				{
					Timber.d("editProfile() - Edit successful");
				}
				else 
				{
					String error = "";

					// The errors are joined with a space after each: errors "a" and "b" give "a b
					// ".
					for(int i = 0; i < apiResponse.getErrors().size(); i++)
					{
						Timber.d("editProfile() - status 0. Error %s: %s", (i+1), apiResponse.getErrors().get(i));
						error += apiResponse.getErrors().get(i) + " ";
					}
					
					Utils.error(context, error);
				}
			}

			@Override
			public void failure(RetrofitError error) 
			{
				Timber.d("editProfile() - Retrofit error: %s", error.getMessage());
				Utils.networkError(context);
			}
         });
	}
	
	/**
	 * Sends a POST whose parameters travel in the URL query, not the body. With a url of X and
	 * parameters a=1 and b=2 it requests X?a=1&b=2, and a url already ending in "?" does not get a
	 * second one. BasicResponseHandler throws for statuses of 300 and above, which the callers
	 * catch as network errors. A new client is created on every call.
	 */
	private String sendRequest(String url, List<NameValuePair> params) throws IOException {
		url = !url.endsWith("?") ? url + "?" : url;
		String paramString = URLEncodedUtils.format(params, "utf-8");
		url += paramString;
		
		HttpPost httpost = new HttpPost(url);
		DefaultHttpClient httpclient = new DefaultHttpClient();
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		
		String response = httpclient.execute(httpost, responseHandler);		
		
		return response;
	}
	
	/**
	 * Takes one of three paths. A null path uploads nothing and only refreshes the profile,
	 * finishing a registration chain first if one is running. An http path is downloaded through
	 * Picasso and comes back here as a local file. Any other path is uploaded as a file.
	 */
	public void sendPicture(String path) {	
		
		if(path == null)
		{		
			// for fb register
			if(fromRegister) 
			{
				fromRegister = false;
				fullProfile();
				setCurrentLocationValues();
			}
			
			getProfile();
		}
		else
		{ 
			// During registration, listeners are told an upload for the default picture has
			// started before either branch begins.
			if(fromRegister) 
			{
				Utils.broadcastDefaultPictureUploading(context);
			}
			
			//REMOTE PICTURES ARE DOWNLOADED FIRST, THEN SENT FROM THE LOCAL COPY
			if(path.startsWith("http"))
			{	
				Timber.d("sendPicture(REMOTE) - Downloading picture: %s", path);
				
				// imageDownloadTarget is a field, so it stays strongly reachable while Picasso,
				// which holds targets weakly, loads the image.
				NicheApplication
					.getPicassoInstance()
					.load(path)
					.into(imageDownloadTarget);
			}
			else
			{
				Timber.d("sendPicture() - sending picture: %s", path);
				
				File f = new File(path);
				TypedFile tf = new TypedFile("picture", f);
				
				Utils.makeToast(context, "Uploading picture - this may take a few moments.");
				
				// The action name is passed as its own argument to sendPic together with the auth
				// token and the file, rather than in an options map.
				service.sendPic("user.upload_pic_file", getAuth(), tf, new Callback<ApiResponse>() {
					@Override
					public void success(ApiResponse response, Response response2) {
						if (response.ok()) {
							
							TrackingManager.trackPhotoUpload(context, application.getCurrentUser().duid);
							
							Timber.d("sendPicture() - Picture sent");
							
							Utils.makeToast(context, "Picture upload complete.");
						} else {
							String error = "";
							for(int i = 0; i < response.getErrors().size(); i++)
							{
								Timber.d("sendPicture() - status 0. Error %s: %s", (i+1), response.getErrors().get(i));
								error += response.getErrors().get(i) + " ";
							}
							
							Utils.error(context, error);
						}
						
						// The loading indicator is hidden after both an ok and an error response,
						// before the follow-up requests start.
						ProfileFragment.hideLoading();
						
						// fromRegister is not cleared here; fullProfile and the location lookup
						// run, and getProfile's success then clears the flag.
						if(fromRegister) {
							fullProfile();
							setCurrentLocationValues();
						}
						
						// reloads pic list
						getProfile();
					}

					@Override
					public void failure(RetrofitError error) 
					{
						// A null error is only logged; the network message and hiding the loading
						// indicator happen only when an error object is present.
						if(error == null)
						{
							Timber.d("sendPicture() - retrofit error with null object");
						}
						else
						{
							Timber.d("sendPicture() - retrofit error %s", error.getMessage());
							Utils.networkError(context);
							ProfileFragment.hideLoading();
						}
					}
		        });
			}
		}
	}
	
	/**
	 * Makes the picture with the given number the primary one. Only on success does the fragment
	 * hear of it through defaultPictureChanged; without a current user nothing is sent.
	 */
	public void setDefaultPic(final ProfileFragment instance, String picNum) {		
		if (application.getCurrentUser() == null) 
		{
			return;
		}
		Map<String, String> options = new LinkedHashMap<String, String>();
		options.put("a", "user.set_primary_pic");
		options.put("auth", getAuth());
		options.put("primary", picNum);
		
		service.setDefaultPicture(options, new Callback<ApiResponse>() {
			@Override
			public void success(ApiResponse response, Response response2) {
				if (response.ok()) {
					instance.defaultPictureChanged();
					Timber.d("setDefaultPic() - Profile pic successfully updated.");
				} 
				else 
				{
					Timber.d("setDefaultPic() - Error changing profile picture: %s", response.getErrorsAsString());
					Utils.error(context, response.getErrorsAsString());
				}
			}

			@Override
			public void failure(RetrofitError error) {
				Timber.d("setDefaultPic() - Retrofit error: %s", error.getMessage());
				Utils.networkError(context);
			}
        });
	}
	
	/**
	 * Copies four server account settings into the stored settings and saves them: match
	 * notifications, search distance, lifestyle range and profession range.
	 */
	public void getAccountSettings() 
	{
		Map<String, String> options = new LinkedHashMap<String, String>();
		options.put("a", "user.get_account_settings");
		options.put("auth", getAuth());
		service.getAccountSettings(options, new Callback<ApiResponse<AccountSettingsResult>>() {

			@Override
			public void success(ApiResponse<AccountSettingsResult> apiResponse, Response arg1)
			{
				if (apiResponse.ok()) 
				{
					Timber.d("getAccountSettings() - Account settings successfully fetched.");
					AccountSettingsResult result = apiResponse.getResult();
					SettingsParams params = SettingsManager.getSettings(context);
					params.notificationsOnMatch = result.isPushEnabled();
					params.searchDistance = result.getSearchDistance();
					params.lifestyleRange = result.getLifestyleRange();
					params.professionRange = result.getProfessionRange();
					
					SettingsManager.saveSettings(params, application, false);
				} 
				else 
				{
					String error = apiResponse.getErrorsAsString();
					Utils.error(context, error);
					Timber.d("getAccountSettings() - Error fetching account settings: %s", error);
				}
			}

			@Override
			public void failure(RetrofitError retrofitError) 
			{
				Timber.d("getAccountSettings() - Retrofit error: %s", retrofitError.getMessage());
				Utils.networkError(context);
			}
		});
	}
	
	/**
	 * String.valueOf on a null searchDistance sends the text "null". A server error with no error
	 * list is silently ignored.
	 */
	public void modAccountSettings(boolean pushEnabled, Integer searchDistance, String lifestyleRange, String professionRange) {
		Map<String, String> options = new LinkedHashMap<String, String>();
		options.put("a", "user.mod_account_settings");
		options.put("auth", getAuth());
		options.put("push_enabled", pushEnabled ? "1" : "0");
		options.put("search_distance", String.valueOf(searchDistance));
		options.put("lifestyle_range", lifestyleRange);
		options.put("profession_range", professionRange);
		
		service.modAccountSettings(options, new Callback<ApiResponse>() {
			@Override
			public void success(ApiResponse apiResponse, Response response) {
				if (apiResponse.ok()) {
					Timber.d("modAccountSettings() - Account settings successfully updated.");
				} else if (apiResponse.getErrors() != null) {
					String error = "";
					
					for(int i = 0; i < apiResponse.getErrors().size(); i ++) {
						error += apiResponse.getErrors().get(i) + " ";
					}
					
					Utils.error(context, error);
					Timber.d("modAccountSettings() - Error account settings: %s", error);
				}
			}

			@Override
			public void failure(RetrofitError error) {
				Timber.d("modAccountSettings() - Retrofit error: %s", error.getMessage());
				Utils.networkError(context);
			}
         });
	}
	
	/**
	 * Convenience form that sends a single preference key and value through the map version.
	 */
	public void setPrefs(String key, String value)
	{
		Map<String, String> options = new LinkedHashMap<String, String>();
		options.put(key, value);
		this.setPrefs(options);
	}
	
	/**
	 * The action and auth go first, then the caller's entries. A caller entry named "a" or "auth"
	 * would replace those values, since Map.put overwrites.
	 */
	public void setPrefs(Map<String, String> values)
	{
		Map<String, String> options = new LinkedHashMap<String, String>();
		options.put("a", "user.set_prefs");
		options.put("auth", getAuth());
		
		for(Map.Entry<String, String> entry : values.entrySet()) 
		{
		    options.put(entry.getKey(), entry.getValue());		
		}
		
		service.setPrefs(options, new Callback<ApiResponse>() {

			@Override
			public void success(ApiResponse apiResponse, Response response)
			{
				if (apiResponse.ok()) 
				{
					Timber.d("setPrefs() - Preferences successfully updated.");
				} 
				else if (apiResponse.getErrors() != null) 
				{
					String error = "";
					
					for(int i = 0; i < apiResponse.getErrors().size(); i ++)
					{
						error += apiResponse.getErrors().get(i) + " ";
					}
					
					Utils.error(context, error);
					Timber.d("setPrefs() - Error saving preferences: %s", error);
				}
			}

			@Override
			public void failure(RetrofitError retrofitError) 
			{
				Timber.d("setPrefs() - Retrofit error: %s", retrofitError.getMessage());
				Utils.networkError(context);
			}
		});
	}
	
	// downloads a remote picture, then sends it as a temporary picture
	public void downloadThenSendTempPic(String path, final String toDuid, final String duration, final String msgTxt, final boolean refreshRightList) {
		// The temporary file takes its extension from the last four characters of the path: a path
		// ending in photo.png gives a file named tmp.png in the JVM temp directory. Each call
		// reuses that name, so one download can overwrite another.
		try {
			final URL url = new URL(path);
			
			String tDir = System.getProperty("java.io.tmpdir");
		    String tpath = tDir + "tmp" + path.substring(path.length()-4,path.length());

		    final File f = new File(tpath);
		    // The file is only registered for removal when the VM exits; it is not deleted after
		    // the upload.
		    f.deleteOnExit();
		    
			new AsyncTask<Void, Void, Void>() {					
				@Override
				protected Void doInBackground(Void... params) {
					try {
						// Downloading and the follow-up sendTemporaryPic both run on the
						// AsyncTask's background thread; the local path makes sendTemporaryPic
						// upload instead of downloading again.
						FileUtils.copyURLToFile(url, f);
						sendTemporaryPic(f.getPath(), toDuid, duration, msgTxt, refreshRightList);
					} catch (Exception e) 
					{
						e.printStackTrace();
						Timber.d("downloadThenSendTempPic() - error onNext: %s", e.getMessage());
						Utils.networkError(context);
					}
					
					return null;
				}
			}.execute();
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
			Timber.e("downloadThenSendTempPic() - bad url %s %s", path, e.getMessage());
		}
	}
	
	/**
	 * Sends a picture that is shown to another user for the given duration, with an optional
	 * message. A local path is uploaded directly. A remote one goes through
	 * downloadThenSendTempPic and returns here with a local path.
	 */
	public void sendTemporaryPic(final String path, final String toDuid, final String duration, final String msgTxt, final boolean refreshRightList) {
		if(path == null) {
			Utils.showAlertDialog(context, "Unable to Send Picture", "Please try again.");
			Timber.d("sendTemporaryPic() - Sending Failed: Picture path was null");
			return;
		}
		
		Timber.d("sendTemporaryPic() - sending temporary picture: %s", path);
		
		if(com.daltetix.utils.FileUtils.isLocal(path))
		{
			File f = new File(path);
			TypedFile tf = new TypedFile("picture", f);
	
			Map<String, String> options = new LinkedHashMap<String, String>();
			options.put("a", "user.upload_pic_temp");
			options.put("auth", getAuth());
			options.put("to_duid", toDuid);
			options.put("duration", duration);
			
			// msg_txt is sent only when non-empty, so a picture can go without any text.
			if(msgTxt != null && !msgTxt.isEmpty()) {
				options.put("msg_txt", msgTxt);
			}
			
			service.sendTempPic(options, tf, new Callback<ApiResponse>() {
				// A failed upload is sent once more, not again on every failure
				private boolean resent;

				@Override
				public void success(ApiResponse response, Response response2) {
					if (response.ok()) {
						
						Timber.d("sendTemporaryPic() - Picture sent");
						
						if(refreshRightList) {
							getMessages();
						}
					} else {
						String error = "";
						for(int i = 0; i < response.getErrors().size(); i++) {
							Timber.d("sendTemporaryPic() - status 0. Error %s: %s", (i+1), response.getErrors().get(i));
							error += response.getErrors().get(i) + " ";
						}
						
						Utils.error(context, error);
					}
				}
	
				@Override
				public void failure(RetrofitError error) 
				{
					if (!resent) {
						resent = true;
						// The resend passes this same callback object, so the resent flag is
						// shared and a second failure does not resend. The network error below is
						// still shown on the first failure, even while the resend is in flight.
						service.sendTempPic(options, tf, this);
					}
					
					if(error == null)
					{
						Timber.d("sendTemporaryPic() - retrofit error with null object");
					}
					else
					{
						Timber.d("sendTemporaryPic() - retrofit error: %s", error.getMessage());
						Utils.networkError(context);
					}
				}
	        });
		}
		else
		{
			downloadThenSendTempPic(path, toDuid, duration, msgTxt, refreshRightList);
		}
	}
	
	/**
	 * Creates the shared GPSTracker on first use, the same one setLatLon uses, and reports whether
	 * it can provide a location.
	 */
	public boolean gpsCanGetLocation()
	{
		if(gpsTracker == null) {
			gpsTracker = new GPSTracker(context);
		}
		return gpsTracker != null && gpsTracker.canGetLocation();
	}
	
	/**
	 * Fills the coordinate fields from the GPS and returns true only when both are non-zero. A
	 * reading of 0.0 triggers one fresh getLocation and a second check. The fields are updated
	 * even when the method returns false, so they can end as "0.0" rather than empty. With
	 * location services off, it shows a dialog and leaves the fields unchanged.
	 */
	public boolean setLatLon() {
		if(gpsTracker == null) {
			gpsTracker = new GPSTracker(context);
		}
		
		// check if GPS enabled		
		if(gpsTracker.canGetLocation()){
			double lat = gpsTracker.getLatitude();
			latitude = String.valueOf(lat);
			
			double lon = gpsTracker.getLongitude();			
			longitude = String.valueOf(lon);
			
			Timber.d("setLatLon() - Latitude: %s, Longitude: %s", latitude, longitude);
							
			if("0.0".equals(latitude) || "0.0".equals(longitude)) {
				// After the refresh the values are read from the tracker's latitude and longitude
				// fields rather than its getters.
				gpsTracker.getLocation();
				lat = gpsTracker.latitude;
				latitude = String.valueOf(lat);
				
				lon = gpsTracker.longitude;			
				longitude = String.valueOf(lon);
				
				Timber.d("setLatLon()", "Latitude: %s, Longitude: %s", latitude, longitude);
			}
				
			if("0.0".equals(latitude) || "0.0".equals(longitude)) {
				return false;
			}
		} else {
			// can't get location
			Utils.showAlertDialog(context,"Can't access location", "Please adjust your location settings and try again.");
			Timber.d("setLatLon() - Can't access location. Redirecting user to settings screen.");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Runs logcat with -d, which dumps the current log buffer and exits. It reads every line into
	 * one string and hands it to Utils.sendLog. It blocks the calling thread until the whole dump
	 * is read.
	 */
	public void retrieveLogs()
	{
		Process process = null;
		try {
			process = Runtime.getRuntime().exec("logcat -d");
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));
	
			StringBuilder log = new StringBuilder();
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				log.append(line).append("\n");
			}
			
			Utils.sendLog(context, log.toString());
		} catch (IOException e) {
			Timber.d("retrieveLogs() - Error retrieving logs: %s", e.getMessage());
		} finally {
			// destroy also closes the process's streams, which the reader reads from
			if (process != null) {
				process.destroy();
			}
		}
	}
	
	/**
	 * An empty field means no reading yet and gives 0; otherwise the text written by setLatLon
	 * parses back to the same double.
	 */
	public double getLatitude() {
		if(latitude.equals("")) {
			return 0;
		} else {
			return Double.parseDouble(latitude);
		}
	}
	
	/**
	 * Same rule as getLatitude: empty gives 0, otherwise the stored text is parsed.
	 */
	public double getLongitude() {
		if(longitude.equals("")) {
			return 0;
		} else {
			return Double.parseDouble(longitude);
		}
	}
	
	/**
	 * The three suggestions are passed to the splash screen as an array of exactly three, in
	 * order, including any null entries.
	 */
	public void getUsernameSugesstions(String user, final SplashActivity splashActivity) 
	{
		Map<String, String> options = new LinkedHashMap<String, String>();
		options.put("a", "user.suggest_username");
		options.put("username", user);
		
		service.getUsernameSugesstions(options, new Callback<ApiResponse<UsernameSuggestionsResult>>() {
			@Override
			public void success(ApiResponse<UsernameSuggestionsResult>  apiResponse, Response arg1) {
				if(apiResponse.ok()){
					UsernameSuggestionsResult result = apiResponse.getResult();
					List<String> suggestions = new ArrayList<String>();
					suggestions.add(result.suggestion1);
					suggestions.add(result.suggestion2);
					suggestions.add(result.suggestion3);
					splashActivity.showNameSuggestions(suggestions.toArray(new String[3]));
					Timber.d("getUsernameSugesstions() - Successful");
				}else{
					Timber.d("getUsernameSugesstions() - Error: %s", apiResponse.getErrorsAsString());
					Utils.error(context, apiResponse.getErrorsAsString());
				}
			}

			@Override
			public void failure(RetrofitError retrofitError) {
				Timber.d("getUsernameSugesstions() - Retrofit error: %s", retrofitError.getMessage());
				Utils.networkError(context);
			}
	    });
	}

	/**
	 * Sends a wink to the user with this id under the fduid key; success is only logged.
	 */
	public void sendWink(final String fduid) {
		Map<String, String> options = new LinkedHashMap<String, String>();
		options.put("a","messaging.send_wink");
		options.put("auth", getAuth());
		options.put("fduid", fduid);
		
		service.sendWink(options, new Callback<ApiResponse>() {
			@Override
			public void success(ApiResponse apiResponse,Response response2) {
				if (apiResponse.ok()) {
					Timber.d("sendWink() - Picture Successfully Deleted");
				} else {
					Timber.d("sendWink() - Error: %s", apiResponse.getErrorsAsString());
					Utils.error(context, apiResponse.getErrorsAsString());
				}
			}

			@Override
			public void failure(RetrofitError retrofitError) {
				Timber.d("sendWink() - Retrofit error: %s", retrofitError.getMessage());
				Utils.networkError(context);
			}
        });
	}
	
	/**
	 * The app's versionName is sent with the message; if the package lookup fails, the version is
	 * sent as an empty string. A server error is only logged.
	 */
	public void sendFeedback(String feedbackMessage) {
		String version = "";
		
		try {
		    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		    version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		Map<String, String> options = new LinkedHashMap<String, String>();
		options.put("a", "user.email_support");
		options.put("auth", getAuth());
		options.put("type", "google");
		options.put("version", version);
		options.put("message", feedbackMessage);
				
		service.sendFeedback(options, new Callback<ApiResponse>() {
			@Override
			public void success(ApiResponse apiResponse, Response response2) {
				if (apiResponse.ok()) {
					Timber.d("sendFeedback() - Feedback sent.");
				} else {
					Timber.d("sendFeedback() - Error: %s", apiResponse.getErrorsAsString());
				}
			}

			@Override
			public void failure(RetrofitError error) {
				Timber.d("sendFeedback() - Retrofit error: %s", error.getMessage());
				Utils.networkError(context);
			}
         });
	} 
	
	///////CHAT GRID//////////////////////////////////////////////////////////////////
	public void getChatGridPage(int page, int itemsPerPage) {
		// The page number in the event is taken from the input the server echoes back, not from
		// the argument, so each event is tied to the request that produced it even when several
		// pages are loading.
		Map<String, String> options = new LinkedHashMap<String, String>();
		options.put("a", "chatgrid.get_grid");
		options.put("auth", getAuth());
		options.put("page", String.valueOf(page));
		options.put("items_per_page", String.valueOf(itemsPerPage));
		service.getChatGrid(options, new Callback<ApiResponse<ChatGridResult>>() {		
			@Override
			public void success(ApiResponse<ChatGridResult> apiResponse, Response response) {
				if (apiResponse.ok()) {
					EventBus.post(new ChatGridPageLoadedEvent(apiResponse.getResult(), Integer.parseInt(apiResponse.getInput().get("page"))));
				} else {
					EventBus.post(new ApiErrorEvent(getClass(), response, apiResponse.getErrors()));
				}
			}
	
			@Override
			public void failure(RetrofitError error) {
				EventBus.post(new ApiErrorEvent(getClass(), error));
			}
        });
	}
}
