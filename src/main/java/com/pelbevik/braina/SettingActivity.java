/*
 * Settings screen whose controls take their starting values from the shared preferences in
 * PreferenceStore and write each change straight back with commit(). The conversation switch
 * stores "conv", and the hotword switch stores "wword" and also sends a local broadcast. The seek
 * bar stores mouse sensitivity as "msent", which MouseActivity reads on resume. The language
 * spinner stores "langid", and the theme spinner goes through a PreferenceStore instance. The
 * toolbar's up arrow acts as back.
 */
package com.pelbevik.braina;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class SettingActivity extends AppCompatActivity {

	private PreferenceStore settings;

	private Toolbar toolbar;
	private Switch convModeSwitch;
	private Switch hotwordSwitch;
	private SeekBar senseSeekBar;
	private TextView senseValueText;
	private ActionBar actionBar;
	private Spinner languageSpinner;
	private Spinner themeSpinner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Applied before setContentView so the inflated views take the chosen theme.
		UiUtils.applyTheme(this);

		setContentView(R.layout.activity_setting);

		toolbar = (Toolbar) findViewById(R.id.main_toolbar);
		setSupportActionBar(toolbar);

		actionBar = getSupportActionBar();
		actionBar.setTitle("Settings");

		App.setMode(this,"Settings");

		actionBar.setDisplayHomeAsUpEnabled(true);
		// This instance is used only to get and set the theme; the other settings use the static
		// PreferenceStore.getPrefs().
		settings = new PreferenceStore(this);

		actionBar.setDisplayShowHomeEnabled(true);

		// Set Up Sense Seek Bar ---------------------------------------

		senseValueText = (TextView) findViewById(R.id.sense_value);
		senseSeekBar = (SeekBar) findViewById(R.id.mouse_sense);

		languageSpinner = (Spinner) findViewById(R.id.lang_spinner);

		convModeSwitch = (Switch)findViewById(R.id.conv_mode);
		hotwordSwitch = (Switch)findViewById(R.id.hotword);

		SharedPreferences pref = PreferenceStore.getPrefs();

		// An unset "conv" reads as on, and an unset "wword" reads as off.
		boolean conv = pref.getBoolean("conv",true);
		if( conv ) convModeSwitch.setChecked(true);
		else convModeSwitch.setChecked(false);

		convModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				SharedPreferences pref = PreferenceStore.getPrefs();
				SharedPreferences.Editor ed = pref.edit();

				ed.putBoolean("conv", isChecked);
				ed.commit();
			}

		});

		boolean wword = pref.getBoolean("wword",false);

		if( wword ) hotwordSwitch.setChecked(true);
		else hotwordSwitch.setChecked(false);

		// Besides saving "wword", each change sends a local broadcast with action "my-event" and
		// extra "message" set to "wwee" when on or "wwed" when off. It goes through the
		// LocalBroadcastManager of the parent activity.
		hotwordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				final SharedPreferences pref = PreferenceStore.getPrefs();
				android.content.SharedPreferences.Editor ed = pref.edit();

				Intent intent = null;
				if( isChecked ){
					ed.putBoolean("wword", true);
					ed.commit();

					intent = new Intent("my-event");
					// add data
					intent.putExtra("message", "wwee");
				}
				else{
					ed.putBoolean("wword", false);
					ed.commit();
					intent = new Intent("my-event");
					// add data
					intent.putExtra("message", "wwed");
				}
				LocalBroadcastManager.getInstance(SettingActivity.this.getParent()).sendBroadcast(intent);
			}

		});


		// Defaults are sensitivity 20 (shown as 21) and language index 24.
		int msensv = pref.getInt("msent", 20);
		int langid = pref.getInt("langid", 24); // Default = 24

		languageSpinner.setSelection(langid);

		// Progress from 0 to 99 is shown as 1 to 100. MouseActivity turns it into (msent+1)/10, so
		// 20 becomes 2.1.
		senseSeekBar.setProgress(msensv);
		senseSeekBar.setMax(99);
		senseValueText.setText("Mouse Sensitivity : "+(msensv+1));
		senseSeekBar.setEnabled(true);

		// The listener is attached after the initial setProgress, so loading the stored value does
		// not write it back.
		senseSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				SharedPreferences pref = PreferenceStore.getPrefs();
				SharedPreferences.Editor ed = pref.edit();

				// Every progress change, including each step of a drag, is committed synchronously
				// on the main thread.
				ed.putInt("msent", progress);
				ed.commit();

				senseValueText.setText("Mouse Sensitivity : "+(progress+1));
			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		themeSpinner = (Spinner) findViewById(R.id.theme_spinner);
		themeSpinner.setSelection(settings.getTheme());
		themeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			public void onItemSelected(AdapterView<?> arg0, View arg1,
									   int position, long arg3) {
				settings.setTheme(position);
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});

		languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			public void onItemSelected(AdapterView<?> arg0, View arg1,
									   int position, long arg3) {

				SharedPreferences pref = PreferenceStore.getPrefs();
				SharedPreferences.Editor ed = pref.edit();

				// Stores the spinner position itself, which MouseActivity uses as an index into
				// language_code.
				ed.putInt("langid", position);
				ed.commit();


			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});
	}

	/**
	 * Always returns true. The home arrow in the toolbar behaves like the back button.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}

		return true;
	}

}
