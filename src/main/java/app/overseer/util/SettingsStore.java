/*
 * Stores the app's connection settings in the private "overseer" preferences file: server base,
 * name, cookie, watch interval, per-server seen sets and "st-" status flags. The password is never
 * kept in clear. saveCredentials encrypts it with an AES-GCM key from the Android keystore and
 * stores base64 of the IV plus ciphertext, and getPassword reverses that. isConfigured needs both
 * values, so a password that no longer decrypts makes the app count as unconfigured.
 */
package app.overseer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class SettingsStore {

	private static final String KEY_BASE = "base";
	private static final String KEY_PASSWORD = "pw";
	private static final String KEY_NAME = "name";
	private static final String KEY_WATCH_INTERVAL = "watch";

	/**
	 * Public so callers can write their own keys to the same file, as MainActivity does with
	 * askedN.
	 */
	public final SharedPreferences prefs;

	public SettingsStore(Context context) {
		prefs = context.getApplicationContext()
				.getSharedPreferences("overseer", Context.MODE_PRIVATE);
	}

	public boolean isConfigured() {
		// A stored password that fails to decrypt reads as empty, so it also counts as not
		// configured.
		return !getBase().isEmpty() && !getPassword().isEmpty();
	}

	public String getBase() {
		return prefs.getString(KEY_BASE, "");
	}

	public String getName() {
		return prefs.getString(KEY_NAME, "");
	}

	public String getPassword() {
		String stored = prefs.getString(KEY_PASSWORD, "");
		if (stored.isEmpty())
			return "";
		try {
			// The stored blob is the 12-byte GCM IV followed by the ciphertext.
			byte[] blob = Base64.decode(stored, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// Uses a 128-bit tag, with the IV taken from bytes 0 to 11. For a 5-byte password the
			// blob is 12 + 5 + 16 = 33 bytes, so doFinal decrypts the 21 bytes that start at
			// offset 12.
			cipher.init(Cipher.DECRYPT_MODE, loadOrCreateKey(),
					new GCMParameterSpec(128, blob, 0, 12));
			byte[] clear = cipher.doFinal(blob, 12, blob.length - 12);
			return new String(clear, StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Any failure here gives an empty password rather than an exception. That includes bad
			// base64, a blob shorter than 12 bytes, a missing or replaced key, or a tag mismatch.
			return "";
		}
	}

	public void setCookie(String cookie) {
		prefs.edit().putString(KEY_COOKIE, cookie == null ? "" : cookie).apply();
	}

	public int getWatchInterval() {
		// Returns 30 when never set. MainActivity treats any value above zero as watching switched
		// on.
		return prefs.getInt(KEY_WATCH_INTERVAL, 30);
	}

	public void setStatusFlag(String flag, boolean active) {
		// Each flag is stored under "st-" plus its name, so "down" becomes "st-down". A flag that
		// was never set reads false.
		prefs.edit().putBoolean("st-".concat(flag), active).apply();
	}

	public boolean getStatusFlag(String flag) {
		return prefs.getBoolean("st-".concat(flag), false);
	}

	public void saveCredentials(String base, String password) {
		SharedPreferences.Editor editor = prefs.edit();
		// Switching to a different base drops the seen sets, the down and tight flags and the
		// name, because they belong to the old server. The st-pw flag and the cookie are cleared
		// on every save.
		boolean sameServer = base.equals(getBase());
		if (!sameServer)
			editor.remove("seen-a").remove("seen-c").remove("st-down").remove("st-downAt")
					.remove("st-tight").remove(KEY_NAME);
		editor.remove("st-pw");
		editor.putString(KEY_BASE, base);

		String blob;
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			try {
				cipher.init(Cipher.ENCRYPT_MODE, loadOrCreateKey());
			} catch (KeyPermanentlyInvalidatedException invalidated) {
				// Drop the unusable key and create a fresh one.
				KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
				keyStore.load(null);
				keyStore.deleteEntry(KEY_ALIAS);
				cipher.init(Cipher.ENCRYPT_MODE, loadOrCreateKey());
			}
			byte[] iv = cipher.getIV();
			byte[] clear = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
			// Store the IV in front of the ciphertext.
			byte[] packed = new byte[iv.length + clear.length];
			System.arraycopy(iv, 0, packed, 0, iv.length);
			System.arraycopy(clear, 0, packed, iv.length, clear.length);
			blob = Base64.encodeToString(packed, Base64.NO_WRAP);
		} catch (Exception e) {
			// Nothing is written on failure, because the editor's removals and puts only take
			// effect through the apply() at the end.
			throw new IllegalStateException("cannot protect the password on this phone", e);
		}
		editor.putString(KEY_PASSWORD, blob);
		editor.putString(KEY_COOKIE, "").apply();
	}

	private static final String KEY_ALIAS = "overseer-password";
	private static final String KEY_COOKIE = "cookie";

	/**
	 * Returns the keystore AES key stored under KEY_ALIAS. On first use it creates a 256-bit key
	 * limited to GCM without padding, for both encrypt and decrypt.
	 */
	public static SecretKey loadOrCreateKey() throws IOException,
			InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException,
			NoSuchProviderException, UnrecoverableEntryException, CertificateException {
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		keyStore.load(null);
		if (keyStore.containsAlias(KEY_ALIAS)) {
			KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) keyStore.getEntry(KEY_ALIAS,
					null);
			return entry.getSecretKey();
		}
		KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
		generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
				KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
						.setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256)
						.build());
		return generator.generateKey();
	}

	public HashSet<String> getSeenSet(String key) {
		Set<String> saved = prefs.getStringSet("seen-".concat(key), new HashSet<>());
		// Returns a copy, so callers can change it without touching the set that SharedPreferences
		// returned. A missing key gives an empty set.
		return new HashSet<>(saved);
	}
}
