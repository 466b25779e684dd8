package za.co.alvovan.Accounts.Model;

import com.google.gson.annotations.SerializedName;

/**
 * The user account a session or a password reset belongs to.
 */
public class Account {

    @SerializedName("username")
    private String username;

    public String getUsername() {
        return username;
    }
}
