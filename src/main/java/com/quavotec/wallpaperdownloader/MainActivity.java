/*
 * Hosts three swipeable pages (gallery, search and downloads) kept in step with action bar tabs,
 * plus a settings dialog whose choices are saved in shared preferences and turned into repeating
 * alarms. The three fragments sit in _fragments at fixed indexes, are rebuilt on recreation from
 * tags saved in onSaveInstanceState, and are handed to the pager adapter by index. Search intents
 * that arrive through onNewIntent go to the search page, and the last query is kept to title that
 * tab and refill the search field. Connectivity broadcasts, registered between onStart and onStop,
 * and saving settings both ask the gallery and search pages to recheck the network.
 */
package com.quavotec.wallpaperdownloader;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavotec.wallpaperdownloader.fragments.DownloadsFragment;
import com.quavotec.wallpaperdownloader.fragments.GalleryFragment;
import com.quavotec.wallpaperdownloader.fragments.SearchFragment;
import com.quavotec.wallpaperdownloader.service.Wallpaper;
import com.quavotec.wallpaperdownloader.service.WallpaperOfTheDay;
import com.quavotec.wallpaperdownloader.utils.AppConstants;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as its own tab listener, so tab clicks move the pager while the pager's page listener moves
 * the selected tab.
 */
public class MainActivity extends SherlockFragmentActivity implements
		ActionBar.TabListener {

	/**
	 * Bundle keys under which each page fragment's FragmentManager tag is saved, so the same
	 * instance can be found again after recreation.
	 */
	private static String GALLERY_FRAGMENT_TAG_KEY = "galleryfragkey";
	private static String SEARCH_FRAGMENT_TAG_KEY = "searchfragkey";
	private static String DOWNLOADS_FRAGMENT_TAG_KEY = "downloadsfragkey";

	/**
	 * Indexes into _fragments, the pager and the tab list; they must match the order in which
	 * onCreate fills _fragments.
	 */
	private static int GALLERY_FRAGMENT_POS = 0;
	private static int SEARCH_FRAGMENT_POS = 1;
	private static int DOWNLOADS_FRAGMENT_POS = 2;

	SectionsPagerAdapter mSectionsPagerAdapter;
	CustomViewPager mViewPager;

	/**
	 * Always filled with exactly three entries in gallery, search, downloads order before the
	 * adapter is created, because getItem reads it by position.
	 */
	private List<Fragment> _fragments = new ArrayList<Fragment>();

	SearchView searchView;
	/**
	 * Kept so the search tab title and a reopened search field show the last query; an empty
	 * string is treated like null by onTabSelected.
	 */
	private String lastSearchQuery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		// The image loader is a process-wide singleton, so it is only configured once even though
		// the activity may be created many times.
		if (!ImageLoader.getInstance().isInited()) {
			AppConstants.initImageLoader(getApplicationContext());
		}

		// After recreation the FragmentManager has already re-added the old fragments, so reusing
		// them by tag avoids holding copies the pager never shows.
		if (savedInstanceState != null) {
			_fragments.add(getFragmentFromSavedInstanceState(
					savedInstanceState, GALLERY_FRAGMENT_TAG_KEY));
			_fragments.add(getFragmentFromSavedInstanceState(
					savedInstanceState, SEARCH_FRAGMENT_TAG_KEY));
			_fragments.add(getFragmentFromSavedInstanceState(
					savedInstanceState, DOWNLOADS_FRAGMENT_TAG_KEY));
		} else {
			_fragments.add(new GalleryFragment());
			_fragments.add(new SearchFragment());
			_fragments.add(new DownloadsFragment());
		}

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Create the adapter that will return a fragment for each of the three
		// primary sections
		// of the activity.
		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (CustomViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);

		// Swiping selects the matching tab; onTabSelected does the reverse, keeping both in step.
		mViewPager
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						actionBar.setSelectedNavigationItem(position);
					}
				});

		// For each of the sections in the app, add a tab to the action bar.
		for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
			// Create a tab with text corresponding to the page title defined by
			// the adapter.
			// Also specify this Activity object, which implements the
			// TabListener interface, as the
			// callback (listener) for when this tab is selected.
			actionBar.addTab(actionBar.newTab()
					.setText(mSectionsPagerAdapter.getPageTitle(i))
					.setTabListener(this));
		}

		((PiWallpaperSDApp) getApplicationContext())
				.setDownloadedImages(AppConstants
						.readDownloadedFiles());

		// On first launch no network preference exists (-1), so a default of Wi-Fi plus mobile is
		// stored before the settings dialog is shown for the user to confirm.
		SharedPreferences mySharedPreferences = getSharedPreferences(
				AppConstants.PREFERENCES_SETTINGS_KEY, Context.MODE_PRIVATE);

		// get the prefered wifi settings
		int networkSettings = mySharedPreferences.getInt(
				AppConstants.APP_NETWORK_SETTINGS_KEY, -1);

		if (networkSettings == -1) {
			SharedPreferences.Editor editor = mySharedPreferences.edit();
			editor.putInt(AppConstants.APP_NETWORK_SETTINGS_KEY,
					R.id.radio_wifi_plus_mobile);

			editor.commit();

			openSettingsDialog();
		}

	}

	/**
	 * Posts the menu rebuild onto the pager's message queue so it runs after the current layout or
	 * callback finishes; before onCreate assigns mViewPager, the request is dropped.
	 */
	@Override
	public void supportInvalidateOptionsMenu() {
		if (mViewPager != null) {
			mViewPager.post(new Runnable() {
				@Override
				public void run() {
					MainActivity.super.supportInvalidateOptionsMenu();
				}
			});
		}
	}

	/**
	 * Returns the fragment whose tag was saved under key, or a fresh instance of the matching page
	 * when no tag was saved or the FragmentManager no longer holds it; an unknown key yields null.
	 */
	private Fragment getFragmentFromSavedInstanceState(Bundle savedInstanceState, String key) {

		Fragment retObj = null;

		String fragTag = savedInstanceState.getString(key);

		if (fragTag != null) {

			retObj = getSupportFragmentManager().findFragmentByTag(fragTag);

			if (retObj == null) {

				if (key.equals(GALLERY_FRAGMENT_TAG_KEY))
					retObj = new GalleryFragment();
				else if (key.equals(SEARCH_FRAGMENT_TAG_KEY))
					retObj = new SearchFragment();
				else if (key.equals(DOWNLOADS_FRAGMENT_TAG_KEY))
					retObj = new DownloadsFragment();

			}
		} else {
			if (key.equals(GALLERY_FRAGMENT_TAG_KEY))
				retObj = new GalleryFragment();
			else if (key.equals(SEARCH_FRAGMENT_TAG_KEY))
				retObj = new SearchFragment();
			else if (key.equals(DOWNLOADS_FRAGMENT_TAG_KEY))
				retObj = new DownloadsFragment();
		}

		return retObj;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.action_menu, menu);
		// Associate searchable configuration with the SearchView

		SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
		MenuItem searchMenuItem = menu.findItem(R.id.action_search);

		searchView = (SearchView) searchMenuItem.getActionView();
		searchView.setSearchableInfo(searchManager
				.getSearchableInfo(getComponentName()));

		// Opening the search field refills it with the last query, since handleIntent clears the
		// field after each search.
		searchView.setOnSearchClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SearchView searchView = (SearchView) v;
				searchView.setQuery(lastSearchQuery, false);
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {

		// Only the three handled items return true; any other item returns false without being
		// passed to the superclass.
		boolean onItemSelected = false;

		// Handle item selection

		switch (item.getItemId()) {
		case R.id.action_fb:
			onItemSelected = true;

			 try {
				 // getPackageInfo throws when the package is not installed, which sends control to
				 // the catch block and opens the web page instead of the app's profile link.
				 getPackageManager().getPackageInfo("com.facebook.katana",
				 0);
				 this.startActivity(new Intent(Intent.ACTION_VIEW,
						  Uri.parse("fb://profile/" + AppConstants.APP_PAGE_FBID)));
				 } catch (Exception e) {
				 this.startActivity(new
				 Intent(Intent.ACTION_VIEW,
				 Uri.parse("https://www.facebook.com/" + AppConstants.APP_PAGE_FBID)));
				 }

			break;

		case R.id.action_rateus:
			onItemSelected = true;

			final String appPackageName = getPackageName();
			// The store scheme needs a store app to handle it; with none installed the
			// ActivityNotFoundException path opens the same listing over HTTP.
			try {
				this.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + appPackageName)));

			} catch (ActivityNotFoundException anfe) {
				this.startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://play.google.com/store/apps/details?id="
								+ appPackageName)));
			}
			break;

		case R.id.action_settings:
			onItemSelected = true;

			openSettingsDialog();

			break;

		default:
			break;
		}

		return onItemSelected;
	}

	/**
	 * Builds the settings dialog from current preferences; nothing is written until Save, except
	 * the category choice, which its own chooser saves immediately.
	 */
	public void openSettingsDialog() {
		final ScrollView scrollView = new ScrollView(this);
  	    scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

	    // Inflated through a themed wrapper so the views match the dialog style, then placed in a
	    // scroll view so a long form can scroll on short screens.
	    final View settingView = View.inflate(new ContextThemeWrapper(this, R.style.SettingsDialog), R.layout.activity_settings, null);
	    scrollView.addView(settingView);
		
		SharedPreferences mySharedPreferences = getSharedPreferences(
				AppConstants.PREFERENCES_SETTINGS_KEY, Context.MODE_PRIVATE);

		// get the prefered wifi settings
		int networkSettings = mySharedPreferences.getInt(
				AppConstants.APP_NETWORK_SETTINGS_KEY, -1);

		// get the prefered wall settings
		boolean wallOfDay = mySharedPreferences.getBoolean(
				AppConstants.APP_WALL_OF_DAY_ENABLED_SETTINGS_KEY, false);

		boolean autoChangeEnabled = mySharedPreferences.getBoolean(
				AppConstants.APP_AUTO_CHANGE_ENABLED_SETTINGS_KEY, false);

		int autoChangeTime = mySharedPreferences.getInt(
				AppConstants.APP_AUTO_CHANGE_INTERVAL_SETTINGS_KEY, 1);

		// The stored value is a radio button view id, so it is only used to look up a button when
		// it is one of the two known ids; otherwise no button starts checked.
		if (networkSettings != -1
				&& (networkSettings == R.id.radio_wifi_only || networkSettings == R.id.radio_wifi_plus_mobile))
			((RadioButton) settingView.findViewById(networkSettings))
					.setChecked(true);
		
		((TextView)settingView.findViewById(R.id.tv_lown_location)).setText(Environment.getExternalStorageDirectory()
				+ "/" + AppConstants.APP_DOWNLOAD_FOLDER);
		
		settingView.findViewById(R.id.share_app).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				shareApp();
			}
			
		});
		
		
		settingView.findViewById(R.id.autochange_wall_cats_container).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				openScheduleCategoryChooserDialog(settingView);
			}
			
		
		});
		
		
		
		((EditText) settingView.findViewById(R.id.autochange_interval)).setText(new StringBuilder().append(autoChangeTime).toString());
		
		
		
		
		// The listener is attached before setChecked so later toggles show or hide the interval
		// block; the explicit visibility call below covers the initial state, which setChecked
		// does not report when it leaves the value unchanged.
		CheckBox isAutoChangeCB=((CheckBox) settingView.findViewById(R.id.autochange_wall));
		isAutoChangeCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
					settingView.findViewById(R.id.autochange_wall_container).setVisibility(View.VISIBLE);
				else
					settingView.findViewById(R.id.autochange_wall_container).setVisibility(View.GONE);
			}
			
		});
		isAutoChangeCB.setChecked(autoChangeEnabled);

		settingView.findViewById(R.id.autochange_wall_container).setVisibility(autoChangeEnabled?View.VISIBLE:View.GONE);
		
		
		
		((CheckBox)settingView.findViewById(R.id.wall_of_day)).setChecked(wallOfDay);
		
		
		
	
	
	    // The spinner position is stored as a plain index and is what btnStartSchedule's switch
	    // reads as the time unit.
	    int intervalKey=mySharedPreferences.getInt(AppConstants.APP_AUTO_CHANGE_INTERVALKEY_SETTINGS_KEY,0);
	    Spinner spinner = (Spinner) settingView.findViewById(R.id.spinner1);

	    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.time_array, android.R.layout.simple_spinner_item);

	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

	    spinner.setAdapter(adapter);
	    
	    spinner.setSelection(intervalKey);
		
	
		// Stored categories are comma separated; the default is the downloaded-images entry, and
		// an empty string shows a placeholder label.
		String categories = mySharedPreferences.getString(AppConstants.APP_AUTO_CHANGE_CATS_SETTINGS_KEY, AppConstants.APP_AUTO_CHANGE_CATS_DOWNLOADED);
		TextView autoChangeCatsView=(TextView) settingView.findViewById(R.id.autochange_wall_cats) ;
		
		if(categories.isEmpty())
			categories="No Category selected";
		
		autoChangeCatsView.setText(categories);
		
		
		// Handles both buttons; only Save reads the form, applies the alarms and writes the
		// preferences.
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					RadioGroup rg = (RadioGroup) settingView
							.findViewById(R.id.radioGroup1);
					
					int autoChangeTime=0;
					EditText autoChangeTimeET=(EditText)settingView.findViewById(R.id.autochange_interval);
					CheckBox isWallOfDayCB=(CheckBox)settingView.findViewById(R.id.wall_of_day);					
					CheckBox isAutoChangeWallCB=(CheckBox)settingView.findViewById(R.id.autochange_wall);
					Spinner spinner=(Spinner)settingView.findViewById(R.id.spinner1);					
					String interval=autoChangeTimeET.getText().toString();
					
					int intervalKey=spinner.getSelectedItemPosition();
				
					// An empty interval field leaves autoChangeTime at 0, which skips starting the
					// schedule below but is still saved.
					if(!interval.isEmpty())
						autoChangeTime=Integer.parseInt(interval);
				
					// Auto change checked with a positive interval replaces the repeating alarm;
					// unchecked cancels it; checked with 0 leaves any existing alarm as it is.
					if(isAutoChangeWallCB.isChecked())
					{	
						if(autoChangeTime>0)
							btnStartSchedule(autoChangeTime,intervalKey);
					}
					else
						btnCancelSchedules(isAutoChangeWallCB);

					// Applied on every save, so unchecking the box cancels the daily alarm even
					// when it was never set.
					btnWallPerDay(isWallOfDayCB.isChecked());
					
					// Returns -1 when no radio button is checked, and that -1 is stored as is.
					int checked = rg.getCheckedRadioButtonId();

					SharedPreferences mySharedPreferences = getSharedPreferences(
							AppConstants.PREFERENCES_SETTINGS_KEY,
							Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = mySharedPreferences.edit();
					editor.putInt(AppConstants.APP_NETWORK_SETTINGS_KEY,
							checked);					
					editor.putBoolean(AppConstants.APP_AUTO_CHANGE_ENABLED_SETTINGS_KEY,
							(isAutoChangeWallCB.isChecked()));
					editor.putBoolean(AppConstants.APP_WALL_OF_DAY_ENABLED_SETTINGS_KEY,
							(isWallOfDayCB.isChecked()));
					editor.putInt(AppConstants.APP_AUTO_CHANGE_INTERVAL_SETTINGS_KEY,
							autoChangeTime);	
					
					
					editor.putInt(AppConstants.APP_AUTO_CHANGE_INTERVALKEY_SETTINGS_KEY,intervalKey);
					editor.commit();

					// The network preference may have changed, so the visible pages recheck
					// connectivity right away.
					checkNetwork();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					// No button clicked
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.SettingsDialog));
		
		builder.setInverseBackgroundForced(true);
		builder.setTitle("Settings");
		builder.setView(scrollView);
		builder.setPositiveButton("Save", dialogClickListener)
				.setNegativeButton("Cancel", dialogClickListener).show();

	}
	
	
	/**
	 * Shows a multi-choice list of gallery category labels plus a final downloaded-images entry,
	 * pre-checked from the saved string, and saves the new choice when closed.
	 */
	private void openScheduleCategoryChooserDialog(final View settingView)
	{	
		SharedPreferences mySharedPreferences = getSharedPreferences(AppConstants.PREFERENCES_SETTINGS_KEY, Context.MODE_PRIVATE);
		String selectedCategoriesStr=mySharedPreferences.getString(AppConstants.APP_AUTO_CHANGE_CATS_SETTINGS_KEY, AppConstants.APP_AUTO_CHANGE_CATS_DOWNLOADED);
		List<HashMap<String, Object>> catList = ((PiWallpaperSDApp)this.getApplicationContext()).getGalleryImages();
		
		// Splitting can yield empty pieces (an empty stored string gives one empty element), so
		// only non-empty names go into the working list.
		String[] selectedCategories=selectedCategoriesStr.split(",");
		final List<String> selectedCategoriesList=new ArrayList<String>();
		for(int i=0;i<selectedCategories.length;i++)
		{
			String category=selectedCategories[i];
			
			if(!category.isEmpty())
				selectedCategoriesList.add(selectedCategories[i]);
		}
		
		
		// One extra slot at the end holds the downloaded-images entry; for example, 4 gallery
		// categories give arrays of length 5 with that entry at index 4.
		final String[] cats= new String[catList.size()+1];
		boolean checkedCats[]=new boolean[catList.size()+1];
		

		for(int i=0;i<catList.size();i++)
		{
			Map<String, Object> catData=catList.get(i);
			cats[i]=(String)catData.get(GalleryFragment.KEY_LABEL);
			
			if(selectedCategoriesList!=null && selectedCategoriesList.contains(cats[i]))
				checkedCats[i]=true;
		}
		
		cats[cats.length-1] =AppConstants.APP_AUTO_CHANGE_CATS_DOWNLOADED;
	
		if(selectedCategories!=null && selectedCategoriesList.contains(AppConstants.APP_AUTO_CHANGE_CATS_DOWNLOADED))
			checkedCats[checkedCats.length-1]=true;
		
		
		// Each tick adds the label and each untick removes it, so selectedCategoriesList always
		// mirrors the checked boxes while the dialog is open.
		new AlertDialog.Builder(this).setTitle("Choose Categories").setMultiChoiceItems(cats, checkedCats, new DialogInterface.OnMultiChoiceClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				if(isChecked)
					selectedCategoriesList.add(cats[which]);
				else if(selectedCategoriesList.contains(cats[which]))
					selectedCategoriesList.remove(cats[which]);
			}            
		})
		.setPositiveButton("Close", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {

				
				
				// Builds two strings from the same list: a display form joined by ", " and a
				// stored form joined by ","; for example Nature and Cars give "Nature, Cars" and
				// "Nature,Cars".
				String categories="";
				String categoriesToSave="";
				Iterator<String> iterator=selectedCategoriesList.iterator();
				while(iterator.hasNext())
				{   
					String category=iterator.next();
					
					if(!category.isEmpty())
					{	
						categories +=category + (iterator.hasNext()?", ":"");
						categoriesToSave +=category + (iterator.hasNext()?",":"");
					}
				}
				
				TextView view=((TextView)settingView.findViewById(R.id.autochange_wall_cats)) ;
				
				if(categories.isEmpty())
					categories="No Category selected";
				
				view.setText(categories);
				
				
				SharedPreferences mySharedPreferences=getSharedPreferences(AppConstants.PREFERENCES_SETTINGS_KEY, Context.MODE_PRIVATE);
		
				SharedPreferences.Editor editor = mySharedPreferences.edit();
				
				// Saved at once, independent of the settings dialog's Save or Cancel.
				editor.putString(AppConstants.APP_AUTO_CHANGE_CATS_SETTINGS_KEY, categoriesToSave);
				
				editor.commit();	
				
			}
		}).show();	
		
		
	
	}


	/**
	 * Starts a repeating alarm that launches the Wallpaper service, with interval counted in the
	 * unit chosen by intervalKey (the spinner position).
	 */
	public  void btnStartSchedule(int interval,int intervalKey) {
		try {
			Calendar cal = Calendar.getInstance();

			// PendingIntent that starts the wallpaper service on each alarm
			Intent intent = new Intent(this, Wallpaper.class);
			// The same request code and intent are used in btnCancelSchedules, so both calls
			// resolve to the same PendingIntent and a new schedule replaces the old one.
			PendingIntent pIntent = PendingIntent.getService(this, 12345, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			
			
			AlarmManager alarm = (AlarmManager) this
					.getSystemService(Context.ALARM_SERVICE);
			// Keys outside 0 to 5 leave this at 1 millisecond.
			long intervalInMilis=1;
		  
			switch(intervalKey)
			{
			case 0:
				// The long cast applies to interval before multiplying, so large products such as
				// a year (365 * 24 * 60 * 60000 = 31,536,000,000) do not overflow int; for example
				// interval 3 with key 1 gives 3 * 60 * 60000 = 10,800,000 ms, three hours.
				intervalInMilis=(long) interval*1*60000;
				break;
			case 1:
				intervalInMilis=(long) interval*60*60000;
				break;
			case 2:
				intervalInMilis=(long) interval*24*60*60000;
				break;
			case 3:
				// Written with 60 * 1000 rather than 60000, which gives the same weekly value; for
				// example 2 weeks is 1,209,600,000 ms.
				intervalInMilis=(long) interval * 7 *24*60*60*1000;
				break;
			case 4:
				intervalInMilis=(long) interval*30*24*60*60000;
				break;
			case 5:
				intervalInMilis=(long) interval*365*24*60*60000;
				break;			
			}
					
			
			// The first trigger is the current time, so the service runs almost at once; RTC
			// alarms do not wake a sleeping device and fire when it next wakes.
			alarm.setRepeating(AlarmManager.RTC, cal.getTimeInMillis(),intervalInMilis, pIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Rebuilds the PendingIntent used by btnStartSchedule to cancel the alarm and then the
	 * PendingIntent itself.
	 */
	public  void btnCancelSchedules(View v) {

		Intent intent = new Intent(this, Wallpaper.class);
		PendingIntent pIntent = PendingIntent.getService(this, 12345, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarms = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
		if (pIntent != null) {
			alarms.cancel(pIntent);
			pIntent.cancel();
		}
	}

	
	/**
	 * Turns the daily wallpaper alarm on or off; its own request code keeps it separate from the
	 * auto change alarm.
	 */
	public void btnWallPerDay(boolean enable) {
		
		try {
			Intent intent = new Intent(this, WallpaperOfTheDay.class);
			PendingIntent pIntent = PendingIntent.getService(this, 123456, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		
			AlarmManager alarm = (AlarmManager) this
					.getSystemService(Context.ALARM_SERVICE);
			if (enable) {
				// Starts now and repeats every day.
				alarm.setRepeating(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis(),AlarmManager.INTERVAL_DAY, pIntent);
			} else {
				alarm.cancel(pIntent);
				pIntent.cancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean eventHandled = false;

		// Only the first back press of a held key is offered to the gallery page, which returns
		// true when it consumed the press.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {

			eventHandled = ((GalleryFragment) _fragments.get(GALLERY_FRAGMENT_POS)).onBackPressed();

		}

		if (!eventHandled)
			return super.onKeyDown(keyCode, event);
		else
			return eventHandled;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		// Hands the query to the search page, remembers it for titles and refilling, collapses the
		// search field and switches to the search tab.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

			String query = intent.getStringExtra(SearchManager.QUERY);
			((SearchFragment) _fragments.get(SEARCH_FRAGMENT_POS)).performSearch(query);
			lastSearchQuery = query;

			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setTitle(query);

			// searchView is null until the options menu has been created.
			if (searchView != null) {
				searchView.setQuery("", false);
				searchView.setIconified(true);
			}
			getSupportActionBar().selectTab(getSupportActionBar().getTabAt(SEARCH_FRAGMENT_POS));

		}
	}

	public void setSearchViewIconified(boolean iconified) {
		if (searchView != null) {
			searchView.setIconified(iconified);
		}
	}

	/**
	 * Serves the pre-built fragments from _fragments by position instead of creating them.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return _fragments.get(position);
		}

		/**
		 * Fixed at three, matching the entries added to _fragments in onCreate.
		 */
		@Override
		public int getCount() {
			// Show 3 total pages.
			return 3;
		}

		/**
		 * Returns the upper-cased title in the default locale; a position outside 0 to 2 returns
		 * null.
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			String s = null;

			Locale l = Locale.getDefault();

			switch (position) {
			case 0:
				s = getString(R.string.title_gallery).toUpperCase(l);
				break;
			case 1: {
				s = getString(R.string.title_search).toUpperCase(l);
				break;
			}
			case 2:
				s = getString(R.string.title_downloads).toUpperCase(l);
				break;
			}
			return s;

		}
	}

	/**
	 * Sets the bar title, showing the last query on the search tab and the app name elsewhere,
	 * then moves the pager to the tab's page.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

		String searchTitle = lastSearchQuery != null && !lastSearchQuery.isEmpty() ? lastSearchQuery
				: getResources().getString(R.string.app_name);
		getSupportActionBar()
				.setTitle(
						tab.getPosition() != SEARCH_FRAGMENT_POS ? getResources()
								.getString(R.string.app_name) : searchTitle);
		// The second setCurrentItem runs only if the first did not take effect.
		mViewPager.setCurrentItem(tab.getPosition());
		if (mViewPager.getCurrentItem() != tab.getPosition()) {
			mViewPager.setCurrentItem(tab.getPosition());

		}

	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
	}

	@Override
	protected void onPause() {
		// Clears both the disk and memory image caches every time the activity goes to the
		// background, so images are downloaded again on return.
		ImageLoader.getInstance().clearDiscCache();
		ImageLoader.getInstance().clearMemoryCache();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves each page's FragmentManager tag so getFragmentFromSavedInstanceState can find the
		// same fragment after recreation.
		if(_fragments.get(GALLERY_FRAGMENT_POS)!=null)
		{
			String fragTag = _fragments.get(GALLERY_FRAGMENT_POS).getTag();
			outState.putString(GALLERY_FRAGMENT_TAG_KEY, fragTag);
		}
		
		if(_fragments.get(SEARCH_FRAGMENT_POS)!=null)
		{
			String fragTag = _fragments.get(SEARCH_FRAGMENT_POS).getTag();
			outState.putString(SEARCH_FRAGMENT_TAG_KEY, fragTag);
		}
		
		if(_fragments.get(DOWNLOADS_FRAGMENT_POS)!=null){
			String fragTag = _fragments.get(DOWNLOADS_FRAGMENT_POS).getTag();
			outState.putString(DOWNLOADS_FRAGMENT_TAG_KEY, fragTag);
		}

		super.onSaveInstanceState(outState);
	}

	@SuppressLint("NewApi")
	class MyDragListener implements View.OnDragListener {
		@Override
		public boolean onDrag(View v, DragEvent event) {
			switch (event.getAction()) {

			case DragEvent.ACTION_DROP:
				// Dropped, reassign View to ViewGroup
				View view = (View) event.getLocalState();
				ViewGroup owner = (ViewGroup) view.getParent();
				owner.removeView(view);
				LinearLayout container = (LinearLayout) v;
				container.addView(view);
				view.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}
			// Returning true for every event keeps this view receiving the rest of the drag,
			// including the drop.
			return true;
		}
	}

	/**
	 * Lets other code refresh the downloads list without knowing which fragment holds it.
	 */
	public void notifyDownloadsDataSetChanged() {
		// If downloads fragment exists, update the downloads list view.
		if (_fragments.get(DOWNLOADS_FRAGMENT_POS) != null) {
			((DownloadsFragment) _fragments.get(DOWNLOADS_FRAGMENT_POS))
					.notifyDownloadsDataSetChanged();
		}
	}

	/**
	 * Any connectivity change makes the gallery and search pages recheck the network.
	 */
	private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			checkNetwork();

		}

	};

	private void registerReceivers() {
		registerReceiver(mConnReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));

	}

	@Override
	protected void onStart() {
		// Registered here and unregistered in onStop, so broadcasts arrive only while the activity
		// is visible.
		registerReceivers();
		super.onStart();

		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {

		// Any exception from unregistering is swallowed so stopping always reaches super.onStop.
		try {
			unregisterReceiver(mConnReceiver);
		} catch (Exception e) {

		}

		super.onStop();

		EasyTracker.getInstance(this).activityStop(this);

	}

	/**
	 * Only the gallery and search pages are asked; the downloads page is not.
	 */
	protected void checkNetwork() {
		if (_fragments.get(GALLERY_FRAGMENT_POS) != null) {
			((GalleryFragment) _fragments.get(GALLERY_FRAGMENT_POS)).checkNetwork(false);
		}

		if (_fragments.get(SEARCH_FRAGMENT_POS) != null) {
			((SearchFragment) _fragments.get(SEARCH_FRAGMENT_POS)).checkNetwork(false);
		}
	}

	/**
	 * Resets the stored query, empties and collapses the search field and restores the app name
	 * title; it does nothing before the menu has been created.
	 */
	public void clearSearch() {

		if (searchView != null) {
			lastSearchQuery = "";

			searchView.setQuery("", false);
			searchView.setIconified(true);

			getSupportActionBar().setTitle(
					(getResources().getString(R.string.app_name)));
		}

	}
	
	
	

	/**
	 * Opens the system chooser with a plain-text message holding a store link built from this
	 * app's package name.
	 */
	public  void shareApp()
	{
		
		
		final String shareBody = "Install this app to download and search free HD wallpapers @ https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
		
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"Pi Wallpaper");
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
		
		startActivity(Intent.createChooser(sharingIntent,getResources().getString(R.string.share_using)));
		
	}
	
	
	
}
