package za.co.alvovan.Accounts.Model;

import com.google.gson.annotations.SerializedName;

/**
 * A failure reported by the server under "fault". The message is the text shown to the user.
 */
public class Fault extends Exception {

	private static final long serialVersionUID = 5183306528749920413L;

	@SerializedName("message")
	private String faultMessage;

	public Fault(String message) {
		super(message);
		this.faultMessage = message;
	}

	@Override
	public String getMessage() {
		return faultMessage;
	}
}
