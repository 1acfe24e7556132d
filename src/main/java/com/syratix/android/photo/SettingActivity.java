/*
 * Settings screen with a list preference for the connection option and four checkboxes, each tied
 * to stored credentials for one service. Clicking a checkbox either opens that service's login
 * screen with a "from"="setting" extra, or, after a confirmation dialog, overwrites its stored
 * credential strings with the sentinel "undefine". onResume checks each checkbox flag against its
 * stored token and refreshes summaries, and only then registers this activity as a
 * shared-preference listener; onPause unregisters it. While registered, onSharedPreferenceChanged
 * rewrites the summary matching each watched key that changes.
 */
package com.syratix.android.photo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.mobclick.android.MobclickAgent;

public class SettingActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener {
	private Context context;
	/**
	 * The app's default shared preferences, the same store the preference screen writes to, so the
	 * flags and credential strings read here match the checkboxes' saved state.
	 */
	private SharedPreferences preferences;
	
	/**
	 * Found by key in onCreate; each checkbox key (for example "setting_yupoo") is also the
	 * boolean flag read back from preferences.
	 */
	private ListPreference connectionPreference;
	private CheckBoxPreference yupooCheckBoxPreference;
	private CheckBoxPreference sinaCheckBoxPreference;
	private CheckBoxPreference tencentCheckBoxPreference;
	private CheckBoxPreference qzoneCheckBoxPreference;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The XML must be loaded before the findPreference calls below, or they return null.
		addPreferencesFromResource(R.xml.p_setting);  
		
		context = this;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);

		// The casts assume the XML declares these keys with these preference types; a key that is
		// absent gives null and the listener setup below would throw.
		yupooCheckBoxPreference = (CheckBoxPreference) getPreferenceScreen().findPreference("setting_yupoo");
		sinaCheckBoxPreference = (CheckBoxPreference) getPreferenceScreen().findPreference("setting_sina");
		tencentCheckBoxPreference = (CheckBoxPreference) getPreferenceScreen().findPreference("setting_tencent");
		qzoneCheckBoxPreference = (CheckBoxPreference) getPreferenceScreen().findPreference("setting_qzone");
		connectionPreference = (ListPreference) getPreferenceScreen().findPreference("connection_option");
		
		// Opens the about screen with a fade; returning true marks the click as handled.
		Preference aboutPreference = findPreference("setting_about");
		aboutPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), AboutActivity.class);
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				return true;
			}
		});
		
		// CheckBoxPreference toggles and saves its checked state before it calls a click listener,
		// so the flag read below is the state the user just chose.
		yupooCheckBoxPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
		   		
		     	// false means the user just unchecked the box, so ask before discarding
		     	// credentials; true means it was just checked, so open the login screen.
		     	if (!preferences.getBoolean("setting_yupoo", false)) {
		    		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SettingActivity.this);
		        
		   			// Title and message use the same string resource.
		   			alertBuilder.setTitle(getResources().getString(R.string.setting_logout))
		   					.setMessage( getResources().getString(R.string.setting_logout))
		   					.setPositiveButton( getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
		   					public void onClick(DialogInterface dialog, int id) {
		   						SharedPreferences spreferences = PreferenceManager.getDefaultSharedPreferences(context);
		   						SharedPreferences.Editor editor = spreferences.edit();
		   						// Logout writes the sentinel "undefine" rather than removing keys,
		   						// because onResume compares the token against this sentinel and
		   						// uses it as its default.
		   						editor.putString("yupoo_auth_token", "undefine");
		   						editor.putString("yupoo_user_id", "undefine");
		   						editor.putString("yupoo_user_name", "undefine");
		   						editor.putString("yupoo_user_nick", "undefine");
		   						editor.commit();
		   						// The box is already unchecked here; setting it again keeps the
		   						// widget and the stored flag false after the credentials are
		   						// overwritten.
		   						yupooCheckBoxPreference.setChecked(false);
		   					}
		   				}).setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
		   					public void onClick(DialogInterface dialog, int id) {
		   						dialog.cancel();
		   						// Re-checks the box so the flag again matches the credentials that
		   						// were kept.
		   						yupooCheckBoxPreference.setChecked(true);
		   					}
		   				}).setCancelable(false).create();
		
		   			// The dialog is not cancelable, so back or an outside touch cannot dismiss it
		   			// and leave the box unchecked while the credentials remain.
		   			alertBuilder.show();
		     		
			   	} else {
					// The flag is already true here; if the login screen returns without storing a
					// token, onResume turns the flag back off.
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), LoginActivity.class);
					intent.putExtra("from", "setting");
					startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			   	}
				return true;
		    }
		});
		
		// Same flow as the first service, clearing screen name, token secret and token, and
		// opening RequestWeiboActivity on check.
		sinaCheckBoxPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
		   		
		     	if (!preferences.getBoolean("setting_sina", false)) {
		    		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SettingActivity.this);
		        
		   			alertBuilder.setTitle(getResources().getString(R.string.setting_logout))
		   					.setMessage( getResources().getString(R.string.setting_logout))
		   					.setPositiveButton( getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
		   					public void onClick(DialogInterface dialog, int id) {
		   						SharedPreferences spreferences = PreferenceManager.getDefaultSharedPreferences(context);
		   						SharedPreferences.Editor editor = spreferences.edit();
		   						editor.putString("sina_screen_name", "undefine");
		   						editor.putString("sina_access_token_secret", "undefine");
		   						editor.putString("sina_access_token", "undefine");
		   						editor.commit();
		   						sinaCheckBoxPreference.setChecked(false);
		   					}
		   				}).setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
		   					public void onClick(DialogInterface dialog, int id) {
		   						dialog.cancel();
		   						sinaCheckBoxPreference.setChecked(true);
		   					}
		   				}).setCancelable(false).create();
		
		   			alertBuilder.show();
		     		
			   	} else {
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), RequestWeiboActivity.class);
					intent.putExtra("from", "setting");
					startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			   	}
				return true;
		    }
		});
		
		// Same flow, clearing the tencent screen name, token secret and token.
		tencentCheckBoxPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
		   		
		     	if (!preferences.getBoolean("setting_tencent", false)) {
		    		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SettingActivity.this);
		        
		   			alertBuilder.setTitle(getResources().getString(R.string.setting_logout))
		   					.setMessage( getResources().getString(R.string.setting_logout))
		   					.setPositiveButton( getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
		   					public void onClick(DialogInterface dialog, int id) {
		   						SharedPreferences spreferences = PreferenceManager.getDefaultSharedPreferences(context);
		   						SharedPreferences.Editor editor = spreferences.edit();
		   						editor.putString("tencent_screen_name", "undefine");
		   						editor.putString("tencent_access_token_secret", "undefine");
		   						editor.putString("tencent_access_token", "undefine");
		   						editor.commit();
		   						tencentCheckBoxPreference.setChecked(false);
		   					}
		   				}).setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
		   					public void onClick(DialogInterface dialog, int id) {
		   						dialog.cancel();
		   						tencentCheckBoxPreference.setChecked(true);
		   					}
		   				}).setCancelable(false).create();
		
		   			alertBuilder.show();
		     		
			   	} else {
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), RequestTencentActivity.class);
					intent.putExtra("from", "setting");
					startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			   	}
				return true;
		    }
		});
		
		// Same flow, clearing the qzone screen name, openid and token.
		qzoneCheckBoxPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
		   		
		     	if (!preferences.getBoolean("setting_qzone", false)) {
		    		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SettingActivity.this);
		        
		   			alertBuilder.setTitle(getResources().getString(R.string.setting_logout))
		   					.setMessage( getResources().getString(R.string.setting_logout))
		   					.setPositiveButton( getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
		   					public void onClick(DialogInterface dialog, int id) {
		   						SharedPreferences spreferences = PreferenceManager.getDefaultSharedPreferences(context);
		   						SharedPreferences.Editor editor = spreferences.edit();
		   						editor.putString("qzone_screen_name", "undefine");
		   						editor.putString("qzone_openid", "undefine");
		   						editor.putString("qzone_access_token", "undefine");
		   						editor.commit();
		   						qzoneCheckBoxPreference.setChecked(false);
		   					}
		   				}).setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
		   					public void onClick(DialogInterface dialog, int id) {
		   						dialog.cancel();
		   						qzoneCheckBoxPreference.setChecked(true);
		   					}
		   				}).setCancelable(false).create();
		
		   			alertBuilder.show();
		     		
			   	} else {
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), RequestQzoneActivity.class);
					intent.putExtra("from", "setting");
					startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			   	}
				return true;
		    }
		});
		
	}
	
	/**
	 * Replaces the stored intent so later getIntent calls see the newest one; nothing else is
	 * refreshed here.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	
	/**
	 * Runs on every return to the screen, including after a login screen closes, so summaries and
	 * flags are rebuilt from stored values each time.
	 */
	@Override  
    protected void onResume() {  
        super.onResume();
    	// umeng mobclick
		MobclickAgent.onResume(this);
		
		// The summary resource is a format template with one placeholder, filled with the label of
		// the selected option.
		String s = context.getResources().getString(R.string.setting_connection_summary);
		String[] options = context.getResources().getStringArray(R.array.connection_options);
		String[] values = context.getResources().getStringArray(R.array.connection_options_values);
		String connectionOption;
		
		// The stored value may be either a value or a label, and the loop accepts a match on
		// either. Example: if it equals values[1], i becomes 1, the summary is formatted with
		// options[1] and the list selects index 1. If nothing matches, the summary stays the
		// unformatted template and the selection is left as it was.
		connectionOption = preferences.getString("connection_option", values[0]);
		
		// Indexes options by the length of values, so both arrays must have the same length.
		for (int i = 0; i < values.length; i++) {
			
			if ( connectionOption.equals(values[i]) || connectionOption.equals(options[i]) ) {
				s = String.format(s, options[i]);
				// select the stored option in the list
				connectionPreference.setValueIndex(i);
				break;
			}
		}
		
		connectionPreference.setSummary(s);
		
		// A flag that is on while the token is still the sentinel means the login screen was
		// opened but no token was stored, so the flag and box are turned back off.
		if ( preferences.getBoolean("setting_yupoo", false) ) {
			if ( "undefine".equals(preferences.getString("yupoo_auth_token", "undefine")) ) {
				Editor edit = preferences.edit();
				edit.putBoolean("setting_yupoo", false);
				edit.commit();

				yupooCheckBoxPreference.setChecked(false);
			} else {
				// The name shown comes from the nick key; if it was never saved, the sentinel text
				// itself is shown.
				s = getResources().getString(R.string.setting_push_on);
				s = String.format(s, preferences.getString("yupoo_user_nick", "undefine"));
				yupooCheckBoxPreference.setSummaryOn(s);
			}
			
		}  else {
			// Only the unchecked summary is set here; the checked one is set just when a valid
			// token exists.
			yupooCheckBoxPreference.setSummaryOff(getResources().getString(R.string.setting_push_off));
		}
		
		// Same check for the next service, using its access token and screen name.
		if ( preferences.getBoolean("setting_sina", false) ) {
			if ( "undefine".equals(preferences.getString("sina_access_token", "undefine")) ) {
				Editor edit = preferences.edit();
				edit.putBoolean("setting_sina", false);
				edit.commit();

				sinaCheckBoxPreference.setChecked(false);
			} else {
				s = getResources().getString(R.string.setting_push_on);
				s = String.format(s, preferences.getString("sina_screen_name", "undefine"));
				sinaCheckBoxPreference.setSummaryOn(s);
			}
			
		}  else {
			sinaCheckBoxPreference.setSummaryOff(getResources().getString(R.string.setting_push_off));
		}
		
		// Same check, using the tencent token and screen name.
		if ( preferences.getBoolean("setting_tencent", false) ) {
			if ( "undefine".equals(preferences.getString("tencent_access_token", "undefine")) ) {
				Editor edit = preferences.edit();
				edit.putBoolean("setting_tencent", false);
				edit.commit();

				tencentCheckBoxPreference.setChecked(false);
			} else {
				s = getResources().getString(R.string.setting_push_on);
				s = String.format(s, preferences.getString("tencent_screen_name", "undefine"));
				tencentCheckBoxPreference.setSummaryOn(s);
			}
			
		}  else {
			tencentCheckBoxPreference.setSummaryOff(getResources().getString(R.string.setting_push_off));
		}
		
		// Same check, using the qzone token and screen name.
		if ( preferences.getBoolean("setting_qzone", false) ) {
			if ( "undefine".equals(preferences.getString("qzone_access_token", "undefine")) ) {
				Editor edit = preferences.edit();
				edit.putBoolean("setting_qzone", false);
				edit.commit();

				qzoneCheckBoxPreference.setChecked(false);
			} else {
				s = getResources().getString(R.string.setting_push_on);
				s = String.format(s, preferences.getString("qzone_screen_name", "undefine"));
				qzoneCheckBoxPreference.setSummaryOn(s);
			}
			
		}  else {
			qzoneCheckBoxPreference.setSummaryOff(getResources().getString(R.string.setting_push_off));
		}
		
		
		
		// Registered last so the commits above do not trigger onSharedPreferenceChanged; paired
		// with the unregister in onPause.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		
    }  
	
	/**
	 * Unregistering here stops summary updates while the screen is not in the foreground and
	 * balances the registration in onResume.
	 */
	@Override
	public void onPause() {
		super.onPause();

    	// umeng mobclick
		MobclickAgent.onPause(this);
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Called for each changed key while registered. The connection option only updates its
	 * summary, since the list already holds the chosen value. For the checkboxes it uses
	 * setSummary, which replaces the text for both checked and unchecked states, unlike the
	 * setSummaryOn and setSummaryOff calls in onResume.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if ( key.equals("connection_option") ) {
			String s = context.getResources().getString(R.string.setting_connection_summary);
			String[] options = context.getResources().getStringArray(R.array.connection_options);
			String[] values = context.getResources().getStringArray(R.array.connection_options_values);
			// Same match on value or label as in onResume; no match leaves the template
			// unformatted.
			for (int i = 0; i < options.length; i++) {
				if ( sharedPreferences.getString(key, values[0]).equals(values[i])
						|| sharedPreferences.getString(key, values[0]).equals(options[i]) ) {
					s = String.format(s, options[i]);
					break;
				}
			}
			
			connectionPreference.setSummary(s); 
		} else if ( key.equals("setting_yupoo") ) {
			// The name comes from the preferences field, which is the same default store passed in
			// as sharedPreferences.
			if ( sharedPreferences.getBoolean(key, false) ) {
				String s = getResources().getString(R.string.setting_push_on);
				s = String.format(s, preferences.getString("yupoo_user_nick", "undefine"));
				yupooCheckBoxPreference.setSummary(s);
			} else {
				yupooCheckBoxPreference.setSummary( getResources().getString(R.string.setting_push_off) ); 
			}
		} else if ( key.equals("setting_sina") ) {
			if ( sharedPreferences.getBoolean(key, false) ) {
				String s = getResources().getString(R.string.setting_push_on);
				s = String.format(s, preferences.getString("sina_screen_name", "undefine"));
				sinaCheckBoxPreference.setSummary(s);
			} else {
				sinaCheckBoxPreference.setSummary( getResources().getString(R.string.setting_push_off) ); 
			}
		} else if ( key.equals("setting_tencent") ) {
			if ( sharedPreferences.getBoolean(key, false) ) {
				String s = getResources().getString(R.string.setting_push_on);
				s = String.format(s, preferences.getString("tencent_screen_name", "undefine"));
				tencentCheckBoxPreference.setSummary(s);
			} else {
				tencentCheckBoxPreference.setSummary( getResources().getString(R.string.setting_push_off) ); 
			}
		} else if ( key.equals("setting_qzone") ) {
			if ( sharedPreferences.getBoolean(key, false) ) {
				String s = getResources().getString(R.string.setting_push_on);
				s = String.format(s, preferences.getString("qzone_screen_name", "undefine"));
				qzoneCheckBoxPreference.setSummary(s);
			} else {
				qzoneCheckBoxPreference.setSummary( getResources().getString(R.string.setting_push_off) ); 
			}
		}
		
	}
	
}
