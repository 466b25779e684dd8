/*
 * Shows the patients of one account in a filterable, sortable list, and keeps that list in step
 * with the server through PatriarchService. On creation it shows the last list stored in the
 * per-account cache and, in the INITIAL sync state, asks the service for the latest list. Results
 * come back as broadcasts to the inner ResponseReceiver, which caches the list, requests details
 * for patients not yet cached, and moves the sync state on to SYNCING and then IDLE. When the
 * service reports a sid, the receiver also starts a license check that can show a terms dialog and
 * close the screen if the terms are declined.
 */
package za.co.alvovan.Mobile;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.util.cache.CacheManager;
import androidx.util.net.http.ObjectRequestCallback;
import androidx.util.net.http.Request;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import za.co.alvovan.Accounts.IO.AuthService;
import za.co.alvovan.Accounts.Model.GenericResponse;
import za.co.alvovan.Accounts.Model.License;
import za.co.alvovan.Accounts.Model.LicenseVersions;
import za.co.alvovan.Accounts.SettingsActivity;
import za.co.alvovan.Mobile.IO.PatriarchBroadcastReceiver;
import za.co.alvovan.Mobile.IO.PatriarchService;
import za.co.alvovan.Mobile.Model.Model;
import za.co.alvovan.Mobile.Model.ModelAdapter;
import za.co.alvovan.Mobile.Model.ModelList;
import za.co.alvovan.Mobile.Model.Patient;

/**
 * Implementing the swipe-refresh listener routes a pull-down to handleRefresh. The fields below
 * are shared between the UI callbacks and the inner ResponseReceiver, which changes them on this
 * activity's instance.
 */
public class PatientListActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener
{

	/**
	 * Launch this activity with the supplied account
	 * @param context
	 * @param account
	 */
	public static final void show(Context context, Account account)
	{		
		// Uses the application context as the class target and carries the account as a parcelable
		// extra, which onCreate reads back under PARAM_ACCOUNT.
		Intent intent = new Intent();
		intent.setClass(context.getApplicationContext(), PatientListActivity.class);
		intent.putExtra(PARAM_ACCOUNT, account);
		context.startActivity(intent);
	}
	
	private static final String TAG 	  = "PatListAct";
	

	/*
	 * Cache constants
	 */
	public static final String CACHE_LIST_LATEST   = "latest";
		
	/*
	 * Bundle parameters
	 */
	public static final String PARAM_ACCOUNT  	  = "account";
	
	/*
	 * Saved state
	 */
	public static final String STATE_STATE            = "state";
	public static final String STATE_PIN              = "pin";

	
	/**
	 * INITIAL means loadCache will start a fetch, onLatest moves the state to SYNCING once detail
	 * fetching begins, and onPatientListDone returns it to IDLE. The state is saved by ordinal, so
	 * reordering these constants changes how saved bundles restore.
	 */
	private enum SyncState    { INITIAL, LISTING, SYNCING, IDLE }
	/**
	 * Chooses the comparator in populateList; BY_DATE is the default.
	 */
	private enum Sort         { BY_DATE, BY_NAME }
	
	/*
	 * Model (data)
	 */
	private CacheManager                              	cache;
	
	/*
	 * Authenticated user
	 */
	private Account                                   	account;
	
	/*
	 * Service sid
	 */
	private String                                    	sid;
	
	/*
	 * Broadcast receivers
	 */
	private ResponseReceiver	                      	receiver;
	
	/**
	 * View (window id R.layout.activity_patient_list)
	 */
	private EditText                                  	patientFilter;
	private ListView                                  	listView_patients;
	private SwipeRefreshLayout                        	refresh;
		
	/*
	 * Sync state
	 */
	private SyncState                                 	state;
	
	/*
	 * Sort order
	 */
	private Sort                                      	sortBy = Sort.BY_DATE; 
	
	/**
	 * Most recent items from the server
	 */
	private ModelList                                 	latestItems;
	

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patient_list);
		 
		// Listen for service events
		Log.i(TAG, "Registering broadcast receiver");
	    // The receiver is registered before any service request below, so broadcasts sent in reply
	    // can be received; onDestroy unregisters it.
	    IntentFilter filter = new IntentFilter();
	    filter.addAction("za.co.alvovan.Mobile.IO.PatriarchService.MessageEvent");
	    filter.addAction("za.co.alvovan.Mobile.IO.PatriarchService.ErrorEvent");
	    filter.addAction("za.co.alvovan.Mobile.IO.PatriarchService.SidAcquiredEvent");
	    filter.addAction("za.co.alvovan.Mobile.IO.PatriarchService.LatestAcquiredEvent");
	    filter.addAction("za.co.alvovan.Mobile.IO.PatriarchService.PatientDetailEvent");
	    filter.addAction("za.co.alvovan.Mobile.IO.PatriarchService.PatientListDoneEvent");
	    filter.addCategory(Intent.CATEGORY_DEFAULT);
	    receiver = new ResponseReceiver();  
	    registerReceiver(receiver, filter);

	    // Resume from saved state
	    if (savedInstanceState != null)
	    {
	    	// Restores the sync state by ordinal: a saved 3 becomes IDLE, so loadCache only shows
	    	// the cached list, while a saved 0 becomes INITIAL and fetches again.
	    	state   = SyncState.values()[savedInstanceState.getInt(STATE_STATE)];
	    }
	    else
	    {
	    	state   = SyncState.INITIAL;
	    }
		    
	    // Set up our swipe refresh control 
	    refresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
	  	refresh.setOnRefreshListener(this);
		
	    // Set up the patient name filter
	  	patientFilter = (EditText) findViewById(R.id.patient_filter);
	  	patientFilter.addTextChangedListener(new TextWatcher()
	  	{
			// Every edit re-filters the list, but only once a list is loaded, because populateList
			// iterates latestItems.
			@Override public void afterTextChanged(Editable s) { if (latestItems != null) populateList(); }
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) { } 
	  	});
		
	  	// Wire up the patient list
		listView_patients = (ListView) findViewById(R.id.patient_list);
		listView_patients.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
			{
				// Open the patient if its details are cached
				Object item = listView_patients.getItemAtPosition(position);
				hideError();

				Patient patient = (Patient)item;
				try
				{
					// A row opens only when the patient's details are already cached; otherwise
					// the tap does nothing until onPatientDetail stores them. An exception from
					// the cache or from building the intent is shown in the error bar.
					if (cache.getObject(patient.getCacheId(), Patient.class) != null)
					{
						// Model.newIntent builds the intent for this item, and the account is
						// added so the next screen receives the same account.
						Intent intent = Model.newIntent(getApplicationContext(), item);
						intent.putExtra(PARAM_ACCOUNT, account);
						startActivity(intent);
					}
				}
				catch (Exception e)
				{
					showError(e.getMessage());
				}
			}
		});
		listView_patients.requestFocus();
		
		// Request the state of the console
		PatriarchService.getCurrentMessage(this);
		// Asks the service for its current message and error. The answers arrive as broadcasts to
		// the receiver above, which shows or hides the progress and error bars.
		PatriarchService.getCurrentError(this);

		// Find the account information
		account = getIntent().getParcelableExtra(PatientListActivity.PARAM_ACCOUNT);		
		
		// Open a cache instance
	    try
	    {
	    	// The cache is per account, so the account has to be read first. loadCache then shows
	    	// any cached list and, in the INITIAL state, starts the fetch.
	    	cache = new CacheManager(this, account);
	    	cache.open();

	    	loadCache(); 
	    }
	    catch (Exception e)
	    {
	    	Log.e(TAG, "Error opening cache ", e);
	    	showError(e.getMessage());
	    }
	    
	    // Enable syncing for installations upgraded to v15
	    SharedPreferences prefs = getApplicationContext().getSharedPreferences(account.name, Context.MODE_PRIVATE);
		// The flag defaults to true, so the first run for this account turns on automatic syncing
		// and then stores false; commit writes the flag synchronously.
		if (Boolean.valueOf(prefs.getBoolean("runonce_15", true))) 
		{
			Log.i(TAG, "Enabling sync adapter on first run after upgrade to version 15");
			ContentResolver.setIsSyncable(account, "za.co.alvovan.Mobile.provider", 1);
			ContentResolver.setSyncAutomatically(account, "za.co.alvovan.Mobile.provider", true);
			// addPeriodicSync takes seconds, so 1800 schedules a sync every 30 minutes with no
			// extras.
			ContentResolver.addPeriodicSync(account, "za.co.alvovan.Mobile.provider", Bundle.EMPTY, 1800);
			
			Log.i(TAG, "Disabling runonce");
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("runonce_15", false);
			edit.commit();			
		}
	    
	    // Keep the soft keyboard hidden
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	protected void onDestroy()
	{
		Log.i(TAG, "Unregistering broadcast receiver");
		// Pairs with the registration in onCreate. The service is then stopped, and clearExpired
		// is called on cached patients with 30 as its expiry argument.
		unregisterReceiver(receiver);
		
		Log.i(TAG, "Stopping Patriarch Service");
		stopService(new Intent(this, PatriarchService.class));
		
		if (cache != null)
		{
			Log.i(TAG, "Expunging old cached patients");
			cache.clearExpired(Patient.class, 30);
		}
		
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) 
	{
        // Replaces the stored intent so that later getIntent calls return it; the account field is
        // read only in onCreate, so it stays unchanged here.
        setIntent(intent);
	}
	

	@Override
	public void onRefresh() 
	{
		handleRefresh(null);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Only the sync state is saved; on recreation the list is reloaded from the cache.
		savedInstanceState.putInt(STATE_STATE, state.ordinal());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_patient_list, menu);
		
		// Makes every inflated item show as an action when there is room, whatever the menu
		// resource declares.
		for (int i=0; i<menu.size(); i++)
			menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) 
		{
			case R.id.menuitem_patient_list_settings     : handleSettings(null) ; break;
			case R.id.menuitem_patient_list_sort_by_date : handleSortDate(null) ; break;
			case R.id.menuitem_patient_list_sort_by_name : handleSortAlpha(null); break;
			case R.id.menuitem_patient_search            : handleSearch(null)   ; break;
			default 										  									    : break;
		}
		
		// Returns true for every id, unknown ones included, so the selection always counts as
		// handled.
		return true;
	}


	/**
	 * Handler for the settings menu item
	 * @param menu
	 */
	public void handleSettings(View menu) 
	{
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), SettingsActivity.class);
		intent.putExtra("account", account);
		// Passes the account and a fixed sheet identifier to the settings screen.
		intent.putExtra("sheetId", "372ad68a-45fb-466a-841d-c5c70336696e");
		startActivity(intent);
	}

	/**
	 * Handler for active search menu item
	 * @param menu
	 */
	public void handleSearch(View menu) 
	{
		onSearchRequested();
	}

	/**
	 * Handler for sort by name menu item
	 * @param menu
	 */
	public void handleSortAlpha(View menu) 
	{
		Log.i(TAG, "handleSortAlpha()");
		// Sorting needs a loaded list; before the first list arrives the choice is ignored and
		// sortBy stays unchanged.
		if (latestItems != null)
		{
			sortBy  = Sort.BY_NAME;
			populateList();
		}
	}

	/**
	 * Handler for sort by date menu item
	 * @param menu
	 */
	public void handleSortDate(View menu) 
	{
		Log.i(TAG, "handleSortDate()");
		if (latestItems != null)
		{
			sortBy  = Sort.BY_DATE;
			populateList();
		}
	}
	
	/**
	 * Handler for refresh
	 * @param menu
	 */
	public void handleRefresh(View menu) 
	{
		Log.i(TAG, "handleRefresh()");

		// A refresh is accepted only when no sync is running, and resetting the state to INITIAL
		// makes loadCache start a new fetch. During SYNCING the request is only logged.
		if (state == SyncState.IDLE || state == SyncState.INITIAL)
		{
			state = SyncState.INITIAL;
			loadCache(); 
		}
		else
		{
			Log.e(TAG, "Sync state is " + state.toString() + "... sync already running");
		}
	}
	
	@Override
	public boolean onSearchRequested()
	{
        Bundle appData = new Bundle();
        appData.putParcelable(PatientListActivity.PARAM_ACCOUNT, account);
        // Starts a search with no initial query and without global search. The account travels in
        // the app data bundle so the search screen receives it.
        startSearch(null, false, appData, false);
        return true;
	}

	
	/**
	 * Populates the patient list
	 */
	private void populateList() 
	{
		// Find the patient filter string
		String filter = patientFilter.getText().toString();

		// Keep the items matching the filter
		List<Model> filteredItems = new ArrayList<>();
		// Pattern.quote makes the typed text match literally, case-insensitively, anywhere in the
		// name: "an" matches "Jane" and "ANNA", while "a.b" matches only a literal "a.b".
		Pattern pattern = Pattern.compile(Pattern.quote(filter), Pattern.CASE_INSENSITIVE);
		for (Model model : latestItems)
		{
			if (model instanceof Patient)
			{
				String name = ((Patient)model).getName();
				if (filter.isEmpty() || pattern.matcher(name).find())
				{
					filteredItems.add(model);
				}
			}
			else
			{
				// Items that are not patients are kept whatever the filter says.
				filteredItems.add(model);
			}
		}

		// Sort 
		switch (sortBy)
		{
			case BY_DATE:
			{
				Collections.sort(filteredItems, new Comparator<Model>()
				{
					@Override
					public int compare(Model lhs, Model rhs)
					{
						// Uses Patient's own compareTo ordering.
						return ((Patient)lhs).compareTo((Patient)rhs);
					}
				});
				break;
			}
			case BY_NAME:
			{
				Collections.sort(filteredItems, new Comparator<Model>()
				{
					@Override
					public int compare(Model lhs, Model rhs)
					{
						Patient p1 = (Patient)lhs;
						Patient p2 = (Patient)rhs;
						// String.compareTo is case-sensitive and compares character codes, so
						// "Zoe" sorts before "adam".
						return p1.getName().compareTo(p2.getName());
					}
				});
				break;
			}
		}
		Model[] array = filteredItems.toArray(new Model[filteredItems.size()]);

		// Put into our display list
		ModelAdapter patientAdapter = new ModelAdapter(this, array, cache);
		// Each call builds a new adapter from the filtered array and the cache; onPatientDetail
		// later refreshes whichever adapter is current.
		listView_patients.setAdapter(patientAdapter);
	}


	/**
	 * Loads the cache 
	 */
	private void loadCache()
	{
		try
		{
			// Clear any errors
			hideError();
			
			// Load the latest list from the cache 
			ModelList items = (ModelList)cache.getObject(CACHE_LIST_LATEST, ModelList.class);
			// If nothing is cached, latestItems keeps its earlier value, so any rows already shown
			// stay until onLatest delivers.
			if (items != null)
			{
				latestItems = items;
				populateList();
			}

			// Only INITIAL starts a fetch, and the state remains INITIAL until onLatest moves it
			// to SYNCING.
			if (state == SyncState.INITIAL)
			{
				Log.i(TAG, "Sync state is " + state.toString() + "... kicking off sync");

				// Show progress 
				refresh.post(new Runnable()
				{
					@Override
					public void run()
					{
						refresh.setRefreshing(true);
					}
				}); 
				
				// Do it 
				PatriarchService.getLatest(this, account);
			}
			else
			{
				Log.w(TAG, "Sync state is " + state.toString() + "... ignoring sync");
			}
		}
		catch (Exception e)
		{
			showError(e.getMessage());
		}
	}
	
	/**
	 * Shows the progress message
	 * @param text
	 */
	private void showProgress(String text)
	{
		// Fetch views 
		LinearLayout container   	= (LinearLayout)findViewById(R.id.progress_bar);
		TextView 	messageView 	= (TextView)    findViewById(R.id.progress_text);

		// Set and show
		messageView.setText(text);
		// The bar stays visible until hideProgress, which the receiver calls when the service
		// clears its message.
		container.setVisibility(View.VISIBLE);	}
	
	/**
	 * Hides the progress message
	 */
	private void hideProgress()
	{
		// Fetch views 
		LinearLayout container   	= (LinearLayout)findViewById(R.id.progress_bar);
		TextView 	messageView 	= (TextView)    findViewById(R.id.progress_text);

		// Clear and hide
		messageView.setText("");
		container.setVisibility(View.GONE);
	}
	
	/**
	 * Shows the error message
	 * @param text
	 */
	private void showError(String text)
	{
		// Fetch views 
		LinearLayout container   	= (LinearLayout)findViewById(R.id.error_bar);
		TextView 	messageView 	= (TextView)    findViewById(R.id.error_text);

		// Set and show
		messageView.setText(text);
		container.setVisibility(View.VISIBLE);
	}

	/**
	 * Called before each cache load and each row tap, so an earlier error is cleared when a new
	 * attempt starts.
	 */
	private void hideError()
	{
		// Fetch views 
		LinearLayout container   	= (LinearLayout)findViewById(R.id.error_bar);
		TextView 	messageView 	= (TextView)    findViewById(R.id.error_text);

		// Clear and hide
		messageView.setText("");
		container.setVisibility(View.GONE);
	}
	
	/*
	 * BEGIN INTERNAL HELPER CLASSES
	 */
	public class LicenseOnClickListener implements DialogInterface.OnClickListener
	{
		/**
		 * The license version shown in the dialog; it is sent together with the sid when the user
		 * accepts.
		 */
		private int version;
		
		public LicenseOnClickListener(int version)
		{
			this.version = version;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Decline closes the screen. Accept sends the sid stored by onSid with this version
			// and passes the response's ok flag to onLicenseAcceptResult. A failed request is only
			// logged, so no dialog follows it.
			switch (which)
			{
				case DialogInterface.BUTTON_NEGATIVE:
				{
					PatientListActivity.this.finish();
					break;
				}
				case DialogInterface.BUTTON_POSITIVE:
				{
					AuthService.acceptLicense(sid, version, new ObjectRequestCallback<GenericResponse>()
					{
						@Override
						public void onObject(Request request, GenericResponse response)
						{
							PatientListActivity.this.onLicenseAcceptResult(response.isOk());
						}
						
						@Override
						public void onError(Request request, Throwable ex)
						{
							Log.e(TAG, "onLicenseAcceptResult()", ex);
						}
					});
					
					break;
				}
			}
		}
		
	}
	
	public void onLicenseVersionsResponse(LicenseVersions versions)
	{
		Log.i(TAG, "onLicenseVersionsResult()");
		Log.i(TAG, "Current license version is " + versions.getCurrent());
		Log.i(TAG, "User has " + (versions.getAccepted() == null ? "never accepted a license" : ("accepted version " + versions.getAccepted())));

		// Fetches the license text when no version has been accepted or the != check finds the
		// accepted value different from the current one; otherwise the check ends here.
		if (versions.getAccepted() == null || versions.getAccepted() != versions.getCurrent())
		{
			AuthService.getLicense(new ObjectRequestCallback<License>()
			{
				@Override
				public void onObject(Request request, License results)
				{
					PatientListActivity.this.onLicenseResult(results);
				}

				@Override
				public void onError(Request request, Throwable ex)
				{
					Log.e(TAG, "onLicenseResult()", ex);
				}
			});
		}
	}
	
	public void onLicenseResult(License results)
	{
		Log.i(TAG, "onLicenseResult");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		TextView tv = new TextView(this);
		// Linkify marks the web addresses in the summary, and LinkMovementMethod makes them
		// tappable inside the dialog.
		SpannableString s = new SpannableString(results.getSummary());
		Linkify.addLinks(s, Linkify.WEB_URLS);
		tv.setText(s);
		tv.setPadding(10, 10, 10, 10);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		
		builder.setTitle("Terms and Conditions");
		builder.setView(tv);
		
		// One listener serves both buttons and tells them apart by the button code it receives.
		LicenseOnClickListener listener = new LicenseOnClickListener(results.getVersion());
		builder.setPositiveButton("Accept", listener);
		builder.setNegativeButton("Decline", listener);
		builder.create().show();
	}

	public void onLicenseAcceptResult(boolean result)
	{
		Log.i(TAG, "onLicenseAcceptResult(" + result + ")");
		
		// A rejected acceptance shows an alert whose OK closes the screen; a successful one leaves
		// the list open.
		if (!result)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Network Error!");
			builder.setMessage("Unable to accept the current Terms and Conditions. Please try again later!");
			AlertDialog alert = builder.create();
			alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					PatientListActivity.this.finish();					
				}
			});
			alert.show();
		}
	}

	/**
	 * Handles service broadcasts
	 */
	public class ResponseReceiver extends PatriarchBroadcastReceiver
	{

		@Override
		public void onSetMessage(String message)
		{
			showProgress(message);	
		}

		@Override
		public void onClearMessage()
		{
			hideProgress();
		}

		@Override
		public void onSetError(String message)
		{
			showError(message);
		}

		@Override
		public void onClearError()
		{
			hideError();
		}
		
		/**
		 * Checks the terms and conditions of the current SID  
		 */
		@Override
		public void onSid(Context context, String sid)
		{
			// Stored for LicenseOnClickListener, which needs it when accepting. The license check
			// starts here and runs from the versions, to the license text, to the dialog.
			PatientListActivity.this.sid = sid;
			AuthService.licenseVersions(sid, new ObjectRequestCallback<LicenseVersions>()
			{
				@Override
				public void onObject(Request request, LicenseVersions results)
				{
					PatientListActivity.this.onLicenseVersionsResponse(results);
				}

				@Override
				public void onError(Request request, Throwable ex)
				{
					Log.e("BroadcastReceiver", "onLicenseVersionResult()", ex);
				}				
			});
		}
		

		@Override
		public void onLatest(Context context, String result, List<Model> items)
		{
			if (items != null)
			{
				// latestItems and the cached list are built separately from the same items.
				latestItems  = ModelList.fromList(CACHE_LIST_LATEST, items);
				
				try
				{
					// Put the patient list into the cache
					ModelList list  = ModelList.fromList(CACHE_LIST_LATEST, items);
					cache.putObject(list);
					
					// Find the items not in the cache, and fetch their details
					List<Model> patients = cache.findItemsNotCached(list);
					PatriarchService.getPatientList(context, account, patients);

					// Item loaded: the fetch ends with onPatientListDone
					state   = SyncState.SYNCING;
				}
				catch (Exception e)
				{
					showError(e.getMessage());
					// No fetch was started, so nothing else will end this sync
					onPatientListDone(context);
				}

				// The list is redrawn even if caching failed, because latestItems is already set.
				populateList();
			}
		}

		/**
		 * These service events are ignored on this screen.
		 */
		@Override public void onCumulativePdf(Context context, String message) { }
		@Override public void onGraph(Context context, byte[] data) { }
		@Override public void onRequestPdf(Context context, String message) { }

		@Override
		public void onPatientDetail(Context context, Patient patient)
		{
			if (patient != null)
			{
				try
				{
					// Once the detail is cached its row becomes tappable, and notifyDataSetChanged
					// lets the current adapter redraw its rows.
					cache.putObject(patient);
					ListView              listView = (ListView)findViewById(R.id.patient_list);
					ModelAdapter 	adapter  = (ModelAdapter)listView.getAdapter();
					adapter.notifyDataSetChanged();
				}
				catch (Exception e)
				{
					showError(e.getMessage());
				}
			}

		}
		
		@Override
		public void onPatientListDone(Context context)
		{
			Log.i("BroadcastReceiver", "Received onPatientListDone");
			
			// Ends the sync: it stops the spinner and lets handleRefresh start the next sync.
			state = SyncState.IDLE;
			refresh.setRefreshing(false);
		}
	}
}
