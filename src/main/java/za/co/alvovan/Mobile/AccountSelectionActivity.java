/*
 * Decides at launch which account the app works under. It reads the accounts of the app's own type
 * and starts the add-account flow when there are none. With one account it opens the patient list
 * at once, and with more it fills a list for the user to pick from. The picked Account rides
 * inside its list row's map and is handed to PatientListActivity.show, after which this screen
 * finishes. A menu item opens LoginActivity, and two helpers show or hide an error bar.
 */
package za.co.alvovan.Mobile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import za.co.alvovan.Accounts.LoginActivity;

public class AccountSelectionActivity extends Activity {

    private static final String TAG = "AccSelAct";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_selection);

        // "Load" list of accounts. This will also initialize the local accounts if this is the
        // first run
        Log.i(TAG, "Loading accounts");
        AccountManager manager = AccountManager.get(this);
        // The type string must match the one passed to addAccount below, so that accounts created
        // there are the ones counted here.
        Account[] accounts = manager.getAccountsByType("za.co.alvovan.Accounts");

        if (accounts.length == 0) {
            Log.i(TAG, "No accounts found. Call AccountManager.addAccount");
            // Passing this Activity lets AccountManager start the authenticator's own screen. The
            // Future callback and Handler are null, so nothing waits for the result, and this
            // screen finishes at once.
            manager.addAccount("za.co.alvovan.Accounts", "za.co.alvovan.Accounts", null, null, this, null, null);
            this.finish();
        } else if (accounts.length == 1) {
            Log.i(TAG, "1 account found. Load patient view with that account");
            PatientListActivity.show(this, accounts[0]);
            this.finish();
        } else if (accounts.length > 1) {
            Log.i(TAG, "More than 1 account found. Ask user which account to use");
            // The screen stays open only in this branch; with 0 or 1 accounts it has already
            // finished above.
            populateAccountList(accounts);
        }
    }

    private void populateAccountList(Account[] accounts) {
        // Construct the data source
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

        // Create the list
        for (Account account : accounts) {
            // Each row keeps the display name under "name" for the adapter and the Account itself
            // under "account" for the click handler. For accounts A and B, data holds two maps in
            // the array's order.
            Map<String, Object> row = new HashMap<String, Object>();
            row.put("name", account.name);
            row.put("account", account);
            data.add(row);
        }

        ListView list = (ListView) this.findViewById(R.id.main_activity_account_list);
        // Only "name" is bound, to account_name in each row layout; the "account" entry is carried
        // along but not displayed.
        ListAdapter adapter = new SimpleAdapter(
                this,
                data,
                R.layout.listitem_account,
                new String[]{"name"},
                new int[]{R.id.account_name});
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition returns the row map built above, so this cast holds as long as
                // the rows are HashMaps.
                HashMap<String, Object> selected = (HashMap<String, Object>) list.getItemAtPosition(position);
                Account account = (Account) selected.get("account");

                PatientListActivity.show(AccountSelectionActivity.this, account);
                AccountSelectionActivity.this.finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_account_selection, menu);
        // Every inflated item goes in the action bar when there is space, otherwise in the
        // overflow menu.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.account_selection_activity_menuitem_register:
                // onCreate is the only place that loads accounts, so this list is not reloaded
                // when the user comes back from LoginActivity.
                Intent i1 = new Intent();
                i1.setClass(this, LoginActivity.class);
                startActivity(i1);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Writes msg into the error text and shows the bar; clearError empties it and uses GONE so the
     * bar takes no layout space.
     */
    private void setError(String msg) {
        LinearLayout errorBar = (LinearLayout) findViewById(R.id.main_error);
        TextView errorText = (TextView) findViewById(R.id.main_error_text);

        errorText.setText(msg);
        errorBar.setVisibility(View.VISIBLE);
    }

    private void clearError() {
        LinearLayout errorBar = (LinearLayout) findViewById(R.id.main_error);
        TextView errorText = (TextView) findViewById(R.id.main_error_text);

        errorText.setText("");
        errorBar.setVisibility(View.GONE);
    }
}
