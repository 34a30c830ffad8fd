/*
 * Lets the user pick friends from the GraphUser list held by the application, with a name-prefix
 * search box, and hands the picks back through the application's setSelectedUsers. onCreate wraps
 * each user in a Friend with a picture URL, keeping the same order as FriendList. The adapter
 * shows a separate sorted searchResults list that holds the same Friend objects. Tapping done maps
 * each selected Friend back to its GraphUser by index and finishes.
 */
package com.zennorel.facebookstalker;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.model.GraphUser;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FriendPicker extends Activity {

	List<GraphUser> FriendList=new ArrayList<GraphUser>();
	List<GraphUser> selected=new ArrayList<GraphUser>();
	private FriendListAdapter adapter;
	EditText inputSearch;
	ListView listView;
	ArrayList<Friend> friends;
	ImageView img=null;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_picker);
		CliqueApplication application=(CliqueApplication) getApplication();
		FriendList= application.getSelectedUsers();
		Toast.makeText(this, "Tap on the star to pick friends", Toast.LENGTH_LONG).show();
		friends=new ArrayList<Friend>();
		
		// The Friend at index i stands for FriendList index i, and the done handler depends on
		// that match.
		for(GraphUser user:FriendList){
			String photoURL="";
			try {
				photoURL=new URL("https://graph.facebook.com/"
						+ user.getId() + "/picture?width=57&height=57").toString();
			} catch (MalformedURLException e) {
				// A failed URL leaves photoURL empty, and the friend is still added.
				Log.e("URL Exception", e.toString());
			}
			Friend f=new Friend(user.getName(),false,photoURL);
			friends.add(f);
		}
		
		// This is a shallow copy, so a selection made on a filtered row is visible through
		// friends.
		searchResults = new ArrayList<Friend>(friends);
		Collections.sort(searchResults,new Comp());
		listView = (ListView) findViewById(R.id.friendlist);
		adapter = new FriendListAdapter(this,R.layout.friend, searchResults);
		padapter=adapter;
		listView.setAdapter(adapter);
		
		inputSearch = (EditText) findViewById(R.id.inputSearch);
		img=(ImageView)findViewById(R.id.done);
		
		img.setOnClickListener(new View.OnClickListener() {
		  @Override
		  public void onClick(View view) {
			  // The loop walks friends, not searchResults, so picks hidden by the current filter
			  // still count.
			  int i=0;
			  for(Friend s:friends)
			  {
				  if(s.isSelected())
					  selected.add(FriendList.get(i));
				  i++;
			  }
			  CliqueApplication application=(CliqueApplication) getApplication();
			  application.setSelectedUsers(selected);
			  finish();
			    
		  }
		});


		inputSearch.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence cs, int arg1, int arg2,
					int arg3) {
				String searchString = inputSearch.getText().toString();
				int textLength = searchString.length();
				searchResults.clear();
				for (int i = 0; i < friends.size(); i++) {
					String friendName = friends.get(i).getName();
					// Names shorter than the query are skipped, which also keeps substring in
					// range. An empty query matches everyone. For example, "jo" matches "John" and
					// "JOANNA" but not "J".
					if (textLength <= friendName.length()) {
						if (searchString.equalsIgnoreCase(friendName.substring(
								0, textLength))) {
							searchResults.add(friends.get(i));

						}
					}
				}
				Collections.sort(searchResults,new Comp());
				adapter.notifyDataSetChanged();
			}

			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			public void afterTextChanged(Editable arg0) {

			}
		});
	}
	static FriendListAdapter padapter;
	static ArrayList<String> tasks=new ArrayList<String>();
	ArrayList<Friend> searchResults;
	
	/**
	 * selected is only filled by the done handler, so backing out passes the list as it stands,
	 * which is empty if done was never tapped.
	 */
	@Override
    public void onBackPressed() {
		CliqueApplication application=(CliqueApplication) getApplication();
		application.setSelectedUsers(selected);
    	finish();
    }
	}
