/*
 * Stand-in for the app's web API (http://app-server.example/app/api2/<service>) and image host
 * (http://app-host.example/app/<image>), which can't be reached here. The app's JVM reaches it as
 * its HTTP proxy (http.proxyHost / http.proxyPort = 127.0.0.1 and the port it listens on). It
 * answers every service UserFunctions calls from dados.json beside it: paging, keyword, radius,
 * city, type, category, order, a place's offers, likes and favourites per uid and the GCM
 * registrations it was sent (kept in memory). Any image path gets a small plain picture.
 */
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class ApiServidor {

	private final HttpServer server;
	private final JSONObject dados;
	private final Map<String, JSONObject> locais = new LinkedHashMap<String, JSONObject>();
	/** uids that liked each place, by local_id */
	private final Map<String, Set<String>> curtidas = new ConcurrentHashMap<String, Set<String>>();
	/** register_id sent by each unique_device_id */
	public final Map<String, String> registros = new ConcurrentHashMap<String, String>();
	private final byte[] imagem;

	/** Listens on 127.0.0.1 at the port the JVM's http.proxyPort names. */
	public ApiServidor() throws IOException, JSONException {
		dados = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/dados.json")),
				StandardCharsets.UTF_8));
		JSONArray lista = dados.getJSONArray("locais");
		for (int i = 0; i < lista.length(); i++) {
			locais.put(lista.getJSONObject(i).getString("local_id"), lista.getJSONObject(i));
		}
		BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 32; x++) {
			for (int y = 0; y < 32; y++) {
				img.setRGB(x, y, new Color(0x4F, 0x54, 0x6E).getRGB());
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		imagem = png.toByteArray();

		server = HttpServer.create(new InetSocketAddress("127.0.0.1",
				Integer.parseInt(System.getProperty("http.proxyPort"))), 0);
		server.createContext("/", this::atender);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/** The local_id of the place with that title, for the tests. */
	public String idDoLocal(String titulo) {
		for (JSONObject l : locais.values()) {
			if (l.optString("title").equals(titulo)) {
				return l.optString("local_id");
			}
		}
		return null;
	}

	public void parar() {
		server.stop(0);
	}

	private void atender(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
		byte[] corpo = null;
		String tipo = "application/json; charset=utf-8";
		try {
			if (host != null && host.startsWith("app-host.example")) {
				corpo = imagem;
				tipo = "image/png";
			} else if (uri.getPath().startsWith("/app/api2/")) {
				JSONObject r = responder(uri.getPath().substring("/app/api2/".length()),
						parametros(uri.getRawQuery()));
				corpo = r == null ? null : r.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (JSONException e) {
			corpo = null;
		}
		if (corpo == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.getResponseHeaders().set("Content-Type", tipo);
			ex.sendResponseHeaders(200, corpo.length);
			OutputStream os = ex.getResponseBody();
			os.write(corpo);
			os.close();
		}
		ex.close();
	}

	private static Map<String, String> parametros(String query) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		if (query != null) {
			for (String par : query.split("&")) {
				int i = par.indexOf('=');
				if (i > 0) {
					p.put(par.substring(0, i), URLDecoder.decode(par.substring(i + 1), "UTF-8"));
				}
			}
		}
		return p;
	}

	private JSONObject responder(String servico, Map<String, String> p) throws JSONException {
		String uid = p.get("uid");
		switch (servico) {
		case "currency":
			return new JSONObject().put("currency", dados.getJSONArray("currency"));
		case "cidade_list":
			return new JSONObject().put("cidade_list", dados.getJSONArray("cidades"));
		case "latest_ofertas":
			return pagina("latestOfertas", ofertas(p, null, null), p);
		case "cat_ofertas":
			return pagina("cat_ofertas", ofertas(p, p.get("ocat"), null), p);
		case "ofertas_by_local":
			return pagina("ofertasByLocais", ofertas(p, null, p.get("local_id")), p);
		case "oferta_detail": {
			JSONArray r = new JSONArray();
			for (JSONObject o : ofertas(p, null, null)) {
				if (o.getString("oferta_id").equals(p.get("oferta_id"))) {
					r.put(o);
				}
			}
			return new JSONObject().put("ofertaDetail", r);
		}
		case "local_detail": {
			JSONArray r = new JSONArray();
			if (locais.containsKey(p.get("local_id"))) {
				r.put(local(locais.get(p.get("local_id")), uid));
			}
			return new JSONObject().put("localDetail", r);
		}
		case "local_by_search_name":
			return pagina("localBySearchName", buscar(p, uid), p);
		case "local_around_you":
			return new JSONObject().put("localAroundYou", new JSONArray(buscar(p, uid)));
		case "favoritos_locais": {
			List<JSONObject> r = new ArrayList<JSONObject>();
			for (JSONObject l : locais.values()) {
				if (uid != null && curtidores(l).contains(uid)) {
					r.add(local(l, uid));
				}
			}
			r.sort(Comparator.comparing(l -> l.optString("title")));
			return pagina("favoritosLocais", r, p);
		}
		case "like_local":
		case "unlike_local": {
			JSONObject l = locais.get(p.get("local_id"));
			if (l == null || uid == null) {
				return null;
			}
			if (servico.equals("like_local")) {
				curtidores(l).add(uid);
			} else {
				curtidores(l).remove(uid);
			}
			JSONObject r = local(l, uid);
			return new JSONObject().put("status", "1").put("liked", r.get("liked"))
					.put("total_likes", r.get("total_likes"));
		}
		case "register_id_gcm":
			registros.put(p.get("unique_device_id"), p.get("register_id"));
			return new JSONObject().put("registerID", new JSONArray().put(new JSONObject()
					.put("register_id", p.get("register_id"))
					.put("unique_device_id", p.get("unique_device_id"))));
		default:
			return null;
		}
	}

	private Set<String> curtidores(JSONObject local) {
		return curtidas.computeIfAbsent(local.optString("local_id"),
				k -> ConcurrentHashMap.newKeySet());
	}

	/** A place as the lists and the detail read it, with its likes for this uid. */
	private JSONObject local(JSONObject l, String uid) throws JSONException {
		JSONObject r = new JSONObject(l.toString());
		Set<String> uids = curtidores(l);
		r.put("deal_id", l.getString("local_id"));
		r.put("total_likes", String.valueOf(l.getInt("curtidas") + uids.size()));
		r.put("liked", uid != null && uids.contains(uid) ? "1" : "0");
		return r;
	}

	/** Whether a place passes the radius (km, 0 = any), city (0 = all) and type (empty = all). */
	private static boolean filtro(JSONObject l, Map<String, String> p) {
		double raio = Double.parseDouble(p.getOrDefault("radius", "0"));
		String cidade = p.getOrDefault("cidade", "0");
		String tipo = p.getOrDefault("tipo", "");
		return (raio <= 0 || distancia(l, p) <= raio)
				&& (cidade.equals("0") || cidade.equals(l.optString("cidade")))
				&& (tipo.isEmpty() || tipo.equalsIgnoreCase(l.optString("tipo")));
	}

	private static double distancia(JSONObject l, Map<String, String> p) {
		double lat1 = Math.toRadians(Double.parseDouble(p.getOrDefault("user_lat", "0")));
		double lat2 = Math.toRadians(l.optDouble("latitude"));
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(l.optDouble("longitude")
				- Double.parseDouble(p.getOrDefault("user_lng", "0")));
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(a));
	}

	/** Offers, newest first, of the places that pass the filter; by category or place if given. */
	private List<JSONObject> ofertas(Map<String, String> p, String ocat, String localId)
			throws JSONException {
		List<JSONObject> r = new ArrayList<JSONObject>();
		JSONArray todas = dados.getJSONArray("ofertas");
		for (int i = todas.length() - 1; i >= 0; i--) {
			JSONObject o = new JSONObject(todas.getJSONObject(i).toString());
			JSONObject l = locais.get(o.getString("id_local"));
			if ((ocat == null || ocat.equals(o.getString("ocat")))
					&& (localId == null ? filtro(l, p) : localId.equals(o.getString("id_local")))) {
				r.add(o.put("company_of", l.getString("title")));
			}
		}
		return r;
	}

	/** Places whose title or category holds the keyword, filtered and in ordem / ordem2. */
	private List<JSONObject> buscar(Map<String, String> p, String uid) throws JSONException {
		String chave = p.getOrDefault("keyword", "").toLowerCase();
		List<JSONObject> r = new ArrayList<JSONObject>();
		for (JSONObject l : locais.values()) {
			if ((l.getString("title") + " " + l.getString("category_name")).toLowerCase().contains(chave)
					&& filtro(l, p)) {
				r.add(local(l, uid));
			}
		}
		Comparator<JSONObject> ordem;
		switch (p.getOrDefault("ordem", "distance")) {
		case "title":
			ordem = Comparator.comparing(l -> l.optString("title").toLowerCase());
			break;
		case "total_likes":
			ordem = Comparator.comparingInt(l -> l.optInt("total_likes"));
			break;
		default:
			ordem = Comparator.comparingDouble(l -> distancia(l, p));
		}
		r.sort("DESC".equals(p.get("ordem2")) ? ordem.reversed() : ordem);
		return r;
	}

	/** One page (start_index, items_per_page) of the list under the array's name, with totalData. */
	private static JSONObject pagina(String nome, List<JSONObject> lista, Map<String, String> p)
			throws JSONException {
		int inicio = Integer.parseInt(p.getOrDefault("start_index", "0"));
		int fim = Math.min(lista.size(), inicio + Integer.parseInt(p.getOrDefault("items_per_page", "7")));
		return new JSONObject().put(nome, new JSONArray(lista.subList(Math.min(inicio, fim), fim)))
				.put("totalData", String.valueOf(lista.size()));
	}

}
