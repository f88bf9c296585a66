package com.norsatec.videojoiner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The packing class, used to scan a folder to find the video file combinations.
 * <td><p>The video file combination is separated into directorys,</td><p>
 * <td>only need to enter the path pattern into constructor, all the video file</td><p>
 * <td>combination in the folders will be find.</td><p>
 */
public class VideoScanner implements Iterable<Video> {
	/**
	 * represents a void iterator.
	 */
	public static final VideoScanner NONE = new VideoScanner(null);
	
	private static final Comparator<File> COMPARE_NUMBER = new NumberComparator();
	private static final Comparator<File> COMPARE_TIME = new TimeComparator();
	private static final Comparator<File> COMPARE_NUMBER_DESC = new NumberDescComparator();
	
	
	private String pattern = "";
	
	
	/**
	 * constructor.
	 * 
	 * @param pattern the scanning rule description, see {@link VideoFilter}.
	 */
	public VideoScanner(String pattern) {
		this.pattern = pattern;
	}
	
	
	/**
	 * get path pattern.
	 * 
	 * @return the path pattern of the parent folder.
	 */
	public String getPattern() {
		return pattern;
	}
	
	
	/**
	 * set path pattern.
	 * 
	 * @param pattern the path pattern of the parent folder.
	 */
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}
	
	
	/**
	 * get number from the file name of the path, this is like {@link Integer#parseInt(String)},
	 * but the parsing stops at the first '.' of the name.
	 * <td><p>If the path string is null or zero length, return -1,</td><p>
	 * <td>If all the characters of the name before '.' are decimal, return that number,</td><p>
	 * <td>otherwise, return -1.</td></p>
	 * 
	 * @param path the path string of file.
	 * @return the number of the file name, or -1.
	 */
	public static int getNumber(String path) {
		if (path == null || path.length() <= 0) {
			return -1;
		}
		int number = 0;
		// Only the part after the last '/' is read, and it must be all digits up to the first '.'.
		// For example, "/x/12.mp4" gives 12, "/x/12a.mp4" gives -1, and an empty name gives 0.
		// Long digit runs overflow int.
		int i = path.lastIndexOf('/') + 1;
		while (i < path.length()) {
			char ch = path.charAt(i);
			if ((ch >= '0') && (ch <= '9') ) {
				number = number * 10 + (ch - '0');
			} else if (ch == '.') {
				break;
			} else {
				return -1;
			}
			i ++;
		}
		return number;
	}
	
	
	/**
	 * read the data of the file.
	 * @param path the path string of file.
	 * @param offset the offset of file.
	 * @param length the length of data.
	 * @return the byte[] of data.
	 */
	public static byte[] readBytes(String path, long offset, int length) {
		byte[] data = null;
		try {
			File file = new File(path);
			long available = file.length() - offset;
			
			if (available < 1) {
				// An offset at or past the end yields null. A length below 1 or beyond the rest of
				// the file reads up to the end.
				return null;
			} else if ((length > available) || (length < 1)) {
				length = (int)available;
			}
			
			data = new byte [length];
			FileInputStream fileInputStream = null;
			
			fileInputStream = new FileInputStream(file);
			fileInputStream.skip(offset);
			fileInputStream.read(data, 0, length);
			fileInputStream.close();
		} catch (IOException e) {
			data = null;
		}
		return data;
	}
	

	/**
	 * get the directory string in the path string. <td><p>
	 * If the path string is "/sdcard/test" and parent is false, it will return "test", <td><p>
	 * if parent is true, it will return "/sdcard". <td><p>
	 * If the path string is null or zero length, it will return an empty string. <td><p>
	 * If there is not any "/" char in the path, the return depend on the parent argument, <td><p>
	 * if parent is false, it will return the path string, it parent is true, it will return "/". <td><p>
	 * If the path string ends with "/" or "\" char, it will be ignore.
	 * 
	 * @param path the path string of file.
	 * @param parent if true return the parent path, else return the name of current path.
	 * @return the name or parent path.
	 */
	public static String cutPath(String path, boolean parent) {
		if (path == null) {
			return "";
		}
		
		int len = path.length();
		if (len < 1) {
			return "";
		}
		
		int end = -1;
		int start = -1;
		
		// Only one trailing '/' or '\' is ignored, and only '/' separates segments inside the
		// path.
		if (path.charAt(len - 1) == '/' || path.charAt(len - 1) == '\\') {
			
			if ((len - 1) > 0) {
				end = len - 1 - 1;
			} else {
				return "";
			}
		} else {
			end = len - 1;
		}
		
		for (start = end - 1; start >= 0; start --) {
			if (path.charAt(start) == '/') { 
				return parent ? path.substring(0, start) : path.substring(start + 1, end + 1);
			}
		}
		return parent ? "/" : (end + 1 == path.length() ? path : path.substring(0, end + 1));
	}
	
	
	
	private static void findFiles(ArrayList<File> list, File current, String[] path, int i, byte mask) {
		
		// Segments before the last one only move or branch the current folder, and the last
		// segment selects entries. When the index has already passed the last segment, the current
		// folder itself is tested.
		if (i + 1 < path.length) {
			
			String sub = path[i ++];
			if (sub == null || sub.length() < 1) {
				findFiles(list, current, path, i, mask);
			} else if ("..".equals(sub)) {
				// ".." at the root stays at the root.
				if (! "/".equals(current.getPath())) {
					current = new File(current.getParent());
				}
				findFiles(list, current, path, i, mask);
			} else if (sub.charAt(0) == '?') {
				String[] content = current.list();
				if (content == null || content.length <= 0) {
					return;
				}
				File next = null;
				
				if (sub.length() <= 1) {
					for (int j = 0; j < content.length; j ++) {
						next = new File(current.getPath() + "/" + content[j]);
						if (next.isDirectory()) {
							// Setting 0x80 leaves bits 1 and 2 untouched, so the file and
							// directory tests on the last segment still work.
							findFiles(list, next, path, i, (byte) (mask | 0x80));
						}
					}
					// The mask is a byte, so the 0x80 flag set below makes it negative. This
					// branch lets a bare "?" also match zero levels by staying in the current
					// folder, and it runs only while no earlier bare "?" on this branch has
					// descended. Example: "/a/?/?/x" yields /a/x, /a/b/x and /a/b/c/x, each once.
					if (mask > 0) {
						findFiles(list, current, path, i, mask);
					}
				} else {
					try {
						// The text after '?' must match a whole directory name, and an invalid
						// regex silently ends this branch.
						Pattern p = Pattern.compile(sub.substring(1));
						for (int j = 0; j < content.length; j ++) {
							String name = content[j];
							if (name != null && p.matcher(name).matches()) {
								next = new File(current.getPath() + "/" + name);
								if (next.isDirectory()) {
									findFiles(list, next, path, i, mask);
								}
							}
						}
					} catch (PatternSyntaxException e) {
						return;
					}
				}
			} else {
				current = new File(current.getPath() + "/" + sub);
				findFiles(list, current, path, i, mask);
			}
			
		} else if (i + 1 == path.length) {
			String name = path[i];
			boolean requireFile = (mask & 1) > 0;
			boolean requireDirectory = (mask & 2) > 0;
			
			if (name == null || name.length() <= 0) {
				// do nothing
			} else if (name.charAt(0) == '?' && name.length() > 1) {
				String[] content = current.list();
				if (content == null || content.length <= 0) {
					return;
				}
				try {
					Pattern p = Pattern.compile(name.substring(1));
					for (int j = 0; j < content.length; j ++) {
						String entry = content[j];
						if (entry != null && p.matcher(entry).matches()) {
							File next = new File(current.getPath() + "/" + entry);
							if ((requireFile && next.isFile())
									|| (requireDirectory && next.isDirectory())) {
								list.add(next);
							}
						}
					}
				} catch (PatternSyntaxException e) {
					return;
				}
			} else {
				File next = new File(current.getPath() + "/" + name);
				if ((requireFile && next.isFile())
						|| (requireDirectory && next.isDirectory())) {
					list.add(next);
				}
			}
		} else {
			if (((mask & 1) > 0 && current.isFile()) 
					|| ((mask & 2) > 0 && current.isDirectory())) {
				list.add(current);
			}
		}
	}
	
	
	/**
	 * find the file by path pattern.
	 * 
	 * @param path the path pattern of pending finding.
	 * @param mask the mask of file or directory to find. <td><p>
	 * mask = 1 if only find file, = 2 if only find directory, = 3 if find file and directory.</td></p>
	 * @return the final file array found.
	 */
	public static File[] findFiles(String path, int mask) {
		if (path == null) {
			return new File[0];
		}
		String[] split = path.split("/");
		// String.split drops trailing empty strings, so "/" gives an empty array and finds
		// nothing.
		if (split == null || split.length <= 0) {
			return new File[0];
		}
		ArrayList<File> list = new ArrayList<File>();
		StringBuilder start = new StringBuilder();
		int i = 0;
		for (; i < split.length; i ++) {
			if (split[i] == null || split[i].length() <= 0) {
				continue;
			}
			if (split[i].charAt(0) == '?') {
				break;
			}
			start.append('/').append(split[i]);
		}
		// Literal segments before the first "?" segment are joined into an absolute start folder,
		// so relative paths are scanned from the root and empty segments from repeated "/" vanish.
		// i then points at the first "?" segment, or past the end when there is none.
		findFiles(list, new File(start.length() < 1 ? "/" : start.toString()), split, i, (byte) mask);
		return list.toArray(new File[list.size()]);
	}
	
		
	private static String findStr(String line) {
		if (line == null) {
			return "";
		}
		// Resolves a "?{text|find(regex)}" tag into the first match of regex inside text, or
		// removes the tag when nothing matches. Example: "a?{abc123|find(\d+)}z" becomes "a123z".
		// An invalid regex leaves the line unchanged.
		int i = line.indexOf("|find(");
		if (i < 0 || i == 0 || i + 6 >= line.length()) {
			return line;
		}
		int n = line.lastIndexOf("?{", i);
		if (n < 0) {
			return line;
		} 
		int end = line.indexOf(")}", i + 6); 
		if (end < 0) {
			return line;
		}
		StringBuilder sb = new StringBuilder();
		if (n > 0) {
			sb.append(line.substring(0, n));
		}
		if (n < i) {
			try {
				Pattern p = Pattern.compile(line.substring(i + 6, end));
				Matcher m = p.matcher(line.substring(n + 2, i));
				if (m.find()) {
					sb.append(m.group());
				} 
			} catch (PatternSyntaxException e) {
				return line;
			}
		}
		if (end + 2 < line.length()) {
			sb.append(line.substring(end + 2));
		}
		
		return sb.toString();
	}
	
	
	/**
	 * find the true string from the string with search function.
	 * 
	 * @param line the string include search tag.
	 * @return the true string after search.
	 */
	public static String findString(String line) {
		if (line == null) {
			return "";
		}
		do {
			// Each pass that resolves a tag removes the ten characters of "?{", "|find(" and ")}"
			// and keeps only part of the enclosed text. An unchanged length therefore means no tag
			// was resolved, and the loop stops.
			String to = findStr(line);
			if (to.length() == line.length()) {
				break;
			}
			line = to;
		} while(true);
		
		return line;
	}
	
	
	/**
	 * parse the string value to hexadecimal number.
	 * 
	 * @param x the string value.
	 * @param p start position of string value in the string.
	 * @return the integer result.
	 */
	public static int hexStringToInt(String x, int p) {
		
		// Parsing stops at the first non-hex character, so "readInt(#10)" read from position 9
		// gives 16. More than eight digits overflow silently.
		int v = 0;
		boolean neg = (x.length() > p && x.charAt(p) == '-');
		if (neg) {
			p ++;
		}
		for (int i = p; i < x.length(); i ++) {
			char ch = x.charAt(i);
			if ((ch >= '0') && (ch <= '9')) {
				v = (v << 4) + (ch - '0');
			} else if ((ch >= 'a') && (ch <= 'f')) {
				v = (v << 4) + (ch - 'a') + 10;
			} else if ((ch >= 'A') && (ch <= 'F')) {
				v = (v << 4) + (ch - 'A') + 10;
			} else {
				break;
			}
		}
		return neg ? - v : v;
	}
	
	
	
	/**
	 * parse the string value to byte array.
	 * 
	 * @param x the string value.
	 * @param p start position of string value in the string.
	 * @return the byte array.
	 */
	public static byte[] hexStringToBytes(String x, int p) {
		if (p >= x.length()) {
			return null;
		}
		// Odd digit counts are right-aligned with an implied leading zero nibble: "abc" gives
		// {0x0a, 0xbc}. Characters outside 0-9, a-f and A-F count as zero.
		byte[] bytes = new byte[((x.length() - p) + 1) >> 1];
		int off = (x.length() - p) & 1;
		for (int i = 0; i < (x.length() - p); i ++) {
			
			char ch = x.charAt(p + i);
			int v = 0;
			
			if ((ch >= '0') && (ch <= '9')) {
				v |= ch - '0';
			} else if ((ch >= 'a') && (ch <= 'f')) {
				v |= ch - 'a' + 10;
			} else if ((ch >= 'A') && (ch <= 'F')) {
				v |= ch - 'A' + 10;
			}
			
			if ((off & 1) > 0) {
				bytes[off >> 1] |= v;
			} else {
				bytes[off >> 1] |= v << 4;
			}
			off ++;
		}
		return bytes;
	}
	
	
	/**
	 * do bit-xor in data in offset with length.
	 * 
	 * @param data the data for bit-xor.
	 * @param offset the offset in the data.
	 * @param length the length pending bit-xor.
	 * @param xor the bit-xor data.
	 */
	public static void bitxor(byte[] data, int offset, int length, byte[] xor) {
		
		if (data == null || xor == null || xor.length < 1 || offset < 0) {
			return;
		}
		
		int p = 0;
		// The key starts at its first byte at offset and repeats. The range is clamped to the end
		// of data, and a length of zero or less changes nothing.
		int end = offset + length < data.length ? offset + length : data.length;
		
		for (int i = offset; i < end; i ++) {
			data[i] ^= xor[p ++];
			if (p == xor.length) {
				p = 0;
			}
		}
	}
	
	
	/**
	 * A positive offset reads big-endian, and zero or a negative offset reads little-endian from
	 * -offset. Example: bytes 12 34 at index 1 give 0x1234 with offset 1 and 0x3412 with offset
	 * -1. Reading stops at the end of data.
	 */
	private static int getInt(byte[] data, int offset, int length) {
		
		int v = 0;
		if (offset > 0) {
			
			int end = offset + length > data.length ? data.length : offset + length;
			for (int i = offset; i < end; i ++) {
				v = (v << 8) | (data[i] & 0xFF);
			}
		} else {
			offset = -offset;
			int end = offset + length > data.length ? data.length : offset + length;
			for (int i = offset, shift = 0; i < end; i ++, shift += 8) {
				v |= (data[i] & 0xFF) << shift;
			}
		}
		return v;
	}
	
	
	/**
	 * filter the illegal character of path string, such as "*","\\","/","\"","?",":"
	 * ,"|", "<", ">" and the character less than %x20.
	 * <td><p>If the parameter is null, the return will be null too.</td>
	 * <td><p>If the string length is great than 245, it will be cut to 245.</td>
	 * 
	 * @param name the path parameter need to filter.
	 * @return the path after filter.
	 */
	public static String filtName(String name) {
		if (name == null || name.length() < 1) {
			return null;
		}
		int end = name.length() > 245 ? 245 : name.length();
		StringBuilder dst = new StringBuilder(end);
		for (int i = 0; i < end; i ++) {
			char ch = name.charAt(i);
			// Reserved characters and those below 0x20 become '_'. Empty input returns null like
			// null input.
			dst.append(("*\\/\":?|<>".indexOf(ch) < 0 && ch >= 0x20) ? ch : '_');
		}
		return dst.toString();
	}
	
	
	class VideoIterator implements Iterator<Video> {

		private Video can;
		private File[] files;
		private ArrayList list;
		private int i;
		private VideoFilter filter;
		

		/**
		 * Pushes the subdirectories of a rejected folder onto the stack, doubling the array when
		 * full. When two or more were pushed, that slice is sorted in descending number order so
		 * the lowest number is popped first.
		 */
		private void add(File current) {
			String[] list = current.list();
			if (list != null) {
				int old = i + 1;
				for (int j = list.length - 1; j >= 0; j --) {
					String name = list[j];
					name = current.getPath() + "/" + name;
					File child = new File(name);
					if (child.isDirectory()) {
						if (i + 1 >= files.length) {
							File[] tmp = new File [files.length * 2];
							System.arraycopy(files, 0, tmp, 0, files.length);
							files = tmp;
						}
						files[++ i] = child;
					}
				}
				if (i > old) {
					Video.sort(files, old, i + 1, COMPARE_NUMBER_DESC);
				}
			}
		}
		
		
		/**
		 * files is used as a stack with i as its top index. Each call pops folders until one is
		 * accepted, so calling hasNext twice skips a video. next only returns the one prepared by
		 * the last hasNext.
		 */
		public boolean hasNext() {
			
			while (i >= 0) {
				File current = files[i --];
				if (filter.acceptDirectory(current)) {
					can = new Video(filter.parseVideoName(current), filter.getVideoFileNameList(current),
							current.getPath());
					return true;
				} else {
					add(current);
				}
			}
			return false;
		}

		
		public Video next() {
			return can;
		}

		
		public void remove() {
			
		}
		
		
		VideoIterator(File[] files, ArrayList list, VideoFilter filter) {
			
			this.files = files;
			this.list = list;
			this.filter = filter;
			
			// Only the first list.size() slots hold folders; the rest is spare capacity.
			this.i = list.size() - 1;
		}
	}
	
	
	class EmptyIterator implements Iterator<Video> {
		

		public boolean hasNext() {
			return false;
		}

		
		public Video next() {
			return null;
		}

		
		public void remove() {
			
		}
		
	}
	
	
	/**
	 * the class describe the rules and operators to scan the video file combination.
	 * contains all the rules and operators:<p><p>
	 * "folder" "is" "[pattern of the folder name]"</p><p>
	 * "folder" "has" "[file name]:..."</p><p>
	 * "files" "is" "[pattern of the video file names]"</p><p>
	 * "files" "sort" "number|date|find([file name pattern])|[sorting file path]['|'encoding]"</p><p>
	 * "title" "is" "[pattern of the video name in the info text]"</p><p>
	 * "title" "in" "[path of the info file]|decode(encoding)|bitxor(begin,length,value)"</p><p>
	 * Any other line is a path of the folders to scan.</p>
	 */
	public static class VideoFilter {

		private Pattern directoryPattern = Pattern.compile(".+");
		private String[] hasFileList = new String[0];
		
		private Pattern videoFilePattern = Pattern.compile(".+");
		private Comparator<File> comparator = COMPARE_NUMBER;
		
		
		// files descibe
		private String sorting;
		private String sortingFile;
		private String sortingFileEncoding;
		private String sortingFileNamePattern;
		
		
		// video name descibe
		private String infoText = "";
		private Pattern videoNamePattern = Pattern.compile("\0\1");
		private String encoding;
		private int bitxorIntBegin;
		private int bitxorIntBeginCount;
		private int bitxorBegin;
		private int bitxorIntEnd;
		private int bitxorIntEndCount;
		private int bitxorEnd;
		private byte[] bitxorValue;
		
		
		private String[] paths;

		
		/**
		 * create the filter from the pattern description.
		 * 
		 * @param line the pattern description.
		 */
		public VideoFilter(String line) {
			parse(line);
		}
		
		
		/**
		 * Splits a rule line into tokens separated by blanks. A token is either a run of ASCII
		 * letters and digits started by any one character, or a single-quoted string. Inside
		 * quotes, \' yields a quote and any other backslash pair is kept, so 'a\d' gives a\d. The
		 * character that ends a token is consumed, so "a,b" gives "a" and "b".
		 */
		private String[] split(String line) {
			if (line == null) {
				return new String[0];
			}
			ArrayList<String> list = new ArrayList<String>();
			StringBuilder sb = new StringBuilder();
			int len = line.length();
			for (int i = 0; i < len; i ++) {
				char ch = line.charAt(i);
				while (ch == ' ' || ch == '\t') {
					i ++;
					if (i < len) {
						ch = line.charAt(i);
					} else {
						break;
					}
				}
				sb.setLength(0);
				boolean trans = ch == '\'';
				if (! trans) {
					sb.append(ch);
				}
				for (i = i + 1; i < len; i ++) {
					char ch1 = line.charAt(i);
					if (trans) {
						if (ch1 == '\\') {
							i ++;
							if (i < len) {
								if (line.charAt(i) != '\'') {
									sb.append(ch1);
								}
								ch1 = line.charAt(i);
							} else {
								break;
							}
						} else if (ch1 == '\'') {
							break;
						}
					} else if (ch1 < '0' || ch1 > '9') {
						if (ch1 < 'A' || ch1 > 'Z') {
							if (ch1 < 'a' || ch1 > 'z') {
								break;
							}
						}
					}
					sb.append(ch1);
				}
				list.add(sb.toString());
			}
			return list.toArray(new String[list.size()]);
		}
		
		
		/**
		 * parse pattern description of video file combination scanning rules and operators.
		 * 
		 * @param line contain pattern description of video file combination scanning rules and operators.
		 */
		public void parse(String line) {
			if (line == null) {
				return;
			}
			String[] s = line.split("\n");
			
			int i = 0;
			int j = 0;
			int mode = 0;
			ArrayList<String> list = new ArrayList<String>();
			
			for (i = 0; i < s.length; i ++) {
				if (s[i] == null) {
					continue;
				}
				String[] f = split(s[i]);
				if (f == null || f.length < 1) {
					continue;
				}
				
				if ("folder".equals(f[0])) {
					mode = 0;
				} else if ("files".equals(f[0])) {
					mode = 1;
				} else if ("title".equals(f[0])) {
					mode = 2;
				} else {
					s[i] = s[i].trim();
					String lower = s[i].toLowerCase();
					// "/sdcard" and paths below it are expanded to every storage root from the
					// settings, keeping the rest of the path after "/sdcard".
					if (lower.equals("/sdcard")) {
						list.add(MainActivity.SETTING.getSdcard());
						String[] sd = MainActivity.SETTING.getSdcard1();
						for (int k = 0; k < sd.length; k ++) {
							list.add(sd[k]);
						}
					} else if (lower.length() > 7 && lower.startsWith("/sdcard/")) {
						list.add(MainActivity.SETTING.getSdcard() + s[i].substring(7));
						String[] sd = MainActivity.SETTING.getSdcard1();
						for (int k = 0; k < sd.length; k ++) {
							list.add(sd[k] + s[i].substring(7));
						}
					} else if (s[i].length() > 0) {
						list.add(s[i]);
					}
					continue;
				}
				
				// After the keyword, words are read as operator/value pairs, and an operator that
				// does not belong to the current keyword is ignored.
				for (j = 1; j + 1 < f.length; j += 2) {
					
					if (f[j + 1] == null) {
						continue;
					}
					if ("is".equals(f[j])) {
						try {
							if (mode == 0) {
								directoryPattern = Pattern.compile(f[j + 1]);
							} else if (mode == 1) {
								videoFilePattern = Pattern.compile(f[j + 1]);
							} else if (mode == 2) {
								videoNamePattern = Pattern.compile(f[j + 1]);
							}
						} catch (PatternSyntaxException e) {
							// An invalid pattern keeps the previous one.
							MainActivity.toast(e);
						}
					} else if ("has".equals(f[j])) {
						if (mode != 0) {
							continue;
						}
						// Every listed name must exist as a regular file in a folder for that
						// folder to be accepted.
						String[] v = f[j + 1].split(":");
						if (v != null) {
							hasFileList = v;
						}
					} else if ("in".equals(f[j])) {
						if (mode != 2) {
							continue;
						}
						infoText = f[j + 1];
					} else if ("sort".equals(f[j])) {
						if (mode != 1) {
							continue;
						}
						sorting = f[j + 1];						
					}
				}
			}
			
			ArrayList<String> dest = new ArrayList<String>();
			for (String p : list) {
				
				// Mask 2 keeps only existing directories, so scan paths that match nothing drop
				// out here.
				File[] f = findFiles(p, 2);
				for (i = 0; i < f.length; i ++) {
					dest.add(f[i].getPath());
				}
			}
			paths = dest.toArray(new String[dest.size()]);
		}
		
		
		public String[] getPaths() {
			return paths;
		}
		
		
		/**
		 * judge whether the folder contain the video file combination, depend on the pattern
		 * description of video file combination scanning rules and operators.
		 * 
		 * @param folder the folder to check.
		 * @return true if the folder contain the video file combination, else return false.
		 */
		public boolean acceptDirectory(File folder) {

			if (! directoryPattern.matcher(folder.getName()).matches()) {
				return false;
			}
			for (int i = 0; i < hasFileList.length; i ++) {
				String f = hasFileList[i];
				f = folder.getPath() + "/" + f;
				if (! (new File(f)).isFile()) {
					return false;
				}
			}
			return true;
		}
		
		
		private String findBitxor(String line) {
			if (line == null) {
				return "";
			}
			int i = line.indexOf("|bitxor(");
			if (i < 0 || i == 0 || i + 8 >= line.length()) {
				return line;
			}
			int n = line.lastIndexOf(")");
			if (n < i + 9) {
				return line;
			}
			StringBuilder sb = new StringBuilder();
			if (i > 0) {
				sb.append(line.substring(0, i));
			}
			// Arguments are begin, length and key, in that order; fewer than three leaves the
			// bitxor settings as they were. The closing ")" is taken as the last one in the line.
			String[] arg = line.substring(i + 8, n).split(",");
			
			if (arg != null && arg.length > 2) {
				if (arg[0] != null && arg[0].length() > 1) {
					if (arg[0].charAt(0) == '#') {
						bitxorBegin = hexStringToInt(arg[0], 1);
					} else if (arg[0].startsWith("readInt(#")) {
						// The offset inside readInt/readShort/readByte goes to getInt unchanged,
						// so a '-' after '#' selects little-endian order. The value is re-read
						// from each info file before xoring, while a '#' literal stays fixed.
						bitxorIntBegin = hexStringToInt(arg[0], 9);
						bitxorIntBeginCount  = 4;
					} else if (arg[0].startsWith("readShort(#")) {
						bitxorIntBegin = hexStringToInt(arg[0], 11);
						bitxorIntBeginCount  = 2;
					} else if (arg[0].startsWith("readByte(#")) {
						bitxorIntBegin = hexStringToInt(arg[0], 10);
						bitxorIntBeginCount  = 1;
					}
				}
				if (arg[1] != null && arg[1].length() > 1) {
					if (arg[1].charAt(0) == '#') {
						bitxorEnd = hexStringToInt(arg[1], 1);
					} else if (arg[1].startsWith("readInt(#")) {
						bitxorIntEnd = hexStringToInt(arg[1], 9);
						bitxorIntEndCount = 4;
					} else if (arg[1].startsWith("readShort(#")) {
						bitxorIntEnd = hexStringToInt(arg[1], 11);
						bitxorIntEndCount  = 2;
					} else if (arg[1].startsWith("readByte(#")) {
						bitxorIntEnd = hexStringToInt(arg[1], 10);
						bitxorIntEndCount  = 1;
					}
				}
				if (arg[2] != null && arg[2].length() > 1) {
					if (arg[2].charAt(0) == '#') {
						bitxorValue = hexStringToBytes(arg[2], 1);
					}
				}
			}
			
			if (n + 1 < line.length()) {
				sb.append(line.substring(n + 1));
			}
			return sb.toString();
		}
		
		
		private String findDecode(String line) {
			if (line == null) {
				return "";
			}
			int i = line.indexOf("|decode(");
			if (i < 0 || i == 0 || i + 8 >= line.length()) {
				return line;
			}
			int n = line.indexOf(")", i + 8);
			if (n < i + 9) {
				return line;
			}
			StringBuilder sb = new StringBuilder();
			if (i > 0) {
				sb.append(line.substring(0, i));
			}
			encoding = line.substring(i + 8, n);
			
			if (n + 1 < line.length()) {
				sb.append(line.substring(n + 1));
			}
			return sb.toString();
		}

		
		private byte[] readVideoInfoText(File folder) {			
			String name = folder.getName();
			
			// "?{folder}" is replaced before find tags are resolved, so a find tag can search the
			// folder name. The decode and bitxor tags are then stripped, leaving a path pattern
			// relative to the folder.
			String f = infoText.replace("?{folder}", name);
			f = findString(f);			
			f = findDecode(f);
			f = findBitxor(f);
			
			f = folder.getPath() + "/" + f;
			
			File[] files = findFiles(f, 1);			
			for (int i = 0; i < files.length; i ++) {
				// Only the first 4096 bytes of the first non-empty matching file are decoded and
				// searched.
				byte[] b = readBytes(files[i].getPath(), 0, 4096);
				if (b != null && b.length > 0) {
					if (bitxorIntBeginCount > 0) {
						bitxorBegin = getInt(b, bitxorIntBegin, bitxorIntBeginCount);
					}
					if (bitxorIntEndCount > 0) {
						bitxorEnd = getInt(b, bitxorIntEnd, bitxorIntEndCount);
					}
					bitxor(b, bitxorBegin, bitxorEnd, bitxorValue);
					return b;
				}
			}
			// Returns an empty array rather than null, so the name pattern is then searched in
			// empty text.
			return new byte[0];			
		}
		
		
		/**
		 * parse the video name from video file.
		 * 
		 * @param file the video file needing to be parse video name.
		 * @return the video name.
		 */
		public String parseVideoName(File file) {
			if (file == null) {
				return "video_" + (int)(Math.random() * Integer.MAX_VALUE);
			}
			byte[] b = readVideoInfoText(file);
			if (b == null) {
				return file.getName();
			}
			String text = null;
			try {
				if (encoding == null) {
					text = new String(b);
				} else {
					text = new String(b, encoding);
				}
			} catch (UnsupportedEncodingException e) {
				text = new String(b);
				MainActivity.toast(e);
			}
			
			Matcher matcher = videoNamePattern.matcher(text);
			if (matcher.find()) {
				String can = filtName(matcher.group());
				if (can != null && can.length() > 0) {
					return can;
				}
			}
			return file.getName();
		}
		
		
		private boolean parseSortingComparator(String s) {
			if ("number".equals(s)) {
				comparator = COMPARE_NUMBER;
				return true;
			} else if ("date".equals(s)) {
				comparator = COMPARE_TIME;
				return true;
			} else if (s.startsWith("find(")) {
				parseSortingPattern(s);
				return true;
			}
			sortingFile = s;
			return false;
		}
		
		
		private boolean parseSortingPattern(String s) {
			if (s == null) {
				return false;
			}
			int i = s.indexOf("find(");
			if (i < 0 || i + 5 >= s.length()) {
				return false;
			}
			int end = s.lastIndexOf(")");
			if (end < i + 5) {
				return false;
			}
			sortingFileNamePattern = s.substring(i + 5, end);
			return true;
		}
		
		
		private void parseSorting(String line) {
			// The three sorting-file settings are cleared on each call, while comparator keeps its
			// last value.
			sortingFile = null;
			sortingFileEncoding = null;
			sortingFileNamePattern = null;
			
			if (line == null || line.length() < 1) {
				return;
			}
			int start = 0;
			int end = 0;
			ArrayList<String> cmd = new ArrayList<String>();
			
			do {
				// The value splits on '|' into up to three parts. The first is a comparator word
				// ("number", "date"), "find(regex)" or a sorting-file path; the second is
				// optionally a comparator or file; the third is an encoding. A trailing '|' adds
				// no empty part.
				end = line.indexOf('|', start);
				if (end < 0) {
					cmd.add(line.substring(start));
					break;
				} else {
					cmd.add(line.substring(start, end));
					start = end + 1;
				}
			} while (start < line.length());
			if (cmd.size() < 1) {
				return;
			} else if (cmd.size() == 1) {
				parseSortingComparator(cmd.get(0));
				return;
			} else if (cmd.size() >= 2) {
				// With find(...) first, the second part is the comparator or sorting file.
				// Otherwise the second part is the encoding when the first was a file path.
				if (! parseSortingPattern(cmd.get(0))) {
					if (! parseSortingComparator(cmd.get(0))) {
						sortingFileEncoding = cmd.get(1);
					}
				} else {
					parseSortingComparator(cmd.get(1));
				}
				if (cmd.size() == 3) {
					sortingFileEncoding = cmd.get(2);
				}
			}
		}
		
		
		private void sortFileList(File current, File[] files) {
			if (sorting != null) {
				String line = sorting.replace("?{folder}", current.getName());
				line = findString(line);
				parseSorting(line);
			}
			if (sortingFile != null) {
				// The sorting file is a path pattern relative to the folder. Only the first match
				// is used, and no match disables file-based sorting.
				File[] found = findFiles(current.getPath() + "/" + sortingFile, 1);
				if (found == null || found.length < 1) {
					sortingFile = null;
				} else {
					sortingFile = found[0].getPath();
				}
			}
			if (sortingFile != null) {
				// At most 128 KiB is read, and an empty or unreadable file leaves the list in
				// listing order.
				byte[] data = readBytes(sortingFile, 0, 1024 * 128); // max 128k
				if (data == null || data.length <= 0) {
					// nothing
				} else {
					String s = null;
					if (sortingFileEncoding != null) {
						try {
							s = new String(data, sortingFileEncoding);
						} catch (UnsupportedEncodingException e) {
							s = new String(data);
						}
					} else {
						s = new String(data);
					}
					int[][] indexs = new int [files.length][];
					if (sortingFileNamePattern != null) {
						try {
							Pattern p = Pattern.compile(sortingFileNamePattern);
							Matcher m;
							for (int i = 0; i < files.length; i ++) {
								m = p.matcher(files[i].getName());
								// Each file is ranked by where the regex match on its name first
								// appears in the sorting text, with -1 when not found.
								indexs[i] = new int [] {i, m.find() ? s.indexOf(m.group()) : -1 };
							}
						} catch (PatternSyntaxException e) {
							for (int i = 0; i < files.length; i ++) {
								indexs[i] = new int [] {i, s.indexOf(files[i] == null ? "" : files[i].getName()) };
							}
						}
					} else {
						for (int i = 0; i < files.length; i ++) {
							indexs[i] = new int [] {i, s.indexOf(files[i] == null ? "" : files[i].getName()) };
						}
					}
					Video.sort(indexs, new FileIndexComparator(files));
					// The clone keeps the original order while files is rewritten in place from
					// the sorted index pairs.
					File[] tmp = files.clone();
					for (int i = 0; i < files.length; i ++) {
						files[i] = tmp[indexs[i][0]];
					}
					return;
				}
			} else if (sortingFileNamePattern != null) {
				try {
					Pattern p = Pattern.compile(sortingFileNamePattern);
					Object[][] indexs = new Object [files.length][];
					
					for (int i = 0; i < files.length; i ++) {
						Matcher m = p.matcher(files[i].getName());
						// Files are ordered by the substring the regex matches in their names,
						// numerically when the comparator is number and as strings otherwise.
						// Unmatched names sort as "".
						indexs[i] = new Object [] {new Integer(i), m.find() ? m.group() : "" };
					}
					if (comparator == COMPARE_NUMBER) {
						Video.sort(indexs, new NameNumberComparator());
					} else {
						Video.sort(indexs, new NameComparator());
					}
					File[] tmp = files.clone();
					for (int i = 0; i < files.length; i ++) {
						files[i] = tmp[((Integer)indexs[i][0]).intValue()];
					}
					return;
				} catch (PatternSyntaxException e) {
					Video.sort(files, comparator);
				}
			} else {
				Video.sort(files, comparator);
			}
		}
		

		private void getVideoFileNameList(ArrayList<File> list, File folder, int first) {
			if (first < 0) {
				return;
			}
			String[] content = folder.list();
			if (content == null) {
				return;
			}
			for (int i = 0; i < content.length; i ++) {
				String name = content[i];
				if (name == null) {
					continue;
				}
				File fi = new File(folder.getPath() + "/" + name);
				if (fi.isDirectory()) {
					getVideoFileNameList(list, fi, first - 1);
				} else if (videoFilePattern.matcher(name).matches()) {
					if (fi.isFile()) {
						list.add(fi);
					}
				}
			}
		}
		
		
		/**
		 * get all the video file array related with folder by the rules in the pattern description
		 * of video file combination scanning rules and operators.
		 * 
		 * @param folder folder to get video file from it.
		 * @return the video file array in the folder.
		 */
		public String[] getVideoFileNameList(File folder) {
			
			if (folder == null) {
				return null;
			}
			ArrayList<File> list = new ArrayList<File>();
			// Depth 4 collects matching files from the folder and up to four levels of subfolders;
			// directories themselves are never collected.
			getVideoFileNameList(list, folder, 4);
			
			File[] files = list.toArray(new File[list.size()]);
			sortFileList(folder, files);
			
			String[] names = new String [list.size()];
			
			for (int i = 0; i < names.length; i ++) {
				names[i] = files[i].getPath();
			}
			return names;
		}
		
		
		class FileIndexComparator implements Comparator<int[]> {
			private final VideoFilter filter = VideoFilter.this;
			private final File[] files;

			
			public int compare(int[] o1, int[] o2) {
				// Files whose name was found in the sorting text come first, by position. Files
				// not found (-1) go last and are ordered among themselves by the filter's
				// comparator.
				if (o1[1] < 0) {
					return o2[1] < 0 ? filter.comparator.compare(files[o1[0]], files[o2[0]]) : 1;
				} else if (o2[1] < 0) {
					return -1;
				}
				return o1[1] - o2[1];
			}

			FileIndexComparator(File[] files) {
				this.files = files;
			}
		}
		
		
		class NameNumberComparator implements Comparator<Object[]> {
			
			public int compare(Object[] o1, Object[] o2) {
				String s1 = o1[1].toString();
				String s2 = o2[1].toString();
				
				int i1 = getNumber(s1);
				// Same numeric-then-string rule as NumberComparator, applied to the matched
				// substrings instead of paths.
				if (i1 > 0) {
					int i2 = getNumber(s2);
					if (i2 > 0) {
						return i1 - i2;
					}
				}
				return s1.compareTo(s2);
			}
		}
		

		class NameComparator implements Comparator<Object[]> {
			
			public int compare(Object[] o1, Object[] o2) {
				String s1 = o1[1].toString();
				String s2 = o2[1].toString();
				return s1.compareTo(s2);
			}
		}
	}


	public Iterator<Video> iterator() {
			
		try {
			VideoFilter filter = new VideoFilter(pattern);
						
			ArrayList<File> list = new ArrayList<File>();
			String[] paths = filter.getPaths();
			if (paths != null) {
				// Only the immediate subdirectories of each scan root seed the stack; deeper
				// levels are reached through add.
				for (int i = paths.length - 1; i >= 0; i --) {
					if (paths[i] == null) {
						continue;
					}
					File current = new File(paths[i]);
					if (current.isDirectory()) {
						String[] content = current.list();
						if (content == null) {
							continue;
						}
						for (int j = 0; j < content.length; j ++) {
							String name = content[j];
							name = current.getPath() + "/" + name;
							File child = new File(name);
							if (child.isDirectory()) {
								list.add(child);
							}
						}
					}
				}
			}
			File[] files = null;
			// capacity rounded up to a power of two, the iterator grows it by doubling
			int i;
			// The i > 0 test stops the shift once it wraps negative, and the array then takes the
			// exact size. An empty list still gets length 1, so doubling in add never stays at
			// zero. Example: 5 folders give length 8.
			for (i = 1; i < list.size() && i > 0; i <<= 1);
			files = new File [i < 0 ? list.size() : i];
			
			for (i = 0; i < list.size(); i ++) {
				files[i] = list.get(i);
			}
			Video.sort(files, 0, list.size(), COMPARE_NUMBER_DESC);
			
			return new VideoIterator(files, list, filter);
		} catch (Exception e) {
			MainActivity.toast(e);
		}
		
		return new EmptyIterator();
	}
	
	
	static class NumberComparator implements Comparator<File> {
		
		public int compare (File o1, File o2) {
			
			String n1 = o1.getPath();
			String n2 = o2.getPath();
			
			int i1 = getNumber(n1);
			
			// Only names numbered above zero compare numerically, so "2.mp4" comes before
			// "10.mp4". Anything else, including "0", falls back to comparing the whole paths as
			// strings.
			if (i1 > 0) {
				int i2 = getNumber(n2);
				if (i2 > 0) {
					return i1 - i2;
				}
			}
			return n1.compareTo(n2);
		}
	}
	
	
	static class TimeComparator implements Comparator<File> {

		public int compare(File o1, File o2) {
			
			long c = o1.lastModified() - o2.lastModified();
			// Returns only the sign, since casting the long difference of times to int could flip
			// it.
			return c < 0 ? -1 : ((c == 0) ? 0 : 1);
		}
	}
	
	
	static class NumberDescComparator implements Comparator<File> {

		public int compare(File o1, File o2) {
			// The arguments are swapped here to reverse NumberComparator's order.
			String n1 = o2.getPath();
			String n2 = o1.getPath();
		
			int i1 = getNumber(n1);
			if (i1 > 0) {
				int i2 = getNumber(n2);
				if (i2 > 0) {
					return i1 - i2;
				}
			}
			return n1.compareTo(n2);
		}
	}
}
