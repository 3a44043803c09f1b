/*
 * A chat screen for a single peer or group id, held in withPid; an id is a group when it starts
 * with "group:". onCreate asks NetOps for the history. The reply reaches handleIncoming, and
 * IncomingHandler rebuilds the list from it through importMsgs or clears a message's pending state
 * through markSent. While the screen is resumed, live messages arrive through brReceiver. Photos
 * and audio are cached, shown at once and queued on iuQueue; when an upload completes, a tagged
 * text carrying the media id is sent. Downloads on idQueue trigger a delayed checkPendingPhotos
 * scan that swaps the cached media into the waiting MessageViews.
 */
package com.quavovia.mesh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.quavovia.chatgods.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for incoming network objects, completed uploads, gallery picks and the
 * audio recorder, so those callbacks all land in this activity's state.
 */
public class ChatActivity extends ActionBarActivity implements IncomingListener, ImageUploadQueue.OnUploadCompleteListener, ImageChooserListener,
	AudioRecorder.AudioRecorderListener {

	private static final String GROUP_PREFIX = "group:";
	public static final String TAG_PHOTO = "/photo ";
	public static final String TAG_AUDIO = "/audio ";
	public static final String TAG_DRAWING = "/drawing ";
	public static final int TAG_PHOTO_LEN = TAG_PHOTO.length();
	public static final int TAG_AUDIO_LEN = TAG_AUDIO.length();
	public static final int TAG_DRAWING_LEN = TAG_DRAWING.length();
	/**
	 * The send button ignores text equal to the last sent text, so the same message cannot be sent
	 * twice in a row.
	 */
	private String prevMsg = "";
	private MeshApplication app;
	LinearLayout msgs;
	LinearLayout progress;
	ObservableScrollView scroll;
	String withPid;
	/**
	 * Stays true until the first touch on the scroll view; while true, every layout pass scrolls
	 * to the bottom.
	 */
	private boolean repeatDownward;

	private boolean isGroup() {
		return withPid.indexOf(GROUP_PREFIX) == 0;
	}

	private void setProgress(boolean b) {
		progress.setVisibility(b ? View.VISIBLE : View.GONE);
	}

	LayoutInflater inflater;
	final ChatActivity activity = this;
	ImageChooserHelper imageChooser = new ImageChooserHelper();
	AudioRecorder audioRecorder = new AudioRecorder(this);
	RecorderImageButton bAudioRecord;

	private Bitmap currentBitmap;

	/**
	 * Only messages whose sender extra equals withPid are shown; broadcasts from other chats are
	 * dropped here.
	 */
	private BroadcastReceiver brReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			String sender = i.getStringExtra(MainActivity.EXTRA_PID);
			String message = i.getStringExtra(MainActivity.EXTRA_MESSAGE);
			String ts = i.getStringExtra(MainActivity.EXTRA_TIME);
			// Group message?
			String nameOfSender = i.getStringExtra(MainActivity.EXTRA_SENDER);

			if (sender != null && sender.equals(withPid)) {
				String photoId = "";
				if (message.indexOf(TAG_PHOTO) == 0 || message.indexOf(TAG_AUDIO) == 0) {
					// "/photo " and "/audio " are both seven characters, so TAG_PHOTO_LEN strips
					// either prefix to leave the media id.
					photoId = message.substring(TAG_PHOTO_LEN);
					ArrayList<String> arr = new ArrayList<String>();
					arr.add(photoId);
					app.idQueue.addDownloads(arr);
				}

				// When a sender-name extra is present, it replaces the pid passed to the
				// MessageView.
				sender = (nameOfSender != null) ? nameOfSender : sender;

				MessageView m = new MessageView(activity, sender, ts, "", message, "");
				if (message.indexOf(TAG_PHOTO) == 0) {
					m.setDownloadingPhoto(true, photoId);
				}
				if (message.indexOf(TAG_AUDIO) == 0) {
					m.setDownloadingAudio(true, photoId);
				}
				msgs.addView(m);
				scrollToBottom();
			}
		}
	};

	/**
	 * Day of month and weekday are captured once, when the activity is constructed, and every
	 * updateTimeText call compares against them.
	 */
	private int dateToday = new Date().getDate();
	private int dayToday = new Date().getDay();
	private boolean hasSentMessage;
	private boolean hasSentPhoto;
	/**
	 * Set in onPause so that the next onResume asks only for messages newer than the last one
	 * shown.
	 */
	private boolean requestRefreshOnResume = false;

	private IncomingHandler incomingHandler = new IncomingHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		// The store is created here if absent, because the hasSent flags are read from it a few
		// steps later.
		if (MeshApplication.store == null) {
			MeshApplication.store = new Store(this);
		}
		BGService.addIncomingListener("msgs", this);
		app = (MeshApplication) getApplicationContext();

		msgs = (LinearLayout) findViewById(R.id.msgs);
		progress = (LinearLayout) findViewById(R.id.msgsProgress);
		setProgress(true);

		// Any non-empty stored value counts as set; send and uploadAndSendPhoto write "1" the
		// first time.
		hasSentMessage = MeshApplication.store.get("hasSentMessage").length() > 0;
		hasSentPhoto = MeshApplication.store.get("hasSentPhoto").length() > 0;

		final EditText text = (EditText) findViewById(R.id.message);
		ImageButton bSend = (ImageButton) findViewById(R.id.bSend);
		bSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String s = text.getText().toString().trim();
				// Whitespace-only input and a repeat of prevMsg do nothing, and the field keeps
				// its text.
				if (s.length() > 0 && !s.equals(prevMsg)) {
					send(s);
					text.setText("");
					prevMsg = s;
					scrollToBottom();
				}
			}
		});

		ImageButton bPhoto = (ImageButton) findViewById(R.id.bPhoto);
		bPhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ImageRequest.takePicture(ChatActivity.this, v);
			}
		});

		ImageButton bGallery = (ImageButton) findViewById(R.id.bGallery);
		bGallery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				imageChooser.chooseImage(ChatActivity.this, ChatActivity.this);
			}
		});

		final Runnable audioRecorderClick = new Runnable() {
			@Override
			public void run() {
				audioRecorder.click();
			}
		};
		bAudioRecord = (RecorderImageButton) findViewById(R.id.bAudioRecord_chat);
		bAudioRecord.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only when a new recording is starting does the button switch to the recording
				// icon with an empty arc; posting runs audioRecorder.click later on the UI queue.
				if (!audioRecorder.isRecording()) {
					bAudioRecord.setImageResource(R.drawable.mic2);
					bAudioRecord.enableArc(true);
					bAudioRecord.setArc(0);
					bAudioRecord.invalidate();
				}
				bAudioRecord.post(audioRecorderClick);
			}
		});

		Intent i = getIntent();
		withPid = i.getStringExtra(MainActivity.EXTRA_PID);
		// A missing pid becomes "", which is not a group and matches no broadcast sender.
		if (withPid == null) {
			withPid = "";
		}
		String senderName = i.getStringExtra(MainActivity.EXTRA_SENDERNAME);

		// Requests the history; the reply comes back through handleIncoming as an object with an
		// "open" key.
		NetOps.messagesWith(withPid);
		ActionBar ab = getSupportActionBar();
		String name = app.getName(withPid);
		if (name.length() == 0 && senderName != null) {
			// Group chat?
			name = senderName;
		}
		ab.setTitle(name);
		ab.setDisplayHomeAsUpEnabled(true);

		// A cached avatar for withPid, scaled to 64x64, becomes the action bar icon and
		// currentBitmap; MessageView reuses currentBitmap for incoming one-to-one messages.
		String path = ImageDownloadQueue.getImageCacheFile(this, withPid);
		File f = new File(path);
		if (f.exists()) {
			Bitmap b = ImageRequest.scaleTo(path, 64, 64, false);
			ab.setIcon(new BitmapDrawable(getResources(), b));
			currentBitmap = b;
		} else {
			if (withPid.indexOf(GROUP_PREFIX) == 0) {
				ab.setIcon(R.drawable.group);
			} else {
				ab.setIcon(R.drawable.dummy);
			}
			currentBitmap = null;
		}

		app.idQueue.addListener(incomingHandler);

		scroll = (ObservableScrollView) findViewById(R.id.msgsScroll);
		repeatDownward = true;
		// The first touch stops auto-scrolling; returning false lets the scroll view still handle
		// the gesture.
		scroll.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				repeatDownward = false;
				return false;
			}
		});
		// Layout passes, for example after a photo loads, keep the view pinned to the bottom until
		// the user has touched it.
		msgs.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (repeatDownward) {
					scrollToBottom();
				}
				scroll.didScrollChange();
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the listener registrations from onCreate and cancels the handler's Timer thread.
		BGService.removeIncomingListener(this);
		app.idQueue.removeListener(incomingHandler);
		incomingHandler.t.cancel();
		audioRecorder.dispose();

		// Check memory after leaving the activity.
		long max = Runtime.getRuntime().totalMemory();
		long free = Runtime.getRuntime().freeMemory();
		// The variable named max holds totalMemory. For example, 5 MB free of 64 MB gives 0.078,
		// which is below 0.1, so Picasso's cache is cleared.
		float memAvailable = (float) free / max;
		if (memAvailable < .1) {
			PicassoTools.clearCache(Picasso.with(this));
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		PicassoTools.clearCache(Picasso.with(this));
	}

	private void startGame() {
		Intent i = new Intent(activity, GameActivity.class);
		i.putExtra(MainActivity.EXTRA_PID, withPid);
		startActivity(i);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_game_chat:
			startGame();
			break;
		default:
			b = super.onOptionsItemSelected(item);
			break;
		}
		return b;
	}

	@Override
	public void onResume() {
		super.onResume();
		app.onAnyResume();
		// The receiver is live only between onResume and onPause, which unregisters it.
		registerReceiver(brReceiver, new IntentFilter(MainActivity.BROADCAST_MSG));
		BGService.setChatActivityVisible(true);
		updateHelper();

		// Passes the timestamp of the last shown view, or "" when the list is empty, so the
		// refresh covers only the gap since the pause.
		if (requestRefreshOnResume) {
			requestRefreshOnResume = false;
			String lastMessageTs = "";
			if (msgs != null && msgs.getChildCount() > 0) {
				MessageView m = (MessageView) msgs.getChildAt(msgs.getChildCount() - 1);
				lastMessageTs = m.ts;
			}
			NetOps.messagesWithRefresh(withPid, lastMessageTs);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		BGService.setChatActivityVisible(false);
		unregisterReceiver(brReceiver);
		// Records the last message time as seen, so this chat is marked read up to that point.
		MeshApplication.store.markChatSeen(withPid, getLastMessageTime());
		audioRecorder.onPause();
		requestRefreshOnResume = true;
	}

	/**
	 * Returns the last child's ts as milliseconds. For example, ts "5000" gives 5000. An empty ts,
	 * or no MessageView at the end, falls back to the current time.
	 */
	private long getLastMessageTime() {
		long ms;
		int n = msgs.getChildCount();
		View v = msgs.getChildAt(n - 1);
		if (v != null && v instanceof MessageView) {
			MessageView mv = (MessageView) v;
			ms = mv.ts.length() > 0 ? Long.valueOf(mv.ts) : System.currentTimeMillis();
		} else {
			ms = System.currentTimeMillis();
		}
		return ms;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.chat, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	protected void send(String s) {
		// The id is the current millisecond count in base 36; for example, 1000 ms gives "rs". The
		// "sent" acknowledgement echoes this id back to markSent.
		String id = Long.toString(System.currentTimeMillis(), 36);
		NetOps.sendTo(withPid, s, id);
		addPendingMessage(id, s);

		// Only the first send persists the flag and refreshes the helper hint.
		if (!hasSentMessage) {
			hasSentMessage = true;
			MeshApplication.store.set("hasSentMessage", "1");
			updateHelper();
		}
	}

	private void addPendingMessage(String id, String s) {
		// The pending view uses the local clock as its ts and the send id, so markSent can find it
		// later.
		MessageView m = new MessageView(this, BGService.pid, String.valueOf(System.currentTimeMillis()), id, s, "");
		m.setPending(true);
		msgs.addView(m);
	}

	private void scrollToBottom() {
		scroll.post(new Runnable() {

			@Override
			public void run() {
				// Posting defers the scroll until pending layout has run; 200 * 1024 = 204800
				// pixels is used as the target offset.
				scroll.scrollTo(0, 200 * 1024);
			}
		});
	}

	@Override
	public void handleIncoming(JSONObject o) {
		// Objects may arrive off the UI thread; they are queued on the handler, which is then run
		// on the UI thread.
		incomingHandler.addIncoming(o);
		runOnUiThread(incomingHandler);
	}

	/**
	 * Interprets "open" history replies and "sent" acknowledgements for this chat, and uses a
	 * Timer to debounce image-download notifications.
	 */
	class IncomingHandler extends IncomingHandlerBase implements ImageDownloadQueue.OnImagesDownloadedListener {

		Timer t = new Timer();
		private ImageCheck checkDelayed;

		@Override
		public void handleOne(JSONObject o) throws JSONException {
			try {
				// Replies for a pid other than withPid are ignored, so a reply for an earlier chat
				// cannot overwrite this list.
				if (o.has("open")) {
					String p = o.getString("pid");
					if (p.equals(withPid)) {
						importMsgs(o.getJSONArray("res"));
						MeshApplication.store.markChatSeen(withPid, getLastMessageTime());
					}

				} else if (o.has("sent")) {
					String p = o.getString("pid");
					if (p.equals(withPid)) {
						String id = o.getString("id");
						String res = o.getString("res");
						// A res of "0" leaves the message showing "Sending...".
						if (!"0".equals(res)) {
							markSent(id);
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onImagesDownloaded() {
			if (BGService.isChatActivityVisible()) {
				if (checkDelayed != null) {
					checkDelayed.cancel();
				}
				checkDelayed = new ImageCheck();
				t.schedule(checkDelayed, 500);
			}
		}

		class ImageCheck extends TimerTask {

			@Override
			public void run() {
				// TimerTask runs on the Timer's thread, so the view scan is handed to the UI
				// thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						checkPendingPhotos();
						checkDelayed = null;
					}
				});
			}
		}
	}

	/**
	 * Clears the list and rebuilds it from the history array. A parse error stops the loop but
	 * keeps the views already added; the spinner is hidden and the downloads are queued in either
	 * case.
	 */
	private void importMsgs(JSONArray arr) {
		msgs.removeAllViews();
		ArrayList<String> dl = new ArrayList<String>();
		try {
			for (int n = 0, len = arr.length(); n < len; n++) {
				JSONObject o = arr.getJSONObject(n);
				String ts = o.getString("ts");
				String from = o.getString("from");
				String m = o.getString("m");
				String name = "";
				if (o.has("name")) {
					name = o.getString("name");
				}
				MessageView mv = new MessageView(this, from, ts, "", m, name);
				if (m.indexOf(TAG_PHOTO) == 0) {
					String photoId = m.substring(TAG_PHOTO_LEN);
					// Media already in the cache is shown immediately; otherwise the view shows
					// "Downloading…" and the id joins the batch passed to idQueue.
					if (!mv.checkCachedPhoto(this, photoId)) {
						mv.setDownloadingPhoto(true, photoId);
						dl.add(photoId);
					}
				}
				if (m.indexOf(TAG_AUDIO) == 0) {
					String audioId = m.substring(TAG_AUDIO_LEN);
					if (!mv.checkCachedAudio(this, audioId)) {
						mv.setDownloadingAudio(true, audioId);
						dl.add(audioId);
					}
				}
				msgs.addView(mv);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		setProgress(false);
		scrollToBottom();
		app.idQueue.addDownloads(dl);
	}

	/**
	 * Scans every view after downloads finish and fills in whatever is now cached; it scrolls only
	 * when the last message gains its media, since that changes the bottom of the list.
	 */
	public void checkPendingPhotos() {
		int len = msgs.getChildCount();
		for (int n = 0; n < len; n++) {
			View ch = msgs.getChildAt(n);
			if (ch instanceof MessageView) {
				MessageView mv = (MessageView) ch;
				if (mv.isDownloadingPhoto && mv.checkCachedPhoto(this, mv.downloadingPhotoId)) {
					// Image now available
					if (n + 1 == len) {
						scrollToBottom();
					}
				}
				if (mv.isDownloadingAudio && mv.checkCachedAudio(this, mv.downloadingAudioId)) {
					// Audio now available
					if (n + 1 == len) {
						scrollToBottom();
					}
				}
				if (mv.isDownloadingProfilePhoto) {
					mv.checkCachedProfilePhoto(this);
				}
			}
		}
	}

	/**
	 * Clears pending on the first view whose id matches. Received and history messages carry id
	 * "", so they never match a non-empty send id.
	 */
	private void markSent(String id) {
		int len = msgs.getChildCount();
		for (int n = 0; n < len; n++) {
			MessageView mv = (MessageView) msgs.getChildAt(n);
			if (mv.id.equals(id)) {
				mv.setPending(false);
				break;
			}
		}
	}

	/**
	 * A vertical container holding an inflated left or right bubble; adding a photo replaces the
	 * bubble with an optional header line and the image.
	 */
	class MessageView extends LinearLayout implements View.OnClickListener {

		public String id;
		public String s;
		public String ts;
		public String pid;
		public boolean isDownloadingPhoto;
		public String downloadingPhotoId;
		public boolean isDownloadingAudio;
		public String downloadingAudioId;
		/**
		 * Indexed by Date.getDay, where 0 is Sunday.
		 */
		String[] days = new String[] { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };
		private ImageView photo;
		private boolean isPending;
		private View fsView;
		private LinearLayout bubble;
		private TextView tvMessage;
		private TextView tvTime;
		private boolean isMine;
		private String groupSenderName;
		public boolean isDownloadingProfilePhoto;
		private String audioFilePath;
		private ImageView profilePhoto;
		private RecorderImageButton playButton;
		PositionListener positionListener;
		private View item;

		public MessageView(Context c, String pid, String ts, String id, String s, String name) {
			super(c);
			setOrientation(LinearLayout.VERTICAL);
			// The inflater field is shared with the activity and fetched on the first MessageView.
			if (inflater == null) {
				inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}

			this.pid = pid;
			this.ts = ts;
			this.id = id;
			this.s = s;
			// Messages from the local pid use the right-hand layout and ids; all others use the
			// left-hand ones.
			isMine = BGService.pid.equals(pid);
			item = inflater.inflate(isMine ? R.layout.messageitem_right : R.layout.messageitem_left, this, false);

			bubble = (LinearLayout) item.findViewById(isMine ? R.id.mir_bubble : R.id.mil_bubble);
			tvMessage = (TextView) item.findViewById(isMine ? R.id.mir_message : R.id.mil_message);
			tvTime = (TextView) item.findViewById(isMine ? R.id.mir_time : R.id.mil_time);
			profilePhoto = (ImageView) item.findViewById(isMine ? R.id.mir_pic : R.id.mil_pic);
			playButton = (RecorderImageButton) item.findViewById(isMine ? R.id.mir_play : R.id.mil_play);

			String text = MeshApplication.filterVisibleMessage(s);
			boolean group = isGroup();
			// In a group, other senders' text is prefixed as "Name: text", using the supplied name
			// or the app's name for the pid; the same name feeds the photo header and the
			// private-chat intent.
			if (group && !isMine) {
				String senderName;
				if (name.length() > 0) {
					senderName = name;
				} else {
					senderName = MeshApplication.instance.getName(pid);
				}
				if (senderName.length() > 0) {
					text = senderName + ": " + text;
					groupSenderName = senderName;
				}
			}

			tvMessage.setText(text);

			updateTimeText();

			// Own avatar comes from app.profileBitmap, a group member's from the cache file (or it
			// queues a download), and a one-to-one partner's from currentBitmap.
			if (isMine) {
				if (app.profileBitmap != null) {
					profilePhoto.setImageBitmap(app.profileBitmap);
				} else {
					profilePhoto.setImageResource(R.drawable.dummy);
				}

			} else if (group) {
				String path = ImageDownloadQueue.getImageCacheFile(activity, pid);
				File f = new File(path);
				if (f.exists()) {
					Picasso.with(c).load(f).centerCrop().resize(64, 64).noFade().into(profilePhoto);
				} else {
					profilePhoto.setImageResource(R.drawable.dummy);
					isDownloadingProfilePhoto = true;
					// checkPendingPhotos later loads this avatar through checkCachedProfilePhoto
					// once the download lands.
					app.idQueue.addDownload(pid);
				}

			} else {
				if (currentBitmap != null) {
					profilePhoto.setImageBitmap(currentBitmap);
				} else {
					profilePhoto.setImageResource(R.drawable.dummy);
				}
			}

			// Tapping another member's group message opens a private chat with them.
			if (group && !isMine) {
				setOnClickListener(this);
			}
			addView(item);
		}

		public void setPending(boolean b) {
			isPending = b;
			updateTimeText();
		}

		public void setDownloadingPhoto(boolean b, String photoId) {
			isDownloadingPhoto = b;
			downloadingPhotoId = photoId;
			if (b) {
				tvTime.setText("Downloading…");
			} else {
				updateTimeText();
			}
		}

		public void setDownloadingAudio(boolean b, String audioId) {
			isDownloadingAudio = b;
			downloadingAudioId = audioId;
			if (b) {
				tvTime.setText("Downloading…");
			} else {
				updateTimeText();
			}
		}

		public void setAudio(Context c, String filePath) {
			this.audioFilePath = filePath;
			// An audio message drops its text view, trims the time's bottom padding and shows the
			// play button in its place.
			bubble.removeView(tvMessage);
			tvTime.setPadding(tvTime.getPaddingLeft(), tvTime.getPaddingTop(), tvTime.getPaddingRight(), 0);
			playButton.setVisibility(View.VISIBLE);
			playButton.setOnClickListener(this);
			bubble.requestLayout();
			requestLayout();
		}

		public void setPhoto(Context c, Bitmap b) {
			// The first call builds the ImageView, giving a null bitmap a fixed 320x240 box with
			// 16-pixel margins; later calls only swap the bitmap.
			if (photo == null) {
				photo = new ImageView(c);
				photo.setImageBitmap(b);

				if (b == null) {
					LayoutParams lp = new LayoutParams(320, 240);
					lp.topMargin = 16;
					lp.bottomMargin = 16;
					photo.setLayoutParams(lp);
				}
				useHeader();
				addView(photo);
				photo.setOnClickListener(this);
				requestLayout();
			} else {
				photo.setImageBitmap(b);
			}
		}

		private void useHeader() {
			if (item.getParent() != null) {
				removeView(item);
			}
			if (groupSenderName != null && groupSenderName.length() > 0) {
				ViewGroup parent = (ViewGroup) tvTime.getParent();
				if (parent != null) {
					parent.removeView(tvTime);
					updateTimeText();
					tvTime.setText(groupSenderName + " @" + tvTime.getText());
					addView(tvTime);
				}
			}
		}

		public ImageView getImage() {
			return photo;
		}

		/**
		 * Looks for the media id's file in the image cache; on a hit it loads the image with
		 * Picasso, centers it at wrap_content size and clears the downloading state.
		 */
		public boolean checkCachedPhoto(Context c, String photoId) {
			String path = ImageDownloadQueue.getImageCacheFile(c, photoId);
			File f = new File(path);
			boolean exists = f.exists();
			if (exists) {
				setPhoto(c, null);
				ImageView iv = getImage();
				Picasso.with(c).load(f).noFade().into(iv);
				LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.CENTER;
				iv.setLayoutParams(lp);

				setDownloadingPhoto(false, "");
			}
			return exists;
		}

		/**
		 * Audio shares the image cache path scheme; the cached file itself becomes the playback
		 * path.
		 */
		public boolean checkCachedAudio(Context c, String audioId) {
			String path = ImageDownloadQueue.getImageCacheFile(c, audioId);
			File f = new File(path);
			boolean exists = f.exists();
			if (exists) {
				// id is filename:
				setAudio(c, path);
				setDownloadingAudio(false, "");
			}
			return exists;
		}

		public boolean checkCachedProfilePhoto(Context c) {
			File f = new File(ImageDownloadQueue.getImageCacheFile(c, pid));
			boolean exists = f.exists();
			if (exists) {
				Picasso.with(c).load(f).centerCrop().resize(64, 64).noFade().into(profilePhoto);
				isDownloadingProfilePhoto = false;
			}
			return exists;
		}

		/**
		 * "Sending..." while pending. Otherwise a same day-of-month message shows h:mm, such as
		 * 9:05; a message from an earlier weekday shows "1 day" when it is exactly one weekday
		 * before today (Tuesday seen on Wednesday), else the weekday name. An empty ts leaves the
		 * text untouched.
		 */
		private void updateTimeText() {
			if (isPending) {
				tvTime.setText("Sending...");
			} else if (ts.length() > 0) {
				long t = Long.valueOf(ts);
				Date d = new Date(t);
				if (d.getDate() != dateToday) {
					int day = d.getDay();
					if (day + 1 == dayToday) {
						tvTime.setText("1 day");
					} else {
						tvTime.setText(days[day]);
					}
				} else {
					int h = d.getHours();
					int m = d.getMinutes();
					tvTime.setText(h + ":" + (m < 10 ? "0" : "") + m);
				}
			}
		}

		@Override
		public void onClick(View v) {
			// Clicks are told apart by view type: play button, then photo, then the message
			// container itself.
			if (v instanceof RecorderImageButton) {
				if (positionListener == null) {
					positionListener = new PositionListener();
				}
				playButton.enableArc(true);
				audioRecorder.playAudio(audioFilePath, positionListener);
				return;
			}

			if (v instanceof ImageView) {
				// The full-screen overlay is inflated and added over the window once, then reused;
				// tapping its image hides it again.
				if (fsView == null) {
					LayoutInflater inflater = getLayoutInflater();
					fsView = inflater.inflate(R.layout.chat_overlay, null);
					ChatActivity.this.getWindow().addContentView(fsView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
				ImageView fsImage = (ImageView) fsView.findViewById(R.id.fsImage);
				fsImage.setImageDrawable(((ImageView) v).getDrawable());
				fsImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						fsView.setVisibility(View.GONE);
					}
				});
				fsView.setVisibility(View.VISIBLE);
				return;
			}

			// Opens a new chat only for a sender who is neither this chat's pid nor the local
			// user.
			if (withPid != null && !withPid.equals(pid) && !BGService.pid.equals(pid)) {
				Intent i = new Intent(activity, ChatActivity.class);
				i.putExtra(MainActivity.EXTRA_PID, pid);
				i.putExtra(MainActivity.EXTRA_SENDERNAME, groupSenderName);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}
		}

		/**
		 * Converts playback progress to arc degrees; for example, 0.25 gives 90 degrees. The
		 * redraw is posted to the UI thread.
		 */
		class PositionListener implements AudioRecorder.AudioPlayerListener {
			private float position;
			Runnable updatePlayButton = new Runnable() {
				@Override
				public void run() {
					playButton.setArc(position * 360.0f);
					playButton.invalidate();
				}
			};

			@Override
			public void onPositionUpdate(float perc) {
				position = perc;
				runOnUiThread(updatePlayButton);
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes 291 and 294 go to the chooser manager, which is rebuilt first if it is null; code
		// 1 uploads the camera file at ImageRequest.mCurrentPhotoPath.
		if (resultCode == RESULT_OK &&
				(requestCode == 291 ||
						requestCode == 294)) {
			if (imageChooser.imageChooserManager == null) {
				imageChooser.reinitializeImageChooser();
			}
			imageChooser.imageChooserManager.submit(requestCode, data);

		} else if (requestCode == 1 && resultCode == RESULT_OK) {
			// Image file available.
			uploadAndSendPhoto(ImageRequest.mCurrentPhotoPath);
		}
	}

	@Override
	public void onError(final String reason) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, reason, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onImageChosen(final ChosenImage image) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The chosen file is deleted after uploadAndSendPhoto has already read it and
				// compressed it into memory.
				if (image != null) {
					String path = image.getFilePathOriginal();
					uploadAndSendPhoto(path);
					File f = new File(path);
					if (f.exists()) {
						f.delete();
					}
				}
			}
		});
	}

	private void uploadAndSendPhoto(String path) {
		// Scaled to fit within 320x240 and compressed as JPEG at quality 45 before upload.
		int w = 320, h = 240;
		Bitmap b = ImageRequest.scaleTo(path, w, h, true);
		if (b == null) {
			Log.i("ChatActivity", "Failed receiving camera bitmap.");

		} else {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			b.compress(Bitmap.CompressFormat.JPEG, 45, baos);

			// Media ids combine the local pid with the base-36 time, so ids from different senders
			// stay distinct.
			String photoId = BGService.pid + "_" + Long.toString(System.currentTimeMillis(), 36);
			MessageView m = new MessageView(this, BGService.pid, Long.toString(System.currentTimeMillis()), photoId, TAG_PHOTO
					+ photoId, "");
			m.setPending(true);
			// The local bitmap is shown right away while the upload is still pending.
			m.setPhoto(this, b);
			msgs.addView(m);
			scrollToBottom();

			// (PidRef should be checked at send time.)
			byte[] ba = baos.toByteArray();
			// Caching the bytes under photoId lets checkCachedPhoto find them without downloading
			// them again.
			app.idQueue.cacheData(photoId, ba);
			app.iuQueue.addUpload(photoId, withPid, TAG_PHOTO, ba, this);
			Log.i("PIC", "size: " + baos.size());

			if (!hasSentPhoto) {
				hasSentPhoto = true;
				MeshApplication.store.set("hasSentPhoto", "1");
				updateHelper();
			}
		}
	}

	@Override
	public void onUploadComplete(ImageUploadQueue.UploadItem u) {
		// Only uploads for the open chat send their tag plus id; reusing u.id as the message id
		// lets the "sent" reply clear the pending view.
		if (u.pidRef.equals(withPid)) {
			// Add prefix tag to the message text
			NetOps.sendTo(withPid, u.typeTag + u.id, u.id);
		}
	}

	/**
	 * Shows the message hint until the first message is sent, then the photo hint until the first
	 * photo is sent, then hides the helper.
	 */
	public void updateHelper() {
		LinearLayout helper = (LinearLayout) findViewById(R.id.chatHelper);
		ImageView i = (ImageView) findViewById(R.id.chatHelperImage);
		TextView t = (TextView) findViewById(R.id.chatHelperText);
		if (!hasSentMessage) {
			t.setText("Send a message for one Astral Point.");
			i.setImageResource(R.drawable.downright);
			helper.setVisibility(View.VISIBLE);

		} else if (!hasSentPhoto) {
			t.setText("Send a photo for ten Astral Points.");
			i.setImageResource(R.drawable.downleft);
			helper.setVisibility(View.VISIBLE);
		} else {
			helper.setVisibility(View.GONE);
		}
	}

	@Override
	public void onRecordingStopped() {
		Log.i("ChatActivity", "onRecordingStopped()! file = " + audioRecorder.getFilePath() );
		File f = new File(audioRecorder.getFilePath());
		Log.i("ChatActivity", "File length: " + f.length());

		bAudioRecord.setImageResource(R.drawable.mic);
		bAudioRecord.enableArc(false);
		byte[] ba = null;
		try {
			ba = IOUtil.readFile(audioRecorder.getFilePath());
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (ba == null) {
			Log.i("recorder", "Could not read recorded audio.");

		} else {
			String audioId = BGService.pid + "_" + Long.toString(System.currentTimeMillis(), 36);
			MessageView m = new MessageView(this, BGService.pid, Long.toString(System.currentTimeMillis()), audioId, TAG_AUDIO
					+ audioId, "");
			m.setPending(true);
			m.setAudio(this, audioRecorder.getFilePath());
			msgs.addView(m);
			scrollToBottom();

			app.idQueue.cacheData(audioId, ba);
			app.iuQueue.addUpload(audioId, withPid, TAG_AUDIO, ba, this);
		}
	}

	/**
	 * Fraction of the recording limit reached, written by onTimeCounter and read when the arc is
	 * drawn.
	 */
	private float timeCountPerc = 0;
	Runnable updateTimeCounter = new Runnable() {
		@Override
		public void run() {
			bAudioRecord.setArc(timeCountPerc * 360.0f);
			bAudioRecord.invalidate();
		}
	};

	@Override
	public void onTimeCounter(float secs) {
		// Fraction of the 14.75 second recording limit
		timeCountPerc = secs / 14.75f;
		// For example, 7.375 seconds gives 0.5 and a 180-degree arc.
		runOnUiThread(updateTimeCounter);
	}
}
