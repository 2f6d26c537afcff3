package com.peldatia.android.dodolgarden.db;

/**
 * Contact search by name: a Hangul initial consonant (ㄱ … ㅎ) in the search text also matches any
 * syllable that starts with it, so "ㅎㄱ" and "홍길" both match "홍길동".
 */
public class SoundSearcher {
	private static final char HANGUL_BEGIN = 0xAC00;
	private static final char HANGUL_END = 0xD7A3;
	// syllables per initial consonant: 21 vowels * 28 finals
	private static final int INITIAL_STEP = 21 * 28;
	private static final char[] INITIALS = {
		'ㄱ', 'ㄲ', 'ㄴ', 'ㄷ', 'ㄸ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅃ', 'ㅅ',
		'ㅆ', 'ㅇ', 'ㅈ', 'ㅉ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ'
	};

	private static boolean isInitial(char c) {
		for (char initial : INITIALS) {
			if (initial == c) return true;
		}
		return false;
	}

	private static char getInitial(char c) {
		if (c < HANGUL_BEGIN || c > HANGUL_END) return c;
		return INITIALS[(c - HANGUL_BEGIN) / INITIAL_STEP];
	}

	private static boolean matchChar(char value, char search) {
		if (value == search) return true;
		return isInitial(search) && getInitial(value) == search;
	}

	/**
	 * True when search stands anywhere in value, letter by letter.
	 */
	public static boolean matchString(String value, String search) {
		if (value == null || search == null) return false;
		int searchLength = search.length();
		for (int start = 0; start + searchLength <= value.length(); start++) {
			int i = 0;
			while (i < searchLength && matchChar(value.charAt(start + i), search.charAt(i))) {
				i++;
			}
			if (i == searchLength) return true;
		}
		return false;
	}
}
