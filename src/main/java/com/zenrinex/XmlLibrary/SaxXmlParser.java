package com.zenrinex.XmlLibrary;

import android.app.Activity;
import android.graphics.Bitmap;

import com.zenrinex.AppsBuilderApplication;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses a KML text with SAX into one MarkerData per Placemark with Point coordinates
 * ("longitude,latitude[,altitude]"). The icon is the href of the placemark's inline Style, or of the
 * document Style its styleUrl ("#id") names, fetched through the application's images.
 */
public class SaxXmlParser {

	private MarkerData[] markerData;

	public SaxXmlParser(String kml, Activity activity) throws ParserConfigurationException, SAXException, IOException {
		KmlHandler handler = new KmlHandler();
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(kml)), handler);

		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// icons already fetched, by href (placemarks usually share a few styles)
		HashMap<String, Bitmap> icons = new HashMap<String, Bitmap>();
		markerData = new MarkerData[handler.placemarks.size()];
		for (int i = 0; i < markerData.length; i++) {
			Placemark p = handler.placemarks.get(i);
			// an inline style wins over the shared one; styles may come after the placemarks
			String href = p.iconHref;
			if (href == null && p.styleUrl != null && p.styleUrl.startsWith("#"))
				href = handler.styles.get(p.styleUrl.substring(1));
			Bitmap icon = null;
			if (href != null && href.length() > 0) {
				if (!icons.containsKey(href))
					icons.put(href, app.getImage(activity, href));
				icon = icons.get(href);
			}
			markerData[i] = new MarkerData(p.lat, p.lng, p.name, p.description, icon);
		}
	}

	public MarkerData[] getMarkerData() {
		return markerData;
	}

	/* one placemark as read from the KML */
	private static class Placemark {
		String name;
		String description;
		String styleUrl;
		String iconHref;
		double lat;
		double lng;
		boolean hasCoordinates;
	}

	private static class KmlHandler extends DefaultHandler {

		ArrayList<Placemark> placemarks = new ArrayList<Placemark>();
		// Style id -> icon href of the document's shared styles
		HashMap<String, String> styles = new HashMap<String, String>();

		private Placemark placemark;
		private boolean inPoint;
		private boolean inStyle;
		private String styleId;
		private StringBuilder text = new StringBuilder();

		/* element name without a namespace prefix */
		private String name(String localName, String qName) {
			String n = (localName != null && localName.length() > 0) ? localName : qName;
			return n.substring(n.indexOf(':') + 1);
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			String n = name(localName, qName);
			text.setLength(0);
			if (n.equals("Placemark"))
				placemark = new Placemark();
			else if (n.equals("Point"))
				inPoint = true;
			else if (n.equals("Style")) {
				inStyle = true;
				styleId = attributes.getValue("id");
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			text.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			String n = name(localName, qName);
			String value = text.toString().trim();
			text.setLength(0);
			if (n.equals("Placemark")) {
				if (placemark.hasCoordinates)
					placemarks.add(placemark);
				placemark = null;
			} else if (n.equals("Point"))
				inPoint = false;
			else if (n.equals("Style"))
				inStyle = false;
			else if (n.equals("href") && inStyle) {
				if (placemark != null)
					placemark.iconHref = value;
				else if (styleId != null)
					styles.put(styleId, value);
			} else if (placemark != null) {
				if (n.equals("name"))
					placemark.name = value;
				else if (n.equals("description"))
					placemark.description = value;
				else if (n.equals("styleUrl"))
					placemark.styleUrl = value;
				else if (n.equals("coordinates") && inPoint) {
					// "longitude,latitude[,altitude]"
					String[] c = value.split(",");
					placemark.lng = Double.parseDouble(c[0]);
					placemark.lat = Double.parseDouble(c[1]);
					placemark.hasCoordinates = true;
				}
			}
		}
	}
}
