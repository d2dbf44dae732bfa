/*
 * Reads one page's text XML into a list of Text items, each holding its box and its string. It
 * pulls events from the parser returned by XMLParserTemplate.getParser and builds one Text per
 * text start tag, first from the x, y, w and h attributes and then from the element content. If
 * anything fails during reading, the file is read once more with the drm flag flipped, so a file
 * stored plain but opened as encrypted, or the other way round, can still be read.
 */
package com.dalvivo.actibook.util.xmlparser;

import com.dalvivo.actibook.constants.AppConstants;
import com.dalvivo.actibook.entity.Text;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parses the text of one page, text/N.xml: one text element per positioned run of text, its
 * string as the element's content and its box in book units (the units of pagelink.xml's X, Y,
 * W and H) as attributes:
 *
 * <pre>
 * &lt;texts&gt;
 *   &lt;text x="120" y="64" w="200" h="24"&gt;Chapter 1&lt;/text&gt;
 *   &lt;text x="120" y="100" w="480" h="18"&gt;Words of the first page&lt;/text&gt;
 * &lt;/texts&gt;
 * </pre>
 *
 * Element and attribute names are matched without regard to case (&lt;Text X=".."&gt; is read
 * too); a missing attribute leaves 0. The page number is not in the file; callers set it on the
 * returned items. The result is never null: a file that cannot be read gives an empty list.
 */
public class TextXMLParser extends XMLParserTemplate {

	{
		// This instance initializer sets the inherited file name, which the base class uses in its
		// messages, before any constructor body runs.
		xmlName = AppConstants.XML_NAME_TEXT;
	}

	@Override
	public <E> ArrayList<Text> parse(String filepath, String key, boolean drm) {
		// The public entry always starts with isRetrying false, so a caller gets at most one
		// retry.
		return parse(filepath, key, drm, false);
	}

	public <E> ArrayList<Text> parse(String filepath, String key, boolean drm,
			boolean isRetrying) {
		XmlPullParser parser = super.getParser(filepath, key, drm);

		// XMLを解析した結果のデータを格納する
		ArrayList<Text> Texts = new ArrayList<Text>();

		try {
			int eventType;
			// The loop pulls events until END_DOCUMENT; elements other than text are passed over,
			// so how they nest does not matter.
			for (eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
					.next()) {
				if (eventType == XmlPullParser.START_TAG
						&& "text".equalsIgnoreCase(parser.getName())) {

					Text text = new Text();
					int attributeCount = parser.getAttributeCount();

					for (int index = 0; index < attributeCount; index++) {

						String attributeName = parser.getAttributeName(index);
						if ("x".equalsIgnoreCase(attributeName)) {
							// Float.parseFloat throws on an empty or non-numeric value, which
							// sends the whole page into the catch below, not just this attribute.
							text.setX(Float.parseFloat(parser.getAttributeValue(index)));
						} else if ("y".equalsIgnoreCase(attributeName)) {
							text.setY(Float.parseFloat(parser.getAttributeValue(index)));
						} else if ("w".equalsIgnoreCase(attributeName)) {
							text.setW(Float.parseFloat(parser.getAttributeValue(index)));
						} else if ("h".equalsIgnoreCase(attributeName)) {
							text.setH(Float.parseFloat(parser.getAttributeValue(index)));
						}
					}
					// Moves to the end tag of this element.
					text.setText(parser.nextText());
					// Items are kept in document order.
					Texts.add(text);
				}
			}
		} catch (Exception e) {
			// A retry discards what was already read, because the recursive call builds a new
			// list; after a failure on the third text, only the retry's items come back.
			if (!isRetrying) {
				return parse(filepath, key, !drm, true);
			} else {
				// On a second failure, the items read before the error are returned, so the list
				// can be partial.
				e.printStackTrace();
			}
		}

		return Texts;
	}
}
