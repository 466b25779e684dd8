/*
 * Stores objects and raw byte arrays as AES-encrypted files in a private per-account directory,
 * with one subdirectory per type name and one file per id. open() must run first: it loads the AES
 * key from a password-protected keystore file in that directory or, if none can be loaded, wipes
 * the directory and generates and stores a new key. putObject and putBytes pass data through
 * Cacheable.toByteArray and encryptFile, and getObject and getBytes read it back through
 * decryptFile and Cacheable.fromByteArray. findItemsNotCached checks incoming items against cached
 * copies by date and expiry. The clear methods delete files by age, by a list of ids to keep, or
 * all at once.
 */
package androidx.util.cache;

import android.accounts.Account;
import android.content.Context;
import android.util.Log;

import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class CacheManager {

	public static final String KEY_ALIAS = "cache";
	public static final String PROVIDER = "BC";
	public static final int PBE_ITERATION_COUNT = 100;
	private static final String RANDOM_ALGORITHM = "SHA1PRNG";
	private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
	private static final String SECRET_KEY_ALGORITHM = "AES";
	/**
	 * The IV is the first 16 bytes of every cache file, which matches the AES block size.
	 */
	public static final int IV_LENGTH = 16;
	public static final int SALT_LENGTH = 20;

	public static final String TAG = "CacheManager";

	/**
	 * Root directory for this account, holding the .secret keystore and one subdirectory per type
	 * name.
	 */
	private File cacheBase;
	/**
	 * Stays null until open() loads or generates it, and every encrypt or decrypt call uses it.
	 */
	private SecretKey secretKey;
	private Account account;

	public CacheManager(Context context, Account account)
	{
		super();
		this.account = account;
		setCacheBase(context);
	}

	public final void setCacheBase(Context context)
	{
		// getDir returns a private app directory named after the account, creating it if needed,
		// so each account has its own files and key.
		cacheBase = context.getDir(
				account.name, Context.MODE_PRIVATE);
	}

	private File secretFile()
	{
		return new File(cacheBase, ".secret");
	}

	private File objectDir(String type)
	{
		// Created on demand, so writing or listing a type that has never been used finds an
		// existing directory.
		File dir = new File(cacheBase, type);
		if (!dir.exists())
			dir.mkdirs();
		return dir;
	}

	private File objectFile(String type, String id)
	{
		return new File(objectDir(type), id);
	}

	private File objectFile(Cacheable cacheable)
	{
		// The runtime class name picks the directory, not the declared type, so getObject must be
		// given the same concrete class.
		return objectFile(cacheable.getClass().getName(), cacheable.getCacheId());
	}

	private boolean objectExists(Cacheable cacheable)
	{
		return objectFile(cacheable).exists();
	}

	private SecretKey generateKey(String alias, String password)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
	{
		// load(null) initializes an empty in-memory keystore; without it the keystore is not
		// loaded and setEntry fails.
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(null);
		KeyGenerator keyGenerator = KeyGenerator.getInstance(SECRET_KEY_ALGORITHM);
		SecretKey key = keyGenerator.generateKey();
		KeyStore.SecretKeyEntry entry = new KeyStore.SecretKeyEntry(key);
		KeyStore.ProtectionParameter protection = new KeyStore.PasswordProtection(password.toCharArray());
		// The same password protects the entry and the keystore file, and loadKey needs it for
		// both.
		keyStore.setEntry(alias, entry, protection);

		FileOutputStream fos = new FileOutputStream(secretFile(), false);
		try {
			keyStore.store(fos, password.toCharArray());
		} finally {
			fos.close();
		}

		return key;
	}

	private SecretKey loadKey(String alias, String password)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableEntryException
	{
		FileInputStream fis = new FileInputStream(secretFile());
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try {
			keyStore.load(fis, password.toCharArray());
		} finally {
			fis.close();
		}
		// getEntry returns null for a missing alias, so the next line then throws; open() catches
		// any exception from this method and falls back to a new key.
		KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry)keyStore.getEntry(alias,
				new KeyStore.PasswordProtection(password.toCharArray()));
		return entry.getSecretKey();
	}

	public void open(String alias)
			throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		if (secretFile().exists()) {
			Log.i(TAG, "Loading existing secret from " + secretFile());
			try {
				// Any failure, such as a corrupt file or a different password, is only logged and
				// leaves secretKey null, so the block below replaces the key.
				secretKey = loadKey(alias, account.name);
			} catch (Exception e) {
				Log.e(TAG, "Failed to load key", e);
			}
		}
		if (secretKey == null) {
			Log.i(TAG, "Generating new secret file and storing to " + secretFile());
			// Wiping comes first because files encrypted with a lost key can never be decrypted
			// again; clear() deletes cacheBase itself, so mkdirs recreates it before the new
			// .secret is written.
			clear();
			cacheBase.mkdirs();
			secretKey = generateKey(alias, account.name);
		}
	}

	public void open()
		throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
	{
		open(KEY_ALIAS);
	}

	public void clear()
		throws IOException
	{
		if (cacheBase.exists())
			rmdir(cacheBase);
	}

	private void rmdir(File dir)
		throws IOException
	{
		if (dir.isDirectory()) {
			// Depth-first, because File.delete fails on a directory that still has entries.
			for (File f : dir.listFiles())
				rmdir(f);
		}
		// One failed delete stops the whole removal with an IOException, and files already deleted
		// stay deleted.
		if (!dir.delete())
			throw new IOException("Could not delete " + dir);
	}

	// Find items not in cache
	@SuppressWarnings("unchecked")
	public <T> List<T> findItemsNotCached(List<? extends T> items)
		throws JsonSyntaxException, DecryptionException, IOException, InstantiationException, IllegalAccessException
	{
		// A raw list lets Cacheable elements be returned as List<T>; elements that are not
		// Cacheable are skipped and never returned.
		List ret = new ArrayList();

		for (Object o : items) {
			if (o instanceof Cacheable) {
				Cacheable c = (Cacheable)o;
				if (!objectExists(c))
					ret.add(c);
				else {
					Cacheable cached = (Cacheable)getObject(c.getCacheId(), c.getClass());
					// The item needs a refresh when the stored copy is older; for example, a copy
					// cached at 10:00 against an item stamped 11:00 gives compareTo < 0.
					boolean needsRefresh = cached.getCacheDateTime().compareTo(c.getCacheDateTime()) < 0;
					Date expiry = cached.getExpiryDateTime();
					// A null expiry means the stored copy never expires by time.
					if (expiry != null && expiry.compareTo(new Date()) < 0)
						needsRefresh = true;
					if (needsRefresh)
						ret.add(c);
				}
			}
		}
		return ret;
	}

	// Zaps expired objects (by type)
	public void clearExpired(Class<?> type, long days)
	{
		String className = type.getName();
		Log.i(TAG, "Clearing expired object of type " + className);
		for (File f : objectDir(className).listFiles()) {
			// Because days is a long, the product is computed in long arithmetic; days=2 gives a
			// cutoff of now minus 172,800,000 ms, and files last modified before that are removed.
			if (f.lastModified() < (new Date().getTime())-(60*60*24*days*1000)) {
				Log.i(TAG, "Removing expired object " + f.getAbsolutePath());
				f.delete();
			}
		}
	}

	// Zaps objects which are not in the given list (by type)
	public void clearObjects(Class<?> type, List<String> items)
	{
		String className = type.getName();
		Log.i(TAG, "Clearing objects of type " + className + " using reference list");
		for (File f : objectDir(className).listFiles()) {
			// File names are cache ids, so items lists the ids to keep; an empty list removes
			// every file of this type.
			if (!(items.contains(f.getName()))) {
				Log.i(TAG, "Removing object " + f.getAbsolutePath() + " which no longer exists on reference list");
				f.delete();
			}
		}
	}

	// Zaps all objects (by type)
	public void clearObjects(String className)
	{
		Log.i(TAG, "Clearing objects of type " + className);
		for (File f : objectDir(className).listFiles()) {
			Log.i(TAG, "Removing object " + f.getAbsolutePath());
			f.delete();
		}
	}

	// Put an object to cache, replacing its previous version if any
	public void putObject(Cacheable object)
		throws IOException, EncryptionException
	{
		try {
			// Replaces any earlier file for this class and id; crypto exceptions are rewrapped
			// below, and IOException passes through unchanged.
			encryptFile(objectFile(object), object.toByteArray());
		} catch (InvalidKeyException e) {
			throw new EncryptionException(e.getMessage(), e);
		} catch (NoSuchProviderException e) {
			throw new EncryptionException(e.getMessage(), e);
		} catch (NoSuchPaddingException e) {
			throw new EncryptionException(e.getMessage(), e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new EncryptionException(e.getMessage(), e);
		} catch (IllegalBlockSizeException e) {
			throw new EncryptionException(e.getMessage(), e);
		} catch (BadPaddingException e) {
			throw new EncryptionException(e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			throw new EncryptionException(e.getMessage(), e);
		}
	}

	public void putBytes(String type, String id, byte[] data)
		throws IOException, EncryptionException
	{
		try {
			// Uses the same naming as objects, but type is any string, so given a class name it
			// shares that class's directory.
			encryptFile(objectFile(type, id), data);
		} catch (InvalidKeyException e) {
			throw new EncryptionException(e.getMessage(), e);
		} catch (NoSuchProviderException e) {
			throw new EncryptionException(e.getMessage(), e);
		} catch (NoSuchPaddingException e) {
			throw new EncryptionException(e.getMessage(), e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new EncryptionException(e.getMessage(), e);
		} catch (IllegalBlockSizeException e) {
			throw new EncryptionException(e.getMessage(), e);
		} catch (BadPaddingException e) {
			throw new EncryptionException(e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			throw new EncryptionException(e.getMessage(), e);
		}
	}

	// Retrieve an object from cache (or null if it doesn't exist)
	public Object getObject(String id, Class<?> type)
		throws JsonSyntaxException, DecryptionException, IOException, InstantiationException, IllegalAccessException
	{
		try {
			File file = objectFile(type.getName(), id);
			if (file.exists()) {
				// The class needs an accessible no-argument constructor; the method returns
				// whatever fromByteArray returns, which need not be this instance.
				Cacheable c = (Cacheable)type.newInstance();
				return c.fromByteArray(decryptFile(file));
			} else
				return null;
		} catch (InvalidKeyException e) {
			throw new DecryptionException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new DecryptionException(e);
		} catch (NoSuchProviderException e) {
			throw new DecryptionException(e);
		} catch (NoSuchPaddingException e) {
			throw new DecryptionException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new DecryptionException(e);
		} catch (IllegalBlockSizeException e) {
			throw new DecryptionException(e);
		} catch (BadPaddingException e) {
			throw new DecryptionException(e);
		}
	}

	public byte[] getBytes(String type, String id)
		throws DecryptionException {
		try {
			// Unlike getObject, a missing file does not give null: FileInputStream throws
			// FileNotFoundException, which reaches the caller as a DecryptionException.
			return decryptFile(objectFile(type, id));
		} catch (IOException e) {
			throw new DecryptionException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new DecryptionException(e);
		} catch (NoSuchProviderException e) {
			throw new DecryptionException(e);
		} catch (NoSuchPaddingException e) {
			throw new DecryptionException(e);
		} catch (InvalidKeyException e) {
			throw new DecryptionException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new DecryptionException(e);
		} catch (IllegalBlockSizeException e) {
			throw new DecryptionException(e);
		} catch (BadPaddingException e) {
			throw new DecryptionException(e);
		}
	}

	// Crypto -----------------------------------------------------

	private byte[] generateIv()
		throws NoSuchAlgorithmException
	{
		// Each write gets a new random IV, so encrypting the same data twice produces different
		// files.
		SecureRandom random = SecureRandom.getInstance(RANDOM_ALGORITHM);
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		return iv;
	}

	// File layout: IV followed by the ciphertext
	private void encryptFile(File encFile, byte[] data)
			throws IOException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {

		try {
			FileOutputStream fos;

			byte[] iv = generateIv();
			AlgorithmParameterSpec params = new IvParameterSpec(iv);
			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM, PROVIDER);
			// The IV is written to the file unencrypted because decryptFile needs it to initialize
			// the cipher.
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, params);
			// PKCS5 padding rounds up to whole 16-byte blocks: 20 bytes of data become 32 bytes of
			// ciphertext, which with the IV makes a 48-byte file.
			byte[] enc = cipher.doFinal(data);
			fos = new FileOutputStream(encFile);
			try {
				fos.write(iv);
				fos.write(enc);
			} finally {
				fos.close();
			}
		} catch (IOException ex) {
			throw ex;
		}

	}

	private byte[] decryptFile(File encFile)
			throws IOException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {

		FileInputStream fis = new FileInputStream(encFile);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		byte[] iv = new byte[IV_LENGTH];
		int x = 0;
		try {
			// The leading bytes are the IV written by encryptFile; everything after them is read
			// as ciphertext in 16 KiB chunks.
			x = fis.read(iv, 0, IV_LENGTH);
			byte[] buf = new byte[1024*16];
			while (true) {
				x = fis.read(buf,0,buf.length);
				if (x == -1)
					break;
				baos.write(buf, 0, x);
			}
			baos.flush();
		} finally {
			fis.close();
		}

		AlgorithmParameterSpec params = new IvParameterSpec(iv);
		Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM, PROVIDER);
		cipher.init(Cipher.DECRYPT_MODE, secretKey, params);
		// A different key or a damaged file usually fails here with BadPaddingException, which
		// callers turn into DecryptionException.
		byte[] plain = cipher.doFinal(baos.toByteArray());
		return plain;
	}

}
