/*
 * Collects entries that share a search term, in insertion order; both methods hand back the same
 * live list, not a copy.
 */
package com.fendenor.vocab;

import java.util.ArrayList;
import java.util.List;

public class VocabularyArray {
	private final List<VocabularyEntry> vocabArray = new ArrayList<>();
	
	public List<VocabularyEntry> getVocabArray() {
		return vocabArray;
	}
	
	public List<VocabularyEntry> addingEntryToArray(VocabularyEntry entry) {
		vocabArray.add(entry);
		return vocabArray;
	}
}
