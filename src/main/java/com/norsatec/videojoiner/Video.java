/*
 * Joins FLV and MP4 recordings into a single FLV or MP4 file, or cuts a time range out of them.
 * Video keeps an ordered list of VideoClip objects, each holding the per-sample tags of one source
 * file (type, codec byte, payload position and size, decode and composition time in milliseconds)
 * together with its AVC and AAC decoder configuration. write() first parses every clip that has no
 * tags through one static VideoStream, then fixTimeStamp() shifts the tags so each track keeps
 * rising across clip boundaries, and VideoStream.write() chooses raw concatenation, single-stream
 * rewrite, FLV or MP4 output and copies each payload out of its source file after a generated
 * header. VideoStream keeps open files, buffers and positions in instance fields, so read() and
 * write() take the shared instance's monitor while using it. Mp4Box is the box tree used both to
 * parse and to build MP4 headers, and VideoConfig derives picture size, sample rate and channels
 * from the decoder configuration.
 */
package com.norsatec.videojoiner;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Growable list of clips; iteration skips null slots below limit, and every mutator that takes a
 * clip ignores null, so in practice the live slots are all non-null.
 */
public class Video implements Iterable<Video.VideoClip>, Cloneable {
	/**
	 * Backing array; only indices below limit are live, and pop, remove and clear lower limit
	 * without nulling the freed slots.
	 */
	private VideoClip[] arrayList;
	private int limit;
	private String fileName;
	private String filePath;
	/**
	 * Decoder configuration blobs written into the output header; add and set adopt them from the
	 * first clip that has one, and readVideoConfig fills them from the first clip's file when
	 * still missing.
	 */
	private byte[] avcConfig;
	private byte[] aacConfig;
	/**
	 * True only between the start and the normal end of a write(...) call.
	 */
	private boolean writing;
	/**
	 * A single stream object for every Video, because it holds the open input and output files and
	 * their buffers; read() and write() lock on it before using it.
	 */
	private static final VideoStream videoStream = new VideoStream();
	/**
	 * A rate of 1.0 makes ensureCapacity add the current length, so a full array of 8 grows to 16,
	 * then 32.
	 */
	private static final float CAPACITY_GROWTH_RATE = 1.0f;
	private static final int DEFAULT_CAPACITY = 8;
	/**
	 * Time stamps are in milliseconds, so seconds are multiplied by 1000 and MP4 track ticks are
	 * converted with tick * TIME_SCALE / trackTimeScale.
	 */
	public static final float TIME_SCALE = 1000.0f;

	public Video() {
	}

	/**
	 * Each non-null name becomes an empty VideoClip; nothing is opened or parsed until read() or
	 * write() runs.
	 */
	public Video(String fileName, String[] files) {
		this.fileName = fileName;
		add(files);
	}

	public Video(String fileName, String filePath) {
		this.fileName = fileName;
		this.filePath = filePath;
	}

	public Video(String fileName, String[] files, String filePath) {
		this.fileName = fileName;
		add(files);
		this.filePath = filePath;
	}

	public int length() {
		return limit;
	}

	public String getName() {
		return fileName;
	}

	public void setName(String fileName) {
		this.fileName = fileName;
	}

	public boolean isWriting() {
		return writing;
	}

	/**
	 * Bytes flushed to the output file by the shared stream since the last write(...) reset it to
	 * 0; bytes still in the output buffer are not counted until it is flushed.
	 */
	public long writeCount() {
		return videoStream.writeCount();
	}

	public String getPathName() {
		return filePath;
	}

	public byte[] getAvcConfig() {
		return avcConfig;
	}

	public void setAvcConfig(byte[] avcConfig) {
		this.avcConfig = avcConfig;
	}

	public byte[] getAacConfig() {
		return aacConfig;
	}

	public void setAacConfig(byte[] aacConfig) {
		this.aacConfig = aacConfig;
	}

	/**
	 * The first call allocates 8 slots whatever capacity asks for; later calls grow only when
	 * limit + capacity would overflow, by the current length or, if that is smaller, by length
	 * plus capacity.
	 */
	private void ensureCapacity(int capacity) {
		if (arrayList == null) {
			arrayList = new VideoClip[DEFAULT_CAPACITY];
		} else if (limit + capacity > arrayList.length) {
			int newCapacity = (int) (arrayList.length * CAPACITY_GROWTH_RATE);
			if (newCapacity < capacity) {
				newCapacity += capacity;
			}

			VideoClip[] tmp = new VideoClip[arrayList.length + newCapacity];
			System.arraycopy(arrayList, 0, tmp, 0, arrayList.length);
			arrayList = tmp;
		}
	}

	/**
	 * Appends and, only while this Video has no configuration of that kind, adopts the clip's; a
	 * clip built from a bare file name carries none until read() replaces it with a parsed one.
	 */
	public void add(VideoClip element) {
		if (element != null) {
			ensureCapacity(1);
			arrayList[limit++] = element;
			if (avcConfig == null) {
				avcConfig = element.getAvcConfig();
			}
			if (aacConfig == null) {
				aacConfig = element.getAacConfig();
			}
		}
	}

	/**
	 * Inserts before index, shifting later clips right; index == limit appends. Unlike
	 * add(VideoClip) it does not adopt configurations, and out-of-range or null input is ignored
	 * silently.
	 */
	public void add(int index, VideoClip element) {
		if (element != null && index >= 0 && index <= limit) {
			ensureCapacity(1);

			if (index < limit) {
				System.arraycopy(arrayList, index, arrayList, index + 1, limit - index);
			}

			this.arrayList[index] = element;
			limit++;
		}
	}

	/**
	 * No check against limit: an index past limit but inside the array returns a stale clip left
	 * by pop, remove or clear, or null.
	 */
	public VideoClip get(int index) {
		return arrayList[index];
	}

	public void pop() {
		if (limit > 0) {
			limit--;
		}
	}

	public void remove(int index) {
		if (index >= 0 && index < limit) {
			if (index < limit - 1) {
				System.arraycopy(arrayList, index + 1, arrayList, index, limit - (index + 1));
			}
			limit--;
		}
	}

	/**
	 * index == limit appends through add; any other valid index replaces the clip in place and
	 * fills missing configurations from it, which is how read() swaps an empty clip for a parsed
	 * one.
	 */
	public void set(int index, VideoClip element) {
		if (element != null && index >= 0 && index <= limit) {
			if (index == limit) {
				add(element);
			} else {
				this.arrayList[index] = element;
				if (avcConfig == null) {
					avcConfig = element.getAvcConfig();
				}
				if (aacConfig == null) {
					aacConfig = element.getAacConfig();
				}
			}
		}
	}

	/**
	 * Only the count is reset; avcConfig and aacConfig are kept and will be used for the next
	 * clips.
	 */
	public void clear() {
		limit = 0;
	}

	public void add(String file) {
		if (file != null) {
			add(new VideoClip(file));
		}
	}

	public void add(int index, String file) {
		if (file != null) {
			add(index, new VideoClip(file));
		}
	}

	public void add(String[] files) {
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				String file = files[i];
				if (file != null) {
					add(new VideoClip(file));
				}
			}
		}
	}

	/**
	 * Appends the other Video's clips through add(VideoClip), so configurations are adopted from
	 * them when this one has none.
	 */
	public void add(Video video) {
		if (video != null) {
			for (VideoClip files : video) {
				add(files);
			}
		}
	}

	/**
	 * Parses only clips with no tags, so after write() has cleared the tags a later call parses
	 * again, and clips already parsed are not re-read.
	 */
	public void read() {
		synchronized (videoStream) {
			VideoClip tmp;
			for (int i = 0; i < limit; i++) {
				// A clip that cannot be identified comes back as an empty VideoClip and a failed
				// parse as null; in both cases the slot still ends up with no tags.
				if (arrayList[i] != null && arrayList[i].length() < 1 && arrayList[i].getFileName() != null) {
					tmp = videoStream.read(arrayList[i].getFileName());
					if (tmp != null) {
						set(i, tmp);
					}
				}
			}
		}
	}

	/**
	 * Returns the last path element or, with getParentPath, everything before it; only '/'
	 * separates elements, but one trailing '/' or '\\' is ignored. Example "/a/b/c/": end moves to
	 * 'c' at index 5, the loop finds '/' at 4 and returns "c" or "/a/b".
	 */
	public static String cutPathName(String pathName, boolean getParentPath) {
		if (pathName == null || pathName.length() < 1) {
			return "";
		}
		int end = pathName.length() - 1;
		if (pathName.charAt(end) == '/' || pathName.charAt(end) == '\\') {
			end--;
			if (end < 0) {
				return "";
			}
		}
		// The search starts one before end so the last element always has at least one character.
		for (int i = end - 1; i >= 0; i--) {
			if (pathName.charAt(i) == '/') {
				return getParentPath ? pathName.substring(0, i) : pathName.substring(i + 1, end + 1);
			}
		}
		// No separator: the parent is "/", and the name is the whole path without its trailing
		// separator, e.g. "abc/" gives "abc".
		if (getParentPath) {
			return "/";
		} else {
			return end + 1 == pathName.length() ? pathName : pathName.substring(0, end + 1);
		}
	}

	public String getFolderName() {
		return cutPathName(filePath, false);
	}

	public String getParent() {
		return cutPathName(filePath, true);
	}

	/**
	 * Sums File.length() of every clip's source, which is 0 for a file that does not exist.
	 */
	public long getSize() {
		long result = 0;
		for (VideoClip files : this) {
			result += new File(files.getFileName()).length();
		}
		return result;
	}

	/**
	 * Order matters: the counter is reset, clips are parsed, time stamps are joined, the file is
	 * written under the stream's lock, and then every clip's tags are dropped to free memory, so
	 * the next write re-parses.
	 */
	public void write(String fileName) {
		writing = true;
		videoStream.writeCount(0);
		read();
		fixTimeStamp();
		synchronized (videoStream) {
			videoStream.write(this, fileName);
		}
		for (VideoClip files : this) {
			files.clear();
		}
		writing = false;
	}

	/**
	 * Splits the text at every character other than a digit or '.', treats each run as one field
	 * and combines them base 60. Example "1:02:03.5" gives fields 1, 02 and 03.5, so
	 * ((1*60)+2)*60+3.5 = 3723.5, returned as 3723 seconds.
	 */
	private int parseTime(String time) {
		if (time != null) {
			char c;
			ArrayList<String> l = new ArrayList<String>(4);
			StringBuilder nb;
			// The inner loop leaves i on the separator, which the outer i++ then steps over; '-'
			// is a separator, so "-5" reads as 5.
			for (int i = 0; i < time.length(); i++) {
				c = time.charAt(i);
				if ((c >= '0' && c <= '9') || c == '.') {
					nb = new StringBuilder(6);
					nb.append(c);
					for (i++; i < time.length(); i++) {
						c = time.charAt(i);
						if ((c >= '0' && c <= '9') || c == '.') {
							nb.append(c);
						} else {
							break;
						}
					}
					l.add(nb.toString());
				}
			}
			if (l.size() > 0) {
				double r = 0;
				// A field Double cannot parse, such as "1.2.3", adds 0 but still shifts the
				// earlier fields by 60.
				for (int i = 0; i < l.size(); i++) {
					r *= 60;
					try {
						r += Double.parseDouble(l.get(i));
					} catch (NumberFormatException ex) {
					}
				}
				// Text with no digit or '.' at all returns -1, which the String overload treats as
				// invalid.
				return (int) r;
			}
		}
		return -1;
	}

	/**
	 * beginTime and endTime are seconds on the joined timeline, because read() and fixTimeStamp()
	 * run before the tags are filtered.
	 */
	public void write(String fileName, int beginTime, int endTime) {
		writing = true;
		videoStream.writeCount(0);
		read();
		fixTimeStamp();
		// An empty or reversed range or a Video without clips returns here; in this branch the
		// parsed tags stay in the clips.
		if (beginTime >= endTime || limit < 1) {
			writing = false;
			return;
		}
		// Compound assignment converts to milliseconds and narrows back to int, e.g. 10 s becomes
		// 10000.
		beginTime *= TIME_SCALE;
		endTime *= TIME_SCALE;

		// The cut copy carries the same decoder configuration, so its header matches the source
		// streams.
		Video newVideo = new Video(this.fileName, filePath);
		newVideo.setAvcConfig(getAvcConfig());
		newVideo.setAacConfig(getAacConfig());
		// Shared across clips: once the first key frame is found, every later video tag in range
		// is kept, whichever clip it is in.
		boolean findKey = false;

		for (VideoClip files : this) {
			// The new clip keeps the source file name because the kept tags still point at
			// payloads in that file.
			VideoClip newFiles = new VideoClip(files.getFileName());
			for (VideoTag tag : files) {
				// Tags before the range are dropped; the first tag at or after endTime ends the
				// clip, which relies on later tags in the clip having later times.
				if (tag.dTime < beginTime) {
					continue;
				}
				if (tag.dTime >= endTime) {
					break;
				}
				if (tag.type == 9) {
					if (findKey) {
						newFiles.add(tag);
						continue;
					}
					// the cut starts at the first key frame
					int codec = tag.codec >>> 4;
					if (codec == 1 || codec == 4) {
						findKey = true;
						newFiles.add(tag);
					}
				} else {
					// Audio and script tags in range are kept even before the first key frame.
					newFiles.add(tag);
				}
			}
			if (newFiles.length() > 0) {
				newVideo.add(newFiles);
			}
		}

		// Shifts every kept tag so the first tag of the first clip is at 0; e.g. a range starting
		// at 10 s whose first kept tag is at 10040 ms has 10040 subtracted from all tags.
		if (newVideo.length() > 0) {
			int dt = newVideo.get(0).firstTimeStamp();
			for (VideoClip files : newVideo) {
				files.fixTimeStamp(-dt);
			}

			synchronized (videoStream) {
				videoStream.write(newVideo, fileName);
			}
		}
		for (VideoClip files : this) {
			files.clear();
		}
		writing = false;
	}

	/**
	 * If either time cannot be parsed, nothing is written and no error is reported.
	 */
	public void write(String fileName, String beginTimeString, String endTimeString) {
		int beginTime = parseTime(beginTimeString);
		if (beginTime != -1) {
			int endTime = parseTime(endTimeString);
			if (endTime != -1) {
				write(fileName, beginTime, endTime);
			}
		}
	}

	/**
	 * Source clips each restart near time 0; this walks all tags in clip order and adds a running
	 * offset so that video and audio times keep increasing across clip boundaries. The step used
	 * at a boundary is the average interval of each track, measured in one clip.
	 */
	public void fixTimeStamp() {
		VideoClip files = null;
		for (VideoClip curFile : this) {
			if (curFile.length() > 0) {
				files = curFile;
				break;
			}
		}
		// Nothing to join unless there is a non-empty clip and at least two clips.
		if (files == null || limit < 2) {
			return;
		}
		boolean firstVideo = true;
		boolean firstAudio = true;
		int countVideo = 0;
		int countAudio = 0;
		double videoStart = 0;
		double videoEnd = 0;
		double audioStart = 0;
		double audioEnd = 0;

		// average frame intervals are taken from the first clip with tags
		for (VideoClip clip : this) {
			// Clips with fewer than two tags give no interval, so measuring starts with the first
			// clip having two or more; the break at the end stops after that one clip.
			if (clip.length() < 2) {
				continue;
			}
			for (VideoTag tag : clip) {
				if (tag.type == 9) {
					int codec = tag.codec >>> 4;
					if (codec >= 1 && codec <= 4) {
						countVideo++;
						if (firstVideo) {
							firstVideo = false;
							videoStart = tag.dTime;
						}
						if (videoEnd < tag.dTime) {
							videoEnd = tag.dTime;
						}
					}
				} else if (tag.type == 8) {
					countAudio++;
					if (firstAudio) {
						firstAudio = false;
						audioStart = tag.dTime;
					}
					if (audioEnd < tag.dTime) {
						audioEnd = tag.dTime;
					}
				}
			}
			// Only one clip is measured.
			break;
		}

		// Average spacing = span / (count - 1); e.g. 25 video frames from 0 to 960 ms give 960 /
		// 24 = 40 ms. With fewer than two tags the span itself is used, and the result is clamped
		// to at least 1 below.
		int videoInterval = (int) ((videoEnd - videoStart) / (countVideo < 2 ? 1 : countVideo - 1));
		int audioInterval = (int) ((audioEnd - audioStart) / (countAudio < 2 ? 1 : countAudio - 1));

		if (videoInterval < 1) {
			videoInterval = 1;
		}
		if (audioInterval < 1) {
			audioInterval = 1;
		}

		// timeOut is the offset added to every following tag; curVideoTime and curAudioTime are
		// the last adjusted time of each track.
		int timeOut = 0;
		int curVideoTime = 0;
		int curAudioTime = 0;

		for (VideoClip clip : this) {
			for (VideoTag dat : clip) {
				// Example: clip 1's last video tag is at 4960 with a 40 ms interval and clip 2
				// starts at 0. That tag falls below 4960, so the offset becomes 5000 and the tag
				// is set to 5000; the next video tag at 40 then becomes 5040.
				dat.dTime += timeOut;
				if (dat.type == 9) {
					if (dat.dTime < curVideoTime) {
						timeOut = curVideoTime + videoInterval;
						dat.dTime = timeOut;
					}
					curVideoTime = dat.dTime;
				} else {
					// Every tag that is not video, including script tags, is checked against the
					// audio track.
					if (dat.dTime < curAudioTime) {
						timeOut = curAudioTime + audioInterval;
						dat.dTime = timeOut;
					}
					curAudioTime = dat.dTime;
				}
			}
		}
	}

	/**
	 * Reads only the decoder configuration (configOnly = 1) from the first clip's file and fills
	 * whichever of the two blobs is still missing.
	 */
	private void readVideoConfig() {
		if (arrayList != null && arrayList.length > 0 && arrayList[0] != null) {
			VideoClip files = videoStream.read(arrayList[0].getFileName(), 1);
			if (files != null) {
				if (avcConfig == null) {
					avcConfig = files.getAvcConfig();
				}
				if (aacConfig == null) {
					aacConfig = files.getAacConfig();
				}
			}
		}
	}

	/**
	 * Summarises all tags: counts, payload bytes, first codec bytes and time stamps, largest time
	 * stamps and the number of key frames; width, height, sample rate and channels come from
	 * parsing the decoder configurations in the VideoConfig constructor.
	 */
	public VideoConfig getVideoConfig() {
		// A Video whose clips have not been parsed yet gets its configuration straight from the
		// first file here.
		if (avcConfig == null || aacConfig == null) {
			readVideoConfig();
		}
		VideoConfig config = new VideoConfig(avcConfig, aacConfig);
		boolean firstVideo = true;
		boolean firstAudio = true;
		int countVideo = 0;
		int countAudio = 0;
		int countKeyFrame = 0;
		long sizeVideo = 0;
		long sizeAudio = 0;
		int videoEnd = 0;
		int audioEnd = 0;

		for (VideoClip files : this) {
			for (VideoTag tag : files) {
				if (tag.type == 9) {
					int codec = tag.codec >>> 4;
					// Key frames are counted by frame type 1 or 4, while every video tag counts
					// towards videoCount and videoSize.
					if (codec == 1 || codec == 4) {
						countKeyFrame++;
					}
					// The first video and audio tags supply the codec byte and start time; end
					// times are the largest time seen, not the last tag's.
					if (firstVideo) {
						firstVideo = false;
						config.videoCodecKey = tag.codec;
						config.videoTimeBegin = tag.dTime;
					}
					countVideo++;
					sizeVideo += tag.size;
					if (videoEnd < tag.dTime) {
						videoEnd = tag.dTime;
					}
				} else if (tag.type == 8) {
					if (firstAudio) {
						firstAudio = false;
						config.audioCodecKey = tag.codec;
						config.audioTimeBegin = tag.dTime;
					}
					countAudio++;
					sizeAudio += tag.size;
					if (audioEnd < tag.dTime) {
						audioEnd = tag.dTime;
					}
				}
			}
		}
		config.videoCount = countVideo;
		config.keyFrameCount = countKeyFrame;
		config.audioCount = countAudio;
		config.videoSize = sizeVideo;
		config.audioSize = sizeAudio;
		config.videoTimeEnd = videoEnd;
		config.audioTimeEnd = audioEnd;
		return config;
	}

	/**
	 * Sorts a[fromIndex..toIndex] with toIndex inclusive, one block at a time: each block is
	 * sorted into dest, by insertion or by a nested call that uses dest past the block as its
	 * scratch, and then merged backwards into the already sorted prefix of a.
	 */
	private static <T> void mergeSort(T[] a, int fromIndex, int toIndex, T[] dest, int dstIndex, Comparator<? super T> c) {
		final int blockSize = 1 + (toIndex - fromIndex >>> 3);// >= 1
		for (int block = fromIndex; block < toIndex;) {
			int p = block;
			// Blocks larger than 20 elements are sorted recursively; the nested call needs scratch
			// space after its own block in dest.
			if (blockSize > 20) {
				System.arraycopy(a, block, dest, dstIndex, blockSize);
				mergeSort(dest, dstIndex, dstIndex + blockSize - 1, dest, dstIndex + blockSize, c);
			} else { // Insertion sort
				for (int i = 0; i < blockSize; i++) {
					T t = a[block + i];
					int q;
					for (q = dstIndex + i; q > dstIndex && c.compare(t, dest[q - 1]) < 0; q--) {
						dest[q] = dest[q - 1];
					}
					dest[q] = t;
				}
			}

			// Backward merge: from the block's largest element down, prefix elements greater than
			// it move right by i+1 slots, then the element drops into the gap.
			for (int i = blockSize - 1; i >= 0; i--) {
				while (p > fromIndex && c.compare(dest[dstIndex + i], a[p - 1]) < 0) {
					a[p + i] = a[p - 1];
					p--;
				}
				a[p + i] = dest[dstIndex + i];
			}

			// The first step covers the remainder so that later blocks tile the rest exactly.
			// Example with 38 elements: blockSize is 5 and the first step is 38 % 5 = 3, so blocks
			// start at 3, 8, …, 33 and the last ends at index 37; the two elements merged twice
			// are already in order.
			int step;
			if (block == fromIndex) {
				step = (1 + toIndex - fromIndex) % blockSize;
				if (step == 0) {
					step = blockSize;
				}
			} else {
				step = blockSize;
			}
			block += step;
		}
	}

	/**
	 * Ranges of more than 35 elements use the block merge with a scratch array of 1 + n/8 + n/32
	 * slots; shorter ranges use plain insertion sort in place. Example: 40 elements give blockSize
	 * 5, so eight blocks at 0, 5, …, 35 are each sorted and merged into the prefix.
	 */
	@SuppressWarnings("unchecked")
	public static <T> void sort(T[] a, int fromIndex, int toIndex, Comparator<? super T> c) {
		if ((a != null && fromIndex >= 0) || ((toIndex - fromIndex) > 1 && toIndex <= a.length)) {
			if ((toIndex - fromIndex) > 35) {
				int size = (1 + (toIndex - fromIndex >> 3)) + (toIndex - fromIndex >> 5);
				T[] destination = (T[]) (new Object[size]);
				mergeSort(a, fromIndex, toIndex - 1, destination, 0, c);
			} else {
				int p;
				for (int i = fromIndex + 1; i < toIndex; i++) {
					T t = a[i];
					for (p = i; p > fromIndex && c.compare(t, a[p - 1]) < 0; p--) {
						a[p] = a[p - 1];
					}
					a[p] = t;
				}
			}
		}
	}

	public static <T> void sort(T[] a, Comparator<? super T> c) {
		if (a != null) {
			sort(a, 0, a.length, c);
		}
	}

	/**
	 * Iterators read limit live; next() must follow a true hasNext(), because only hasNext() skips
	 * null slots, and remove() does nothing.
	 */
	@Override
	public Iterator<VideoClip> iterator() {
		return new Iterator<VideoClip>() {
			private int i = 0;

			@Override
			public boolean hasNext() {
				while (i < limit) {
					if (arrayList[i] != null) {
						return true;
					}
					i++;
				}
				return false;
			}

			@Override
			public VideoClip next() {
				return arrayList[i++];
			}

			@Override
			public void remove() {
			}
		};
	}

	/**
	 * The clip array is copied shallowly, so both Videos share the same VideoClip objects, while
	 * the configuration arrays are copied; writing is not carried over.
	 */
	@Override
	public Video clone() {
		Video video = new Video();
		if (arrayList != null) {
			video.arrayList = arrayList.clone();
		}
		if (avcConfig != null) {
			video.avcConfig = avcConfig.clone();
		}
		if (aacConfig != null) {
			video.aacConfig = aacConfig.clone();
		}
		video.fileName = fileName;
		video.filePath = filePath;
		video.limit = limit;
		return video;
	}

	@Override
	public String toString() {
		return fileName == null ? "" : fileName;
	}

	/**
	 * Reads a list of files as one continuous input through a window buffer and writes output
	 * through a 64 KiB buffer; it parses FLV tags and MP4 boxes and writes FLV tags and MP4
	 * headers. Every position and handle is an instance field, so one instance can serve only one
	 * operation at a time.
	 */
	public static class VideoStream {
		public VideoStream() {
		}

		/**
		 * Handle of the group file that currently holds fileOffset.
		 */
		private RandomAccessFile rand;
		/**
		 * Bytes of the previous block kept in front of the current one so that short backward
		 * seeks stay in memory.
		 */
		private int bufferLeft = 2048;
		/**
		 * Size of each block read from the files into buffer[bufferLeft..].
		 */
		private int bufferRight = 65536;
		private byte[] buffer;
		/**
		 * Index in buffer of the byte at logical position bufferPosition; bufferLimit is one past
		 * the last valid byte, so bufferPosition - bufferIndex is the logical position of
		 * buffer[0].
		 */
		private int bufferIndex;
		private int bufferLimit;
		private long bufferPosition;
		/**
		 * Total length of all files in the group, that is the logical end of the input.
		 */
		private long bufferFileSize;
		private RandomAccessFile writeFileStream;
		private byte[] outputBuffer;
		private int outputBufferIndex;
		private int outputBufferSize = 65536;
		private long writeCount;
		/**
		 * Logical position of the underlying file pointer, ahead of bufferPosition by the bytes
		 * still unread in the buffer.
		 */
		private long fileOffset;
		private String[] fileNames;
		/**
		 * Logical start of each group file; e.g. files of 100 and 50 bytes give {0, 100} and a
		 * total of 150.
		 */
		private long[] chunkPosition;
		private int chunkIndex;
		/**
		 * FLV file header with a 4-byte zero PreviousTagSize after it, 13 bytes in all, which is
		 * why parsers skip 13 bytes and buildMetadata adds 13.
		 */
		private final byte[] HEAD = { 'F', 'L', 'V', 0x01, // version
				0x05, // audio and video
				0, 0, 0, 0x09, // offset
				0, 0, 0, 0x00
		};
		/**
		 * Scratch for tag headers and small reads; 16 bytes fit an 11-byte tag header plus codec,
		 * packet type and 3 composition bytes.
		 */
		private byte[] tagHeaderBuffer = new byte[16];
		/**
		 * Box header: 32-bit size and 4-character type, plus 8 more bytes for a 64-bit size.
		 */
		private final byte[] BOX_HEAD = new byte[16];

		protected String[] getFileNameGroup() {
			return fileNames;
		}

		/**
		 * Any already open group is closed first; null names and empty or missing files are
		 * dropped, and an IOException is thrown when no file remains.
		 */
		private void groupOpenInput(String[] fileNames) throws IOException {
			if (rand != null) {
				groupCloseInput();
			}

			if (fileNames != null) {
				// skip missing and empty files
				ArrayList<String> name = new ArrayList<String>();
				ArrayList<Long> length = new ArrayList<Long>();
				for (int i = 0; i < fileNames.length; i++) {
					String file = fileNames[i];
					if (file != null) {
						long len = new File(file).length();
						if (len >= 1) {
							name.add(file);
							length.add(new Long(len));
						}
					}
				}
				if (name.size() >= 1) {
					this.fileNames = name.toArray(new String[name.size()]);
					chunkPosition = new long[length.size()];
					chunkPosition[0] = 0;
					for (int i = 1; i < length.size(); i++) {
						// Each file starts where the previous one ended.
						chunkPosition[i] = chunkPosition[i - 1]
								+ length.get(i - 1).longValue();
					}
					chunkIndex = 0;
					fileOffset = 0;
					rand = new RandomAccessFile(this.fileNames[0], "r");
					// The group length is the start of the last file plus its length.
					bufferFileSize = chunkPosition[length.size() - 1]
							+ length.get(length.size() - 1).longValue();
				} else {
					throw new IOException("fileNames isn't available!");
				}
			} else {
				throw new IOException("fileNames is null!");
			}
		}

		/**
		 * Clears the group so a later findGroupIndex or groupRead needs a new groupOpenInput.
		 */
		private void groupCloseInput() throws IOException {
			if (rand != null) {
				rand.close();
				rand = null;
			}
			fileNames = null;
			chunkPosition = null;
		}

		/**
		 * Returns the index of the file holding the logical offset, searching backward or forward
		 * from the current file, or -1 when the offset is outside [0, bufferFileSize).
		 */
		private int findGroupIndex(long offset) {
			if (offset >= 0  && offset < bufferFileSize) {
				if (offset < chunkPosition[chunkIndex]) {
					for (int i = chunkIndex - 1; i > 0; i--) {
						if (offset >= chunkPosition[i]) {
							return i;
						}
					}
					return 0;
				} else {
					for (int i = chunkIndex + 1; i < chunkPosition.length; i++) {
						if (offset < chunkPosition[i]) {
							return i - 1;
						}
					}
					return chunkPosition.length - 1;
				}
			}
			return -1;
		}

		/**
		 * Opens a different file only when the index changes; returning false past the last file
		 * is what ends groupRead's loop.
		 */
		private boolean turnInputFile(int chunkIndex) throws IOException {
			if (chunkIndex >= 0 && chunkIndex < fileNames.length) {
				if (chunkIndex != this.chunkIndex) {
					this.chunkIndex = chunkIndex;
					if (rand != null) {
						rand.close();
						rand = null;
					}
					rand = new RandomAccessFile(fileNames[this.chunkIndex], "r");
				}
				return true;
			}
			return false;
		}

		/**
		 * Moves to the file that holds offset and seeks inside it; an offset outside the group
		 * leaves everything unchanged.
		 */
		public void groupSeek(long offset) throws IOException {
			int index = findGroupIndex(offset);
			if (index >= 0 && turnInputFile(index)) {
				long pos = offset - chunkPosition[chunkIndex];
				if (pos >= 0) {
					rand.seek(pos < rand.length() ? pos : rand.length());
					fileOffset = offset;
				}
			}
		}

		/**
		 * Fills buffer[offset..] with up to count bytes, clamped to what is left in the group,
		 * reading on through following files. Example: with 30 bytes left in file 0 and a request
		 * for 100, 30 come from file 0, file 1 opens at its start and supplies 70.
		 */
		public void groupRead(byte[] buffer, int offset, int count)
				throws IOException {
			long fileLen = 0;
			int remain = (int) ((count < (fileLen = (bufferFileSize - fileOffset)) ? count
					: fileLen));
			if (remain < 1) {
				return;
			}
			do {
				if (remain <= 0) {
					return;
				}
				fileLen = rand.length() - rand.getFilePointer();
				if (fileLen >= remain) {
					rand.read(buffer, offset, remain);
					fileOffset += remain;
					return;
				} else {
					if (fileLen > 0) {
						rand.read(buffer, offset, (int) fileLen);
						remain -= fileLen;
						offset += fileLen;
						fileOffset += fileLen;
					}
				}
			} while (turnInputFile(chunkIndex + 1));
		}

		/**
		 * Resets the logical position to 0 and marks the window empty (index == limit), so the
		 * first read or skip loads the first block; the buffer is allocated once and reused.
		 */
		public void openInput(String[] fileNames) throws IOException {
			groupOpenInput(fileNames);
			bufferPosition = 0;
			bufferLimit = bufferLeft;
			bufferIndex = bufferLeft;
			if (buffer == null) {
				buffer = new byte[bufferLeft + bufferRight];
			}
		}

		public void openInput(String fileName) throws IOException {
			openInput(new String[] { fileName });
		}

		public void closeInput() throws IOException {
			groupCloseInput();
		}

		public long getInputPosition() {
			return bufferPosition;
		}

		public long getInputLength() {
			return bufferFileSize;
		}

		// keeps the last bufferLeft bytes in front of the newly read block
		private void read() throws IOException {
			// Runs only when input remains; at the end of the group it leaves index == limit so
			// callers stop.
			long newLen;
			if ((newLen = (bufferFileSize - fileOffset)) >= 1) {
				int c = newLen > bufferRight ? bufferRight : (int) newLen;
				// After a full block the bytes at [bufferRight, bufferRight + bufferLeft) are its
				// last bufferLeft bytes, moved to the front as history.
				System.arraycopy(buffer, bufferRight, buffer, 0, bufferLeft);
				groupRead(buffer, bufferLeft, c);
				bufferLimit = bufferLeft + c;
				bufferIndex = bufferLeft;
			}
		}

		/**
		 * Advances the logical position, refilling the window as needed; stops early at the end of
		 * input.
		 */
		public void skip(int count) throws IOException {
			int c;
			while (count > 0) {
				if ((c = bufferLimit - bufferIndex) < 1) {
					read();
					if ((c = bufferLimit - bufferIndex) < 1) {
						return;
					}
				}
				count -= (c = count > c ? c : count);
				bufferIndex += c;
				bufferPosition += c;
			}
		}

		/**
		 * Three cases: a target inside the window only moves the index; a target less than one
		 * block past the window is reached by skip(); anything else, including backward seeks past
		 * the history, reloads the window from the files.
		 */
		public void seek(long position) throws IOException {
			if ((bufferPosition - bufferIndex) <= position) {
				if (position < (bufferPosition - bufferIndex + bufferLimit)) {
					bufferIndex += (int) (position - bufferPosition);
					bufferPosition = position;
					return;
				} else {
					// Forward targets this close are cheaper to read through than to reposition.
					if (position < (bufferPosition - bufferIndex + bufferLimit + bufferRight)) {
						skip((int) (position - bufferPosition));
						return;
					}
				}
			}

			if (position < 0) {
				throw new IOException("Can't seek negtive file position"
						+ position);
			} else {
				// The reload starts at a block boundary minus bufferLeft so history is refilled.
				// Example: position 70000 gives seekPos 65536, the read starts at 63488 into
				// buffer[0], and bufferIndex becomes 70000 - 63488 = 6512.
				long seekPos = position - position % bufferRight;
				long newLen;
				if ((newLen = bufferFileSize - seekPos) >= 1) {
					long part1Pos = seekPos - bufferLeft;
					int part1Len = bufferLeft;
					// At the very start there is no history, so data goes to buffer[bufferLeft] as
					// after openInput.
					if (part1Pos < 0) {
						part1Len = bufferLeft;
						part1Pos = 0;
					} else {
						part1Len = 0;
					}
					int part2Len = bufferLeft - part1Len;
					part2Len += (newLen > bufferRight ? bufferRight
							: (int) newLen);
					groupSeek(part1Pos);
					groupRead(buffer, part1Len, part2Len);
					bufferIndex = part1Len + (int) (position - part1Pos);
					bufferLimit = part1Len + part2Len;
					bufferPosition = position;
				}
			}
		}

		/**
		 * Copies up to count bytes, refilling the window as needed; at the end of input it stops
		 * and leaves the rest of the destination untouched.
		 */
		public void read(byte[] buffer, int offset, int count)
				throws IOException {
			int c;
			while (count > 0) {
				if ((c = bufferLimit - bufferIndex) < 1) {
					read();
					if ((c = bufferLimit - bufferIndex) < 1) {
						return;
					}
				}
				count -= (c = count > c ? c : count);
				System.arraycopy(this.buffer, bufferIndex, buffer, offset, c);
				bufferIndex += c;
				offset += c;
				bufferPosition += c;
			}
		}

		public void read(byte[] buffer) throws IOException {
			read(buffer, 0, buffer.length);
		}

		/**
		 * Scan window reused by findBytes.
		 */
		private byte[] findBuffer;
		private int findBufferSize = 2048;

		/**
		 * Scans forward at most limit bytes (capped at the end of input) for the first offset the
		 * checker accepts, and on success seeks to it. The last test.length() bytes of each window
		 * are carried to the front of the next so a match spanning two reads is still seen; on
		 * failure the position is left at the end of the scanned range.
		 */
		public boolean findBytes(ByteChecker test, long limit)
				throws IOException {
			if (findBuffer == null) {
				findBuffer = new byte[findBufferSize];
			}
			int overlap = test.length();
			long maxLen = getInputPosition() + limit;
			if (maxLen > getInputLength()) {
				maxLen = getInputLength();
			}
			// The first overlap bytes are read up front so that every offset tested below has
			// test.length() bytes after it.
			read(findBuffer, 0, overlap);
			long len;
			int count;
			while ((len = (maxLen - getInputPosition())) > 0) {
				count = findBuffer.length - overlap;
				count = count > len ? (int) len : count;
				read(findBuffer, overlap, count);
				for (int i = 0; i < count; i++) {
					if (test.accept(findBuffer, i)) {
						// findBuffer[0] sits overlap + count bytes behind the current position, so
						// this lands on findBuffer[i].
						seek(getInputPosition() - (overlap + count) + i);
						return true;
					}
				}
				System.arraycopy(findBuffer, findBuffer.length - overlap,
						findBuffer, 0, overlap);
			}
			return false;
		}

		/**
		 * Default limit 1024 << 14, i.e. 16 MiB.
		 */
		public boolean findBytes(ByteChecker test) throws IOException {
			return findBytes(test, 1024 << 14);
		}

		/**
		 * Any open output is flushed and closed first; append positions at the end of the file,
		 * otherwise the file is truncated to 0.
		 */
		public void openOutput(String fileName, boolean append)
				throws IOException {
			if (writeFileStream != null) {
				closeOutput();
			}
			writeFileStream = new RandomAccessFile(fileName, "rw");
			outputBufferIndex = 0;

			if (outputBuffer == null) {
				outputBuffer = new byte[outputBufferSize];
			}

			if (append) {
				writeFileStream.seek(writeFileStream.length());
			} else {
				writeFileStream.setLength(0);
			}
		}

		public void openOutput(String fileName) throws IOException {
			openOutput(fileName, false);
		}

		public void closeOutput() throws IOException {
			if (outputBufferIndex > 0) {
				write();
			}
			writeFileStream.close();
			writeFileStream = null;
		}

		/**
		 * Flushes the buffer and adds the flushed bytes to writeCount.
		 */
		private void write() throws IOException {
			writeFileStream.write(outputBuffer, 0, outputBufferIndex);
			writeCount += outputBufferIndex;
			outputBufferIndex = 0;
		}

		/**
		 * Buffers data, flushing only when the buffer is full and more remains.
		 */
		public void write(byte[] buffer, int offset, int count)
				throws IOException {
			int c;

			while (count > 0) {
				if ((c = (outputBuffer.length - outputBufferIndex)) < 1) {
					write();
					c = outputBuffer.length;
				}
				count -= (c = count > c ? c : count);
				System.arraycopy(buffer, offset, this.outputBuffer,
						outputBufferIndex, c);
				outputBufferIndex += c;
				offset += c;
			}
		}

		public void write(byte[] buffer) throws IOException {
			write(buffer, 0, buffer.length);
		}

		/**
		 * Copies count input bytes from position to the output by reading straight into the output
		 * buffer, with no intermediate array; a negative position or non-positive count does
		 * nothing.
		 */
		public void copy(long position, int count) throws IOException {
			if (position < 0 || count < 1) {
				return;
			}
			int c;

			seek(position);

			while (count > 0) {
				if ((c = (outputBuffer.length - outputBufferIndex)) < 1) {
					write();
					c = outputBuffer.length;
				}
				count -= (c = count > c ? c : count);
				read(outputBuffer, outputBufferIndex, c);
				outputBufferIndex += c;
			}
		}

		public long writeCount() {
			return writeCount;
		}

		public void writeCount(long count) {
			writeCount = count;
		}

		/**
		 * Returns the next valid FLV tag at or after the current position, or null at the end. A
		 * tag counts as valid when its trailing PreviousTagSize equals data size + 11; otherwise
		 * the scan steps one byte and resynchronises. The recorded position and size exclude the
		 * codec byte and, for video, the packet type and composition bytes, and on return the
		 * stream is past the trailer.
		 */
		private VideoTag nextFlvTag() throws IOException {
			long position;
			VideoTag curTag;
			int previousTagSize;
			int dataSize;

			while (true) {
				position = getInputPosition();
				// A tag needs at least its 11-byte header and 4-byte trailer.
				if (position >= getInputLength() - 15) {
					return null;
				}
				// 12 bytes: the 11-byte header plus the first data byte, stored as the codec byte.
				read(tagHeaderBuffer, 0, 12);
				curTag = new VideoTag();
				curTag.type = tagHeaderBuffer[0];
				curTag.codec = tagHeaderBuffer[11];
				// 24-bit big-endian data size from header bytes 1 to 3.
				dataSize = ((tagHeaderBuffer[1] & 0xff) << 16)
						| ((tagHeaderBuffer[2] & 0xff) << 8)
						| (tagHeaderBuffer[3] & 0xff);
				// tag position error
				if (position + dataSize + 4 > getInputLength()
						&& dataSize < 4096) {
					return null;
				}

				// Bytes at the start of the data that are headers rather than payload: video has
				// codec, packet type and 3 composition bytes, audio has codec and packet type, and
				// other tags only the first byte.
				int headerSize = curTag.type == 0x09 ? 5 : curTag.type == 0x08 ? 2 : 1;
				if (dataSize < headerSize || position + dataSize + 15 > getInputLength()) {
					seek(position + 1);
				} else {
					// Bytes 4 to 6 hold the low 24 bits of the time and byte 7 the high 8 bits.
					curTag.dTime = (int) ((((tagHeaderBuffer[4] & 0xff) << 16)
							| ((tagHeaderBuffer[5] & 0xff) << 8)
							| ((tagHeaderBuffer[6] & 0xff)) | ((tagHeaderBuffer[7] & 0xff) << 24))
							* TIME_SCALE / TIME_SCALE + 0.5f);

					// video tag
					if (curTag.type == 0x09) {
						read(tagHeaderBuffer, 12, 4);
						curTag.size = dataSize - 5;
						// cTime is built from the last two of the three composition-time bytes.
						curTag.cTime = ((((tagHeaderBuffer[14] & 0xff) << 8) | (tagHeaderBuffer[15] & 0xff)) * TIME_SCALE / TIME_SCALE);
						// 16 = 11 header bytes + codec + packet type + 3 composition bytes, so
						// position is the first payload byte.
						curTag.position = position + 16;
						skip(curTag.size);
					} else if (curTag.type == 0x08) {
						// audio tag
						curTag.size = dataSize - 2;
						curTag.position = position + 13;// audio data position
						skip(curTag.size + 1);// one byte: audio data header
					} else {
						// script tag
						curTag.size = dataSize - 1;
						curTag.position = position + 12;
						skip(curTag.size);
					}

					// The trailer repeats the whole tag length, i.e. dataSize + 11; e.g. a
					// 1005-byte video data part gives 1016.
					read(tagHeaderBuffer, 0, 4);
					previousTagSize = ((tagHeaderBuffer[0] & 0xff) << 24)
							| ((tagHeaderBuffer[1] & 0xff) << 16)
							| ((tagHeaderBuffer[2] & 0xff) << 8)
							| (tagHeaderBuffer[3] & 0xff);
					if (previousTagSize == dataSize + 11) {
						return curTag;
					} else {
						seek(position + 1);
					}
				}
				// resynchronize on the next plausible tag header
				boolean b = findBytes(new ByteChecker() {
					@Override
					public int length() {
						return 12;
					}

					@Override
					public boolean accept(byte[] data, int position) {
						// Accepts a tag type byte of 8, 9 or 0x12 whose header bytes 8 to 10
						// (stream id) are all zero.
						return ((data[position] == 0x08 | data[position] == 0x09)
								|| data[position] == 0x12)
								&& (data[position + 8] | data[position + 9] | data[position + 10]) == 0;
					}
				});
				// No candidate within the default 16 MiB scan ends parsing.
				if (!b) {
					return null;
				}
			}
		}

		/**
		 * Expects the stream at the start of an FLV header. The first key-frame video tag with
		 * packet type 0 becomes the AVC configuration and the first audio tag with packet type 0
		 * the AAC configuration; other tags are collected, and once both configurations are known
		 * the remaining tags are appended without further reads.
		 */
		private VideoClip readFlvToVideoClip(String file) throws IOException {
			skip(13);// crop head
			byte[] getBytes;
			VideoClip tags = new VideoClip(file);
			VideoTag curTag;
			// Script tags are read but their content is not kept.
			while (tags.getAvcConfig() == null || tags.getAacConfig() == null) {
				curTag = nextFlvTag();
				if (curTag == null) {
					break;
				}
				if (curTag.type == 0x12) {// meta data tag
					getBytes = new byte[curTag.size];
					seek(curTag.position);
					read(getBytes, 0, getBytes.length);
				} else if (curTag.type == 0x09) {
					getBytes = new byte[curTag.size];
					// position - 4 is the packet type byte, followed by the 3 composition bytes
					// and then the payload.
					seek(curTag.position - 4);
					read(tagHeaderBuffer, 12, 4);
					byte mode = tagHeaderBuffer[12];
					read(getBytes);
					// Only a key-frame tag is taken as the AVC sequence header; a packet type 0
					// tag that arrives after one is stored as an ordinary tag.
					if (tags.getAvcConfig() == null && mode == 0 && (curTag.codec & 0xf0) == 0x10) {
						tags.setAvcConfig(getBytes);
					} else {
						tags.add(curTag);
					}
				} else if (curTag.type == 0x08) {
					getBytes = new byte[curTag.size];
					// position - 1 is the audio packet type byte.
					seek(curTag.position - 1);
					read(tagHeaderBuffer, 12, 1);
					byte mode = tagHeaderBuffer[12];
					read(getBytes);
					if (tags.getAacConfig() == null && mode == 0) {
						tags.setAacConfig(getBytes);
					} else {
						tags.add(curTag);
					}
				}
				// The payload reads above moved the position back to the tag's data, so skipping
				// the 4-byte trailer returns it to the next tag.
				skip(4);
			}
			// A built-in AVC configuration is used when the file has none, so the output header
			// always carries one.
			if (tags.getAvcConfig() == null) {
				byte[] avcConfig = { 0x01, 0x64, 0x00, 0x33, (byte) 0xff, (byte) 0xe1, 0x00, 0x1b, 0x67, 0x64, 0x00,
						0x33, (byte) 0xac, 0x56, 0x24, 0x05, 0x00, 0x5b, (byte) 0xb0, 0x11, 0x00, 0x00, 0x03, 0x00, 0x01, 0x00, 0x00, 0x03, 0x00,
						0x3c, 0x0f, 0x18, 0x31, (byte) 0x89, (byte) 0x80, 0x01, 0x00, 0x06, 0x68, (byte) 0xe8, (byte) 0x8e, (byte) 0xcf, 0x23, (byte) 0xc0, // sps, pps
						0x00, 0x00, 0x00, 0x10
				};
				tags.setAvcConfig(avcConfig);
			}
			if (tags.getAacConfig() == null) {
				// Likewise a fixed two-byte AAC configuration when none was found.
				byte[] aacConfig = { 0x0c, 0x0a };
				tags.setAacConfig(aacConfig);
			}
			while ((curTag = nextFlvTag()) != null) {
				tags.add(curTag);
			}
			return tags;
		}

		/**
		 * Looser than readFlvToVideoClip: the first video payload and the first audio payload are
		 * taken as configurations regardless of frame or packet type, the loop stops once both are
		 * found, and the clip has an empty name.
		 */
		public VideoClip readFlvConfigs() throws IOException {
			skip(13);// crop head
			byte[] getBytes;
			VideoClip tags = new VideoClip("");
			VideoTag curTag;
			while (tags.getAvcConfig() == null || tags.getAacConfig() == null) {
				curTag = nextFlvTag();
				if (curTag == null) {
					break;
				}
				if (curTag.type == 0x12) {// meta data tag
					getBytes = new byte[curTag.size];
					seek(curTag.position);
					read(getBytes, 0, getBytes.length);
				} else if (curTag.type == 0x09) {
					getBytes = new byte[curTag.size];
					seek(curTag.position);
					read(getBytes);
					if (tags.getAvcConfig() == null) {
						tags.setAvcConfig(getBytes);
					} else {
						tags.add(curTag);
					}
				} else if (curTag.type == 0x08) {
					getBytes = new byte[curTag.size];
					seek(curTag.position);
					read(getBytes);
					if (tags.getAacConfig() == null) {
						tags.setAacConfig(getBytes);
					} else {
						tags.add(curTag);
					}
				}
				skip(4);
			}
			return tags;
		}

		/**
		 * Writes the tag header, the inverse of nextFlvTag: data size = payload + header bytes,
		 * the time split into 24 low bits and one high byte, stream id 0, the codec byte and, for
		 * video and audio, mode as packet type. Example: a 1000-byte video payload gives data size
		 * 1005 and a 16-byte header.
		 */
		private void writeFlvTagHead(VideoTag tag, byte mode)
				throws IOException {
			int dataSize;
			if (tag.type == 0x09) {
				dataSize = tag.size + 5;
			} else if (tag.type == 0x08) {
				dataSize = tag.size + 2;
			} else {
				dataSize = tag.size + 1;
			}
			int timeStamp = (int) (tag.dTime * TIME_SCALE / TIME_SCALE + 0.5f);
			tagHeaderBuffer[0] = tag.type;
			tagHeaderBuffer[1] = (byte) ((dataSize >>> 16) & 0xff);
			tagHeaderBuffer[2] = (byte) ((dataSize >>> 8) & 0xff);
			tagHeaderBuffer[3] = (byte) (dataSize & 0xff);
			tagHeaderBuffer[4] = (byte) ((timeStamp >>> 16) & 0xff);
			tagHeaderBuffer[5] = (byte) ((timeStamp >>> 8) & 0xff);
			tagHeaderBuffer[6] = (byte) (timeStamp & 0xff);
			tagHeaderBuffer[7] = (byte) ((timeStamp >>> 24) & 0xff);
			tagHeaderBuffer[8] = 0x00;// reserved
			tagHeaderBuffer[9] = 0x00;
			tagHeaderBuffer[10] = 0x00;
			tagHeaderBuffer[11] = tag.codec;
			tagHeaderBuffer[12] = mode;// type
			// The composition time is written as 3 bytes with the top byte 0.
			timeStamp = (int) (tag.cTime * TIME_SCALE / TIME_SCALE + 0.5f);
			if (tag.type == 0x09) {
				tagHeaderBuffer[13] = 0x00;
				tagHeaderBuffer[14] = (byte) ((timeStamp >>> 8) & 0xff);
				tagHeaderBuffer[15] = (byte) (timeStamp & 0xff);
				write(tagHeaderBuffer, 0, 16);
			} else if (tag.type == 0x08) {
				// A script tag gets no mode byte; its header ends with the codec byte.
				write(tagHeaderBuffer, 0, 13);
			} else {
				write(tagHeaderBuffer, 0, 12);
			}
		}

		/**
		 * PreviousTagSize is payload plus the header bytes written above, i.e. data size + 11;
		 * 1000 video bytes give 1016.
		 */
		private void writeFlvTagTail(VideoTag tag) throws IOException {
			int dataSize;
			if (tag.type == 0x09) {
				dataSize = tag.size + 16;
			} else if (tag.type == 0x08) {
				dataSize = tag.size + 13;
			} else {
				dataSize = tag.size + 12;
			}
			tagHeaderBuffer[0] = (byte) ((dataSize >>> 24) & 0xff);
			tagHeaderBuffer[1] = (byte) ((dataSize >>> 16) & 0xff);
			tagHeaderBuffer[2] = (byte) ((dataSize >>> 8) & 0xff);
			tagHeaderBuffer[3] = (byte) (dataSize & 0xff);
			write(tagHeaderBuffer, 0, 4);
		}

		/**
		 * Writes one tag whose payload is copied from the open input at tag.position, so the input
		 * must be the tag's source; packet type 1 marks ordinary data.
		 */
		private void writeFlvTag(VideoTag tag) throws IOException {
			writeFlvTagHead(tag, (byte) 0x01);
			copy(tag.position, tag.size);
			writeFlvTagTail(tag);
		}

		/**
		 * Writes a tag whose payload is in memory; tag.size is overwritten with the buffer length,
		 * and a null buffer becomes tag.size zero bytes.
		 */
		private void writeFlvTag(VideoTag tag, byte mode, byte[] buffer)
				throws IOException {
			if (buffer == null) {
				buffer = new byte[tag.size];
			}
			tag.size = buffer.length;
			writeFlvTagHead(tag, mode);
			write(buffer, 0, buffer.length);
			writeFlvTagTail(tag);
		}

		/**
		 * Writes the FLV header, then the metadata tag and the AVC and AAC sequence header tags,
		 * all at time 0 with packet type 0. Null metadata or configurations are written as empty
		 * payloads.
		 */
		private void writeFlvMessage(byte[] head, byte[] metadata,
				byte[] avcConfig, byte[] aacConfig) throws IOException {
			write(head, 0, head.length);
			// The codec byte 0x02 becomes the first data byte, the AMF0 string marker in front of
			// the length and name that buildMetadata writes first.
			VideoTag tag = new VideoTag((byte) 0x12, (byte) 0x02, 0,
					0, 0, 0);
			writeFlvTag(tag, (byte) 0x00, metadata);
			// 0x17: frame type 1 (key frame) and codec id 7 (AVC).
			tag = new VideoTag(
					(byte) 0x09,
					(byte) (1 << 4 | 7),
					0,
					0,
					0,
					0
					);
			writeFlvTag(tag, (byte) 0x00, avcConfig);

			// 0xAF: sound format 10 (AAC), rate index 3, 16-bit samples, stereo.
			tag = new VideoTag(
					(byte) 0x08,
					(byte) (10 << 4 | 3 << 2 | 1 << 1 | 1),
					0,
					0,
					0,
					0
					);
			writeFlvTag(tag, (byte) 0x00, aacConfig);
		}

		/**
		 * Copies all tags of one clip from its source file; returns false for an empty clip, a
		 * missing file or an I/O error.
		 */
		private boolean writeFlv(VideoClip tags) {
			if (tags == null || tags.length() < 1) {
				return false;
			}
			try {
				if (!(new File(tags.getFileName()).exists())) {
					return false;
				}
				openInput(tags.getFileName());
				for (VideoTag i : tags) {
					writeFlvTag(i);
				}
				closeInput();
				return true;
			} catch (IOException ex) {
			}
			return false;
		}

		/**
		 * Writes one AMF0 property: 16-bit key length, key, the type byte chosen by the caller,
		 * then the value encoded by its Java class. It counts the property in count[0] and returns
		 * the value's offset so the caller can patch it later.
		 */
		private int put(Mp4Box metadata, int[] count, String key, int type,
				Object value) {
			metadata.putShort((short) key.length()).putString(key)
					.putByte(type);
			int valueAt = metadata.at();
			if (value instanceof String) {
				String str = (String) value;
				metadata.putShort(str.length()).putString(str);
			} else if (value instanceof Double) {
				metadata.putDouble(((Double) value).doubleValue());
			} else if (value instanceof byte[]) {
				byte[] data = (byte[]) value;
				metadata.putBytes(data);
			} else if (value instanceof Integer) {
				metadata.putInt(((Integer) value).intValue());
			} else if (value instanceof Byte) {
				metadata.putByte(((Byte) value).byteValue());
			} else {
				throw new IllegalArgumentException("unsupported value type:"
						+ value.getClass().getName());
			}
			count[0]++;
			return valueAt;
		}

		/**
		 * Builds the AMF0 onMetaData payload for the FLV output: durations, data rates, sizes,
		 * flags and a keyframes object of output file positions and times. Positions are first
		 * counted from the end of the metadata tag and later shifted by that tag's own size;
		 * buffer writes past capacity are dropped by Mp4Box.
		 */
		public byte[] buildMetadata(Video video) {
			if (video == null) {
				return null;
			}
			VideoConfig config = video.getVideoConfig();
			if (config.videoCount < 1 && config.audioCount < 1) {
				return null;
			}
			// Per-tag output overhead: 16 header bytes + 4 trailer bytes for video, 13 + 4 for
			// audio.
			double videoSize = config.videoSize + config.videoCount * 20;
			double audioSize = config.audioSize + config.audioCount * 17;
			// Duration is the longer of the two track spans, in milliseconds.
			double duration = config.videoTimeEnd - config.videoTimeBegin;
			double audioDuration = config.audioTimeEnd - config.audioTimeBegin;
			duration = duration > audioDuration ? duration : audioDuration;
			int videoHead = 0, audioHead = 0;
			if (video.getAvcConfig() != null) {

				// The sequence header tags written by writeFlvMessage take config length + 20 and
				// + 17 bytes.
				videoHead = video.getAvcConfig().length + 20;
				videoSize += videoHead;
			}
			if (video.getAacConfig() != null) {

				audioHead = video.getAacConfig().length + 17;
				audioSize += audioHead;
			}

			// 2048 bytes plus 18 per key frame, which is two 9-byte AMF numbers per key frame.
			Mp4Box metadata = new Mp4Box(
					new byte[2048 + config.keyFrameCount * 18]);

			// Starts at -1 so the opening onMetaData entry is not counted as a property.
			int[] metaSize = new int[1];
			metaSize[0] = -1;
			// Type 0x08 (ECMA array) followed by a 4-byte count, patched at countAt once all
			// properties are written.
			int countAt = put(metadata, metaSize, "onMetaData", 0x08,
					new Integer(0));
			// Fixed creator strings written as AMF0 string properties.
			byte[] creator = new byte[12];
			creator[0] = '*';
			creator[1] = ' ';
			creator[2] = 's';
			creator[3] = 'a';
			creator[4] = 'm';
			creator[5] = 'p';
			creator[6] = 'l';
			creator[7] = 'e';
			creator[8] = ' ';
			creator[9] = 'a';
			creator[10] = 'p';
			creator[11] = 'p';
			put(metadata, metaSize, "creator", 0x02, new String(creator));
			byte[] metadatacreator = new byte[8];
			metadatacreator[0] = 'm';
			metadatacreator[1] = 'e';
			metadatacreator[2] = 'd';
			metadatacreator[3] = 'i';
			metadatacreator[4] = 'a';
			metadatacreator[5] = 'k';
			metadatacreator[6] = 'i';
			metadatacreator[7] = 't';
			put(metadata, metaSize, "metadatacreator", 0x02, new String(metadatacreator));

			byte[] hasMetadata = new byte[1];
			hasMetadata[0] = 0x01;
			// A byte[] value is written raw, so this single byte is the boolean value.
			put(metadata, metaSize, "hasMetadata", 0x01, hasMetadata);
			
			// videoSize already includes the per-tag overhead and the sequence header, so it is
			// positive whenever there are video tags or an AVC configuration.
			boolean hasVideo = videoSize > 0 ? true : false;
			put(metadata, metaSize, "hasVideo", 0x01, new Byte(
					(byte) (hasVideo ? 1 : 0)));

			boolean hasKeyframes = config.keyFrameCount > 0 ? true : false;
			if (hasKeyframes) {
				put(metadata, metaSize, "hasKeyframes", 0x01, new Byte(
						(byte) (hasKeyframes ? 1 : 0)));
				put(metadata, metaSize, "canSeekToEnd", 0x01, new Byte(
						(byte) (hasKeyframes ? 1 : 0)));
				// Low nibble of the first video codec byte is the FLV codec id, e.g. 7 for AVC.
				put(metadata, metaSize, "videocodecid", 0x00, new Double(
						config.videoCodecKey & 0x0f));
				put(metadata, metaSize, "width", 0x00, new Double(config.width));
				put(metadata, metaSize, "height", 0x00, new Double(
						config.height));
				// Frames per second = frame count * 1000 / span in ms; e.g. 250 frames over 9960
				// ms give about 25.1.
				put(metadata, metaSize, "framerate", 0x00, new Double(
						config.videoCount
								* TIME_SCALE
								/ ((double) config.videoTimeEnd - config.videoTimeBegin)));
				// kbit/s: bytes per ms * 1000 ms * 8 bits / 1024.
				put(metadata, metaSize, "videodatarate", 0x00, new Double(
						videoSize / duration / 1024 * 8 * TIME_SCALE));

				put(metadata, metaSize, "videosize", 0x00,
						new Double(videoSize));
			}
			boolean hasAudio = audioSize > 0 ? true : false;
			put(metadata, metaSize, "hasAudio", 0x01, new Byte(
					(byte) (hasAudio ? 1 : 0)));
			if (hasAudio) {
				put(metadata, metaSize, "stereo", 0x01, new Byte(
						(byte) (config.channels > 1 ? 1 : 0)));
				// The audio codec byte is split into its FLV fields: format in the high nibble,
				// rate index in bits 2–3, sample size in bit 1; the rate and size are written as
				// these indices, not in Hz or bits.
				put(metadata, metaSize, "audiocodecid", 0x00, new Double(
						config.audioCodecKey >>> 4 & 0x0f));
				put(metadata, metaSize, "audiodatarate", 0x00, new Double(
						(audioSize / duration / 1024 * 8 * TIME_SCALE)));

				put(metadata, metaSize, "audiosize", 0x00, new Double(audioSize));
				put(metadata, metaSize, "audiosamplerate", 0x00, new Double(
						config.audioCodecKey >>> 2 & 0x03));
				put(metadata, metaSize, "audiosamplesize", 0x00, new Double(
						config.audioCodecKey >>> 1 & 0x01));
			}
			// Pairs of (position, time); + binds tighter than <<, so the count is (1 + key frames)
			// * 2 when an AVC configuration exists. Slots 0 and 1 stay 0 for the sequence header
			// at position 0, time 0.
			double[] keyframes = new double[(videoHead > 0 ? 1 : 0)
					+ config.keyFrameCount << 1];
			double lastKeyframeLocation = 0, lastKeyframeTimeStamp = 0;

			// i starts after the reserved pair when there is a sequence header.
			int i = videoHead > 0 ? 2 : 0;

			// Running position from the end of the metadata tag: the two sequence header tags come
			// first, then every tag adds its payload plus the same overhead used for the sizes.
			double fileSize = videoHead + audioHead;
			for (VideoClip files : video) {
				for (VideoTag dat : files) {
					if (dat.type == 0x09) {
						// A key frame's position is taken before its own size is added, so it
						// points at the tag's header.
						if (dat.codec >>> 4 == 1 || dat.codec >>> 4 == 4) {
							keyframes[i++] = fileSize;// location
							keyframes[i++] = dat.dTime;
							lastKeyframeLocation = fileSize;
							lastKeyframeTimeStamp = dat.dTime;
						}
						fileSize += 20 + dat.size;
					} else if (dat.type == 0x08) {
						fileSize += 17 + dat.size;
					} else {
						fileSize += 16 + dat.size;
					}
				}
			}
			put(metadata, metaSize, "duration", 0x00, new Double(duration
					/ TIME_SCALE));
			// datasize keeps the unshifted value; only filesize is patched below.
			put(metadata, metaSize, "datasize", 0x00, new Double(fileSize));
			put(metadata, metaSize, "filesize", 0x00, new Double(fileSize));

			// position of the filesize value, patched once the header size is known
			int fileSizeAt = metadata.at() - 8, keyframeLocationAt = -1, keyframesAt = -1;
			if (videoSize > 0) {
				put(metadata, metaSize, "lasttimestamp", 0x00, new Double(
						config.videoTimeEnd / TIME_SCALE));
			}
			if (hasKeyframes) {
				put(metadata, metaSize, "lastkeyframetimestamp", 0x00,
						new Double(lastKeyframeTimeStamp / TIME_SCALE));
				keyframeLocationAt = put(metadata, metaSize,
						"lastkeyframelocation", 0x00, new Double(
								lastKeyframeLocation));
				// Reserves room for the keyframes object: 35 bytes of names, array headers and end
				// marker, plus 9 bytes per number in both arrays; it is filled in below once the
				// final offsets are known.
				keyframesAt = put(
						metadata,
						metaSize,
						"keyframes",
						0x03,
						new byte[(keyframes == null ? 0 : keyframes.length * 9) + 35]);
			}

			// AMF0 object end marker (0x00 0x00 0x09) closing the ECMA array.
			metadata.putByte(0).putShort(9);
			int metaEnd = metadata.at();
			// Shift from metadata-relative to file positions: 13 bytes of FLV header and first
			// PreviousTagSize, 12 bytes of metadata tag header with its codec byte, 4 trailer
			// bytes, plus the payload. Example: a 600-byte payload moves every position by 629.
			int target = metaEnd;
			target += 13;
			target += 16;

			if (hasKeyframes) {
				for (i = 0; i < keyframes.length; i += 2) {
					keyframes[i] += target;
				}
				// A second cursor over the same byte array fills the reserved keyframes area
				// without moving the main cursor.
				Mp4Box keyframePositionData = new Mp4Box(metadata.getData());
				keyframePositionData.at(keyframesAt);
				// filepositions and times are AMF0 strict arrays (0x0a) of numbers.
				keyframePositionData.putShort(13).putString("filepositions");
				keyframePositionData.putByte(0x0a).putInt(keyframes.length / 2);
				for (i = 0; i < keyframes.length; i += 2) {
					keyframePositionData.putByte(0).putDouble(keyframes[i]);
				}
				keyframePositionData.putShort(5).putString("times");
				keyframePositionData.putByte(0x0a).putInt(keyframes.length / 2);
				for (i = 1; i < keyframes.length; i += 2) {
					keyframePositionData.putByte(0).putDouble(
							keyframes[i] / TIME_SCALE);
				}
				// Closes the keyframes object.
				keyframePositionData.putByte(0).putShort(9);

				metadata.at(keyframeLocationAt);
				metadata.putDouble(lastKeyframeLocation + target);
			}
			// Patches the file size value and the property count now that the header size is
			// known.
			metadata.at(fileSizeAt).putDouble(fileSize + target);
			metadata.at(countAt).putInt(metaSize[0]);

			// Only the written part of the buffer is returned.
			return metadata.at(0).getBytes(metaEnd);
		}

		/**
		 * Writes the FLV header and sequence tags, then every clip's tags copied from its file;
		 * the result is true only when each clip was copied or has no tags, and any IOException
		 * returns false.
		 */
		public boolean writeFlv(Video video, String fileName) {
			try {
				if (video.length() < 1) {
					return false;
				}
				File file = new File(fileName);
				if (!file.exists()) {
					file.createNewFile();
				}
				openOutput(fileName);
				writeFlvMessage(HEAD, buildMetadata(video),
						video.getAvcConfig(), video.getAacConfig());
				// a clip with tags that can't be copied leaves the output short, so the write fails
				boolean written = true;
				// Clips are taken by index up to length(), the same clips the iterator would give.
				for (int i = 0; i < video.length(); i++) {
					written &= writeFlv(video.get(i)) || video.get(i).length() < 1;
				}
				closeOutput();
				return written;
			} catch (IOException ex) {
			}
			return false;
		}

		/**
		 * Big-endian 32-bit size and type read from BOX_HEAD.
		 */
		private int getSize() {
			return ((BOX_HEAD[0] & 0xff) << 24) | ((BOX_HEAD[1] & 0xff) << 16)
					| ((BOX_HEAD[2] & 0xff) << 8) | (BOX_HEAD[3] & 0xff);
		}

		private int getType() {
			return ((BOX_HEAD[4] & 0xff) << 24) | ((BOX_HEAD[5] & 0xff) << 16)
					| ((BOX_HEAD[6] & 0xff) << 8) | (BOX_HEAD[7] & 0xff);
		}

		/**
		 * 64-bit size from bytes 8–15, used when the 32-bit size is 1.
		 */
		private long getLargeSize() {
			long a1 = ((BOX_HEAD[8] & 0xff) << 24)
					| ((BOX_HEAD[9] & 0xff) << 16)
					| ((BOX_HEAD[10] & 0xff) << 8) | (BOX_HEAD[11] & 0xff);
			long a2 = ((BOX_HEAD[12] & 0xff) << 24)
					| ((BOX_HEAD[13] & 0xff) << 16)
					| ((BOX_HEAD[14] & 0xff) << 8)
					| (BOX_HEAD[15] & 0xff);
			return (a1 << 32) | (a2 & 0xffffffffL);
		}

		/**
		 * Size 1 means a 64-bit size follows the type; size 0 or a value read as negative returns
		 * null, which ends readBox's loop.
		 */
		private Mp4Box getBox() throws IOException {
			long boxSize = getSize();
			int boxType = getType();
			if (boxSize <= 1) {
				if (boxSize == 1) {
					if (getInputPosition() + 8 > getInputLength()) {
						return null;
					}
					read(BOX_HEAD, 8, 8);
					boxSize = getLargeSize();
				} else {
					return null;
				}
			}
			return new Mp4Box(boxSize, boxType);
		}

		/**
		 * Accepts only 'a'..'z' and space, so a payload whose bytes 4–7 do not look like such a
		 * name is never parsed as child boxes.
		 */
		private boolean isBoxType(int c) {
			return (97 <= c && c <= 122) || c == 0x20;
		}

		private boolean isBoxType() {
			return isBoxType((BOX_HEAD[4] & 0xff))
					&& isBoxType(BOX_HEAD[5] & 0xff)
					&& isBoxType((BOX_HEAD[6] & 0xff))
					&& isBoxType((BOX_HEAD[7] & 0xff));

		}

		/**
		 * Reads consecutive boxes in [startPosition, endPosition) into box, descending into each
		 * payload to find children. A box with no children found keeps its raw payload, so full
		 * boxes such as stsd and stts, whose first payload bytes are version, flags and counts,
		 * stay leaves that later code reads by offset.
		 */
		private void readBox(Mp4Box box, long startPosition, long endPosition)
				throws IOException {
			long curPosition = startPosition;
			Mp4Box curBox;
			// At least a full 8-byte header must fit before the end.
			while (curPosition + 8 < endPosition) {
				seek(curPosition);
				read(BOX_HEAD, 0, 8);
				if (!isBoxType()) {
					break;
				}
				if ((curBox = getBox()) == null) {
					break;
				}
				// The box is attached before the range check, so a truncated last box is still
				// listed.
				box.add(curBox);
				long curBoxDataPosition = getInputPosition();
				// A box reaching past its parent ends the scan at this level.
				if (curPosition + curBox.getSize() > endPosition) {
					break;
				}
				// Children start after the 8- or 16-byte header just read.
				readBox(curBox, getInputPosition(), getInputPosition()
						+ curBox.getSize());
				// leaf boxes keep their payload, except the media data
				if (curBox.length() < 1 && !"mdat".equals(curBox.getName())
						&& curBox.getSize() < 16777216) {
					// Only leaves below 16 MiB are loaded, and mdat never, so sample data is not
					// read into memory.
					seek(curBoxDataPosition);
					// Payload length = box size minus its header length.
					byte[] data = new byte[(int) (curBox.getSize() -
							(curBoxDataPosition - curPosition))];
					read(data);
					curBox.setData(data);
				}
				// The next sibling starts right after this box.
				curPosition += curBox.getSize();
			}
		}

		/**
		 * Parses from the current position to the end of input into a nameless root.
		 */
		private Mp4Box readBox() throws IOException {
			Mp4Box box = new Mp4Box("");
			readBox(box, getInputPosition(), getInputLength());
			return box;
		}

		/**
		 * Reads only the decoder configurations of the video and audio tracks into a clip with an
		 * empty name.
		 */
		private VideoClip readMp4Configs() throws IOException {
			Mp4Box box = new Mp4Box("");
			readBox(box, getInputPosition(), getInputLength());
			VideoClip tags = new VideoClip("");
			// The track holding a vmhd box is the video track and the one holding smhd the audio
			// track.
			getVideoConfig(box.get("moov").get("trak", "vmhd").get("stsd"), tags);
			getAudioConfig(box.get("moov").get("trak", "smhd").get("stsd"), tags);
			return tags;
		}

		/**
		 * Finds the avcC box inside the raw stsd payload, expected with its type at offset 98 (8
		 * bytes of stsd fields, an 8-byte avc1 header and 78 bytes of avc1 fields, then avcC's
		 * size), and otherwise by byte search. Returns the FLV codec id ORed into every video tag:
		 * 7 (AVC) when found, 2 when not.
		 */
		private int getVideoConfig(Mp4Box box, VideoClip tags) {
			int index = box.at(98).getString(4).equals("avcC") ? 98 : box
					.indexOf("avcC");
			// The 4 size bytes must exist before the type.
			if (index < 5) {
				return 2;
			}
			// avcC size minus its 8-byte header is the configuration length.
			int size = box.at(index - 4).getInt() - 8;
			if (size > 0) {
				byte[] avcConfig = box.at(index + 4).getBytes(size);
				if (avcConfig != Mp4Box.EMPTY) {
					tags.setAvcConfig(avcConfig);
				}
			}
			return 7;
		}

		/**
		 * Walks the MPEG-4 descriptors inside esds to find the decoder specific info, stored as
		 * the AAC configuration. Returns the FLV sound format shifted into the high nibble: 160
		 * (10, AAC) by default or 32 (2, MP3) for MPEG-1/2 audio object types.
		 */
		private int getAudioConfig(Mp4Box box, VideoClip tags) {
			int at = box.at(44).getString(4).equals("esds") ? 48 : box.indexOf("esds");
			int soundFormat = 160;
			if (at < 6) {
				return soundFormat;
			}
			// Moves past the esds header and version/flags to the first descriptor.
			box.at(at + 8);

			// Three descriptors are read in order, normally ES (3), decoder config (4) and decoder
			// specific info (5).
			for (int i = 0; i < 3; i++) {
				int tag = box.getByte();
				int tmp = 0;
				int size = 0;
				// Descriptor length: up to 4 bytes of 7 bits each, with the high bit meaning
				// another byte follows; e.g. 80 80 80 22 is 34.
				for (int j = 0; j < 4; j++) {
					size = size << 7 | (tmp = box.getByte()) & 0x7f;
					if ((tmp & 0x80) == 0) {
						break;
					}
				}
				// ES descriptor: skips the ES id, then the optional stream dependence, URL and OCR
				// fields named by the flag bits.
				if (tag == 0x03) {
					box.skip(2);
					tmp = box.getByte();
					if ((tmp & 0x80) != 0) {
						box.skip(2);
					}
					if ((tmp & 0x40) != 0) {
						box.skip(box.getByte() + 1);
					}
					if ((tmp & 0x20) != 0) {
						box.skip(2);
					}
				} else if (tag == 0x04) {
					// Object types 0x69 and 0x6b are MPEG audio carried as MP3 in FLV.
					tmp = box.getByte();
					if (tmp == 0x69 || tmp == 0x6b) {
						soundFormat = 32;
					}
					// Skips stream type, buffer size and both bitrates, the rest of the 13-byte
					// decoder config.
					box.skip(12);
				} else if (tag == 0x05) {
					// Only plausible lengths are copied as configuration.
					if (size > 1 && size < 1024 * 1024) {
						tags.setAacConfig(box.getBytes(size));
					}
				} else {
					box.skip(2);
				}
			}
			return soundFormat;
		}

		/**
		 * Builds one tag per sample by walking four tables in step: stts for durations, stsc for
		 * samples per chunk, stsz for sizes and stco/co64 for chunk offsets. Each box cursor is
		 * first moved past version, flags and entry count (stsz past version and flags, since its
		 * sample size comes first). Times are converted to ms: e.g. at timescale 90000, sample
		 * time 3600 becomes 40.
		 */
		private VideoTag[] parseSampleForStbl(Mp4Box stbl, int trackTimeScale,
				byte tagType, byte mark, short displayStamp) {
			if (trackTimeScale < 1) {
				trackTimeScale = 1000;
			}
			Mp4Box stts = stbl.get("stts").at(8);
			Mp4Box stsc = stbl.get("stsc").at(8);
			Mp4Box stsz = stbl.get("stsz").at(4);
			Mp4Box stco = stbl.get("stco").at(8);

			// The 'none' sentinel means the box is missing; stz2 and co64 are the alternatives.
			if (stsz == Mp4Box.NONE) {
				stsz = stbl.get("stz2");
			}
			boolean co64 = false;
			if (stco == Mp4Box.NONE) {
				co64 = true;
				stco = stbl.get("co64").at(8);
			}

			// A missing table reads -1 here, which yields an empty array.
			int sampleSize = stsz.getInt(), tag_count = stsz.getInt();
			if (tag_count < 0 || tag_count > 16777216) {
				return new VideoTag[0];
			}
			VideoTag[] tags = new VideoTag[tag_count];
			// Starting at 1 makes the first iteration load the first stts entry.
			int sttsRemain = 1, sampleDelta = 0;
			double sampleTimeStamp = 0;
			// The next stsc entry is read ahead: its first chunk number (1-based) and samples per
			// chunk; the description index is skipped.
			int nextFirstChunk = stsc.getInt(), nextSamplesPerChunk = stsc.getInt();
			stsc.getInt();
			// With samplesPerChunk 1 and chunkNumber 0, the first sample opens chunk 1 and loads
			// the first stsc entry. Example: entry (1, 10) keeps samples 0–9 in chunk 1 and sample
			// 10 opens chunk 2.
			int chunkNumber = 0, chunkSampleIndex = 0, samplesPerChunk = 1, tagSize = sampleSize;
			long curFilePosition = 0;
			for (int i = 0; i < tags.length; i++) {
				if (--sttsRemain == 0) {
					sttsRemain = stts.getInt();
					sampleDelta = stts.getInt();
				}
				if (++chunkSampleIndex == samplesPerChunk) {
					chunkSampleIndex = 0;
					if (++chunkNumber == nextFirstChunk) {
						samplesPerChunk = nextSamplesPerChunk;
						nextFirstChunk = stsc.getInt();
						nextSamplesPerChunk = stsc.getInt();
						stsc.getInt();
					}
					// Each new chunk takes its offset from the next stco or co64 entry.
					if (co64) {
						curFilePosition = stco.getLong();
					} else {
						curFilePosition = stco.getInt();
					}
				}
				// Sample size 0 in stsz means each sample has its own size entry.
				if (sampleSize == 0) {
					tagSize = stsz.getInt();
				}

				tags[i] = new VideoTag(tagType, mark, displayStamp,
						tagSize, (int) (sampleTimeStamp * TIME_SCALE / trackTimeScale + 0.5f), curFilePosition);
				sampleTimeStamp += sampleDelta;
				// The next sample in the same chunk follows directly after this one.
				curFilePosition += tagSize;
			}
			return tags;
		}
		
		/**
		 * The media timescale is at offset 12 of a version 0 mdhd; 1000 is used when it is missing
		 * or invalid.
		 */
		private VideoTag[] parseVideoTrak(Mp4Box trak) {
			int trackTimeScale = trak.get("mdhd").at(12).getInt();
			if (trackTimeScale < 1) {
				trackTimeScale = 1000;
			}
			Mp4Box stbl = trak.get("stbl");
			// Every sample starts as 0x20 (frame type 2, not a key frame).
			VideoTag[] tags = parseSampleForStbl(stbl, trackTimeScale, (byte) 0x09, (byte) 0x20, (short) 0);
			Mp4Box stss = stbl.get("stss");
			int stssCount = stss.at(4).getInt();
			for (int i = 0; i < stssCount; i++) {
				// stss lists 1-based sample numbers; those samples become frame type 1.
				int pos = stss.getInt() - 1;
				if (0 <= pos && pos < tags.length) {
					tags[pos].codec = 0x10;
				}
			}
			Mp4Box ctts = stbl.get("ctts");
			int countCTTS = ctts.at(4).getInt(), curTagIndex = 0;
			for (int i = 0; i < countCTTS; i++) {
				int count = ctts.getInt();
				// ctts gives a run count and a composition offset in track ticks, converted to ms.
				float val = ctts.getInt();
				while (count-- > 0 && curTagIndex < tags.length) {
					tags[curTagIndex++].cTime = val
							* TIME_SCALE / trackTimeScale;
				}
			}
			return tags;
		}

		private VideoTag[] parseAudioTrak(Mp4Box trak) {
			int trackTimeScale = trak.get("mdhd").at(12).getInt();
			Mp4Box stbl = trak.get("stbl");
			// Audio samples get 0x0f (rate index 3, 16-bit, stereo), later ORed with the sound
			// format.
			VideoTag[] tags = parseSampleForStbl(stbl, trackTimeScale, (byte) 0x08, (byte) 0x0f, (short) 0);
			return tags;
		}

		/**
		 * Turns a moov box into one clip whose tags hold absolute file positions, with the two
		 * tracks merged by time. A missing track contributes no tags.
		 */
		private VideoClip parseMoovToVideoClip(Mp4Box moov, String file) {
			if (moov == null || moov == Mp4Box.NONE) {
				return null;
			}
			Mp4Box boxVideo = moov.get("trak", "vmhd");
			VideoTag[] videoTags = parseVideoTrak(boxVideo);
			Mp4Box boxAudio = moov.get("trak", "smhd");
			VideoTag[] audioTags = parseAudioTrak(boxAudio);
			// Preallocated to the exact tag count.
			VideoClip tags = new VideoClip(file, videoTags.length
					+ audioTags.length);
			int videoConfig = getVideoConfig(boxVideo.get("stsd"), tags);
			int audioConfig = getAudioConfig(boxAudio.get("stsd"), tags);
			int curVideoIndex = 0, curAudioIndex = 0;

			// merge both tracks ordered by time stamp
			while (true) {
				// Takes the video tag while it is not later than the next audio tag or audio is
				// exhausted, so ties put video first; the loop ends when both lists are used up.
				if (curVideoIndex < videoTags.length
						&& ((curAudioIndex < audioTags.length && videoTags[curVideoIndex].dTime <= audioTags[curAudioIndex].dTime) || curAudioIndex >= audioTags.length)) {
					// ORs the codec id into the frame-type nibble, e.g. 0x10 | 7 = 0x17 for a key
					// frame and 0x27 otherwise.
					videoTags[curVideoIndex].codec |= videoConfig;
					tags.add(videoTags[curVideoIndex++]);
				} else if (curAudioIndex >= audioTags.length) {
					break;
				} else {
					audioTags[curAudioIndex].codec |= audioConfig;
					tags.add(audioTags[curAudioIndex++]);
				}
			}
			return tags;
		}

		/**
		 * Parses the whole input into boxes and converts its moov, which may come after mdat.
		 */
		private VideoClip readMp4ToVideoClip(String file) throws IOException {
			Mp4Box box = readBox();

			return parseMoovToVideoClip(box.get("moov"), file);
		}

		/**
		 * Builds stsd with one avc1 sample entry holding avcC (the AVC configuration) and a pasp
		 * box; the width and height come from VideoConfig.
		 */
		private Mp4Box makeVideoStsdBox(Video video, VideoConfig config) {
			byte[] avcConfig = video.getAvcConfig();
			Mp4Box avcC = new Mp4Box("avcC", avcConfig);
			byte[] pasp_data = new byte[8];
			pasp_data[0] = 0;
			pasp_data[1] = 0;
			pasp_data[2] = 4;
			pasp_data[3] = (byte) 0xc0;
			pasp_data[4] = 0;
			pasp_data[5] = 0;
			pasp_data[6] = 4;
			pasp_data[7] = (byte) 0xbf;
			Mp4Box pasp = new Mp4Box("pasp", pasp_data);
			byte[] avc1 = new byte[78];
			Mp4Box avc1box = new Mp4Box("avc1", avc1).add(avcC).add(pasp);

			// Data reference index 1, then width, height and both resolution fields.
			avc1box.at(7).putByte(1).at(24).putShort(config.width)
					.putShort(config.height).putInt(0x00480000).putInt(0x00480000);
			// Frame count 1, depth 24 and the pre-defined value -1.
			avc1box.at(40).putShort(1).at(74).putShort(24).putShort(0xffff);
			byte[] avc1_data = new byte[8];
			avc1_data[0] = 0;
			avc1_data[1] = 0;
			avc1_data[2] = 0;
			avc1_data[3] = 0;
			avc1_data[4] = 0;
			avc1_data[5] = 0;
			avc1_data[6] = 0;
			avc1_data[7] = 1;
			Mp4Box stsd = new Mp4Box("stsd", avc1_data).add(avc1box);
			return stsd;
		}

		/**
		 * Encodes a descriptor length as 4 bytes of 7 bits, continuation bits set on the first
		 * three; e.g. 34 becomes 0x80808022.
		 */
		private int getEsdsTagSize(int tagSize) {
			return ((tagSize & 0xfe00000) << 3) | ((tagSize & 0x1fc000) << 2)
					| ((tagSize & 0x3f80) << 1) | (tagSize & 0x7f)
					| 0x80808000;
		}

		/**
		 * Builds stsd with one mp4a entry holding an esds box: an ES descriptor containing the
		 * decoder config with its specific info (the AAC configuration) and an SL config
		 * descriptor.
		 */
		private Mp4Box makeAudioStsdBox(Video video, VideoConfig config) {
			// Average bitrate in bits per second = bytes * 1000 / span in ms * 8.
			int avgBitrate = (int) (config.audioSize * TIME_SCALE
					/ (config.audioTimeEnd - config.audioTimeBegin) * 8);
			byte[] mp4a = new byte[13];
			Mp4Box mp4aBox = new Mp4Box(mp4a);
			// Object type 0x69 for FLV sound format 2 (MP3), otherwise 0x40; 0x15 marks an audio
			// stream.
			mp4aBox.putByte(config.audioCodecKey >>> 4 == 2 ? 0x69 : 0x40)
					.putByte(0x15).putShort(0).putInt(avgBitrate)
					.putInt(avgBitrate);

			byte[] decSpecificInfoTag = new byte[1];
			decSpecificInfoTag[0] = 2;
			byte[] aacConfig;
			if (video.getAacConfig() == null) {
				aacConfig = new byte[2];
				aacConfig[0] = 18;// aac lc
				aacConfig[1] = 16;
			} else {
				aacConfig = video.getAacConfig();
			}

			// Decoder config length = its 13 fixed bytes + 5 bytes of specific-info header + the
			// configuration.
			int decoderConfigTagSize = mp4aBox.getData().length + 5 + aacConfig.length;
			// ES length = 3 bytes of id and flags + decoder config header and body + SL header and
			// its 1 byte.
			int esTagSize = 3 + 5 + decoderConfigTagSize + 5 + decSpecificInfoTag.length;
			// 4 bytes of version and flags + 5 bytes of ES header + the ES body, written after the
			// 4-byte offset used below.
			byte[] mp4a_data = new byte[8 + esTagSize + 1];
			Mp4Box mp4aData = new Mp4Box("esds", mp4a_data);
			mp4aData.at(4).putByte(3)
					.putInt(getEsdsTagSize(esTagSize))
					.putBytes(new byte[] { 0, 2, 0 });

			mp4aData.putByte(4)
					.putInt(getEsdsTagSize(decoderConfigTagSize)).putBytes(mp4aBox.getData());

			mp4aData.putByte(5).putInt(getEsdsTagSize(aacConfig.length)).putBytes(aacConfig);
			mp4aData.putByte(6)
					.putInt(getEsdsTagSize(decSpecificInfoTag.length)).putBytes(decSpecificInfoTag);

			// 28-byte audio sample entry: data reference index 1 at 6–7, channel count at 16,
			// sample size at 18 and the sample rate's integer part at 24.
			byte[] mp4a_audio_data = new byte[20 + 8];
			Mp4Box mp4aAudioBox = new Mp4Box("mp4a", mp4a_audio_data).add(mp4aData);
			// Sample size 8 or 16 follows the FLV size bit of the audio codec byte.
			mp4aAudioBox.at(7).putByte(1).at(16).putShort(config.channels)
					.putShort(((config.audioCodecKey & 0x02) == 0) ? 8 : 16);
			mp4aAudioBox.at(24).putShort(config.sampleRate);
			byte[] mp4a_stsd_data = new byte[8];
			mp4a_stsd_data[0] = 0; // version + flags
			mp4a_stsd_data[1] = 0;
			mp4a_stsd_data[2] = 0;
			mp4a_stsd_data[3] = 0;
			mp4a_stsd_data[4] = 0; // entry count
			mp4a_stsd_data[5] = 0;
			mp4a_stsd_data[6] = 0;
			mp4a_stsd_data[7] = 1;
			Mp4Box stsd = new Mp4Box("stsd", mp4a_stsd_data).add(mp4aAudioBox);
			return stsd;
		}

		// trims the box data to the written part and stores the entry count
		private void fixStblBoxEntry(Mp4Box stblBox, int pos, int entrySize) {
			// Truncates the payload at the cursor, then writes (cursor - pos) / entrySize into the
			// count field just before pos. Example: stts written up to 24 with pos 8 and 8-byte
			// entries stores 2.
			stblBox.resizeData(stblBox.at());
			int count = stblBox.at() - pos;
			count = count / entrySize;
			stblBox.at(pos - 4).putInt(count);
		}

		/**
		 * Builds the decode-time table in track ticks: each tag's time is rounded down to a
		 * multiple of the average delta, forced to be later than the previous sample, and equal
		 * deltas are run-length encoded.
		 */
		private Mp4Box makeSttsBox(
			Video video, 
			byte tagType, 
			VideoConfig config, 
			int trackTimeScale) 
		{
			// Room for one 8-byte entry per sample after the 8-byte header.
			int count = tagType == 9 ? config.videoCount : config.audioCount;
			Mp4Box sttsBox = new Mp4Box(
				"stts", 
				new byte[8 + count * 4 * 2]
			);
			int sampleDelta = 0, timeout, lastTimeCount;
			if (tagType == 9) {
				// Average delta in ticks = span in ms * timescale / 1000 / (count - 1); e.g. 40 ms
				// at 90000 gives 3600.
				sampleDelta = (int) ((double) (config.videoTimeEnd - config.videoTimeBegin)
						* trackTimeScale / TIME_SCALE
						/ (config.videoCount < 2 ? 1.0 : config.videoCount - 1));
			} else {
				sampleDelta = (int) ((double) (config.audioTimeEnd - config.audioTimeBegin)
						* trackTimeScale / TIME_SCALE
						/ (config.audioCount < 2 ? 1.0 : config.audioCount - 1));
			}
			if (sampleDelta < 1) {
				sampleDelta = 1;
			}
			double sampleTimeStampScale = trackTimeScale / TIME_SCALE;
			// A jump back is placed half a delta after the previous sample.
			timeout = (sampleDelta / 2) > 0 ? sampleDelta / 2 : 1;
			// 200 ms in ticks: only jumps back larger than this are treated as a restart; smaller
			// ones step forward by whole deltas.
			lastTimeCount = (int) (200 * sampleTimeStampScale);
			int sampleCount = 0, lastDelta = -1, sampleTimeStamp = 0, delta = 0;
			int dTime = 0;
			for (VideoClip files : video) {
				for (VideoTag tagIt : files) {
					if (tagIt.type != tagType) {
						continue;
					}
					dTime = (int) (tagIt.dTime * sampleTimeStampScale);
					// Rounding down to the delta grid; e.g. 7250 ticks with delta 3600 becomes
					// 7200.
					dTime = dTime / sampleDelta * sampleDelta;
					if (dTime < sampleTimeStamp - lastTimeCount) {
						dTime = sampleTimeStamp + timeout;
					} else {
						// Because the previous time starts at 0, the first sample gets time
						// sampleDelta and a first delta of sampleDelta.
						while (dTime <= sampleTimeStamp) {
							dTime += sampleDelta;
						}
					}

					delta = dTime - sampleTimeStamp;
					// A change of delta writes the run that just ended, so the first entry written
					// has count 0 and delta -1.
					if (delta != lastDelta) {
						sttsBox.putInt(sampleCount).putInt(lastDelta);
						sampleCount = 1;
					} else {
						sampleCount++;
					}
					lastDelta = delta;
					sampleTimeStamp = dTime;
				}
			}
			// The last run is written after the loop.
			sttsBox.putInt(sampleCount).putInt(delta);
			fixStblBoxEntry(sttsBox, 8, 8);
			return sttsBox;
		}

		/**
		 * A single stsc entry: starting at chunk 1 every chunk holds one sample, so stco needs one
		 * offset per sample.
		 */
		private Mp4Box makeStscBox(
			Video video, 
			byte tagType, 
			VideoConfig config) 
		{
			Mp4Box stscBox = new Mp4Box("stsc", new byte[12 + 8]).at(8);
			// First chunk 1, one sample per chunk, sample description 1.
			stscBox.putInt(1).putInt(1).putInt(1);
			fixStblBoxEntry(stscBox, 8, 12);
			return stscBox;
		}

		/**
		 * Builds stsz with a per-sample size list; the common size field stays 0 and the count
		 * lands before offset 12.
		 */
		private Mp4Box makeStszBox(Video video, byte tagType, VideoConfig config) {
			int count = tagType == 8 ? config.audioCount : config.videoCount;
			Mp4Box stszBox = new Mp4Box("stsz", new byte[12 + count * 4]).at(12);
			for (VideoClip files : video) {
				for (VideoTag tag : files) {
					if (tag.type == tagType) {
						if (tagType == 9) {
							int codec = tag.codec >>> 4;
							if (codec < 1 && codec > 4) {
								continue;
							}
						}
						stszBox.putInt(tag.size);
					}
				}
			}
			fixStblBoxEntry(stszBox, 12, 4);
			return stszBox;
		}

		/**
		 * Lists one offset per sample of the given type, counted from the start of the mdat
		 * payload over the tags of both types in clip order, which is the order writeMp4 copies
		 * payloads in. co64 with 8-byte entries is used when the total payload exceeds the
		 * threshold.
		 */
		private Mp4Box makeStcoBox(Video video, byte tagType, VideoConfig config) {
			boolean co64 = (config.videoSize + config.audioSize) > 2113929216;
			Mp4Box stcoBox;
			int count = tagType == 9 ? config.videoCount : config.audioCount;
			if (co64) {
				stcoBox = new Mp4Box("co64", new byte[8 + count * 8]).at(8);
			} else {
				stcoBox = new Mp4Box("stco", new byte[8 + count * 4]).at(8);
			}
			long fileOffset = 0;
			for (VideoClip files : video) {
				for (VideoTag tag : files) {
					if (tag.type == tagType) {
						if (co64) {
							stcoBox.putLong(fileOffset);
						} else {
							stcoBox.putInt((int) fileOffset);
						}
					}
					// Every tag advances the offset, whatever its type.
					fileOffset += tag.size;
				}
			}
			fixStblBoxEntry(stcoBox, 8, co64 ? 8 : 4);
			return stcoBox;
		}

		/**
		 * Adds the start of the mdat payload to every stco or co64 entry, turning payload-relative
		 * offsets into file offsets; entries start at 8, after version, flags and count.
		 */
		private void fixStcoForStbl(Mp4Box stbl, int newOffset) {
			if (stbl == null) {
				return;
			}
			Mp4Box stcoBox = stbl.get("stco");
			if (stcoBox != Mp4Box.NONE && stcoBox.getData() != null) {
				for (int i = 8, length = stcoBox.getData().length - 3; i < length; i += 4) {
					int offset = stcoBox.at(i).getInt(); /* patch offset */
					stcoBox.at(i).putInt(offset + newOffset);
				}
			}
			Mp4Box co64Box = stbl.get("co64");
			if (co64Box != Mp4Box.NONE && co64Box.getData() != null) {
				for (int i = 8, length = co64Box.getData().length - 7; i < length; i += 8) {
					long offset = co64Box.at(i).getLong(); /* patch offset */
					co64Box.at(i).putLong(offset + newOffset);
				}
			}
		}

		/**
		 * Builds the video stbl in this order: stsd, stts, stss, ctts, stsc, stsz, stco.
		 */
		private Mp4Box makeVStblBox(Video video, VideoConfig config, int trackTimeScale) {
			Mp4Box stblBox = new Mp4Box("stbl").add(makeVideoStsdBox(video, config));
			byte tagType = 9;
			stblBox.add(makeSttsBox(video, tagType, config, trackTimeScale));
			// stss holds the 1-based numbers of the key frame samples.
			Mp4Box stssBox = new Mp4Box("stss", new byte[8 + config.keyFrameCount * 4]).at(8);
			// ctts is run-length encoded the same way as stts, so it also opens with a count-0
			// entry.
			Mp4Box cttsBox = new Mp4Box("ctts", new byte[8 + config.videoCount * 4 * 2]);
			int sampleCount = 0, sampleIndex = 1, lastCTime = -1, sampleCTime = 0;
			// ms to ticks; at 90000 the ratio is 90, so a composition offset of 80 ms becomes
			// 7200.
			float timeStampRatio = (float) trackTimeScale / TIME_SCALE;

			for (VideoClip files : video) {
				for (VideoTag tag : files) {
					if (tag.type != tagType) {
						continue;
					}
					int codec = tag.codec >>> 4;
					if (codec == 1 || codec == 4) {
						stssBox.putInt(sampleIndex);
					} // keyframe
					sampleCTime = (int) (tag.cTime * timeStampRatio + 0.5);
					if (sampleCTime != lastCTime) {
						cttsBox.putInt(sampleCount)
								.putInt(lastCTime);
						sampleCount = 1;
					} else {
						sampleCount++;
					}
					sampleIndex++;
					lastCTime = sampleCTime;
				}
			}
			cttsBox.putInt(sampleCount).
				putInt(sampleCTime);
			fixStblBoxEntry(stssBox, 8, 4);
			fixStblBoxEntry(cttsBox, 8, 8);
			stblBox.add(stssBox).add(cttsBox);
			stblBox.add(makeStscBox(video, tagType, config));
			stblBox.add(makeStszBox(video, tagType, config));
			stblBox.add(makeStcoBox(video, tagType, config));
			return stblBox;
		}

		/**
		 * Builds the video trak: tkhd, an edit list covering the whole track, and mdia with mdhd,
		 * hdlr and minf holding vmhd, dinf and the sample tables. The media timescale is 90000
		 * ticks per second.
		 */
		private Mp4Box makeVideoTrakBox(Video video, VideoConfig config) {
			double duration = config.videoTimeEnd; // the sample tables start each track at 0
			int trackTimeScale = 90000;
			Mp4Box stblBox = makeVStblBox(video, config, trackTimeScale);

			byte[] dref_data = new byte[8];
			dref_data[0] = 0;
			dref_data[1] = 0;
			dref_data[2] = 0;
			dref_data[3] = 0;
			dref_data[4] = 0;
			dref_data[5] = 0;
			dref_data[6] = 0;
			dref_data[7] = 1;
			Mp4Box dref = new Mp4Box("dref", dref_data);

			byte[] url_data = { // url tag. Contents refers to self
			0, 0, 0,
					1 };
			Mp4Box url = new Mp4Box("url ", url_data);
			// A dref with one url entry whose flag 1 says the media is in this file.
			Mp4Box dinf = new Mp4Box("dinf").add(dref.add(url));
			byte[] minf_data = new byte[12];
			Mp4Box minf = new Mp4Box("minf").add(new Mp4Box("vmhd", minf_data).at(3).putByte(1)).add(dinf).add(stblBox);

			byte[] mdhd_data = new byte[24];
			Mp4Box mdhd = new Mp4Box("mdhd", mdhd_data).at(20).putShort(0x55c4);
			// Media timescale and duration in ticks; e.g. 10000 ms becomes 900000.
			mdhd.at(12).putInt(trackTimeScale).putInt((int) (duration * trackTimeScale / TIME_SCALE));

			byte[] hdlr_data = new byte[21 + 8 + 8];
			Mp4Box hdlr = new Mp4Box("hdlr", hdlr_data).at(8).putString("vide").at(24).putString("VideoHandler");
			Mp4Box mdia = new Mp4Box("mdia").add(mdhd).add(hdlr).add(minf);

			byte[] elst_data = new byte[12 + 8];
			Mp4Box elst = new Mp4Box("elst", elst_data).at(7).putByte(1);
			// One edit: the whole duration in movie ms, media time 0, rate 1.0.
			elst.putInt((int) (duration + 0.5f)).putInt(0).putShort(1);
			Mp4Box edts = new Mp4Box("edts").add(elst);

			byte[] tkhd_data = new byte[80 + 4];

			// Version 0 with flags 3 (track enabled and in movie); track id 1 at 12 and duration
			// at 20.
			Mp4Box tkhd = new Mp4Box("tkhd", tkhd_data).putInt(3).at(15).putByte(1);
			tkhd.at(12).putInt(1).at(20).putInt((int) (duration));
			// Identity matrix (1.0 at 40 and 56, 0x40000000 at 72), then width and height as 16.16
			// integer parts at 76 and 80.
			tkhd.at(41).putByte(1).at(57).putByte(1).at(72).putByte(64).at(76).putShort(config.width).at(80).putShort(config.height);
			return new Mp4Box("trak").add(tkhd).add(edts).add(mdia);
		}

		private Mp4Box makeAStblBox(Video video, VideoConfig config, int trackTimeScale) {
			Mp4Box stsd = makeAudioStsdBox(video, config);
			Mp4Box stblBox = new Mp4Box("stbl").add(stsd);
			byte tagType = 8;
			stblBox.add(makeSttsBox(video, tagType, config, trackTimeScale));
			stblBox.add(makeStscBox(video, tagType, config));
			stblBox.add(makeStszBox(video, tagType, config));
			stblBox.add(makeStcoBox(video, tagType, config));
			return stblBox;
		}

		/**
		 * Builds the audio trak the same way as the video one, with smhd instead of vmhd and the
		 * audio sample rate as media timescale.
		 */
		private Mp4Box makeAudioTrakBox(Video video, VideoConfig config) {
			int trackTimeScale = config.sampleRate;
			double duration = config.audioTimeEnd;
			Mp4Box stblBox = makeAStblBox(video, config, trackTimeScale);

			byte[] dref_data = new byte[8];
			dref_data[0] = 0;
			dref_data[1] = 0;
			dref_data[2] = 0;
			dref_data[3] = 0;
			dref_data[4] = 0;
			dref_data[5] = 0;
			dref_data[6] = 0;
			dref_data[7] = 1;
			Mp4Box dref = new Mp4Box("dref", dref_data);

			byte[] url_data = { // url tag. Contents refers to self
			0, 0, 0,
					1 };
			Mp4Box url = new Mp4Box("url ", url_data);
			Mp4Box dinf = new Mp4Box("dinf").add(dref.add(url));
			byte[] smhd_data = new byte[8];
			Mp4Box smhd = new Mp4Box("smhd", smhd_data);
			Mp4Box minf = new Mp4Box("minf").add(smhd).add(dinf).add(stblBox);

			byte[] mdhd_data = new byte[24];
			Mp4Box mdhd = new Mp4Box("mdhd", mdhd_data).at(20).putShort(0x55c4);
			mdhd.at(12).putInt(trackTimeScale).putInt((int) (duration * trackTimeScale / TIME_SCALE));

			byte[] hdlr_data = new byte[21 + 8 + 8];
			Mp4Box hdlr = new Mp4Box("hdlr", hdlr_data).at(8).putString("soun").at(24).putString("SoundHandler");
			Mp4Box mdia = new Mp4Box("mdia").add(mdhd).add(hdlr).add(minf);

			byte[] elst_data = new byte[12 + 8];
			Mp4Box elst = new Mp4Box("elst", elst_data).at(7).putByte(1);
			elst.putInt((int) (duration + 0.5f)).putInt(0).putShort(1);
			Mp4Box edts = new Mp4Box("edts").add(elst);

			byte[] tkhd_data = new byte[80 + 4];

			Mp4Box tkhd = new Mp4Box("tkhd", tkhd_data).putInt(3)
					.at(15).putByte(1);
			// Track id 2; bytes 35 and 36 set the alternate group and a volume of 1.0.
			tkhd.at(12).putInt(2).at(20).putInt((int) (duration));
			tkhd.at(35).putByte(1).putByte(1).at(42).putByte(1);

			tkhd.at(41).putByte(1).at(57).putByte(1).at(72).putByte(64);

			return new Mp4Box("trak").add(tkhd).add(edts).add(mdia);
		}

		/**
		 * Builds moov from mvhd, the video and audio traks and a udta box with a meta item list.
		 */
		private Mp4Box makeMoovBox(Video video, VideoConfig config) {

			double videoDuration = config.videoTimeEnd;
			double audioDuration = config.audioTimeEnd;
			Mp4Box videoTrak = makeVideoTrakBox(video, config);
			Mp4Box audioTrak = makeAudioTrakBox(video, config);

			byte[] metaData = new byte[4];
			// meta is a full box, so 4 bytes of version and flags come before its hdlr child.
			Mp4Box meta = new Mp4Box("meta", metaData).add(new Mp4Box("hdlr", "\0\0\0\0\0\0\0\0mdirappl\0\0\0\0\0\0\0\0\0"));

			// A complete 28-byte data box (size, type, type indicator, locale, text) stored as the
			// payload of the tool item.
			byte[] data = new byte[4 + 4 + 20];
			data[0] = 0;
			data[1] = 0;
			data[2] = 0;
			data[3] = (byte) (data.length);
			data[4] = 'd';
			data[5] = 'a';
			data[6] = 't';
			data[7] = 'a';
			data[8] = 0;
			data[9] = 0;
			data[10] = 0;
			data[11] = 0x01;
			data[12] = 0;
			data[13] = 0;
			data[14] = 0;
			data[15] = 0;

			data[16] = '*';
			data[17] = ' ';
			data[18] = 's';
			data[19] = 'a';
			data[20] = 'm';
			data[21] = 'p';
			data[22] = 'l';
			data[23] = 'e';
			data[24] = ' ';
			data[25] = 'a';
			data[26] = 'p';
			data[27] = 'p';
			Mp4Box toolData = new Mp4Box("data", data);
			Mp4Box ilst = new Mp4Box("ilst");
			ilst.add(new Mp4Box("\u00a9too").add(toolData));
			ilst.add(new Mp4Box("desc").add(new Mp4Box("data", "")));
			Mp4Box udat = new Mp4Box("udta").add(meta.add(ilst));

			byte[] mvhd_data = new byte[100];
			// Movie timescale 1000, so durations are the millisecond values.
			Mp4Box mvhd = new Mp4Box("mvhd", mvhd_data).at(12).putInt(1000); // time scale
			// Duration of the video track, or of the audio track when there is no video, then rate
			// 1.0 and volume 1.0.
			mvhd.at(16).putInt((int) ((videoDuration > 0 ? videoDuration
					: audioDuration) + 0.5f)).putInt(65536).putByte(1);
			// Identity matrix again, and next track id 3.
			mvhd.at(37).putByte(1).at(53).putByte(1).at(68).putByte(64).at(96).putInt(3);
			return new Mp4Box("moov").add(mvhd).add(videoTrak).add(audioTrak).add(udat);
		}

		/**
		 * Produces everything that precedes the sample data: ftyp, free, moov and the mdat header.
		 * fixSize must run first because it sets every box size that toBytes writes and gives the
		 * header length.
		 */
		private byte[] makeMp4(Video video) {
			VideoConfig config = video.getVideoConfig();
			Mp4Box ftyp = new Mp4Box("ftyp", "isom\0\0\2\0isomiso2avc1mp41");
			Mp4Box free = new Mp4Box("free");
			Mp4Box moov = makeMoovBox(video, config);
			Mp4Box mdat = new Mp4Box("mdat");

			Mp4Box mp4 = new Mp4Box("").add(ftyp).add(free).add(moov).add(mdat);
			// The root's 8-byte header counts in the total, so total - 8 = ftyp + free + moov +
			// the 8-byte mdat header, which is the file offset of the first payload byte.
			int mdatOffset = (int) (mp4.fixSize().getSize() - 8);
			// chunk offsets become relative to the start of the file
			fixStcoForStbl(moov.get("trak", "vmhd").get("stbl"), mdatOffset);
			// Both tracks are patched before moov is serialised; the box sizes do not change.
			fixStcoForStbl(moov.get("trak", "smhd").get("stbl"), mdatOffset);
			mp4.setData(new byte[mdatOffset]);
			mp4.at(0).putBytes(ftyp.toBytes());
			mp4.putBytes(free.toBytes());
			mp4.putBytes(moov.toBytes());
			// mdat header: payload total + 8 header bytes, then the type.
			mp4.putInt((int) (config.videoSize + config.audioSize + 8)).putString(
					mdat.getName());
			return mp4.getData();
		}

		/**
		 * Copies one clip's payloads in tag order, the order the chunk offsets assume.
		 */
		private boolean writeMp4(VideoClip tags) {
			try {
				if (tags == null || tags.length() < 1) {
					return false;
				}
				if (!(new File(tags.getFileName()).exists())) {
					return false;
				}
				openInput(tags.getFileName());
				for (VideoTag i : tags) {
					copy(i.position, i.size);
				}
				closeInput();
				return true;
			} catch (IOException ex) {
			}
			return false;
		}

		/**
		 * Writes the generated header, then each clip's payloads; true only when every clip was
		 * copied or has no tags.
		 */
		public boolean writeMp4(Video video, String fileName) {
			try {
				if (video == null || video.length() < 1) {
					return false;
				}
				File file = new File(fileName);
				if (!file.exists()) {
					file.createNewFile();
				}
				openOutput(fileName);
				write(makeMp4(video));
				boolean written = true;
				for (VideoClip files : video) {
					written &= writeMp4(files) || files.length() < 1;
				}
				closeOutput();
				return written;
			} catch (IOException ex) {
				// Closing on failure flushes whatever part of the file was written.
				try { closeOutput(); } catch (Exception e) { }
			}
			return false;

		}

		/**
		 * True when at least half the clips, counting from the second, have fewer than two tags.
		 * Example: four clips with two of clips 1–3 nearly empty give 2 * 2 >= 4.
		 */
		private boolean checkRaw(Video video) {
			if (video == null || video.length() < 2) {
				return false;
			}
			int nullVideo = 0;
			for (int i = 1; i < video.length(); i++) {
				if (video.get(i).length() < 2) {
					nullVideo++;
				}
			}
			return (nullVideo * 2) >= video.length();
		}

		/**
		 * Concatenates the source files byte for byte; an IOException is printed and returns
		 * false.
		 */
		public boolean writeRaw(Video video, String fileName) {
			try {
				if (video == null || video.length() < 1) {
					return false;
				}

				openOutput(fileName);
				for (VideoClip files : video) {
					openInput(files.getFileName());
					// Copies each whole file through the output buffer.
					copy(0, (int) bufferFileSize);
					closeInput();
				}

				closeOutput();
				return true;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			return false;
		}

		/**
		 * Treats all clip files as one continuous input: the group is parsed as a single file,
		 * then reopened so the group-relative tag positions can be copied. The output is FLV for a
		 * .flv name and MP4 otherwise.
		 */
		public boolean writeVideo(Video video, String fileName) {
			try {
				if (video == null || video.length() < 1) {
					return false;
				}
				openOutput(fileName);

				// all clips are read as one continuous stream
				ArrayList<String> files = new ArrayList<String>();
				Video newVideo;
				for (VideoClip elements : video) {
					files.add(elements.getFileName());
				}
				String[] fileGroup = files.toArray(new String[files.size()]);
				newVideo = new Video(video.getName(), video.getPathName());
				// A parse that returns null adds nothing, since add ignores null.
				newVideo.add(read(fileGroup, 0));

				// The parse closed the group, so it is reopened for copying.
				openInput(fileGroup);
				// Lower case is used only for the extension test; the output was already opened
				// under the given name.
				fileName = fileName.toLowerCase();
				if (fileName.endsWith(".flv")) {
					writeFlvMessage(HEAD, buildMetadata(newVideo), newVideo.getAvcConfig(), newVideo.getAacConfig());
					for (VideoClip clip : newVideo) {
						for (VideoTag dat : clip) {
							writeFlvTag(dat);
						}
					}
				} else {
					write(makeMp4(newVideo));
					for (VideoClip clip : newVideo) {
						for (VideoTag dat : clip) {
							copy(dat.position, dat.size);
						}
					}
				}
				closeInput();
				closeOutput();
				return true;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			return false;
		}

		/**
		 * Opens the files as a group and searches the first sixteenth of the input plus 4 KiB for
		 * a signature: FLV with version 1–5, ftyp four bytes after a box size, or "VIDE". No match
		 * gives an empty clip named after the first file; a match is parsed as MP4 for ftyp and as
		 * FLV otherwise. configOnly >= 1 reads only the decoder configurations, and any exception
		 * returns null after closing the input.
		 */
		public VideoClip read(String[] fileNames, int configOnly) {
			try {
				if (fileNames == null || fileNames.length < 1) {
					return null;
				}
				if (fileNames[0] == null) {
					return null;
				}
				VideoClip tags;
				openInput(fileNames);
				if (!findBytes(new ByteChecker() {
					@Override
					public int length() {
						return 8;
					}

					@Override
					public boolean accept(byte[] data, int position) {
						return (data[position] == 'F' && data[position + 1] == 'L' && data[position + 2] == 'V'
								&& data[position + 3] < 0x06 && data[position + 3] > 0)
								|| (data[position + 4] == 'f' && data[position + 5] == 't'
								&& data[position + 6] == 'y' && data[position + 7] == 'p')
								|| (data[position] == 'V' && data[position + 1] == 'I'
								&& data[position + 2] == 'D' && data[position + 3] == 'E'
								);
					}
				}, getInputLength() / 16 + 1024 * 4)) {
					tags = new VideoClip(fileNames[0]);
					closeInput();
				} else {
					// p is where the signature starts, which for MP4 is the ftyp box's size field.
					long p = getInputPosition();
					read(tagHeaderBuffer, 0, 8);
					if (tagHeaderBuffer[4] == 'f'
							&& tagHeaderBuffer[5] == 't'
							&& tagHeaderBuffer[6] == 'y'
							&& tagHeaderBuffer[7] == 'p') {
						// mp4
						seek(p);
						tags = configOnly < 1 ? readMp4ToVideoClip(fileNames[0])
								: readMp4Configs();
					} else {
						// flv
						seek(p);
						tags = configOnly < 1 ? readFlvToVideoClip(fileNames[0])
								: readFlvConfigs();
					}
					closeInput();
				}
				return tags;
			} catch (Exception ex) {
				ex.printStackTrace();
				try { closeInput(); } catch (IOException e) { }
			}
			return null;
		}

		public VideoClip read(String fileName, int configOnly) {
			return read(new String[] { fileName }, configOnly);
		}

		public VideoClip read(String fileName) {
			return read(fileName, 0);
		}

		/**
		 * Chooses the output path in this order: a ".raw" found after the first character
		 * concatenates the files to the name with that suffix and everything after it removed
		 * (e.g. "out.mp4.raw" becomes "out.mp4"); mostly empty clips go through writeVideo;
		 * otherwise ".flv" gives FLV and any other name MP4.
		 */
		public boolean write(Video video, String fileName) {
			if (fileName == null) {
				return false;
			}
			String lowerName = fileName.toLowerCase();
			int ind = lowerName.lastIndexOf(".raw");
			if (ind > 0) {
				return writeRaw(video, fileName.substring(0, ind));
			} else if (checkRaw(video)) {
				return writeVideo(video, fileName);
			} else if (lowerName.endsWith(".flv")) {
				return writeFlv(video, fileName);
			} else {
				return writeMp4(video, fileName);
			}
		}
	}

	/**
	 * Byte pattern test for VideoStream.findBytes: length() is how many bytes accept may read from
	 * position onward.
	 */
	public static abstract class ByteChecker {
		public abstract int length();

		public abstract boolean accept(byte[] buffer, int position);
	}

	/**
	 * One sample: type 8 audio, 9 video, 0x12 script as in FLV; codec is the first data byte with
	 * FLV frame type and codec id for video or sound format, rate, size and channels for audio.
	 * position and size locate the payload in the source or file group, dTime is the decode time
	 * in ms and cTime the composition offset in ms.
	 */
	public static class VideoTag implements Cloneable {
		public VideoTag() {
		}

		public VideoTag(byte type, byte codec, float cTime, int size, int dTime, long position) {
			this.type = type;
			this.codec = codec;
			this.size = size;
			this.dTime = dTime;
			this.cTime = cTime;
			this.position = position;
		}
		public byte type;
		public byte codec;
		public long position;
		public int size;
		public int dTime;
		public float cTime;

		@Override
		public VideoTag clone() {
			return new VideoTag(type, codec, cTime, size, dTime, position);
		}

		@Override
		public String toString() {
			return String.format("VideoTag: type:%02x codec:%02x cTime:%-5.1f size:%-5d dTime:%-5d position:%d",
					type, codec, cTime, size, dTime, position
					);
		}
	}

	/**
	 * A node of the MP4 box tree with its own payload bytes, child boxes and one cursor shared by
	 * every get and put. Gets past the end return -1 or fewer bytes, puts that do not fit are
	 * dropped, and size is the whole box length once read or computed by fixSize.
	 */
	public static class Mp4Box {
		public static final byte[] EMPTY = new byte[0];
		/**
		 * Sentinel returned for missing boxes so lookups can be chained without null checks; its
		 * empty data makes reads return -1, and its cursor is shared by all callers.
		 */
		public static final Mp4Box NONE = new Mp4Box("none", EMPTY);

		public Mp4Box() {
		}

		private byte[] bytes;
		private long size;
		private int type;

		/**
		 * Header-only box from readBox; its payload or children are filled in afterwards.
		 */
		public Mp4Box(long size, int type) {
			this.size = size;
			this.type = type;
		}

		public Mp4Box(byte[] bytes) {
			this.bytes = bytes;
		}

		public Mp4Box(String name) {
			type = getType(name);
		}

		/**
		 * Size = payload + 8-byte header, correct only until children are added and fixSize runs.
		 */
		public Mp4Box(String name, byte[] bytes) {
			if (bytes != null) {
				size = bytes.length + 8;
			}
			type = getType(name);
			this.bytes = bytes;
		}

		/**
		 * Each char is stored as its low byte.
		 */
		public Mp4Box(String name, String value) {
			type = getType(name);
			bytes = new byte[value == null ? 0 : value.length()];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) value.charAt(i);
			}
		}

		/**
		 * Packs up to four characters big-endian, padding with spaces; "url" becomes the same
		 * value as "url ", and null is four spaces.
		 */
		public static int getType(String name) {
			if (name == null) {
				int type = ' ';
				return type << 24 | type << 16 | type << 8 | type;
			} else {
				return (0 < name.length() ? name.charAt(0) : ' ') << 24
						| (1 < name.length() ? name.charAt(1) : ' ') << 16
						| (2 < name.length() ? name.charAt(2) : ' ') << 8
						| (3 < name.length() ? name.charAt(3) : ' ');
			}
		}

		public String getName() {
			char[] name = { (char) (type >>> 24),
					(char) ((type >>> 16) & 0xff), (char) ((type >>> 8) & 0xff),
					(char) (type & 0xff) };
			return new String(name);
		}

		public long getSize() {
			return size;
		}

		public void setSize(long size) {
			this.size = size;
		}

		public byte[] getData() {
			return bytes;
		}

		public void setData(byte[] data) {
			this.bytes = data;
		}

		/**
		 * Copies into a new array of the given size, truncating or zero-padding; negative sizes
		 * and sizes above 16 MiB are ignored.
		 */
		public void resizeData(int size) {
			if (size < 0 || size > 1024 * 1024 * 16) {
				return;
			}
			if (bytes == null) {
				if (size > 0) {
					bytes = new byte[size];
				}
			} else {
				if (size < bytes.length) {// shrink
					byte[] ndat = new byte[size];
					System.arraycopy(bytes, 0, ndat, 0, size);
					bytes = ndat;
				} else if (size > bytes.length) {// fill zero
					byte[] ndat = new byte[size];
					System.arraycopy(bytes, 0, ndat, 0, bytes.length);
					bytes = ndat;
				}
			}
		}
		private Mp4Box[] boxes;

		/**
		 * Cursor into the payload for the get and put methods; limit counts the child boxes.
		 */
		private int position;
		private int limit;

		public int length() {
			return limit;
		}

		/**
		 * Negative positions are ignored, and the box is returned for chaining.
		 */
		public Mp4Box at(int position) {
			if (0 <= position) {
				this.position = position;
			}
			return this;
		}

		public int at() {
			return position;
		}

		public Mp4Box skip(int distance) {
			if (0 <= position + distance) {
				position += distance;
			}
			return this;
		}

		/**
		 * The value is read only when all its bytes are present; otherwise -1 comes back and the
		 * cursor stays put, so -1 cannot be told apart from stored 0xffffffff.
		 */
		public int getByte() {
			return bytes != null && position + 1 <= bytes.length ? (bytes[position++] & 0xff) : -1;
		}

		public int getShort() {
			return bytes != null && position + 2 <= bytes.length ? (bytes[position++] & 0xff) << 8 | (bytes[position++] & 0xff) : -1;
		}

		public int getInt() {
			return bytes != null && position + 4 <= bytes.length ? (bytes[position++] & 0xff) << 24 | (bytes[position++] & 0xff) << 16 | (bytes[position++] & 0xff) << 8 | (bytes[position++] & 0xff) : -1;
		}

		public long getLong() {
			return bytes != null && position + 8 <= bytes.length ? ((bytes[position++] & 0xffL) << 24 | (bytes[position++] & 0xffL) << 16 | (bytes[position++] & 0xffL) << 8 | (bytes[position++] & 0xffL)) << 32 | (bytes[position++] & 0xffL) << 24 | (bytes[position++] & 0xffL) << 16 | (bytes[position++] & 0xffL) << 8 | (bytes[position++] & 0xffL) : -1;
		}

		public float getFloat() {
			return Float.intBitsToFloat(getInt());
		}

		public double getDouble() {
			return Double.longBitsToDouble(getLong());
		}

		/**
		 * Reads up to count bytes as chars, fewer when the payload ends first.
		 */
		public String getString(int count) {
			if (bytes == null || position >= bytes.length) {
				return "";
			}
			count = position + count > bytes.length ? bytes.length - position : count;
			char[] ss = new char[count];
			for (int i = 0; i < count; i++) {
				ss[i] = (char) bytes[position++];
			}
			return new String(ss);
		}

		/**
		 * Copies up to count bytes and advances past them; a box without payload returns EMPTY.
		 */
		public byte[] getBytes(int count) {
			if (bytes == null) {
				return EMPTY;
			} else {
				count = position + count > bytes.length ? bytes.length - position : count;
				byte[] subDat = new byte[count];
				System.arraycopy(bytes, position, subDat, 0, count);
				position += count;
				return subDat;
			}
		}

		public Mp4Box putByte(int value) {
			if (bytes != null && position < bytes.length) {
				bytes[position++] = (byte) value;
			}
			return this;
		}

		/**
		 * Each put writes only when the whole value fits, so a full buffer silently keeps its
		 * cursor.
		 */
		public Mp4Box putShort(int value) {
			if (bytes != null && position + 1 < bytes.length) {
				bytes[position++] = (byte) (value >>> 8 & 0xFF);
				bytes[position++] = (byte) value;
			}
			return this;
		}

		public Mp4Box putInt(int value) {
			if (bytes != null && position + 3 < bytes.length) {
				bytes[position++] = (byte) (value >>> 24);
				bytes[position++] = (byte) (value >>> 16);
				bytes[position++] = (byte) (value >>> 8);
				bytes[position++] = (byte) value;
			}
			return this;
		}

		public Mp4Box putLong(long value) {
			if (bytes != null && position + 7 < bytes.length) {
				bytes[position++] = (byte) (value >>> 56);
				bytes[position++] = (byte) (value >>> 48);
				bytes[position++] = (byte) (value >>> 40);
				bytes[position++] = (byte) (value >>> 32);
				bytes[position++] = (byte) (value >>> 24);
				bytes[position++] = (byte) (value >>> 16);
				bytes[position++] = (byte) (value >>> 8);
				bytes[position++] = (byte) value;
			}
			return this;
		}

		public Mp4Box putFloat(float value) {
			return putInt(Float.floatToRawIntBits(value));
		}

		public Mp4Box putDouble(double value) {
			return putLong(Double.doubleToRawLongBits(value));
		}

		/**
		 * Writes the low byte of each char.
		 */
		public Mp4Box putString(String value) {
			if (value == null || value.length() + position > bytes.length) {
				return this;
			}
			for (int i = 0; i < value.length(); i++) {
				bytes[position++] = (byte) value.charAt(i);
			}
			return this;
		}

		/**
		 * Copies the whole array or nothing.
		 */
		public Mp4Box putBytes(byte[] data) {
			if (data != null && data.length + position <= bytes.length) {
				int count = data.length + position < bytes.length ? data.length
						: bytes.length - position;
				System.arraycopy(data, 0, bytes, position, count);
				position += count;
			}
			return this;
		}

		/**
		 * Byte-wise search for an ASCII string in the payload; returns the first start index, 0
		 * for an empty string and -1 when absent.
		 */
		public int indexOf(String value) {
			if (bytes == null || value == null) {
				return -1;
			}
			if (value.length() < 1) {
				return 0;
			}
			byte one = (byte) value.charAt(0);
			for (int i = 0, j, l = bytes.length - value.length(); i < l; i++) {
				if (bytes[i] == one) {
					for (j = 1; j < value.length()
							&& bytes[i + j] == (byte) value.charAt(j);) {
						j++;
					}
					if (j == value.length()) {
						return i;
					}
				}
			}
			return -1;
		}

		/**
		 * Child array starts with one slot and doubles when full.
		 */
		private void ensureCapacity(int capacity) {
			if (boxes == null) {
				boxes = new Mp4Box[1];
			} else if (limit + capacity > boxes.length) {
				Mp4Box[] tmp = new Mp4Box[boxes.length + (boxes.length > capacity ? boxes.length : capacity)];
				System.arraycopy(boxes, 0, tmp, 0, boxes.length);
				boxes = tmp;
			}
		}

		public Mp4Box add(Mp4Box box) {
			if (box != null) {
				ensureCapacity(1);
				boxes[limit++] = box;
			}
			return this;
		}

		// depth-first search, direct children first
		private Mp4Box getByType(Mp4Box root, int type) {
			// Returns null when nothing matches; the public get methods map that to NONE.
			Mp4Box result;
			if (root == null || root.boxes == null) {
				return null;
			}
			for (int i = 0; i < root.limit; i++) {
				if (root.boxes[i] != null && root.boxes[i].type == type) {
					return root.boxes[i];
				}
			}
			for (int i = 0; i < root.limit; i++) {
				result = getByType(root.boxes[i], type);
				if (result != null) {
					return result;
				}
			}
			return null;
		}

		/**
		 * Searches descendants only, never this box itself.
		 */
		public Mp4Box get(String name) {
			Mp4Box result = getByType(this, getType(name));
			return result == null ? NONE : result;
		}

		/**
		 * Checks only direct children named name and returns the first one that has subName
		 * anywhere below it; this is how the video and audio trak boxes are told apart.
		 */
		public Mp4Box get(String name, String subName) {
			if (boxes == null) {
				return NONE;
			}
			int type = getType(name);
			int subType = getType(subName);
			for (int i = 0; i < limit; i++) {
				if (boxes[i] != null && boxes[i].type == type) {
					if (getByType(boxes[i], subType) != null) {
						return boxes[i];
					}
				}
			}
			return NONE;
		}

		/**
		 * Recomputes sizes bottom-up: 8-byte header (16 when the old size needed more than 32
		 * bits), plus payload, plus every child's size. Example: "url " with 4 payload bytes
		 * becomes 12.
		 */
		public Mp4Box fixSize() {
			if (boxes != null) {
				for (int i = 0; i < limit; i++) {
					if (boxes[i] != null) {
						boxes[i].fixSize();
					}
				}
				size = size > (((long) Integer.MAX_VALUE) << 1 | 1) ? 16 : 8;
				size += bytes == null ? 0 : bytes.length;
				for (int i = 0; i < limit; i++) {
					if (boxes[i] != null) {
						size += boxes[i].size;
					}
				}
				return this;
			}
			size = size > (((long) Integer.MAX_VALUE) << 1 | 1) ? 16 : 8;
			size += bytes == null ? 0 : bytes.length;
			return this;
		}

		/**
		 * Appends this box's 8-byte header, payload and children, depth first, and returns the
		 * bytes added. A box whose size is still 0 or above 16 MiB adds nothing, which is why
		 * fixSize must run before serialising.
		 */
		private int toBytes(ArrayList<byte[]> dats) {
			if (size < 1 || size > 1024 * 1024 * 16) {
				return 0;
			}
			int result = 8;
			int size = (int) this.size;
			byte[] head = new byte[8];
			head[0] = (byte) (size >>> 24);
			head[1] = (byte) ((size >>> 16) & 0xff);
			head[2] = (byte) ((size >>> 8) & 0xff);
			head[3] = (byte) (size & 0xff);
			head[4] = (byte) ((type) >>> 24);
			head[5] = (byte) ((type >>> 16) & 0xff);
			head[6] = (byte) ((type >>> 8) & 0xff);
			head[7] = (byte) (type & 0xff);
			dats.add(head);
			if (bytes != null && bytes.length > 0) {
				result += bytes.length;
				dats.add(bytes);
			}
			if (boxes != null) {
				for (int i = 0; i < limit; i++) {
					if (boxes[i] != null) {
						result += boxes[i].toBytes(dats);
					}
				}
			}
			return result;
		}

		/**
		 * Flattens the tree into one array; results that are empty or 32 MiB or more become EMPTY.
		 */
		public byte[] toBytes() {
			ArrayList<byte[]> dat = new ArrayList<byte[]>();
			int size = toBytes(dat);
			if (size <= 0 || size >= 1024 * 1024 * 32) {
				return EMPTY;
			}
			Mp4Box newBox = new Mp4Box(new byte[size]);
			for (byte[] items : dat) {
				newBox.putBytes(items);
			}
			return newBox.getData();
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder(64);
			builder.append("Box: size:").append(size)
					.append(" type:").append(getName())
					.append(" value:").append(bytes)
					.append(" boxes:");
			for (int i = 0; i < limit; i++) {
				builder.append(boxes != null && boxes[i] != null ? boxes[i].getName() : "null").append(i + 1 < limit ? "," : "");
			}
			return builder
					.append(" limit:").append(limit)
					.toString();
		}
	}

	/**
	 * One source file's tags plus its decoder configurations, in the same growable array scheme as
	 * Video with an initial capacity of 16.
	 */
	public static class VideoClip implements Iterable<VideoTag>, Cloneable {
		private String fileName;
		private VideoTag[] arrayList;
		private int limit;
		private byte[] avcConfig;
		private byte[] aacConfig;
		private static final float CAPACITY_GROWTH_RATE = 1.0f;
		private static final int DEFAULT_CAPACITY = 16;
		public static final float TIME_SCALE = 1000.0f;

		public VideoClip(String fileName) {
			this.fileName = fileName;
		}

		/**
		 * Preallocates when the capacity is between 1 and 16 Mi entries; otherwise the first add
		 * allocates 16.
		 */
		public VideoClip(String fileName, int capacity) {
			this.fileName = fileName;
			if (capacity > 0 && capacity < 1024 * 1024 * 16) {
				arrayList = new VideoTag[capacity];
			}
		}

		public int length() {
			return limit;
		}

		public String getFileName() {
			return fileName;
		}

		public byte[] getAvcConfig() {
			return avcConfig;
		}

		public void setAvcConfig(byte[] avcConfig) {
			this.avcConfig = avcConfig;
		}

		public byte[] getAacConfig() {
			return aacConfig;
		}

		public void setAacConfig(byte[] aacConfig) {
			this.aacConfig = aacConfig;
		}

		private void ensureCapacity(int capacity) {
			if (arrayList == null) {
				arrayList = new VideoTag[DEFAULT_CAPACITY];
			} else if (limit + capacity > arrayList.length) {
				int newCapacity =
						(int) (arrayList.length * CAPACITY_GROWTH_RATE);

				if (newCapacity < capacity) {
					newCapacity += capacity;
				}

				VideoTag[] tmp = new VideoTag[arrayList.length + newCapacity];
				System.arraycopy(arrayList, 0, tmp, 0, arrayList.length);
				arrayList = tmp;
			}
		}

		/**
		 * Null tags are ignored, so the live part of the array holds no nulls.
		 */
		public void add(VideoTag value) {
			if (value != null) {
				ensureCapacity(1);
				arrayList[limit++] = value;
			}
		}

		public void add(int index, VideoTag value) {
			if (index >= 0 && index <= limit && value != null) {
				ensureCapacity(1);

				if (index < limit) {
					System.arraycopy(arrayList, index, arrayList, index + 1, limit - index);
				}

				this.arrayList[index] = value;
				limit++;
			}
		}

		public VideoTag get(int index) {
			return arrayList[index];
		}

		public void pop() {
			if (limit > 0) {
				limit--;
			}
		}

		public void remove(int index) {
			if (index >= 0 && index < limit) {
				if (index < limit - 1) {
					System.arraycopy(arrayList, index + 1, arrayList, index, limit - (index + 1));
				}
				limit--;
			}
		}

		public void set(int index, VideoTag value) {
			if (index >= 0 && index <= limit && value != null) {
				if (index == limit) {
					add(value);
				} else {
					arrayList[index] = value;
				}
			}
		}

		/**
		 * Unlike Video.clear, drops the array as well, freeing the tags; with length 0 the clip
		 * will be parsed again by Video.read().
		 */
		public void clear() {
			arrayList = null;
			limit = 0;
		}

		/**
		 * First and last in array order, not minimum and maximum.
		 */
		public int firstTimeStamp() {
			return limit < 1 ? 0 : arrayList[0].dTime;
		}

		public int lastTimeStamp() {
			return limit < 1 ? 0 : arrayList[limit - 1].dTime;
		}

		/**
		 * The first-and-last-by-type lookups return 0 when no tag of that type exists.
		 */
		public int firstVideoTimeStamp() {
			for (int i = 0; i < limit; i++) {
				if (arrayList[i].type == 9) {
					return arrayList[i].dTime;
				}
			}
			return 0;
		}

		public int firstAudioTimeStamp() {
			for (int i = 0; i < limit; i++) {
				if (arrayList[i].type == 8) {
					return arrayList[i].dTime;
				}
			}
			return 0;
		}

		public int lastVideoTimeStamp() {
			for (int i = limit - 1; i >= 0; i--) {
				if (arrayList[i].type == 9) {
					return arrayList[i].dTime;
				}
			}
			return 0;
		}

		public int lastAudioTimeStamp() {
			for (int i = limit - 1; i >= 0; i--) {
				if (arrayList[i].type == 8) {
					return arrayList[i].dTime;
				}
			}
			return 0;
		}

		/**
		 * Shifts every decode time by offset; the cut write uses it to move the first kept tag to
		 * 0.
		 */
		public void fixTimeStamp(int offset) {
			for (VideoTag tag : this) {
				tag.dTime += offset;
			}
		}

		/**
		 * Example: first tag at 5000 and newTimeStamp 0 shifts all tags by -5000.
		 */
		public void fixTimeStampTo(int newTimeStamp) {
			if (limit > 0) {
				fixTimeStamp(newTimeStamp - arrayList[0].dTime);
			}
		}

		/**
		 * Sorts the whole backing array by dTime, ascending, through Video.sort, including slots
		 * past limit.
		 */
		public void sortByTimeStamp() {
			Video.sort(arrayList, new Comparator<VideoTag>() {
				@Override
				public int compare(VideoTag c1, VideoTag c2) {
					return c1 == null ? c2 == null ? 0 : c2.dTime : c2 == null ? c1.dTime : c1.dTime - c2.dTime;
				}
			});
		}

		/**
		 * Same contract as Video's iterator: next() must follow a true hasNext().
		 */
		@Override
		public Iterator<VideoTag> iterator() {
			return new Iterator<VideoTag>() {
				private int i = 0;

				@Override
				public boolean hasNext() {
					while (i < limit) {
						if (arrayList[i] != null) {
							return true;
						}
						i++;
					}
					return false;
				}

				@Override
				public VideoTag next() {
					return arrayList[i++];
				}

				@Override
				public void remove() {
				}
			};
		}

		@Override
		public VideoClip clone() {
			VideoClip children = new VideoClip(fileName);
			if (aacConfig != null) {
				children.aacConfig = aacConfig.clone();
			}
			if (children.avcConfig != null) {
				children.avcConfig = avcConfig.clone();
			}
			if (arrayList != null) {
				children.arrayList = arrayList.clone();
			}
			children.limit = limit;

			if (avcConfig != null) {
				children.avcConfig = avcConfig;
			}
			if (aacConfig != null) {
				children.aacConfig = aacConfig;
			}
			// Each tag is cloned, so time stamps of the copy can change without touching the
			// original.
			for (int i = 0; i < limit; i++) {
				children.arrayList[i] = arrayList[i].clone();
			}
			return children;
		}

		@Override
		public String toString() {
			StringBuffer buffer = new StringBuffer();
			return buffer.append("VideoClip: limit:").append(limit)
						 .append(" capacity:").append(arrayList == null ? 0 : arrayList.length)
						 .append(" fileName:").append(fileName).toString();
		}

		public void show() {
			System.out.println(this);
			if (arrayList != null) {
				for (int i = 0; i < limit; i++) {
					System.out.printf("", i, arrayList[i]);
				}
			}
		}
	}

	/**
	 * Stream summary built from the AVC and AAC decoder configurations in the constructor, with
	 * the counters, sizes and time spans filled in by Video.getVideoConfig; the MP4 writer and FLV
	 * metadata read it.
	 */
	public static class VideoConfig {
		public int width;
		public int height;
		/**
		 * First video and audio codec bytes, in FLV layout.
		 */
		public byte videoCodecKey;
		public int keyFrameCount;
		public int videoCount;
		/**
		 * Times in ms: first and largest decode time of each track.
		 */
		public long videoTimeBegin;
		public long videoTimeEnd;
		public int timeScale = 1000;
		/**
		 * Sample rate in Hz from the AAC configuration, also used as the audio track's timescale.
		 */
		public int sampleRate;
		public byte audioCodecKey;
		public byte channels;
		public byte sbr;
		public byte ps;
		public byte audioType;
		public int audioCount;
		public long audioTimeBegin;
		public long audioTimeEnd;
		public long videoSize;
		public long audioSize;
		/**
		 * Bit reader state over byteStream: byte index plus bit index 0–7 from the most
		 * significant bit.
		 */
		private int bitPointer;
		private int bytePointer;
		private byte[] byteStream;
		/**
		 * Indexed by the 4-bit sampling frequency index; index 4 gives 44100.
		 */
		private static final int[] AUDIO_SAMPLE_RATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000,
				11025, 8000, 7350, 0, 0, 0 };

		public VideoConfig(byte[] avcConfig, byte[] aacConfig) {
			parseAvcConfig(avcConfig);
			parseAacConfig(aacConfig);
		}

		private void setByteStream(byte[] stream) {
			byteStream = stream;
			bytePointer = bitPointer = 0;
		}

		/**
		 * Reads bits most significant first; past the end of the stream it stops and returns what
		 * it has. Example: byte 0xA0, getBits(3) gives 101 = 5.
		 */
		private int getBits(int bitCount) {
			int result = 0;
			for (int i = 0; i < bitCount && bytePointer < byteStream.length; i++) {
				result = result << 1
						| (byteStream[bytePointer] >>> (7 - bitPointer)) & 0x1;
				if (++bitPointer > 7) {
					bitPointer = 0;
					bytePointer++;
				}
			}
			return result;
		}

		/**
		 * Bits left to read.
		 */
		private int getBitsRemaining() {
			return (byteStream.length - bytePointer) * 8 - bitPointer;
		}

		// reads ahead without moving the bit pointer
		private int prevBits(int bitCount) {
			// Saves and restores the pointers around getBits.
			int savedBitPointer = bitPointer;
			int savedBytePointer = bytePointer;
			int result = getBits(bitCount);
			bitPointer = savedBitPointer;
			bytePointer = savedBytePointer;
			return result;
		}

		/**
		 * Exp-Golomb: counts zero bits up to the first 1, then value = 2^n - 1 + the next n bits.
		 * Example: bits 001 11 give n = 2 and 3 + 3 = 6.
		 */
		private int getCodedUE() {
			int result = 0;
			while (bytePointer < byteStream.length && getBits(1) == 0) {
				result++;
			}
			return (1 << result) - 1 + getBits(result);
		}

		/**
		 * Maps unsigned codes to signed: 1→1, 2→-1, 3→2, 4→-2, 0→0.
		 */
		private int getCodedSE() {
			int code = getCodedUE();
			return code % 2 == 0 ? -(code >>> 1) : code + 1 >>> 1;
		}

		/**
		 * Parses the first SPS in an avcC record far enough to compute the cropped picture size;
		 * every other field is read only to move the bit pointer. Example: 120 by 68 macroblocks
		 * with bottom cropping 4 in 4:2:0 progressive video give 1920 by 1088 - 8 = 1080.
		 */
		private VideoConfig parseAvcConfig(byte[] avccBox) {
			if (avccBox == null || avccBox.length <= 9) {
				return this;
			}
			int first = 8;
			// Bytes 6–7 are the first SPS length; the SPS starts at byte 8.
			int count = (avccBox[6] & 0xff) << 8 | (avccBox[7] & 0xff);
			if (first + count > avccBox.length) {
				count = avccBox.length - first;
			}
			// first SPS without its NAL header and emulation prevention bytes
			Mp4Box data = new Mp4Box(new byte[avccBox.length - 9]);
			// Starts after the NAL header byte and drops each 0x03 that follows two zero bytes.
			for (int i = first + 1; i < first + count; i++) {
				if (!(avccBox[i] == 3 && avccBox[i - 1] == 0 && avccBox[i - 2] == 0)) {
					data.putByte(avccBox[i]);
				}
			}
			int spsLength = data.at();
			setByteStream(data.at(0).getBytes(spsLength));
			// profile_idc, then constraint flags and level (16 bits), then the SPS id.
			int profileIdc = getBits(8);
			getBits(16);
			getCodedUE();
			int separateColourPlane = 0;
			int chromaIdc = 1;
			// These profiles carry chroma format, bit depths and scaling matrices before the
			// common fields.
			if (profileIdc == 44 || profileIdc == 83 || profileIdc == 86
					|| profileIdc == 100 || profileIdc == 110 || profileIdc == 122
					|| profileIdc == 244) {
				chromaIdc = getCodedUE();
				if (chromaIdc == 3) {
					separateColourPlane = getBits(1);
				}
				getCodedUE();
				getCodedUE();
				getBits(1);
				// Scaling lists: 8 lists, or 12 for chroma format 3, of 16 or 64 delta-coded
				// entries, parsed only to advance the pointer.
				if (getBits(1) == 1) {
					int listCount = chromaIdc == 3 ? 12 : 8;
					for (int j = 0; j < listCount; j++) {
						getBits(1);
						int a = 8, b = 8;
						for (int i = 0; i < (j < 6 ? 16 : 64); i++) {
							if (b != 0) {
								b = (a + getCodedSE() + 256) % 256;
								if (b != 0) {
									a = b;
								}
							}
						}
					}
				}
			}
			// log2_max_frame_num, then the picture order count type, which decides which fields
			// follow.
			getCodedUE();
			int pocType = getCodedUE();
			if (pocType == 1) {
				getBits(1);
				getCodedSE();
				getCodedSE();
				int cycleCount = getCodedUE();
				for (int i = 0; i < cycleCount; i++) {
					getCodedSE();
				}
			} else if (pocType == 0) {
				getCodedUE();
			}
			// Reference frame count and the gaps flag.
			getCodedUE();
			getBits(1);
			// Sizes are coded minus one, in 16-pixel macroblocks.
			int picWidth = getCodedUE() + 1,
					picHeight = getCodedUE() + 1,
					frameMbsOnlyFlag = getBits(1);
			// Interlaced streams carry one more flag.
			if (frameMbsOnlyFlag == 0) {
				getBits(1);
			}
			// direct_8x8_inference flag, then the cropping flag.
			getBits(1);
			int cropLeft = 0, cropRight = 0, cropTop = 0, cropBottom = 0;
			if (getBits(1) == 1) {
				int cropUnitX, cropUnitY;
				// Crop units depend on the chroma format: one luma pixel for monochrome or
				// separate planes, otherwise 2 horizontally for 4:2:0 and 4:2:2 and 2 vertically
				// for 4:2:0, doubled vertically for interlaced streams.
				if ((separateColourPlane == 0 ? chromaIdc : 0) == 0) {
					cropUnitX = 1;
					cropUnitY = 2 - frameMbsOnlyFlag;
				} else {
					cropUnitX = chromaIdc != 0 && chromaIdc != 3 ? 2 : 1;
					cropUnitY = (chromaIdc == 1 ? 2 : 1) * (2 - frameMbsOnlyFlag);
				}
				cropLeft = getCodedUE() * cropUnitX;
				cropRight = getCodedUE() * cropUnitX;
				cropTop = getCodedUE() * cropUnitY;
				cropBottom = getCodedUE() * cropUnitY;
			}
			// Macroblock size minus the crop on both sides.
			width = picWidth * 16 - cropLeft - cropRight;
			height = picHeight * 16 - cropTop - cropBottom;
			return this;
		}

		/**
		 * 5-bit object type; the escape value 31 is replaced by the next 6 bits.
		 */
		private int getObjectType() {
			int type = getBits(5);
			if (type == 31) {
				type = getBits(6);
			}
			return type;
		}

		/**
		 * An index past the table raises ArrayIndexOutOfBoundsException; the 13–15 slots hold 0.
		 */
		private int getSampleRate() {
			return AUDIO_SAMPLE_RATES[getBits(4)];
		}

		/**
		 * Parses an AAC AudioSpecificConfig into sample rate, channels, object type and SBR/PS
		 * flags. Example: 0x11 0x90 gives type 2, frequency index 3 (48000) and channel
		 * configuration 2.
		 */
		private VideoConfig parseAacConfig(byte[] esdsMetaData) {
			if (esdsMetaData == null || esdsMetaData.length < 1) {
				return this;
			}
			setByteStream(esdsMetaData);
			int type = getObjectType(),
					sFreq = getSampleRate(),
					extSFreq = 0,
					channels = getBits(4),
					extChannels = 0,
					sbr = -1,
					ps = -1,
					extType;

			// Explicit SBR (type 5) or PS (type 29) signalling: an extension sample rate and
			// object type follow the core fields; type 29 takes this path only when the peeked
			// bits pass the test.
			if (type == 5 || (type == 29 && ((prevBits(3) & 0x03) == 0 || (prevBits(9) & 0x3f) != 0))) {
				if (type == 29) {
					ps = 1;
				}
				sbr = 1;
				type = 5;
				extSFreq = getSampleRate();
				extType = getObjectType();
				if (extType == 22) {
					extChannels = getBits(4);
				}
			} else {
				extType = 0;
			}
			// For extension type 36 the header is searched for a 24- or 32-bit marker; when it
			// matches, the sample rate and channel count are read from what follows.
			if (extType == 36) {
				getBits(5);
				if (prevBits(24) != 0x414c53) {
					getBits(24);
				}
				if (getBits(32) == 0x414c53) {
					sFreq = getBits(32);
					getBits(32); // block frame
					channels = getBits(16) + 1;
				}
			} else if (extType != 5) {
				// look for the sync extension
				for (int i = 0, remaining = getBitsRemaining(); i < remaining; i++) {
					// Slides one bit at a time through the remaining bits until the 11-bit marker
					// appears, then reads the implicit SBR flag and, after a second marker, the PS
					// flag.
					if (prevBits(11) == 0x2b7) {
						getBits(11);
						int syncType = getObjectType();
						sbr = getBits(1);
						if (syncType == 5 && sbr == 1) {
							extSFreq = getSampleRate();
							// An extension rate equal to the core rate means no SBR.
							if (sFreq == extSFreq) {
								sbr = 0;
							}
						}
						if (getBits(11) == 0x548) {
							ps = getBits(1);
						}
						break;
					}
					getBits(1);
				}
			}
			// SBR signalled this way forces PS off; PS means at least 2 output channels.
			if (sbr == 1) {
				ps = 0;
			}
			if (ps == 1) {
				extChannels = 2;
			}
			// The higher of the core and extension rates and the larger channel count are kept.
			sampleRate = sFreq > extSFreq ? sFreq : extSFreq;
			this.channels = (byte) (channels > extChannels ? channels : extChannels);
			audioType = (byte) type;
			this.sbr = (byte) sbr;
			this.ps = (byte) ps;
			return this;
		}

		@Override
		public String toString() {
			return String.format(
					"",
					width,
					height,
					videoCodecKey,
					keyFrameCount,
					videoCount,
					videoTimeBegin,
					videoTimeEnd,
					sampleRate,
					audioCodecKey,
					channels,
					sbr,
					ps,
					audioCount,
					audioTimeBegin,
					audioTimeEnd
					);
		}
	}
}
