/*
 * Reads link definitions into Link objects, one per Link element, from its Page, Title, URL and
 * Kind attributes. getParser is overridden to rewrite every '&' in the raw text before parsing, so
 * bare ampersands in attribute values do not stop the XML parser. Title and URL values then go
 * through the entity replacements and afterwards through ncr. A failure reparses once with drm
 * inverted and otherwise returns the links found so far.
 */
package com.dalvivo.actibook.util.xmlparser;

import android.util.Log;
import android.util.Xml;

import com.dalvivo.actibook.constants.AppConstants;
import com.dalvivo.actibook.entity.Link;
import com.dalvivo.actibook.util.FileCache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class LinkXMLParser extends XMLParserTemplate {
	{
		xmlName = AppConstants.XML_NAME_LINK;
	}

	/**
	 * Reads the file through FileCache, rewrites each '&' and feeds the result to the parser as
	 * UTF-8; if any step fails the error is only logged and the parser is returned without that
	 * input.
	 */
	@Override
	public XmlPullParser getParser(String filepath, String key, boolean drm) {
		XmlPullParser parser = Xml.newPullParser();
		try {
			InputStream is = FileCache.getInputStream(filepath, key, drm);

			// The whole text is read first so it can be rewritten: "a=1&b=2" becomes
			// "a=1&#38;b=2", which the parser reads back as "a=1&b=2", while an existing "&amp;"
			// becomes "&#38;amp;", reads back as "&amp;" and is reduced to '&' by the replace
			// helpers.
			String xmlStr = inputStreamToString(is);

			// &を&#38;に変換
			String newXmlStr = xmlStr.replaceAll("&", "&#38;");

			is = new ByteArrayInputStream(newXmlStr.getBytes());

			parser.setInput(is, "UTF-8");
		} catch (Exception e) {
			Log.d("debug", "parserの生成に失敗しました。");
			e.printStackTrace();
		}
		return parser;
	}

	@Override
	public <E> ArrayList<Link> parse(String filepath, String key, boolean drm) {
		return parse(filepath, key, drm, false);
	}

	public <E> ArrayList<Link> parse(String filepath, String key, boolean drm,
			boolean isRetrying) {
		XmlPullParser parser = getParser(filepath, key, drm);

		// XMLを解析した結果のデータを格納する
		ArrayList<Link> Links = new ArrayList<Link>();

		try {
			int eventType;
			String start_tag = "";
			for (eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
					.next()) {
				switch (eventType) {
				case XmlPullParser.START_TAG:

					start_tag = parser.getName();
					if ("Link".equals(start_tag)) {

						Link link = new Link();
						int attributeCount = parser.getAttributeCount();

						for (int index = 0; index < attributeCount; index++) {

							String attributeName = parser
									.getAttributeName(index);
							if ("Page".equals(attributeName)) {

								// A non-numeric Page or Kind throws and ends this pass.
								link.setPage(Integer.parseInt(parser
										.getAttributeValue(index)));

							} else if ("Title".equals(attributeName)) {

								link.setTitle(ncr(BookXMLParser.replaceLinkTitleCharacters(parser
										.getAttributeValue(index))));

							} else if ("URL".equals(attributeName)) {
								link.setUrl(ncr(BookXMLParser
										.replaceLinkURLXMLCharacters(parser.getAttributeValue(index))));

							} else if ("Kind".equals(attributeName)) {

								link.setKind(Integer.parseInt(parser
										.getAttributeValue(index)));

							}

						}
						Links.add(link);
					}
					break;
				}
			}
		} catch (Exception e) {
			if (!isRetrying) {
				return parse(filepath, key, !drm, true);
			} else {
				e.printStackTrace();
			}
		}

		return Links;
	}


}
