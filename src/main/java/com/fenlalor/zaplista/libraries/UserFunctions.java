/*
 * Builds GET request URLs for the app's web service and returns the parsed JSON reply. Every
 * request method joins the API base, a service name ending in "?", and "name=value" pairs
 * separated by "&", stores the result in the shared webService field, and passes it straight to
 * the one JSONParser made in the constructor. The public key and array constants are the JSON
 * field and array names that callers use to read those replies. Each call overwrites webService
 * before reading it, so no call depends on an earlier one.
 */
package com.fenlalor.zaplista.libraries;

import com.fenlalor.zaplista.ActivityHome;

import org.json.JSONObject;

/*
 * Payload Function Class -------------------------------------- This class
 * builds URL for HTTP Requests
 */

public class UserFunctions {

	// URL ADMIN BASE
	private final String Server = "http://app-server.example/";

	/**
	 * Last URL built; written and then read within the same method call.
	 */
	private String webService; // WEB SERVICE BASE URL
	// \/==== URL FOLDER ====\/
	private final String folderMain = "app/"; // folder application
	private final String folderApi = "api2/"; // folder web service
	/**
	 * The server plus "app/api2/"; every request URL in this class starts with it.
	 */
	private final String URLApi = Server + folderMain + folderApi; // web service url
	/**
	 * The server plus "app/" only, without the API folder; exposed for callers.
	 */
	public final String URLAdmin = Server + folderMain; // default application url

	// \/==== SERVICE METHOD ====\/
	/* * SERVICE to OFERTAS */
	private final String service_latest_ofertas = "latest_ofertas?";// GET OFERTAS
	/**
	 * Service names end in "?" so the first parameter is appended directly, with no leading "&".
	 */
	private final String service_cat_ofertas = "cat_ofertas?";// GET CAT OFERTAS
	/* * SERVICE to LOCAIS */
	private final String service_favoritos_locais = "favoritos_locais?";
	/* * SERVICE to GCM */
	private final String service_gcm = "register_id_gcm?"; // REGISTER GCM REGISTER ID
	private final String service_cidade_list = "cidade_list?";// GET CIDADES LIST
	private final String service_ofertas_by_local = "ofertas_by_local?"; // OFERTAS BY LOCAL ID
	private final String service_local_detail = "local_detail?";// LOCAL DETAIL
	private final String service_oferta_detail = "oferta_detail?";// OFERTA DETAIL
	private final String service_local_by_search = "local_by_search_name?";// LOCAL BY SEARCH
	private final String service_local_around_you = "local_around_you?";// AROUND YOU
	/**
	 * Has no "?" because currency() appends no parameters after it.
	 */
	private final String service_currency = "currency"; // CURRENCY ARRAY
	private final String service_like = "like_local?";
	private final String service_unlike = "unlike_local?";

	// \/==== MAIN API PARAMETERS ====\/
	public static final String SENDER_ID = "YOUR_SENDER_ID";// Google project id
	/**
	 * Parameter constants already end in "=", so each value is concatenated right after its name.
	 */
	private final String param_start_index = "start_index=";// get the items from
															// that number
	private final String param_items_per_page = "items_per_page=";// limit of
																	// items
																	// for that
																	// page
	private final String param_oferta_id = "oferta_id=";// oferta id
	private final String param_loja_id = "local_id=";// local id
	private final String param_local_id = "local_id=";// local id
	private final String param_cidade = "cidade=";
	private final String param_tipo = "tipo=";
	private final String param_ocat = "ocat=";
	private final String param_user_lat = "user_lat=";// user latitude
	private final String param_user_lng = "user_lng=";// user longitude
	/**
	 * The two order parameters are sent only by searchByName.
	 */
	private final String param_local_ordem = "ordem="; // QUERY ORDER
	private final String param_local_ordem2 = "ordem2="; // SECOND QUERY
															// ORDER
	private final String param_user_radius = "radius=";
	/**
	 * Sent by aroundYou and searchByName.
	 */
	private final String param_keyword = "keyword=";// key word for keyword search
	private final String param_register_id = "register_id=";// register_id from GCM
	/**
	 * Used only in registerIdGcm; the other methods send the device id under a literal "uid="
	 * instead.
	 */
	private final String param_unique_id = "unique_device_id=";// unique device
																// id

	// \/==== KEY VALUE OF ARRAY ====\/
	/* * OFERTAS LOCAIS */
	public final String key_locais_id = "local_id";
	public final String key_deal_id = "deal_id";
	public final String key_category_name = "category_name";
	public final String key_locais_title = "title";
	public final String key_locais_image = "image";
	public final String key_locais_image2 = "image2";
	public final String key_locais_image3 = "image3";
	public final String key_locais_address = "address";
	public final String key_locais_hora = "hora";
	public final String key_locais_lat = "latitude";
	public final String key_locais_lng = "longitude";
	public final String key_locais_url = "url";
	public final String key_locais_telefone = "telefone";
	public final String key_locais_what = "what";
	public final String key_locais_desc = "description";
	/* * CIDADE */
	public final String key_cidade_id = "id_cidade";
	public final String key_cidade_nome = "nome_cidade";
	/* * LIKE */
	public final String key_status = "status";
	/* * CURRENCY */
	public final String key_currency_code = "code";
	/* * MAIN */
	public final String key_total_data = "totalData";
	public final String key_total_likes = "total_likes";
	public final String key_liked = "liked";
	/* * OFERTAS */
	public final String key_ofertas_id = "oferta_id";
	public final String key_local_id = "id_local";
	public final String key_ofertas_title = "title_of";
	public final String key_ofertas_date_end = "end_date_of";
	public final String key_ofertas_image = "image_of";
	public final String key_ofertas_image2 = "image2_of";
	public final String key_ofertas_image3 = "image3_of";
	public final String key_ofertas_company = "company_of";
	public final String key_ofertas_disc = "discount_of";
	public final String key_ofertas_after_disc_value = "after_discount_value_of";
	public final String key_ofertas_start_value = "start_value_of";
	public final String key_ofertas_desc = "description_of";
	public final String key_ofertas_reg = "regulamento_of";

	// \/==== KEY OF ARRAY ====\/
	public final String array_latest_ofertas = "latestOfertas";
	public final String array_cat_ofertas = "cat_ofertas";
	public final String array_favoritos_locais = "favoritosLocais";
	public final String array_cidade_list = "cidade_list";
	public final String array_local_detail = "localDetail";
	public final String array_oferta_detail = "ofertaDetail";
	public final String array_place_by_search = "localBySearchName";
	public final String array_around_you = "localAroundYou";
	public final String array_ofertas_by_local = "ofertasByLocais";
	public final String array_currency = "currency";
	public final String array_register_id = "registerID";

	// \/==== OTHER DECLARE ====\/
	public final int valueItemsPerPage = 7;

	/**
	 * Created once and reused for every request made through this instance.
	 */
	private JSONParser jsonParser;

	// constructor
	public UserFunctions() {
		jsonParser = new JSONParser();
	}

	/**
	 * Function register GCM Register ID
	 */
	public JSONObject registerIdGcm(String register_id, String unique_id) {
		// For ids R and U this yields the API base followed by
		// "register_id_gcm?register_id=R&unique_device_id=U".
		webService = URLApi + service_gcm + param_register_id + register_id
				+ "&" + param_unique_id + unique_id;
		JSONObject json = jsonParser.getJSONFromUrl(webService);
		return json;
	}

	/**
	 * Function get Like
	 * */
	public JSONObject likeLocal(String localId) {
		// Like and unlike differ only in the service name; the device id is fetched from
		// ActivityHome on each call.
		webService = URLApi + service_like + param_local_id + localId
				+ "&uid=" + ActivityHome.getUniquePsuedoID();
		JSONObject json = jsonParser.getJSONFromUrl(webService);
		return json;
	}

	/**
	 * Function get Unlike
	 * */
	public JSONObject unlikeLocal(String localId) {
		webService = URLApi + service_unlike + param_local_id + localId
				+ "&uid=" + ActivityHome.getUniquePsuedoID();
		JSONObject json = jsonParser.getJSONFromUrl(webService);
		return json;
	}

	/**
	 * Function get LATEST OFERTAS
	 * 
	 * @param valueStartIndex
	 *            - get items from this number
	 */
	public JSONObject latestOfertas(int valueStartIndex, double latitude,
			double longitude, float mSelectedRadius, int cidade, String tipo) {
		// Numbers go through Java string conversion, so start 0, lat -23.5, lng -46.6, radius 5f,
		// cidade 3 and tipo "x" give
		// "latest_ofertas?start_index=0&items_per_page=7&user_lat=-23.5&user_lng=-46.6&radius=5.0&cidade=3&tipo=x".
		webService = URLApi + service_latest_ofertas + param_start_index
				+ valueStartIndex + "&" + param_items_per_page
				+ valueItemsPerPage + "&" + param_user_lat + latitude + "&"
				+ param_user_lng + longitude + "&" + param_user_radius
				+ mSelectedRadius + "&" + param_cidade + cidade + "&" + 
				param_tipo + tipo;
		JSONObject json = jsonParser.getJSONFromUrl(webService);
		return json;
	}
	
	public JSONObject cat_ofertas(int valueStartIndex, double latitude,
			double longitude, float mSelectedRadius, int cidade, String tipo, String ocat) {
		// Same query as latestOfertas with "&ocat=" and the category appended last.
		webService = URLApi + service_cat_ofertas + param_start_index
				+ valueStartIndex + "&" + param_items_per_page
				+ valueItemsPerPage + "&" + param_user_lat + latitude + "&"
				+ param_user_lng + longitude + "&" + param_user_radius
				+ mSelectedRadius + "&" + param_cidade + cidade + "&" + 
				param_tipo + tipo+ "&" + param_ocat + ocat;
		JSONObject json = jsonParser.getJSONFromUrl(webService);
		return json;
	}

	/**
	 * Function get FAVORITOS LOCAIS
	 */
	public JSONObject favoritosLocais(int valueStartIndex) {
		// Pages through favourites 7 at a time and identifies the device with the "uid" parameter.
		webService = URLApi + service_favoritos_locais + param_start_index
				+ valueStartIndex + "&" + param_items_per_page
				+ valueItemsPerPage + "&uid=" + ActivityHome.getUniquePsuedoID();
		JSONObject json = jsonParser.getJSONFromUrl(webService);
		return json;
	}

	/**
	 * Function get AROUND YOU
	 */
	public JSONObject aroundYou(String valueKeyName, double userLat,
			double userLng, float mSelectedRadius, String cidade, String tipo) {
		// Sends no start index or page size, and takes cidade as a String where the other methods
		// take an int.
		webService = URLApi + service_local_around_you + param_keyword
				+ valueKeyName + "&" + param_user_lat + userLat + "&"
				+ param_user_lng + userLng + "&" + param_user_radius
				+ mSelectedRadius + "&" + param_cidade + cidade + "&" +
				param_tipo + tipo;
		JSONObject json = jsonParser.getJSONFromUrl(webService);
		return json;
	}

	/**
	 * Function get LOCAL DETAIL
	 * 
	 * @param localId
	 *            - LOCAL ID
	 */
	public JSONObject localDetail(String localId) {
		// Adds the device id as "uid", which ofertaDetail does not send.
		webService = URLApi + service_local_detail + param_local_id + localId
				+ "&uid=" + ActivityHome.getUniquePsuedoID();
		JSONObject json = jsonParser.getJSONFromUrl(webService);
		return json;
	}

	/**
	 * Function get OFERTA DETAIL
	 * 
	 * @param ofertaId
	 *            - OFERTA ID
	 */
	public JSONObject ofertaDetail(String ofertaId) {
		webService = URLApi + service_oferta_detail + param_oferta_id
				+ ofertaId;
		JSONObject json = jsonParser.getJSONFromUrl(webService);
		return json;
	}

	/**
	 * Function get CIDADE LIST
	 */
	public JSONObject cidade_list() {
		// No parameters, so the URL ends with the trailing "?" of the service name.
		webService = URLApi + service_cidade_list;
		JSONObject json = jsonParser.getJSONFromUrl(webService);
		return json;
	}

	/**
	 * Function get OFERTAS BY LOCAL
	 * 
	 * @param valueLocalId
	 *            - LOCAL ID
	 * @param valueStartIndex
	 *            - get items from this number
	 */
	public JSONObject ofertasByLocais(String valueLocalId, int valueStartIndex) {
		// The local id comes first, then the paging pair with the fixed page size of 7.
		webService = URLApi + service_ofertas_by_local + param_local_id
				+ valueLocalId + "&" + param_start_index + valueStartIndex
				+ "&" + param_items_per_page + valueItemsPerPage;
		JSONObject json = jsonParser.getJSONFromUrl(webService);
		return json;
	}

	/**
	 * Function get SEARCHING - Keyword Search
	 */
	public JSONObject searchByName(String valueKeyName, int valueStartIndex,
			int valueItemsPerPage, double latitude, double longitude, float mSelectedRadius, String ordem, 
			String ordem2, int cidade, String tipo) {
		// Here valueItemsPerPage is the method's own parameter, which shadows the field, so the
		// caller sets the page size; parameters are sent in the order keyword, paging, position,
		// radius, both orders, city, type.
		webService = URLApi + service_local_by_search + param_keyword
				+ valueKeyName
				+ "&" + param_start_index + valueStartIndex 
				+ "&" + param_items_per_page + valueItemsPerPage 
				+ "&" + param_user_lat + latitude
				+ "&" + param_user_lng + longitude 
				+ "&" + param_user_radius + mSelectedRadius 
				+ "&" + param_local_ordem + ordem
				+ "&" + param_local_ordem2 + ordem2 
				+ "&" + param_cidade + cidade
				+ "&" + param_tipo + tipo;
		JSONObject json = jsonParser.getJSONFromUrl(webService);
		return json;
	}
	
	/**
	 * Function get CURRENCY ARRAY
	 */
	public JSONObject currency() {
		webService = URLApi + service_currency;
		JSONObject json = jsonParser.getJSONFromUrl(webService);
		return json;
	}
}
