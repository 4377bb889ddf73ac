/*
 * List adapter that shows one row per product detail, filling subject, body and price text views.
 * Rows reuse recycled views: the three views are looked up once by resource name and kept in a
 * holder set as the row's tag.
 */
package com.alipay.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.util.ArrayList;

import me.gall.totalpay.android.Util;

public class ProductListAdapter extends BaseAdapter {
	private ArrayList<Products.ProductDetail> m_productList = null;
	private Context context;

	public ProductListAdapter(Context c,ArrayList<Products.ProductDetail> products) {
		this.m_productList = products;
		context=c;
	}

	public int getCount() {
		return m_productList.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ProductItemView productItemView;
		if (convertView == null) {
			productItemView = new ProductItemView();
			try{
					// Layout and view IDs are resolved by name at run time through Util, which can
					// throw FileNotFoundException.
					convertView=LayoutInflater.from(context).inflate(Util.getLayoutIdentifier(context, "product_item"), null);
					productItemView.subject = (TextView) convertView.findViewById(Util.getViewIdentifier(context, "subject"));
					productItemView.body = (TextView) convertView.findViewById(Util.getViewIdentifier(context, "body"));
					productItemView.price = (TextView) convertView.findViewById(Util.getViewIdentifier(context, "price"));
					
			}catch (FileNotFoundException e){
				e.printStackTrace();
			}catch (NullPointerException e){
				e.printStackTrace();
			}
			convertView.setTag(productItemView);
		} else {
			// A recycled row already carries its holder, so no lookup is repeated.
			productItemView = (ProductItemView) convertView.getTag();
		}
		// Each field is rebound on every call, since a recycled row still shows the previous
		// product's text.
		productItemView.subject.setText(m_productList.get(position).subject);
		productItemView.body.setText(m_productList.get(position).body);
		productItemView.price.setText(m_productList.get(position).price);
		return convertView;
	}

	private class ProductItemView {
		TextView subject;
		TextView body;
		TextView price;
	}
}
