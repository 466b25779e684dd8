package za.co.alvovan.Accounts.Model;

import com.google.gson.annotations.SerializedName;

/**
 * Response carrying the registration record under "registration".
 */
public class RegistrationResponse extends GenericResponse {

    @SerializedName("registration")
    private Registration registration;

    public Registration getRegistration() {
        return registration;
    }
}
