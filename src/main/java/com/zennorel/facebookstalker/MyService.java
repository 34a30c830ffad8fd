package com.zennorel.facebookstalker;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.zennorel.facebookstalker.db.DatabaseManager;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Polls friends' presence and keeps three lists aligned by index: listItems (rows from
 * DatabaseManager), online ("Online"/"Offline") and LastSeen. The two string lists are stored as
 * Gson JSON in the default SharedPreferences under "Online" and "LastSeen", next to
 * "Prev_OnlineUsers".
 */
public class MyService extends Service {
	ArrayList<String> prev_online_users;
	ArrayList<String> LastSeen;
	ArrayList<String> online = new ArrayList<String>();
	BuddyListAdapter adapter;
	ArrayList<RowItem> listItems = new ArrayList<RowItem>();
	SharedPreferences Prefs;
	SharedPreferences Pre;
	private static final String TAG = MyService.class.getSimpleName();
	private final IBinder mBinder = new MyBinder();
	private ArrayList<String> list = new ArrayList<String>();
	private ArrayList<String> on;
	private ArrayList<String> off;
	SharedPreferences	   appSharedPrefs ;
	/**
	 * Used when the stored preference is missing: offline notices off and notifications on.
	 */
	Integer offlinenotification = 0;
	Integer enablenotification = 1;
	Integer querysucces = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "Service creating");
	}
      
	/**
	 * True only when the package is installed, because the lookup throws NameNotFoundException
	 * otherwise. It decides where a tapped notification leads.
	 */
	public boolean fbapp(){
		
		try {
	          getPackageManager().
	                          getApplicationInfo("com.facebook.katana",0 );
	          return true;
	  } catch( PackageManager.NameNotFoundException e ){
	          return false;
	  }
		
	}
	
        @Override
        public int onStartCommand(Intent intent, int flags, int startId){
        
        	Log.i(TAG, "bind onstrtcommand");
        	
          	// Each start runs one poll. Without a network every row is marked offline, so the list
          	// never keeps showing an old "Online".
          	if(isNetworkAvailable())
        	{
        		doquery();
        		Log.i(TAG, "doing query");
        		
        	}
        	else
        	{	
        		Log.i(TAG, "no network-> NO QUERY");
        		setall_offline();
        	}
        
         return START_STICKY;
          
        }
       
        /**
         * getActiveNetworkInfo gives null when no network is active, and that counts as
         * unavailable.
         */
        private boolean isNetworkAvailable() {
            ConnectivityManager connectivityManager 
                  = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
        
    public void openWebURL( String inURL) {
        Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( inURL ) );
        browse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity( browse );
    }
    
    /**
     * Parses the string digit by digit, for example "-42" gives 4*10+2 = 42, then -42. Characters
     * are not checked: each adds (char - '0'). Values past the int range wrap silently. An empty
     * string throws at charAt(0).
     */
    public static int strToInt( String str ) {
        int i=0;
        int num=0;
        boolean isNeg=false;

        //Check for negative sign; if it's there, set the isNeg flag
        if (str.charAt(0) == '-') {
          isNeg = true;
          i = 1;
        }

        //Process each character of the string;
        while( i < str.length()) {
    	  num *= 10;
          num += str.charAt(i++) - '0'; //Minus the ASCII code of '0' to get the value of the charAt(i++).
        }

        if (isNeg)
          num = -num;
        return num;
      }
        
	@Override
	public IBinder onBind(Intent intent) {
		
		return mBinder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "Service destroying");
	}

	public List<String> getWordList() {
		return list;
	}

	/**
	 * Hands bound clients in this process the running service instance.
	 */
	public class MyBinder extends Binder {
		MyService getService() {
			return MyService.this;
		}
	}   
	/**
	 * Marks every row offline but keeps its last-seen text. It saves an empty Prev_OnlineUsers, so
	 * the next poll treats everyone online as newly online.
	 */
	void setall_offline()
	{
		try
		{
		Log.i(TAG,"SETTING ALL OFFLINE.");	
		Context context = getApplicationContext();

		 try {
		listItems= (ArrayList<RowItem>)DatabaseManager.getInstance(this).getAllRowItems();
		 } catch (SQLException e) {
 			e.printStackTrace();
 		}
		
		if(listItems==null)
			listItems=new ArrayList<RowItem>();
		
		Pre = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Gson gso = new Gson();
        String ls = Pre.getString("LastSeen", ""); //last seen
        String os = Pre.getString("Online","");
        Type ct = new TypeToken<ArrayList<String>>() {
        }.getType();
        try
        {
            LastSeen = gso.fromJson(ls,ct);
            online = gso.fromJson(os,ct);
        }catch (JsonParseException e) {
            throw e;
        }  		
        // Missing lists, or rows added since they were stored, get entries as doquery gives them.
        if(LastSeen==null)
        	LastSeen = new ArrayList<String>();
        if(online==null)
        	online = new ArrayList<String>();
        while(LastSeen.size() < listItems.size())
        	LastSeen.add("");
        while(online.size() < listItems.size())
        	online.add("Offline");
        int j=0;
		for(RowItem r : listItems)
		{
				
				if(!LastSeen.get(j).equals(""))
				{
					r.setLast_seen(LastSeen.get(j));
					r.setOnline_status(R.drawable.offline);
					online.set(j, "Offline");
					DatabaseManager.getInstance(context).updateRowItem(r);
				}	
				else
				{
					r.setLast_seen("");
					r.setOnline_status(R.drawable.offline);
					online.set(j, "Offline");
					DatabaseManager.getInstance(context).updateRowItem(r);
				}
				j++;
		}
		
		ArrayList<String> temp = new ArrayList<String>();
		SharedPreferences.Editor pEditor = Pre.edit();
		
        Gson gsons = new Gson();

        String jsons = gsons.toJson(temp);
        String lss = gsons.toJson(LastSeen);
        String onln = gsons.toJson(online);
        pEditor.putString("Prev_OnlineUsers", jsons);
        pEditor.putString("LastSeen", lss);
        pEditor.putString("Online", onln);
        pEditor.commit(); 
        
        // Tells listeners to reload the list from the database and preferences.
        Intent intent = new Intent();
        intent.setAction("com.zennorel.updatelist");
        sendBroadcast(intent);
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			Log.i(TAG,"setall_offline error(catched)");
		}
	}
	
	/**
	 * Loads the stored state, builds a notification template and sends the FQL request
	 * asynchronously. All comparison, notifying and saving happen in the callback.
	 */
	void doquery()
	   {

		listItems= (ArrayList<RowItem>)DatabaseManager.getInstance(this).getAllRowItems();
		
		if(listItems==null)
			listItems=new ArrayList<RowItem>();
		
		
		Prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
        Gson gsons = new Gson();
        // Holds the ids that were online at the last completed poll. This poll's ids are compared
        // with it to detect who came online or went offline.
        String jsons = Prefs.getString("Prev_OnlineUsers",""); //last online and selected users 
        String json = Prefs.getString("Online",""); //all users current status
        String jso = Prefs.getString("LogsOnline","");
        String js = Prefs.getString("LogsOffline","");
        Type collctionType = new TypeToken<ArrayList<String>>() {
        }.getType();
        try
        {
            prev_online_users = gsons.fromJson(jsons,collctionType);
            online = gsons.fromJson(json,collctionType);
            on = gsons.fromJson(jso,collctionType);
            off = gsons.fromJson(js,collctionType);
        }catch (JsonParseException e) {
            throw e;
        }  
       
        // Gson returns null for an empty string, so a missing key becomes an empty list here.
        if(prev_online_users==null)
        	prev_online_users = new ArrayList<String>();
         
        
        if(online==null)
       	    online = new ArrayList<String>();
        
        if(on==null)
       	    on = new ArrayList<String>();
        
        if(off==null)
       	    off = new ArrayList<String>();
        
   
		Pre = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Gson gso = new Gson();
        String ls = Pre.getString("LastSeen", ""); //last seen
        Type ct = new TypeToken<ArrayList<String>>() {
        }.getType();
        try
        {
            LastSeen = gso.fromJson(ls,ct);
        }catch (JsonParseException e) {
            throw e;
        }  

        if(LastSeen==null)
        	LastSeen = new ArrayList<String>();
      
        SharedPreferences Pres = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Gson gsond = new Gson();
        String jsond = Pres.getString("OfflineNotification", "");
        String jsondx = Pres.getString("EnableNotification", "");
        Type collectionTypes = new TypeToken<Integer>() {
        }.getType();
        try
        {
           offlinenotification = gsond.fromJson(jsond,collectionTypes);
           enablenotification = gsond.fromJson(jsondx,collectionTypes);
        }catch (JsonParseException e) {
            throw e;
        }  
        
        if(offlinenotification==null)
        	offlinenotification=0;

        if(enablenotification==null)
        	enablenotification=1;
		  
		final String app_name = getResources().getString(R.string.app_name);
		 
		// One builder serves every notification in this poll. Text and sound are overwritten
		// before each notify.
		final NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(this)
		        .setSmallIcon(R.drawable.icon)
		        .setContentTitle(app_name);
		mBuilder.setLights(Color.BLUE, 300, 100);
		// Entries alternate wait and vibrate times in milliseconds. Element 0 stays 0, so it
		// vibrates at once for 150, pauses 100 and vibrates 100.
		long[] vibraPattern = new long[4];
		
		// Defines the notification's behavior:
		vibraPattern[1] = 150;
		vibraPattern[2] = 100;
		vibraPattern[3] = 100;
		// Sets the vibration pattern for the notification
		mBuilder.setVibrate(vibraPattern);


		Intent resultIntent = null;


		// A tapped notification opens the browser when the package is absent, and the package's
		// login activity otherwise.
		if(!fbapp())
		{
			 resultIntent = new Intent(Intent.ACTION_VIEW,
					              Uri.parse("http://www.facebook.com"));
			 Log.i(TAG, "No FB app present");
		}
		 
		else{
		     resultIntent = new Intent("android.intent.category.LAUNCHER");
		    resultIntent.setClassName("com.facebook.katana", 
		                "com.facebook.katana.LoginActivity");          
		}       
		   
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

		// Adds the back stack for the Intent
		stackBuilder.addParentStack(Home.class);

		// Adds the Intent to the top of the stack
		stackBuilder.addNextIntent(resultIntent);
		// Gets a PendingIntent containing the entire back stack
		PendingIntent resultPendingIntent =
		        stackBuilder.getPendingIntent(0,  PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(resultPendingIntent);
		
		final NotificationManager mNotificationManager =
		(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
	// Only friends whose presence is active or idle come back. Any listed friend missing from the
	// result counts as offline.
	String fqlQuery = "SELECT uid, name, online_presence FROM user WHERE online_presence IN ('active', 'idle') AND uid IN (SELECT uid2 FROM friend WHERE uid1 = me())";
	Bundle params = new Bundle();
	params.putString("q", fqlQuery);
	Session session = Session.getActiveSession();
	Request request = new Request(session,
		    "/fql",                         
		    params,                         
		    HttpMethod.GET,                 
		    new Request.Callback(){ 
		        //query completed
		        @Override
		        public void onCompleted(Response response) {
		        	
		        	try{
		        	// Set on every completion, including responses with no graph object.
		        	querysucces=1;
		            Log.i(TAG,"query ongoing.....");
		            GraphObject go  = response.getGraphObject();
		            if(go != null){        	// Process the returned response here
		                JSONObject jso = go.getInnerJSONObject();
		                JSONArray arr =  jso.getJSONArray("data");
		                int temp_size = listItems.size();
		                // Marks which row indexes matched this poll. Indexes run from 0 to size-1,
		                // so the last slot stays unused.
		                int []check_off = new int[temp_size+1];
		                for(int i=0;i<temp_size+1;i++)
		                	check_off[i] = 0; 
		                
		                int j=0;
		                ArrayList<String> temp = new ArrayList<String>();
		        		Context context = getApplicationContext();
		        		
		        		Log.i(TAG, "Online size : "+online.size()+" ListItem : "+ listItems.size());
		        		// Pads or trims online and LastSeen to exactly one entry per row, so index
		        		// j below points at the same friend in all three lists. New rows start as
		        		// "Offline" with an empty last seen.
		        		while(online.size() < listItems.size())//IMPORTANT
		        		{
		        			online.add("Offline");
		        		}
		        		while(online.size() > listItems.size())//IMPORTANT
		        		{
		        			online.remove(online.size()-1);
		        		}
		        		
		        		while(LastSeen.size() < listItems.size())//IMPORTANT
		        		{
		        			LastSeen.add("");
		        		}
		        		while(LastSeen.size() > listItems.size())//IMPORTANT
		        		{
		        			LastSeen.remove(LastSeen.size()-1);
		        		}
		        		
		                if(online.size() == listItems.size())//IMPORTANT
		                {
		                	for(RowItem Buddy : listItems)
			        		{
			        			for(int i=0; i < arr.length();i++)
									  {
										  JSONObject json_obj = arr.getJSONObject(i);
										  String uid = json_obj.getString("uid");
										  json_obj.getString("name");
										  if(Buddy.getID().equals(uid))
										  {	
											// Stamped at every poll that sees the friend online,
											// so it holds the latest time seen. The format is day,
											// short month, year, 24-hour time, then an AM/PM
											// marker.
											Calendar c = Calendar.getInstance();
											SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm a");
											String mydate = sdf.format(c.getTime());
											LastSeen.set(j, "Last seen : " + mydate);
											if(online.get(j).equals("Offline"))// newly online: logged
												DatabaseManager.getInstance(context).addLog(Buddy, "online", mydate);
											// Only friends present in listItems are collected.
											// Other ids in the result are ignored.
											temp.add(uid);
											check_off[j]=1;
											online.set(j, "Online");
											break;	
										   }
		
									}//for(int i=0; i < arr.length();i++)
		                	 		
								if(check_off[j]==0)
								{
										if(online.get(j).equals("Online"))// gone offline: logged
											DatabaseManager.getInstance(context).addLog(Buddy, "offline", new SimpleDateFormat("dd MMM yyyy HH:mm a").format(Calendar.getInstance().getTime()));
										online.set(j, "Offline");
								}
					
							j++;
			        		}//for(RowItem r : listItems)
		                }//if(online.size() == listItems.size())
		                
						 Log.i("present (selected AND Online) friends-->", temp.toString());
						
				         Log.i("previous online friends-->",prev_online_users.toString());
						 
				         int present;
				         // Sends an online notice for each id online now that was absent from the
				         // previous poll. Its id comes from strToInt of the uid, so a later notice
				         // for the same friend replaces the earlier one.
				         for(String pres_online : temp)
				         {
				        	 present = 0;
				        	 for(String previous : prev_online_users)
				        	 {
				        		 if(previous.equals(pres_online))
				        		 {
				        			 present = 1;
				        			 break;
				        		 }
				        	 }
				        	 
				        	 if(present == 0)
				        	 {
				        		 //ONLINE NOTIFICATIONS

				        		 if(enablenotification==1)
				        		 {
				        		 RowItem r= null;
						        for(RowItem Buddy : listItems)
						        {
							        if(Buddy.getID().equals(pres_online))
							        {
							        	r=Buddy;
							        	break;
							        }
						        }
						      //NOTIFICATION --> 
						        mBuilder.setContentText(r.getName()+" is online!");
						        
					        // The row's own sound uri is used when set, otherwise the default
					        // notification sound.
					        Uri old = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
					      	
					        if(r!=null)
					        {	
					         String s = r.getUri();
						         if(s!=null)
						 	     {
						        	 Uri nw = Uri.parse(s);
						        	 mBuilder.setSound(nw);
							 	  }
						         else
							        mBuilder.setSound(old);
					        }
					           
					        mNotificationManager.notify(strToInt(r.getID()), mBuilder.build());
					        Log.i("notification id=",(r.getID()));
				        	 }	    	
				         }	
				     }//FOR
		                
				         
				         Log.i("enable notification =",Integer.toString(enablenotification));
				         Log.i("offline notification =",Integer.toString(offlinenotification));
				         
				             //OFFLINE NOTIFICATIONS 
				        		if(enablenotification==1 && offlinenotification==1)
					         	{
					        	 // Offline notices need both preferences set to 1. They go to ids
					        	 // online last poll but missing now, and only if the row still
					        	 // exists.
					        	 for(String prev_online : prev_online_users)
							     {
							        present=0;
							        for(String pres_online : temp)
							        {
							        	if(pres_online.equals(prev_online))
							        	{
							        		present=1;
							        		break;	
							        	}
							        }
							        if(present==0)
							    	{
							        	int notify = 0;
							        	RowItem r= null;
							    		for(RowItem Buddy : listItems)
							    		{
							    		  	if(Buddy.getID().equals(prev_online))
								      		{
							    		  		r=Buddy;
							    		  		notify=1;
								        	   break;
								      		}
							    		}
							    		if(notify == 1)
							    		{	
							    			mBuilder.setContentText(r.getName()+" went offline!");
								        
								  
								        Uri old = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
								      		
								        if(r!=null)
								        {	
									        String s = r.getUri();
									        if(s!=null)
									      	{
									      		Uri nw = Uri.parse(s);
									      		mBuilder.setSound(nw);
									      	}
									        else
									      		mBuilder.setSound(old);
								        }
								        mNotificationManager.notify(strToInt(r.getID()+"off"), mBuilder.build());
								        Log.i("notification id=",Integer.toString(strToInt(r.getID()+"off")));
							    		}//IF(NOTIFY==1)
							    	
							    	}// IF(PRESENT==0)
								}//FOR  
					         }//ENABLE IF

							    // Prefs and Pre are the same default preferences. This one commit
							    // saves the new online set, last-seen texts and statuses for the
							    // next poll.
							    SharedPreferences.Editor pEditor = Prefs.edit();
				        		 
				                Gson gsons = new Gson();
				
				                String jsons = gsons.toJson(temp);
				                String lss = gsons.toJson(LastSeen);
				                String onln = gsons.toJson(online);
				                pEditor.putString("Prev_OnlineUsers", jsons);
				                pEditor.putString("LastSeen", lss);
				                pEditor.putString("Online", onln);
				                pEditor.commit(); 
					         
		                
		          // Only the in-memory copy is reset. The next poll reloads it from preferences.
		          prev_online_users = new ArrayList<String>();
		          Intent intent = new Intent();
		          intent.setAction("com.zennorel.updatelist");
		          sendBroadcast(intent);

		          Log.i(TAG,"query  completed");
		                
		          }//IF go
		        }//try
	        	
	            catch(Throwable t)
				{
	            	// Any failure in the callback is only logged. If it happens before the commit,
	            	// the stored state stays as it was.
	            	t.printStackTrace();
	            	Log.i(TAG,"do query error(catched)");
				}
		      }

		    }                                                         
		);
		Request.executeBatchAsync(request);
		}
 
}
