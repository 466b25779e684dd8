package za.co.alvovan.Accounts.Model;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The session response is used when a authentication of session request is made.
 * It contains a valid session id which through which all calls to the platform
 * can be made, provided it is still valid.
 */
public class SessionResponse extends GenericResponse {

	/**
	 * Z expects a numeric offset such as +0200. There are no fractional seconds, unlike
	 * SettingsListCache.DATE_FORMAT.
	 */
	public static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

	@SerializedName("sid")
	private String sessionGuid;
	@SerializedName("expiry")
	private String expiry;
	@SerializedName("userGuid")
	private String userGuid;
	@SerializedName("account")
	private Account account;

	/**
	 * 
	 * @return
	 *     The sessionGuid
	 */
	public String getSessionGuid() {
		return sessionGuid;
	}

	/**
	 * 
	 * @param sessionGuid
	 *     The sessionGuid
	 */
	public void setSessionGuid(String sessionGuid) {
		this.sessionGuid = sessionGuid;
	}

	/**
	 * 
	 * @return
	 *     The expiry
	 */
	public Date getExpiry(Locale locale) throws ParseException {
		// A fresh formatter on each call, since SimpleDateFormat is not thread-safe. The locale
		// affects parsing. A value that does not match TIME_FORMAT throws ParseException.
		SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT, locale);
		return sdf.parse(expiry);
	}

	/**
	 * 
	 * @param expiry
	 *     The expiry
	 */
	public void setExpiry(String expiry) {
		this.expiry = expiry;
	}

	/**
	 *
	 * @param expiry
	 *     The expiry
	 */
	public void setExpiry(Date expiry, Locale locale) {
		// Uses the same pattern so the stored string parses back through getExpiry. The offset
		// comes from the formatter's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT, locale);
		this.expiry = sdf.format(expiry);
	}

	/**
	 * 
	 * @return
	 *     The userGuid
	 */
	public String getUserGuid() {
		return userGuid;
	}

	/**
	 * 
	 * @param userGuid
	 *     The userGuid
	 */
	public void setUserGuid(String userGuid) {
		this.userGuid = userGuid;
	}

	/**
	 * 
	 * @return
	 *     The account
	 */
	public Account getAccount() {
		return account;
	}

	/**
	 * 
	 * @param account
	 *     The account
	 */
	public void setAccount(Account account) {
		this.account = account;
	}

}
