package com.quavovia.mesh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.quavovia.chatgods.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity implements IncomingListener, ImageDownloadQueue.OnImagesDownloadedListener, AddGroupFragment.AddGroupDialogListener {
	public final static String BROADCAST_MSG = "com.quavovia.mesh.BROADCAST_MSG";
	public final static String EXTRA_PID = "com.quavovia.mesh.PID";
	public final static String EXTRA_SENDER = "com.quavovia.mesh.SENDER";
	public final static String EXTRA_SENDERNAME = "com.quavovia.mesh.SENDERNAME";
	public final static String EXTRA_MESSAGE = "com.quavovia.mesh.MESSAGE";
	public final static String EXTRA_TIME = "com.quavovia.mesh.TIME";
	public final static String EXTRA_MSGRECV = "com.quavovia.mesh.MSGRECV";
	static ArrayList<PlayerItem> list = new ArrayList<PlayerItem>();
	static ArrayList<PlayerItem> listNewMessages = new ArrayList<PlayerItem>();
	static ArrayList<PlayerItem> listSearch = new ArrayList<PlayerItem>();
	static PlayerAdapter adapter;
	static PlayerAdapter adapterNewMessages;
	static PlayerAdapter adapterSearch;
	MainActivity main;
	static String topListHash;
	EditText et;
	TextView tv;
	TextView tCoins;
	LinearLayout progress;
	TextView initialText;
	ListView topList;
	MenuItem miNewMessages;
	TextView searchHint;
	LinearLayout searchHintLayout;
	String searchQuery = "";
	
	private boolean isGcmAvailable;							// does the device (the Google Play Services) support GCM?
	private static GcmInit gcmInit;
	private static boolean refreshHadNewMessages;  // did the last query/refresh contain any messages that we have not yet read?
	private BroadcastReceiver brReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String from = intent.getStringExtra(EXTRA_PID);
			final String message = intent.getStringExtra(EXTRA_MESSAGE);
			final String ts = intent.getStringExtra(EXTRA_TIME);
			updateOne(from, message, ts);
		}
	};
	enum InitialState {
		noname, nophoto, noplane, done
	};
	InitialState initialState = InitialState.noname;
	ImageView initialImage;
	LinearLayout initialHelper;
	
	private static final String initialClosed_noname = "_helperClosed_noname";
	private static final String initialClosed_nophoto = "_helperClosed_nophoto";
	private static final String initialClosed_noplane = "_helperClosed_noplane";

	enum TopListState {
		normal, hasNewMessages, showingNewMessages, showingSearch
	};
	TopListState topListState = TopListState.normal;
	ImageView profilePhoto;
	int cameraTries = 0;
	private IncomingHandler incomingHandler = new IncomingHandler();
	private MeshApplication app;
	Timer t = new Timer();
	private ImageCheck checkDelayed;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		View initialView = getLayoutInflater().inflate(R.layout.helper, null);	// make a sibling view
		getWindow().addContentView(initialView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		if (MeshApplication.store==null) {
			MeshApplication.store = new Store(this);
		}
		initialHelper = (LinearLayout)initialView.findViewById(R.id.helperRoot);
		initialImage = (ImageView)initialView.findViewById(R.id.helper_arrow);
		initialText = (TextView)initialView.findViewById(R.id.helper_text);
		ImageButton bInitialClose = (ImageButton)initialView.findViewById(R.id.helperClose);
		bInitialClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				initialClose();
			}
		});
		
		getSupportActionBar().setTitle("Chat Gods");
		getSupportActionBar().setIcon(R.drawable.ic_launcher);
		
		app = (MeshApplication)getApplicationContext();
		// The installation id is needed before the listener registration and network calls that
		// follow.
		if (BGService.pid==null) {	// first start
			BGService.pid = Installation.id(this);
		}
		app.onAnyResume();
		
		// Registered under the key "main"; onDestroy removes it by instance so the service stops
		// calling back into a destroyed activity.
		BGService.addIncomingListener("main", this);	// register activity for service callback (incoming messages, server requests)
		
		String name = MeshApplication.store.getName();
		String coins = MeshApplication.store.get("coins");
		String profileFile = MeshApplication.store.getProfile();

		updateInitial();
		main = this;
		// Profile image
		profilePhoto = (ImageView)findViewById(R.id.profilePhoto);
		profilePhoto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ImageRequest.takePicture(main, v);
				cameraTries++;
				// After three camera attempts with no saved photo, a single space is stored as the
				// profile, so the photo step counts as done while the length>1 check in onCreate
				// still skips loading it as a file.
				if (cameraTries>2 && MeshApplication.store.get("profile").length()==0) {	// app is acting quirky
					MeshApplication.store.set("profile", " ");	// put something there not to mess up other code
					updateInitial();	// reset setup helper
				}
			}
		});
		// The length must be greater than 1 so that the one-space placeholder is never loaded as a
		// file.
		if (profileFile.length()>1) {
			app.profileBitmap = ImageRequest.scaleTo(profileFile, profilePhoto, true);	// also fill the bitmap holder
		}

		et = (EditText)findViewById(R.id.profileNameEdit);	// user set name
		tv = (TextView)findViewById(R.id.profileName);
		if (name.length()==0) {
			et.setVisibility(View.VISIBLE);
			tv.setVisibility(View.GONE);
		}
		else {
			et.setText(name);
			tv.setText(name);
			et.setVisibility(View.GONE);
			tv.setVisibility(View.VISIBLE);
		}
		tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				et.setVisibility(View.VISIBLE);
				tv.setVisibility(View.GONE);
			}
		});
		et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if ((actionId==EditorInfo.IME_ACTION_SEARCH || 
						actionId==EditorInfo.IME_ACTION_DONE ||
						(event!=null && (event.getAction()==KeyEvent.ACTION_DOWN)
						&& event!=null  && (event.getKeyCode()==KeyEvent.KEYCODE_ENTER))) ) {
					// Enter with shift held is left to the EditText instead of completing the
					// name.
					if ((event==null || !(event!=null && event.isShiftPressed()))) {
					  nameEditComplete();
					  InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					  imm.hideSoftInputFromWindow(v.getWindowToken(),0);	// hide keyboard
					  return true;
					}
				}
				return false;
			}
		});
		et.addTextChangedListener(new TextWatcher() {
			private final Timer t = new Timer();
			private AfterDelay afterDelay;
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// This is a debounce: each edit cancels the pending task, so the name is saved
				// only after 10 seconds without typing.
				if (afterDelay!=null) {	// we are still being edited
					afterDelay.cancel();
				}
				afterDelay = new AfterDelay();
				t.schedule(afterDelay, 10000);
			}
			
			class AfterDelay extends TimerTask {
				
				@Override		// user has stopped changing the name
				public void run() {
					// This runs on the Timer thread; reading the text is the only view access
					// here, and the name change is posted to the UI thread.
					String s = et.getText().toString().trim();
					if (s.length()>0  &&  !s.equals(BGService.name)) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								nameEditComplete();
							}
						});
					}
				}
			};
		});
		
		tCoins = (TextView)findViewById(R.id.profileCoins);
		tCoins.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(main, "These are your Astral Points.\nEarn enough points to make the list.", Toast.LENGTH_LONG).show();	
			}
		});
		setCoinsText(coins);
		
		progress = (LinearLayout) findViewById(R.id.mainProgress);	// progress bar
		// The lists are static and outlive the activity, so the spinner shows only when nothing
		// has been loaded yet.
		if (list.size()==0) {
			setProgress(true);
		}

		topList = (ListView)findViewById(R.id.topList);
		// The adapters are static and built once, so they keep the Context of the first activity
		// that created them.
		if (adapter==null) {
			adapter = new PlayerAdapter(this, R.layout.top_list_item, list);
		}
		if (adapterNewMessages==null) {
			adapterNewMessages = new PlayerAdapter(this, R.layout.top_list_item, listNewMessages);
		}
		if (adapterSearch==null) {
			adapterSearch = new PlayerAdapter(this, R.layout.top_list_item, listSearch);
		}
		topList.setAdapter(adapter);
		topList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				topListItemClicked(pos);
			}
		});
		
		searchHintLayout = (LinearLayout) findViewById(R.id.searchHintLayout);
		searchHint = (TextView)findViewById(R.id.searchHint);
		
		isGcmAvailable = checkPlayServices();
		BGService.isGCMAvailable = isGcmAvailable;
		if (isGcmAvailable && gcmInit==null) {
			gcmInit = new GcmInit();
			gcmInit.init(this);
		}
		// Paired with removeListener in onDestroy; without it, download callbacks would refresh
		// views of a finished activity.
		app.idQueue.addListener(this);	// add listener for new images, so we know when to refresh the UI
	} // endof onCreate()
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		app.idQueue.removeListener(this);	// remove the listener so we don't refresh after stopping
		t.cancel();
		BGService.removeIncomingListener(this);	// remove listener for incoming messages
		PicassoTools.clearCache(Picasso.with(this));
	}
	
	/**
	 * The progress view is created in onCreate, so this must not be called before that.
	 */
	private void setProgress(boolean on) {
		progress.setVisibility(on ? View.VISIBLE : View.GONE);
	}
	
	private void startGame() {
		if (MeshApplication.store.get("didOpenPlane").length()==0) {
			MeshApplication.store.set("didOpenPlane", "1");	// first time we show the plane
			updateInitial();
		}
		Intent i = new Intent(main, GameActivity.class);
		startActivity(i);
	}
	
	private void nameEditComplete() {
		String s = et.getText().toString().trim();
		if (s.length()>0)  {
			if (!s.equals(BGService.name)) {	// if the name has changed
				nameChanged(s);	// UI updated
			}
			tv.setText(s);
			tv.setVisibility(View.VISIBLE);
			et.setVisibility(View.GONE);
		}
	}
	
	private void setCoinsText(String coins) {
		// The view is looked up again on every call so that a recreated activity updates its own
		// view and not an old one.
		tCoins = (TextView)findViewById(R.id.profileCoins);	// update this always, as activity could get killed
		tCoins.setText(coins.length()==0 ? "0 ap" : coins + " ap");		
	}
	
	private void initialClose() {
		switch (initialState) {
		case noname: MeshApplication.store.set(initialClosed_noname, "1"); break;
		case nophoto: MeshApplication.store.set(initialClosed_nophoto, "1"); break;
		case noplane: MeshApplication.store.set(initialClosed_noplane, "1"); break;
		}
		updateInitial();
	}
	
	private boolean initialClosed(String which) {
		return MeshApplication.store.get(which).length()>0;
	}
	
	/**
	 * Picks the first unmet setup step in the order name, photo, plane; a step the user has closed
	 * hides the helper completely and does not move on to a later step.
	 */
	private void updateInitial() {
		// establish the next initial state
		if (MeshApplication.store.getName().length()==0)  initialState = InitialState.noname;
		else if (MeshApplication.store.get("profile").length()==0) initialState = InitialState.nophoto;
		else if (MeshApplication.store.get("didOpenPlane").length()==0) initialState = InitialState.noplane;
		else initialState = InitialState.done;	// all requirements met
		
		// Once closed, these will not show again
		switch (initialState) {
		case noname:
			if (initialClosed(initialClosed_noname))
				initialState = InitialState.done;
			break;
		case nophoto:
			if (initialClosed(initialClosed_nophoto))
				initialState = InitialState.done;
			break;
		case noplane:
			if (initialClosed(initialClosed_noplane))
				initialState = InitialState.done;
			break;
		}
		
		switch (initialState) {
		case noname:
			initialText.setText("Set your name");
			initialImage.setImageResource(R.drawable.downleft);
			initialHelper.setGravity(Gravity.BOTTOM | Gravity.CENTER);
			initialHelper.setVisibility(View.VISIBLE);
			break;
		case nophoto:
			initialImage.setImageResource(R.drawable.downleft);
			initialText.setText("Take a selfie");
			initialImage.setImageResource(R.drawable.downleft);
			initialHelper.setGravity(Gravity.BOTTOM | Gravity.CENTER); initialHelper.setVisibility(View.VISIBLE);
			break;
		case noplane:
			initialText.setText("Tap the blue blob");
			initialImage.setImageResource(R.drawable.upright);
			initialHelper.setGravity(Gravity.TOP | Gravity.CENTER); initialHelper.setVisibility(View.VISIBLE);
			break;
		case done:
			initialHelper.setVisibility(View.GONE);
			break;
		}
		
	}
	
	protected void updateOne(String pid, String message, String time) {
		for (PlayerItem i : list) {
			if (i.pid.equals(pid)) {	// this is the player
				i.lastFrom = pid;
				i.lastMessage = message;
				// The time extra must be a decimal long; a null or non-numeric value throws
				// NumberFormatException here on the UI thread.
				i.lastTs = Long.valueOf(time);
				// Each sender is added to the unread list once, whatever the number of messages;
				// the flag and filter state change only on that first add.
				if (!listNewMessages.contains(i)) {
					listNewMessages.add(i);
					refreshHadNewMessages = true;
					updateFilterState(true);
				}
				adapter.notifyDataSetChanged();
				adapterNewMessages.notifyDataSetChanged();
				adapterSearch.notifyDataSetChanged();
				return;
			}
		}
		// the player was not found in our list! reload it!
		NetOps.topList(topListHash);
	}
	
	private void updateNewMessageIcon() {
		if (miNewMessages!=null) {
			switch (topListState) {
			case normal:
				miNewMessages.setIcon(R.drawable.graydot); break;
			case hasNewMessages:
				miNewMessages.setIcon(R.drawable.greendot); break;
			case showingNewMessages:
				miNewMessages.setIcon(R.drawable.greendot_selected); break;
			}
		}
	}
	
	protected void nameChanged(String s) {
		BGService.name = s;
		MeshApplication.store.set("name", s);
		NetOps.nameChange(s);
		updateInitial();
		for (PlayerItem i : list) {
			if (i.pid.equals(BGService.pid)) {
				i.name = s;
				adapter.notifyDataSetChanged();
				break;
			}
		}// TODO: search lists for our name
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_newmessages:
			newMessagesActionPressed();
			return true;
		case R.id.action_game:
			startGame();
			return true;
		case R.id.action_addgroup:
			newGroupActionPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		miNewMessages = menu.findItem(R.id.action_newmessages);
		
		final MenuItem gameItem = menu.findItem(R.id.action_game);
		final MenuItem addGroupItem = menu.findItem(R.id.action_addgroup);
		final MenuItem searchItem = menu.findItem(R.id.action_search);
		final SearchView searchView = (SearchView)MenuItemCompat.getActionView(searchItem);
		searchView.setOnSearchClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				miNewMessages.setVisible(false);
				gameItem.setVisible(false);
				addGroupItem.setVisible(false);
				searchView.requestFocus();
				
			}
		});
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			
			@Override
			public boolean onClose() {
				miNewMessages.setVisible(true);
				gameItem.setVisible(true);
				addGroupItem.setVisible(true);
				return false;
			}
		});
				
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				searchQuery = query;
				NetOps.sendNameSearch(query);
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				int len = newText.length();
				if (len>0) {
					topListState = TopListState.showingSearch;
					if (listSearch.size()==0) {
						setProgress(true);
					}
					searchQuery = newText;
					NetOps.sendNameSearch(newText);
				}
				else {
					topListState = TopListState.normal;
					updateFilterState(refreshHadNewMessages);
					listSearch.clear();
					// Resetting the hash to "-1" makes the next toplist response differ from it,
					// so the main list is rebuilt after a search instead of being treated as
					// unchanged.
					topListHash = "-1";
				}
				updateAdapterFromFilter();
				return false;	
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	
	@Override
	public void onResume() {
		super.onResume();
		app.onAnyResume();
		// Every resume asks for the toplist; the server response is compared with the stored hash
		// to decide between a redraw and a full reload.
		NetOps.topList(topListHash);

		// The receiver is registered only while resumed and unregistered in onPause, so broadcasts
		// that arrive in the background are not applied here.
		registerReceiver(brReceiver, new IntentFilter(BROADCAST_MSG));
		BGService.setMainActivityVisible(true);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		BGService.setMainActivityVisible(false);
		unregisterReceiver(brReceiver);
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		PicassoTools.clearCache(Picasso.with(this));
	}

	@Override
	public void handleIncoming(JSONObject incoming) {
		// Callbacks may come from another thread; items are queued here and handled on the UI
		// thread.
		incomingHandler.addIncoming(incoming);			// IncomingListener
		runOnUiThread(incomingHandler);		// execute in Activity, in the main UI thread, when thread is available
	}
	
	public void scanUnreadMessages() {
		// The unread list is emptied only when none of its senders still has new messages; one
		// unread entry keeps every entry listed.
		for (PlayerItem i : listNewMessages) {	// go through list of last-message senders
			if (i.hasNewMessages()) {			// if some are still marked as unread
				return;		// then return without change
			}
		}
		listNewMessages.clear();
		refreshHadNewMessages = false;
	}
	
	private void coinUpdate(String coins) {
		MeshApplication.store.set("coins", coins);
		setCoinsText(coins);
	}
	
	public void coinUpdate(JSONObject o) {
		try {
			// Reading amount with getInt turns a numeric string or a fraction into an int, and a
			// missing field throws, which leaves the stored coins unchanged.
			String amountString = String.valueOf(o.getInt("amount"));	// be careful of the type you receive here!
			coinUpdate(amountString);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * refreshes the list from server response
	 * @param arr the player entries from the server
	 * @param isSearch whether the entries are a name search result
	 */
	private void refreshTopList(JSONArray arr, boolean isSearch) {
		SharedPreferences.Editor pe = null;
		List<PlayerItem> targetList;
		if (isSearch) {
			targetList = listSearch;
		}
		else {
			// A normal refresh rebuilds the unread set from scratch, so entries added by updateOne
			// since the last refresh are dropped unless the server still reports them as new.
			listNewMessages.clear();
			targetList = list;
			refreshHadNewMessages = false;
		}
		// The target list is cleared in place because the static adapters hold these same list
		// objects; replacing the list would leave the adapters showing stale data.
		targetList.clear();
		for (int n=0; n<arr.length(); n++) {
			try {
				JSONObject o = arr.getJSONObject(n);
				PlayerItem i = new PlayerItem();
				i.pid = o.getString("pid");
				i.name = o.getString("name");
				i.coins = o.has("coins") ? o.getString("coins") : "";
				i.profilePhotoVersion = o.has("ppver") ? o.getString("ppver") : "";
				i.lastFrom = o.has("from") ? o.getString("from") : "";
				i.lastMessage = o.has("m") ? o.getString("m") : "";
				i.lastTs = o.has("ts") ? o.getLong("ts") : 0;
				
				if (BGService.pid.equals(i.pid)) {
					coinUpdate(i.coins);
				}
				app.setName(i.pid, i.name);	// store for later use in MeshApplication

				// go through and add any missing names to the store manager
				if (!MeshApplication.store.get("pid_" + i.pid + "_name").equals(i.name)) {
					if (pe==null) pe = MeshApplication.store.getEditor();
					pe.putString("pid_" + i.pid  + "_name", i.name);
				}
				
				// non-search results
				if (!isSearch) {
					if (i.hasNewMessages()) {
						refreshHadNewMessages = true;
						listNewMessages.add(i);
					}
				}
				targetList.add(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (pe!=null) pe.commit();

		adapter.notifyDataSetChanged();
		adapterNewMessages.notifyDataSetChanged();
		adapterSearch.notifyDataSetChanged();
		updateFilterState(refreshHadNewMessages);
		loadProfiles();
	}

	@Override
	public void addGroupClick(String name) {
		// Clicked the dialog button - send the name to the server
		Toast.makeText(main, "Creating group...",
			Toast.LENGTH_SHORT).show();
		NetOps.createGroup(name);
	}
	
	private void newGroupActionPressed() {
		DialogFragment f = new AddGroupFragment();
		f.show(getSupportFragmentManager(), "addgroup");
	}
	
	private void newMessagesActionPressed() {
		switch (topListState) {
		case normal:
			Toast.makeText(this, "No new messages", Toast.LENGTH_LONG).show();
			return;
		case hasNewMessages:
			topListState = TopListState.showingNewMessages;
			break;
		case showingNewMessages:
			topListState = TopListState.hasNewMessages;
			break;
		// While searching, this button leaves the state unchanged and only reapplies it.
		default:
		}
		// Passing true keeps the toggled state, since updateFilterState would otherwise reset it
		// to normal.
		updateFilterState(true);
	}
	
	/**
	 * Rules for the list state: new messages move normal to hasNewMessages but leave
	 * showingNewMessages and showingSearch alone; no new messages return every state except
	 * showingSearch to normal.
	 */
	private void updateFilterState(boolean newMessages) {
		if (newMessages) {
			if (topListState==TopListState.normal) {
				topListState = TopListState.hasNewMessages;
			}
		}
		else {	// no new messages: back to normal unless searching
			if (topListState!=TopListState.showingSearch) {
				topListState = TopListState.normal;
			}
		}
		
		if (topListState!=TopListState.showingSearch) {
			searchHintLayout.setVisibility(View.GONE);
		}
		updateNewMessageIcon();
		updateAdapterFromFilter();
	}
	
	private void updateAdapterFromFilter() {
		switch (topListState) {
		case normal:
			// The adapter is replaced only when it differs, which avoids resetting the list scroll
			// position.
			if (topList.getAdapter()!=adapter) {
				topList.setAdapter(adapter);
			}
			break;					
		case hasNewMessages:
			if (topList.getAdapter()!=adapter) {
				topList.setAdapter(adapter);
			}
			break;
		case showingNewMessages:
			if (topList.getAdapter()!=adapterNewMessages) {
				topList.setAdapter(adapterNewMessages);
			}
			break;
		case showingSearch:
			if (topList.getAdapter()!=adapterSearch) {
				topList.setAdapter(adapterSearch);
			}
			break;
		}	
	}
	
	/**
	 * Both normal and hasNewMessages show the full list; only the last two states switch lists.
	 */
	private List<PlayerItem> getActiveList() {
		List<PlayerItem> activeList;
		switch (topListState) {
		case normal:
			activeList = list; break;
		case hasNewMessages:
			activeList = list; break;
		case showingNewMessages:
			activeList = listNewMessages; break;
		case showingSearch:
			activeList = listSearch; break;
		default:
			  activeList = list;
		}
		return activeList;
	}

	/**
	 * Loads the profile pictures for players where the registry has a newer ppver
	 */
	private void loadProfiles() {
		// Only the list currently shown is checked, so images for hidden lists load when those
		// lists are displayed.
		List<PlayerItem> activeList = getActiveList();
		ArrayList<String> downloads = new ArrayList<>();
		for (PlayerItem p : activeList) {
			String exfile = ImageDownloadQueue.getImageCacheFile(this, p.pid);
			File f = new File(exfile);
			if (!f.exists()) {	// no file
				downloads.add(p.pid);
			}
			else {
				String currentVersion = MeshApplication.store.get(p.pid + "_ppver");
				if (!currentVersion.equals(p.profilePhotoVersion)) {
					downloads.add(p.pid);
					// The version is stored before the download finishes, so a failed download is
					// not retried for this ppver; a missing cache file still triggers a new
					// download on the next pass.
					MeshApplication.store.set(p.pid + "_ppver", p.profilePhotoVersion);	// immediately set this - even if the image could not be downloaded, the ppver was used!
				}
			}
		}
		if (!downloads.isEmpty()) {
			 app.idQueue.addDownloads(downloads);
		}
	}
	
	private void openChatActivityWithPid(String pid) {
		Intent i = new Intent(main, ChatActivity.class);
		i.putExtra(EXTRA_PID, pid);
		startActivity(i);
	}
	
	private void topListItemClicked(int pos) {
		PlayerItem p = (PlayerItem)topList.getAdapter().getItem(pos);
		// Tapping your own entry shows a toast instead of opening a chat with yourself.
		if (!p.pid.equals(BGService.pid)) {
			openChatActivityWithPid(p.pid);
		}
		else {
			Toast.makeText(this, "Yes! This is you!", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the camera request; other results and cancelled captures are ignored.
		if (requestCode==1  &&  resultCode==RESULT_OK) {
			Bitmap b = ImageRequest.scaleCurrentTo(profilePhoto, true);	// shrink and update view
			MeshApplication.store.set("profile", ImageRequest.mCurrentPhotoPath);
			app.profileBitmap = b;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The bitmap is re-encoded as JPEG at quality 45 before upload; the size is logged
			// next.
			b.compress(Bitmap.CompressFormat.JPEG, 45, baos);
			app.iuQueue.addUpload(BGService.pid, null, "/photo ", baos.toByteArray(), null);	// upload to server
			Log.i("PIC", "size: " + baos.size());
			updateInitial();
		}
	}
	
	/**
	 * Checks whether the device has Google Play Services available.
	 */
	private boolean checkPlayServices() {
	  int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	  if (resultCode != ConnectionResult.SUCCESS) {
		return false;
	  }
	  return true;
	}
	
	///////////////////////////////////////////////////////////////////////
	class ImageCheck extends TimerTask {
		
		@Override
		public void run() {
			main.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (adapter!=null) {
						adapter.notifyDataSetChanged();					
					}
					checkDelayed = null;
				}
			});
		}
	}
	
	/**
	 * Coalesces bursts of download callbacks: each one restarts a 500 ms timer, so the list
	 * redraws once after the last image arrives.
	 */
	@Override
	public void onImagesDownloaded() {
		// Redraws are skipped while the activity is not visible, and onResume fetches the list
		// again anyway.
		if (adapter!=null && BGService.isMainActivityVisible()) {	
			if (checkDelayed!=null) {		// is a timer active?
				checkDelayed.cancel();		// reset if so
			}
			checkDelayed = new ImageCheck();	// create a new timer
			t.schedule(checkDelayed, 500);
		}
	}
	
	//////////////////////////////////////////////////        Response from server!
	class IncomingHandler extends IncomingHandlerBase {
		@Override
		public void handleOne(JSONObject item) throws JSONException {
			String id = item.getString("id");
			if ("toplist".equals(id)) {
				boolean isNameSearch = item.optBoolean("query");	// search result
				String hash = item.optString("hash");
				// A matching hash means the server list is unchanged, so the items are kept and
				// only redrawn; topListHash must be updated only after a full reload, or a changed
				// list would be skipped.
				if (hash.equals(topListHash)) {		// still the same -just refresh
					MainActivity.adapter.notifyDataSetChanged();
					MainActivity.adapterNewMessages.notifyDataSetChanged();
					MainActivity.adapterSearch.notifyDataSetChanged();

					if (!isNameSearch) {	// normal toplist refresh
						scanUnreadMessages();	// no new reads since last refresh?
					}
					else {
					 	searchHint.setText(String.format("Nothing found with '%s'", MainActivity.this.searchQuery));
					}
					updateFilterState(refreshHadNewMessages);
				}
				else {	// reload items and render from scratch
					JSONArray arr = item.getJSONArray("d");
					refreshTopList(arr, isNameSearch);
					searchHintLayout.setVisibility(View.GONE);
					// A search with no hits shows the hint under the current query text, and any
					// other full reload hides it.
					if (isNameSearch && arr.length()==0) {
						searchHint.setText(String.format("Nothing found with '%s'", MainActivity.this.searchQuery));
						searchHintLayout.setVisibility(View.VISIBLE);
					}
					topListHash = hash;	// make current
				}

				// The spinner is stopped for both unchanged and reloaded responses, so it never
				// stays visible after a reply.
				setProgress(false);	// always stop progress bar
			}
			else if ("name".equals(id)) {
				Log.i("nameChangeResult", item.getJSONObject("d").toString());
			}
			else if ("coins".equals(id)) {
				coinUpdate(item);
			}
			else if ("createGroup".equals(id)) {	// a new group we just created
				String pid = item.optString("groupId");
				if (pid.length()>0) {
					openChatActivityWithPid(pid);	// new chat
				}
			}
		}
	};
}
