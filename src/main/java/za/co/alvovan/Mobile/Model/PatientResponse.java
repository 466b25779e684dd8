package za.co.alvovan.Mobile.Model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import za.co.alvovan.Accounts.Model.GenericResponse;

/**
 * Response to a patient detail request, listing the patients found under "results".
 */
public class PatientResponse extends GenericResponse {

    @SerializedName("results")
    private List<Patient> patients;

    public List<Patient> getPatients() {
        return patients;
    }
}
