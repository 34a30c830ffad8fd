package com.zennorel.facebookstalker;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zennorel.facebookstalker.db.DatabaseManager;

import java.util.ArrayList;

/**
 * Shows one row's online and offline logs side by side. The row is picked by the "Position" extra,
 * which defaults to 0.
 */
public class User extends Activity {

	RowItem r;
	SharedPreferences Pre;
	SharedPreferences appSharedPrefs;
	SharedPreferences prefs;
	ArrayList<String> offline;
	ArrayList<String> online;
	TableLayout table;
	String on;
	ArrayList<RowItem> listItems;
	int position;
	String off;
	private static final String TAG = "User->Logs";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);
		
		table=(TableLayout)findViewById(R.id.table);
		
		Intent i =getIntent();
		position=i.getIntExtra("Position", 0);
		
		   Log.i(TAG, "Position is "+position);
		   listItems= (ArrayList<RowItem>)DatabaseManager.getInstance(this).getAllRowItems();
						
		   if(listItems==null)
				listItems=new ArrayList<RowItem>();
				
		   // A position with no stored row shows no logs.
		   r = position < listItems.size() ? listItems.get(position) : new RowItem();
		   
		   on = r.getOnline();
		   if(on!=null)
		   {
				   // Logs are stored as comma-separated strings. They are split here only for
				   // logging.
				   String[] x = on.split(",");
				for(int p=0; p < x.length; p++)
						Log.i(TAG, "Online logs : "+x[p]);
					
		   }
			
		   off=r.getOffline();
		   if(off!=null)
			{	
				String[] z = off.split(",");
				 for(int p=0; p < z.length; p++)
					 Log.i(TAG, "Offline logs : "+z[p]);
			}
		
	    // Without online logs the table stays empty.
	    if(on!=null)
	    	fillTable();
	}
	
	void fillTable()
	{
		TextView t1,t2;
		// Pixels per 1 dp, so 150*dip is a width of 150 dp on any screen density.
		int dip = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
		
		String[] x = on.split(",");
		// a user may have online logs but no offline logs yet
		String[] z = off != null ? off.split(",") : new String[0];
		// Entries are paired by index and extra entries are not shown. For example, 3 online and 2
		// offline entries give 2 rows.
		int l = Math.min(x.length, z.length);
		Log.i(TAG, "In filltable l : "+l);
		for(int current = 0 ; current < l; current++){
			TableRow row = new TableRow(this);
			t1=new TextView(this);
			t1.setTextColor(getResources().getColor(R.color.com_facebook_blue));
			t2=new TextView(this);
			t2.setTextColor(getResources().getColor(R.color.com_facebook_blue));
			t1.setText(x[current]);
			t2.setText(z[current]);
			t1.setTypeface(null, Typeface.BOLD);
			t2.setTypeface(null, Typeface.BOLD);
			t1.setTextSize(15);
			t2.setTextSize(15);
			t1.setWidth(150*dip);
			t2.setWidth(150*dip);
			
			t1.setPadding(20*dip, 0, 0, 0);
			row.addView(t1);
			row.addView(t2);
			table.addView(row,new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,TableLayout.LayoutParams.WRAP_CONTENT));
		}
		
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.user, menu);
		return true;
	}

}
