package app.svn.branch;

import app.svn.branch.common.errors.EncodingException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import lombok.SneakyThrows;

import org.eclipse.jgit.util.Base64;

/**
 * Helper class which encapsulates encoding and decoding algorythms used by Git-SVN objects:
 * <ul>
 *     <li>URL encoding</li>
 *     <li>Base64 encoding</li>
 *     <li>Subversion name encoding (entity scheme)</li>
 * </ul>
 *
 */
public class TextCodec {
	
	/**
	 * Throws EncodingException only if the runtime lacks UTF-8; the quiet variant below falls back
	 * to the input.
	 */
	public static String urlEncode(String url) throws EncodingException {
		try {
			return URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException uee) {
			throw new EncodingException(uee);
		}
	}
	public static String urlDecode(String url) throws EncodingException {
		try {
			return URLDecoder.decode(url, "UTF-8");
		} catch (UnsupportedEncodingException uee) {
			throw new EncodingException(uee);
		}
	}
	
	/**
	 * Encodes URL assuming the UTF-8 presentation. If UTF-8 is not supported the method returns the plaintext
	 *
	 * @param url String to encode
	 * @return String Encoded string
	 */
	public static String urlEncodeQuietly(String url) {
		try {
			return urlEncode(url);
		} catch (EncodingException uee) {
			Preconditions.log().errorWithCause(uee.getMessage(), uee);
			return url;
		}
	}
	/**
	 * Decodes URL assuming the UTF-8 presentation. If UTF-8 is not supported the method returns the plaintext
	 *
	 * @param url String to decoded
	 * @return String Decoded string
	 */
	public static String urlDecodeQuietly(String url) {
		try {
			return URLDecoder.decode(url, "UTF-8");
		} catch (UnsupportedEncodingException uee) {
			Preconditions.log().errorWithCause(uee.getMessage(), uee);
			return url;
		}
	}
	
	public static String base64Encode(byte[] data) {
		return Base64.encodeBytes(data);
	}

	@SneakyThrows
	public static byte[] base64Decode(String data) {
		if (data.length()==0) return new byte[0];
		try {
			return Base64.decode(data);
		} catch (Exception e) {
			throw new EncodingException(e);
		}
	}
		
	/**
	 * ASCII letters and digits pass through; every other char becomes '_' plus four lowercase hex
	 * digits of its UTF-16 code unit, e.g. '/' (0x2F) gives "_002f" and '_' gives "_005f". This is
	 * what lets unescapeName reverse it.
	 */
	public static String escapeName(String raw) {
		StringBuilder b=new StringBuilder();
		for(int c=0; c<raw.length(); c++) {
			char ci=raw.charAt(c);
			if ((ci>='A' && ci<='Z') || (ci>='a' && ci<='z') || (ci>='0' && ci<='9'))
				b.append(ci);
			else {
				b.append("_");
				String hex=Integer.toHexString(ci);
				// A char is at most 0xFFFF, so padding to four digits never truncates.
				for(;hex.length()<4;) hex="0"+hex;
				b.append(hex);
			}
		}
		return b.toString();
	}
	
	@SneakyThrows
	public static String unescapeName(String encoded) {
		StringBuilder b=new StringBuilder();
		for(int c=0; c<encoded.length(); c++) {
			char ci=encoded.charAt(c);
			if (ci=='_') {
				// An escape needs four characters after '_'. A trailing or short escape throws
				// instead of reading past the end. Non-hex digits throw NumberFormatException from
				// parseInt.
				if (c>=encoded.length()-4) throw new EncodingException(encoded);
				b.append((char) Integer.parseInt("" + encoded.charAt(c+1) + encoded.charAt(c+2) + encoded.charAt(c+3) + encoded.charAt(c+4), 16));
				c+=4;
			} else b.append(ci);
		}
		return b.toString();
	}
}
