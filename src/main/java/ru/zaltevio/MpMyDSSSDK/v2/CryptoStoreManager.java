package ru.zaltevio.MpMyDSSSDK.v2;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.annotation.Nullable;

import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Android keystore helper
 * Encapsulates encryption and decryption of data depending on key availability
 * The data to be encoded is first padded to a multiple of 32 bytes
 */
final class CryptoStoreManager
{
	private final static String TAG = "CryptoStoreManager";

	/**
	 * The ciphertext length is a multiple of 32, e.g. 20 bytes become 32. The caller must keep the
	 * original length to pass to decrypt.
	 */
	protected static byte[] encrypt(@Nullable byte[] dataToBeEncoded)
	{
		if (dataToBeEncoded == null)
		{
			Logger.error(TAG, "Data to be encoded is null, returning null");
			return null;
		}

		Logger.debug(TAG, "Encoding " + dataToBeEncoded.length + " bytes");

		return crypt(dataToBeEncoded, Cipher.ENCRYPT_MODE, 0);
	}

	/**
	 * length is the plaintext size before padding; trailing pad bytes past it are stripped.
	 */
	protected static byte[] decrypt(@Nullable byte[] dataToBeDecoded, int length)
	{
		if (dataToBeDecoded == null)
		{
			Logger.error(TAG, "Data to be decoded is null, returning null");
			return null;
		}

		return crypt(dataToBeDecoded, Cipher.DECRYPT_MODE, length);
	}

	/**
	 * Encrypts or decrypts given data depending on key availability and {@link Cipher#ENCRYPT_MODE}
	 * @param data			Data to encrypt OR ciphertext to decrypt
	 * @param mode			Constant indicating whether the method is in encryption mode or decryption mode
	 * @param rawDataSize	Real size of data in case of decryption (so that we can eliminate padding up to that size)
	 * @return 				Decrypted data or ciphertext
	 */
	@Nullable
	protected static byte[] crypt(byte[] data, int mode, int rawDataSize)
	{
		try
		{
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			// An AndroidKeyStore instance must be loaded before containsAlias or getKey can be
			// used.
			keyStore.load(null);

			// With NoPadding, AES input must be a multiple of 16 bytes. The 32-byte padding on
			// encryption satisfies this; ciphertext of any other length makes doFinal throw, which
			// returns null.
			final Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
			Key key;

			// Decryption never creates a key: without the alias, earlier ciphertext cannot be
			// recovered and null is returned. Encryption creates the key on first use.
			if (!keyStore.containsAlias("MyDssHWKey"))
			{
				if (mode == Cipher.DECRYPT_MODE)
				{
					Logger.error(TAG, "Cannot decrypt data because the symmetric key is lost");
					return null;
				}
				// Generate key lazily
				else
				{
					Logger.info(TAG, "Key is not available yet, generating a new one");
					key = generateKey();
				}
			}
			else
				key = keyStore.getKey("MyDssHWKey", null);


			// key is null here when generateKey failed.
			if (key != null)
			{
				c.init(mode, key);

				if (mode == Cipher.ENCRYPT_MODE)
					return c.doFinal(CryptoHelper.addPadding(data, 32));
				else
				{
					byte[] finalData = CryptoHelper.removePadding(c.doFinal(data), rawDataSize);
					Logger.debug(TAG, "Unpadded data size: " + finalData.length);
					return finalData;
				}
			}
			else
			{
				Logger.error(TAG, "Failed to get key");
			}

			return null;
		}
		catch (Exception ex)
		{
			Logger.error(TAG, "Caught exception while getting key store", ex);
			return null;
		}
	}

	/**
	 * Deletes app symmetric key from KeyStore
	 */
	protected static void deleteKey()
	{
		try
		{
			KeyStore kStore = KeyStore.getInstance("AndroidKeyStore");
			kStore.load(null);

			if (kStore.containsAlias("MyDssHWKey"))
			{
				kStore.deleteEntry("MyDssHWKey");
				Logger.warn(TAG, "Found ad deleted old symmetric key");
			}
		}
		catch (Exception ex)
		{
			Logger.error(TAG, "Caught exception while deleting key", ex);
		}
	}

	@Nullable
	private static SecretKey generateKey()
	{
		try
		{
			// These parameters must match the "AES/ECB/NoPadding" cipher in crypt. ECB is used
			// with no padding, and randomized encryption is turned off so the keystore accepts ECB
			// for this key.
			final KeyGenParameterSpec.Builder spec =
					new KeyGenParameterSpec.Builder(
							"MyDssHWKey",
							KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
							.setBlockModes(KeyProperties.BLOCK_MODE_ECB)
							.setRandomizedEncryptionRequired(false)
							.setKeySize(256)
							.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE);

			KeyGenerator kgen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
			kgen.init(spec.build());

			return kgen.generateKey();
		}
		catch (Exception ex)
		{
			Logger.error(TAG, "Caught exception while generating new key", ex);
			return null;
		}
	}
}
