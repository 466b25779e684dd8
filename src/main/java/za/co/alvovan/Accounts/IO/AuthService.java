/*
 * Builds and sends GET requests to an account and session web service covering login, session
 * checks, realms, registration types, registration, PIN verification, account creation, password
 * reset and set, record labels, licence versions and acceptance, settings sheets and values, and
 * test notifications. Each endpoint has a private builder that turns its arguments into a
 * query-string URL with Uri.Builder and wraps it in a Request. Each endpoint also has at least two
 * public entry points. The blocking one sends, parses the JSON body into a response model and
 * calls throwIfNotOk before returning a payload or flag. The callback one sends through a
 * RequestCallback and forwards either the payload or getFault() to an ObjectRequestCallback. All
 * endpoint URLs are held in static fields derived from BASE_URL, which setTestMode rebuilds, so
 * the mode in force when a builder runs decides which host a request goes to.
 */
package za.co.alvovan.Accounts.IO;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.util.net.http.ObjectRequestCallback;
import androidx.util.net.http.Request;
import androidx.util.net.http.RequestCallback;
import androidx.util.net.http.Response;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.List;

import za.co.alvovan.Accounts.Model.Fault;
import za.co.alvovan.Accounts.Model.GenericResponse;
import za.co.alvovan.Accounts.Model.License;
import za.co.alvovan.Accounts.Model.LicenseResponse;
import za.co.alvovan.Accounts.Model.LicenseVersions;
import za.co.alvovan.Accounts.Model.LicenseVersionsResponse;
import za.co.alvovan.Accounts.Model.PasswordReset;
import za.co.alvovan.Accounts.Model.PasswordResetResponse;
import za.co.alvovan.Accounts.Model.Realm;
import za.co.alvovan.Accounts.Model.RealmsResponse;
import za.co.alvovan.Accounts.Model.Registration;
import za.co.alvovan.Accounts.Model.RegistrationResponse;
import za.co.alvovan.Accounts.Model.RegistrationType;
import za.co.alvovan.Accounts.Model.RegistrationTypesResponse;
import za.co.alvovan.Accounts.Model.SessionResponse;
import za.co.alvovan.Accounts.Model.SettingValuesResponse;
import za.co.alvovan.Accounts.Model.SettingsSheet;
import za.co.alvovan.Accounts.Model.SheetsResponse;

/**
 * Silences IDE warnings for unused members and for members that could have narrower access. Every
 * method except the blocking realms() is static, so that one needs an AuthService instance while
 * the rest are called on the class itself.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class AuthService {

    // Sent as the app parameter by all three licensing builders, so version lookup, licence text
    // and acceptance all name the same application.
    private static final String APPLICATION_MOBILE = "mobile";

    // Joins a setting's value list into one string in both getSettingValue overloads; for example
    // the list a, b, c becomes a,b,c.
    private static final String SETTING_VALUE_DELIMITER = ",";

    /**
     * Param mappings for service calls
     */
    private static final String HTTP_PARAM_SID = "sid";
    public static final String ACTION_SET = "set";
    public static final String ACTION_UNSET = "unset";
    private static final String HTTP_PARAM_MNEMONIC = "mne";
    private static final String HTTP_PARAM_QUERY = "q";
    private static final String HTTP_PARAM_RECORD_GUID = "recordGuid";
    private static final String HTTP_PARAM_PASSWORD = "p";
    private static final String HTTP_PARAM_CONTEXT = "c";
    private static final String HTTP_PARAM_REALM = "r";
    private static final String HTTP_PARAM_USERNAME = "u";
    // Shares the key t with HTTP_PARAM_TESTS. The two never meet in one URL, because only
    // _register and _resetPassword use this constant and only _addTest uses the other.
    private static final String HTTP_PARAM_REGISTRATION_TYPE = "t";
    // The key g carries a guid to the verify, create and set-password endpoints, so those three
    // calls use the same key for their guid argument.
    private static final String HTTP_PARAM_REG_GUID = "g";
    private static final String HTTP_PARAM_PIN = "pin";
    private static final String HTTP_PARAM_VERIFY_GUID = "v";
    private static final String HTTP_PARAM_LABEL = "l";
    private static final String HTTP_PARAM_REQUISITION_GUID = "requisitionGuid";
    private static final String HTTP_PARAM_TESTS = "t";
    private static final String HTTP_PARAM_APP = "app";
    private static final String HTTP_PARAM_VER = "ver";
    private static final String HTTP_PARAM_APP_VERSION = "appv";
    private static final String HTTP_PARAM_OS = "os";
    private static final String HTTP_PARAM_MODEL = "model";
    // Filled by _login with Build.FINGERPRINT, the build fingerprint string, so devices running
    // the same build report the same value here.
    private static final String HTTP_PARAM_DEVICE_ID = "deviceId";
    private static final String HTTP_PARAM_OS_VERSION = "osv";
    private static final String HTTP_PARAM_ACTION = "a";
    private static final String HTTP_PARAM_ID = "id";
    private static final String HTTP_PARAM_VALUE = "v";
    private static final String HTTP_PARAM_METHOD = "m";
    // Same key sid as HTTP_PARAM_SID. Only _checkSession uses this name, so the session check
    // sends its token under the same key as every other session-bound call.
    private static final String HTTP_PARAM_AUTH_TOKEN = "sid";

    /**
     * URLs for service calls
     */
    private static final String BASE_URL_LIVE = System.getProperty("alvovan.auth.url", "https://secure.authhost.example/AuthService");
    // Both base URLs are read from JVM system properties once, when the class initialises, and
    // fall back to the built-in hosts. Setting a property later has no effect, because nothing
    // reads it again.
    private static final String BASE_URL_TEST = System.getProperty("alvovan.auth.testurl", "https://development.authhost.example/AuthService");
    // Mutable base from which every URI_ field below is built. Static initialisers run top to
    // bottom, so BASE_URL_LIVE is already set here, and the class starts in live mode until
    // setTestMode is called.
    private static String BASE_URL = BASE_URL_LIVE;
    // These strings are fixed at class initialisation from the live base. Changing BASE_URL alone
    // would not update them, which is why setTestMode reassigns each one.
    private static String URI_SESSION_LOGIN = BASE_URL + "/webresources/session/login";
    private static String URI_SESSION_CHECK = BASE_URL + "/webresources/session/check";
    private static String URI_ACCOUNT_REALMS = BASE_URL + "/webresources/account/realms";
    private static String URI_ACCOUNT_REGISTRATION_TYPES = BASE_URL + "/webresources/account/registrationTypes";
    private static String URI_ACCOUNT_REGISTER = BASE_URL + "/webresources/account/register";
    private static String URI_ACCOUNT_VERIFY = BASE_URL + "/webresources/account/verify";
    private static String URI_ACCOUNT_AVAILABLE = BASE_URL + "/webresources/account/available";
    private static String URI_ACCOUNT_CREATE = BASE_URL + "/webresources/account/create";
    // The label set and unset paths append to URI_LABEL rather than to BASE_URL, so URI_LABEL must
    // be assigned before them; static initialisation order guarantees that here.
    private static String URI_LABEL = BASE_URL + "/webresources/label";
    private static String URI_LABEL_SET = URI_LABEL + "/set";
    private static String URI_LABEL_UNSET = URI_LABEL + "/unset";
    private static String URI_RESET_PASSWORD = BASE_URL + "/webresources/account/password/reset";
    private static String URI_SET_PASSWORD = BASE_URL + "/webresources/account/password/set";
    private static String URI_LICENSE_VERSION = BASE_URL + "/webresources/licensing/version";
    private static String URI_LICENSE_GET = BASE_URL + "/webresources/licensing/license";
    private static String URI_LICENSE_ACCEPT = BASE_URL + "/webresources/licensing/accept";
    private static String URI_SETTINGS_SHEETS = BASE_URL + "/webresources/settings/sheet";
    private static String URI_SETTINGS_GET = BASE_URL + "/webresources/settings/get";
    private static String URI_SETTINGS_SET = BASE_URL + "/webresources/settings/set";
    private static String URI_SETTINGS_ADD = BASE_URL + "/webresources/settings/add";
    private static String URI_SETTINGS_REMOVE = BASE_URL + "/webresources/settings/remove";
    private static String URI_NOTFICATION_ADD_TEST = BASE_URL + "/webresources/notification/test/add";

    public static final String CONTEXT_REQUISITION = "Patriarch.Requisition";


    // Tag for every Calling line that the builders write to the Android log.
    private static final String TAG = "AuthService";

    // Switches every endpoint between the test and live base URLs by rebuilding each URI_ string
    // from the new BASE_URL. A null testMode unboxes and throws NullPointerException. Only
    // requests built afterwards see the change, since a Request already created keeps the URL
    // string it was given. Calling setTestMode(true) and then setTestMode(false) leaves login
    // pointing at the live base again.
    public static void setTestMode(Boolean testMode) {

        if (testMode) {
            BASE_URL = BASE_URL_TEST;
        }
        else {
            BASE_URL = BASE_URL_LIVE;
        }

        // Each assignment must be repeated here because the fields hold finished strings, not
        // references to BASE_URL. An endpoint left out of this list would keep its previous host.
        URI_SESSION_LOGIN =                     BASE_URL + "/webresources/session/login";
        URI_SESSION_CHECK =                     BASE_URL + "/webresources/session/check";
        URI_ACCOUNT_REALMS =                    BASE_URL + "/webresources/account/realms";
        URI_ACCOUNT_REGISTRATION_TYPES =        BASE_URL + "/webresources/account/registrationTypes";
        URI_ACCOUNT_REGISTER =                  BASE_URL + "/webresources/account/register";
        URI_ACCOUNT_VERIFY =                    BASE_URL + "/webresources/account/verify";
        URI_ACCOUNT_AVAILABLE =                 BASE_URL + "/webresources/account/available";
        URI_ACCOUNT_CREATE =                    BASE_URL + "/webresources/account/create";
        // URI_LABEL is reassigned before the set and unset paths because they append to it.
        // Swapping the order would build them from the old label base.
        URI_LABEL =                             BASE_URL + "/webresources/account/label";
        URI_LABEL_SET =                         URI_LABEL + "/set";
        URI_LABEL_UNSET =                       URI_LABEL + "/unset";
        URI_RESET_PASSWORD =                    BASE_URL + "/webresources/account/password/reset";
        URI_SET_PASSWORD =                      BASE_URL + "/webresources/account/password/set";
        URI_LICENSE_VERSION =                   BASE_URL + "/webresources/licensing/version";
        URI_LICENSE_GET =                       BASE_URL + "/webresources/licensing/license";
        URI_LICENSE_ACCEPT =                    BASE_URL + "/webresources/licensing/accept";
        URI_SETTINGS_SHEETS =                   BASE_URL + "/webresources/settings/sheet";
        URI_SETTINGS_GET =                      BASE_URL + "/webresources/settings/get";
        URI_SETTINGS_SET =                      BASE_URL + "/webresources/settings/set";
        URI_SETTINGS_ADD =                      BASE_URL + "/webresources/settings/add";
        URI_SETTINGS_REMOVE =                   BASE_URL + "/webresources/settings/remove";
        URI_NOTFICATION_ADD_TEST =              BASE_URL + "/webresources/notification/test/add";
    }

    // Builds the login URL from the credentials and realm, then device details from
    // android.os.Build, then the caller's app version. appendQueryParameter percent-encodes each
    // key and value, so a username such as a b&c travels as a%20b%26c and cannot break the query
    // string.
    private static Request _login(String username, String password, String realm, String appVersion) {

        String url;
        url = Uri.parse(URI_SESSION_LOGIN)
            .buildUpon()
            .appendQueryParameter(HTTP_PARAM_USERNAME, username)
            .appendQueryParameter(HTTP_PARAM_PASSWORD, password)
            .appendQueryParameter(HTTP_PARAM_REALM, realm)
            .appendQueryParameter(HTTP_PARAM_DEVICE_ID, android.os.Build.FINGERPRINT)
            .appendQueryParameter(HTTP_PARAM_MODEL, android.os.Build.MODEL)
            .appendQueryParameter(HTTP_PARAM_OS, "Android")
            .appendQueryParameter(HTTP_PARAM_OS_VERSION, android.os.Build.VERSION.RELEASE)
            .appendQueryParameter(HTTP_PARAM_APP_VERSION, appVersion)
            .build()
            .toString();

        // Logs only the endpoint, not the built URL, so the password and the other query values
        // stay out of the log.
        Log.i(TAG, "Calling " + URI_SESSION_LOGIN);

        // The Request is only constructed here. Nothing goes over the network until a caller
        // invokes send on it.
        return new Request("GET", url);
    }

    // Blocking login. send() waits for the reply and can throw IOException, asObject parses the
    // JSON into a SessionResponse, and throwIfNotOk runs before the response is returned. Unlike
    // most blocking methods here, it returns the whole response model rather than one field of it.
    public static SessionResponse login(String username, String password, String realm, String appVersion) throws IOException, JsonSyntaxException, Fault {

        SessionResponse response = _login(username, password, realm, appVersion).send().asObject(SessionResponse.class);
        response.throwIfNotOk();
        return response;
    }

    // Asynchronous login. It returns the AsyncTask started by send so the caller can hold on to
    // it, and it reports through the callback instead of throwing.
    public static AsyncTask<?, ?, ?> login(String username, String password, String realm, String appVersion, final ObjectRequestCallback<SessionResponse> callback) {

        return _login(username, password, realm, appVersion).send(new RequestCallback() {
            @Override
            public void onResponse(Request request, Response response) {
                // The body is parsed inside the callback for each reply the transport delivers.
                // The response's own isOk flag, not the transport outcome alone, decides which
                // callback method fires.
                SessionResponse sessionResponse = response.asObject(SessionResponse.class);
                if (sessionResponse.isOk()) {
                    callback.onObject(request, sessionResponse);
                }
                else {
                    // A reply marked not-ok is delivered as its Fault through onError, so callers
                    // see service refusals and transport failures on the same path.
                    callback.onError(request, sessionResponse.getFault());
                }
            }

            @Override
            public void onError(Request request, Throwable t) {
                // Failures reported by the request layer are passed through with the original
                // Throwable and request.
                callback.onError(request, t);
            }
        });
    }

    // Puts the session id under the sid key through HTTP_PARAM_AUTH_TOKEN, and logs only the
    // endpoint so the id is not written to the log.
    private static Request _checkSession(String sid) {

        String url = Uri.parse(URI_SESSION_CHECK)
            .buildUpon()
            .appendQueryParameter(HTTP_PARAM_AUTH_TOKEN, sid)
            .build()
            .toString();

        Log.i(TAG, "Calling " + URI_SESSION_CHECK);

        return new Request("GET", url);
    }

    // Returns true whenever it returns at all. The parsed SessionResponse is checked by
    // throwIfNotOk and then discarded, so any outcome other than true reaches the caller as one of
    // the declared exceptions.
    public static Boolean checkSession(String sid) throws IOException, Fault {

        SessionResponse sessionResponse =  _checkSession(sid).send().asObject(SessionResponse.class);
        sessionResponse.throwIfNotOk();
        return true;
    }

    // Unlike the blocking form, this passes the full SessionResponse to onObject when the reply is
    // ok, rather than a Boolean.
    public static AsyncTask<?, ?, ?> checkSession(String sid, final ObjectRequestCallback<SessionResponse> callback) {

        return _checkSession(sid).send(new RequestCallback() {
            @Override
            public void onResponse(Request request, Response response) {
                SessionResponse sessionResponse = response.asObject(SessionResponse.class);
                if (sessionResponse.isOk()) {
                    callback.onObject(request, sessionResponse);
                }
                else {
                    callback.onError(request, sessionResponse.getFault());
                }
            }

            @Override
            public void onError(Request request, Throwable t) {
                callback.onError(request, t);
            }
        });
    }

    // The realm list takes no parameters, so buildUpon().build() returns the endpoint unchanged.
    // The full URL is logged because it carries nothing but the path.
    private static Request _realms() {
        String url = Uri.parse(URI_ACCOUNT_REALMS)
                .buildUpon()
                .build()
                .toString();
        Log.i(TAG, "Calling " + url);

        return new Request("GET", url);
    }

    // An instance method, unlike its static callback twin, so it needs an AuthService object. It
    // unwraps the realm list from RealmsResponse once throwIfNotOk has run.
    public List<Realm> realms() throws JsonSyntaxException, IOException, Fault {

        RealmsResponse realmsResponse = _realms().send().asObject(RealmsResponse.class);
        realmsResponse.throwIfNotOk();
        return realmsResponse.getRealms();
    }

    // Passes the whole RealmsResponse to onObject rather than the list, so callers read
    // getRealms() from it themselves.
    public static AsyncTask<?, ?, ?> realms(final ObjectRequestCallback<RealmsResponse> callback) {

        return _realms().send(new RequestCallback() {
            @Override
            public void onResponse(Request request, Response response) {
                RealmsResponse realmsResponse = response.asObject(RealmsResponse.class);
                if (realmsResponse.isOk()) {
                    callback.onObject(request, realmsResponse);
                }
                else {
                    callback.onError(request, realmsResponse.getFault());
                }
            }

            @Override
            public void onError(Request request, Throwable t) {
                callback.onError(request, t);
            }
        });
    }

    // Sends only the realm, as r. The logged URL includes the realm value.
    private static Request _registrationTypes(String realm) {

        // Build a string query
        String uri = Uri.parse(URI_ACCOUNT_REGISTRATION_TYPES)
                .buildUpon()
                .appendQueryParameter(HTTP_PARAM_REALM, realm).build()
                .toString();

        Log.i(TAG, "Calling " + uri);

        // Create a GET request
        return new Request("GET", uri);
    }

    // Returns the registration types straight from the response model once throwIfNotOk has run.
    public static List<RegistrationType> registrationTypes(String realm) throws JsonSyntaxException, IOException, Fault {

        // Send and convert to object
        RegistrationTypesResponse response = _registrationTypes(realm).send().asObject(RegistrationTypesResponse.class);
        response.throwIfNotOk();

        // Throw Fault or return the registration type
        return response.getRegistrationTypes();
    }

    // Unwraps the list before calling onObject, so the callback type is List<RegistrationType>
    // rather than the response wrapper.
    public static AsyncTask<?, ?, ?> registrationTypes(String realm, final ObjectRequestCallback<List<RegistrationType>> callback) {

        return _registrationTypes(realm).send(new RequestCallback() {
            @Override
            public void onResponse(Request request, Response response) {
                RegistrationTypesResponse registrationTypesResponse = response.asObject(RegistrationTypesResponse.class);
                if (registrationTypesResponse.isOk()) {
                    callback.onObject(request, registrationTypesResponse.getRegistrationTypes());
                }
                else {
                    callback.onError(request, registrationTypesResponse.getFault());
                }
            }

            @Override
            public void onError(Request request, Throwable t) {
                callback.onError(request, t);
            }
        });
    }

    // Sends realm as r, type as t and query as q. _resetPassword builds the same three parameters
    // against a different endpoint, so both take their arguments in the same shape.
    private static Request _register(String realm, String type, String query) {

        // Build a string query
        String uri = Uri.parse(URI_ACCOUNT_REGISTER)
                .buildUpon()
                .appendQueryParameter(HTTP_PARAM_REALM, realm)
                .appendQueryParameter(HTTP_PARAM_REGISTRATION_TYPE, type)
                .appendQueryParameter(HTTP_PARAM_QUERY, query)
                .build()
                .toString();

        // Logs the built URL, so the realm, type and query values appear in the log.
        Log.i(TAG, "Calling " + uri);

        // Create a GET request
        return new Request("GET", uri);
    }

    // Blocking registration. It returns the Registration payload once throwIfNotOk has run on the
    // parsed RegistrationResponse.
    public static Registration register(String realm, String type, String query) throws JsonSyntaxException, IOException, Fault {
        // Send and convert to object
        RegistrationResponse response = _register(realm, type, query).send().asObject(RegistrationResponse.class);
        response.throwIfNotOk();

        // Throw Fault or return the registration
        return response.getRegistration();
    }

    // Callback form of register. onObject receives the Registration itself, not the
    // RegistrationResponse wrapper.
    public static AsyncTask<?, ?, ?> register(String realm, String type, String query, final ObjectRequestCallback<Registration> callback) {

        return _register(realm, type, query).send(new RequestCallback() {
            @Override
            public void onResponse(Request request, Response response) {
                RegistrationResponse registrationResponse = response.asObject(RegistrationResponse.class);
                if (registrationResponse.isOk()) {
                    callback.onObject(request, registrationResponse.getRegistration());
                }
                else {
                    callback.onError(request, registrationResponse.getFault());
                }
            }

            @Override
            public void onError(Request request, Throwable t) {
                callback.onError(request, t);
            }
        });
    }

    // Uses the same verify endpoint as _verify but sends a single value under v, where _verify
    // sends g and pin. The two calls differ only in their parameters, and this one logs its full
    // URL.
    private static Request _sendPin(String value) {
        // Build a string query
        String uri = Uri.parse(URI_ACCOUNT_VERIFY)
                .buildUpon()
                .appendQueryParameter(HTTP_PARAM_VALUE, value)
                .build()
                .toString();

        Log.i(TAG, "Calling " + uri);

        // Create a GET request
        return new Request("GET", uri);
    }

    // Returns the response's isOk() flag, read after throwIfNotOk. This is the same flag the
    // callback form branches on.
    public static boolean sendPin(String value) throws JsonSyntaxException, IOException, Fault {
        // Send and convert to object
        GenericResponse response = _sendPin(value).send().asObject(GenericResponse.class);
        response.throwIfNotOk();

        return response.isOk();
    }

    // onObject is only reached when isOk() is true, so the Boolean it receives is always true. A
    // not-ok reply arrives through onError as the response's Fault.
    public static AsyncTask<?, ?, ?> sendPin(String value, final ObjectRequestCallback<Boolean> callback) {

        return _sendPin(value).send(new RequestCallback() {
            @Override
            public void onResponse(Request request, Response response) {
                GenericResponse genericResponse = response.asObject(GenericResponse.class);
                if (genericResponse.isOk()) {
                    callback.onObject(request, genericResponse.isOk());
                }
                else {
                    callback.onError(request, genericResponse.getFault());
                }
            }

            @Override
            public void onError(Request request, Throwable t) {
                callback.onError(request, t);
            }
        });
    }

    // Sends the guid as g and the PIN as pin to the verify endpoint. It logs only the endpoint, so
    // neither value is written to the log.
    private static Request _verify(String guid, String pin) {

        // Build a string query
        String uri = Uri.parse(URI_ACCOUNT_VERIFY)
            .buildUpon()
            .appendQueryParameter(HTTP_PARAM_REG_GUID, guid)
            .appendQueryParameter(HTTP_PARAM_PIN, pin)
            .build()
            .toString();

        Log.i(TAG, "Calling " + URI_ACCOUNT_VERIFY);

        // Create a GET request
        return new Request("GET", uri);
    }

    // Follows the same pattern as sendPin: parse into GenericResponse, run throwIfNotOk, then
    // return isOk().
    public static boolean verify(String guid, String pin) throws JsonSyntaxException, IOException, Fault {

        // Send and convert to object
        GenericResponse response = _verify(guid, pin).send().asObject(GenericResponse.class);
        response.throwIfNotOk();

        return response.isOk();
    }

    // As with the other Boolean callbacks here, onObject only ever receives true, because it is
    // called inside the isOk() branch.
    public static AsyncTask<?, ?, ?> verify(String guid, String pin, final ObjectRequestCallback<Boolean> callback) {

        // Send and convert to object
        return _verify(guid, pin).send(new RequestCallback() {
            @Override
            public void onResponse(Request request, Response response) {
                GenericResponse genericResponse = response.asObject(GenericResponse.class);
                if (genericResponse.isOk()) {
                    callback.onObject(request, genericResponse.isOk());
                }
                else {
                    callback.onError(request, genericResponse.getFault());
                }
            }

            @Override
            public void onError(Request request, Throwable t) {
                callback.onError(request, t);
            }
        });
    }

    // Asks the available endpoint about a username within a realm. The full URL, username
    // included, is logged.
    private static Request _available(String username, String realm) {

        // Build uri and return request
        String uri = Uri.parse(URI_ACCOUNT_AVAILABLE)
                .buildUpon()
                .appendQueryParameter(HTTP_PARAM_USERNAME, username)
                .appendQueryParameter(HTTP_PARAM_REALM, realm)
                .build()
                .toString();

        Log.i(TAG, "Calling " + uri);

        return new Request("GET", uri);
    }

    // The answer is the same isOk() flag every generic call uses, read after throwIfNotOk.
    // GenericResponse is parsed and there is no separate availability field.
    public static boolean available(String username, String realm) throws JsonSyntaxException, IOException, Fault {

        // Send and convert to object
        GenericResponse response = _available(username, realm).send().asObject(GenericResponse.class);
        response.throwIfNotOk();

        return response.isOk();
    }

    // A not-ok reply goes to onError with its Fault, so this callback form never passes false to
    // onObject.
    public static AsyncTask<?, ?, ?> available(String username, String realm, final ObjectRequestCallback<Boolean> callback) {

        return _available(username, realm).send(new RequestCallback() {
            @Override
            public void onResponse(Request request, Response response) {
                GenericResponse genericResponse = response.asObject(GenericResponse.class);
                if (genericResponse.isOk()) {
                    callback.onObject(request, genericResponse.isOk());
                }
                else {
                    callback.onError(request, genericResponse.getFault());
                }
            }

            @Override
            public void onError(Request request, Throwable t) {
                callback.onError(request, t);
            }
        });
    }

    // Sends a guid as g together with username, password and realm to the create endpoint. Only
    // the endpoint is logged, keeping the password out of the log.
    private static Request _create(String guid, String username, String password, String realm) {

        // Build uri and return request
        String uri = Uri.parse(URI_ACCOUNT_CREATE)
                .buildUpon()
                .appendQueryParameter(HTTP_PARAM_REG_GUID, guid)
                .appendQueryParameter(HTTP_PARAM_USERNAME, username)
                .appendQueryParameter(HTTP_PARAM_PASSWORD, password)
                .appendQueryParameter(HTTP_PARAM_REALM, realm)
                .build()
                .toString();

        Log.i(TAG, "Calling " + URI_ACCOUNT_CREATE);

        return new Request("GET", uri);
    }

    // Blocking account creation that returns isOk() after throwIfNotOk, as the other
    // GenericResponse calls do.
    public static boolean create(String guid, String username, String password, String realm) throws JsonSyntaxException, IOException, Fault {

        // Send and convert to object
        GenericResponse response = _create(guid, username, password, realm).send().asObject(GenericResponse.class);
        response.throwIfNotOk();

        return response.isOk();
    }

    // Callback form of create. Success yields true through onObject, and a not-ok reply yields its
    // Fault through onError.
    public static AsyncTask<?, ?, ?> create(String guid, String username, String password, String realm, final ObjectRequestCallback<Boolean> callback) {

        return _create(guid, username, password, realm).send(new RequestCallback() {
            @Override
            public void onResponse(Request request, Response response) {
                GenericResponse genericResponse = response.asObject(GenericResponse.class);
                if (genericResponse.isOk()) {
                    callback.onObject(request, genericResponse.isOk());
                }
                else {
                    callback.onError(request, genericResponse.getFault());
                }
            }

            @Override
            public void onError(Request request, Throwable t) {
                callback.onError(request, t);
            }
        });
    }

    // Sends the same r, t and q parameters as _register, aimed at the password reset endpoint. The
    // logged URL includes the query value.
    private static Request _resetPassword(String realm, String type, String query) {

        // Build uri and return request
        String uri = Uri.parse(URI_RESET_PASSWORD)
                .buildUpon()
                .appendQueryParameter(HTTP_PARAM_REALM, realm)
                .appendQueryParameter(HTTP_PARAM_REGISTRATION_TYPE, type)
                .appendQueryParameter(HTTP_PARAM_QUERY, query)
                .build()
                .toString();

        Log.i(TAG, "Calling " + uri);
        return new Request("GET", uri);
    }

    // Returns the PasswordReset payload once throwIfNotOk has run on the parsed
    // PasswordResetResponse.
    public static PasswordReset resetPassword(String realm, String type, String query) throws JsonSyntaxException, IOException, Fault {

        // Send and convert to object
        PasswordResetResponse response = _resetPassword(realm, type, query).send().asObject(PasswordResetResponse.class);
        response.throwIfNotOk();

        return response.getPasswordReset();
    }

    // Callback form of resetPassword. onObject receives the unwrapped PasswordReset.
    public static AsyncTask<?, ?, ?> resetPassword(String realm, String type, String query, final ObjectRequestCallback<PasswordReset> callback) {

        return _resetPassword(realm, type, query).send(new RequestCallback() {
            @Override
            public void onResponse(Request request, Response response) {
                PasswordResetResponse passwordResetResponse = response.asObject(PasswordResetResponse.class);
                if (passwordResetResponse.isOk()) {
                    callback.onObject(request, passwordResetResponse.getPasswordReset());
                }
                else {
                    callback.onError(request, passwordResetResponse.getFault());
                }
            }

            @Override
            public void onError(Request request, Throwable t) {
                callback.onError(request, t);
            }
        });
    }

    // Sends a guid as g and the new password as p to the set endpoint. Only the endpoint is
    // logged, so the password is not written out.
    private static Request _setPassword(String guid, String password) {

        // Build uri and return request
        String uri = Uri.parse(URI_SET_PASSWORD)
                .buildUpon()
                .appendQueryParameter(HTTP_PARAM_REG_GUID, guid)
                .appendQueryParameter(HTTP_PARAM_PASSWORD, password)
                .build()
                .toString();

        Log.i(TAG, "Calling " + URI_SET_PASSWORD);
        return new Request("GET", uri);
    }

    // Blocking form of setPassword that returns isOk() after throwIfNotOk.
    public static boolean setPassword(String guid, String password) throws JsonSyntaxException, IOException, Fault {

        // Send and convert to object
        GenericResponse response = _setPassword(guid, password).send().asObject(GenericResponse.class);
        response.throwIfNotOk();

        return response.isOk();
    }

    // Callback form of setPassword. onObject fires with true only on an ok reply.
    public static AsyncTask<?, ?, ?> setPassword(String guid, String password, final ObjectRequestCallback<Boolean> callback) {

        return _setPassword(guid, password).send(new RequestCallback() {
            @Override
            public void onResponse(Request request, Response response) {
                GenericResponse genericResponse = response.asObject(GenericResponse.class);
                if (genericResponse.isOk()) {
                    callback.onObject(request, genericResponse.isOk());
                }
                else {
                    callback.onError(request, genericResponse.getFault());
                }
            }

            @Override
            public void onError(Request request, Throwable t) {
                callback.onError(request, t);
            }
        });
    }

    // Sends the session id as sid, the requisition guid as requisitionGuid and the test value
    // under t, which is the same key the registration calls use for their type. Only the endpoint
    // is logged.
    private static Request _addTest(String sid, String requisitionGuid, String test) {

        // Build uri and return request
        String uri = Uri.parse(URI_NOTFICATION_ADD_TEST)
                .buildUpon()
                .appendQueryParameter(HTTP_PARAM_SID, sid)
                .appendQueryParameter(HTTP_PARAM_REQUISITION_GUID, requisitionGuid)
                .appendQueryParameter(HTTP_PARAM_TESTS, test)
                .build()
                .toString();

        Log.i(TAG, "Calling " + URI_NOTFICATION_ADD_TEST);
        return new Request("GET", uri);
    }

    // Blocking form of addTest. The session id travels in the query string, like every other sid
    // here.
    public static boolean addTest(String sid, String requisitionGuid, String test) throws JsonSyntaxException, IOException, Fault {

        // Send and convert to object
        GenericResponse response = _addTest(sid, requisitionGuid, test).send().asObject(GenericResponse.class);
        response.throwIfNotOk();

        return response.isOk();
    }

    // Callback form of addTest. It follows the usual Boolean pattern, so onObject only ever
    // receives true.
    public static AsyncTask<?, ?, ?> addTest(String sid, String requisitionGuid, String test, final ObjectRequestCallback<Boolean> callback) {

        return _addTest(sid, requisitionGuid, test).send(new RequestCallback() {
            @Override
            public void onResponse(Request request, Response response) {
                GenericResponse genericResponse = response.asObject(GenericResponse.class);
                if (genericResponse.isOk()) {
                    callback.onObject(request, genericResponse.isOk());
                }
                else {
                    callback.onError(request, genericResponse.getFault());
                }
            }

            @Override
            public void onError(Request request, Throwable t) {
                callback.onError(request, t);
            }
        });
    }


    // Sends sid, context as c, label as l and recordGuid to the label set endpoint. Only the
    // endpoint is logged, so the session id stays out of the log.
    private static Request _setLabel(String sid, String context, String label, String recordGuid) {

        // Build uri and return request
        String uri = Uri.parse(URI_LABEL_SET)
                .buildUpon()
                .appendQueryParameter(HTTP_PARAM_SID, sid)
                .appendQueryParameter(HTTP_PARAM_CONTEXT, context)
                .appendQueryParameter(HTTP_PARAM_LABEL, label)
                .appendQueryParameter(HTTP_PARAM_RECORD_GUID, recordGuid)
                .build()
                .toString();

        Log.i(TAG, "Calling " + URI_LABEL_SET);

        // Create a GET request
        return new Request("GET", uri);
    }

    // Blocking form of setLabel that returns isOk() after throwIfNotOk.
    public static boolean setLabel(String sid, String context, String label, String recordGuid) throws JsonSyntaxException, IOException, Fault {

        // Send and convert to object
        GenericResponse response = _setLabel(sid, context, label, recordGuid).send().asObject(GenericResponse.class);
        response.throwIfNotOk();

        return response.isOk();
    }

    // Callback form of setLabel. An ok reply calls onObject with true; otherwise the Fault goes to
    // onError.
    public static AsyncTask<?, ?, ?> setLabel(String sid, String context, String label, String recordGuid, final ObjectRequestCallback<Boolean> callback) {

        // Send and convert to object
        return _setLabel(sid, context, label, recordGuid).send(new RequestCallback() {
            @Override
            public void onResponse(Request request, Response response) {
                GenericResponse genericResponse = response.asObject(GenericResponse.class);
                if (genericResponse.isOk()) {
                    callback.onObject(request, genericResponse.isOk());
                }
                else {
                    callback.onError(request, genericResponse.getFault());
                }
            }

            @Override
            public void onError(Request request, Throwable t) {
                callback.onError(request, t);
            }
        });
    }

    // Uses the same four parameters as _setLabel. Only the endpoint differs: the unset path under
    // the same label base.
    private static Request _removeLabel(String sid, String context, String label, String recordGuid) {

        // Build uri and return request
        String uri = Uri.parse(URI_LABEL_UNSET)
                .buildUpon()
                .appendQueryParameter(HTTP_PARAM_SID, sid)
                .appendQueryParameter(HTTP_PARAM_CONTEXT, context)
                .appendQueryParameter(HTTP_PARAM_LABEL, label)
                .appendQueryParameter(HTTP_PARAM_RECORD_GUID, recordGuid)
                .build()
                .toString();

        Log.i(TAG, "Calling " + URI_LABEL_UNSET);

        // Create a GET request
        return new Request("GET", uri);
    }

    // Blocking form of removeLabel. It mirrors setLabel, including returning isOk() after
    // throwIfNotOk.
    public static boolean removeLabel(String sid, String context, String label, String recordGuid) throws JsonSyntaxException, IOException, Fault {

        // Send and convert to object
        GenericResponse response = _removeLabel(sid, context, label, recordGuid).send().asObject(GenericResponse.class);
        response.throwIfNotOk();

        return response.isOk();
    }

    // Callback form of removeLabel, with the same branching as setLabel's callback.
    public static AsyncTask<?, ?, ?> removeLabel(String sid, String context, String label, String recordGuid, final ObjectRequestCallback<Boolean> callback) {

        // Send and convert to object
        return _removeLabel(sid, context, label, recordGuid).send(new RequestCallback() {
            @Override
            public void onResponse(Request request, Response response) {
                GenericResponse genericResponse = response.asObject(GenericResponse.class);
                if (genericResponse.isOk()) {
                    callback.onObject(request, genericResponse.isOk());
                }
                else {
                    callback.onError(request, genericResponse.getFault());
                }
            }

            @Override
            public void onError(Request request, Throwable t) {
                callback.onError(request, t);
            }
        });
    }

    // Looks up licence versions for the mobile app under the caller's session, sending app and
    // sid. Only the endpoint is logged.
    private static Request _licenseVersions(String sid) {

        // Build a string query
        String uri = Uri.parse(URI_LICENSE_VERSION)
                .buildUpon()
                .appendQueryParameter(HTTP_PARAM_APP, APPLICATION_MOBILE)
                .appendQueryParameter(HTTP_PARAM_SID, sid)
                .build()
                .toString();

        Log.i(TAG, "Calling " + URI_LICENSE_VERSION);

        return new Request("GET", uri);
    }

    // Returns the LicenseVersions payload once throwIfNotOk has run.
    public static LicenseVersions licenseVersions(String sid) throws JsonSyntaxException, IOException, Fault {

        // Send and convert to object
        LicenseVersionsResponse response = _licenseVersions(sid).send().asObject(LicenseVersionsResponse.class);
        response.throwIfNotOk();

        return response.getVersions();
    }

    // Callback form. onObject receives the unwrapped LicenseVersions, not the response.
    public static AsyncTask<?, ?, ?> licenseVersions(String sid, final ObjectRequestCallback<LicenseVersions> callback) {

        return _licenseVersions(sid).send(new RequestCallback() {
            @Override
            public void onResponse(Request request, Response response) {
                LicenseVersionsResponse licenseVersionsResponse = response.asObject(LicenseVersionsResponse.class);
                if (licenseVersionsResponse.isOk()) {
                    callback.onObject(request, licenseVersionsResponse.getVersions());
                }
                else {
                    callback.onError(request, licenseVersionsResponse.getFault());
                }
            }

            @Override
            public void onError(Request request, Throwable t) {
                callback.onError(request, t);
            }
        });
    }

    // Fetches the licence with only the app parameter. Unlike version lookup and acceptance, it
    // sends no session id, so the full URL is logged.
    private static Request _getLicense() {

        // Build a string query
        String uri = Uri.parse(URI_LICENSE_GET)
                .buildUpon()
                .appendQueryParameter(HTTP_PARAM_APP, APPLICATION_MOBILE)
                .build()
                .toString();

        Log.i(TAG, "Calling " + uri);

        return new Request("GET", uri);
    }

    // Returns the License payload once throwIfNotOk has run on the parsed LicenseResponse.
    public static License getLicense() throws JsonSyntaxException, IOException, Fault {

        // Send and convert to object
        LicenseResponse response = _getLicense().send().asObject(LicenseResponse.class);
        response.throwIfNotOk();

        return response.getLicense();
    }

    // Callback form. onObject receives the unwrapped License.
    public static AsyncTask<?, ?, ?> getLicense(final ObjectRequestCallback<License> callback) {

        // Send and convert to object
        return _getLicense().send(new RequestCallback() {
            @Override
            public void onResponse(Request request, Response response) {
                LicenseResponse licenseResponse = response.asObject(LicenseResponse.class);
                if (licenseResponse.isOk()) {
                    callback.onObject(request, licenseResponse.getLicense());
                }
                else {
                    callback.onError(request, licenseResponse.getFault());
                }
            }

            @Override
            public void onError(Request request, Throwable t) {
                callback.onError(request, t);
            }
        });
    }

    // The int version is converted to decimal text with Integer.toString, so version 3 goes out as
    // ver=3 and -1 as ver=-1. It is sent alongside sid and app, and only the endpoint is logged.
    private static Request _acceptLicense(String sid, int version) {

        // Build a string query
        String uri = Uri.parse(URI_LICENSE_ACCEPT)
                .buildUpon()
                .appendQueryParameter(HTTP_PARAM_SID, sid)
                .appendQueryParameter(HTTP_PARAM_APP, APPLICATION_MOBILE)
                .appendQueryParameter(HTTP_PARAM_VER, Integer.toString(version))
                .build()
                .toString();

        Log.i(TAG, "Calling " + URI_LICENSE_ACCEPT);

        return new Request("GET", uri);
    }

    // Returns isOk() after throwIfNotOk, as the other generic calls do.
    public static boolean acceptLicense(String sid, int version) throws JsonSyntaxException, IOException, Fault {

        // Send and convert to object
        GenericResponse response = _acceptLicense(sid, version).send().asObject(GenericResponse.class);
        response.throwIfNotOk();

        return response.isOk();
    }

    // Unlike the other GenericResponse callbacks, this one passes the whole response to onObject
    // instead of a Boolean, so its callback type is ObjectRequestCallback<GenericResponse>.
    public static AsyncTask<?, ?, ?> acceptLicense(String sid, int version, final ObjectRequestCallback<GenericResponse> callback) {

        // Send and convert to object
        return _acceptLicense(sid, version).send(new RequestCallback() {
            @Override
            public void onResponse(Request request, Response response) {
                GenericResponse genericResponse = response.asObject(GenericResponse.class);
                if (genericResponse.isOk()) {
                    callback.onObject(request, genericResponse);
                }
                else {
                    callback.onError(request, genericResponse.getFault());
                }
            }

            @Override
            public void onError(Request request, Throwable t) {
                callback.onError(request, t);
            }
        });
    }

    // Fetches settings sheets by id alone, with no session id. The full URL is logged.
    private static Request _sheets(String id) {

        // Build uri and return request
        String uri = Uri.parse(URI_SETTINGS_SHEETS)
                .buildUpon()
                .appendQueryParameter(HTTP_PARAM_ID, id)
                .build()
                .toString();

        Log.i(TAG, "Calling " + uri);

        // Create a GET request
        return new Request("GET", uri);
    }

    // Returns the sheet list once throwIfNotOk has run on the parsed SheetsResponse.
    public static List<SettingsSheet> sheets(String id) throws JsonSyntaxException, IOException, Fault {

        // Initiate request
        SheetsResponse response = _sheets(id).send().asObject(SheetsResponse.class);
        response.throwIfNotOk();

        return response.getSheets();
    }

    // Callback form. onObject receives the unwrapped sheet list.
    public static AsyncTask<?, ?, ?> sheets(String id, final ObjectRequestCallback<List<SettingsSheet>> callback) {

        // Send and convert to object
        return _sheets(id).send(new RequestCallback() {
            @Override
            public void onResponse(Request request, Response response) {
                SheetsResponse sheetsResponse = response.asObject(SheetsResponse.class);
                if (sheetsResponse.isOk()) {
                    callback.onObject(request, sheetsResponse.getSheets());
                }
                else {
                    callback.onError(request, sheetsResponse.getFault());
                }
            }

            @Override
            public void onError(Request request, Throwable t) {
                callback.onError(request, t);
            }
        });
    }

    // Reads a setting by id under a session. This one builder serves both getSettingValues and
    // both getSettingValue overloads, which differ only in how they hand back the values. Only the
    // endpoint is logged.
    private static Request _getSetting(String sid, String id) {

        // Build uri and return request
        String uri = Uri.parse(URI_SETTINGS_GET)
                .buildUpon()
                .appendQueryParameter(HTTP_PARAM_SID, sid)
                .appendQueryParameter(HTTP_PARAM_ID, id)
                .build()
                .toString();

        Log.i(TAG, "Calling " + URI_SETTINGS_GET);

        // Create a GET request
        return new Request("GET", uri);
    }

    // Returns the value list as parsed, one entry per value, after throwIfNotOk.
    public static List<String> getSettingValues(String sid, String id) throws JsonSyntaxException, IOException, Fault {

        // Initiate request
        SettingValuesResponse response = _getSetting(sid, id).send().asObject(SettingValuesResponse.class);
        response.throwIfNotOk();

        return response.getValues();
    }

    // Joins the list from getSettingValues with the comma delimiter, so values x and y become x,y.
    // A value that itself contains a comma cannot be told apart from two values once joined.
    // Exceptions from the blocking call propagate unchanged.
    public static String getSettingValue(String sid, String id) throws JsonSyntaxException, IOException, Fault {

        return TextUtils.join(SETTING_VALUE_DELIMITER, getSettingValues(sid, id));
    }

    // Delivers the list as received, with no joining on this path.
    public static AsyncTask<?, ?, ?> getSettingValues(String sid, String id, final ObjectRequestCallback<List<String>> callback) {

        // Send and convert to object
        return _getSetting(sid, id).send(new RequestCallback() {
            @Override
            public void onResponse(Request request, Response response) {
                SettingValuesResponse settingValuesResponse = response.asObject(SettingValuesResponse.class);
                if (settingValuesResponse.isOk()) {
                    callback.onObject(request, settingValuesResponse.getValues());
                }
                else {
                    callback.onError(request, settingValuesResponse.getFault());
                }
            }

            @Override
            public void onError(Request request, Throwable t) {
                callback.onError(request, t);
            }
        });
    }

    // Sends the same request as the list form, but joins the values with the comma delimiter
    // inside onResponse before calling onObject. This matches the blocking getSettingValue.
    public static AsyncTask<?, ?, ?> getSettingValue(String sid, String id, final ObjectRequestCallback<String> callback) {

        // Send and convert to object
        return _getSetting(sid, id).send(new RequestCallback() {
            @Override
            public void onResponse(Request request, Response response) {
                SettingValuesResponse settingValuesResponse = response.asObject(SettingValuesResponse.class);
                if (settingValuesResponse.isOk()) {
                    callback.onObject(request, TextUtils.join(SETTING_VALUE_DELIMITER, settingValuesResponse.getValues()));
                }
                else {
                    callback.onError(request, settingValuesResponse.getFault());
                }
            }

            @Override
            public void onError(Request request, Throwable t) {
                callback.onError(request, t);
            }
        });
    }

    // Sends sid, id and the value as v to the set endpoint. The add and remove builders send the
    // same three keys to their own endpoints. Only the endpoint is logged.
    private static Request _setSetting(String sid, String id, String value) {

        // Build uri and return request
        String uri = Uri.parse(URI_SETTINGS_SET)
                .buildUpon()
                .appendQueryParameter(HTTP_PARAM_SID, sid)
                .appendQueryParameter(HTTP_PARAM_ID, id)
                .appendQueryParameter(HTTP_PARAM_VALUE, value)
                .build()
                .toString();

        Log.i(TAG, "Calling " + URI_SETTINGS_SET);

        // Create a GET request
        return new Request("GET", uri);
    }

    // Returns isOk() after throwIfNotOk.
    public static boolean setSettingValue(String sid, String id, String value) throws JsonSyntaxException, IOException, Fault {

        // Send and convert to object
        GenericResponse response = _setSetting(sid, id, value).send().asObject(GenericResponse.class);
        response.throwIfNotOk();

        return response.isOk();
    }

    // Callback form of setSettingValue. onObject receives true only on an ok reply.
    public static AsyncTask<?, ?, ?> setSettingValue(String sid, String id, String value, final ObjectRequestCallback<Boolean> callback) {

        // Send and convert to object
        return _setSetting(sid, id, value).send(new RequestCallback() {
            @Override
            public void onResponse(Request request, Response response) {
                GenericResponse genericResponse = response.asObject(GenericResponse.class);
                if (genericResponse.isOk()) {
                    callback.onObject(request, genericResponse.isOk());
                }
                else {
                    callback.onError(request, genericResponse.getFault());
                }
            }

            @Override
            public void onError(Request request, Throwable t) {
                callback.onError(request, t);
            }
        });
    }

    // Sends the same sid, id and v parameters as _setSetting, aimed at the add endpoint.
    private static Request _addSettingValue(String sid, String id, String value) {

        // Build uri and return request
        String uri = Uri.parse(URI_SETTINGS_ADD)
                .buildUpon()
                .appendQueryParameter(HTTP_PARAM_SID, sid)
                .appendQueryParameter(HTTP_PARAM_ID, id)
                .appendQueryParameter(HTTP_PARAM_VALUE, value)
                .build()
                .toString();

        Log.i(TAG, "Calling " + URI_SETTINGS_ADD);

        // Create a GET request
        return new Request("GET", uri);
    }

    // Blocking form of addSettingValue that returns isOk() after throwIfNotOk.
    public static boolean addSettingValue(String sid, String id, String value) throws JsonSyntaxException, IOException, Fault {

        // Send and convert to object
        GenericResponse response = _addSettingValue(sid, id, value).send().asObject(GenericResponse.class);
        response.throwIfNotOk();

        return response.isOk();
    }

    // Callback form of addSettingValue, with the usual ok and Fault split between onObject and
    // onError.
    public static AsyncTask<?, ?, ?> addSettingValue(String sid, String id, String value, final ObjectRequestCallback<Boolean> callback) {

        // Send and convert to object
        return _addSettingValue(sid, id, value).send(new RequestCallback() {
            @Override
            public void onResponse(Request request, Response response) {
                GenericResponse genericResponse = response.asObject(GenericResponse.class);
                if (genericResponse.isOk()) {
                    callback.onObject(request, genericResponse.isOk());
                }
                else {
                    callback.onError(request, genericResponse.getFault());
                }
            }

            @Override
            public void onError(Request request, Throwable t) {
                callback.onError(request, t);
            }
        });
    }

    // Sends the same sid, id and v parameters, aimed at the remove endpoint. Only the endpoint is
    // logged.
    private static Request _removeSettingValue(String sid, String id, String value ) {

        // Build uri and return request
        String uri = Uri.parse(URI_SETTINGS_REMOVE)
                .buildUpon()
                .appendQueryParameter(HTTP_PARAM_SID, sid)
                .appendQueryParameter(HTTP_PARAM_ID, id)
                .appendQueryParameter(HTTP_PARAM_VALUE, value)
                .build()
                .toString();

        Log.i(TAG, "Calling " + URI_SETTINGS_REMOVE);

        // Create a GET request
        return new Request("GET", uri);
    }

    // Blocking form of removeSettingValue that returns isOk() after throwIfNotOk.
    public static boolean removeSettingValue(String sid, String id, String value) throws JsonSyntaxException, IOException, Fault {

        // Send and convert to object
        GenericResponse response = _removeSettingValue(sid, id, value).send().asObject(GenericResponse.class);
        response.throwIfNotOk();

        return response.isOk();
    }

    // As with the other Boolean callback forms, onObject receives only true, and any not-ok reply
    // reaches onError as its Fault.
    public static AsyncTask<?, ?, ?> removeSettingValue(String sid, String id, String value, final ObjectRequestCallback<Boolean> callback) {

        // Send and convert to object
        return _removeSettingValue(sid, id, value).send(new RequestCallback() {
            @Override
            public void onResponse(Request request, Response response) {
                GenericResponse genericResponse = response.asObject(GenericResponse.class);
                if (genericResponse.isOk()) {
                    callback.onObject(request, genericResponse.isOk());
                }
                else {
                    callback.onError(request, genericResponse.getFault());
                }
            }

            @Override
            public void onError(Request request, Throwable t) {
                callback.onError(request, t);
            }
        });
    }
}
