/*
 * Shows a list of products by name. setProducts replaces the backing list without refreshing, and
 * getProduct gives the typed item that getItem and getView both use.
 */
package com.talnodex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnodex.dao.Product;
import com.talnodex.sales.R;

import java.util.ArrayList;
import java.util.List;

public class ProductAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;

	private List<Product> products;
	
	public ProductAdapter(Context context){
		inflater = LayoutInflater.from(context);
		// Empty at first so getCount is 0 before setProducts.
		products=new ArrayList<Product>();
	}
	
	public void setProducts(List<Product> products) {
		this.products = products;
	}


	/**
	 * ViewHolder can improve the performance of adapter view
	 */
	class ProductViewHolder{
		private TextView nameText;
	}

	@Override
	public int getCount() {
		return products.size();
	}

	@Override
	public Object getItem(int position) {
		return getProduct(position);
	}

	/**
	 * An index outside 0 to size-1 throws IndexOutOfBoundsException from List.get.
	 */
	public Product getProduct(int position) {
		return products.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// ViewHolder can improve the performance of adapter view.

		ProductViewHolder holder = null;
		if(convertView==null){
			holder = new ProductViewHolder();
			// With a null parent the root's layout parameters from the XML are not applied, and
			// the list supplies defaults instead.
			convertView = inflater.inflate(R.layout.adapter_product_item, null);
			holder.nameText = (TextView) convertView.findViewById(R.id.tv_product_name);
			convertView.setTag(holder);
		}else{
			holder = (ProductViewHolder) convertView.getTag();
		}
		Product product = getProduct(position);
		holder.nameText.setText(product.getName());
		return convertView;
	}
}
