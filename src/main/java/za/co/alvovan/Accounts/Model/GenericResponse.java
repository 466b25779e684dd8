package za.co.alvovan.Accounts.Model;

import com.google.gson.annotations.SerializedName;

/**
 * Base for server responses, which carry an "ok" flag and an optional fault.
 */
public class GenericResponse {

	@SerializedName("ok")
	private String ok;
	@SerializedName("fault")
	private Fault fault;

	/**
	 * 
	 * @return
	 *     The ok
	 */
	public boolean isOk() {
		// "ok" arrives as a string. Only "true", in any case, counts as OK; null or anything else
		// does not.
		return Boolean.parseBoolean(getOk());
	}

	/**
	 * 
	 * @return
	 *     The ok
	 */
	public String getOk() {
		return ok;
	}

	/**
	 * 
	 * @param ok
	 *     The ok
	 */
	public void setOk(String ok) {
		this.ok = ok;
	}

	/**
	 * 
	 * @return
	 *     The fault
	 */
	public Fault getFault() {
		return fault;
	}

	/**
	 * 
	 * @param fault
	 *     The fault
	 */
	public void setFault(Fault fault) {
		this.fault = fault;
	}

	/**
	 * A convenience method to reduce boiler plate code. If the generic response is not OK, the fault is thrown.
	 * @throws Fault
	 */
	public GenericResponse throwIfNotOk() throws Fault {
		// Returns this on success, so calls can be chained.
		if (!this.isOk()) {
			throw this.getFault();
		} else {
			return this;
		}
	}
}
