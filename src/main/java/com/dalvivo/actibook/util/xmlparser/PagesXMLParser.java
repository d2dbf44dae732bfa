/*
 * Collects per-page media settings: each Page element becomes a Page holding its Movie and Music
 * attribute strings and its numeric Pageno. Other elements and all text are ignored. A failure
 * reparses once with drm inverted, and after a second failure the pages parsed before the error
 * are returned.
 */
package com.dalvivo.actibook.util.xmlparser;

import com.dalvivo.actibook.constants.AppConstants;
import com.dalvivo.actibook.entity.Page;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class PagesXMLParser extends XMLParserTemplate {

	{
		xmlName = AppConstants.XML_NAME_PAGES;
	}

	@Override
	public <E> ArrayList<Page> parse(String filepath, String key, boolean drm) {
		return parse(filepath, key, drm, false);
	}

	public <E> ArrayList<Page> parse(String filepath, String key, boolean drm,
			boolean isRetrying) {
		XmlPullParser parser = super.getParser(filepath, key, drm);

		// XMLを解析した結果のデータを格納する
		ArrayList<Page> Pages = new ArrayList<Page>();

		try {
			int eventType;
			String start_tag = "";
			for (eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
					.next()) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					start_tag = parser.getName();

					if ("Page".equals(start_tag)) {

						Page page = new Page();
						int attributeCount = parser.getAttributeCount();

						for (int index = 0; index < attributeCount; index++) {

							String attributeName = parser
									.getAttributeName(index);
							if ("Movie".equals(attributeName)) {

								page.setMovie(parser.getAttributeValue(index));

							} else if ("Music".equals(attributeName)) {

								page.setMusic(parser.getAttributeValue(index));

							} else if ("Pageno".equals(attributeName)) {

								// A non-numeric Pageno throws and ends this pass.
								page.setPageNo(Integer.parseInt(parser
										.getAttributeValue(index)));

							}
						}
						// Pages are kept in document order, not sorted by Pageno.
						Pages.add(page);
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

		return Pages;
	}

}
