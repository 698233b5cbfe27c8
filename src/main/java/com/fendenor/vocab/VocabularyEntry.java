/*
 * Jackson bean for one vocabulary word as stored in a domain file: key and plural, entry type,
 * domain, a generated flag, four string lists and the description fields. The service test creates
 * entries through it (key "position", plural "positions") and then finds the plural in the
 * rewritten file, and its duplicate check matches "ACCOUNT" against the stored key account despite
 * the case difference.
 */
package com.fendenor.vocab;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One vocabulary word. The description fields are kept so that a write-back does not drop what
 * Description reads from the file. The plural is always written, even empty, since a search
 * needs it on the next read.
 */
public class VocabularyEntry {
    private String key;
    /**
     * ALWAYS at field level takes precedence over any inclusion rule set on the mapper, so even a
     * null plural is written out as null.
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    private String plural;
    private String entryType;
    private String domain;
    /**
     * A primitive, so it reads as false when the key is absent and is never null.
     */
    private boolean generated;
    /**
     * These four lists start empty; a JSON null for any of them replaces the list through its
     * setter.
     */
    private List<String> usage = new ArrayList<>();
    private List<String> insteadOf = new ArrayList<>();
    private List<String> links = new ArrayList<>();
    private List<String> composedOf = new ArrayList<>();
    private String description;
    /**
     * No default, so it stays null when absent; as Map<String, Object> it keeps whatever nested
     * JSON the file holds, which Jackson reads into maps, lists and scalars.
     */
    private Map<String, Object> descriptions;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getPlural() {
        return plural;
    }

    public void setPlural(String plural) {
        this.plural = plural;
    }

    public String getEntryType() {
        return entryType;
    }

    public void setEntryType(String entryType) {
        this.entryType = entryType;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public boolean isGenerated() {
        return generated;
    }

    public void setGenerated(boolean generated) {
        this.generated = generated;
    }

    public List<String> getUsage() {
        return usage;
    }

    public void setUsage(List<String> usage) {
        this.usage = usage;
    }

    public List<String> getInsteadOf() {
        return insteadOf;
    }

    public void setInsteadOf(List<String> insteadOf) {
        this.insteadOf = insteadOf;
    }

    public List<String> getLinks() {
        return links;
    }

    public void setLinks(List<String> links) {
        this.links = links;
    }

    public List<String> getComposedOf() {
        return composedOf;
    }

    public void setComposedOf(List<String> composedOf) {
        this.composedOf = composedOf;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, Object> getDescriptions() {
        return descriptions;
    }

    public void setDescriptions(Map<String, Object> descriptions) {
        this.descriptions = descriptions;
    }
}
