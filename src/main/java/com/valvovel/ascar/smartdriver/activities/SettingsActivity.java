/*
 * Edits and stores the driver ID, the host, the camera quality flag and the refresh timer
 * settings. Host and driver ID are saved together as a single "host~driverId" line in the private
 * file settings.dat. The quality flag and the timer settings go into the "SAVE_INFO" shared
 * preferences, which PhotoActivity also reads. When the screen is opened without the "edit" action
 * and a host and driver ID are already saved, it jumps straight to Wap2SmartDriverActivity. As a
 * TextWatcher on the refresh time field, it keeps a ticked timer between 1 and 60.
 */
package com.valvovel.ascar.smartdriver.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.valvovel.ascar.smartdriver.R;
import com.valvovel.ascar.smartdriver.notifications.Toaster;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class SettingsActivity extends Activity implements TextWatcher {

	String driverId, host, refreshTime;
	EditText driverIdEdit, hostEdit, refreshTimeEdit;
	CheckBox qualityCheck, refreshTimerCheck;

	private boolean hasRefreshSettings(SharedPreferences preferences) {
		return preferences.contains("refreshTimerEnabled") && preferences.contains("refreshTime");
	}

	private boolean isEditMode(){
		String action = "";
		// A null action is treated as "add", so only an intent whose action is exactly "edit"
		// keeps the screen open when settings already exist.
		action = (getIntent().getAction() == null) ? "add" : getIntent().getAction();
		return action.equals("edit"); 
	}
	
	private void redirectIfConfigured() {
		if (hasSavedValues()) {
			openMain();
		}
	}

	private void openMain() {
		Intent intent = new Intent(this, Wap2SmartDriverActivity.class);
		startActivity(intent);
		finish();
	}

	private boolean hasSavedValues() {
		// Both values must be non-null and non-empty. A failed or empty load leaves them null or
		// "", which blocks the redirect.
		return driverId != null && host != null && !driverId.equals("") && !host.equals("");
	}

	private void saveQualityPreference() {
		SharedPreferences preferences;
		preferences = getSharedPreferences("SAVE_INFO", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();			
		editor.putBoolean("highQuality", qualityCheck.isChecked());
		editor.apply();
	}
	
	private void loadSettingsFile() {
			InputStream in;
			try {
				in = openFileInput("settings.dat");
				// The preferences are loaded only after settings.dat opens. On the first run the
				// file is missing, so the checkboxes keep their layout state.
				loadQualityPreference();	
				loadRefreshPreferences();
				if ( in != null) {
				    InputStreamReader inputStreamReader = new InputStreamReader(in);
				    BufferedReader reader = new BufferedReader(inputStreamReader);
				    String line;
				    line = reader.readLine();
				    // An empty file yields a null line, so host and driverId stay null and
				    // hasSavedValues returns false.
				    if(line != null){
				    	// "myhost~D42" gives host "myhost" and driverId "D42". "myhost~" splits to
				    	// just ["myhost"], because split drops trailing empty strings, so both
				    	// values are cleared.
				    	String[] texts = line.split("~");
				    	if(texts.length >= 2){
				    		host = texts[0];
				    		driverId = texts[1];
				    	}
				    	else {
				    		host = "";
				    		driverId = "";
				    	}
				    }
				}							
				in.close();	   
		    
			} catch (FileNotFoundException e) {
				// A missing file on the first run lands here and leaves both values empty.
				host = "";
				driverId = "";
				Log.e("PGISAL", "FileNotFoundException");
			} catch (IOException e) {
				host = "";
				driverId = "";			
				Log.e("PGISAL", "IOException");
			}	    	 
													  
	    }
	    
	private void loadQualityPreference() {
		SharedPreferences preferences;
		preferences = getSharedPreferences("SAVE_INFO",
				MODE_PRIVATE);
		if (preferences.contains("highQuality")) {

			qualityCheck.setChecked(preferences.getBoolean("highQuality",false));
		} else
			qualityCheck.setChecked(false);		
	}
	
	private void saveRefreshPreferences() {
		SharedPreferences preferences;
		preferences = getSharedPreferences("SAVE_INFO", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();			
		editor.putBoolean("refreshTimerEnabled", refreshTimerCheck.isChecked());
		editor.putString("refreshTime", refreshTimeEdit.getText().toString());
		editor.apply();
	}
	
	private void loadRefreshPreferences() {
		SharedPreferences preferences;
		preferences = getSharedPreferences("SAVE_INFO",
				MODE_PRIVATE);
		if(hasRefreshSettings(preferences)){
			refreshTimerCheck.setChecked(preferences.getBoolean("refreshTimerEnabled",false));
			refreshTimeEdit.setText(preferences.getString("refreshTime","0"));				
		}
		else{
			refreshTimerCheck.setChecked(false);
			// "0" with the timer unticked passes afterTextChanged, since the range check only
			// applies when the timer is ticked.
			refreshTimeEdit.setText("0");				
		}		
	}
	    
    protected void saveSettingsFile(){
		try{
			OutputStreamWriter outputStreamWriter =
					new OutputStreamWriter(openFileOutput("settings.dat", MODE_PRIVATE));
			// The fields are refreshed from the edit boxes first, so the line written below
			// reflects what is on screen.
			host = hostEdit.getText().toString();
			driverId = driverIdEdit.getText().toString();
			refreshTime = refreshTimeEdit.getText().toString();
			saveQualityPreference();
			saveRefreshPreferences();
			// This format must match the split on "~" in loadSettingsFile.
			outputStreamWriter.write(host+"~"+driverId);
			outputStreamWriter.close();
			
		}catch (IOException e) {
	    }	      
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		// The checkboxes and the refresh field must be bound before loadSettingsFile, because it
		// sets their state.
		qualityCheck = (CheckBox) findViewById(R.id.checkBoxQuality);
		refreshTimerCheck=(CheckBox) findViewById(R.id.checkBoxRefreshTimer);
		refreshTimeEdit = (EditText) findViewById(R.id.refreshTimerEdit);
		// The watcher is attached before loading, so loadRefreshPreferences' setText also runs the
		// range check.
		refreshTimeEdit.addTextChangedListener(this);
		loadSettingsFile();		
		// The host and driver fields are bound after loading and filled from the values just read.
		hostEdit = (EditText) findViewById(R.id.editTextHost);
		hostEdit.setText(host);
		driverIdEdit = (EditText) findViewById(R.id.editTextDriverId);
		driverIdEdit.setText(driverId);
		if(!isEditMode()){
			redirectIfConfigured();
		}
	}

	public void saveSettings(View view) {
		if (hostEdit.getText().toString().equals("")	|| driverIdEdit.getText().toString().equals(""))
            Toaster.showToast("Host and Driver Cannot be empty!",this);
		else {
			// The range check also holds for a time left as it was when the timer was ticked.
			afterTextChanged(refreshTimeEdit.getText());
			// The settings are written before openMain, so the main screen starts with the new
			// values on disk.
			saveSettingsFile();
			openMain();
		}
	}

	@Override
	public void afterTextChanged(Editable editable) {
	    if(!refreshTimeEdit.getText().toString().equals("")){
	    	int number = Integer.parseInt(refreshTimeEdit.getText().toString());
	    	// The range applies only while the timer is ticked: 0 or 75 is replaced by 60. That
	    	// setText fires this method again, but 60 passes, so it does not loop.
	    	if(refreshTimerCheck.isChecked() && (number < 1 || number>60)){
				Toaster.showToast(R.string.error_refresh_time_range, this);
				refreshTimeEdit.setText("60");
	    	}
	    }
	}

	@Override
	public void beforeTextChanged(CharSequence text, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int before, int count) {
	}
}
