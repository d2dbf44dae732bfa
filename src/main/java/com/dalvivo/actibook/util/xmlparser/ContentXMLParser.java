/*
 * Builds a table-of-contents list, creating one Content per Content element and filling its title,
 * destination page and level from the attributes; other elements and all text are ignored. A
 * failure reparses once with drm inverted, and if that also fails the entries collected before the
 * error are returned instead of null.
 */
package com.dalvivo.actibook.util.xmlparser;

import com.dalvivo.actibook.constants.AppConstants;
import com.dalvivo.actibook.entity.Content;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class ContentXMLParser extends XMLParserTemplate {

	{
		xmlName = AppConstants.XML_NAME_CONTENT;
	}

	@Override
	public <E> ArrayList<Content> parse(String filepath, String key, boolean drm) {
		return parse(filepath, key, drm, false);
	}

	public <E> ArrayList<Content> parse(String filepath, String key,
			boolean drm, boolean isRetrying) {
		XmlPullParser parser = super.getParser(filepath, key, drm);

		// XMLを解析した結果のデータを格納する
		ArrayList<Content> Contents = new ArrayList<Content>();

		try {
			int eventType;
			String start_tag = "";
			for (eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
					.next()) {
				switch (eventType) {
				case XmlPullParser.START_TAG:

					start_tag = parser.getName();
					if ("Content".equals(start_tag)) {

						Content link = new Content();
						int attributeCount = parser.getAttributeCount();

						for (int index = 0; index < attributeCount; index++) {

							String attributeName = parser
									.getAttributeName(index);
							if ("Title".equals(attributeName)) {

								link.setTitle(parser.getAttributeValue(index));

							} else if ("DestPage".equals(attributeName)) {

								// A non-numeric DestPage or Level throws, which abandons the rest
								// of this pass.
								link.setDestPage(Integer.parseInt(parser
										.getAttributeValue(index)));

							} else if ("Level".equals(attributeName)) {

								link.setLevel(Integer.parseInt(parser
										.getAttributeValue(index)));

							}
						}
						// Attributes missing from the element leave those fields as a new Content
						// has them.
						Contents.add(link);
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
		return Contents;
	}

}
