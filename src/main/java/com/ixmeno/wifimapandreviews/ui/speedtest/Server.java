/*
 * Plain value holder for one speed-test server: a numeric id, name, cc and country labels,
 * latitude and longitude, and a URL, all set once by the constructor and printed field by field by
 * toString.
 */
package com.ixmeno.wifimapandreviews.ui.speedtest;

class Server {
	int id;
	String name;
	String cc;
	String country;
	double latitude;
	double longitude;
	String url;

	Server(int id, String name, String cc, String country,
			double latitude, double longitude, String url) {
		this.id = id;
		this.name = name;
		this.cc = cc;
		this.country = country;
		this.latitude = latitude;
		this.longitude = longitude;
		this.url = url;
	}

	@Override
	public String toString() {
		return "id: " + id + ", name: " + name + ", cc: " + cc
				+ ", country: " + country + ", latitude: " + latitude
				+ ", longitude: " + longitude + ", url: " + url;
	}
}
