/*
 * Indexes one Vocabulary at construction into four maps and answers lookups from them. search,
 * searchTerm and searchBasedOnUsageField lowercase the term, so they ignore case, while validate
 * matches key or plural exactly. search returns a single entry, the last one written under that
 * term, whereas searchTerm returns every entry whose key or plural matches.
 */
package com.fendenor.vocab;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * This is vocabulary Search class to identify the entries by usage and vocabulary arrays 
 * 
 * 
 */
public class VocabularySearch {
	
	/**
	 * Last writer wins for a lowercase term: a later entry's key, plural or insteadOf alias
	 * replaces an earlier mapping.
	 */
	private final Map<String, VocabularyEntry> searchMap = new HashMap<>();
    private final Map<String, VocabularyEntry> validateMap = new HashMap<>();
    private final Map<String, VocabularyArray> searchMapArray = new HashMap<>();
    private final Map<String, VocabularyEntry> searchUsageMap = new HashMap<>();

    public VocabularySearch(Vocabulary vocab) {
        if(vocab==null) {
            throw new IllegalArgumentException("Vocab must be passed");
        }
        for(VocabularyEntry entry : vocab.getEntries()) {
        	searchMap.put(entry.getKey().toLowerCase(), entry);
        	// The plural must be non-null. An empty plural, allowed for verb and domain entries,
        	// is stored under "" but never found, because search rejects empty terms.
        	searchMap.put(entry.getPlural().toLowerCase(), entry);
        	// Each lowercase usage value points to the last entry that lists it.
        	entry.getUsage().stream().map(e -> e.toLowerCase()).forEach(e -> searchUsageMap.put(e,entry));
            validateMap.put(entry.getKey(), entry);
            validateMap.put(entry.getPlural(), entry);
            for(String key : entry.getInsteadOf()) {
                searchMap.put(key.toLowerCase(), entry);
            }
            
            // If the key and plural are equal ignoring case, for example "data"/"data", the entry
            // is added once, under its key.
            if(searchMapArray.containsKey(entry.getKey().toLowerCase())) {
            	VocabularyArray existingArray = searchMapArray.get(entry.getKey().toLowerCase());
            	existingArray.addingEntryToArray(entry);
            	searchMapArray.put(entry.getKey().toLowerCase(), existingArray);
            	if(!StringUtils.isBlank(entry.getPlural()) && !entry.getPlural().equalsIgnoreCase(entry.getKey())){
	            	if(searchMapArray.containsKey(entry.getPlural().toLowerCase())) {
	                	VocabularyArray existingPluralArray = searchMapArray.get(entry.getPlural().toLowerCase());
	                	existingPluralArray.addingEntryToArray(entry);
	                    searchMapArray.put(entry.getPlural().toLowerCase(), existingPluralArray);
	            	}
	            	else {
	                    VocabularyArray entriesArray = new VocabularyArray();
	                    entriesArray.addingEntryToArray(entry);
	                    searchMapArray.put(entry.getPlural().toLowerCase(), entriesArray);
	            	}
            	}
            }
            else {
                VocabularyArray entriesArray = new VocabularyArray();
                entriesArray.addingEntryToArray(entry);
            	searchMapArray.put(entry.getKey().toLowerCase(), entriesArray);
            	if(!StringUtils.isBlank(entry.getPlural()) && !entry.getPlural().equalsIgnoreCase(entry.getKey())){
	            	if(searchMapArray.containsKey(entry.getPlural().toLowerCase())) {
	                	VocabularyArray existingPluralArray = searchMapArray.get(entry.getPlural().toLowerCase());
	                	existingPluralArray.addingEntryToArray(entry);
	                    searchMapArray.put(entry.getPlural().toLowerCase(), existingPluralArray);
	            	}
	            	else {	            		
	                    VocabularyArray pluralEntriesArray = new VocabularyArray();
	                    pluralEntriesArray.addingEntryToArray(entry);
	            		searchMapArray.put(entry.getPlural().toLowerCase(), pluralEntriesArray);
	            	}
            	}
            }
        }
    }

    public VocabularyEntry search(String term) {
        if(term!=null && !term.isEmpty()) {
            return searchMap.get(term.toLowerCase());
        } else {
            return null;
        }
    }

    public VocabularyEntry searchBasedOnUsageField(String term) {
    	if(term!=null && !term.isEmpty()) {
			return searchUsageMap.get(term.toLowerCase());
        } else {
            return null;
        }
    }
    
    public VocabularyArray searchTerm(String term) {
        if(term!=null && !term.isEmpty()) {
            return searchMapArray.get(term.toLowerCase());
        } else {
            return null;
        }
	}

    /**
     * Case-sensitive. A null term just returns null, since HashMap accepts a null lookup.
     */
    public VocabularyEntry validate(String term) {
        return validateMap.get(term);
    }
}
