/*
 * Builds rows for a paging list of places from maps of strings. Each row shows the title, address,
 * category and like count, plus a distance from the position ActivityHome reports. A thumbnail
 * loaded by Picasso is drawn over a colored letter taken from the title. The holder's views are
 * looked up again on every bind, even for recycled rows. getItem and getItemId return the
 * position.
 */
package com.fenlalor.zaplista.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlalor.zaplista.ActivityHome;
import com.fenlalor.zaplista.R;
import com.fenlalor.zaplista.libraries.UserFunctions;
import com.fenlalor.zaplista.loadmore.PagingBaseAdapter;
import com.fenlalor.zaplista.utils.CharacterDrawable;
import com.fenlalor.zaplista.utils.ColorGenerator;
import com.fenlalor.zaplista.utils.Distancia;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterLocais extends PagingBaseAdapter<Object>  {

	String mCategoryId;
	String mCategoryName;
	private Context context;
	private ArrayList<HashMap<String, String>> data;
	private static LayoutInflater inflater = null;
	private UserFunctions userFunction;
	private static final String TAG = AdapterLocais.class.getSimpleName();
	

	public AdapterLocais(Activity a, ArrayList<HashMap<String, String>> d) {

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

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		userFunction = new UserFunctions();

		ViewHolder holder;

		if (convertView == null) {

			convertView = inflater.inflate(R.layout.adapter_locais, null);
			holder = new ViewHolder();
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
	
		holder.lblTitle = (TextView) convertView.findViewById(R.id.lblTitle);
		holder.lblandress = (TextView) convertView.findViewById(R.id.lblandress);
		holder.lblcategoria = (TextView) convertView.findViewById(R.id.lblcategoria);
		holder.lbldistancia = (TextView) convertView.findViewById(R.id.lbldistancia);
		holder.lblikes = (TextView) convertView.findViewById(R.id.lblikes);
		
		
		// Setting all values in listview
		HashMap<String, String> item = data.get(position);

		
		// The device position is read on every bind, so rows use whatever value ActivityHome holds
		// at that moment.
		double xLat = ActivityHome.pLatitude();
		double xLon = ActivityHome.pLongitude();
			
		// Both coordinates must be present and numeric, since parseDouble throws on null or
		// non-numeric text.
		double yLat = Double.parseDouble(item.get(userFunction.key_locais_lat));
		double yLon = Double.parseDouble(item.get(userFunction.key_locais_lng));
		
		// A latitude of exactly zero counts as no position, and the distance is left empty.
		if(xLat == 0){
			
			String mdistancia = "";
			holder.lbldistancia.setText(mdistancia);
			
		} else {
			
			String mdistancia = String.valueOf(Distancia.calculateDistance(xLat, xLon, yLat, yLon, "K"));
			
			// Keeps one digit after the point, so 3.14159 becomes "3.1Km" and 77.42 "77.4Km".
			// Text of two characters or fewer is shown without the unit.
			if(mdistancia.length() > 2){
				
				mdistancia = mdistancia.substring(0, mdistancia.indexOf('.') + 2) + "Km";
				
			}
			
			holder.lbldistancia.setText(mdistancia);
			
		}
		
		
		String iletra = item.get(userFunction.key_locais_title);
		
		
		// Titles longer than two characters are cut to their first character; shorter ones stay
		// whole, e.g. "Bar Azul" gives "B" while "AB" stays "AB".
		if(iletra.length() > 2){
			
			iletra = iletra.substring(0,1);
			
		}
		
		String totallike = item.get(userFunction.key_total_likes);
		// Only the exact strings "0" and "1" take the singular label, so "1" shows "1 curtida" and
		// "5" shows "5 curtidas".
		if(totallike.equals("0") || totallike.equals("1")){
			
			totallike = " curtida";
			
		} else {
			
			totallike = " curtidas";
		}
		
		// The letter text chosen above picks the drawable's color from the MATERIAL generator.
		ColorGenerator colorGenerator = ColorGenerator.MATERIAL;
		int color = colorGenerator.getColor(iletra);
		CharacterDrawable drawable = new CharacterDrawable(iletra, color);
		
	
		holder.imgThumbnail = (ImageView) convertView.findViewById(R.id.imgThumbnail);
		// Set as the background rather than the image, so the picture Picasso loads draws over it
		// without removing it.
		holder.imgThumbnail.setBackground(drawable);
		
		
		// fit and centerCrop scale the image to the view's bounds. Tagging with the context lets
		// all of this adapter's requests be paused or cancelled together by that tag.
		Picasso
		.with(context)
		.load("http://app-host.example/app/"+item.get(userFunction.key_locais_image))
		.fit().centerCrop().tag(context).into(holder.imgThumbnail);
		holder.lblTitle.setText(item.get(userFunction.key_locais_title));
		holder.lblandress.setText(item.get(userFunction.key_locais_address));
		holder.lblcategoria.setText(item.get(userFunction.key_category_name));		
		holder.lblikes.setText(item.get(userFunction.key_total_likes)+totallike);

		return convertView;

	}
	
	
	static class ViewHolder {

		
		private TextView lblTitle;
		private TextView lblandress;
		private TextView lblcategoria;
		private TextView lblikes;
		private TextView lbldistancia;
		private ImageView imgThumbnail;
		
		
		

	}


}
