/*
 * Holds a numeric error code with its text, both fixed at construction because no setter exists.
 */
package cn.peltevan.game.autobilling;

public class BillingError
{
	private int errorCode;
	private String errorString;

	public BillingError(int errorCode, String errorString)
	{
		this.errorCode = errorCode;
		this.errorString = errorString;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public String getErrorString()
	{
		return errorString;
	}
}
