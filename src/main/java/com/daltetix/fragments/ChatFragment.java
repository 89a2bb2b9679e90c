/*
 * Shows one chat conversation with a single partner, held in messagesItem, which newInstance sets.
 * onCreate asks ServerApi for the message thread, and each MessageThreadLoadedEvent that arrives
 * while the fragment is registered on the EventBus (between onStart and onStop) is merged into
 * messageList. ChatAdapter draws its rows from messageList, so both share that list, and rows the
 * user creates (sent text, photo placeholder) go into the same list. Message rows are interleaved
 * with Timing rows, so every comparison with the server's message count subtracts
 * chatAdapter.numOfTimestamps. An overlay of options (unmatch, block, report, wink) and a
 * fullscreen dialog that counts down a temporary picture complete the screen.
 */
package com.daltetix.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltetix.NicheApplication;
import com.daltetix.R;
import com.daltetix.activities.CameraActivity;
import com.daltetix.activities.ProfileActivity;
import com.daltetix.apis.ServerApi;
import com.daltetix.events.MessageThreadLoadedEvent;
import com.daltetix.events.MessagesLoadedEvent;
import com.daltetix.objects.ChatItem;
import com.daltetix.objects.ChatItem.ChatItemEnum;
import com.daltetix.objects.MessageThreadItem;
import com.daltetix.objects.MessageThreadResult;
import com.daltetix.objects.MessagesItem;
import com.daltetix.utils.CustomTypefaceSpan;
import com.daltetix.utils.EventBus;
import com.daltetix.utils.RoundedImageView;
import com.daltetix.utils.Utils;
import com.hannesdorfmann.CircleProgressView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * The view fields are filled in onCreateView, and chatAdapter is created there too. The listeners
 * and the thread event handler need both, so onCreateView must run before any of them.
 */
public class ChatFragment extends BaseFragment {

	// ///////////////////// CAMERA - PIC TAKEN ////////////////////////////

	public static int PIC_TAKEN_CODE = 1;

	/**
	 * the conversation partner and the thread of this chat
	 **/
	private MessagesItem messagesItem;

	/**
	 * True while the matched-with layout stands in place of the list. That happens when the last
	 * loaded thread had no messages, and the first text sent switches it back.
	 */
	private boolean showingMatchedWith;

	/**
	 * Backing list for ChatAdapter.getCount and getView, in display order: server and local
	 * messages, Timing rows and at most one trailing PlaceHolder row.
	 */
	private List<ChatItem> messageList = new ArrayList<ChatItem>();

	/**
	 * current Thread saved as object
	 **/
	private MessageThreadResult currentThread = null;

	/**
	 * adapter of the chat list
	 **/
	private ChatAdapter chatAdapter;

	/**
	 * UI - list that keeps the chat text messages
	 **/
	private ListView chatList;

	/**
	 * UI - person name in chat
	 **/
	private TextView chatFriendName;

	/**
	 * UI - camera button (to send pictures)
	 **/
	private ImageView chatCamButton;

	/**
	 * UI - Edittext to write message
	 **/
	private EditText chatEditMessage;

	/**
	 * UI - send button to send message
	 **/
	private ImageView chatSendButton;

	// ///////////////////// OPTIONS ////////////////////////////

	/**
	 * UI - options button to show options in overlay mode
	 **/
	private ImageView chatOptionsButton;

	/**
	 * UI - Relative layout to wrap a grey screen opacity (behind of options)
	 **/
	private RelativeLayout chatOpacityLayout;

	/**
	 * UI - Relative layout to wrap options content
	 **/
	private RelativeLayout chatOptionsLayout;

	/**
	 * UI - text to unmatch action
	 **/
	private TextView chatUnmatch;

	/**
	 * UI - text to block action
	 **/
	private TextView chatBlock;

	/**
	 * UI - text to Report action
	 **/
	private TextView chatReport;

	/**
	 * UI - text to Cancel action
	 **/
	private TextView chatCancel;

	/**
	 * UI - container of matched with
	 **/
	private RelativeLayout chatMatchedWithLayout;

	/**
	 * her/him
	 **/
	private String gender;
	// ///////////////////// APPLICATION CLASS ////////////////////////////

	/**
	 * holds the Application class
	 **/
	private NicheApplication application;

	// ///////////////////// REST CLIENT ////////////////////////////
	/**
	 * holds the ServerApi class - every request to the server is made through that class
	 **/
	private ServerApi serverApi;

	/**
	 * The dialog is created on the first long press and reused for later pictures. The timer is
	 * the countdown of the picture currently shown. onDestroy cancels the timer and dismisses the
	 * dialog.
	 */
	private Dialog tempPictureDialog;
	private CountDownTimer tempPictureTimer;

	/**
	 * Factory method that creates an instance of ChatFragment
	 *
	 * @return ChatFragment - a new instance of ChatFragment
	 */
	public static ChatFragment newInstance(MessagesItem messagesItem) {
		// messagesItem is set on the instance and not passed as arguments, so a ChatFragment built
		// another way has it null and onCreate throws when it reads the thread id.
		ChatFragment frag = new ChatFragment();
		frag.messagesItem = messagesItem;
		return frag;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registration lasts from onStart to onStop, so thread events are handled only while the
		// fragment is started.
		EventBus.register(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		Utils.broadcastNewMessagesDisappear(getActivity().getApplicationContext());
	}

	@Override
	public void onStop() {
		super.onStop();
		// Unregister for broadcasts
		EventBus.unregister(this);
	}

	@Override
	public void onDestroy() {
		// a temporary picture still counting down closes with the screen
		if (tempPictureTimer != null) {
			tempPictureTimer.cancel();
		}
		if (tempPictureDialog != null) {
			tempPictureDialog.dismiss();
		}
		// reset() needs chatAdapter from onCreateView. It swaps messageList for a new empty
		// LinkedList.
		currentThread = null;
		chatAdapter.reset();
		// Calls setPoolStatus without the chat thread interval that onCreate passed.
		serverApi.setPoolStatus(true);
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Application class
		application = (NicheApplication) getActivity().getApplication();

		// server api call instance
		serverApi = NicheApplication.getServerApiInstance();

		// contact the server to ask the thread
		serverApi.getMessageThread(messagesItem.getThreadId());

		// prolong pool status
		serverApi.setPoolStatus(true, NicheApplication.MESSAGE_POLLING_CHAT_THREAD_MS);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Builds the screen: it binds views, fills the header and options from messagesItem,
		// attaches the adapter and then wires the listeners.
		View view = inflater.inflate(R.layout.chat_fragment, container, false);

		chatFriendName = (TextView) view.findViewById(R.id.chatFriendName);
		chatOptionsButton = (ImageView) view.findViewById(R.id.chatOptionsButton);
		chatList = (ListView) view.findViewById(R.id.chatList);

		chatCamButton = (ImageView) view.findViewById(R.id.chatCamButton);
		chatEditMessage = (EditText) view.findViewById(R.id.chatEditMessage);
		chatSendButton = (ImageView) view.findViewById(R.id.chatSendButton);

		chatOpacityLayout = (RelativeLayout) view.findViewById(R.id.chatOpacityLayout);
		chatOptionsLayout = (RelativeLayout) view.findViewById(R.id.chatOptionsLayout);
		chatMatchedWithLayout = (RelativeLayout) view.findViewById(R.id.chatMatchedWithLayout);

		TextView chatMatchedWithText = (TextView) view.findViewById(R.id.chatMatchedWithText);
		RoundedImageView chatMatchedWithImage = (RoundedImageView) view.findViewById(R.id.chatMatchedWithImage);
		TextView chatMatchedWithDistance = (TextView) view.findViewById(R.id.chatMatchedWithDistance);

		chatUnmatch = (TextView) view.findViewById(R.id.chatUnmatch);
		chatBlock = (TextView) view.findViewById(R.id.chatBlock);
		chatReport = (TextView) view.findViewById(R.id.chatReport);
		chatReport = (TextView) view.findViewById(R.id.chatReport);
		chatCancel = (TextView) view.findViewById(R.id.chatCancel);

		ImageView doneButton = (ImageView) view.findViewById(R.id.doneButton);
		// The done button leaves the chat the same way the system back key does.
		doneButton.setOnClickListener(v -> getActivity().onBackPressed());

		// Based on gender, the option texts will be "... her" or "... him"
		gender = "";
		// Comparing on the literal keeps a null gender safe. Any value other than "female" or
		// "male" leaves gender empty, and the block and report texts are formatted with "".
		if ("female".equals(messagesItem.getGender())) {
			gender = "her";
		} else if ("male".equals(messagesItem.getGender())) {
			gender = "him";
		}

		// update the message input according to the block state
		testContactBlocked();
		// Only the initial text is set here. The options button re-chooses block or unblock each
		// time the overlay opens.
		chatBlock.setText(getResources().getString(R.string.chat_block, gender));
		chatReport.setText(getResources().getString(R.string.chat_report, gender));

		// Set the title as name / age
		chatFriendName.setText(messagesItem.getUsername() + " / " + messagesItem.getAge());

		// Chat list using adapter
		chatAdapter = new ChatAdapter(getActivity(), R.layout.chat_item_self);
		// The adapter ignores the resource id for drawing, because getView inflates its own layout
		// for each row type.
		chatList.setAdapter(chatAdapter);
		// scroll listview to end
		chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		chatList.setStackFromBottom(false);

		Utils.setImageFromUrl(Utils.turnSIntoM(messagesItem.getPic()), chatMatchedWithImage);
		// The distance shown is the fixed value "5.5", not read from messagesItem.
		chatMatchedWithDistance.setText(getResources().getString(R.string.chat_distance, "5.5"));


		Spannable span = new SpannableString(getResources().getString(R.string.chat_you_matched_with, messagesItem.getUsername()));
		Typeface tpfFont = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), "Fonts/Roboto-Regular.ttf");
		CustomTypefaceSpan robotoSpan = new CustomTypefaceSpan("Roboto-Regular", tpfFont);
		// The span covers characters 0 to 16 of the formatted string. setSpan throws if the string
		// is shorter than 16 characters.
		span.setSpan(robotoSpan, 0, 16, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		chatMatchedWithText.setText(span);


		// Must be found before setListener, which attaches the wink listener to it.
		chatSendWink = (TextView) view.findViewById(R.id.chatSendWink);

		setListener();

		return view;
	}

	/**
	 * Inserts a Timing row only if a non-Timing row was added since the last one, so two Timing
	 * rows never sit back to back. Example: add A sets itemAdded; a gap of 5 minutes or more calls
	 * this, which adds Timing, clears the flag and makes numOfTimestamps 1; then add B.
	 */
	private void addTimestamp() {
		if (chatAdapter.itemAdded) {
			ChatItem chatItem = new ChatItem();
			chatItem.setMsgType(ChatItemEnum.Timing);
			chatAdapter.add(chatItem);
			chatAdapter.itemAdded = false;
			chatAdapter.numOfTimestamps++;
		}
	}

	/**
	 * Disables input while the partner is blocked. It runs at view creation and after each block
	 * toggle.
	 */
	private void testContactBlocked() {
		if (messagesItem.isBlocked()) {
			chatEditMessage.setHint(getResources().getString(R.string.chat_hint_blocked));
			chatEditMessage.setEnabled(false);
		} else {
			chatEditMessage.setHint(getResources().getString(R.string.chat_hint));
			chatEditMessage.setEnabled(true);
		}
	}

	/**
	 * manages scrolling ending
	 **/
	private void scrollListToBottom() {
		// Posting defers the selection until the list has laid out the rows just added. On an
		// empty adapter the index is -1.
		chatList.post(new Runnable() {
			@Override
			public void run() {
				// Select the last row so it will scroll into view...
				chatList.setSelection(chatAdapter.getCount() - 1);
			}
		});
	}

	/**
	 * Bindings between UI & behaviours
	 **/
	private void setListener() {
		// ////////////////////////////////////////
		// Opening the overlay and the options
		// ////////////////////////////////////////
		chatOptionsButton.setOnClickListener(v -> {
			// The overlay and the dimmed layer behind it are shown together, and every option
			// hides both again.
			chatOpacityLayout.setVisibility(View.VISIBLE);
			chatOptionsLayout.setVisibility(View.VISIBLE);
			if (messagesItem.isBlocked()) {
				chatBlock.setText(getResources().getString(R.string.chat_unblock, gender));
			} else {
				chatBlock.setText(getResources().getString(R.string.chat_block, gender));
			}
		});
		// ////////////////////////////////////////
		// ADD SENDING CAMERA PHOTO - AND ALERT
		// ////////////////////////////////////////

		chatCamButton.setOnClickListener(v -> {
			// While blocked the camera button does nothing, and onActivityResult is then never
			// triggered from here.
			if (!messagesItem.isBlocked()) {
				// Start camera activity for taking a new photo
				Intent intent = new Intent(getActivity().getApplicationContext(), CameraActivity.class);
				startActivityForResult(intent, PIC_TAKEN_CODE);
			}

		});
		// ////////////////////////////////////////
		// Add message sending
		// ////////////////////////////////////////
		chatSendButton.setOnClickListener(v -> {
			if (!messagesItem.isBlocked()) {
				String message;
				if (chatEditMessage != null) {
					message = chatEditMessage.getText().toString();
				} else {
					message = "";
				}
				// Only a non-empty message is added and sent
				if (!"".equals(message)) {
					// The local row is shown before the server answers. It counts as one message,
					// so when the next thread lists the sent message, the count comparison in
					// onMessageThreadLoadedEvent already covers it and it is not added twice.
					ChatItem item = new ChatItem(message);
					item.matchDuid = messagesItem.getDuid();
					item.msgId = "";
					item.isFriend = false;
					item.setDate(new Date());
					// Add new message to adapter list
					chatAdapter.add(item);
					// The last flag is true only when messagesItem has no thread id yet, whether
					// null or empty.
					if (messagesItem.getThreadId() == null || messagesItem.getThreadId().isEmpty()) {
						serverApi.sendMessage(messagesItem.getDuid(), message, false, true);
					} else {
						serverApi.sendMessage(messagesItem.getDuid(), message, false, false);
					}
				}
				// reset text
				if (chatEditMessage != null) {
					// The input is cleared even when the text was empty and nothing was sent.
					chatEditMessage.setText("");
				}
				// The first message sent from the matched-with screen replaces it with the list.
				if (showingMatchedWith) {
					chatList.setVisibility(View.VISIBLE);
					chatMatchedWithLayout.setVisibility(View.GONE);
					showingMatchedWith = false;
					scrollListToBottom();
				}
			}
		});
		// ////////////////////////////////////////
		// Options Unmatch
		// ////////////////////////////////////////
		chatUnmatch.setOnClickListener(v -> {
			chatOpacityLayout.setVisibility(View.GONE);
			chatOptionsLayout.setVisibility(View.GONE);
			// The friend and the thread are deleted before the activity finishes. Both calls are
			// made without waiting for a result.
			serverApi.deleteFriend(messagesItem.getDuid());
			serverApi.deleteThread(messagesItem.getThreadId());
			getActivity().finish();
		});
		// ////////////////////////////////////////
		// Options Block
		// ////////////////////////////////////////
		chatBlock.setOnClickListener(v -> {
			// The local state flips first, and the server call is chosen from the new state.
			// Example: not blocked becomes blocked, which leads to blockFriend and a disabled
			// input.
			messagesItem.setBlocked(!messagesItem.isBlocked());
			if (messagesItem.isBlocked()) {
				serverApi.blockFriend(messagesItem.getDuid());
			} else {
				serverApi.unblockFriend(messagesItem.getDuid());
			}
			testContactBlocked();
			chatOpacityLayout.setVisibility(View.GONE);
			chatOptionsLayout.setVisibility(View.GONE);
		});
		// ////////////////////////////////////////
		// Options Report
		// ////////////////////////////////////////
		chatReport.setOnClickListener(v -> {
			// Reporting leaves the block state and the input unchanged.
			serverApi.reportFriend(messagesItem.getDuid());
			chatOpacityLayout.setVisibility(View.GONE);
			chatOptionsLayout.setVisibility(View.GONE);
		});
		// ////////////////////////////////////////
		// Options Cancel
		// ////////////////////////////////////////
		chatCancel.setOnClickListener(v -> {
			chatOpacityLayout.setVisibility(View.GONE);
			chatOptionsLayout.setVisibility(View.GONE);
		});
		// ////////////////////////////////////////
		// Set the name of the match to open his profile
		// ////////////////////////////////////////

		chatFriendName.setOnClickListener(v -> {
			// Opens the partner's profile by duid. Avatar and profile-picture rows in getView
			// build the same intent.
			Intent intent = new Intent(getActivity(), ProfileActivity.class);
			intent.putExtra(ProfileActivity.PROFILE_SHOW, true);
			intent.putExtra(ProfileActivity.PROFILE_ITEM_ID, messagesItem.getDuid());
			startActivity(intent);
		});

		// ////////////////////////////////////////
		// Options send WINK
		// ////////////////////////////////////////
		chatSendWink.setOnClickListener(v -> {
			// Re-requesting the thread brings the wink back as a thread event, and the merge there
			// adds it to the list.
			serverApi.sendWink(messagesItem.getDuid());
			chatOpacityLayout.setVisibility(View.GONE);
			chatOptionsLayout.setVisibility(View.GONE);
			//update wink in the ui
			serverApi.getMessageThread(messagesItem.getThreadId());
		});
	}

	// ////////////////////////////////////////
	// Camera photo was taken
	// ////////////////////////////////////////
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If the camera left an image path, send it as a temporary picture
		if (CameraActivity.selectedImagePath != null && !"".equals(CameraActivity.selectedImagePath)) {
			// Whether anything is sent depends only on CameraActivity.selectedImagePath, not on
			// requestCode or resultCode.
			ChatItem item;
			// Text typed but not yet sent goes with the picture as its message and is cleared from
			// the input.
			if (chatEditMessage != null && !chatEditMessage.getText().toString().trim().isEmpty()) {
				item = new ChatItem(chatEditMessage.getText().toString());
				chatEditMessage.setText("");
			} else {
				item = new ChatItem("");
			}
			item.img = CameraActivity.selectedImagePath;
			item.matchDuid = messagesItem.getDuid();
			item.isFriend = false;
			item.setDate(new Date());
			item.imageShown = false;
			// The display time in seconds comes from CameraActivity.timerValue and is sent as a
			// string.
			item.showSeconds = CameraActivity.timerValue;
			// Add a placeholder until the photo message arrives from the server
			ChatItem itemPlace = new ChatItem();
			itemPlace.msgType = ChatItem.ChatItemEnum.PlaceHolder;
			itemPlace.matchDuid = messagesItem.getDuid();
			itemPlace.setDate(new Date());
			itemPlace.imageShown = false;
			// Only the placeholder is put in the list. The next thread event removes it while it
			// is still the last row and adds the server's copy of the photo message.
			chatAdapter.add(itemPlace);
			// Same rule as for text: the last flag is true only when no thread id exists yet.
			if (messagesItem.getThreadId() == null || messagesItem.getThreadId().isEmpty()) {
				serverApi.sendTemporaryPic(item.img, messagesItem.getDuid(), String.valueOf(item.showSeconds), item.message, true);
			} else {
				serverApi.sendTemporaryPic(item.img, messagesItem.getDuid(), String.valueOf(item.showSeconds), item.message, false);
			}
			// The marker is appended after the upload call, so the path sent to the server carries
			// none. getView looks for this suffix to draw a local thumbnail.
			item.img += "?camera=true";
		}
	}


	// //////////////////////////////////////////////////////////////////////////////////////
	// //////////////////////////// HELPER REGION ///////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////////////////

	private boolean messageListContainsMessage(String msgId) {
		// Searches from the end because recently added rows sit there. The null check skips rows
		// without an id, such as Timing or PlaceHolder rows.
		for (int index = messageList.size() - 1; index >= 0; index--) {
			if (messageList.get(index).msgId != null && messageList.get(index).msgId.equals(msgId)) {
				return true;
			}
		}
		return false;
	}

	private ChatItem convertThreadMessageToItem(MessageThreadItem threadMessage) {
		ChatItem chatItem = new ChatItem();
		chatItem.matchDuid = messagesItem.getDuid();
		chatItem.msgId = threadMessage.getMsgId();
		// currentThread must already hold the thread being merged, because its duid decides which
		// side a message is drawn on.
		chatItem.isFriend = threadMessage.getFromDuid().equals(currentThread.getDuid());
		chatItem.message = threadMessage.getMessage();
		chatItem.read = threadMessage.isViewed();
		// timeSent is parsed as a long. A non-numeric value throws NumberFormatException and stops
		// the whole merge.
		chatItem.date = Utils.getDateFromTimestamp(Long.parseLong(threadMessage.getTimeSent()));
		if (MessageThreadItem.MEDIA.equals(threadMessage.getType())) {
			boolean isShown = false;
			int duration = 0;
			if (threadMessage.getTempPhoto() != null) {
				// An empty delete time or the all-zero date means the picture is still viewable,
				// so the small and large URLs get the user's auth appended and imageShown stays
				// false. Any other delete time means it was viewed: img becomes "" and imageShown
				// is true, so getView draws the viewed icon.
				if ("".equals(threadMessage.getTempPhoto().getDeleteTime()) || threadMessage.getTempPhoto().getDeleteTime().equals("0000-00-00 00:00:00")) {
					if (threadMessage.getTempPhoto().getUrls() != null) {
						chatItem.img = threadMessage.getTempPhoto().getUrls().getSmall() + "&auth=" + application.getCurrentUser().auth;
						chatItem.imgLarge = threadMessage.getTempPhoto().getUrls().getLarge() + "&auth=" + application.getCurrentUser().auth;
					}
					isShown = false;
				} else {
					chatItem.img = "";
					isShown = true;
				}
				// The duration is copied whether or not the picture was already viewed. Media
				// messages without a temp photo keep duration 0, which later blocks the long
				// press.
				duration = threadMessage.getTempPhoto().getDuration();
			}
			chatItem.imageShown = isShown;
			chatItem.showSeconds = duration;
		}
		return chatItem;
	}

	// //////////////////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////// CLASSES ///////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Chat adapter is the adapter for the chat list view
	 **/
	public class ChatAdapter extends ArrayAdapter<ChatItem> {
		/**
		 * Set by each non-Timing add and cleared by addTimestamp. It is the guard that keeps
		 * Timing rows apart.
		 */
		public boolean itemAdded = false;

		/**
		 * Number of Timing rows in messageList. Subtracting it from messageList.size() gives the
		 * number of messages, which is compared with the server's count.
		 */
		public int numOfTimestamps = 0;

		public ChatAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		public void reset() {
			// Only messageList is replaced. getCount reads from it, so the list shows no rows
			// afterwards.
			messageList = new LinkedList<>();
			notifyDataSetChanged();
		}

		@Override
		public void add(ChatItem object) {
			// Timing rows do not set the flag, so addTimestamp cannot be triggered twice in a row.
			if (!object.isTiming()) {
				itemAdded = true;
			}
			// The row goes both into messageList, which getCount and getView read, and into
			// ArrayAdapter's own list.
			messageList.add(object);
			super.add(object);
			notifyDataSetChanged();
			scrollListToBottom();
		}

		@Override
		public int getCount() {
			return messageList.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows are not selectable; taps are handled only by listeners set inside rows.
			return false;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Each call inflates a new layout for the row's type instead of reusing convertView,
			// so a passed convertView is returned only for a Timing row that is not drawn.
			final ChatItem item = messageList.get(position);

			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (item.msgType.equals(ChatItemEnum.Regular)) {

				// The side is chosen by isFriend: partner rows use the friend layout and own rows
				// the self layout.
				convertView = inflater.inflate(item.isFriend ? R.layout.chat_item_friend : R.layout.chat_item_self, parent, false);

				//////////////////////////////////////////////////////////
				// getting all the relevant views
				//////////////////////////////////////////////////////////

				// the message in any way
				TextView textMessage;
				if (item.isFriend) {
					textMessage = (TextView) convertView.findViewById(R.id.chatItemMessageFriend);
				} else {
					textMessage = (TextView) convertView.findViewById(R.id.chatItemMessageSelf);
				}

				// show the message text with its line breaks: own text as html, the partner's text as typed, never as markup
				textMessage.setText(item.isFriend ? item.message : Html.fromHtml(item.message.replace("\n", "<br />\n")));
				// allow own text messages to be with links
				textMessage.setMovementMethod(LinkMovementMethod.getInstance());
				textMessage.setVisibility(View.VISIBLE);

				final TextView txtTimingOverImg = (TextView) convertView.findViewById(R.id.txtTiming);
				final CircleProgressView pgbarTimerChat = (CircleProgressView) convertView.findViewById(R.id.pgbarTimerChat);

				// own messages show a read status, friend messages show the friend's avatar
				if (!item.isFriend) {
					TextView chatItemStatus = (TextView) convertView.findViewById(R.id.chatItemStatus);
					chatItemStatus.setVisibility(View.VISIBLE);
					// An own message shows as read when the server marked it viewed or when its
					// picture was already shown.
					if (item.read || item.imageShown) {
						chatItemStatus.setText(getResources().getString(R.string.chat_status_read));
					} else {
						chatItemStatus.setText(getResources().getString(R.string.chat_status_unread));
					}
				} else {
					RoundedImageView chatItemImg = (RoundedImageView) convertView.findViewById(R.id.chatItemImg);
					Utils.setImageFromUrl(messagesItem.getPic(), chatItemImg);
					chatItemImg.setOnClickListener(v -> {
						Intent intent = new Intent(getContext(), ProfileActivity.class);
						intent.putExtra(ProfileActivity.PROFILE_SHOW, true);
						intent.putExtra(ProfileActivity.PROFILE_ITEM_ID, messagesItem.getDuid());
						startActivity(intent);
					});
				}

				// the chat image
				Drawable drawableViewed;
				if (item.isFriend) {
					drawableViewed = getResources().getDrawable(R.drawable.viewed);
				} else {
					drawableViewed = getResources().getDrawable(R.drawable.viewed_white);
				}

				// The media branch runs for any row with an image path, or for one whose picture
				// was already shown.
				if (item.img != null || item.imageShown) {
					Timber.d("getView() - got a media message");
					if (item.isFriend) { // FRIEND
						Timber.d("getView() - from messagesItem");
						final ImageView img = (ImageView) convertView.findViewById(R.id.chatItemImage);
						textMessage.setVisibility(View.GONE);
						// Only a picture not yet viewed gets the hold-to-view listeners. A viewed
						// one gets the viewed icon instead.
						if (!item.imageShown) {
							img.setOnLongClickListener(new View.OnLongClickListener() {
								@Override
								public boolean onLongClick(View v) {
									// A long press opens the picture only while seconds remain.
									// Returning true consumes the long click.
									if (!item.imageShown && item.showSeconds > 0) {
										showMessageTempPicture(item, img, txtTimingOverImg);
									}
									return true;
								}
							});

							img.setOnTouchListener(new View.OnTouchListener() {
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									// Stops the list from taking over the gesture while the finger
									// holds the picture.
									chatList.requestDisallowInterceptTouchEvent(true);
									// Releasing or cancelling the touch hides the dialog. The row
									// is then dimmed and shows the seconds left, which the
									// countdown keeps updating. Returning false lets the
									// long-press detection still see the events.
									if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && !item.imageShown && item.showSeconds > 0) {
										hideMessageTempPicture(item, img);
										((RelativeLayout) img.getParent()).setBackgroundResource(R.drawable.bubble_dark);
										img.setAlpha(0.5f);
										txtTimingOverImg.setVisibility(View.VISIBLE);
										txtTimingOverImg.setText("" + item.showSeconds);
										pgbarTimerChat.setVisibility(View.VISIBLE);
									}
									return false;
								}
							});
						} else {
							img.setImageDrawable(drawableViewed);

						}
						img.setVisibility(View.VISIBLE);
					} else { // SELF
						Timber.d("getView() - from self");
						TextView chatItemStatus = (TextView) convertView.findViewById(R.id.chatItemStatus);
						if (item.imageShown) {
							chatItemStatus.setText(getResources().getString(R.string.chat_status_read));
						} else {
							chatItemStatus.setText(getResources().getString(R.string.chat_status_unread));
						}

						ImageView img = (ImageView) convertView.findViewById(R.id.chatItemImageSelf);
						if (item.imageShown) {
							img.setImageDrawable(drawableViewed);
						} else {
							// check if it is camera or link
							boolean isPicFromCamera = item.img.contains("?camera=true");
							if (isPicFromCamera) {
								String path = item.img.replace("?camera=true", "");

								Bitmap thumbImage = Utils.getRotatedBitmap(path);
								int THUMB_SIZE = 100;
								thumbImage = ThumbnailUtils.extractThumbnail(thumbImage, THUMB_SIZE, THUMB_SIZE);

								img.setImageBitmap(thumbImage);

							} else {
								img.setImageDrawable(null);
								Utils.setImageFromUrl(item.img, img);
							}
						}
						img.setVisibility(View.VISIBLE);
						textMessage.setVisibility(View.GONE);
					}
				}

			} else if (item.msgType.equals(ChatItemEnum.Timing)) {
				// A Timing row is drawn only when it is neither the first nor the last row. Its
				// label is the date of the row after it, the message that follows the gap.
				if (messageList.size() > position + 1 && position > 0) {
					convertView = inflater.inflate(R.layout.chat_item_timing, parent, false);

					TextView txt = (TextView) convertView.findViewById(R.id.chatTiming);
					ChatItem nextItem = messageList.get(position + 1);
					if (nextItem.date != null) {
						txt.setText(Utils.formatDate(nextItem.date, DateFormat.SHORT));
					} else {
						txt.setText("Unknown");
					}
				}
			} else if (item.msgType.equals(ChatItemEnum.ProfilePic)) {
				convertView = inflater.inflate(R.layout.chat_item_profile, parent, false);
				RoundedImageView imageView = (RoundedImageView) convertView.findViewById(R.id.chatItemProfileImage);
				TextView textView = (TextView) convertView.findViewById(R.id.chatItemProfileText);
				TextView timingView = (TextView) convertView.findViewById(R.id.chatItemProfileTiming);

				Utils.setImageFromUrl(Utils.turnSIntoM(messagesItem.getPic()), imageView);
				textView.setText(item.message);

				// The profile row shows the date of the first server message, converted into this
				// row.
				timingView.setText(Utils.formatDate(item.date, DateFormat.SHORT));
				imageView.setOnClickListener(v -> {
					Intent intent = new Intent(getContext(), ProfileActivity.class);
					intent.putExtra(ProfileActivity.PROFILE_SHOW, true);
					intent.putExtra(ProfileActivity.PROFILE_ITEM_ID, messagesItem.getDuid());
					startActivity(intent);
				});
			} else if (item.msgType.equals(ChatItemEnum.PlaceHolder)) {
				convertView = inflater.inflate(R.layout.chat_item_placeholder, parent, false);
			}

			return convertView;
		}

		/**
		 * Starts the countdown only when the large image has loaded, so download time does not use
		 * up the viewing seconds. On error the timer is never started.
		 */
		public class ImageLoadCallback implements Callback {
			private CountDownTimer tempPictureTimer;

			public ImageLoadCallback(CountDownTimer tempPictureTimer) {
				this.tempPictureTimer = tempPictureTimer;
			}

			@Override
			public void onSuccess() {
				// start the countdown only once the image has loaded
				tempPictureTimer.start();
			}

			@Override
			public void onError() {

			}

		}

		/**
		 * Shows the temporary picture in a fullscreen dialog while counting down its seconds
		 *
		 * @param txtTimingOverImg shows timer
		 */
		private void showMessageTempPicture(final ChatItem item, final ImageView img, final TextView txtTimingOverImg) {
			// The dialog is built once and reused, so the views found below are the same on each
			// showing.
			if (tempPictureDialog == null) {
				tempPictureDialog = new Dialog(getActivity());
				tempPictureDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				tempPictureDialog.setContentView(R.layout.chat_show_image);
				tempPictureDialog.setCanceledOnTouchOutside(false);
			}
			final TextView txtTimer = (TextView) tempPictureDialog.findViewById(R.id.txtTimer);
			txtTimer.setText(String.valueOf(item.showSeconds));

			final CircleProgressView pgbarTimer = (CircleProgressView) tempPictureDialog.findViewById(R.id.pgbarTimer);
			pgbarTimer.setVisibility(View.GONE);
			pgbarTimer.setVisibility(View.VISIBLE);

			final ImageView image = (ImageView) tempPictureDialog.findViewById(R.id.chatShowImage);
			image.setAdjustViewBounds(true);

			// Only one countdown runs at a time, so the timer of a previously opened picture is
			// cancelled.
			if (tempPictureTimer != null) {
				tempPictureTimer.cancel();
			}
			// Ticks every 250 ms. Example: 5 seconds gives 5000 ms; a tick at l=4750 stores 4/1 ⇒
			// 4+1 = 5, a tick at l=999 stores 1, and onFinish stores 0. showSeconds lives on the
			// item, so reopening starts from the seconds left.
			tempPictureTimer = new CountDownTimer(item.showSeconds * 1000, 250) {

				@Override
				public void onTick(long l) {
					item.showSeconds = (int) (l / 1000) + 1;
					// Both the dialog's counter and the counter over the thumbnail are updated.
					getActivity().runOnUiThread(() -> {
						txtTimer.setText(String.valueOf(item.showSeconds));
						txtTimingOverImg.setText(String.valueOf(item.showSeconds));
					});
				}

				@Override
				public void onFinish() {
					// Setting 0 before hiding is what lets hideMessageTempPicture mark the item as
					// viewed.
					item.showSeconds = 0;
					hideMessageTempPicture(item, img);
				}
			};
			Picasso.with(getActivity().getApplicationContext())
					.load(item.imgLarge)
					.into(image, new ImageLoadCallback(tempPictureTimer));

			image.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Releasing the finger on the full image hides the dialog too. The timer is
					// not cancelled here, so the countdown goes on and its onFinish still marks
					// the item as viewed.
					if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && !item.imageShown && item.showSeconds > 0) {
						hideMessageTempPicture(item, img);
					}
					return false;
				}
			});

			tempPictureDialog.show();
			// make the dialog fullscreen
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			// The window attributes are copied and widened after show(), so the dialog fills the
			// screen.
			lp.copyFrom(tempPictureDialog.getWindow().getAttributes());
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.MATCH_PARENT;
			tempPictureDialog.getWindow().setAttributes(lp);
		}

		/**
		 * Hide the already shown temp photo
		 */
		final void hideMessageTempPicture(final ChatItem item, final ImageView img) {
			// Hides rather than dismisses, so the dialog can be reused. Marking as viewed happens
			// only once the seconds reach 0, which is the path onFinish takes.
			Timber.d("hideMessageTempPicture()");
			if (tempPictureDialog != null) {
				tempPictureDialog.hide();
				if (item.showSeconds <= 0) {
					// mark item as viewed

					item.imageShown = true;
					item.read = true;
					// The flags are set before the refresh, so the redrawn row shows the viewed
					// icon and the read status.
					chatAdapter.notifyDataSetChanged();
					markAsViewed(item, img);

					// Free UP Memory ---
					final ImageView image = (ImageView) tempPictureDialog.findViewById(R.id.chatShowImage);
					if (image != null) {
						// Clears the large bitmap from the dialog image once it can no longer be
						// shown.
						image.setImageBitmap(null);
					}
				}
			}
		}

		/**
		 * Runs on the UI thread. The image fades out over 150 ms, switches to the viewed icon
		 * chosen by isFriend, then fades back in over 150 ms.
		 */
		private void markAsViewed(final ChatItem item, final ImageView img) {
			getActivity().runOnUiThread(() -> {
				AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
				alphaAnimation.setDuration(150);
				alphaAnimation.setInterpolator(getContext(), android.R.interpolator.accelerate_cubic);
				alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						Drawable drawable;
						if (item.isFriend) {
							drawable = getResources().getDrawable(R.drawable.viewed);
						} else {
							drawable = getResources().getDrawable(R.drawable.viewed_white);
						}
						img.setImageDrawable(drawable);

						AlphaAnimation alphaAnimation1 = new AlphaAnimation(0, 1);
						alphaAnimation1.setInterpolator(getContext(), android.R.interpolator.accelerate_cubic);
						alphaAnimation1.setDuration(150);
						img.startAnimation(alphaAnimation1);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});

				img.startAnimation(alphaAnimation);

			});

		}


	}    // End ChatAdapter


	/**
	 * UI - text to send wink action
	 **/
	private TextView chatSendWink;

	@Subscribe
	public void onMessageThreadLoadedEvent(MessageThreadLoadedEvent message) {
		// Stored before any conversion, because convertThreadMessageToItem reads
		// currentThread.getDuid().
		currentThread = message.getMessageThread();

		// Removes a trailing PlaceHolder only from messageList, which getCount reads, so the
		// photo's server copy can take its place in the count.
		if (messageList != null && messageList.size() > 0 && messageList.get(messageList.size() - 1).msgType.equals(ChatItemEnum.PlaceHolder)) {
			messageList.remove(messageList.size() - 1);
		}

		// A non-empty list takes the incremental merge. An empty one is built from the whole
		// thread in the else branch.
		if (!messageList.isEmpty()) {
			// add new messages
			if (messageList.size() - chatAdapter.numOfTimestamps < currentThread.getMessages().size()) {
				// The last row is never a Timing row, because each one is added right before a
				// message.
				ChatItem lastChatItem = messageList.get(messageList.size() - 1); // never a timestamp: each comes before a message
				// Only when the last row is one's own are the partner's replies collected first.
				// The scan goes backwards and stops at the first id already in the list, then the
				// collected replies are reversed into time order and appended.
				if (!lastChatItem.isFriend) { // last message was from oneself
					List<ChatItem> messagesToAdd = new ArrayList<>();
					for (int index = currentThread.getMessages().size() - 1; index >= 0; index--) { // traversing the array backwards
						MessageThreadItem threadMessage = currentThread.getMessages().get(index);
						if (threadMessage.getFromDuid().equals(currentThread.getDuid())) { // this means this is a  message from him - we can add it to the list!
							// if we've already added the message - we can break the for
							if (messageListContainsMessage(threadMessage.getMsgId())) {
								break;
							}
							// a new message from the friend - add it to the list
							messagesToAdd.add(convertThreadMessageToItem(threadMessage));
						}
					}
					if (!messagesToAdd.isEmpty()) { // if the size is empty we never found a new message
						// setting the message list in the right thread
						Collections.reverse(messagesToAdd);
						for (ChatItem itemTemp : messagesToAdd) {
							chatAdapter.add(itemTemp);
						}
					}
				}

				// here we add all the messages from the server
				ChatItem prevItem = null;
				// Local message count after the replies above. The server message just before that
				// index becomes prevItem, so the gap to the first new message can get a Timing
				// row.
				int firstNewMessageIndex = messageList.size() - chatAdapter.numOfTimestamps;
				if (firstNewMessageIndex > 0) {
					MessageThreadItem msg = currentThread.getMessages().get(firstNewMessageIndex - 1);
					prevItem = convertThreadMessageToItem(msg);
				}
				// Appends every server message from the local count onward. A Timing row goes
				// before any message that comes 5 minutes or more after the previous one.
				for (int index = messageList.size() - chatAdapter.numOfTimestamps; index < currentThread.getMessages().size(); index++) {
					MessageThreadItem threadMessage = currentThread.getMessages().get(index);
					ChatItem item = convertThreadMessageToItem(threadMessage);

					if (prevItem != null) {
						long diffInMs = item.date.getTime() - prevItem.date.getTime();
						long elapsedMinutes = TimeUnit.MILLISECONDS.toMinutes(diffInMs);
						if (elapsedMinutes >= 5) {
							addTimestamp();
						}
					}
					chatAdapter.add(item);
					prevItem = item;
				}
			}
			boolean changedAnyStatus = false;
			// lastReadMsg is the server index of the last message found viewed, so only later
			// indexes are checked.
			if (lastReadMsg + 1 < messageList.size() - chatAdapter.numOfTimestamps) { // the counted messages exclude the timestamps
				// check for read messages
				for (int index = lastReadMsg + 1; index < messageList.size() - chatAdapter.numOfTimestamps; index++) {
					if (currentThread.getMessages().size() > index) {
						if (currentThread.getMessages().get(index).isViewed()) { // check the server for the status of the message
							// setting the current message in the list to be true: its row comes after the timestamps before it
							int position = index;
							// Maps a server index to a row index by skipping each Timing row at or
							// before it. Example: rows [m0, T, m1, m2] with index 2 move to
							// position 3, which is m2.
							for (int k = 0; k <= position; k++) {
								if (messageList.get(k).isTiming()) {
									position++;
								}
							}
							messageList.get(position).read = true;
							lastReadMsg = index;
							changedAnyStatus = true;
						}
					}
				}
			}

			// Matches each unshown image row to its server message by id. The search starts from
			// the previous match because both lists are in the same order.
			int nextIndexFrom = 0;
			for (int index = 0; index < messageList.size(); index++) {
				if (messageList.get(index).img != null && !messageList.get(index).imageShown) {
					for (int k = nextIndexFrom; k < currentThread.getMessages().size(); k++) {
						if (currentThread.getMessages().get(k) != null && currentThread.getMessages().get(k).getMsgId() != null && currentThread.getMessages().get(k).getMsgId().equals(messageList.get(index).msgId)) {
							// going to the closest message that has the same id
							nextIndexFrom = k;
							// Any delete time other than the all-zero date means the picture was
							// viewed, so the row switches to shown.
							if (!"0000-00-00 00:00:00".equals(currentThread.getMessages().get(k).getTempPhoto().getDeleteTime())) {
								messageList.get(index).imageShown = true;
								changedAnyStatus = true;
							}
							break;
						}
					}
				}
			}

			// One refresh covers all read and shown changes from both loops.
			if (changedAnyStatus) {
				chatAdapter.notifyDataSetChanged();
			}
		} else { // new chat history without messages pulled yet from the server
			ChatItem prevItem = null;
			for (int index = 0; index < currentThread.getMessages().size(); index++) {
				MessageThreadItem threadMessage = currentThread.getMessages().get(index);
				ChatItem item = convertThreadMessageToItem(threadMessage);
				// add the profile picture
				if (index == 0 && MessageThreadItem.PROFILE_MATCH.equals(threadMessage.getType())) {
					item.msgType = ChatItem.ChatItemEnum.ProfilePic;
				}
				if (prevItem != null) {
					// Example: messages at 10:00 and 10:07 are 7 minutes apart, so a Timing row
					// goes between them; at 10:04 none would.
					long diffInMs = item.date.getTime() - prevItem.date.getTime();
					long elapsedMinutes = TimeUnit.MILLISECONDS.toMinutes(diffInMs);
					if (elapsedMinutes >= 5) {
						// add a timestamp when 5 minutes or more passed between messages
						addTimestamp();
					}
				}
				chatAdapter.add(item);
				prevItem = item;
			}

		}
		// Show the list when there are messages, otherwise the matched-with screen
		if (currentThread.getMessages() != null && !currentThread.getMessages().isEmpty()) {
			chatList.setVisibility(View.VISIBLE);
			chatMatchedWithLayout.setVisibility(View.GONE);
			showingMatchedWith = false;
		} else {
			chatList.setVisibility(View.GONE);
			chatMatchedWithLayout.setVisibility(View.VISIBLE);
			showingMatchedWith = true;
		}
	}

	/**
	 * holds last read message
	 **/
	private Integer lastReadMsg = 0;

	@Subscribe
	public void onMessagesLoadedEvent(MessagesLoadedEvent event) {
		// Any load of the message overview leads to a fresh request for this thread, which comes
		// back through onMessageThreadLoadedEvent.
		serverApi.getMessageThread(messagesItem.getThreadId());
	}
}
