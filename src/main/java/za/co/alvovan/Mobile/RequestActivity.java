/*
 * Shows one request of a cached patient as an expandable list of its results, grouped by procedure
 * and narrowed by three procedure-type check boxes and a name filter, with menu actions to view or
 * share the request PDF, add tests and open indicators. onCreate registers ResponseReceiver, loads
 * the patient from the account's cache by the GUID extra, then calls populate, which rebuilds the
 * whole list after each filter change. View and share set a flag and ask PatriarchService for the
 * PDF. The receiver's onRequestPdf then reads the bytes from the cache, writes a temporary file,
 * launches the matching intent and resets both flags.
 */
package za.co.alvovan.Mobile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.util.cache.CacheManager;
import androidx.util.io.TempFileManager;
import androidx.util.net.http.ObjectRequestCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import za.co.alvovan.Accounts.IO.AuthService;
import za.co.alvovan.Mobile.IO.PatriarchBroadcastReceiver;
import za.co.alvovan.Mobile.IO.PatriarchService;
import za.co.alvovan.Mobile.Model.Model;
import za.co.alvovan.Mobile.Model.ModelGroupAdapter;
import za.co.alvovan.Mobile.Model.ModelGrouper;
import za.co.alvovan.Mobile.Model.Patient;
import za.co.alvovan.Mobile.Model.Request;
import za.co.alvovan.Mobile.Model.Result;

/**
 * Implements OnChildClickListener so that tapping a result row opens its cumulative view.
 */
public class RequestActivity extends Activity implements ExpandableListView.OnChildClickListener
{
	/**
	 * Context under which populate sends the READ label for the request's GUID.
	 */
	public static final String LABEL_CONTEXT_REQUISITION = "Patriarch.Requisition";

	public static final String PARAM_ACCOUNT = "account";
	public static final String PARAM_PATIENT_GUID = "patientGuid";
	/**
	 * Index into the patient's request list. It defaults to 0, the first request.
	 */
	public static final String PARAM_SELECTED = "selected";

	private static final String TAG = "RequestActivity";

	private CacheManager cache;

	private Account account;
	private Patient patient;
	private Request request;

	/**
	 * Read by every populate call, so it must stay within the range of patient.getRequests().
	 */
	private int selected;

	private CheckBox checkBoxLab;
	private CheckBox checkBoxMic;
	private CheckBox checkBoxPth;
	private EditText testFilter;

	/**
	 * shareRequestPdf and viewRequestPdf are set by handleShare and handleView before the PDF is
	 * requested. onRequestPdf acts on each one that is true and then clears both.
	 */
	private boolean shareRequestPdf;
	private boolean viewRequestPdf;

	/**
	 * Replaced on every populate. onChildClick maps list positions through it, so it must match
	 * the adapter currently on the list.
	 */
	private ModelGrouper<Result> grouper;

	private TempFileManager temp;

	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private ResponseReceiver receiver;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_request);

		Log.i(TAG, "Registering broadcast receiver");
		// Listens for message, error and request-PDF actions. It is registered before the patient
		// loads, so events that arrive while the activity starts still reach the bars.
		IntentFilter filter = new IntentFilter();
		filter.addAction("za.co.alvovan.Mobile.IO.PatriarchService.MessageEvent");
		filter.addAction("za.co.alvovan.Mobile.IO.PatriarchService.ErrorEvent");
		filter.addAction("za.co.alvovan.Mobile.IO.PatriarchService.RequestPdfEvent");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new ResponseReceiver();
		registerReceiver(receiver, filter);

		// Set up Test filter
		testFilter = (EditText)this.findViewById(R.id.test_filter);
		// Every edit of the filter text rebuilds the list through populate.
		testFilter.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{
				populate();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});

		// Set up the CheckBox click listener
		checkBoxLab = (CheckBox)findViewById(R.id.checkbox_lab);
		// Each check box click rebuilds the list using the new check states.
		checkBoxLab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				populate();
			}
		});

		checkBoxMic = (CheckBox)findViewById(R.id.checkbox_mic);
		checkBoxMic.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				populate();
			}
		});

		checkBoxPth = (CheckBox)findViewById(R.id.checkbox_pth);
		checkBoxPth.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				populate();
			}
		});

		temp = new TempFileManager(this);

		// Get extras
		account = getIntent().getParcelableExtra(PARAM_ACCOUNT);
		String patientGuid = getIntent().getStringExtra(PARAM_PATIENT_GUID);
		selected = getIntent().getIntExtra(PARAM_SELECTED, 0);

		// Open cache
		try
		{
			// The cache is opened per account. A failure while opening it or reading the patient
			// is only logged, and leaves patient null, which selects the empty view below.
			cache = new CacheManager(this, account);
			cache.open();

			// Get patient
			patient = (Patient) cache.getObject(patientGuid, Patient.class);
		}
		catch (Exception x)
		{
			Log.e(TAG, "Error opening cache", x);
		}

		// Show the patient, if one was loaded from the cache
		if (patient != null)
		{
			populate();
		}
		else
		{
			// Create an empty view
			TextView t = new TextView(this);
			t.setText("No patient provided");
			t.setGravity(Gravity.CENTER);
			// Replacing the content view drops the request layout, so populate is not called on
			// this branch.
			setContentView(t);
		}

		// Made after the receiver is registered, so any message broadcast this call prompts is
		// delivered to it.
		PatriarchService.getCurrentMessage(this);
	}

	/**
	 * Rebuilds the header, the filtered list and its adapter from scratch. It needs a non-null
	 * patient and a valid selected index.
	 */
	private void populate()
	{
		// Set the patient icon
		ImageView icon = (ImageView)findViewById(R.id.request_detail_icon);
		icon.setImageResource(patient.getGenderImageResource());

		// Set the patient name to the view
		TextView name = (TextView)findViewById(R.id.request_detail_name);
		name.setText(patient.getName());

		// Get the request that was selected for the activity
		request = patient.getRequests().get(selected);

		// Set the request title to the view
		TextView title = (TextView)findViewById(R.id.request_detail_number);
		title.setText(request.getNumber());

		// Get the results of the request
		List<Result> results = request.getResults();

		// Filter by procedure type and test name
		boolean lab = checkBoxLab.isChecked();
		boolean mic = checkBoxMic.isChecked();
		boolean pth = checkBoxPth.isChecked();
		String filter = testFilter.getText().toString();
		// Pattern.quote makes the typed text literal, so "." or "(" match only themselves. With
		// CASE_INSENSITIVE, a filter of "hb" finds "HbA1c".
		Pattern pattern = Pattern.compile(Pattern.quote(filter), Pattern.CASE_INSENSITIVE);
		List<Result> filtered = new ArrayList<Result>();
		for (Result ftr : results)
		{
			// A match starts true. A LAB, MIC or PTH result takes its check box state, and a
			// result of any other type is kept unless the name filter rejects it. For example, a
			// LAB result with Lab unchecked is dropped, and a MIC result named "Culture" with Mic
			// checked is dropped when the filter is "glu".
			boolean matches = true;
			if (ftr.getProcedureType().equals("LAB")) matches = lab;
			if (ftr.getProcedureType().equals("MIC")) matches = mic;
			if (ftr.getProcedureType().equals("PTH")) matches = pth;
			if (!filter.isEmpty() && !pattern.matcher(ftr.getName()).find()) matches = false;
			if (matches) filtered.add(ftr);
		}

		// Create a grouper for the results
		grouper = new ModelGrouper<Result>(filtered)
		{
			@Override
			public String getGroupId(Result model)
			{
				return model.getProcedureCode();
			}

			@Override
			public String getGroupName(Result model)
			{
				return model.getProcedure();
			}
		};

		ExpandableListView listResults = (ExpandableListView)findViewById(R.id.request_result_list);
		// A new adapter replaces the old one on each call, which discards the expansion state, so
		// the loop below expands every group again.
		ModelGroupAdapter adapter = new ModelGroupAdapter(this, R.layout.listgroup_result, grouper);
		listResults.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
		listResults.setOnChildClickListener(this);
		listResults.setAdapter(adapter);

		// Expand all groups
		for (int i = 0; i < adapter.getGroupCount(); i++) listResults.expandGroup(i);

		// Update the read status of the request
		if (!request.isRead())
		{
			request.setLabel("READ");
			PatriarchService.setPatient(this, patient);
			PatriarchService.setLabel(this, account, LABEL_CONTEXT_REQUISITION, "READ", request.getGuid());
		}
	}

	@Override
	protected void onDestroy()
	{
		Log.i(TAG, "Unregistering broadcast receiver");
		unregisterReceiver(receiver);

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_request, menu);

		// Every inflated item is shown in the action bar when there is room.
		for (int i = 0; i < menu.size(); i++) menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.menuitem_request_view:
			handleView(null);
			break;
		case R.id.menuitem_request_share:
			handleShare(null);
			break;
		case R.id.menuitem_request_indicators:
			handleIndicators(null);
			break;
		case R.id.menuitem_request_addtest:
			handleAddTest(null);
			break;
		}

		// Returns true for any item, including ids not handled above.
		return true;
	}

	public void handleIndicators(View source)
	{
		Intent i = new Intent();
		i.setClass(this, IndicatorsActivity.class);

		startActivity(i);
	}

	public void handleView(View source)
	{
		// Checks that some installed app handles PDFs before starting the download. The receiver
		// checks again once the real file Uri exists.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setType("application/pdf");
		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
		if (activities.size() > 0)
		{
			viewRequestPdf = true;
			PatriarchService.getRequestPdf(this, account, request);
		}
		else
		{
			showError("No PDF viewer installed");
		}
	}

	public void handleShare(View source)
	{
		// No handler check is made here, because the share chooser is shown once the PDF arrives.
		shareRequestPdf = true;
		PatriarchService.getRequestPdf(this, account, request);
	}

	/**
	 * Opens a dialog whose message shows the recipient, the request number and the patient's name.
	 * On Add, the typed text and the request GUID go to AuthService.addTest after an auth token is
	 * obtained.
	 */
	public void handleAddTest(View source)
	{
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		input.setLines(5);
		input.setGravity(Gravity.TOP | Gravity.LEFT);

		new AlertDialog.Builder(this).setTitle("Add Test").setMessage("To: Client Services\nSubject: Add tests for #" + request.getNumber() + "\nPatient: " + patient.getName() + "\nTests:")
				.setView(input).setPositiveButton("Add", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						AccountManager manager = AccountManager.get(getApplicationContext());
						// true asks AccountManager to notify on an authentication failure. The
						// null handler makes the callback run on the main thread.
						manager.getAuthToken(account, "za.co.alvovan.Accounts", true, new AccountManagerCallback<Bundle>()
						{
							public void run(AccountManagerFuture<Bundle> future)
							{
								try
								{
									Bundle bnd = future.getResult();
									String sid = bnd.getString(AccountManager.KEY_AUTHTOKEN);

									// Send the request to the service
									AuthService.addTest(sid, request.getGuid(), input.getText().toString(), new ObjectRequestCallback<Boolean>()
									{
										@Override
										public void onObject(androidx.util.net.http.Request request, Boolean result)
										{
											// A false result shows no message. Only true confirms
											// the request was sent.
											if (result)
											{
												Toast.makeText(RequestActivity.this, "Your request has been successfully sent", Toast.LENGTH_LONG).show();
											}
										}

										@Override
										public void onError(androidx.util.net.http.Request request, Throwable error)
										{
											Toast.makeText(RequestActivity.this, "Error sending test add-on request: " + error.getMessage(), Toast.LENGTH_LONG).show();
										}
									});
								}
								catch (Exception x)
								{
									// Covers any failure while obtaining the token or while
									// starting the send.
									Toast.makeText(RequestActivity.this, "Unable to acuire authentication token", Toast.LENGTH_LONG).show();
									Log.e(TAG, "Problem getting auth token!", x);
								}
							}
						}, null);
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
					}
				}).create().show();
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
	{
		Result result = grouper.getChild(groupPosition, childPosition);
		// Results with an empty code open nothing. Others open CumulativeActivity for that test.
		// The click is consumed in both cases.
		if (!result.getCode().equals(""))
		{
			Intent intent = new Intent();
			intent.setClass(this, CumulativeActivity.class);
			intent.putExtra("account", account);
			intent.putExtra("patientGuid", patient.getGuid());
			intent.putExtra("testCode", result.getCode());
			intent.putExtra("testName", result.getName());
			startActivity(intent);
		}
		return true;
	}

	/**
	 * These four helpers toggle the progress and error bars in the request layout, and are shared
	 * by the receiver callbacks.
	 */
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

	/**
	 * Routes service broadcasts to the progress and error bars and handles PDF arrival. The other
	 * callbacks have no effect here.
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
		public void onSetError(String error)
		{
			showError(error);
		}

		@Override
		public void onClearError()
		{
			hideError();
		}

		@Override
		public void onRequestPdf(Context context, String guid)
		{
			try
			{
				// This local cache shadows the activity's field only within the try block.
				CacheManager cache = new CacheManager(context, account);
				cache.open();
				byte[] data = cache.getBytes("za.co.alvovan.report.type.RequisitionPdf", guid);
				// When no bytes are cached for the GUID, nothing is shown, but the flags are still
				// reset below.
				if (data != null)
				{
					try
					{
						if (viewRequestPdf)
						{
							// The view copy is named by the patient GUID. The share copy below is
							// named name_gender_idNumber.pdf, so the attachment name identifies
							// the patient.
							File file = temp.getTempFile(patient.getGuid() + ".pdf");
							FileOutputStream fos = new FileOutputStream(file);
							try
							{
								fos.write(data);
							}
							finally
							{
								fos.close();
							}

							// Present options for app to handle PDF
							Intent intent = new Intent(Intent.ACTION_VIEW);
							Uri uri;
							try
							{
								uri = FileProvider.getUriForFile(context, "za.co.alvovan.FileProvider", file);
							}
							catch (IllegalArgumentException x)
							{
								// fall back to a plain file Uri
								StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
								StrictMode.setVmPolicy(builder.build());
								uri = Uri.fromFile(file);
							}
							intent.setDataAndType(uri, "application/pdf");
							// NO_HISTORY keeps the viewer out of the back stack. The read grant
							// lets the receiving app open the content Uri.
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

							PackageManager pm = getPackageManager();
							// Resolved again with the real Uri and type, since the type-only query
							// in handleView may match different apps.
							List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
							if (activities.size() > 0)
							{
								startActivity(intent);
							}
							else
							{
								showError("No PDF viewer could be found");
							}
						}

						// This is a separate if rather than an else, so one event can both view
						// and share when both flags are set.
						if (shareRequestPdf)
						{
							File file = temp.getTempFile(patient.getName() + "_" + patient.getGender() + "_" + patient.getIdNumber() + ".pdf");
							FileOutputStream fos = new FileOutputStream(file);
							try
							{
								fos.write(data);
							}
							finally
							{
								fos.close();
							}

							// Present options for app to share PDF
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("application/pdf");
							// Only add email if present
							if (!patient.getEmail().equals("NOT AVAILABLE"))
								intent.putExtra(Intent.EXTRA_EMAIL, new String[] { patient.getEmail() });
							intent.putExtra(Intent.EXTRA_PHONE_NUMBER, patient.getTelephoneMobile());
							intent.putExtra(Intent.EXTRA_SUBJECT, "Acme Lab Patient Report for " + patient.getName());
							intent.putExtra(Intent.EXTRA_TEXT, "Please find the patient requisition report attached");
							Uri uri;
							try
							{
								uri = FileProvider.getUriForFile(context, "za.co.alvovan.FileProvider", file);
							}
							catch (IllegalArgumentException x)
							{
								// fall back to a plain file Uri
								StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
								StrictMode.setVmPolicy(builder.build());
								uri = Uri.fromFile(file);
							}
							intent.putExtra(Intent.EXTRA_STREAM, uri);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							startActivity(Intent.createChooser(intent, "Share Request"));
						}
					}
					catch (IOException x)
					{
						// Only write failures reach the error bar. Any other exception is logged
						// by the outer catch.
						showError("Error saving temp PDF data to drive: " + x.getMessage());
					}
				}
			}
			catch (Exception x)
			{
				Log.e("BroadcastReceiver", "Unable to load request PDF", x);
			}
			finally
			{
				// The local cache from the try block is out of scope here, so this clears the
				// requisition PDFs through the activity's cache field opened in onCreate. It runs
				// whether loading succeeded or failed.
				cache.clearObjects("za.co.alvovan.report.type.RequisitionPdf");
			}

			// Both flags are reset after every PDF event, so a later event does nothing unless
			// view or share sets a flag again.
			viewRequestPdf = false;
			shareRequestPdf = false;
		}

		@Override
		public void onGraph(Context context, byte[] bytes)
		{
			// Not used
		}

		@Override
		public void onCumulativePdf(Context context, String guid)
		{
			// Not used
		}

		@Override
		public void onLatest(Context context, String guid, List<Model> list)
		{
			// Not used
		}

		@Override
		public void onPatientListDone(Context context)
		{
			// Not used
		}

		@Override
		public void onPatientDetail(Context context, Patient patient)
		{
			// Not used
		}

		@Override
		public void onSid(Context context, String sid)
		{
			// Not used
		}
	}
}
