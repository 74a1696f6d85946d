package ru.zaltevio.MpMyDSSSDK.v2;

import java.util.Arrays;

/**
 * PBKDF2 key derivation (PKCS #5).
 */
class Pbkdf2Algorithm
{
	/**
	 * @param password Password bytes, padded with zeros to a multiple of 32 bytes before use.
	 */
	public static byte[] pbkdf2(byte[] password /* p */, byte[] salt /* s */, int c /* iterations */, int dkLen)
	{
		try
		{
			Logger.verbose("PBKDF2Implementation", "c = " + c + "; dkLen = " + dkLen);
			// dkLen 70 gives l = 3 blocks with r = 6 bytes used from the last one. dkLen 0 gives
			// an empty key.
			int l = (int) Math.ceil((double) dkLen / 32);
			int r = dkLen - ((l - 1) * 32);
			Logger.verbose("PBKDF2Implementation", "l = " + l + "; r = " + r);
			byte[] dk = new byte[dkLen]; // Derived key

			// expand password with zeros up to a multiple of 32 bytes
			int mod = password.length % 32;
			// A 5-byte password becomes 32 bytes. A 32-byte or empty password is left as it is.
			if (mod != 0)
			{
				byte[] tmp = new byte[password.length + 32 - mod];
				Arrays.fill(tmp, (byte) 0x00);
				System.arraycopy(password, 0, tmp, 0, password.length);
				password = tmp;
			}

			for (int i = 1; i <= l; i++)
			{
				byte[] t = computeBlock(password, salt, c, i);
				System.arraycopy(t, 0, dk, (i - 1) * 32, (i == l) ? r : 32);
			}
			return dk;
		} catch (Exception e)
		{
			// Callers must handle null instead of an exception.
			Logger.error("PBKDF2Implementation", "Caught exception computing PBKDF2, returning null instead of DK", e);
			return null;
		}
	}

	private static byte[] computeBlock(byte[] password, byte[] salt, int c, int i) throws Exception
	{
		// U1 = PRF(P, S || INT (i))
		byte[] iBytes = new byte[salt.length + 4]; // i will be transformed into integer (4 bytes) and added to salt
		System.arraycopy(salt, 0, iBytes, 0, salt.length);
		// The block index is appended big-endian, so i = 1 adds 00 00 00 01.
		iBytes[salt.length] = (byte) (i >> 24 & 0xff);
		iBytes[salt.length + 1] = (byte) (i >> 16 & 0xff);
		iBytes[salt.length + 2] = (byte) (i >> 8 & 0xff);
		iBytes[salt.length + 3] = (byte) (i & 0xff);

		byte[] uPrev = hmac(password, iBytes); // Ui-1
		byte[] u = uPrev;

		// With c of 1 or less, the result is U1 alone.
		for (int j = 2; j <= c; j++)
		{
			// Uj = PRF(P, Uj-1)
			byte[] uJ = hmac(password, uPrev); // Uj
			u = xorBytes(u, uJ); // u := U1 xor ... xor Uj

			uPrev = uJ; // Uj become Uj-1 in next iteration
		}
		return u;
	}

	private static byte[] hmac(byte[] key, byte[] data)
	{
		return CryptoHelper.hmacGost(key, data);
	}

	private static byte[] xorBytes(byte[] arr1, byte[] arr2)
	{
		// arr2 must be at least as long as arr1.
		byte[] res = new byte[arr1.length]; // res(result) length is equal to arr1 length
		for (int i = 0; i < arr1.length; i++)
		{
			res[i] = (byte) (arr1[i] ^ arr2[i]);
		}
		return res;
	}
}
