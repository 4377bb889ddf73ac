/*
 * Wraps one payment's JSON record and reads it in one of two layouts chosen by mode. Escrow
 * records use the keys id, name and an integer paytype that is mapped through a fixed name table.
 * Charges records use TP_-prefixed keys instead. All string reads go through getParam. In escrow
 * mode the price comes from setPrice and not from the JSON, so setPrice must be called before
 * getPrice returns a real value.
 */
package me.gall.totalpay.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentDetail
{

	public static final int MODE_CHARGES = 0;
	public static final int MODE_ESCROW = 1;
	
	private JSONObject payDetail;
	private int price;
	private int mode;
	
	/**
	 * Indexed directly by the record's integer paytype: index 0 holds an empty name, and the last
	 * two indexes hold the same name.
	 */
	private final static String[] paytypeNames = { "", "lthj", "uppay", "yeepayhc", "yeepaycp", "alipayws" ,"alipayws"};
	
	PaymentDetail(JSONObject payDetail, int mode)
	{
		this.payDetail = payDetail;
		this.mode = mode;
	}

	public boolean containsKey(String key)
	{	
		return payDetail.has(key);
	}
	
	public String getParam(String key)
	{
		if(payDetail.has(key))
		{
			try
			{
				return payDetail.getString(key);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Unlike getParam, a missing key throws NullPointerException, while a present key whose value
	 * is not an integer yields 0.
	 */
	private int getIntParam(String key)
	{
		if(payDetail.has(key))
		{
			int value = 0;
			try
			{
				value = payDetail.getInt(key);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			return value;
		}
		throw new NullPointerException(key +" not found.");
	}
	
	public String getId()
	{
		switch (mode)
		{
			case MODE_ESCROW:
				return getParam("id");
			case MODE_CHARGES:
				return getParam("TP_fid");
		}
		return null;
	}

	public String getName()
	{
		switch (mode)
		{
			case MODE_ESCROW:
				return getParam("name");
			case MODE_CHARGES:
				return getParam("TP_remark");
		}
		return null;

	}

	public String getType()
	{
		switch (mode)
		{
			case MODE_ESCROW:
				return paytypeNames[getIntParam("paytype")];
			case MODE_CHARGES:
				return getParam("TP_type");
		}
		return null;
	}
	
	public void setPrice(int price)
	{
		this.price = price;
	}
	
	public int getPrice()
	{

		switch (mode)
		{
			case MODE_ESCROW:
				return price;
			case MODE_CHARGES:
				// Integer.parseInt throws NumberFormatException when TP_price is absent (getParam
				// returns null) or not numeric.
				return Integer.parseInt(getParam("TP_price"));
		}
		return 0;
	}
	
	public String getRemark()
	{
		return getParam("TP_remark");
		
	}
	
	public int getCarrier()
	{
		return Integer.parseInt(getParam("TP_carrier"));
	}
	
	public boolean isRepeatable()
	{
		switch (mode)
		{
			case MODE_ESCROW:
				return true;
			default:
				// Any text other than a case-insensitive "true", including a missing key, gives
				// false.
				return Boolean.parseBoolean(getParam("TP_repeat"));
		}
	}
	
	public int getMode()
	{
		return mode;
	}
}
