// Stand-in for the app store's in-app billing service: the store can't be reached here. Each
// application sees one store, whose catalogue and purchases stay empty until a test's own call adds
// a product or a purchase. Its purchase screen charges nothing, so an item counts as paid only when
// a test has added a purchase of it.
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public class StoreService
{
	public static final String EXTRA_PRODUCT_ID = "com.android.vending.billing.PRODUCT_ID";

	public interface Connection
	{
		void onBound(StoreService store);
		void onBindingLost();
	}

	public static class Product
	{
		public final String id, currencyCode, price, title, description, json;
		public final boolean subscription;

		public Product(String id, String currencyCode, String price, String title, String description, boolean subscription, String json)
		{
			this.id = id;
			this.currencyCode = currencyCode;
			this.price = price;
			this.title = title;
			this.description = description;
			this.subscription = subscription;
			this.json = json;
		}
	}

	public static class Purchase
	{
		public final String id, json;
		public final boolean subscription;

		public Purchase(String id, boolean subscription, String json)
		{
			this.id = id;
			this.subscription = subscription;
			this.json = json;
		}
	}

	private static final WeakHashMap<Context, StoreService> ms_stores = new WeakHashMap<Context, StoreService>();

	private final ArrayList<Product> m_products = new ArrayList<Product>();
	private final ArrayList<Purchase> m_purchases = new ArrayList<Purchase>();
	private final ArrayList<Connection> m_connections = new ArrayList<Connection>();

	public static StoreService getInstance(Context context)
	{
		Context application = context.getApplicationContext();
		if (!ms_stores.containsKey(application))
		{
			ms_stores.put(application, new StoreService());
		}
		return ms_stores.get(application);
	}

	public void bind(Connection connection)
	{
		m_connections.add(connection);
		connection.onBound(this);
	}

	public void unbind(Connection connection)
	{
		m_connections.remove(connection);
	}

	public List<Product> getProducts(List<String> productIDs)
	{
		ArrayList<Product> known = new ArrayList<Product>();
		for (Product product : m_products)
		{
			if (productIDs.contains(product.id))
			{
				known.add(product);
			}
		}
		return known;
	}

	public List<Purchase> getPurchases()
	{
		return m_purchases;
	}

	public Intent getPurchaseIntent(String productID)
	{
		return new Intent("com.android.vending.billing.PURCHASE").putExtra(EXTRA_PRODUCT_ID, productID);
	}

	public boolean isPurchased(String productID)
	{
		for (Purchase purchase : m_purchases)
		{
			if (purchase.id.equals(productID))
			{
				return true;
			}
		}
		return false;
	}

	/** A test's own call: the store starts selling a product. */
	public void addProduct(Product product)
	{
		m_products.add(product);
	}

	/** A test's own call: the user owns a purchase. */
	public void addPurchase(Purchase purchase)
	{
		m_purchases.add(purchase);
	}

	/** A test's own call: the store goes away, and every binding to it is lost. */
	public void disconnect()
	{
		ArrayList<Connection> lost = new ArrayList<Connection>(m_connections);
		m_connections.clear();
		for (Connection connection : lost)
		{
			connection.onBindingLost();
		}
	}
}
