package ru.zaltevio.MpMyDSSSDK.v2;

import android.util.Base64;

import androidx.annotation.Nullable;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helper methods for the purpose of cryptographic operations
 *  - Cipher padding
 *  - SHA-256 and GOST (256) hash
 *  - GOST HMAC
 */
final class CryptoHelper
{
	private final static String TAG = "CryptoHelper";

	/**
	 * Pads with byte 11 up to the next multiple of alignTo; e.g. 40 bytes with alignTo 32 gives 64
	 * bytes, the last 24 being 11. Input that is already aligned, including empty input, gets no
	 * extra bytes. alignTo must be positive, since 0 makes the modulo throw.
	 */
	static byte[] addPadding(byte[] dataForPadding, int alignTo)
	{
		// Find final length of array
		int size = dataForPadding.length;
		while (size % alignTo != 0)
			++size;

		// Create array of appropriate size, filled with the pad byte value 11
		byte[] paddedData = new byte[size];
		Arrays.fill(paddedData, (byte) 11);

		// Copy data to that array (the rest keeps the pad byte value)
		System.arraycopy(dataForPadding, 0, paddedData, 0, dataForPadding.length);

		return paddedData;
	}

	/**
	 * Removes trailing pad bytes (11) but never goes below rawDataSize, so real data that ends in
	 * 11 survives. E.g. 64 bytes with rawDataSize 40 gives 40 bytes. A negative rawDataSize counts
	 * as 0; a rawDataSize at or above the array length returns the whole array.
	 */
	static byte[] removePadding(byte[] dataWithPadding, int rawDataSize)
	{
		int dataLen = dataWithPadding.length;

		// Trim pad bytes from the end of the array, but not below rawDataSize
		while (dataLen > Math.max(0, rawDataSize) && dataWithPadding[dataLen - 1] == 11)
			dataLen--;

		// New array of non-padded data and its copying
		byte[] resultArray = new byte[dataLen];
		System.arraycopy(dataWithPadding, 0, resultArray, 0, resultArray.length);

		return resultArray;
	}

	/**
	 * Returns null when hashing fails. Base64.DEFAULT appends a newline, so the 32-byte digest
	 * gives 44 characters plus a trailing "\n".
	 */
	@Nullable
	static String sha256Base64(byte[] forChecksum)
	{
		try
		{
			return Base64.encodeToString(CryptoHelper.sha256(forChecksum), Base64.DEFAULT);
		}
		catch (Exception e)
		{
			Logger.error(TAG, "Caught exception calculating hash", e);
			return null;
		}
	}

	@Nullable
	static byte[] sha256(byte[] forChecksum)
	{
		try
		{
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");

			messageDigest.update(forChecksum);
			return messageDigest.digest();
		}
		catch (Exception e)
		{
			Logger.error(TAG, "Caught exception calculating hash", e);
			return null;
		}
	}

	@Nullable
	static byte[] sha256OfPassword(String password)
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.reset();

			// getBytes uses the platform default charset. A null password throws, because only
			// NoSuchAlgorithmException is caught.
			return digest.digest(password.getBytes());
		}
		catch (NoSuchAlgorithmException e)
		{
			Logger.error(TAG, "Cannot calculate SHA-256 checksum for password", e);
			return null;
		}
	}

	@Nullable
	static byte[] gostDigest(byte[] forChecksum)
	{
		try
		{
			// Returns null when no installed provider offers this algorithm name.
			MessageDigest gostDigest = MessageDigest.getInstance("GOST3411_2012_256");
			gostDigest.reset();
			return gostDigest.digest(forChecksum);
		}
		catch (NoSuchAlgorithmException ex)
		{
			Logger.error(TAG, "Cannot calculate digest with GOST 43.11 algorithm", ex);
			return null;
		}
	}

	@Nullable
	static byte[] hmacGost(byte[] passwordChecksum, byte[] dataToSign)
	{
		try
		{
			Mac hmacGost = Mac.getInstance("HMAC_GOSTR3411_2012_256");

			// The password checksum bytes are used directly as the HMAC key.
			hmacGost.init(new SecretKeySpec(passwordChecksum, "GOST28147"));

			return hmacGost.doFinal(dataToSign);
		}
		catch (Exception e)
		{
			Logger.error(TAG, "Failed to generate HMAC", e);
			return null;
		}
	}
}
