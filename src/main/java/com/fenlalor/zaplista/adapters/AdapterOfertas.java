/*
 * Fills offer rows from maps of strings. Each row shows a Picasso thumbnail with a loading
 * placeholder, the offer title, the company, the original price struck through, the discounted
 * price and an end date. Both prices get an "R$ " prefix and are otherwise shown as stored. The
 * holder's views are looked up again on each bind, and getItem and getItemId return the position.
 */
package com.fenlalor.zaplista.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlalor.zaplista.R;
import com.fenlalor.zaplista.libraries.UserFunctions;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterOfertas extends BaseAdapter  {

	private Activity activity;
	private ArrayList<HashMap<String, String>> data;
	/**
	 * Static, so each new adapter replaces the inflater for all instances.
	 */
	private static LayoutInflater inflater = null;
	private UserFunctions userFunction;
	

	public AdapterOfertas(Activity a,
			ArrayList<HashMap<String, String>> d) {

		this.activity = a;
		data = d;
		inflater = (LayoutInflater) activity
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

		// A new UserFunctions is made on each call only to read its key constants.
		userFunction = new UserFunctions();

		ViewHolder holder;

		if (convertView == null) {

			convertView = inflater.inflate(R.layout.adapter_ofertas, null);
			holder = new ViewHolder();
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		
		holder.imgThumbnail = (ImageView) convertView.findViewById(R.id.imgThumbnail);
		holder.tituloOferta = (TextView) convertView.findViewById(R.id.tituloOferta);
		holder.tituloLocal = (TextView) convertView.findViewById(R.id.tituloLocal);
		holder.tituloValor = (TextView) convertView.findViewById(R.id.tituloValor);
		holder.tituloDesconto = (TextView) convertView.findViewById(R.id.tituloDesconto);
		holder.tituloData = (TextView) convertView.findViewById(R.id.tituloData);
	
		// OR-ing the flag keeps the view's other paint flags. Re-applying it to a recycled row
		// changes nothing, because the flag is already set.
		holder.tituloValor.setPaintFlags(holder.tituloValor.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		
		HashMap<String, String> item = data.get(position);

		// R.drawable.image_load is shown until the image arrives; fit and centerCrop scale the
		// result to the view.
		Picasso
		.with(activity)
		.load("http://app-host.example/app/" + item.get(userFunction.key_ofertas_image))
		.fit().centerCrop().tag(activity).placeholder(R.drawable.image_load).into(holder.imgThumbnail);
		
		holder.tituloOferta.setText(item.get(userFunction.key_ofertas_title));
		holder.tituloLocal.setText(item.get(userFunction.key_ofertas_company));
		// No number formatting is applied, e.g. a stored "50.00" shows as "R$ 50.00".
		holder.tituloValor.setText("R$ "+item.get(userFunction.key_ofertas_start_value));
		holder.tituloDesconto.setText("R$ "+item.get(userFunction.key_ofertas_after_disc_value));
		
		holder.tituloData.setText(item.get(userFunction.key_ofertas_date_end));

		return convertView;
	}
	
	
	static class ViewHolder {

		private ImageView imgThumbnail;
		private TextView tituloOferta;
		private TextView tituloLocal;
		private TextView tituloValor;
		private TextView tituloDesconto;
		private TextView tituloData;

	}


}
