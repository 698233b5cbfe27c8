package com.fendenor.vocab;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of one domain, as read from and written to vocabulary-&lt;domain&gt;.json.
 */
public class Vocabulary {
    private String domain;
    private List<VocabularyEntry> entries = new ArrayList<>();

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public List<VocabularyEntry> getEntries() {
        return entries;
    }

    public void setEntries(List<VocabularyEntry> entries) {
        this.entries = entries;
    }
}
