package com.zenrinex.XmlLibrary;

import android.graphics.Bitmap;

/**
 * One placemark of a KML file: position, name, description and icon (null when the placemark has
 * none), as AppsBuilderSupportMapFragment turns it into a map marker.
 */
public class MarkerData {

	private double lat;
	private double lng;
	private String nome;
	private String descrizione;
	private Bitmap icon;

	public MarkerData(double lat, double lng, String nome, String descrizione, Bitmap icon) {
		this.lat = lat;
		this.lng = lng;
		this.nome = nome;
		this.descrizione = descrizione;
		this.icon = icon;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public String getNome() {
		return nome;
	}

	public String getDescrizione() {
		return descrizione;
	}

	public Bitmap getIcon() {
		return icon;
	}
}
