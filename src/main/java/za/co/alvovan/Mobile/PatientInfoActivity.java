/*
 * Shows one patient's details, read from a per-account cache, and lets the user phone or text the
 * patient or the guarantor. The static show method puts the account and patient GUID into the
 * launching intent. onCreate reads them back, opens the cache, loads the Patient, fills the text
 * views and builds the contacts list from each usable telephone number. The two menu actions then
 * read that list: handleCall offers every entry and handleMessage offers only the mobile ones, and
 * each dialog maps the tapped row back to a Contact.
 */
package za.co.alvovan.Mobile;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.util.cache.CacheManager;

import java.util.ArrayList;
import java.util.List;

import za.co.alvovan.Mobile.Model.Guarantor;
import za.co.alvovan.Mobile.Model.Patient;

public class PatientInfoActivity extends Activity {

	/**
	 * Intent extra keys shared by show and onCreate; changing a key on only one side leaves
	 * onCreate reading null.
	 */
	public static final String PARAM_ACCOUNT = "account";
	public static final String PARAM_PATIENT_GUID = "patientGuid";
	
	/**
	 * Instance of the CacheManager for the given account
	 */
	private CacheManager cache;
	
	/**
	 * A list of available contacts for a patient
	 */
	private List<Contact> contacts;
	
	/**
	 * An instance of the current patient
	 */
	public Patient patient;
	
	/**
	 * Start this activity
	 * @param context
	 * @param account
	 * @param patientGuid
	 */
	public static void show(Context context, Account account, String patientGuid){
		Intent intent = new Intent(context, PatientInfoActivity.class);
		// The Account goes in as a Parcelable so that onCreate can read it back with
		// getParcelableExtra.
		intent.putExtra(PARAM_ACCOUNT, account);
		intent.putExtra(PARAM_PATIENT_GUID, patientGuid);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patient_info);
		
		Account account = getIntent().getParcelableExtra(PARAM_ACCOUNT);
		String patientGuid = getIntent().getStringExtra(PARAM_PATIENT_GUID);
		
		// Any exception while creating or opening the cache, or while loading the object, is
		// swallowed and leaves patient null, which the check below turns into a toast and
		// finish().
		try {
			this.cache = new CacheManager(this, account);
			this.cache.open();
			this.patient = (Patient) cache.getObject(patientGuid, Patient.class);
		} catch (Exception e) { }
		
		// Without a patient there is nothing to show: the screen says so and closes.
		if(patient == null){
			Toast.makeText(this, "No patient provided", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		// Filled in display order: patient home, work and mobile, then guarantor home, work and
		// mobile, skipping any number isTelephone rejects.
		this.contacts = new ArrayList<Contact>();
		
		((TextView) findViewById(R.id.patient_name)).setText(patient.getName());
		((TextView) findViewById(R.id.patient_idno)).setText(patient.getIdNumber());
		((TextView) findViewById(R.id.patient_dob)).setText(patient.getDateOfBirth());
		((TextView) findViewById(R.id.patient_mri)).setText(patient.getMri());
		((TextView) findViewById(R.id.patient_age)).setText(patient.getAge());
		((TextView) findViewById(R.id.patient_sex)).setText(patient.getGender());
		((TextView) findViewById(R.id.patient_email)).setText(patient.getEmail());

		((TextView) findViewById(R.id.patient_tel_h)).setText(patient.getTelephoneHome() + " (h)");
		// The view always shows the number with its suffix, for example "NOT AVAILABLE (h)", but
		// only a number that passes isTelephone becomes a dialable Contact.
		if(isTelephone(patient.getTelephoneHome())){
			Contact contact = new Contact(Contact.CONTACT_OWNER_PATIENT, Contact.CONTACT_TYPE_HOME, patient.getTelephoneHome());
			this.contacts.add(contact);
		}
		((TextView) findViewById(R.id.patient_tel_w)).setText(patient.getTelephoneWork() + " (w)");
		if(isTelephone(patient.getTelephoneWork())){
			Contact contact = new Contact(Contact.CONTACT_OWNER_PATIENT, Contact.CONTACT_TYPE_WORK, patient.getTelephoneWork());
			this.contacts.add(contact);
		}		
		((TextView) findViewById(R.id.patient_tel_m)).setText(patient.getTelephoneMobile() + " (m)");
		if(isTelephone(patient.getTelephoneMobile())){
			Contact contact = new Contact(Contact.CONTACT_OWNER_PATIENT, Contact.CONTACT_TYPE_MOBILE, patient.getTelephoneMobile());
			this.contacts.add(contact);
		}
		
		// With no guarantor, the guarantor views keep their layout text and no guarantor contacts
		// are added.
		Guarantor guarantor = patient.getGuarantor();
		if(guarantor != null)
		{
			((TextView) findViewById(R.id.guarantor_name)).setText(guarantor.getName());
			((TextView) findViewById(R.id.guarantor_insurer)).setText(guarantor.getInsurer());
			((TextView) findViewById(R.id.guarantor_policy)).setText(guarantor.getPolicyNo());
			((TextView) findViewById(R.id.guarantor_email)).setText(guarantor.getEmail());
			
			((TextView) findViewById(R.id.guarantor_tel_h)).setText(guarantor.getTelephoneHome() + " (h)");
			if(isTelephone(guarantor.getTelephoneHome())){
				Contact contact = new Contact(Contact.CONTACT_OWNER_GUARANTOR, Contact.CONTACT_TYPE_HOME, guarantor.getTelephoneHome());
				this.contacts.add(contact);
			}
			((TextView) findViewById(R.id.guarantor_tel_w)).setText(guarantor.getTelephoneWork() + " (w)");
			if(isTelephone(guarantor.getTelephoneWork())){
				Contact contact = new Contact(Contact.CONTACT_OWNER_GUARANTOR, Contact.CONTACT_TYPE_WORK, guarantor.getTelephoneWork());
				this.contacts.add(contact);
			}		
			((TextView) findViewById(R.id.guarantor_tel_m)).setText(guarantor.getTelephoneMobile() + " (m)");
			if(isTelephone(guarantor.getTelephoneMobile())){
				Contact contact = new Contact(Contact.CONTACT_OWNER_GUARANTOR, Contact.CONTACT_TYPE_MOBILE, guarantor.getTelephoneMobile());
				this.contacts.add(contact);
			}			
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_patient_info, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both handlers get null for the View and neither reads it. Returning true marks every
		// item as handled, including ids not listed here.
		switch(item.getItemId()){
		case R.id.menuitem_patient_call : 
			handleCall(null);
			break;
		case R.id.menuitem_patient_message :
			handleMessage(null);
			break;
		}
		return true;
	}

	private void handleCall(View view){
		List<String> values = new ArrayList<String>();
		for(Contact contact : this.contacts)
			values.add(contact.toString());
		
		// Rows are built from contacts in list order, so the dialog's which index is also the
		// index into contacts.
		CharSequence[] items = values.toArray(new String[values.size()]);
		
		if(items.length > 0){
			AlertDialog.Builder choice = new AlertDialog.Builder(this);
			choice.setTitle("Dialer");
			choice.setItems(items, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Contact contact = contacts.get(which);
					
					Intent dial = new Intent(Intent.ACTION_CALL);
					dial.setData(Uri.parse("tel:"+ contact.getValue()));
					// From Android 6.0, CALL_PHONE is a runtime permission. When it is missing, it
					// is requested with code 1 and this tap places no call; nothing in this class
					// retries the call, so the user picks the number again after granting.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (ContextCompat.checkSelfPermission(PatientInfoActivity.this,
								Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
							ActivityCompat.requestPermissions(PatientInfoActivity.this,
								new String[] { Manifest.permission.CALL_PHONE }, 1);

						} else {
							startActivity(dial);
						}
					} else {
						startActivity(dial);
					}
				}
				
			});
			
			choice.setInverseBackgroundForced(true);
			choice.create();
			choice.show();
		}else{
			AlertDialog.Builder choice = new AlertDialog.Builder(this);
			choice.setTitle("Dialer");
			choice.setMessage("There are no available numbers to dial");
			choice.setPositiveButton("OK", null);
			choice.show();
		}
	}
	
	public void handleMessage(View view){
		// Only mobile contacts become rows, so a row index no longer matches the index in contacts
		// and the click handler has to remap it.
		List<String> values = new ArrayList<String>();
		for(Contact contact : this.contacts){
			if(contact.isMobile())
				values.add(contact.toString());
		}
		
		CharSequence[] items = values.toArray(new String[values.size()]);
		
		if(items.length > 0){
			AlertDialog.Builder choice = new AlertDialog.Builder(this);
			choice.setTitle("Message");
			choice.setItems(items, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Counts mobile contacts only until the count reaches which. Example: contacts
					// [patient home, patient mobile, guarantor mobile] with which = 1. Home is
					// skipped, patient mobile is count 0, and guarantor mobile is chosen at count
					// 1.
					int count = 0;
					Contact contact = null;
					for(Contact c : contacts){
						if(!c.isMobile())
							continue;
						if(count == which){
							contact = c;
							break;
						}
						count++;
					}
					
					if(contact != null){
						try{
							// The number is carried both in the sms URI and in the "address"
							// extra.
							Uri smsUri = Uri.fromParts("sms", contact.getValue(), null);
							Intent intent = new Intent(Intent.ACTION_VIEW, smsUri);
							intent.setType("vnd.android-dir/mms-sms");
							intent.putExtra("address", contact.getValue());
							
							// Prefills a greeting for whoever owns the chosen number. onCreate
							// gives each contact exactly one of the two owner constants, so only
							// one sms_body is set.
							if(contact.isPatient())
								intent.putExtra("sms_body", "Dear " + patient.getFirstName() + " " + patient.getSurname());
							if(contact.isGuarantor())
								intent.putExtra("sms_body", "Dear " + patient.getGuarantor().getName());
							
							startActivity(intent);							
						}catch(Exception e){
							Toast.makeText(PatientInfoActivity.this, 
									"Unable to launch SMS client", 
									Toast.LENGTH_LONG).show();
						}
					}
				}
				
			});
			
			choice.setInverseBackgroundForced(true);
			choice.create();
			choice.show();
		}else{
			AlertDialog.Builder choice = new AlertDialog.Builder(this);
			choice.setTitle("Message");
			choice.setMessage("There are no available mobile numbers to message");
			choice.setPositiveButton("OK", null);
			choice.show();
		}
	}
	
	/**
	 * Treats null, empty and the exact text "NOT AVAILABLE" as no number. The match is
	 * case-sensitive, so "Not Available" counts as a number.
	 */
	private boolean isTelephone(String number){
		return (!TextUtils.isEmpty(number) && !number.equals("NOT AVAILABLE"));
	}
	
	/**
	 * One dialable number with its owner (patient or guarantor) and its kind (h, w or m). It is an
	 * inner, non-static class, so each instance keeps a reference to the enclosing activity.
	 */
	public class Contact
	{
		public final static String CONTACT_OWNER_PATIENT = "Patient";
		public final static String CONTACT_OWNER_GUARANTOR = "Guarantor";
		public final static String CONTACT_TYPE_HOME = "h";
		public final static String CONTACT_TYPE_WORK = "w";
		public final static String CONTACT_TYPE_MOBILE = "m";
		
		private String owner, type, value;
		
		public Contact(String owner, String type, String value) {
			this.owner = owner;
			this.type = type;
			this.value = value;
		}

		public String getOwner() {
			return owner;
		}

		public void setOwner(String owner) {
			this.owner = owner;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}		
		
		/**
		 * These checks call equals on the field, so they throw if type or owner has been set to
		 * null through a setter.
		 */
		public boolean isMobile(){		
			return getType().equals(CONTACT_TYPE_MOBILE);
		}
		
		public boolean isPatient(){
			return getOwner().equals(CONTACT_OWNER_PATIENT);
		}
		
		public boolean isGuarantor(){
			return getOwner().equals(CONTACT_OWNER_GUARANTOR);
		}
		
		/**
		 * Text of one dialog row. For example, owner "Patient", type "m" and value "12345" give
		 * "Patient (m): 12345".
		 */
		public String toString(){
			return owner + " (" + type + "): " + value;
		}
	}
}
