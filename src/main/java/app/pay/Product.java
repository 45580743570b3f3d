package app.pay;

public class Product
{
	static SkuMapping skuMapping;
	protected String sku;
	protected int state;
	protected String currencyCode;
	protected double priceAmount;
	/**
	 * Placeholder shown until setPriceInfo supplies store pricing.
	 */
	protected String priceText = "--";
	protected String orderId;
	protected String skuAlias;

	protected Object payload;
	protected String purchaseToken;
	protected String description;


	/**
	 * With flag true the string is the store SKU; otherwise it is the alias, and the other form is
	 * resolved lazily through skuMapping.
	 */
	public Product(String skuOrAlias, int state, boolean flag)
	{
		if (flag)
			sku = skuOrAlias;
		else
			skuAlias = skuOrAlias;

		this.state = state;
	}


	public String getCurrencyCode()
	{
		return currencyCode;
	}


	public String getOrderId()
	{
		return orderId;
	}


	public int getState()
	{
		return state;
	}


	public String getSkuAlias()
	{
		// The alias is cached only when a mapping exists; without one the SKU is returned each
		// time, so a mapping set later still takes effect.
		if (skuAlias == null)
		{
			if (skuMapping != null)
				skuAlias = skuMapping.toOriginalKey(sku);
			else
				return sku;
		}

		return skuAlias;
	}


	public Object getPayload()
	{
		return payload;
	}


	public String getPurchaseToken()
	{
		return purchaseToken;
	}


	public String getPriceText()
	{
		return priceText;
	}


	public double getPriceAmount()
	{
		return priceAmount;
	}


	public String getSku()
	{
		// Mirror of getSkuAlias: the SKU is derived as the lower-cased mapped key.
		if (sku == null)
		{
			if (skuMapping != null)
				sku = skuMapping.toLowerCaseKey(skuAlias);
			else
				return skuAlias;
		}

		return sku;
	}


	public String getDescription()
	{
		return description;
	}


	/**
	 * Toggles only between states 1 (active) and 2 (inactive); any other state is left untouched.
	 */
	public void updateState(boolean active)
	{
		if (active)
		{
			if (state == 2)
				state = 1;
		}
		else
		{
			if (state == 1)
				state = 2;
		}
	}


	public void setOrderId(String orderId)
	{
		this.orderId = orderId;
	}


	public void setPayload(Object payload)
	{
		this.payload = payload;
	}


	public void setPurchaseToken(String purchaseToken)
	{
		this.purchaseToken = purchaseToken;
	}


	public void setPriceInfo(String priceString, String currencyCode, double priceAmount)
	{
		this.priceText = priceString;
		this.currencyCode = currencyCode;
		this.priceAmount = priceAmount;
	}


	public void setDescription(String description)
	{
		this.description = description;
	}
}
