/*
 * Shared plumbing for the book XML parsers: getParser opens a cached file and returns a pull
 * parser, and the helpers turn a stream into a string and expand numeric character references.
 * Subclasses set xmlName in an initializer and implement parse; the name appears in the messages
 * logged or thrown here.
 */
package com.dalvivo.actibook.util.xmlparser;

import android.util.Log;
import android.util.Xml;

import com.dalvivo.actibook.util.FileCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

/**
 * Base of the book XML parsers. A subclass names its file in xmlName, reads it through getParser
 * (from the cache, decrypted when drm) and returns its items from parse. The parsers retry once
 * with the opposite drm flag when reading fails.
 */
public abstract class XMLParserTemplate {

	/**
	 * Group 1 captures the number with its optional x prefix: "&#12354;" gives "12354" and
	 * "&#x3042;" gives "x3042".
	 */
	private static final Pattern NCR_PATTERN = Pattern.compile("&#([xX][0-9a-fA-F]+|[0-9]+);");

	/** File name of the XML, e.g. "link.xml". */
	protected String xmlName;

	/**
	 * Returns a pull parser on the cached file. A file that is missing or cannot be read is only
	 * logged: the parser is still returned, and the subclass's first getEventType or next then
	 * throws into its retry path.
	 */
	public XmlPullParser getParser(String filepath, String key, boolean drm) {
		XmlPullParser parser = Xml.newPullParser();
		try {
			// The drm flag selects decrypted reading with the key. The stream is not closed here,
			// because the parser reads from it as events are pulled.
			InputStream is = FileCache.getInputStream(filepath, key, drm);

			// Passing an encoding makes the parser use UTF-8 even if the XML declaration names
			// another encoding.
			parser.setInput(is, "UTF-8");
		} catch (Exception e) {
			Log.d("debug", "parserの生成に失敗しました。" + xmlName);
			e.printStackTrace();
		}
		return parser;
	}

	public abstract <E> ArrayList<?> parse(String filepath, String key, boolean drm);

	/**
	 * Replaces numeric character references, decimal (&amp;#12354;) and hexadecimal
	 * (&amp;#x3042;), with their characters. Any other text is left as it is.
	 */
	protected String ncr(String str) {
		if (str == null) {
			return null;
		}
		Matcher m = NCR_PATTERN.matcher(str);
		StringBuffer sb = new StringBuffer();
		// appendReplacement copies the text between matches, so the output is rebuilt in order;
		// for example, "A&#66;C" becomes "ABC".
		while (m.find()) {
			String num = m.group(1);
			String replacement;
			try {
				int codePoint;
				if (num.charAt(0) == 'x' || num.charAt(0) == 'X') {
					// The x is dropped before hex parsing; a value too large for an int throws
					// NumberFormatException.
					codePoint = Integer.parseInt(num.substring(1), 16);
				} else {
					codePoint = Integer.parseInt(num);
				}
				// toChars returns a surrogate pair for code points above 0xFFFF, such as 128512,
				// and throws for negative values or values past 0x10FFFF.
				replacement = new String(Character.toChars(codePoint));
			} catch (IllegalArgumentException e) {
				// Out of range (NumberFormatException is one too): the reference stays as written.
				replacement = m.group();
			}
			// quoteReplacement keeps a '$' or '\' in the replacement from being read as a group
			// reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		// appendTail adds the text after the last match, so a string with no match comes back
		// unchanged.
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Reads the whole stream as UTF-8 and closes it. A null stream (file not in the cache) throws
	 * IOException.
	 */
	protected String inputStreamToString(InputStream is) throws IOException {
		if (is == null) {
			throw new IOException("no input: " + xmlName);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read;
			// read returns how many bytes it actually filled, which may be fewer than 1024, so
			// only that many are copied.
			while ((read = is.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			// Bytes are gathered first and decoded once, so a multi-byte UTF-8 character split
			// across two reads stays whole.
			return new String(out.toByteArray(), "UTF-8");
		} finally {
			// The stream is closed whether reading succeeds or throws.
			is.close();
		}
	}
}
