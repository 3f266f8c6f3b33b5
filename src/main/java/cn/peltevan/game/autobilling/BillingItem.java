/*
 * Holds one purchasable item: the pay code sent to the billing SDK, the name used for lookup, and
 * an optional description. Constructors take the name before the pay code, and fields a
 * constructor leaves out stay null.
 */
package cn.peltevan.game.autobilling;

public class BillingItem 
{
	private String payCodeString = null;
	private String itemNameString = null;
	private String itemDescString = null;
	
	public BillingItem(String paycode)
	{
		payCodeString = paycode;
	}

	public BillingItem(String itemName, String paycode)
	{
		payCodeString = paycode;
		itemNameString = itemName;
	}
	
	
	public BillingItem(String itemName, String paycode, String itemDesc)
	{
		payCodeString = paycode; itemNameString = itemName; itemDescString = itemDesc;
	}

	public String getPayCodeString()
	{
		return payCodeString;
	}
	
	public String getItemNameString()
	{
		return itemNameString;
	}
	
	public String getItemDescString()
	{
		return itemDescString;
	}
	
}
