/*
 * Queries a price URI on a fetcher worker thread and returns the rows as one string joined by "/",
 * which is cached by default. Equality and hash come only from the URI, so specs for the same URI
 * share one cache entry.
 */
package de.zalvovo.app.miratec.utils;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import de.zalvovo.app.miratec.storage.Tables;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class PriceFetchSpec extends ConcurrentFetcher.Specification<String> {
	
	private Uri priceUri;

	public PriceFetchSpec(Uri priceUri) {
		this.priceUri = priceUri;
	}

	/**
	 * Creates a price string for all prices in the cursor.
	 * @param pricesCursor The cursor to iterate over
	 * @param withCategory Whether to display the category column
	 * @param separator The separator between the prices
	 * @return The price string
	 */
	public static String getPricesString(Cursor pricesCursor, boolean withCategory, String separator) {
		String prices = "";
		if (pricesCursor != null) {
			String type, currency, priceLabel;
			float value;
			DecimalFormat f = (DecimalFormat) DecimalFormat.getCurrencyInstance();
			DecimalFormatSymbols symbols = new DecimalFormatSymbols();
			// An empty cursor never enters the loop and yields an empty string, just as a null
			// cursor does.
			pricesCursor.moveToFirst();
			while (!pricesCursor.isAfterLast()) {
				type = pricesCursor.getString(pricesCursor.getColumnIndex(Tables.PRICE_COL_TYPE.getName()));
				currency = pricesCursor.getString(pricesCursor.getColumnIndex(Tables.PRICE_COL_CURRENCY.getName()));
				value = pricesCursor.getFloat(pricesCursor.getColumnIndex(Tables.PRICE_COL_VALUE.getName()));
				priceLabel = "";
				if (withCategory && !TextUtils.isEmpty(type))
					priceLabel += type + ": ";
				// The symbols object is shared across rows, so a row with no currency keeps the
				// symbol set by an earlier row. Before any row sets one, the default locale's
				// symbol is used.
				if (!TextUtils.isEmpty(currency)) {
					symbols.setCurrencySymbol(currency);
					f.setDecimalFormatSymbols(symbols);
				}
				priceLabel += f.format(value); 
				// The separator goes before every row except the first, so two rows with "/" give
				// two formatted amounts joined by a single slash.
				if (!pricesCursor.isFirst())
					prices += separator;
				prices += priceLabel;
				pricesCursor.moveToNext();
			}
		}
		return prices;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((priceUri == null) ? 0 : priceUri.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PriceFetchSpec other = (PriceFetchSpec) obj;
		if (priceUri == null) {
			if (other.priceUri != null)
				return false;
		} else if (!priceUri.equals(other.priceUri))
			return false;
		return true;
	}

	@Override
	protected void onFetch() throws InterruptedException {
		Cursor priceCursor = null;
		try {
			// A null cursor from the query becomes an empty result that is still returned and
			// cached. The finally block closes the cursor even if formatting throws.
			priceCursor = getContext().getContentResolver().query(priceUri, null, null, null, null);
			String result = getPricesString(priceCursor, false, "/");
			returnResult(result);
		} finally {
			if (priceCursor != null)
				priceCursor.close();
		}
	}

}
