/*
 * Runs CacheManager under Robolectric against real files in the app's private directories. One
 * test writes through one instance and reads through a second, then checks change detection and
 * the clearing calls. The other test puts another account's key file in place and expects the
 * earlier data to read back as null.
 */
package androidx.util.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import za.co.alvovan.Mobile.Model.Model;
import za.co.alvovan.Mobile.Model.Patient;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The account name picks the cache folder, context.getDir(account.name), which the tests
     * inspect directly.
     */
    private final Account account = new Account("doctor", "za.co.alvovan.Accounts");

    private static Patient patient(String guid, String updated) {
        Patient patient = new Patient();
        patient.setGuid(guid);
        patient.setSurname("Mokoena");
        patient.setLastUpdateDateTime(updated);
        return patient;
    }

    @Test
    public void cachesPatientsEncryptedAndFindsWhatIsNotCached() throws Exception {
        CacheManager cache = new CacheManager(context, account);
        cache.open();
        cache.putObject(patient("P1", "2026-12-01 08:00:00"));
        cache.putBytes("pdf", "P1", new byte[]{1, 2, 3});

        // A second instance for the same account must read what the first wrote, so the data has
        // to live on disk and not in memory.
        CacheManager reopened = new CacheManager(context, account);
        reopened.open();
        Patient read = (Patient) reopened.getObject("P1", Patient.class);
        assertEquals("Mokoena", read.getSurname());
        assertTrue(Arrays.equals(new byte[]{1, 2, 3}, reopened.getBytes("pdf", "P1")));
        assertNull(reopened.getObject("P9", Patient.class));

        Patient same = patient("P1", "2026-12-01 08:00:00");
        Patient changed = patient("P1", "2026-12-02 08:00:00");
        Patient fresh = patient("P2", "2026-12-01 08:00:00");
        // The same guid with the same timestamp counts as cached; a newer timestamp or an unknown
        // guid does not, and the result keeps the input order.
        List<Model> uncached = reopened.findItemsNotCached(Arrays.<Model>asList(same, changed, fresh));
        assertEquals(Arrays.<Model>asList(changed, fresh), uncached);

        // Objects of a class are files named by guid, in a folder named after the class inside the
        // account folder.
        File dir = new File(context.getDir(account.name, Context.MODE_PRIVATE), Patient.class.getName());
        reopened.putObject(fresh);
        // The list names the ids to keep: P1 is removed and only P2 remains.
        reopened.clearObjects(Patient.class, Collections.singletonList("P2"));
        assertEquals(Collections.singletonList("P2"), Arrays.asList(dir.list()));
        new File(dir, "P2").setLastModified(System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000);
        // With a limit of 2, a file last modified three days ago is removed.
        reopened.clearExpired(Patient.class, 2);
        assertEquals(0, dir.list().length);
        reopened.putObject(fresh);
        reopened.clearObjects(Patient.class.getName());
        assertEquals(0, dir.list().length);
    }

    @Test
    public void keyFileOfAnotherAccountWipesTheCache() throws Exception {
        CacheManager cache = new CacheManager(context, account);
        cache.open();
        cache.putObject(patient("P1", "2026-12-01 08:00:00"));
        File base = context.getDir(account.name, Context.MODE_PRIVATE);
        CacheManager other = new CacheManager(context, new Account("other", "za.co.alvovan.Accounts"));
        other.open();
        // Moves the other account's .secret over this account's, so the stored object was written
        // under a different key.
        assertTrue(new File(context.getDir("other", Context.MODE_PRIVATE), ".secret")
                .renameTo(new File(base, ".secret")));

        CacheManager reopened = new CacheManager(context, account);
        reopened.open();
        assertNull(reopened.getObject("P1", Patient.class));
    }
}
