package com.ralrino.ivy.location;

import android.content.Context;
import android.location.Address;

import com.ralrino.ivy.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reverse geocoding through the Google Geocoding web service, for when the platform Geocoder fails.
 */
public class ManualGeocoder {

	private final Context context;

	public ManualGeocoder(Context context) {
		this.context = context;
	}

	public List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
		URL url = new URL(context.getString(R.string.geocoder_url) + "?latlng=" + latitude + "," + longitude + "&sensor=true");
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("geocoding request failed: " + connection.getResponseCode());
			}
			return parse(read(connection.getInputStream()), maxResults);
		} catch (JSONException e) {
			throw new IOException("geocoding answer is not readable", e);
		} finally {
			connection.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	private static List<Address> parse(String json, int maxResults) throws JSONException, IOException {
		JSONObject answer = new JSONObject(json);
		String status = answer.getString("status");
		List<Address> addresses = new ArrayList<Address>();
		if ("ZERO_RESULTS".equals(status)) {
			return addresses;
		}
		if (!"OK".equals(status)) {
			throw new IOException("geocoding status: " + status);
		}
		JSONArray results = answer.getJSONArray("results");
		for (int i = 0; i < results.length() && addresses.size() < maxResults; i++) {
			JSONObject result = results.getJSONObject(i);
			Address address = new Address(Locale.getDefault());
			String[] lines = result.getString("formatted_address").split(", ");
			for (int line = 0; line < lines.length; line++) {
				address.setAddressLine(line, lines[line]);
			}
			JSONArray components = result.getJSONArray("address_components");
			for (int c = 0; c < components.length(); c++) {
				JSONObject component = components.getJSONObject(c);
				String types = component.getJSONArray("types").toString();
				if (c == 0) {
					address.setFeatureName(component.getString("long_name"));
				}
				if (types.contains("\"locality\"")) {
					address.setLocality(component.getString("long_name"));
				} else if (types.contains("\"country\"")) {
					address.setCountryName(component.getString("long_name"));
				}
			}
			JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
			address.setLatitude(location.getDouble("lat"));
			address.setLongitude(location.getDouble("lng"));
			addresses.add(address);
		}
		return addresses;
	}
}
