/*
 * Keeps a list of chosen Facebook friends with their online status and last-seen text, and drives
 * the background tracking that updates them. The friends come from DatabaseManager, and other
 * state lives in default SharedPreferences as Gson-encoded JSON: "Query" is a gate ("1" lets the
 * list redraw, "0" pauses it), "LastSeen" and "Online" are lists that match the friend list index
 * for index, "SetAlarm" is "Y" or "N", "Interval" holds seconds, and there are notification
 * toggles. A repeating alarm fires MyStartServiceReceiver, and myReceiver redraws the rows from
 * the stored lists whenever the "com.zennorel.updatelist" action arrives. Opening a Facebook
 * session fetches the friend list and requests missing permissions, and picking friends hands that
 * list to FriendPicker through CliqueApplication. Marking a friend as a crush sends an HTTP
 * request in CrushTask and posts a notification when the answer is "Yes".
 */
package com.zennorel.facebookstalker;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zennorel.facebookstalker.db.DatabaseManager;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The activity stays alive in the background when minimised, so its receiver, its fields and its
 * notification builder serve both the visible screen and later broadcasts.
 */
public class Home extends FragmentActivity {
	
	/**
	 * Set when the user asks to pick friends before the session is open; onSessionStateChanged
	 * consumes it on the first opened state and clears it, so the picker opens only once.
	 */
	boolean pickFriendsWhenSessionOpened;
	private UiLifecycleHelper lifecycleHelper;
	private static final String TAG = "Home-->Logs";
	/**
	 * Request code for the extra read-permission request; onActivityResult passes results with
	 * this code back to the active session.
	 */
	private static final int REAUTH_ACTIVITY_CODE = 100;
	SharedPreferences prefs;
	SharedPreferences appSharedPrefs;
	/**
	 * Handle used for the SetAlarm and Query writes; it is assigned in onCreate's network branches
	 * and in onResume, and cancelAlarm, startRepeatingAlarm, minimise and back-press write through
	 * it, so they depend on one of those having run first.
	 */
	SharedPreferences Pre;
	/**
	 * In-memory copy of the "SetAlarm" preference: "Y" after startRepeatingAlarm, "N" after
	 * cancelAlarm, and null when nothing has been stored yet.
	 */
	String checkAlarm;
	public String SessionEnsured = "NO";
	/**
	 * These request codes and REAUTH_ACTIVITY_CODE each select one branch in onActivityResult, so
	 * all four must stay distinct.
	 */
	private static final int PICK_FRIENDS_ACTIVITY = 1;
	private static final int UPDATE_INTERVAL_ACTIVITY = 2;
	private static final int NOTIFICATION_SOUND_CODE = 3;
	private Button pickFriendsButton;
	IntentFilter filter;
	/**
	 * Pause gate shared with myReceiver: "1" lets a broadcast redraw the rows and "0" makes it
	 * skip the redraw; it is stored as JSON under "Query".
	 */
	String query;
	Context con;
	/**
	 * Tracked friends in display order; the list-view row position, LastSeen and online all index
	 * into it, so the three must keep the same order and length.
	 */
	ArrayList<RowItem> listItems = null;
	ArrayList<RowItem> rowItems;
	ListView listView;
	NotificationCompat.Builder mBuilder;
	NotificationManager mNotificationManager;
	/**
	 * Last-seen text per tracked friend, index-matched to listItems; an empty string means no
	 * record yet.
	 */
	ArrayList<String> LastSeen = new ArrayList<String>();
	/**
	 * Status per tracked friend, index-matched to listItems; myReceiver treats exactly "Offline"
	 * as offline and any other value as online.
	 */
	ArrayList<String> online = null;
	BuddyListAdapter adapter;
	/**
	 * Index of the most recently long-pressed row; the context-menu handler and the ringtone
	 * result both act on this row.
	 */
	int position = 0;
	/**
	 * Read permissions compared with what the session has been granted; if any is missing, a new
	 * read-permission request is sent.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("friends_online_presence","friends_status");
	/**
	 * Friend list from the latest my-friends request; it stays null until an asynchronous callback
	 * fills it.
	 */
	List<GraphUser> friends = null;
	private InterstitialAd interstitial;
	AdView adView;
	String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	/**
	 * Static reference to the adapter, so it can be reached without this activity instance.
	 */
	static BuddyListAdapter tadapter;
	/**
	 * Current user's Facebook ID, filled asynchronously by makeMeRequest; while it is empty, crush
	 * changes are not sent to the server.
	 */
	public String myID = "";
	/**
	 * Friend ID most recently handed to CrushTask; onPreExecute adds it to tasks and onPostExecute
	 * removes it.
	 */
	public String crushID = "";
	/**
	 * Friend IDs of crush requests in flight, shared by every instance of the activity.
	 */
	static ArrayList<String> tasks = new ArrayList<String>();
	
	/**
	 * Order matters here: the stored lists are decoded first so LastSeen, online and query are
	 * non-null before the list and receiver use them, the adapter is bound before the receiver is
	 * registered, and lifecycleHelper is created before ensureOpenSession runs.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG,"onCreate called");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		Gson gson = new Gson();
		// A missing key reads as "", which Gson decodes to null; the null checks below replace
		// those nulls with empty lists.
		String ls = appSharedPrefs.getString("LastSeen", "");
		String q = appSharedPrefs.getString("Query","");
		String onln = appSharedPrefs.getString("Online","");
		Type ct = new TypeToken<ArrayList<String>>() {}.getType();//for lastseen
		Type t = new TypeToken<String>() {}.getType();//for query
		try{
		// The parse error is rethrown, so a malformed stored value stops onCreate instead of being
		// reset.
		LastSeen = gson.fromJson(ls, ct);
		query = gson.fromJson(q, t);
		online = gson.fromJson(onln, ct);
		}catch(JsonParseException e) {
			throw e;
	   }
		if(LastSeen == null)
			LastSeen = new ArrayList<String>();
		if(online == null)
			online = new ArrayList<String>();
		// "0" is stored when the app is minimised or exited; this only resets the in-memory value,
		// while onResume writes "1" back to preferences.
		if(query==null || query.equals("0"))//To be called when app starts, either new or after orientation change!
			query = "1";//so Broadcast Receiver will become functional again, to resume updating
	    adView = new AdView(this);
        adView.setAdUnitId(AD_UNIT_ID);
        adView.setAdSize(AdSize.BANNER);
        // The banner is added in code to the root RelativeLayout rather than declared in the
        // layout.
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.mainlayout);
        layout.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(AD_UNIT_ID);
		AdRequest adRequest1 = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest1);
		
		//Log the key hash of each signing certificate
        String package_name = getResources().getString(R.string.package_name);
		// Computes the Base64 SHA-1 digest of each signing certificate and logs it; failures are
		// only logged, so startup goes on.
		try {
			PackageInfo info = getPackageManager().getPackageInfo(package_name,PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				String keyHash = new String(Base64.encode(md.digest(), Base64.DEFAULT));
				Log.e("hash key", keyHash);
				}
			} 
		catch (PackageManager.NameNotFoundException e) {Log.e("name not found", e.toString());}
		catch (NoSuchAlgorithmException e) { Log.e("no such an algorithm", e.toString()); }
		catch (Exception e) { Log.e("exception", e.toString()); }
		//Fill a ListItem List and set the Adapter to that list! So that persistence is retained over Database itself!
		listItems = (ArrayList<RowItem>) DatabaseManager.getInstance(Home.this).getAllRowItems();
		if(listItems == null){
	   		listItems = new ArrayList<RowItem>();
		}
	   	listView = (ListView) findViewById(R.id.selection_list);
	   	// The adapter holds this same list object, so adding to listItems and calling
	   	// notifyDataSetChanged shows new rows without rebinding.
	   	adapter = new BuddyListAdapter(Home.this, R.layout.listitems, listItems);
	   	tadapter = adapter;
		listView.setAdapter(adapter);
		// The welcome text is set on both branches, so a recreated activity shows the hint only
		// when the list is empty.
		if(listItems.size() == 0){
			Log.i(TAG, "No friend present in tracking list");
			TextView welcome = (TextView)findViewById(R.id.welcome);
			welcome.setText("No friends are being tracked.\n Add one by clicking on Green button.");
		}
		else {//setting null because if orientation is changed then welcome message would be InVisible
			TextView welcome = (TextView)findViewById(R.id.welcome);
			welcome.setText("");
		}
		registerForContextMenu(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {//a tapped row opens its logs
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// The tapped row index goes to the User screen under the "Position" extra.
				startActivity(new Intent(Home.this, User.class).putExtra("Position", pos));
			}
		});
		try{
			// The receiver is registered for the life of the activity; exit, logout and onDestroy
			// unregister it.
			filter = new IntentFilter("com.zennorel.updatelist");
	        this.registerReceiver(myReceiver, filter);
		}catch(Throwable e)	{
			e.printStackTrace();
			Log.i(TAG,"do query error(catched)");
		}	   	    	 		
		pickFriendsButton = (Button) findViewById(R.id.pickFriendsButton);
		pickFriendsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickPickFriends();
			}
		});
		
		// This callback and the one in ensureOpenSession both lead to onSessionStateChanged, so a
		// state change is handled the same way whichever path opened the session.
		lifecycleHelper = new UiLifecycleHelper(this, new Session.StatusCallback() {
			public void call(Session session, SessionState state, Exception exception) {
				onSessionStateChanged(session, state, exception);
			}
		});
		lifecycleHelper.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//For holding the screen on!!
		ensureOpenSession();
		
		// Both branches start the alarm with restart 0 when SetAlarm is missing or "N"; they
		// differ only in the message shown when it is already "Y".
		if(!isNetworkAvailable()){
			Toast.makeText(this, "No Internet Connection", Toast.LENGTH_SHORT).show();
			Log.i(TAG, "No Internet Connection!");
			Pre = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			Gson gsond = new Gson();
			String jsond = Pre.getString("SetAlarm", "");
			Type collectionTypes = new TypeToken<String>() {}.getType();
			try{
			checkAlarm = gsond.fromJson(jsond, collectionTypes);
			}catch(JsonParseException e) {   throw e;  }
			if(checkAlarm == null || checkAlarm.equals("N"))
				startRepeatingAlarm(0);
			else{
				Toast.makeText(this, "Tracking will be resumed on internet connection", Toast.LENGTH_SHORT).show();
				Log.i(TAG, "Tracking will be resumed on internet connection.");
			}
		}
		else{
			Pre = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			Gson gsond = new Gson();
			String jsond = Pre.getString("SetAlarm", "");
			Type collectionTypes = new TypeToken<String>() {}.getType();
			try{
			checkAlarm = gsond.fromJson(jsond, collectionTypes);
			}catch(JsonParseException e) {   throw e;  }
			if(checkAlarm == null || checkAlarm.equals("N"))
				startRepeatingAlarm(0);
			else{
				Toast.makeText(this, "Tracking is on!", Toast.LENGTH_SHORT).show();
				Log.i(TAG, "Already tracking!(Tracking is on!)");
			}
		}
    }
	/**
	 * Shows the interstitial only once it has finished loading; otherwise the call does nothing.
	 */
	public void displayInterstitial() {
	      if (interstitial.isLoaded()) {	          
	    	  interstitial.show();
	      }
	   }
	/**
	 * Records the long-pressed row and pre-checks the crush item if that row is already marked as
	 * a crush.
	 */
	@Override 
	public void onCreateContextMenu(ContextMenu menu,View v, ContextMenu.ContextMenuInfo menuInfo) {	
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo; 
		position = info.position;
		menu.setHeaderTitle("Friend Settings");
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.long_press, menu);
		MenuItem mi = menu.findItem(R.id.item2);
		RowItem r = listItems.get(position);
		if(r.isCrush()){//has been marked as crush as per database
			mi.setChecked(true);
		}
	}
	@Override 
	public boolean onContextItemSelected(MenuItem item) {
	  	if(item.getItemId() == R.id.item1){//open RingTone Notification Setting
	  		
	  		// Opens the system picker limited to notification tones; the chosen tone comes back
	  		// under NOTIFICATION_SOUND_CODE and is stored on the row at position.
	  		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
		    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
		    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
		    startActivityForResult(intent, NOTIFICATION_SOUND_CODE);
		    displayInterstitial();
		    displayInterstitial();
		    return true;
	  	}
	  	// The menu item's current checked state decides the action: unchecked means mark as crush
	  	// and send ADD, checked means unmark and send DELETE; the RowItem flag changes in memory
	  	// either way.
	  	if (item.getItemId() == R.id.item2) { //respond to menu item 2 being clicked
	  		if (!item.isChecked()) { //they just checked it
	  			RowItem r = listItems.get(position);
	  			r.setCrush(true);
	  			item.setChecked(true);
	  			Log.i("CrushList Item : ", "setCrush = True");
	  			if(!myID.equals("")){//My ID is reachable
	  				crushID = r.getID();
					// The argument is "friendId,ACTION", which CrushTask splits at the comma.
					new CrushTask().execute(r.getID()+","+"ADD");
				}
	  		}
	  		else { //they already had it checked and now unchecked it
	  			RowItem r = listItems.get(position);
  				r.setCrush(false);
	  			item.setChecked(false);
  				Log.i("CrushList Item : ", "setCrush = False");
  				if(!myID.equals("")){//My ID is reachable
  					crushID = r.getID();
  					new CrushTask().execute(r.getID()+","+"DELETE");
				}
	  		}
	  		displayInterstitial();
	  		displayInterstitial();
	        return true; 
		} 
	  	else {
	  		displayInterstitial();
	        return false;
		}
	}
	/**
	 * If a session is already open, the user's own ID is fetched so crush requests can be sent.
	 */
	@Override
	protected void onStart() {
	    super.onStart();
	    Log.i(TAG,"onstart called");
	    Session session = Session.getActiveSession();
	    if(session.isOpened()){
	    	makeMeRequest(session);
	    }
	  }
	/**
	 * The callback applies the result only if the session is still the active one, so a reply for
	 * a replaced session cannot overwrite myID.
	 */
	private void makeMeRequest(Session session) {
		Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
	      @Override
	      public void onCompleted(GraphUser user, Response response) {
	        if (session == Session.getActiveSession()) {
	          if (user != null) {
	            myID = user.getId();
	          }
	        }
	      }
	      });
	    request.executeAsync();
	}
	/**
	 * Opens a new session only when a cached token was loaded or login UI is allowed, and returns
	 * null otherwise; ensureOpenSession always passes true.
	 */
	private static Session openActiveSession(Activity activity, boolean allowLoginUI, 
		      Session.StatusCallback callback, List<String> permissions) {
		    Session.OpenRequest openRequest = new Session.OpenRequest(activity)
		        .setPermissions(permissions)
		        .setCallback(callback);
		    Session session = new Session.Builder(activity).build();
		    if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI) {
		    	Session.setActiveSession(session);
		    	session.openForRead(openRequest);
		    	return session;
		    }
		    return null;
	}
	/**
	 * Returns true only when the active session is already open. Otherwise it starts opening one
	 * and returns false, and the caller must wait for onSessionStateChanged.
	 */
	private boolean ensureOpenSession() {
		boolean ans = true;
		Session session = Session.getActiveSession();
		Log.i(TAG,"ensureOpenSession Called!!");
	    if (session == null || !session.isOpened()) {
	    	Toast.makeText(this,"Signing In!", Toast.LENGTH_SHORT).show();
	    	if(session== null)
				Log.i(TAG,"Session== null in ensureOpenSession()");
			if(session != null && !session.isOpened())
				Log.i(TAG,"Session not opened in ensureOpenSession()");
	        // With allowLoginUI true, openActiveSession always returns the session it just made
	        // active, so this sets the same session again.
	        Session.setActiveSession(openActiveSession(this, true,
	                new Session.StatusCallback() {
	                    @Override
	                    public void call(Session session, SessionState state,
	                            Exception exception) {
	                    	Log.i(TAG,"calling onSessionStateChanged :: ensureOpenSession()");
	                    	onSessionStateChanged(session, state, exception);
	                    }
	                }, PERMISSIONS));
	        ans = false;//Session not opened, needs to be opened
	    } else {
	    	Log.i(TAG,"Session is OK :: ensureOpenSession()");
	    }
	    return ans;
	}
	/**
	 * A null session is ignored; the result comes back through onActivityResult with
	 * reauthActivityCode.
	 */
	public static void requestReadPermissions(Activity activity, Session session, List<String> permissions, int reauthActivityCode) {
	      if (session != null){
	    	 Session.NewPermissionsRequest reauthRequest = new Session.NewPermissionsRequest(activity, permissions).setRequestCode(reauthActivityCode);
	      	 session.requestNewReadPermissions(reauthRequest);
	      }
	}
	/**
	 * Each opened state fetches the friend list again and rechecks permissions; the pending pick
	 * request is handled first.
	 */
	private void onSessionStateChanged(Session session, SessionState state, Exception exception) {
		if (pickFriendsWhenSessionOpened && state.isOpened()) {
	        pickFriendsWhenSessionOpened = false;
	        Log.i(TAG,"pickFriendsWhenSessionOpened && state.isOpened( ::onSessionStateChanged");
	        startPickFriendsActivity();
	    }
	    if (state.isOpened()) {
	    	Log.i(TAG,"session state is opened now checking for permissions :: onSessionStateChanged");
	        // Get the user's data.
	        Log.i(TAG,"Logged in...");
	        // The request is asynchronous, so friends keeps its old value until the callback runs.
	        Request.executeMyFriendsRequestAsync(session, new Request.GraphUserListCallback() 
	        {
	      	  @Override
	      	  public void onCompleted(List<GraphUser> users, Response response) 
	      	  {
	      		  Log.i("friend list onCompleted","onSessionStateChanged");
	      		  friends= users;
	      	  }
	        });
	        //Get the permissions now
	        List<String> permissions = session.getPermissions();
   	    	if(!permissions.containsAll(PERMISSIONS)){//if permissions arent set yet!
  		    	 Log.i(TAG,"Permissions is NOT set! :: onSessionStateChanged");
   	    		 requestReadPermissions(this,session,PERMISSIONS,REAUTH_ACTIVITY_CODE);
   	    		Log.i(TAG,"Permissions will be successfully set! :: onSessionStateChanged");
   	    		Toast.makeText(Home.this, "Please wait setting Permissions", Toast.LENGTH_SHORT).show();
 		    }
   	    	else{
   	    		Log.i(TAG,"Permissions ALREADY set! :: onSessionStateChanged");
   	    	}
	    }
	}
	/**
	 * With an open session and a known friend list, it passes the list to the application object
	 * and starts FriendPicker. If no list is cached, it fires a fetch, but that fetch is
	 * asynchronous, so friends is still null at the check below: the error toast shows, and a
	 * later tap can proceed.
	 */
	private void startPickFriendsActivity() {
	    if (ensureOpenSession()) {
	    	if(friends == null){//No need to do same request more than once!
	    		Session session = Session.getActiveSession();
	    		Request.executeMyFriendsRequestAsync(session, new Request.GraphUserListCallback() 
	    		{	      	  
	    		@Override
	      	  public void onCompleted(List<GraphUser> users, Response response) 
	      	  {
	      		  Log.i("friend list onCompleted","startPickFriendsActivity()");
	      		  friends= users;
	      	  }
	    		});
	    	}
	    	if(friends !=null){
	    		CliqueApplication application = (CliqueApplication) this.getApplication();
	            application.setSelectedUsers(friends);
	    	    Intent intent = new Intent(this, FriendPicker.class);
	    		startActivityForResult(intent, PICK_FRIENDS_ACTIVITY);
	    	}
	    	else{
	    		Toast.makeText(this, "Error in fetching the friend list! Try after sometime", Toast.LENGTH_SHORT).show();
	    	}
	    } else {//session is being opened, pick friends once it is
	        // Consumed by onSessionStateChanged once the session reports opened.
	        pickFriendsWhenSessionOpened = true;
	    }
	}
	/**
	 * Routes each result by request code. The picker adds friends; the interval screen reschedules
	 * the alarm; the ringtone picker saves a tone; every other code goes to the Facebook session.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (requestCode == PICK_FRIENDS_ACTIVITY) {
			displaySelectedFriends(resultCode);
	    	
		} else if(requestCode == UPDATE_INTERVAL_ACTIVITY) {
			// The interval may have changed, so cancelling and starting again rereads "Interval";
			// restart 1 shows "Tracking Restarted!" and suppresses the first-start message.
			cancelAlarm(1);
			startRepeatingAlarm(1); 
		}
		else if (requestCode == NOTIFICATION_SOUND_CODE) {// long press gives option for ringtone setting of selected friend only
	        if (resultCode == Activity.RESULT_OK) 		// we are trying to set the Ringtone
	        {
	        	Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
	        	// A null URI is ignored, which leaves the row's earlier tone in place.
	        	if(uri!=null)
	        	{
	        		RowItem r = listItems.get(position);
	        		r.setUri(uri.toString());
	        		DatabaseManager.getInstance(Home.this).updateRowItem(r);//Update the database
	        	}
	        }
	        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	    }
		else if(requestCode == REAUTH_ACTIVITY_CODE){//if there was some problem with granting permissions!
			Session session = Session.getActiveSession(); 
		      if (session != null) {
		          session.onActivityResult(this, requestCode, resultCode, data);
		      }
		  } 
		else{
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
	}
	/**
	 * Rereads the stored lists so the new entries line up with what myReceiver last wrote. Each
	 * selected friend not already tracked gets a row, an empty last-seen entry and an "Offline"
	 * status appended together, keeping all three lists the same length. The database and
	 * preferences are written after each friend.
	 */
	private void displaySelectedFriends(int resultCode) {
	    CliqueApplication application = (CliqueApplication) this.getApplication();
	    List<GraphUser> selection = application.getSelectedUsers();
	    appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		Gson gson = new Gson();
		String lst = appSharedPrefs.getString("LastSeen", "");
		String onlns = appSharedPrefs.getString("Online","");
		Type ts = new TypeToken<ArrayList<String>>() {}.getType();//for lastseen
		try{
			LastSeen = gson.fromJson(lst, ts);
			online = gson.fromJson(onlns, ts);
		}catch(JsonParseException e) {
			throw e;
	   }
		if(LastSeen == null)
			LastSeen = new ArrayList<String>();
		if(online == null)
			online = new ArrayList<String>();
	    if (selection != null && selection.size() > 0) {	    	
	    	TextView welcome = (TextView)findViewById(R.id.welcome);
			welcome.setText("");
	        // Duplicates are found by comparing ID strings with every tracked row, so picking an
	        // already-tracked friend again adds nothing.
	        for (GraphUser user : selection) {//Only add friends that are not tracked yet
	        	boolean found = false;
	        	for(RowItem item : listItems){
	        		if(item.getID().equals(user.getId())){
	        			found = true;
	        			break;
	        		}
	        	}
	        	if(!found){
	        		// The user ID string is parsed into the row's numeric id; a non-numeric ID
	        		// would throw NumberFormatException here.
	        		long id = Long.parseLong(user.getId());
	        		Log.i(TAG,"Found = 0");
	        		String photoURL = "";
					try {
						// Builds the address of a 56 by 56 profile picture from the user ID; a
						// malformed URL leaves photoURL empty.
						photoURL = new URL("https://graph.facebook.com/" + user.getId() + "/picture?width=56&height=56").toString();
					}catch (MalformedURLException e) {Log.e("URL Exception", e.toString());}
					RowItem buddy = new RowItem(id, photoURL, R.drawable.offline, user.getName(), "", R.drawable.delet, user.getId(),null,null,null,false);
					listItems.add(buddy);
			    	LastSeen.add("");
					online.add("Offline");
					Log.i(TAG,"Online size : "+ online.size() + " ListItem : "+ listItems.size());
					DatabaseManager.getInstance(Home.this).addRowItem(buddy);
					SharedPreferences.Editor listsEditor = appSharedPrefs.edit();
					Gson gsonds = new Gson();
					String jsonLastSeen = gsonds.toJson(LastSeen);
					String jsonOnline = gsonds.toJson(online);
					listsEditor.putString("LastSeen", jsonLastSeen);
					listsEditor.putString("Online", jsonOnline);
					// Committing inside the loop stores the lists after every friend added, not
					// once at the end.
					listsEditor.commit();
					adapter.notifyDataSetChanged();
				}
	        }
	    }
	    else{
	    	// An empty or null selection changes nothing, apart from showing the hint again when
	    	// no friend is tracked.
	    	if(listItems.size() == 0){
				Log.i(TAG, "No friend present in tracking list");
				TextView welcome = (TextView)findViewById(R.id.welcome);
				welcome.setText("No friends are being tracked.\n Add one by clicking on Green button.");
			}
	    }
	 }
	private void onClickPickFriends() {
		displayInterstitial();
	    startPickFriendsActivity();
	}
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.home, menu);
        return true;
    }
	/**
	 * Every branch returns true, including unmatched item IDs.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	    case R.id.refresh:
	    	// Manual refresh: cancels and reschedules the alarm with the current interval.
	    	cancelAlarm(1);
	    	startRepeatingAlarm(1);
	    	displayInterstitial();
	    	break;
	    case R.id.minimize:
	    	adapter.notifyDataSetChanged();
	    	Intent startMains = new Intent(Intent.ACTION_MAIN);//Home minimize App
	    	startMains.addCategory(Intent.CATEGORY_HOME);
	    	startMains.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	startActivity(startMains);
	    	Toast.makeText(this, "Tracking running in background!", Toast.LENGTH_SHORT).show();
	    	// Pausing with "0" makes myReceiver skip redraws while the app is hidden; onResume
	    	// stores "1" again.
	    	query = "0";
			SharedPreferences.Editor prefsEditors = Pre.edit();
			Gson gsons = new Gson();
			String jsons = gsons.toJson(query);
			prefsEditors.putString("Query", jsons);
			prefsEditors.commit();
			displayInterstitial();
	    	break;
	    case R.id.update:
	    	Intent it = new Intent(this, Update.class);
	    	startActivityForResult(it,UPDATE_INTERVAL_ACTIVITY);
	    	displayInterstitial();
	    	break;	    	
	    // The new value comes from the menu item's checked state, not from the decoded stored
	    // value; it is saved as a JSON integer, 1 to enable and 0 to disable.
	    case R.id.enablenotification:
	    	SharedPreferences PresEnable = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			Gson gsondEnable = new Gson();
			String jsondEnable = PresEnable.getString("EnableNotification", "");
			Type collectionTypesEnable = new TypeToken<Integer>() {}.getType();
			try{
			Integer EnableNotification = gsondEnable.fromJson(jsondEnable, collectionTypesEnable);
			}catch(JsonParseException e) {   throw e;  }
	    	Integer EnableNotification;
	    	if (item.isChecked()) { 
	  			item.setChecked(false);
	  			EnableNotification = 0;
	  			Toast.makeText(this, "Both Online and Offline Notification Disabled!", Toast.LENGTH_SHORT).show();
	  		}
	  		else { 
	  			item.setChecked(true);
	  			EnableNotification = 1;
	  			Toast.makeText(this, "Notification Enabled!", Toast.LENGTH_SHORT).show();
	  		}
	    	SharedPreferences.Editor prefsEditorEnable = PresEnable.edit();
	    	Gson gsonEnable = new Gson();
			String jsonEnable = gsonEnable.toJson(EnableNotification);
			prefsEditorEnable.putString("EnableNotification", jsonEnable);
			prefsEditorEnable.commit();
			displayInterstitial();
	  		break;
	    // Works like the enable toggle but controls notifications when a friend goes offline,
	    // stored as 0 or 1 under "OfflineNotification".
	    case R.id.offlinenotification:
	    	SharedPreferences PresOffline = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			Gson gsondOffline = new Gson();
			String jsondOffline = PresOffline.getString("OfflineNotification", "");
			Type collectionTypesOffline = new TypeToken<Integer>() {}.getType();
			try{
			Integer OfflineNotification = gsondOffline.fromJson(jsondOffline, collectionTypesOffline);
			}catch(JsonParseException e) {   throw e;  }
	    	Integer OfflineNotification;
	    	if (item.isChecked()) { 
	  			item.setChecked(false);
	  			OfflineNotification = 0;
	  			Toast.makeText(this, "Offline Notification Disabled!", Toast.LENGTH_SHORT).show();
	  		}
	  		else { 
	  			item.setChecked(true);
	  			OfflineNotification = 1;
	  			Toast.makeText(this, "You will be notified when any friend goes offline", Toast.LENGTH_SHORT).show();
	  		}
	    	SharedPreferences.Editor prefsEditorOffline = PresOffline.edit();
	    	Gson gsonOffline = new Gson();
			String jsonOffline = gsonOffline.toJson(OfflineNotification);
			prefsEditorOffline.putString("OfflineNotification", jsonOffline);
			prefsEditorOffline.commit();
			displayInterstitial();
	  		break;
		case R.id.notification_sound:
			Toast.makeText(this, "Long Press on friend's name to set Personalized Notification Sound for that friend", Toast.LENGTH_LONG).show();
			displayInterstitial();
			break;
		// Exit: cancels the alarm when SetAlarm is "Y", stores Query "0", resets Prev_OnlineUsers
		// to an empty list and the notification flags to their defaults, then unregisters the
		// receiver and finishes.
		case R.id.StopService://case of exit
			Pre = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			Gson gsond = new Gson();
			String jsond = Pre.getString("SetAlarm", "");
			Type collectionTypes = new TypeToken<String>() {}.getType();
			try{
			checkAlarm = gsond.fromJson(jsond, collectionTypes);
			}catch(JsonParseException e) {   throw e;  }
			if(checkAlarm.equals("Y")){
				cancelAlarm(0);				
			}
			query = "0";
			SharedPreferences.Editor prefsEditor = Pre.edit();
			Gson gson = new Gson();
			String json = gson.toJson(query);
			prefsEditor.putString("Query", json);
			try{
				ArrayList<String> temp = new ArrayList<String>();
				Gson gsonDefaults = new Gson();
				String jsonPrevOnline = gsonDefaults.toJson(temp);
				String jsonEnableOn = gsonDefaults.toJson("1");
				String jsonOfflineOff = gsonDefaults.toJson("0");
				prefsEditor.putString("Prev_OnlineUsers", jsonPrevOnline);
				prefsEditor.putString("EnableNotification", jsonEnableOn);
				prefsEditor.putString("OfflineNotification", jsonOfflineOff);
			}catch(Throwable e)	{
				e.printStackTrace();
				Log.i(TAG,"clear Prev_OnlineUsers list(catched)");
			}
			// Unregistering here means onDestroy's second unregister throws
			// IllegalArgumentException, which it catches.
			unregisterReceiver(myReceiver);//Finally terminate the Broadcast Receiver!
			prefsEditor.commit();
			displayInterstitial();
			finish();
			break;
		case R.id.writereview:
			openWebURL("https://play.google.com/store/apps/details?id=com.zennorel.facebookstalker");
			break;
		case R.id.adfree:
			openWebURL("https://play.google.com/store/apps/details?id=com.zennorel.pro");
			break;
		case R.id.openfb:
			//Check if FB app is installed else open FB in browser
			if(!fbapp())// Facebook is not installed
				openWebURL("https://www.facebook.com/");
			else{
				Intent resultIntent = new Intent(Intent.CATEGORY_LAUNCHER);
				resultIntent.setClassName( "com.facebook.katana","com.facebook.katana.LoginActivity");
				startActivity(resultIntent);
			}
			displayInterstitial();
		  	break;
		// Logout: closes the session and clears its token, cancels the alarm, deletes every stored
		// row, empties LastSeen and online, and restores defaults, including a 45-second interval.
		case R.id.logout://logout and close activity
			Session session = Session.getActiveSession();
			if(session!=null)
				session.closeAndClearTokenInformation();
			cancelAlarm(0);
			listItems = null;
			query = "0";
			SharedPreferences.Editor pref = Pre.edit();
			Gson g = new Gson();
			String j = g.toJson(query);
			pref.putString("Query", j);
			pref.commit();
			DatabaseManager.getInstance(Home.this).deleteAll();
			try{
				LastSeen = new ArrayList<String>();
				online = new ArrayList<String>();
				SharedPreferences.Editor pEditor = Pre.edit();
				Gson gs = new Gson();
				String lss = gs.toJson(LastSeen);
				String onln = gs.toJson(online);
				pEditor.putString("LastSeen", lss);
				pEditor.putString("Online", onln);
				
				ArrayList<String> temp = new ArrayList<String>();
				Gson gsonDefaults = new Gson();
				String jsonPrevOnline = gsonDefaults.toJson(temp);
				String jsonEnableOn = gsonDefaults.toJson("1");
				String jsonOfflineOff = gsonDefaults.toJson("0");
				// 45 seconds is the same default that startRepeatingAlarm falls back to.
				String jsonInterval = gsonDefaults.toJson("45");
				pEditor.putString("Prev_OnlineUsers", jsonPrevOnline);
				pEditor.putString("EnableNotification", jsonEnableOn);
				pEditor.putString("OfflineNotification", jsonOfflineOff);
				pEditor.putString("Interval", jsonInterval);
				pEditor.commit();
			}catch(Throwable e)	{
				e.printStackTrace();
				Log.i(TAG,"clear Prev_OnlineUsers list(catched)");
			}
			unregisterReceiver(myReceiver);//Finally terminate the Broadcast Receiver!
			displayInterstitial();
			finish();
			break;
	case R.id.aboutapp:
		Intent i = new Intent(this, About.class);
		startActivity(i);
			break;
	}
		return true;
	}
	/**
	 * Works like the minimise menu item: sends the user to the launcher instead of finishing, so
	 * tracking and the receiver keep running.
	 */
	@Override
	public void onBackPressed(){
		Log.i(TAG,"Backbutton pressed");
		adapter.notifyDataSetChanged();
    	Intent startMains = new Intent(Intent.ACTION_MAIN);//Home minimize App
    	startMains.addCategory(Intent.CATEGORY_HOME);
    	startMains.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	startActivity(startMains);
    	Toast.makeText(this, "Tracking running in background!", Toast.LENGTH_SHORT).show();
    	query = "0";
		SharedPreferences.Editor prefsEditors = Pre.edit();
		Gson gsons = new Gson();
		String jsons = gsons.toJson(query);
		prefsEditors.putString("Query", jsons);
		prefsEditors.commit();
	}
	@Override 
	protected void onPause() {
	  if (adView != null) 
	    adView.pause();
	  super.onPause();
	}
	/**
	 * The receiver may already be gone after exit or logout; the catch absorbs that case.
	 */
	@Override
	public void onDestroy(){
		if (adView != null) {
		    adView.destroy();
		  }
		try{
			unregisterReceiver(myReceiver);
		}catch(IllegalArgumentException e) {//exit and logout have unregistered it already
		}
		super.onDestroy();
	}
	/**
	 * Rebuilds the notification template used by CrushTask and stores Query "1", so broadcasts
	 * redraw the list again while the screen is visible; it also assigns Pre, which later writes
	 * rely on.
	 */
	@Override
	protected void onResume() {
	  super.onResume();
	  if (adView != null) 
			adView.resume();
	  String app_name = getResources().getString(R.string.app_name);
	  mBuilder = new NotificationCompat.Builder(getApplicationContext()).setContentTitle(app_name);
	  con = this;
	  //Setting Lights of Notification
	  mBuilder.setLights(Color.BLUE, 300, 100);
	  // Android reads this as a 0 ms delay, 150 ms vibrate, 100 ms pause, then 100 ms vibrate.
	  long[] vibraPattern = new long[]{0, 150, 100, 100};
	  mBuilder.setVibrate(vibraPattern);
      //Sound...
      Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      mBuilder.setSound(uri);
      Intent resultIntent = new Intent(this, Home.class);
      // The back stack is built so that tapping the notification reopens Home with its parent
      // stack in place.
      TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
      stackBuilder.addParentStack(Home.class);
      stackBuilder.addNextIntent(resultIntent);
      PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
      mBuilder.setContentIntent(resultPendingIntent);
      mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      Log.i(TAG,"onResume called");
      Pre = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
      query = "1";
      SharedPreferences.Editor prefsEditors = Pre.edit();
		Gson gsons = new Gson();
		String jsons = gsons.toJson(query);
		prefsEditors.putString("Query", jsons);
		prefsEditors.commit();
	}
	/**
	 * Hands the address to any app that can view it.
	 */
	public void openWebURL(String inURL) {
		Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( inURL ) );
		startActivity( browse );
	}
	/**
	 * Reads "Interval" in seconds, defaulting to 45 and writing that back, then schedules an
	 * RTC_WAKEUP repeating broadcast starting now. For example, 45 becomes 45000 ms between
	 * firings. It then stores SetAlarm "Y". With restart 0 and a network, it shows the first-start
	 * message.
	 */
	public void startRepeatingAlarm(int restart) {
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent intent = new Intent(Home.this, MyStartServiceReceiver.class);//receiver name of class MyStartServiceReceiver.class
		// Same intent and request code 0 as in cancelAlarm, so cancelAlarm's PendingIntent matches
		// this one.
		PendingIntent pi = PendingIntent.getBroadcast(Home.this, 0, intent, 0);
        SharedPreferences Pres = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		Gson gsond = new Gson();
		String jsond = Pres.getString("Interval", "");
		Type collectionTypes = new TypeToken<Integer>() {}.getType();
		Integer UpdateInterval;
		try{
		UpdateInterval = gsond.fromJson(jsond, collectionTypes);
		}catch(JsonParseException e) {   throw e;  }
        if(UpdateInterval == null){
        	UpdateInterval = 45;
        }
        SharedPreferences.Editor prefsEditor = Pres.edit();
    	Gson gson = new Gson();
		String json = gson.toJson(UpdateInterval);
		prefsEditor.putString("Interval", json);
		prefsEditor.commit();
        Log.i(TAG,"query interval="+UpdateInterval.toString());
		// setRepeating replaces any earlier alarm with an equal PendingIntent, so calling this
		// again reschedules rather than adding a second alarm.
		am.setRepeating(AlarmManager.RTC_WAKEUP,System.currentTimeMillis(),UpdateInterval*1000, pi);//interval is stored in seconds
		if(isNetworkAvailable()){
			if(restart == 0){
				Toast.makeText(this, "Tracking online friends!", Toast.LENGTH_SHORT).show();
				Log.i(TAG, "Tracking online friends!");
			}
		}
		else{
			Toast.makeText(this, "Tracking will be resumed on internet connection", Toast.LENGTH_SHORT).show();
			Log.i(TAG, "Tracking will be resumed on connection.");
		}
		checkAlarm = "Y";
		SharedPreferences.Editor Edits = Pre.edit();
		Gson gsonds = new Gson();
		String jsonds = gsonds.toJson(checkAlarm);
		Edits.putString("SetAlarm", jsonds);
		Edits.commit();
	}
	/**
	 * Builds an equal PendingIntent so AlarmManager.cancel removes the alarm; restart 0 reports a
	 * stop and anything else reports a restart. It then stores SetAlarm "N".
	 */
	public void cancelAlarm(int restart){
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent intent = new Intent(Home.this, MyStartServiceReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(Home.this, 0, intent, 0);
		alarmManager.cancel(sender);
		if(restart==0){
			Toast.makeText(this, "Tracking Stopped!", Toast.LENGTH_SHORT).show();
			Log.i(TAG, "Tracking Stopped!");
		}
		else{
			Toast.makeText(this, "Tracking Restarted!", Toast.LENGTH_SHORT).show();
			Log.i(TAG, "Tracking Restarted!");
		}
		checkAlarm = "N";
		SharedPreferences.Editor Edits = Pre.edit();
		Gson gsonds = new Gson();
		String jsonds = gsonds.toJson(checkAlarm);
		Edits.putString("SetAlarm", jsonds);
		Edits.commit();
	}
	/**
	 * True only when an active network exists and reports itself connected.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	/**
	 * Checks whether the Facebook app is installed by looking up its package; a lookup failure
	 * means it is not.
	 */
	public boolean fbapp() {
		try {
			getPackageManager().getApplicationInfo("com.facebook.katana", 0 );
			return true;
		} catch( PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}
	/**
	 * Each broadcast decodes Query, LastSeen and Online. When Query is "1", it pads or trims both
	 * lists to the size of listItems, then redraws every row and saves the normalised lists back.
	 */
	private BroadcastReceiver myReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {		
			try{
				appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
				Gson gson = new Gson();
				String q = appSharedPrefs.getString("Query", "");
				String ls = appSharedPrefs.getString("LastSeen", "");
				String onln = appSharedPrefs.getString("Online","");
				Type t = new TypeToken<String>() {}.getType();
				Type ts = new TypeToken<ArrayList<String>>() {}.getType();
				// These locals shadow the activity's fields, so a broadcast works only on the
				// decoded copies and on preferences.
				ArrayList<String> LastSeen;
				ArrayList<String> online;
				try{
				// This assigns the activity's query field, so each broadcast also refreshes the
				// in-memory gate.
				query = gson.fromJson(q, t);
				LastSeen =  gson.fromJson(ls, ts);
				online = gson.fromJson(onln, ts);
				}catch(JsonParseException e) {   throw e;  }
				if(query==null)
					query = "1";
				if(LastSeen == null)
					LastSeen = new ArrayList<String>();
				if(online == null)
					online = new ArrayList<String>();
				Log.e("BroadCast Receiver", "Query is : "+ query);	
				if(query.equals("1")){
					if(listItems.size() == 0){
						Log.i(TAG, "No friend present in tracking list");
						TextView welcome = (TextView)findViewById(R.id.welcome);
						welcome.setText("No friends are being tracked.\n Add one by clicking on Green button.");
					}
					else {
						TextView welcome = (TextView)findViewById(R.id.welcome);
						welcome.setText("");
					}
					int j = 0;
					Log.i("LastSeenDisplay","Online size : "+ online.size() + " ListItem : "+ listItems.size());
					//Keep the status lists the same size as the tracked friends list
					if(online.size()<listItems.size()){
						while(online.size()<listItems.size())
							online.add("Offline");
					}
					if(online.size()>listItems.size()){//Case of Elimination (Deleting of tracking friends!)
						while(online.size()>listItems.size()){
							online.remove(online.size()-1);
						}
					}
					if(LastSeen.size()<listItems.size()){
						while(LastSeen.size()<listItems.size())
							LastSeen.add("");
					}
					if(LastSeen.size()>listItems.size()){//Case of Elimination (Deleting of tracking friends!)
						while(LastSeen.size()>listItems.size()){
							LastSeen.remove(LastSeen.size()-1);
						}
					}
					// After normalisation the sizes always match, so the loop pairs each row with
					// the entry at the same index j.
					if(online.size() == listItems.size())
					{
						for (RowItem buddy : listItems) {
							if(online.get(j).equals("Offline"))
							{//Currently Offline buddy,
								// An offline friend with a stored time shows that time; one
								// without a record shows " Tracking ...". Both get the offline
								// icon.
								if(!LastSeen.get(j).equals(""))
								{
									buddy.setLast_seen(LastSeen.get(j));
									buddy.setOnline_status(R.drawable.offline);
									DatabaseManager.getInstance(context).updateRowItem(buddy);
									adapter.notifyDataSetChanged();
								}
								else {//No last seen record yet, shown as tracking
									buddy.setLast_seen(" Tracking ...");
									buddy.setOnline_status(R.drawable.offline);
									DatabaseManager.getInstance(context).updateRowItem(buddy);
									adapter.notifyDataSetChanged();
								}
							}
							else{//Online now!
								// Any status other than "Offline" counts as online.
								buddy.setOnline_status(R.drawable.online);
								buddy.setLast_seen("  Online ");
								DatabaseManager.getInstance(context).updateRowItem(buddy);
								adapter.notifyDataSetChanged();
							}
							j++;
						}
					}
					SharedPreferences.Editor listsEditor = appSharedPrefs.edit();
					Gson gsonds = new Gson();
					String jsonLastSeen = gsonds.toJson(LastSeen);
					String jsonOnline = gsonds.toJson(online);
					listsEditor.putString("LastSeen", jsonLastSeen);
					listsEditor.putString("Online", jsonOnline);
					listsEditor.commit();
				}
			} catch(Throwable e) {
				e.printStackTrace();
				Log.i(TAG,"broadcast receiver(catched)");
			}
		}	
	};
	
	/**
	 * Reloads the tracked friends from the database on a background thread, replacing the
	 * listItems reference.
	 */
	private class DataFetchTask extends AsyncTask<Context, Void, Void> {
		@Override
		protected Void doInBackground(Context... param) {
			Log.i("Home-->DataFetchTask", "Called!!");
			listItems = (ArrayList<RowItem>) DatabaseManager.getInstance(param[0]).getAllRowItems();
			Log.i("Home-->DataFetchTask", "Completed!");			
			return null;
		}
	}
	
	/**
	 * Repeats the tail of onCreate, starting the alarm when SetAlarm is missing or "N", but reads
	 * preferences through the context passed in.
	 */
	private class NetworkTask extends AsyncTask<Context, Void, Void> {
		@Override
		protected Void doInBackground(Context... param) {
			Log.i("Home-->NetworkTask", "Called!!");
			if(!isNetworkAvailable()){
				Toast.makeText(Home.this, "No Internet Connection", Toast.LENGTH_SHORT).show();
				Log.i(TAG, "No Internet Connection!");
				Pre = PreferenceManager.getDefaultSharedPreferences(param[0]);
				Gson gsond = new Gson();
				String jsond = Pre.getString("SetAlarm", "");
				Type collectionTypes = new TypeToken<String>() {}.getType();
				try{
				checkAlarm = gsond.fromJson(jsond, collectionTypes);
				}catch(JsonParseException e) {   throw e;  }
				if(checkAlarm == null || checkAlarm.equals("N"))
					startRepeatingAlarm(0);
				else{
					Toast.makeText(Home.this, "Tracking will be resumed on internet connection", Toast.LENGTH_SHORT).show();
					Log.i(TAG, "Tracking will be resumed on internet connection.");
				}
			}
			else{
				Pre = PreferenceManager.getDefaultSharedPreferences(param[0]);
				Gson gsond = new Gson();
				String jsond = Pre.getString("SetAlarm", "");
				Type collectionTypes = new TypeToken<String>() {}.getType();
				try{
				checkAlarm = gsond.fromJson(jsond, collectionTypes);
				}catch(JsonParseException e) {   throw e;  }
				if(checkAlarm == null || checkAlarm.equals("N"))
					startRepeatingAlarm(0);
				else{
					Toast.makeText(Home.this, "Tracking is on!", Toast.LENGTH_SHORT).show();
					Log.i(TAG, "Already tracking!(Tracking is on!)");
				}
			}
			Log.i("Home-->NetworkTask", "Completed!!");
			return null;
		}
	}
	
	/**
	 * Computes and logs the same signing-key hashes as onCreate, on a background thread.
	 */
	private class CodeGenerationTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... param) {
				String package_name = getResources().getString(R.string.package_name);
				try {
					PackageInfo info = getPackageManager().getPackageInfo(package_name,PackageManager.GET_SIGNATURES);
					for (Signature signature : info.signatures) {
						MessageDigest md = MessageDigest.getInstance("SHA");
						md.update(signature.toByteArray());
						String keyHash = new String(Base64.encode(md.digest(), Base64.DEFAULT));
						Log.e("hash key", keyHash);
					}
				}
				catch(PackageManager.NameNotFoundException e) {Log.e("name not found", e.toString());}
				catch(NoSuchAlgorithmException e) { Log.e("no such an algorithm", e.toString()); }
				catch(Exception e) { Log.e("exception", e.toString()); }			
			return null;
		}
	}
	
	/**
	 * Sends a crush ADD or DELETE for one friend and, when the server answers exactly "Yes", shows
	 * a toast and posts a notification naming that friend.
	 */
	private class CrushTask extends AsyncTask<String, Void, String> {
		String t = "";
		@Override
		protected void onPreExecute() {
			Log.i("CrushTask", "Loading tasks of ... " + crushID);
			tasks.add(crushID);
		}
		@Override
		protected String doInBackground(String... params) { 
			String s = null;
			// Splits "friendId,ACTION" at the comma; t ends up holding the friend ID, which
			// onPostExecute uses to find the row.
			try {t= params[0]; String[] param = t.split(","); String friend = param[0], action = param[1]; s="";t = param[0];
				try{
					URL url;
					// ADD sends add=1 and every other action sends add=0, along with the current
					// user ID and the friend ID.
					if(action.equals("ADD"))
						url=new URL("https://crushlist.example/?user="+myID+"&friend="+friend+"&add=1");
					else
						url=new URL("https://crushlist.example/?user="+myID+"&friend="+friend+"&add=0");
					s = getCrushesFromURL(url.toString());
				}catch(MalformedURLException e) {Log.e("URL Exception", e.toString());}
				Log.i(TAG,"Got the response!! ");
			} catch(Exception e) { e.printStackTrace(); s = null;}
			return s;
		}
		@Override
	    protected void onPostExecute(String crushes) {
			Log.i("Home--> CrushTask", "Post Execute Called!!\nResponse : "+crushes+" myID : "+myID);
			tasks.remove(crushID);
			if (crushes != null) {
				if (crushes.equals("Yes")){
						Log.i("Home--> CrushTask", "Crush id : "+t);
							String name = "";
							int notificationId = 0;
							// Finds the tracked row with this friend ID; if no row matches, name
							// stays empty and nothing is posted.
							for(RowItem r : listItems){
								Log.i("Home--> CrushTask", "Comapring : "+r.getID()+" Named "+r.getName() +" with ID : " + t);
								if(r.getID().equals(t)) {
									name = r.getName();
									// The notification ID is the row's numeric user ID cast to
									// int, so a second notice for the same friend replaces the
									// first.
									notificationId = (int)r.getUserID();
								}
							}
							Log.i("Home--> CrushTask", "Got the crush as "+name+" with ID : "+t);
							if(!name.equals("")){
								// The first name is the text before the first space, so "Ann Lee"
								// gives "Ann".
								String firstName = name.split(" ")[0];
								mBuilder.setSmallIcon(R.drawable.icon);
								mBuilder.setAutoCancel(true);
								// Reuses the builder set up in onResume, which supplies the light,
								// vibration, sound and tap action.
								mBuilder.setContentText("You are already in " + firstName+"'s Crush List!");
								Toast.makeText(Home.this, "Congratulations!, You are already in " + firstName+"'s Crush List!", Toast.LENGTH_LONG).show();
								mNotificationManager.notify(notificationId, mBuilder.build());
							}
				}
			}
		}
	}
	/**
	 * Sends a GET request and joins the response lines without separators, so a body of "Yes"
	 * followed by a newline returns "Yes"; an IOException returns null.
	 */
	public String getCrushesFromURL(String src) {
	    try {
	    	URL url = new URL(src);		
	        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	        connection.setDoInput(true);
	        connection.connect();
	        InputStream input = connection.getInputStream();
	        StringBuilder total = new StringBuilder();
			String line = "";
			BufferedReader rd = new BufferedReader(new InputStreamReader(input));
			while((line = rd.readLine()) != null)
				total.append(line);
			rd.close();
			connection.disconnect();
			return total.toString();
	    } catch (IOException e) {e.printStackTrace();}
			return null;
	}
}
