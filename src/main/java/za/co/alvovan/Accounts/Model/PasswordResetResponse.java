/*
 * Gson-mapped reply that adds a "passwordReset" object to the inherited ok flag and fault; a
 * failed reply can be turned into a thrown Fault with throwIfNotOk.
 */
package za.co.alvovan.Accounts.Model;

import com.google.gson.annotations.SerializedName;

public class PasswordResetResponse extends GenericResponse {

    @SerializedName("passwordReset")
    private PasswordReset passwordReset;

    /**
     * 
     * @return
     *     The passwordReset
     */
    public PasswordReset getPasswordReset() {
        return passwordReset;
    }

    /**
     * 
     * @param passwordReset
     *     The passwordReset
     */
    public void setPasswordReset(PasswordReset passwordReset) {
        this.passwordReset = passwordReset;
    }

}
