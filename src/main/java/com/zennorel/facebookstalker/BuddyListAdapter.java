/*
 * Renders each saved buddy as a list row with a photo, name, last-seen text, online icon and
 * delete button, and reuses row views through a holder stored in the view's tag. Each getView call
 * reads two JSON string lists, "LastSeen" and "Online", from the default shared preferences into
 * fields. Confirming a delete removes the entry at the row's position from the backing list, from
 * the database and from both preference lists, then writes the lists back, so the code relies on
 * those lists staying index-aligned with the adapter data. A row without a bitmap shows a
 * placeholder and may request an image load.
 */
package com.zennorel.facebookstalker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennorel.facebookstalker.db.DatabaseManager;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class BuddyListAdapter extends ArrayAdapter<RowItem> {
	Context context;
	ArrayList<RowItem> data = null;
	SharedPreferences appSharedPrefs;
	/**
	 * LastSeen and online are replaced on every getView call with the stored lists, so they hold
	 * the preferences as of the most recent row render.
	 */
	ArrayList<String> LastSeen = new ArrayList<String>();
	ArrayList<String> online = new ArrayList<String>();

	public BuddyListAdapter(Context context, int resourceId,
			ArrayList<RowItem> items) {
		super(context, resourceId, items);
		this.context = context;
		this.data = items;
	}

	/* private view holder class */
	private class ViewHolder {

		ImageView Photo;
		ImageView Online;
		ImageView Remove;
		TextView Name;
		TextView Last_Seen;

	}

	
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		final RowItem rowItem = getItem(position);
		final int pos=position;
		  appSharedPrefs = PreferenceManager
	              .getDefaultSharedPreferences(context);
		  Gson gson = new Gson();
		  String ls=appSharedPrefs.getString("LastSeen", "");
		  String onln=appSharedPrefs.getString("Online", "");
		  Type ct = new TypeToken<ArrayList<String>>(){}.getType();
		  
		  
		  try
		  {
		  LastSeen=gson.fromJson(ls, ct);
		  online=gson.fromJson(onln, ct);
		  }
		  catch (JsonParseException e) 
		  {
		    throw e;
		  }
		  
		  // Gson returns null for an absent (empty-string) preference, so both lists fall back to
		  // empty lists before the delete handler can call remove on them.
		  if(LastSeen==null)
			  LastSeen=new ArrayList<String>();
		  
		  if(online==null)
			  online=new ArrayList<String>();
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated once and its child views are cached in a ViewHolder tag; a
		// recycled convertView reuses that holder and skips the findViewById lookups.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.listitems, null);
			holder = new ViewHolder();
			
			holder.Photo = (ImageView) convertView
					.findViewById(R.id.photo);
			holder.Online = (ImageView) convertView
					.findViewById(R.id.online_status);
			holder.Remove = (ImageView) convertView
					.findViewById(R.id.delete);
			holder.Name = (TextView) convertView.findViewById(R.id.name);
			holder.Last_Seen = (TextView) convertView
					.findViewById(R.id.last_seen);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		
		// The listener is set again on every call because a recycled row would otherwise keep the
		// listener bound to the position and item it showed before.
		holder.Remove.setOnClickListener(new View.OnClickListener() { 
	        @Override
	        public void onClick(View v) {
	        	
	            new AlertDialog.Builder(context) 
	            .setTitle("Delete buddy") 
	            .setMessage("Are you sure you want to delete this buddy?")
	            .setPositiveButton("Yes", new DialogInterface.OnClickListener() { 
	              public void onClick(DialogInterface dialog, int which) { 
	            	 
	            	  // pos and rowItem are captured when the row is bound. Deleting row 2 removes
	            	  // index 2 from data, online and LastSeen alike, and later entries in all
	            	  // three shift down by one.
	            	  data.remove(pos);
			          notifyDataSetChanged();
	            	  DatabaseManager.getInstance(context).deleteRowItem(rowItem);
	            	  
	            	  online.remove(pos);
			          LastSeen.remove(pos);
			          SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
					   Gson gson = new Gson();
					   String json = gson.toJson(LastSeen);
					   String jsons = gson.toJson(online);
				       prefsEditor.putString("LastSeen", json);
				       prefsEditor.putString("Online", jsons);
				       // commit writes synchronously on the calling thread, so the shortened lists
				       // are stored by the time the click handler returns.
				       prefsEditor.commit();
	              } 
	           })
	           .setNegativeButton("No", new DialogInterface.OnClickListener() { 
	             public void onClick(DialogInterface dialog, int which) { 
	             } 
	           })
	           .show();
	        }
		});
		if(rowItem.getPhoto()!=null)
		holder.Photo.setImageBitmap(rowItem.getPhoto());
		else{
			// The placeholder stays until the item has a bitmap. A load is only requested when
			// Home.tasks does not already hold this photo URL and holds fewer than 10 entries;
			// otherwise the row waits for a later render.
			holder.Photo.setImageResource(R.drawable.generic_profile_man);
			if(!Home.tasks.contains(rowItem.getPhotoURL()) && Home.tasks.size()<10)
			rowItem.loadImage(Home.tadapter);
		}
		holder.Name.setText(rowItem.getName());
		holder.Last_Seen.setText(rowItem.getLast_Seen());

		// Both icons come from resource ids held by the row item rather than from fixed drawables.
		holder.Online.setImageResource(rowItem.getOnline_status());
		holder.Remove.setImageResource(rowItem.getDelete());
		return convertView;
	}
}
