/*
 * Lists the files named in a file-list XML and pairs each with the folder above it. A foldername
 * element yields an entry holding only the folder, and each file element after it yields an entry
 * with the file name and the most recent folder name. Each entry is created at its opening tag,
 * filled from the first non-blank text and added at its closing tag. A failure reparses once with
 * drm inverted.
 */
package com.dalvivo.actibook.util.xmlparser;

import com.dalvivo.actibook.constants.AppConstants;
import com.dalvivo.actibook.entity.FileList;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class FileListXMLParser extends XMLParserTemplate {

	{
		xmlName = AppConstants.XML_NAME_FILELIST;
	}

	@Override
	public <E> ArrayList<FileList> parse(String filepath, String key, boolean drm) {
		return parse(filepath, key, drm, false);
	}

	public <E> ArrayList<FileList> parse(String filepath, String key,
			boolean drm, boolean isRetrying) {
		XmlPullParser parser = super.getParser(filepath, key, drm);

		// XMLを解析した結果のデータを格納する
		ArrayList<FileList> FileLists = new ArrayList<FileList>();

		try {
			int eventType;
			String start_tag = "";
			String end_tag = "";
			String text = "";
			String dirname = "";
			// An empty foldername or file element still adds an entry, with no values set, because
			// blank text is skipped.
			FileList fl = null;
			for (eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
					.next()) {

				switch (eventType) {
				case XmlPullParser.START_TAG:
					start_tag = parser.getName();
					if ("foldername".equals(start_tag) || "file".equals(start_tag)) {
						fl = new FileList();
					}
					break;
				case XmlPullParser.TEXT:
					text = parser.getText();
					if (text == null) {
						break;
					}
					// Whitespace-only text between elements is skipped so it cannot overwrite the
					// current entry.
					if (BookXMLParser.replaceXmlIllegalCharacters(text).trim().equals("")) {
						break;
					}
					if ("foldername".equals(start_tag)) {

						dirname = BookXMLParser.replaceXmlIllegalCharacters(text).trim();
						fl.setFoldername(dirname);

					} else if ("file".equals(start_tag)) {

						fl.setFile(BookXMLParser.replaceXmlIllegalCharacters(text).trim());
						fl.setFoldername(dirname);

					}
					break;
				case XmlPullParser.END_TAG:
					end_tag = parser.getName();
					if ("foldername".equals(end_tag) || "file".equals(end_tag)) {
						FileLists.add(fl);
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
		return FileLists;
	}

}
