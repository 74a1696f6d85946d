/*
 * Pairs a long pointer value with a millisecond timestamp set at creation; setTimestamp lets
 * callers refresh it.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

final
class TimedPointer
{
	private long pointer;
	private long timestamp;

	protected TimedPointer(long pointer)
	{
		this.pointer = pointer;
		setTimestamp(System.currentTimeMillis());
	}

	protected long getPointer()
	{
		return pointer;
	}

	protected long getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}
}
