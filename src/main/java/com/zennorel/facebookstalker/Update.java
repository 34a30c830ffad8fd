package com.zennorel.facebookstalker;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * Lets the user choose the polling interval, stored as a Gson JSON Integer under "Interval".
 */
public class Update extends Activity {

	private static final String TAG = "Update";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);
		
		final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
		final SharedPreferences Pres = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		Button okButton = (Button) findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
            	 
            	 Gson gsond = new Gson();
            	 // The stored value is read first. If no button is checked, the switch matches
            	 // nothing and the old value is written back. If nothing was stored, Gson writes
            	 // "null".
            	 String jsond = Pres.getString("Interval", "");
                 Type collectionTypes = new TypeToken<Integer>() {
                 }.getType();
            	 Integer UpdateInterval;
                 
            	 try
                 {
            	   UpdateInterval = gsond.fromJson(jsond,collectionTypes);
                 }catch (JsonParseException e) {
                     throw e;
                 }
                 
            	int checkedRadioButton = radioGroup.getCheckedRadioButtonId();
            	
            	switch(checkedRadioButton)
            	{
            	case R.id.updatebutton1:
            		UpdateInterval = 30;
            		break;
            	case R.id.updatebutton2:
            		UpdateInterval = 45;
            		break;
            	case R.id.updatebutton3:
            		UpdateInterval = 60;
            		break;
            	case R.id.updatebutton4:
            		UpdateInterval = 120;
            		break;
            	case R.id.updatebutton5:
            		UpdateInterval = 300;
            		break;
            	case R.id.updatebutton6:
            		UpdateInterval = 600;
            		break;
            	case R.id.updatebutton7:
            		UpdateInterval = 1800;
            		break;
            	case R.id.updatebutton8:
            		UpdateInterval = 3600;
            		break;
            	}
            	 // The value is committed synchronously before finish, so the next reader of
            	 // "Interval" sees it.
            	 SharedPreferences.Editor prefsEditor = Pres.edit();
                 Gson gson = new Gson();
                 String json = gson.toJson(UpdateInterval);
                 prefsEditor.putString("Interval", json);
                 prefsEditor.commit(); 
            	
                 finish();
             }
        });

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.update, menu);
		return true;
	}

}
