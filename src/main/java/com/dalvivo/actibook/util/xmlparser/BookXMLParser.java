/*
 * Reads a book's settings XML into a single Book, setting flags from marker elements and values
 * from text elements. Parsing walks pull events and remembers the most recent start tag so the
 * text node that follows can go to the matching setter; the div and step markers change how later
 * w, h, x and y text is stored. On any exception the parse runs once more with the drm flag
 * inverted, and a second failure returns null. The two-path overload also parses a high-resolution
 * file and appends its Book, so that result always holds two entries.
 */
package com.dalvivo.actibook.util.xmlparser;

import android.util.Log;

import com.dalvivo.actibook.constants.AppConstants;
import com.dalvivo.actibook.entity.Book;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;

public class BookXMLParser extends XMLParserTemplate {

	{
		// An instance initializer runs before any constructor body, so xmlName is set on every
		// instance.
		xmlName = AppConstants.XML_NAME_BOOK;
	}

	/**
	 * Returns the main book at index 0 and a second entry at index 1: the parsed high-resolution
	 * book when an SD zoom folder is set, a non-empty HD path is given and that parse succeeds,
	 * otherwise an empty Book. Callers can therefore always read index 1. The result is null only
	 * if the main parse fails.
	 */
	public <E> ArrayList<Book> parse(String filepath, String hd_filepath, String key,
			boolean drm) {
		ArrayList<Book> lists = parse(filepath, key, drm, false);
		if (lists == null) {
			return null;
		} else {
			// The HD file is read only when the main book names an SD zoom folder and a non-empty
			// HD path is supplied.
			Book current_book = lists.get(0);

			// 高解像度の表示読み込みの有無を判定
			if (!current_book.getZoomsdFolder().equals("")
					&& hd_filepath != null && !hd_filepath.equals("")) {
				// 高解像度用の読み込み
				ArrayList<Book> hdlists = parse(hd_filepath, key, drm, false);
				if (hdlists != null) {
					// A successful parse always yields exactly one Book, so removing index 0 takes
					// that single book.
					Book hd_book = hdlists.remove(0);
					lists.add(hd_book);
				} else {
					lists.add(new Book());
				}
			} else {
				lists.add(new Book());
			}
		}
		return lists;
	}

	@Override
	public <E> ArrayList<Book> parse(String filepath, String key, boolean drm) {
		return parse(filepath, key, drm, false);
	}

	public <E> ArrayList<Book> parse(String filepath, String key, boolean drm,
			boolean isRetrying) {
		// Uses the base class's parser setup for filepath, key and drm.
		XmlPullParser parser = super.getParser(filepath, key, drm);

		// XMLを解析した結果のデータを格納する
		ArrayList<Book> Books = new ArrayList<Book>();
		// One Book accumulates every value in the document and is added to the list only after the
		// whole document parses.
		Book current_book = new Book();

		try {
			int eventType;
			String start_tag = "";
			for (eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
					.next()) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					start_tag = parser.getName();

					if ("toright".equals(start_tag)) {
						current_book.setToRight(true);
					} else if ("cover".equals(start_tag)) {
						current_book.setIsHavingCover(true);
					} else if ("div".equals(start_tag)) {
						// The div flag is set here and cleared at the div end tag, so w and h text
						// in between goes to the div fields instead of the book's own.
						current_book.setIsParsingDiv(true);
					} else if ("step".equals(start_tag)) {
						current_book.setIsParsingStep(true);
					} else if ("download".equals(start_tag)) {
						// download and streaming both select download mode and clear no-cache, and
						// nocache does the reverse, so whichever of these appears last decides.
						current_book.setHavingNoCache(false);
						current_book.setIsHavingDownloadMode(true);
					} else if ("streaming".equals(start_tag)) {
						current_book.setHavingNoCache(false);
						current_book.setIsHavingDownloadMode(true);
					} else if ("nocache".equals(start_tag)) {
						current_book.setIsHavingDownloadMode(false);
						current_book.setHavingNoCache(true);
					} else if ("downloadonly".equals(start_tag)) {
						current_book.setDownloadOnly(true);
					} else if ("search".equals(start_tag)) {
						current_book.setSearchTool(true);
					} else if ("pen".equals(start_tag)) {
						current_book.setPenTool(true);
					} else if ("share".equals(start_tag)) {
						current_book.setShareTool(true);
					} else if ("share_pagecode".equals(start_tag)) {
						current_book.setSharePagecode(true);
					} else if("actianalytics".equals(start_tag)) {
						current_book.setShouldActianalytics(true);
					}
					break;
				case XmlPullParser.TEXT:
					String text = parser.getText();

					Log.v("XML", "tag=" + start_tag);
					if ("AuthVersion".equals(start_tag)) {
						current_book.setAuthVersion(text);
					} else if ("name".equals(start_tag)) {
						current_book.setName(text);
					} else if ("title".equals(start_tag)) {
						current_book.setTitle(text);
					} else if ("total".equals(start_tag)) {
						current_book.setTotal(text);
					} else if ("w".equals(start_tag)) {
						if (!current_book.getIsParsingDiv()) {
							current_book.setW(text);
						} else {
							current_book.setDivW(text);
						}
					} else if ("h".equals(start_tag)) {
						if (!current_book.getIsParsingDiv()) {
							current_book.setH(text);
						} else {
							current_book.setDivH(text);
						}
					} else if ("zoom_s".equals(start_tag)) {
						// Text such as "1.0,2,3.5" is stored as-is and also appends 1.0, 2.0 and
						// 3.5 to the current zoom list; a token that is not a number throws and
						// sends the whole parse to the retry.
						ArrayList<Float> zooms = current_book.getZoomLevels();
						// "," 区切りでトークン化
						StringTokenizer st = new StringTokenizer(text, ",");
						current_book.setZooms(text);
						while (st.hasMoreTokens()) {
							zooms.add(Float.parseFloat(st.nextToken()));
						}
						current_book.setZoomLevels(zooms);
					} else if ("over_zoom".equals(start_tag)) {
						current_book.setMaxPinchZoomLevel(text);
					} else if ("zoom_folder_sd".equals(start_tag)) {
						current_book.setZoomsdFolder(text);
					} else if ("zoom_folder_hd".equals(start_tag)) {
						current_book.setZoomhdFolder(text);
					} else if ("x".equals(start_tag)) {
						// x and y values are kept only after a step element has opened; the step
						// flag is never cleared, so every later x and y is appended in document
						// order.
						if (current_book.getIsParsingStep()) {
							ArrayList<String> stepx = current_book.getStepx();
							stepx.add(text);
						}
					} else if ("y".equals(start_tag)) {
						if (current_book.getIsParsingStep()) {
							ArrayList<String> stepy = current_book.getStepy();
							stepy.add(text);
						}
					} else if ("update".equals(start_tag)) {
						current_book.setXmlkey(text);
					} else if ("music".equals(start_tag)) {
						current_book.setBookMusicFileName(text);
					} else if("pagelink_color".equals(start_tag)) {
						current_book.setPageLinkColor(text);
					} else if("pagelink_highlight".equals(start_tag)){
						current_book.setPageLinkHighLight(text);
					} else if("pagesearch_color".equals(start_tag)){
						current_book.setPageSearchColor(text);
					} else if("share_url".equals(start_tag)){
						// The share URL has ampersand entities decoded, line breaks removed and
						// surrounding spaces trimmed before it is stored.
						current_book.setShareUrl(replaceXmlIllegalCharacters(text).trim());
					} else if("pagesearch_color_selected".equals(start_tag)){
						current_book.setPageSearchSelectedColor(text);
					} else if("GA".equals(start_tag)){
						current_book.setGAID(text);
					} else if("ga".equals(start_tag)){
						current_book.setGAID(text);
					}
					// Clearing the tag means only the first text node after an opening element is
					// used; whitespace between elements then meets an empty tag and matches
					// nothing.
					start_tag = "";
					break;
				case XmlPullParser.END_TAG:
					String end_tag = parser.getName();
					if ("div".equals(end_tag)) {
						current_book.setIsParsingDiv(false);
					}
					break;
				}
			}

		} catch (Exception e) {
			// The first failure reparses the whole file with drm inverted; isRetrying stops any
			// further attempt.
			if (!isRetrying) {
				return parse(filepath, key, !drm, true);
			} else {
				e.printStackTrace();
				return null;
			}
		}

		// 最後に解析した情報を追加
		Books.add(current_book);

		return Books;
	}


	/**
	 * Turns both encoded forms of the ampersand back into '&' and leaves other entities alone.
	 */
	public static String replaceLinkURLXMLCharacters(String str) {
		return str.replaceAll("&#38;", "&").replaceAll("&amp;", "&");
	}

	/**
	 * Decodes ampersand, angle brackets, double quote and apostrophe from named or numeric forms;
	 * ampersand goes first, so "&amp;lt;" becomes "&lt;" and then "<".
	 */
	public static String replaceLinkTitleCharacters(String str) {
		return str.replaceAll("&#38;", "&").replaceAll("&amp;", "&")
				.replaceAll("&lt;", "<").replaceAll("&#60;", "<")
				.replaceAll("&gt;", ">").replaceAll("&#62;", ">")
				.replaceAll("&quot;", "\"").replaceAll("&#34;", "\"")
				.replaceAll("&acute", "'").replaceAll("&#39;", "'");
	}

	/**
	 * The character class also matches '|', so pipes are removed along with line breaks: "a|b\r\n"
	 * becomes "ab".
	 */
	public static String replaceXmlIllegalCharacters(String str) {
		return str.replaceAll("&#38;", "&").replaceAll("&amp;", "&").replaceAll("[\n|\r]", "");
	}
}
