/*
 * Holds a named record with an optional salt and an integer size, and converts it to and from a
 * JSONObject with the keys salt (Base64 text), name and size.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.Nullable;

import java.io.Serializable;

import org.json.JSONObject;

final
class ProtectionItem
implements Serializable
{
	private String name;
	private byte[] salt; // null when no password is saved
	private int size;

	/**
	 * Used only by fromJson, which fills the fields one by one after parsing.
	 */
	private ProtectionItem()
	{
	}

	protected ProtectionItem(String name, byte[] salt, int size)
	{
		this.name = name;
		this.salt = salt;
		this.size = size;
	}

	@Nullable
	protected static ProtectionItem fromJson(@Nullable JSONObject json)
	{
		if (json == null)
		{
			Logger.error("ProtectionItem", "Failed to import protection item from null");
			return null;
		}
		try
		{
			ProtectionItem item = new ProtectionItem();
			// A salt key that is absent and one holding JSON null both give a null salt, so the
			// item reads as having no saved password.
			if (json.has("salt") && !json.isNull("salt"))
			{
				item.salt = Base64Decoder.decode(json.getString("salt"));
			} else
			{
				item.salt = null;
			}
			// A missing name or size throws here, and the catch below turns that into a null
			// result.
			item.name = json.getString("name");
			item.size = json.getInt("size");
			return item;
		} catch (Exception e)
		{
			Logger.error("ProtectionItem", "Failed to import protection item from " + json.toString(), e);
		}
		return null;
	}

	protected String getName()
	{
		return name;
	}

	protected byte[] getSalt()
	{
		return salt;
	}

	protected void setSalt(byte[] salt)
	{
		this.salt = salt;
	}

	protected int getSize()
	{
		return size;
	}

	protected void setSize(int size)
	{
		this.size = size;
	}

	protected JSONObject toJson()
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put("salt", Base64Decoder.encodeBase64(salt));
			json.put("name", name);
			json.put("size", size);
			return json;
		} catch (Exception e)
		{
			Logger.error("ProtectionItem", "Caught exception while getting JSON for protection item", e);
		}
		return null;
	}

	/**
	 * Shows only whether a salt exists, so the salt bytes never reach the log text.
	 */
	@Override
	public String toString()
	{
		return "ProtectionItem{"
			+ "name='" + name + '\''
			+ ", size=" + size
			+ ", password saved: " + (salt != null)
			+ '}';
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Items of NFC key pairs are named by the token's serial number.
	 */
	public void setSerialNumber(String serialNumber)
	{
		setName(serialNumber);
	}
}
