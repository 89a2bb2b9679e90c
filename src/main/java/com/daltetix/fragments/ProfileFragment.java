/*
 * Shows the current user's name and age above a list of their pictures, each scaled to the window
 * width, and lets the user rename themselves, pick a lifestyle or profession, add a picture
 * through CameraActivity, and make a picture the default or delete it. The user's pics list is
 * wrapped by ProfileImageAdapter and shown in profilePicsListView. Tapping a row's pencil icon
 * stores that row's position in the adapter, and the make-default and delete buttons and the
 * deletePictureSuccess and defaultPictureChanged callbacks all read the picture at that position.
 * Server work goes through ServerApi, which is handed this fragment so it can call back. Upload
 * state and the loading panel are static, so showLoading works only after onCreate has set act and
 * onCreateView has set the panel.
 */
package com.daltetix.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltetix.NicheApplication;
import com.daltetix.R;
import com.daltetix.activities.CameraActivity;
import com.daltetix.apis.ServerApi;
import com.daltetix.objects.PictureItem;
import com.daltetix.utils.SettingsManager;
import com.daltetix.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ProfileFragment extends BaseFragment {
	
	private NicheApplication application;
	private ListView profilePicsListView;
	private TextView profileHeader;
	private ListView profileChoices;
	private TextView profileName;
	private TextView profileDone;
	private View view;
	private ServerApi api;
	private TextView profileConfirmDeleteButton;
	private RelativeLayout profileOpacityLayout;
	private RelativeLayout profileConfirmLayout;
	private EditText profileEditName;
	private TextView profileConfirmCancelButton;
	private TextView profileConfirmMakeDefault;
	private ProfileImageAdapter picsAdapter;
	private ImageView profileAddPicButton;
	private TextView profileIncome;
	private TextView profileProfession;
	/**
	 * Static so the static showLoading and hideLoading can reach it; it is reassigned to the
	 * newest view's panel each time onCreateView runs.
	 */
	private static RelativeLayout profileFragmentLoadingPanel;
	/**
	 * Static activity reference set in onCreate; both loading methods post their work to its UI
	 * thread.
	 */
	private static Activity act;
	/**
	 * Map from the stored lifestyle key to its display label, built by professionsAndLifestyleMap;
	 * the choice handler in choose searches its values to find the key for a chosen label.
	 */
	private Map<String, String> incomeMap;
	private Map<String, String> professionsMap;
	/**
	 * True from showLoading until hideLoading; it keeps the spinner visible across view
	 * re-creation and blocks starting a second camera upload.
	 */
	private static boolean uploading = false;
	
	/**
	 * True while either the lifestyle/profession choice list or the name editor is on screen;
	 * stopEditing closes both.
	 */
	public boolean isEditing() {
		return ((profileChoices.getVisibility() == View.VISIBLE) || (profileEditName.getVisibility() == View.VISIBLE));
	}
	
	public void stopEditing() {
		hideEditName();
		profileChoices.setVisibility(View.GONE);
	}
	
	/*
	 * variable for window's width
	 */
	private int windowWidth;
	/*
	 * flag for edit or read
	 */
	private boolean isEditMode = true;
	
	/**
	 * Sets the flag inside the posted runnable, so it changes on the UI thread rather than at call
	 * time; there is no null check on act here, unlike hideLoading.
	 */
	public static void showLoading() {
		act.runOnUiThread(() -> {
			uploading = true;
			profileFragmentLoadingPanel.setVisibility(View.VISIBLE);
		});
		
	}
	
	public static void hideLoading() {
		if (act != null) {
			act.runOnUiThread(() -> {
				uploading = false;
				profileFragmentLoadingPanel.setVisibility(View.GONE);
			});			
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (NicheApplication) getActivity().getApplication();
		api = NicheApplication.getServerApiInstance();
		act = getActivity();
		
		/*
		 * get window's width for further needs
		 */
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		// Kept for ProfileImageAdapter, which makes every picture row this wide and scales its
		// height to match.
		windowWidth = display.getWidth();
	}
	
	/**
	 * broadcast receiver for pictures changes
	 */
	private BroadcastReceiver picsChangedReceiver = new BroadcastReceiver() {

		// Rebuilds the adapter from the current user's pics instead of notifying the old one, so a
		// replaced list object is picked up too.
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("PictureListChanged")) {
				picsAdapter = new ProfileImageAdapter(context,
						android.R.layout.simple_list_item_1,
						application.getCurrentUser().pics);
	
				if (profilePicsListView != null)
					profilePicsListView.setAdapter(picsAdapter);
			} else if (intent.getAction().equals("DefaultPictureUpdated")) {
				
			}
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("PictureListChanged");
		// Registered here and unregistered in onPause, so updates arrive only while the fragment
		// is resumed; the two calls must stay paired, because unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		getActivity().registerReceiver(picsChangedReceiver, intentFilter);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		getActivity().unregisterReceiver(picsChangedReceiver);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so the root layout's own layout parameters are not applied
		// until the fragment adds the view.
		view = inflater.inflate(R.layout.profilefragment_layout, null);

		profileOpacityLayout = (RelativeLayout) view
				.findViewById(R.id.profileOpacityLayout);
		
		profileHeader = (TextView) view.findViewById(R.id.profileHeader);
		
		/*
		 * name
		 */
		profileName = (TextView) view.findViewById(R.id.profileName);
		
		profileDone = (TextView) view.findViewById(R.id.profileDone);
		
		profileEditName = (EditText) view.findViewById(R.id.profileEditName);
		
		profileConfirmLayout = (RelativeLayout) view
				.findViewById(R.id.profileConfirmLayout);
		
		/*
		 * make default button
		 */
		profileConfirmMakeDefault = (TextView) view.findViewById(R.id.profileConfirmMakeDefault);
		
		/*
		 * delete button
		 */
		profileConfirmDeleteButton = (TextView) view
				.findViewById(R.id.profileConfirmDeleteButton);
		
		profileConfirmCancelButton = (TextView) view.findViewById(R.id.profileConfirmCancelButton);
		
		profileAddPicButton = (ImageView) view.findViewById(R.id.profileAddPicButton);
		
		profileIncome = (TextView) view.findViewById(R.id.profileIncome);

		profileProfession = (TextView) view.findViewById(R.id.profileProfession);
		
		profileFragmentLoadingPanel = (RelativeLayout) view.findViewById(R.id.profileFragmentLoadingPanel);
		
		// If no upload is in progress the panel is hidden; otherwise it stays as the layout
		// defines it, so a re-created view still shows progress for an upload started earlier.
		if (!uploading)
			hideLoading();

		profilePicsListView = (ListView) view
				.findViewById(R.id.profilePicsListView);

		profileChoices = (ListView) view
				.findViewById(R.id.profileChoices);
		
		// Without a current user picsAdapter keeps its previous value, and that value is what the
		// list receives below.
		if (application.getCurrentUser() != null)
			picsAdapter = new ProfileImageAdapter(getActivity()
					.getApplicationContext(),
					android.R.layout.simple_list_item_1, application.getCurrentUser().pics);

		profilePicsListView.setAdapter(picsAdapter);
		
		// Shown as name and age separated by a slash, for example "Sam / 30"; showEditName
		// rebuilds the same format after a rename.
		if (application.getCurrentUser() != null)
			profileName.setText(application.getCurrentUser().name + " / " + application.getCurrentUser().age);
		
		/*
		 * hide income
		 */
		profileIncome.setVisibility(View.GONE);
		
		/*
		 * hide profession
		 */
		profileProfession.setVisibility(View.GONE);
		
		setListener();
		
		return view;
	}
	
	/**
	 * Each resource entry has the form "key|label"; the pipe is escaped because String.split takes
	 * a regular expression. For example, "k1|Some label" stores key "k1" with value "Some label".
	 */
	private void professionsAndLifestyleMap() {
		String[] list = act.getResources().getStringArray(R.array.userLifestyleOptions);
		incomeMap = new HashMap<String, String>();
		for (int i = 0; i < list.length; i++) {
			String[] split = list[i].split("\\|");
			incomeMap.put(split[0], split[1]);
		}
		
		list = act.getResources().getStringArray(R.array.professionOptions);
		professionsMap = new HashMap<String, String>();
		for (int i = 0; i < list.length; i++) {
			String[] split = list[i].split("\\|");
			professionsMap.put(split[0], split[1]);
		}
	}
	
	/**
	 * Posted to the UI thread; a field that is null on the user leaves its label text unchanged.
	 */
	private void setProfessionsAndLifestyle() {
		act.runOnUiThread(() -> {
			if (application.getCurrentUser().userLifestyleOptions != null)
				profileIncome.setText("Income: " + application.getCurrentUser().userLifestyleOptions);
			
			if (application.getCurrentUser().profession != null)
				profileProfession.setText("Profession: " + application.getCurrentUser().profession);
		});
	}
	
	private void setListener() {
		// Request code 2 with the "profile" extra; onActivityResult ignores the code and reads the
		// chosen path from CameraActivity's static field.
		profileAddPicButton.setOnClickListener(view -> {
			if (!uploading) {
				Intent cameraIntent = new Intent(getActivity().getApplicationContext(), CameraActivity.class);
				cameraIntent.putExtra("profile", true);
				startActivityForResult(cameraIntent, 2);
			} else {
				Utils.showAlertDialog(act, "Sorry", "Picture still uploading, try again in a while.");
			}
		});
		
		/*
		 * edit name
		 */
		profileName.setOnClickListener(view -> {
			if (isEditMode) {
				showEditName();
			}
		});
		
		/*
		 * view done
		 */
		profileDone.setOnClickListener(view -> {
			// Leaves the screen first, then asks the server for the profile again, so the rest of
			// the app sees the edits made here.
			getActivity().onBackPressed();
			api.getProfile();
		});
		
		profileIncome.setOnClickListener(view -> {
			/*
			 * choose proper lifestyle
			 */
			choose(true);
		});
		
		profileProfession.setOnClickListener(view -> {
			/*
			 * choose proper profession
			 */
			choose(false);
		});
	}

	/**
	 * Fills the shared profileChoices list with only the label half of each "key|label" entry,
	 * then on a tap maps the label back to its key and sends both the lifestyle and the profession
	 * keys in one editProfile request.
	 */
	private void choose(boolean income) {
		String[] list;
		Context ctx = act.getApplicationContext();
		if (income) {
			list = ctx.getResources().getStringArray(R.array.userLifestyleOptions);
			ArrayList<String> incomeList = new ArrayList<>();
			for (int i = 0; i < list.length; i++) {
				String[] split = list[i].split("\\|");
				incomeList.add(split[1]);
			}
			list = incomeList.toArray(new String[incomeList.size()]);
		} else {
			list = ctx.getResources().getStringArray(R.array.professionOptions);
			ArrayList<String> professionsList = new ArrayList<>();
			for (int i = 0; i < list.length; i++) {
				String[] split = list[i].split("\\|");
				professionsList.add(split[1]);
			}
			list = professionsList.toArray(new String[professionsList.size()]);
		}
		
		ListAdapter monthAdapter = new ArrayAdapter<String>(ctx, R.layout.suggestions_dropdown_item, list);
		profileChoices.setAdapter(monthAdapter);
		
		// Transcript mode off and stacking from the top keep the list starting at its first
		// option, not scrolled to the end.
		profileChoices.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		profileChoices.setStackFromBottom(false);
		
		profileChoices.setVisibility(View.VISIBLE);
	
		// The listener is replaced on every call, so the income flag of the latest choose call
		// decides which field a tap updates.
		profileChoices.setOnItemClickListener((parent, view, position, id) -> {
			profileChoices.setVisibility(View.GONE);
			
			Map<String, String> saveOptions = new HashMap<>();
			
			// The clicked row is cast to TextView, so the suggestions_dropdown_item layout must
			// have a TextView as its root.
			String textSelected = (String) ((TextView) view).getText();
			
			if (income) {
				// Finds the key by comparing each map value with the tapped label; the first match
				// wins, and because HashMap order is unspecified, duplicate labels could resolve
				// to either key.
				for (String key : incomeMap.keySet()) {
					if (incomeMap.get(key).equals(textSelected)) {
						application.getCurrentUser().userLifestyleOptions = textSelected;
						saveOptions.put("lifestyle", key);
						break;
					}
				}
			
				
				/*
				 * save profession also
				 */
				for (String key : professionsMap.keySet()) {
					// Adds the user's current profession key next to the new lifestyle; if the
					// current profession matches no label, the "profession" entry is simply left
					// out of the request.
					if (professionsMap.get(key).equals(application.getCurrentUser().profession)) {
						saveOptions.put("profession", key);
						break;
					}
				}
			} else {
				for (String key : professionsMap.keySet()) {
					if (professionsMap.get(key).equals(textSelected)) {
						application.getCurrentUser().profession = textSelected;
						saveOptions.put("profession", key);
						break;
					}
				}
			
				/*
				 * save income also
				 */
				for (String key : incomeMap.keySet()) {
					// Same lookup in the other direction: the current lifestyle label is turned
					// back into its key so the request carries both fields.
					if (incomeMap.get(key).equals(application.getCurrentUser().userLifestyleOptions)) {
						saveOptions.put("lifestyle", key);
						break;
					}
				}
			}
			
			// Updates the visible labels from the user object before the server request is sent.
			setProfessionsAndLifestyle();

			api.editProfile(saveOptions);
		});
	}
	
	/**
	 * Runs after the default picture has been set: SettingsManager.setDefaultPicture gets the
	 * picture at the adapter's selected position and returns a list to show, or null, in which
	 * case the current adapter stays.
	 */
	public void defaultPictureChanged() {
		getActivity().runOnUiThread(() -> {
			List<PictureItem> listOld = picsAdapter.getList();
			ProfileImageAdapter adapter = (ProfileImageAdapter) profilePicsListView.getAdapter();
			
			PictureItem pic = listOld.get(adapter.getSelectedItemPos());
			
			List<PictureItem> list = SettingsManager.setDefaultPicture(getActivity(), pic, listOld);
			
			if (list != null) {
				/*
				 * if a list was returned update adapter
				 */
				application.getCurrentUser().pics = new LinkedList<>();
				application.getCurrentUser().pics = list;
				
				picsAdapter = new ProfileImageAdapter(getActivity().getApplicationContext(),
						android.R.layout.simple_list_item_1,
						application.getCurrentUser().pics);
	
				profilePicsListView.setAdapter(picsAdapter);
			}
			
			/*
			 * broadcast updated default picture
			 */
			Utils.broadcastDefaultPictureUpdated(getActivity().getApplicationContext());
		});
	}
	
	/**
	 * Opens the name editor over a dimmed layer; on the IME Done action the text is split on
	 * single spaces, and each piece must consist of letters from any script, digits, underscores
	 * or hyphens.
	 */
	private void showEditName() {
		profileOpacityLayout.setVisibility(View.VISIBLE);
		profileEditName.setVisibility(View.VISIBLE);
		profileEditName.requestFocus();
		Utils.showKeyBoard(getActivity().getApplicationContext());
		profileEditName.setText(application.getCurrentUser().name);
		profileEditName.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				String[] strings = v.getText().toString().split(" ");
				boolean matches = true;
				for (String str : strings) {
					// Each piece is checked on its own. "Jo-Ann 2" passes, while "a.b" fails, and
					// so does "a  b", because the double space yields an empty piece and the
					// pattern needs at least one character. Trailing spaces pass, because split
					// drops trailing empty strings.
					if (!str.matches("^[\\p{L}0-9_-]+$")) {
						Utils.showAlertDialog(getActivity(), "Error", "Only alphanumeric characters plus - and _ are allowed.");
						matches = false;
						break;
					}
				}
				
				if (matches) {
					// Saves locally first and then sends only the "username" field to the server,
					// closing the editor only when the name is valid.
					application.getCurrentUser().name = v.getText().toString();
					profileName.setText(v.getText().toString() + " / " + application.getCurrentUser().age);
					SettingsManager.saveUser(application.getCurrentUser(), getActivity().getApplicationContext());

					/*
					 * send request to the server
					 */
					Map<String, String> options = new LinkedHashMap<>();
					options.put("username", application.getCurrentUser().name);
					api.editProfile(options);
					hideEditName();
				}
				return true;
			}
			// Returns true for every action, so the editor consumes them all, not only Done.
			return true;
		});
	}
	
	private void hideEditName() {
		Utils.hideKeyboard(getActivity());
		profileOpacityLayout.setVisibility(View.GONE);
		profileEditName.setVisibility(View.GONE);
	}

	/**
	 * Shows the confirm sheet for the picture whose pencil was tapped; the listeners are set on
	 * every call, and each reads the selected position when the button is pressed rather than when
	 * the sheet opens.
	 */
	private void showEdit() {
		profileConfirmLayout.setVisibility(View.VISIBLE);
		profileOpacityLayout.setVisibility(View.VISIBLE);
		
		profileConfirmMakeDefault.setOnClickListener(view -> {
					String picNum = picsAdapter.getList().get(((ProfileImageAdapter) profilePicsListView.getAdapter()).getSelectedItemPos()).picNum;
					// The fragment is passed along so the API can report back to it; the sheet
					// closes without waiting for the result.
					api.setDefaultPic(ProfileFragment.this, picNum);
					profileConfirmLayout.setVisibility(View.GONE);
					profileOpacityLayout.setVisibility(View.GONE);
		});
		
		profileConfirmDeleteButton.setOnClickListener(view -> {
					PictureItem currentPic = picsAdapter.getList().get(((ProfileImageAdapter) profilePicsListView.getAdapter()).getSelectedItemPos());
					api.deletePicture(currentPic.picNum, ProfileFragment.this);
					profileConfirmLayout.setVisibility(View.GONE);
					profileOpacityLayout.setVisibility(View.GONE);
		});
		
		profileConfirmCancelButton.setOnClickListener(view -> {
					profileConfirmLayout.setVisibility(View.GONE);
					profileOpacityLayout.setVisibility(View.GONE);
		});
	}
	
	/**
	 * Runs after the server confirms a deletion. With more than one picture, a deleted default
	 * hands its default status to a neighbour before the picture is removed; with a single picture
	 * it is removed and the profile is fetched again.
	 */
	public void deletePictureSuccess() {
		getActivity().runOnUiThread(() -> {
					PictureItem currentPic = picsAdapter.getList().get(((ProfileImageAdapter) profilePicsListView.getAdapter()).getSelectedItemPos());
					
					/*
					 * if there's more then one picture
					 */
					if (picsAdapter.getList().size() > 1) {
						
						/*
						 * check if it's the default one
						 */
						if (currentPic.isDefaultPic) {
							/*
							 * setting as default the next one in the list, or the previous one if it isn't the first
							 */
							if (application.getCurrentUser().pics.indexOf(currentPic) == 0) {
								// When the default is first, the next picture becomes default. For
								// example, deleting default A from [A, B, C] makes B default and
								// leaves [B, C].
								List<PictureItem> list = picsAdapter.getList();
								PictureItem pic = list.get(((ProfileImageAdapter) profilePicsListView.getAdapter()).getSelectedItemPos() + 1);
								SettingsManager.setDefaultPicture(getActivity(), pic, list);
								Utils.broadcastDefaultPictureUpdated(getActivity().getApplicationContext());
							} else if (application.getCurrentUser().pics.indexOf(currentPic) > 0) {
								// Otherwise the previous picture becomes default. For example,
								// deleting default C from [A, B, C] makes B default.
								List<PictureItem> list = picsAdapter.getList();
								PictureItem pic = list.get(((ProfileImageAdapter) profilePicsListView.getAdapter()).getSelectedItemPos() - 1);
								SettingsManager.setDefaultPicture(getActivity(), pic, list);
								Utils.broadcastDefaultPictureUpdated(getActivity().getApplicationContext());
							}
						}
						
						// This is the same list object the adapter wraps, so removing from it also
						// changes the list shown until the adapter is rebuilt.
						List<PictureItem> list = picsAdapter.getList();
						
						/*
						 * removing from the pic list
						 */
						list.remove(currentPic);

						if (!list.isEmpty()) {
							/*
							 * if list not empty update adapter
							 */
							application.getCurrentUser().pics = new LinkedList<>();
							application.getCurrentUser().pics = list;

							picsAdapter = new ProfileImageAdapter(getActivity().getApplicationContext(),
									android.R.layout.simple_list_item_1,
									application.getCurrentUser().pics);

							profilePicsListView.setAdapter(picsAdapter);
						}
					} else if (!picsAdapter.getList().isEmpty()) { // last pic
						/*
						 * if it is the last pic then call getProfile
						 */
						picsAdapter.getList().remove(currentPic);
						// The adapter was not rebuilt, so it is told directly that its list
						// shrank; the profile fetch follows.
						picsAdapter.notifyDataSetChanged();
						Utils.broadcastDefaultPictureUpdated(getActivity().getApplicationContext());
						api.getProfile();
					}		
		});
	}
	
	/**
	 * Keeps the same list reference it was given, which ArrayAdapter also uses, so changes made
	 * through getList reach the user's pics list. selectedItem starts at 0 until a pencil is
	 * tapped.
	 */
	class ProfileImageAdapter extends ArrayAdapter<PictureItem> {
		private List<PictureItem> imageList;
		private int selectedItem;

		public ProfileImageAdapter(Context context, int resource,
				List<PictureItem> objects) {

			super(context, resource, objects);
			imageList = objects;
		}
		
		public void setSelectedItemPosition(int position) {
			this.selectedItem = position;
		}

		public int getSelectedItemPos() {
			return selectedItem;
		}
		
		/**
		 * Inflates a new row on every call instead of reusing convertView.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = getContext();
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.profile_image_line, parent,
					false);
			// The pencil is shown only in edit mode and only for pictures whose large URL does not
			// contain "nopic"; other rows get an invisible pencil that still takes up space.
			ImageView imageEdit = (ImageView) rowView
					.findViewById(R.id.profile_line_edit);
			
			/*
			 * check if profile editing mode
			 */
			if (isEditMode && !imageList.get(position).getLarge().contains("nopic")) { 
				/*
				 * show pencil image
				 */
				imageEdit.setVisibility(View.VISIBLE);
			} else {
				imageEdit.setVisibility(View.INVISIBLE);
			}
			
			// Records this row's position in the adapter before opening the confirm sheet, so
			// make-default and delete act on this picture.
			imageEdit.setOnClickListener(view -> {
						setSelectedItemPosition(position);
						showEdit();
			});
			
			// The image is loaded from its large URL but sized from the medium dimensions: delta
			// is the window width divided by the medium width, and the height is the medium height
			// times delta. For example, width 1080 and a 540x400 medium image give delta 2.0 and a
			// 1080x800 view.
			ImageView imagePic = (ImageView) rowView
					.findViewById(R.id.profile_line_image);
			
			
			/*
			 * set pic downloaded from picture item
			 */
			Utils.setImageFromUrl(imageList.get(position).getLarge(), imagePic);
			
			/*
			 * calculates proportion
			 */
			float delta = windowWidth
					/ (float) imageList.get(position).getMediumWidth();
			
			/*
			 * sets the scaled size of the image view
			 */
			imagePic.setLayoutParams(new FrameLayout.LayoutParams(windowWidth,
					(int) (imageList.get(position).getMediumHeight() * delta)));

		
			
			return rowView;
		}
		
		/**
		 * Removes the picture from the backing list without notifying the list view; callers must
		 * refresh it or set a new adapter.
		 */
		@Override
		public void remove(PictureItem pic) {
			imageList.remove(pic);
		}
		
		public List<PictureItem> getList() {
			return imageList;
		}
		
		/**
		 * The count comes from the shared list, so it reflects removals made through getList.
		 */
		@Override
	    public int getCount() {
	        return imageList.size();
	    }
	}
	
	/**
	 * Ignores the request and result codes: any result that leaves a non-empty path in
	 * CameraActivity.selectedImagePath turns on the loading panel and starts the upload.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (CameraActivity.selectedImagePath != null && !"".equals(CameraActivity.selectedImagePath)) {
			/*
			 *  progress bar on
			 */
			showLoading();
			
			api.sendPicture(CameraActivity.selectedImagePath);
		}
	}
}
