/*
 * Collects a username and password for an account in the realm carried by the Registration passed
 * in the intent, checks the username's availability with AuthService and then creates the account.
 * The availability field gates creation: handleCreation starts a check while it is UNKNOWN,
 * refuses while it is CHECKING or UNAVAILABLE, and calls AuthService.create only when it is
 * AVAILABLE. Any edit to the username resets it to UNKNOWN. activityState records which request
 * was last started, so handleRetry can repeat it after a network (IOException) failure shows the
 * retry panel. Success leads through a dialog to LoginActivity, and other create errors open
 * ErrorMessageActivity, whose return restores the create button.
 */
package za.co.alvovan.Accounts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.util.net.http.ObjectRequestCallback;
import androidx.util.net.http.Request;

import java.io.IOException;

import za.co.alvovan.Accounts.IO.AuthService;
import za.co.alvovan.Accounts.Model.Registration;

public class CreateActivity extends Activity {

	
	public static final String TAG = "Accounts.CreateActivity";
	public static final String PARAM_REGISTRATION = "registration";
	
	/**
	 * Which request handleRetry repeats; REQUEST_NULL makes a retry only restore the form.
	 */
	public enum RetryState {
		REQUEST_NULL,
		REQUEST_ACCOUNT_CREATE,
		REQUEST_AVAILABILITY
	}
	
	/**
	 * Result of the last availability check for the current username text.
	 */
	private enum Availability {
		UNKNOWN,
		CHECKING,
		AVAILABLE,
		UNAVAILABLE
	}
	
	public RetryState activityState = RetryState.REQUEST_NULL;
	
	private Registration registration;
	/**
	 * Each is non-null while its request runs; beginCheckAvailability starts no second check while
	 * availableTask is set, and onDestroy cancels whichever are still running.
	 */
	private AsyncTask<?, ?, ?> createTask, availableTask;
	private EditText editText_username, editText_password, editText_confirm;
	private TextView textView_available;
	private Availability availability = Availability.UNKNOWN;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		// The activity expects this extra, because every request reads the realm from it and
		// create also reads the registration guid.
		registration = (Registration) intent.getParcelableExtra(PARAM_REGISTRATION);
		
		setContentView(R.layout.activity_create);
		
		editText_username = (EditText) findViewById(R.id.desired_username_edit);
		editText_password = (EditText) findViewById(R.id.desired_password_edit);
		editText_confirm = (EditText) findViewById(R.id.confirm_password_edit);
		textView_available = (TextView) findViewById(R.id.username_available_label);
		
		// Any edit invalidates the previous availability result
		editText_username.addTextChangedListener(new TextWatcher() {
			
		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }
	
		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    }
	
		    @Override
		    public void afterTextChanged(Editable s) {
		        Log.i(TAG, "Resetting available status");
		        availability = Availability.UNKNOWN;
		        textView_available.setText("");
		    }
		});
		
		
		// Fires on both gaining and losing focus, but only starts a check while availability is
		// UNKNOWN, so unchanged text is not checked twice.
		editText_username.setOnFocusChangeListener(new View.OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				Log.i(TAG, "Focus changed " + availability.toString());
				String username = editText_username.getText().toString();
				if(username != null && availability == Availability.UNKNOWN){
					beginCheckAvailability( 
						username, 
						registration.getRealm(), 
						false
					);	
				}
			}
		});
	}

	/**
	 * Cancels any request still running when the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		if(availableTask != null){
			availableTask.cancel(true);
		}
		if(createTask != null){
			createTask.cancel(true);
		}
		super.onDestroy();
	}
	
	/**
	 * Reached on return from ErrorMessageActivity, which createError starts for a result, and puts
	 * the create button back in place of its progress bar.
	 */
	@Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
		hideCreateProgress();
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	public void showCreateProgress(){
		((Button) findViewById(R.id.create_button)).setVisibility(View.GONE);
		((ProgressBar) findViewById(R.id.create_progress)).setVisibility(View.VISIBLE);
	}
	
	
	public void hideCreateProgress(){
		((Button) findViewById(R.id.create_button)).setVisibility(View.VISIBLE);
		((ProgressBar) findViewById(R.id.create_progress)).setVisibility(View.GONE);
	}
	
	
	/**
	 * If a check is already running, this call only updates activityState. With createOnSuccess
	 * true, a successful check calls handleCreation, which then finds AVAILABLE and goes straight
	 * to create.
	 */
	public void beginCheckAvailability(String username, String realm, final Boolean createOnSuccess){
		activityState = RetryState.REQUEST_AVAILABILITY;
		if(availableTask == null) {
			textView_available.setText("Checking availability...");
			textView_available.setTextColor(Color.DKGRAY);
			availability = Availability.CHECKING;
			availableTask = AuthService.available(
				username,
				realm,
				new ObjectRequestCallback<Boolean>() {
					@Override
					public void onObject(Request request, Boolean object) {
						// Worked case: handleCreation with UNKNOWN shows progress and calls here
						// with true; this sets AVAILABLE, handleCreation(null) re-reads the
						// fields, and AuthService.create runs.
						availability = Availability.AVAILABLE;
						textView_available.setText("Available!");
						textView_available.setTextColor(Color.rgb(0, 128, 0));
						// Cleared before handleCreation, which records the create request for retry
						// and shows its progress.
						activityState = RetryState.REQUEST_NULL;
						showForm();
						if(createOnSuccess){
							handleCreation(null);
						}
						// Cleared only after the chained create is started, so a later edit can
						// start a fresh check.
						availableTask = null;
					}
	
					@Override
					public void onError(Request request, Throwable exception) {
						// Any failure, including a network one, marks the name UNAVAILABLE.
						// handleCreation then refuses until the text is edited or a retry
						// succeeds; activityState stays REQUEST_AVAILABILITY, so a retry repeats
						// the check.
						availability = Availability.UNAVAILABLE;
						hideCreateProgress();
						if(exception instanceof IOException){
							textView_available.setText("Error Checking Availability");
							textView_available.setTextColor(Color.RED);
							showRetry(false);
						} else {	
							if(exception != null){
								textView_available.setText(exception.getMessage());
								textView_available.setTextColor(Color.RED);
							}
						}
						availableTask = null;
					}
				}
			);			
		}
	}
	
	
	/**
	 * Restores the form first and then repeats the recorded request; with REQUEST_NULL it only
	 * restores the form.
	 */
	public void handleRetry(View view){
		Log.i(TAG, "Retry : " + activityState);
		showForm();
        switch (activityState) {
	        case REQUEST_ACCOUNT_CREATE:
	        	handleCreation(null);
	            break;
	        case REQUEST_AVAILABILITY:
	        	beginCheckAvailability(
					editText_username.getText().toString(),
					registration.getRealm(),
					false
				);
	            break;
            default:
	            break;
        }
	}
	
	
	/**
	 * Shows just the loading panel and hides the retry panel, form and button bar.
	 */
	public void showLoading(){
		((LinearLayout) findViewById(R.id.loading)).setVisibility(View.VISIBLE);
		((LinearLayout) findViewById(R.id.retry)).setVisibility(View.GONE);
		((ScrollView) findViewById(R.id.content)).setVisibility(View.GONE);
		((LinearLayout) findViewById(R.id.button_bar)).setVisibility(View.GONE);
	}
	
	
	/**
	 * With fullscreen true the retry panel fills the parent and the form is hidden; otherwise it
	 * stacks vertically with a divider above the still-visible form. The button bar is hidden
	 * either way, leaving retry as the way forward.
	 */
	public void showRetry(boolean fullscreen){
		Log.i(TAG, "Show Retry fragment");
		((ProgressBar) findViewById(R.id.create_progress)).setVisibility(View.GONE);
		
		LinearLayout retryContainer = ((LinearLayout) findViewById(R.id.retry));
		retryContainer.setVisibility(View.VISIBLE);
		View divider = findViewById(R.id.retry_divider);
		if(fullscreen){
			retryContainer.setOrientation(LinearLayout.HORIZONTAL);
			retryContainer.setLayoutParams(
				new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT
				)
			);
			divider.setVisibility(View.GONE);
		} else {
			retryContainer.setOrientation(LinearLayout.VERTICAL);
			retryContainer.setLayoutParams(
				new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT
				)
			);
			divider.setVisibility(View.VISIBLE);
		}
				
		((ScrollView) findViewById(R.id.content)).setVisibility(fullscreen?View.GONE:View.VISIBLE);
		((LinearLayout) findViewById(R.id.button_bar)).setVisibility(View.GONE);
	}
	
	
	public void showForm(){
		((ProgressBar) findViewById(R.id.create_progress)).setVisibility(View.GONE);
		((LinearLayout) findViewById(R.id.retry)).setVisibility(View.GONE);
		((ScrollView) findViewById(R.id.content)).setVisibility(View.VISIBLE);
		((LinearLayout) findViewById(R.id.button_bar)).setVisibility(View.VISIBLE);
	}
	
	
	public void showRegisterProgress(){
		((Button) findViewById(R.id.register_button)).setVisibility(View.GONE);
		((ProgressBar) findViewById(R.id.register_progress)).setVisibility(View.VISIBLE);
	}
	
	
	public void hideRegisterProgress(){
		((Button) findViewById(R.id.register_button)).setVisibility(View.VISIBLE);
		((ProgressBar) findViewById(R.id.register_progress)).setVisibility(View.GONE);
	}
	
	
	/**
	 * Password checks come before the availability switch, so an empty or mismatched password
	 * stops here without any request; the username itself is not validated. The view is null when
	 * called from code.
	 */
	public void handleCreation(View view){
	    Log.i(TAG, "handleCreation() " + availability.toString());
	    final String username = editText_username.getText().toString();
	    final  String password = editText_password.getText().toString();
	    String confirmPassword = editText_confirm.getText().toString();
	    
	    if (TextUtils.isEmpty(password)) {
            editText_password.setError("Please enter a password");
            editText_password.requestFocus();
        } else if ( ! password.equals(confirmPassword)) {
        	editText_confirm.setError("Passwords do not match");
            editText_confirm.requestFocus();
        } else { 
	    	switch(availability){
	    		case UNKNOWN:
	    			Log.i(TAG, "Availability unknown... checking");
	    			showCreateProgress();
	    			beginCheckAvailability(
    					username, 
    					registration.getRealm(), 
    					true						
					);
	    			break;
	    		case CHECKING:
	    			editText_username.setError("Checking username availability");
		            editText_username.requestFocus();
	    			break;
	    		case AVAILABLE:
	    			// Recorded before the request so that a retry after a network failure repeats
	    			// the create.
	    			activityState = RetryState.REQUEST_ACCOUNT_CREATE;
	    			Log.i(TAG, "Available... calling create");
			    	showCreateProgress();
					this.createTask = AuthService.create(
						registration.getRegistrationGuid(), 
						username,
						password,
						registration.getRealm(),
				    	new ObjectRequestCallback<Boolean>(){
	
							@Override
							public void onObject(Request request, Boolean object) {
								
								// The dialog's OK opens LoginActivity with the realm and new
								// username as extras and finishes this activity.
								AlertDialog alertDialog = new AlertDialog.Builder(CreateActivity.this).create();
								alertDialog.setTitle("Account Created");
								alertDialog.setMessage("Success! You now have your own Alvovan Mobile account.\n\n" +
										"Sign in with your new username and password and start using Alvovan Mobile");
								alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent signinIntent = new Intent();
										signinIntent.setClass(CreateActivity.this, LoginActivity.class);
										signinIntent.putExtra("realm", registration.getRealm());
										signinIntent.putExtra("username", username);
										startActivity(signinIntent);
										finish();
								   }
								});
								alertDialog.show();
								
								createTask = null;
							}

							@Override
							public void onError(Request request, Throwable exception) {
								// A network failure shows the retry panel, whose handler repeats
								// the create; any other failure opens the error screen with the
								// exception's message.
								if(exception instanceof IOException){
									showRetry(false);
								} else {
						    		createError(exception.getMessage(), null);
						    		createTask = null;
								}
							}
		        				    		
				    	}
					);
	    			break;
	    		case UNAVAILABLE:
	    			editText_username.setError("Username is unavailable. Please choose an alternative");
	    			editText_username.requestFocus();
	    			break;
	    		default:
	    			break;
	    	}
        }
	}
	
	/**
	 * The message and details become the error and resolution texts, and the title and action come
	 * from string resources.
	 */
	public void createError(String message, String details){
		
		Resources resources = getResources();
		
		ErrorMessageActivity.show(
			this, 
			resources.getString(R.string.account_create_error_activity_title), 
			resources.getString(R.string.account_create_error_action), 
			message, 
			details
		);
								
	}
	
}
