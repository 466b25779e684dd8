package za.co.alvovan.Mobile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.util.cache.CacheManager;

import java.io.IOException;
import java.util.List;

import za.co.alvovan.Mobile.IO.PatriarchService;
import za.co.alvovan.Mobile.Model.Model;
import za.co.alvovan.Mobile.Model.ModelAdapter;
import za.co.alvovan.Mobile.Model.Patient;

/**
 * Runs a patient search from a search intent. It gets an auth token for the account and searches
 * with it. On a tap it loads the full patient, caches it and opens it.
 */
public class SearchActivity extends Activity
{
	public static final String TAG = "SearchActivity";

	public static final String PARAM_ACCOUNT = "account";

	public static final String STATE_DONE = "done";

	ListView listView_results;

	private Account account;

	private SearchAsyncTask searchTask;
	private Throwable searchError;
	private PatientAsyncTask patientTask;
	private Throwable patientError;

	/**
	 * The token is kept so later patient loads reuse it without signing in again.
	 */
	private String sid;
	private String query;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search);

		// Set click listener on patient list
		listView_results = (ListView)findViewById(R.id.search_list);
		listView_results.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long itemId)
			{
				// Cancel the current patient task, if any
				if (patientTask != null)
				{
					// A cancelled task reports through onCancelled instead of onPostExecute, so
					// its result never opens a patient.
					patientTask.cancel(true);
					patientTask = null;
				}

				// Get the patient model that was clicked
				Object item = listView_results.getItemAtPosition(position);

				// Clear any search error
				hideError();

				// Start the patient load operation
				Patient patient = (Patient)item;
				beginPatient(sid, patient);
			}
		});

		final Intent queryIntent = getIntent();
		final String queryAction = queryIntent.getAction();
		// Only search intents start anything; any other launch leaves the list empty.
		if (Intent.ACTION_SEARCH.equals(queryAction))
		{
			query = queryIntent.getStringExtra(SearchManager.QUERY);

			// The account comes in the search's app data bundle, not as a plain extra.
			Bundle appData = getIntent().getBundleExtra(SearchManager.APP_DATA);
			if (appData != null)
			{
				// Get the account
				account = appData.getParcelable(PARAM_ACCOUNT);
				beginSearch(account);
			}
			else showError("No account provided!");
		}
	}

	private void showProgress(String message)
	{
		LinearLayout bar = (LinearLayout)findViewById(R.id.progress_bar);
		TextView text = (TextView)findViewById(R.id.progress_text);

		text.setText(message);
		bar.setVisibility(View.VISIBLE);
	}

	private void hideProgress()
	{
		LinearLayout bar = (LinearLayout)findViewById(R.id.progress_bar);
		TextView text = (TextView)findViewById(R.id.progress_text);

		text.setText("");
		bar.setVisibility(View.GONE);
	}

	private void showError(String message)
	{
		LinearLayout bar = (LinearLayout)findViewById(R.id.error_bar);
		TextView text = (TextView)findViewById(R.id.error_text);

		text.setText(message);
		bar.setVisibility(View.VISIBLE);
	}

	private void hideError()
	{
		LinearLayout bar = (LinearLayout)findViewById(R.id.error_bar);
		TextView text = (TextView)findViewById(R.id.error_text);

		text.setText("");
		bar.setVisibility(View.GONE);
	}

	private void beginAuthenticate(Account account)
	{
		showProgress("Signing in...");

		AccountManager manager = AccountManager.get(this);
		// With no activity passed, the account manager launches no sign-in screen itself. A null
		// handler runs the callback on the main thread.
		manager.getAuthToken(account, "za.co.alvovan.Accounts", null, null, new GetAuthTokenCallback(), null);
	}

	/**
	 * The overload is chosen by argument type: this one starts authentication, and the String one
	 * runs the search once a token is known.
	 */
	private void beginSearch(Account account)
	{
		beginAuthenticate(account);
	}

	private void beginSearch(String sid)
	{
		showProgress("Searching...");
		hideError();

		// Create and execute the asynchronous search task for the account
		searchTask = new SearchAsyncTask();
		// sid and query reach doInBackground as params[0] and params[1].
		searchTask.execute(sid, query);
	}

	public void onSearchResult(List<Model> models)
	{
		// Clear the search task and hide the progress bar
		searchTask = null;
		hideProgress();

		// Check for null or no search results
		if (models != null)
		{
			// Check if we got any results in the response
			if (models.size() > 0)
			{
				// Get the results as a model array
				Model[] patients = models.toArray(new Model[models.size()]);

				// Create a new ModelAdapter for the Patients
				ModelAdapter adapter = new ModelAdapter(this, patients);

				// Set the adapter as the list views adapter
				listView_results.setAdapter(adapter);
			}
			else
			{
				showError("No patients found");
			}
		}
		else
		{
			// We got an error from the search operation, check which one
			Log.e(TAG, "Search failed", searchError);
			try
			{
				// The error is rethrown so the catch clauses choose the message by type:
				// IOException gives a fixed text, anything else shows its own message.
				throw searchError;
			}
			catch (IOException x)
			{
				showError("Communication Error");
			}
			catch (Throwable t)
			{
				// Unexpected error
				showError(t.getMessage());
			}
		}
	}

	public void onSearchCancel()
	{
	}

	private void beginPatient(String sid, Patient patient)
	{
		showProgress("Fetching patient " + patient.getName());

		// Create and execute the asynchronous patient task for the account
		patientTask = new PatientAsyncTask();
		patientTask.execute(sid, patient.getGuid());
	}

	private void onPatientResult(Patient patient)
	{
		hideProgress();
		patientTask = null;

		// Check whether the patient was loaded
		if (patient != null)
		{
			// Add the patient to the cache
			try
			{
				// The patient goes into this account's cache before the next screen opens, so a
				// screen that looks it up there by GUID, as RequestActivity does, finds it. If
				// caching fails, nothing is opened.
				CacheManager cache = new CacheManager(this, account);
				cache.open();
				cache.putObject(patient);

				// Open the patient with the current account
				Intent i = Model.newIntent(this, patient);
				i.putExtra(PARAM_ACCOUNT, account);
				startActivity(i);
			}
			catch (Exception x)
			{
				showError("Failed to save patient to cache");
			}
		}
		else
		{
			// We got an error from the patient operation
			Log.e(TAG, "Error loading patient", patientError);
			showError("Error loading patient ");
		}
	}

	private void onPatientCancel()
	{
		hideProgress();
		patientTask = null;
	}

	public class SearchAsyncTask extends AsyncTask<String, Void, List<Model>>
	{
		@Override
		protected List<Model> doInBackground(String... params)
		{
			String sid = params[0];
			String query = params[1];
			try
			{
				List<Model> models = PatriarchService.search(sid, query);
				return models;
			}
			catch (Exception x)
			{
				// The exception reaches the main thread through this field. AsyncTask makes writes
				// made in doInBackground visible in onPostExecute.
				searchError = x;
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<Model> models)
		{
			onSearchResult(models);
		}

		@Override
		protected void onCancelled()
		{
			onSearchCancel();
		}
	}

	public class PatientAsyncTask extends AsyncTask<String, Void, Patient>
	{
		@Override
		protected Patient doInBackground(String... params)
		{
			String sid = params[0];
			String guid = params[1];
			try
			{
				Patient patient = PatriarchService.patient(sid, guid);
				return patient;
			}
			catch (Exception x)
			{
				patientError = x;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Patient patient)
		{
			onPatientResult(patient);
		}

		@Override
		protected void onCancelled()
		{
			// A task replaced by a later tap leaves the later task and its progress alone.
			if (patientTask == this) onPatientCancel();
		}
	}

	private class GetAuthTokenCallback implements AccountManagerCallback<Bundle>
	{
		@Override
		public void run(AccountManagerFuture<Bundle> result)
		{
			// Progress is hidden first; beginSearch then shows its own progress text.
			hideProgress();

			// The token is a named value in the bundle. The name of the value
			// is stored in the constant AccountManager.KEY_AUTHTOKEN.
			try
			{
				Bundle bundle = result.getResult();

				// An error message in the bundle takes precedence over any token.
				String errorMessage = bundle.getString(AccountManager.KEY_ERROR_MESSAGE);
				Intent signIn = bundle.getParcelable(AccountManager.KEY_INTENT);
				if (errorMessage != null)
				{
					showError(errorMessage);
				}
				else if (signIn != null)
				{
					// The account needs its password again: the sign-in screen asks for it.
					startActivity(signIn);
				}
				else
				{
					sid = bundle.getString(AccountManager.KEY_AUTHTOKEN);
					beginSearch(sid);
				}
			}
			catch (Exception x)
			{
				showError(x.getMessage());
			}
		}
	}
}
