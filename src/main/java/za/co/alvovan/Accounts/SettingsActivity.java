/*
 * Shows a list of settings sheets for an account and lets the user drill into them. The list comes
 * from the intent, from a per-account cache keyed by sheet id, or from AuthService. A cache hit is
 * displayed at once and then refreshed by syncSheets, which only rewrites the cache. A miss goes
 * through fetchSheets, which both caches and displays. Tapping a sheet starts another instance of
 * this activity holding just that sheet, which populateSheets expands into its sub-sheets and
 * items. The activity also keeps sid, refreshed from AccountManager on create and resume, which
 * SettingsControl reads for its requests.
 */
package za.co.alvovan.Accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.util.cache.CacheManager;
import androidx.util.net.http.ObjectRequestCallback;
import androidx.util.net.http.Request;

import java.util.ArrayList;
import java.util.List;

import za.co.alvovan.Accounts.IO.AuthService;
import za.co.alvovan.Accounts.Model.SettingsBase;
import za.co.alvovan.Accounts.Model.SettingsListAdapter;
import za.co.alvovan.Accounts.Model.SettingsListCache;
import za.co.alvovan.Accounts.Model.SettingsSheet;

public class SettingsActivity extends Activity {
    /**
     * Read from the required PARAM_ACCOUNT extra; it scopes the cache and AccountManager calls and
     * is passed on to child screens.
     */
    public Account account;
    /**
     * Starts as the account's "authtoken" user data and is replaced when acquireSid completes;
     * SettingsControl reads it at request time, so later requests use the newer token.
     */
    public String sid;
    /**
     * Serves as both the cache key and the id sent to AuthService; it falls back to SHEET_ID when
     * the intent carries no id.
     */
    public String sheetId;
    public static final String TAG = "SettingsActivity";
    private List<SettingsSheet> sheets;
    private ListView list;
    /**
     * Sheet id used when the activity is started without PARAM_SHEET_ID.
     */
    public static final String SHEET_ID = "5ABEE44D-E350-46F8-8EE5-6A17F0CEA37D\t";

    public static final String PARAM_ACCOUNT = "account";
    public static final String PARAM_TITLE = "title";
    public static final String PARAM_SHEET_ID = "sheetId";
    public static final String PARAM_SHEETS = "sheets";
    public static final String PARAM_SID = "sid";



    /**
     * Passes the sheets themselves, so the new screen skips the cache and network; the item click
     * listener uses this with a one-sheet list.
     */
    public static void show(Context context, Account account, String title, ArrayList<SettingsSheet> sheets){

        Intent intent = new Intent();
        intent.setClass(context, SettingsActivity.class);

        intent.putExtra(SettingsActivity.PARAM_ACCOUNT, account);
        intent.putExtra(SettingsActivity.PARAM_TITLE, title);
        intent.putParcelableArrayListExtra(SettingsActivity.PARAM_SHEETS, sheets);

        context.startActivity(intent);
    }

    /**
     * The new screen loads this sheet id from the cache, or from the network on a miss.
     */
    public static void show(Context context, Account account, String title, String sheetId){

        Intent intent = new Intent();
        intent.setClass(context, SettingsActivity.class);

        intent.putExtra(SettingsActivity.PARAM_ACCOUNT, account);
        intent.putExtra(SettingsActivity.PARAM_TITLE, title);
        intent.putExtra(SettingsActivity.PARAM_SHEET_ID, sheetId);

        context.startActivity(intent);
    }

    /**
     * With no sheet id in the intent, onCreate falls back to SHEET_ID.
     */
    public static void show(Context context, Account account, String title){

        Intent intent = new Intent();
        intent.setClass(context, SettingsActivity.class);

        intent.putExtra(SettingsActivity.PARAM_ACCOUNT, account);
        intent.putExtra(SettingsActivity.PARAM_TITLE, title);

        context.startActivity(intent);
    }

    /**
     * Without a title extra, the screen keeps its default title.
     */
    public static void show(Context context, Account account){

        Intent intent = new Intent();
        intent.setClass(context, SettingsActivity.class);

        intent.putExtra(SettingsActivity.PARAM_ACCOUNT, account);

        context.startActivity(intent);
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_settings);
        // The loading pane stays up until populateSheets or showRetry replaces it.
        this.showProgress();


        this.list = (ListView)this.findViewById(R.id.setting_list);

        // Only sheet rows react to taps. Wrapping the tapped sheet in a one-element list makes the
        // child screen list its contents rather than the sheet itself.
        this.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                SettingsBase item = (SettingsBase)SettingsActivity.this.list.getItemAtPosition(position);

                if(item instanceof SettingsSheet){

                    ArrayList<SettingsSheet> sheets = new ArrayList<SettingsSheet>();

                    SettingsSheet sheet = (SettingsSheet)item;
                    sheets.add(sheet);

                    SettingsActivity.show(SettingsActivity.this, SettingsActivity.this.account, sheet.getName(), sheets);
                }
            }
        });



        this.account = (Account) this.getIntent().getParcelableExtra(PARAM_ACCOUNT);
        this.sheetId = this.getIntent().getStringExtra(PARAM_SHEET_ID);
        if(this.sheetId == null)
            this.sheetId = SHEET_ID;


        String title = this.getIntent().getStringExtra(PARAM_TITLE);
        this.sheets = this.getIntent().getParcelableArrayListExtra(PARAM_SHEETS);


        if(title != null)
            this.setTitle(title);

        AccountManager am = AccountManager.get(this);
        // Provisional sid, available to requests made before acquireSid delivers a fresh token.
        this.sid = am.getUserData(this.account, "authtoken");




        // if we weren't given a sheets list, load it from the local cache
        // or fetch it from the web service.
        if(this.sheets == null){
            try {
                Log.i(TAG, "Trying to load settings sheet " + sheetId + " from local cache");
                CacheManager cacheManager = new CacheManager(this, this.account);
                cacheManager.open();
                SettingsListCache cache = (SettingsListCache) cacheManager.getObject(sheetId, SettingsListCache.class);
                // A cache miss leaves sheets null, and any exception is only logged; both cases
                // fall through to the network fetch below.
                if (cache != null) {
                    Log.i(TAG, "Settings sheet loaded from cache");
                    this.sheets = cache.getSheets();
                    populateSheets(this.sheets);
                }
            } catch(Exception ex){
                Log.e(TAG, "Exception while loading settings sheet " + sheetId, ex);
            }

            // If the sheets were null after attempting to load from file cache, try it over the network
            if(this.sheets == null) {
                Log.i(TAG, "Fetching settings sheet " + sheetId + " from the network");
                this.fetchSheets();
            } else {
                // The cached list is already showing; syncSheets only refreshes the cache, so new
                // data appears on the next launch.
                this.syncSheets();
            }
        } else {
            Log.i(TAG, "Populating sheets from activity parameters");
            populateSheets(this.sheets);
        }

        // Runs however the sheets were obtained; with the call in onResume, a fresh start requests
        // the token twice.
        this.acquireSid(this.account);
    }

    protected void onResume(){
        Log.i(TAG, getTitle() + " Resumed! ");

        // Requested again on each resume, so sid is refreshed whenever the activity returns to the
        // foreground.
        this.acquireSid(this.account);

        super.onResume();
    }

    protected void onPause(){
        Log.i(TAG, getTitle() + " Paused!");



        super.onPause();
    }

    public void acquireSid(Account account){
        AccountManager accountManager = AccountManager.get(this);
        // With a null handler, AccountManager runs the callback on the main thread. Any failure to
        // obtain the token shows the full-screen retry pane.
        accountManager.getAuthToken(account, "za.co.alvovan.Accounts", null, null, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                try {
                    Bundle result = future.getResult();
                    SettingsActivity.this.sid = result.getString(AccountManager.KEY_AUTHTOKEN);
                    Log.i(TAG, "Aquired sid");
                } catch (Exception e) {
                    SettingsActivity.this.showRetry(true);
                }
            }
        }, null);
    }

    /**
     * Fetch settings sheets from the network
     */
    public void fetchSheets(){
        // Replaces whatever is showing with the loading pane, so this serves both the first load
        // and retries.
        this.showProgress();

        AuthService.sheets(sheetId, new ObjectRequestCallback<List<SettingsSheet>>(){
            @Override
            public void onObject(final Request request, final List<SettingsSheet> sheets){
                Log.i(TAG, "Received sheets from network... caching");
                // Keyed by sheetId, matching the lookup in onCreate, so a later launch with the
                // same id is served from the cache.
                SettingsListCache settingsCache = new SettingsListCache(SettingsActivity.this.sheetId, sheets);
                CacheManager cacheManager = new CacheManager(SettingsActivity.this, SettingsActivity.this.account);
                try {
                    cacheManager.open();
                    cacheManager.putObject(settingsCache);
                } catch(Exception ex){
                    Log.e(TAG, "Failed to cache settings sheets", ex);
                }

                populateSheets(sheets);
            }

            @Override
            public void onError(final Request request, final Throwable e){

                // Nothing is on screen yet, so the retry pane takes the whole screen.
                SettingsActivity.this.showRetry(true);
            }
        });
    }


    /**
     * Fetch settings sheets from the network and update the local cache
     */
    public void syncSheets(){

        AuthService.sheets(sheetId, new ObjectRequestCallback<List<SettingsSheet>>(){
            @Override
            public void onObject(final Request request, final List<SettingsSheet> sheets){
                Log.i(TAG, "Received sheets from network... caching");
                // Same caching as fetchSheets, but the list on screen is not redrawn with the new
                // data.
                SettingsListCache settingsCache = new SettingsListCache(SettingsActivity.this.sheetId, sheets);
                CacheManager cacheManager = new CacheManager(SettingsActivity.this, SettingsActivity.this.account);
                try {
                    cacheManager.open();
                    cacheManager.putObject(settingsCache);
                } catch(Exception ex){
                    Log.e(TAG, "Failed to cache settings sheets", ex);
                }

            }

            @Override
            public void onError(final Request request, final Throwable e){

                // The cached sheets stay listed below the retry pane.
                SettingsActivity.this.showRetry(false);
            }
        });
    }




    /**
     * Populate the ListView with supplied list of sheets
     */
    public void populateSheets(List<SettingsSheet> sheets){
        List<SettingsBase> items = new ArrayList<SettingsBase>();

        // If only one sheet is supplied, we display all sub sheet items and items
        // as child items
        if(sheets.size() == 1){
            SettingsSheet sheet = sheets.get(0);

            items.addAll(sheet.getSheets());
            items.addAll(sheet.getItems());
        } else {
            // An empty list or several sheets are listed as sheets; an empty list yields an empty
            // adapter.
            items.addAll(sheets);
        }

        SettingsListAdapter adapter = new SettingsListAdapter(items);


        this.list.setAdapter(adapter);
        // Swaps the loading or retry pane for the list.
        this.showForm();
    }




    /**
     * Always a full fetchSheets, even after a failed background sync, so the loading pane hides
     * the cached list until the new data arrives.
     */
    public void handleRetry(View view){
        this.fetchSheets();
    }


    /**
     * Shows only the loading pane; the retry pane and the list form are hidden.
     */
    public void showProgress(){
        ((LinearLayout) this.findViewById(R.id.loading)).setVisibility(View.VISIBLE);
        ((LinearLayout) this.findViewById(R.id.retry)).setVisibility(View.GONE);
        ((LinearLayout) this.findViewById(R.id.form)).setVisibility(View.GONE);
    }



    /**
     * fullScreen true gives a horizontal retry row filling the screen, with the divider and list
     * hidden. false gives a vertical wrap-content row with the divider and keeps the list visible.
     */
    public void showRetry(boolean fullScreen){
        ((LinearLayout) this.findViewById(R.id.loading)).setVisibility(View.GONE);
        LinearLayout retryButtons = ((LinearLayout) this.findViewById(R.id.retry));
        retryButtons.setVisibility(View.VISIBLE);
        View retryDivider = this.findViewById(R.id.retry_divider);

        if(fullScreen){
            retryButtons.setOrientation(LinearLayout.HORIZONTAL);
            retryButtons.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            retryDivider.setVisibility(View.GONE);

        } else {
            retryButtons.setOrientation(LinearLayout.VERTICAL);
            retryButtons.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            retryDivider.setVisibility(View.VISIBLE);
        }

        ((LinearLayout) this.findViewById(R.id.form)).setVisibility(fullScreen ? View.GONE : View.VISIBLE);
    }



    /**
     * Inverse of showProgress: the list form is shown, the loading and retry panes hidden.
     */
    public void showForm(){
        ((LinearLayout) this.findViewById(R.id.loading)).setVisibility(View.GONE);
        ((LinearLayout) this.findViewById(R.id.retry)).setVisibility(View.GONE);
        ((LinearLayout) this.findViewById(R.id.form)).setVisibility(View.VISIBLE);
    }
}
