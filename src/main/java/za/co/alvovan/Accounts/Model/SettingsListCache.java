/*
 * Cache entry that stores settings sheets under an id and an expiry. It meets the Cacheable
 * contract by handing out the id and expiry and by turning the whole object into JSON bytes and
 * back. The cache reads and restores entries only through these methods.
 */
package za.co.alvovan.Accounts.Model;

import androidx.util.cache.Cacheable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class SettingsListCache implements Cacheable {

    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    @SerializedName("id")
    private String id;
    @SerializedName("expiry")
    private Date expiryDateTime;
    @SerializedName("sheets")
    private List<SettingsSheet> sheets;

    /**
     * Gson uses this no-argument constructor when it builds an instance in fromByteArray.
     */
    public SettingsListCache() {}

    /**
     * Leaves expiryDateTime null; it has to be set with setExpiryDateTime if the cache should see
     * an expiry.
     */
    public SettingsListCache(String id, List<SettingsSheet> sheets) {
        this.id = id;
        this.sheets = sheets;
    }

    @Override
    public String getCacheId() {
        return this.getId();
    }

    @Override
    public Date getCacheDateTime() {
        return this.getExpiryDateTime();
    }

    /**
     * Encodes the JSON with the platform default charset, and fromByteArray decodes with the same
     * default, so a round trip only holds if both sides use the same charset.
     */
    @Override
    public byte[] toByteArray() {
        return new Gson().toJson(this).getBytes();
    }

    /**
     * Returns a new instance built from the bytes; this object is left unchanged.
     */
    @Override
    public Cacheable fromByteArray(byte[] bytes) {
        return new Gson().fromJson(new String(bytes), SettingsListCache.class);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public Date getExpiryDateTime() {
        return expiryDateTime;
    }

    public void setExpiryDateTime(Date expiryDateTime) {
        this.expiryDateTime = expiryDateTime;
    }

    public List<SettingsSheet> getSheets() {
        return sheets;
    }

    public void setSheets(List<SettingsSheet> sheets) {
        this.sheets = sheets;
    }
}
