/*
 * Converts text between ECS emoji names written as :name:, Unicode emoji code points and image
 * spans. A static initializer indexes the emoji table by name and by source code point and
 * compiles one pattern for each form. Each public method scans its input with one of these
 * patterns and looks every match up in the indexes. It then either rewrites the string or attaches
 * an EmojiSpan through the shared toSpans loop.
 */
package com.brateria.util.emoji;

import android.content.Context;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiUtils {
	
	private static final Map<String, EntryInfo> ecsNameToEntry;
	private static final SparseArray<EntryInfo> cpFromToEntry;
	private static final Pattern ecsPattern;
	private static final Pattern cpFromPattern;
	
	static {
		int size = Emojis.all.size();
		Map<String, EntryInfo> nameToEntry = newHashMap(size);
		// Sized for two keys per entry, because an entry can be reached through both its Unicode
		// and its Softbank code point; a negative code point means the entry has none.
		Map<Integer, EntryInfo> cpToEntry = newHashMap(size*2);
		
		int max = Integer.MIN_VALUE;
		int min = Integer.MAX_VALUE;
		for(Emojis.Entry e: Emojis.all) {
			max = Math.max(e.ecsName.length(), max);
			min = Math.min(e.ecsName.length(), min);
			final EntryInfo info = new EntryInfo(e);
			nameToEntry.put(e.ecsName, info);
			if(e.unicodeCpFrom >= 0) cpToEntry.put(e.unicodeCpFrom, info);
			if(e.softbankCpFrom >= 0) cpToEntry.put(e.softbankCpFrom, info);
		}
		
		ecsNameToEntry = new HashMap<>(nameToEntry);
		cpFromToEntry = toSparseArray(cpToEntry);
		// The name length bounds come from the table, e.g. a shortest name of 2 and a longest of 8
		// give \:([\w\+\-]{2,8})\:, so colon-wrapped text outside that length is never matched.
		ecsPattern = Pattern.compile("\\:([\\w\\+\\-]{"+ min + "," + max + "})\\:");
		cpFromPattern = cpFromPattern(cpToEntry.keySet());
	}
	
	public static CharSequence ecsToSpans(CharSequence text, final Context context) {
		final Function<Matcher, Object> function = new Function<Matcher, Object>() {
			@Override public Object apply(Matcher m) {
				String ecsName = m.group(1);
				if(ecsName == null || ecsName.length() < 1) {
					return null;
				}
				else {
					return spanForEcsName(ecsName, context);
				}
			}
		};
		
		return toSpans(text, ecsPattern, function);
	}
	
	public static String ecsToNative(String ecsString) {
		// Below Jelly Bean the names are returned unchanged; newer versions get Unicode
		// characters.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? ecsToAscii(ecsString) : ecsToUnicode(ecsString);
	}
	
	public static String ecsToUnicode(String ecsString) {
		String ret = null;
		if(ecsString != null) {
			Matcher m = ecsPattern.matcher(ecsString);
			StringBuffer out = null;
			while(m.find()) {
				if(out == null) out = new StringBuffer();
				
				String ecsName = m.group(1);
				if(ecsName == null || ecsName.length() < 1) {
					m.appendReplacement(out, m.group());
				} else {
					EntryInfo info = ecsNameToEntry.get(ecsName);
					if(info != null && info.e.unicodeCpTo >= 0) {
						String unicodeCodePoint = new String(Character.toChars(info.e.unicodeCpTo));
						m.appendReplacement(out, unicodeCodePoint);
					}
					else {
						// Unknown names, and names with no Unicode target, are written back
						// unchanged; the name pattern admits no $ or \, so the matched text is
						// never read as a group reference.
						m.appendReplacement(out, m.group());
					}
				}
			}
			
			// When nothing matched, the same input instance is returned; null input gives null.
			ret = out == null ? ecsString : m.appendTail(out).toString();
		}
		
		return ret;
	}
	
	public static String ecsToAscii(String ecsString) {
		return ecsString;
	}
	
	public static String unicodeToEcs(String unicodeString) {
		String ret = null;
		if(unicodeString != null) {
			Matcher m = cpFromPattern.matcher(unicodeString);
			StringBuffer out = null;
			while(m.find()) {
				out = out == null ?  new StringBuffer() : out;
				// Every match is a single code point that is a key of cpFromToEntry, because the
				// pattern is built only from those keys.
				int cp = m.group().codePointAt(0);
				EntryInfo ei = cpFromToEntry.get(cp);
				m.appendReplacement(out, ":"+ei.e.ecsName+":");
			}
			ret = out == null ? unicodeString : m.appendTail(out).toString();
		}
		
		return ret;
	}
	
	public static CharSequence unicodeToSpans(CharSequence text, final Context context) {
		
		final Function<Matcher,Object> function = new Function<Matcher, Object>() {
			@Override public Object apply(Matcher m) {
				int cp = m.group().codePointAt(0);
				EntryInfo info = cpFromToEntry.get(cp);
				return spanForEcsName(info.e.ecsName, context);
			}
		};
		
		return toSpans(text,cpFromPattern,function);
	}
	
	private static CharSequence toSpans(
			CharSequence text, Pattern pattern, Function<Matcher, Object> function) {
		CharSequence retval = null;
		if(text != null) {
			int offset = 0;
			int textEnd = 0;
			Matcher m = pattern.matcher(text);
			while(m.find()) {
				Object span = function.apply(m);
				if(span == null) continue;
				
				// Lazy load at first postive match
				if(retval == null) {
					// A span at index 0 starts a new builder led by a zero-width space, which
					// shifts every later index by one (offset); otherwise the original text is
					// wrapped and spans are set at the match positions.
					if(m.start() == 0) {
						
						SpannableStringBuilder ssb = new SpannableStringBuilder();
						// Zero-width space so the span does not start at index 0
						ssb.append("\u200b");
						retval = ssb;
						offset++;
					}
					else {
						retval = SpannableString.valueOf(text);
					}
				}
				
				if(retval instanceof SpannableStringBuilder) {
					// Append the text preceding the match
					SpannableStringBuilder ssb = (SpannableStringBuilder)retval;
					// Copies the text since the previous copied match, including matches the
					// function rejected, so that builder index = offset + original index; e.g. a
					// match at 0..6 gets its span at 1..7.
					ssb.append(text, textEnd, m.start());
					// Append the current ECS name
					ssb.append(m.group());
					
					textEnd = m.end();
				}
				
				((Spannable)retval).setSpan(
						span,
						offset + m.start(),
						offset + m.end(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
			// Adds the text after the last span; the wrapping branch already holds the whole text.
			if(retval instanceof SpannableStringBuilder && textEnd < text.length()) {
				((SpannableStringBuilder)retval).append(text, textEnd, text.length());
			}
			
			if(retval == null) {
				retval = text;
			}
		}
		
		return retval;
	}
	
	private static Object spanForEcsName(String ecsName, Context context) {
		EmojiSpan retval = null;
		EntryInfo info = ecsNameToEntry.get(ecsName);
		if(info != null) {
			// Integer.MIN_VALUE marks an id not yet looked up. The lookup uses the entry's
			// resource name, or the ECS name when none is set. A result of 0 is cached too, so
			// that name never yields a span afterwards.
			if(info.resId == Integer.MIN_VALUE) {
				
				Emojis.Entry e = info.e;
				String resourceName = e.resourceName != null ? e.resourceName : ecsName;
				info.resId = context.getResources().getIdentifier(
						resourceName, "drawable", context.getPackageName());
			}
			
			if(info.resId != 0) {
				retval = new EmojiSpan(
						context.getApplicationContext(),
						info.resId,
						ecsName);
			}
		}
		
		return retval;
	}
	
	private static <A> SparseArray<A> toSparseArray(Map<Integer, A> m) {
		SparseArray<A> retval = new SparseArray<>(m.size());
		for(Map.Entry<Integer,A> e: m.entrySet()) {
			retval.put(e.getKey(), e.getValue());
		}
		
		return retval;
	}
	
	private static <K,V> Map<K,V> newHashMap(int initialCapacity) {
		return new HashMap<>(initialCapacity);
	}
	
	/**
	 * Merges sorted code points into runs of consecutive values and joins them as alternatives,
	 * e.g. 0x2600, 0x1F600, 0x1F601 and 0x1F602 become \x{2600}|[\x{1f600}-\x{1f602}].
	 */
	private static Pattern cpFromPattern(Set<Integer> cp) {
		List<Integer> cpSorted = new ArrayList<>(cp);
		Collections.sort(cpSorted);
		List<Range> ranges = new ArrayList<>();
		Range lastRange = null;
		for(Integer codePoint: cpSorted) {
			
			int i = codePoint;
			if(lastRange != null && lastRange.end == (i - 1)) {
				lastRange.end = i;
			}
			else {
				lastRange = new Range(i, i);
				ranges.add(lastRange);
			}
		}
		
		String pattern = "";
		for(Range range: ranges) {
			if(pattern.length() > 0) {
				pattern += "|";
			}
			
			pattern += range.start == range.end ?
					"\\x{" + Integer.toHexString(range.start) + "}" :
					"[\\x{" + Integer.toHexString(range.start) + "}-\\x{" + Integer.toHexString(range.end) + "}]";
		}
		
		return Pattern.compile(pattern);
	}
	
	private static class EntryInfo {
		final Emojis.Entry e;
		/**
		 * Volatile, so an id resolved on one thread is visible to others.
		 */
		volatile int resId = Integer.MIN_VALUE;
		
		EntryInfo(Emojis.Entry e) {
			this.e = e;
		}
	}
	
	/**
	 * Inclusive run of code points; end grows while consecutive values are merged.
	 */
	private static class Range {
		int start;
		int end;
		
		
		Range(int start, int end) {
			this.start = start;
			this.end = end;
		}
	}
}
