/*
 * Gson-mapped reply carrying the list of registration types under "registrationTypes", on top of
 * the inherited ok flag and fault that throwIfNotOk checks before the list is read.
 */
package za.co.alvovan.Accounts.Model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RegistrationTypesResponse extends GenericResponse {

    @SerializedName("registrationTypes")
    private List<RegistrationType> registrationTypes;

    /**
     * 
     * @return
     *     The registrationTypes
     */
    public List<RegistrationType> getRegistrationTypes() {
        return registrationTypes;
    }

    /**
     * 
     * @param registrationTypes
     *     The registrationTypes
     */
    public void setRegistrationTypes(List<RegistrationType> registrationTypes) {
        this.registrationTypes = registrationTypes;
    }

}
