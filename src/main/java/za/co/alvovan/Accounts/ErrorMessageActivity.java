/*
 * Displays an error screen whose title, action, message and resolution texts come from intent
 * extras filled by the static show helper. Each extra is optional, and a missing one leaves that
 * view as the layout defines it. handleTryAgain just finishes, which sends an activity caller back
 * to its onActivityResult with request code 0.
 */
package za.co.alvovan.Accounts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class ErrorMessageActivity extends Activity {
	
	public final static String PARAM_TITLE = "title";
	public final static String PARAM_ACTION = "action";
	public final static String PARAM_MESSAGE = "message";
	public final static String PARAM_RESOLUTION = "resolution";
	
	
	/**
	 * The error text is stored under PARAM_MESSAGE and details under PARAM_RESOLUTION, matching
	 * the keys onCreate reads back.
	 */
	public static void show(Context context, String title, String action, String error, String details){
		
		Intent intent = new Intent();
		intent.setClass(context, ErrorMessageActivity.class);
		
		intent.putExtra(PARAM_TITLE, title);
		intent.putExtra(PARAM_ACTION, action);
		intent.putExtra(PARAM_MESSAGE, error);
		intent.putExtra(PARAM_RESOLUTION, details);
		
		// Started for a result where it can be, so the caller's onActivityResult restores its form.
		if(context instanceof Activity){
			((Activity) context).startActivityForResult(intent, 0);
		} else {
			context.startActivity(intent);
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_error_message);
		
		// Null when the activity is started without extras; the screen then keeps the layout's
		// texts.
		Bundle bundle = this.getIntent().getExtras();
    	if(bundle != null){
    		String title = bundle.getString(PARAM_TITLE);
    		if( title != null){
    			setTitle(title);
    		}
    		String action = bundle.getString(PARAM_ACTION);
    		if( action != null){
    			((TextView) findViewById(R.id.error_action)).setText(action);
    		}
    		String error = bundle.getString(PARAM_MESSAGE);
    		if( error != null){
    			((TextView) findViewById(R.id.error_message)).setText(error);
    		}
    		String details = bundle.getString(PARAM_RESOLUTION);
    		if( details != null){
    			((TextView) findViewById(R.id.error_resolution)).setText(details);
    		}
    	}
		
		
	}
	
	public void handleTryAgain(View view){
		this.finish();
	}
	
}
