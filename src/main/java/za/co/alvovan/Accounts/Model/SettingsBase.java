package za.co.alvovan.Accounts.Model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.annotations.SerializedName;

/**
 * Base for settings entries keyed by "id". Each subclass supplies the view that renders it.
 */
public abstract class SettingsBase  {

	@SerializedName("id")
	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Derived classes must provide a concrete implementation of this method.
	 *
	 * @param parent
	 * @param inf
	 * @return
	 */
	public abstract View getView(ViewGroup parent, LayoutInflater inf);

}
