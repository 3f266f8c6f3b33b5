/*
 * Integer codes for the carrier choice stored in AutoBilling; SIM_TYPE_NONE means no usable
 * carrier.
 */
package cn.peltevan.game.autobilling;

public class BillingDefine
{
	public static int SIM_TYPE_NONE = 0;
	public static int SIM_TYPE_CMCC = 1;
	public static int SIM_TYPE_CUCC = 2;
	public static int SIM_TYPE_CTCC = 3;
}
