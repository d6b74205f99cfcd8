/*
 * Binds a list of city maps to rows of R.layout.adapter_cidades, showing each map's city-name
 * value in a single TextView. Rows are reused through a ViewHolder kept as the view's tag. The
 * Roboto typeface is loaded from assets only when a new row is inflated. getItem and getItemId
 * return the position itself, not the map.
 */
package com.fenlalor.zaplista.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenlalor.zaplista.R;
import com.fenlalor.zaplista.libraries.UserFunctions;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterCidades extends BaseAdapter {

	private Context context;
	private ArrayList<HashMap<String, String>> data;
	/**
	 * Static, so each new adapter replaces the inflater for all instances.
	 */
	private static LayoutInflater inflater = null;
	private UserFunctions userFunction;
	
	private Typeface myTypeface;

	public AdapterCidades(Context a,
			ArrayList<HashMap<String, String>> d) {

		this.context = a;
		data = d;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public int getCount() {

		return data.size();

	}

	@Override
	public Object getItem(int position) {

		return position;

	}

	@Override
	public long getItemId(int position) {

		return position;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new UserFunctions is made on each call only to read its key constant.
		userFunction = new UserFunctions();
		ViewHolder holder;

		if (convertView == null) {
			
			convertView = inflater.inflate(R.layout.adapter_cidades, null);
			// Set only on freshly inflated rows; recycled rows keep the typeface applied here.
			myTypeface = Typeface.createFromAsset(convertView.getContext().getAssets(), "Roboto-Regular.ttf");
			holder = new ViewHolder();
			convertView.setTag(holder);
			
			holder.lblNameCidade = (TextView) convertView
					.findViewById(R.id.lblNameCidade);	
			
			holder.lblNameCidade.setTypeface(myTypeface);
		} else {
			
			holder = (ViewHolder) convertView.getTag();
		}

		

		HashMap<String, String> item = data.get(position);

		// The map at this position is expected to hold the userFunction.key_cidade_nome key.
		holder.lblNameCidade.setText(item.get(userFunction.key_cidade_nome));

		return convertView;
	}

	static class ViewHolder {
		

		private TextView lblNameCidade;

	}

}
