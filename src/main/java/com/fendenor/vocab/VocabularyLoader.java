/*
 * Loads one vocabulary JSON file per domain, from the file system or the classpath, and caches it
 * for 60 seconds in a single shared instance. Each load adds generated property entries for
 * resources, records insteadOf aliases, builds a VocabularySearch index and collects Description
 * trees by entry key. Most search methods load the domain first and fall back to the common
 * domain's index on a miss. addEntry, removeEntry and updateEntry change the cached Vocabulary,
 * drop it from the cache and write the domain's own entries back to its file, so the next read
 * reloads from disk.
 */
package com.fendenor.vocab;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fendenor.irf.config.BeanAccessor;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.util.URLHelper;
import com.fendenor.irf.vocab.VocabProcessor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

/**
 * This is vocabulary loader class to load vocabulary from vocabulary-x.json file and search based on entry type and usage
 * 
 * 
 */
public class VocabularyLoader {
    /**
     * Fallback domain for lookups. No search method loads it, so the fallback finds nothing until
     * common has been loaded through getVocabulary by some earlier call.
     */
    public static final String COMMON = "common";
    /**
     * Stays null until setBasePath or checkBasePath sets it. checkBasePath defaults it to
     * "classpath:/", which sends reads to readFromClasspathFile.
     */
    private String basePath = null;
    private static VocabularyLoader instance;
    // The instance is shared by every request, so each cache map is synchronized.
    private final Map<String, Vocabulary> vocabs = Collections.synchronizedMap(new HashMap<>());
    /**
     * Time in milliseconds of each domain's last load, used by getVocabulary for the 60-second
     * expiry. init does not clear it.
     */
    private final Map<String, Long> vocabLoadTimes = Collections.synchronizedMap(new HashMap<>());
    /**
     * One index per domain, replaced on every reload. clear() leaves the old index in place until
     * getVocabulary rebuilds it.
     */
    private final Map<String, VocabularySearch> searches = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, Description> descriptions = Collections.synchronizedMap(new LinkedHashMap<>());
	/**
	 * Per domain, maps each insteadOf alias to the key of the entry that declares it; a later
	 * entry with the same alias overwrites the earlier one.
	 */
	private final Map<String, Map<String, String>> abbreviation = Collections.synchronizedMap(new HashMap<>());
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private static final String PROPERTY = "property";
    
    /**
     * Read only in getVocabulary. While it is false, no Id, Name or Status properties are
     * generated for resources.
     */
    private boolean addGeneratedEntries = false;
    
    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized VocabularyLoader getInstance() {
    	if(instance == null) {
    		instance = new VocabularyLoader();
    	}
    	return instance;
    }
    
    private VocabularyLoader() {
        // singleton
    }

    /**
     * Empties the caches so the next lookups reload from the new base path. It leaves descriptions
     * and load times in place.
     */
    private void init() {
        vocabs.clear();
        searches.clear();
        abbreviation.clear();
        }

    /**
     * Searches the domain vocabulary for the term, falling back to the common vocabulary
     * 
     * @param domain
     * @param term
     */
    public VocabularyEntry search(String domain, String term) {
        VocabularyEntry entry = null;

        // Called for its side effect: the domain is loaded or refreshed, so searches holds its
        // index when the next line reads it.
        getVocabulary(domain);
        VocabularySearch domainSearch = searches.get(domain);
        entry = domainSearch.search(term);
        if(entry==null) {
            VocabularySearch commonSearch = searches.get(COMMON);
            if(commonSearch!=null) {            
                entry = commonSearch.search(term);
            }
        }       
        
        return entry;
        }

    public VocabularyEntry searchBasedOnUsageField(String domain, String usageField) {
    	VocabularyEntry entry = null;

    	getVocabulary(domain);
    	VocabularySearch domainSearch = searches.get(domain);
    	entry = domainSearch.searchBasedOnUsageField(usageField);
    	if(entry==null) {
    		VocabularySearch commonSearch = searches.get(COMMON);
    		if(commonSearch!=null) {            
    			entry = commonSearch.searchBasedOnUsageField(usageField);
    		}
    	}       

    	return entry;
    }

    /**
     * Returns every entry whose key or plural matches, domain first, then common. addEntry,
     * removeEntry and updateEntry use it to find conflicts.
     */
    public VocabularyArray searchArray(String domain, String term) {
        VocabularyArray entryArray = null;

        getVocabulary(domain);
        VocabularySearch domainSearch = searches.get(domain);
        entryArray = domainSearch.searchTerm(term);
        if(entryArray==null) {
    		VocabularySearch commonSearch = searches.get(COMMON);
    		if(commonSearch!=null) {
    			entryArray = commonSearch.searchTerm(term);
    		}
    	}       

        return entryArray;
        }

    /**
     * Unlike the other lookups, this does not load anything and matches case-sensitively. Both the
     * domain and common indexes must already exist, or these calls throw NullPointerException.
     */
    public VocabularyEntry validate(String domain, String term) {
        VocabularyEntry entry = null;
        VocabularySearch domainSearch = searches.get(domain);
        entry = domainSearch.validate(term);
        if(entry==null) {
            VocabularySearch commonSearch = searches.get(COMMON);
            entry = commonSearch.validate(term);
    	}
    	
        return entry;
    }

    public Vocabulary getVocabulary(String domain) {
        long now = System.currentTimeMillis();
        Long last = vocabLoadTimes.get(domain);
        if(last!=null) {
            // Example: a domain loaded at 1000 ms and read at 62000 ms gives timeout 2000 > 1000,
            // so it is evicted and reread. At 61000 ms, 1000 is not greater than 1000, so the
            // cache still holds.
            long timeout = now - 60000L;
            if(timeout > last) {
                vocabs.remove(domain);
            }
        }
        Vocabulary cached = vocabs.get(domain);
        if(cached != null) {
            return cached;
        }
        checkBasePath();
        // JSON fields with no matching Vocabulary property are skipped instead of failing the
        // read.
        ObjectMapper om = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        String pathname = vocabularyPath(domain);
        logger.info("Refreshing vocab from disk: " + pathname);
        Vocabulary vocabulary = null;
        if(pathname.startsWith("classpath:")) {
        	vocabulary = readFromClasspathFile(om, pathname);
        } else {
        	vocabulary = readFromNonClasspathFile( om, pathname);
        }
        vocabulary.setDomain(domain);
        // A synchronized map uses itself as the lock, so this block excludes clear() and single
        // calls on vocabs while the caches are filled. The file is read before the lock is taken,
        // so two threads can both load, and the later put wins.
        synchronized(vocabs) {
            vocabLoadTimes.put(domain, System.currentTimeMillis());
            // Keys as read from the file. Generated entries are skipped when their key is already
            // among them.
            List<String> ids = new ArrayList<>();
            for(VocabularyEntry entry : vocabulary.getEntries()) {
                ids.add(entry.getKey());
            }
            List<VocabularyEntry> toAdd = new ArrayList<>();
            Map<String, String> abbreviations = new HashMap<>();
            for(VocabularyEntry entry : vocabulary.getEntries()) {
            	if("resource".equalsIgnoreCase(entry.getEntryType())) {
                	if(addGeneratedEntries) {
                		addGeneratedEntries(ids, toAdd, entry);
                	}
                	addSubResourceEntries(ids, toAdd, entry, vocabulary);
                }
                for(String ab : entry.getInsteadOf()) {
                    abbreviations.put(ab, entry.getKey());
                }
            }
            // Appended only after the loop, because adding to getEntries() while iterating it
            // would raise ConcurrentModificationException.
            vocabulary.getEntries().addAll(toAdd);

            vocabs.put(domain, vocabulary);
            abbreviation.put(domain, abbreviations);
            // Built after the generated entries are appended, so they can be found by search too.
            searches.put(domain, new VocabularySearch(vocabulary));
        }
        return vocabulary;
    }

    /**
     * For each link of a resource, looks up the linked entry by key, ignoring case, and takes its
     * subresources. Each one yields a property whose key is the resource key followed by
     * URLHelper.toUpperCaseFirstLetter of the subresource key, and likewise for the plural.
     */
    private void addSubResourceEntries(List<String> ids, List<VocabularyEntry> toAdd, VocabularyEntry entry,
			Vocabulary vocabulary) {
		for(String link : entry.getLinks()) {
        	VocabularyEntry parent = findEntry(vocabulary, link);
        	List<VocabularyEntry> kids = getSubResources(vocabulary, parent);
        	for(VocabularyEntry kid : kids) {                	
        		VocabularyEntry identry = new VocabularyEntry();
        		identry.setKey(entry.getKey()+URLHelper.toUpperCaseFirstLetter(kid.getKey()));
        		identry.setPlural(entry.getKey()+URLHelper.toUpperCaseFirstLetter(kid.getPlural()));
        		identry.setEntryType(PROPERTY);
        		identry.setGenerated(true);
        		if(!ids.contains(identry.getKey())) {
        			toAdd.add(identry);
        		}                	
        	}
        }
	}

	/**
	 * Reads the file twice: once as a Jackson tree for the Vocabulary, and once with org.json for
	 * descriptions. Descriptions are keyed only by entry key, so a later domain overwrites the
	 * same key. Only an IOException is caught and logged; a missing file yields an empty
	 * Vocabulary, and a file that is there but can't be read is thrown as UncheckedIOException, so
	 * that no edit writes over it.
	 */
	private Vocabulary readFromNonClasspathFile(ObjectMapper objectMapper, String pathname) {
		Vocabulary vocabulary = null;
		
		try {
            File f = new File(pathname);
            JsonNode json = objectMapper.readTree(f);
            JSONObject vocabularyJSON = new JSONObject(FileUtils.readFileToString(f, StandardCharsets.UTF_8));
            // A file without an "entries" array, or an entry without a string "key", throws
            // org.json's unchecked JSONException, which the IOException handler below does not
            // catch.
            for(Object jsonObject : vocabularyJSON.getJSONArray("entries")) {
                descriptions.put(((JSONObject) jsonObject).getString("key"), new Description((JSONObject) jsonObject, null));
            }
            vocabulary = objectMapper.convertValue(json, Vocabulary.class);
        } catch (IOException e) {
        	logger.error(e.getMessage(), e);
        	if (new File(pathname).exists()) {
        		throw new UncheckedIOException(e);
        	}
        	vocabulary = new Vocabulary();
        }
		
		return vocabulary;
	}
	
	private Vocabulary readFromClasspathFile(ObjectMapper objectMapper, String pathname) {
		Vocabulary vocabulary = null;
		
        String pathToRead = pathname.substring("classpath:".length());
        String content = null;
        try {
            // Keeps only the file name, e.g. "//vocabulary-x.json" becomes "vocabulary-x.json", so
            // any folder part of the base path is ignored.
            String resourceToRead = pathToRead.substring(pathToRead.lastIndexOf('/') + 1);
            List<Resource> mappingLocations = getResources(resourceToRead);
            // When several classpath roots hold the file, the last one listed supplies the
            // content.
            for (Resource res : mappingLocations) {             
	            if (res.getFilename().contains(resourceToRead)){
	            	content = getFileContentAsString(res);
	            }
            }
            
            // If no resource matched, content is still null and parsing fails. An empty string
            // from a failed read fails the same way.
            JSONObject vocabularyJSON = new JSONObject(content);
            for(Object json : vocabularyJSON.getJSONArray("entries")) {
                descriptions.put(((JSONObject) json).getString("key"), new Description((JSONObject) json, null));
            }
            vocabulary = objectMapper.readValue(content, Vocabulary.class);
        } catch (Exception e) {
            logger.error("Can't load properties file from," + pathname, e);
            vocabulary = new Vocabulary();
        }
		return vocabulary;
	}
	
	private List<Resource> getResources(String resourceToRead) throws IOException {
		ClassLoader cl = this.getClass().getClassLoader();
		ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver(cl);
		// The "classpath*:" prefix makes Spring collect matches from every classpath root, not
		// only the first.
		Resource[] resources = resolver.getResources("classpath*:/" + resourceToRead);

	    return Arrays.stream(resources)
	      .filter(e -> e.getFilename().contains(resourceToRead))
	      .collect(Collectors.toList());
	}
	
    /**
     * Returns "" on a read error and logs it only at debug level.
     */
    private String getFileContentAsString(Resource resource) {
        try (InputStream inputStream = resource.getInputStream()) {
            return IOUtils.toString(inputStream, StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            logger.debug(e.getMessage());
            return "";
        }
    }

	/**
	 * Example: resource "order" gets "orderId"/"orderIds", "orderName"/"orderNames" and
	 * "orderStatus"/"orderStatuses", each only if that key is not already in the file.
	 */
	private void addGeneratedEntries(List<String> ids, List<VocabularyEntry> toAdd, VocabularyEntry entry) {
		if(!ids.contains(entry.getKey()+"Id")) {
		    VocabularyEntry identry = new VocabularyEntry();
		    identry.setKey(entry.getKey()+"Id");
		    identry.setPlural(entry.getKey()+"Ids");
		    identry.setEntryType(PROPERTY);
		    identry.setGenerated(true);
		    
		    toAdd.add(identry);
		}
		if(!ids.contains(entry.getKey()+"Name")) {
		    VocabularyEntry identry = new VocabularyEntry();
		    identry.setKey(entry.getKey()+"Name");
		    identry.setPlural(entry.getKey()+"Names");
		    identry.setEntryType(PROPERTY);
		    identry.setGenerated(true);
		    toAdd.add(identry);
		}      	
		if(!ids.contains(entry.getKey()+"Status")) {
		    VocabularyEntry identry = new VocabularyEntry();
		    identry.setKey(entry.getKey()+"Status");
		    identry.setPlural(entry.getKey()+"Statuses");
		    identry.setEntryType(PROPERTY);
		    identry.setGenerated(true);
		    toAdd.add(identry);
		}              	
	}
    
    /**
     * Persists only entries that are not generated and belong to this domain. Entries from common
     * and derived keys are never written back. A vocabulary read from the classpath can't be
     * written, and a failed write is thrown with the file left as it was.
     */
    public void update(Vocabulary vocab) throws IOException {
    	if(vocab==null||vocab.getDomain()==null || vocab.getDomain().isEmpty()) {
    		throw new IllegalArgumentException("Domain must be defined");
    	}
    	JsonFactory jf = new JsonFactory(); 
    	ObjectMapper om = new ObjectMapper(jf);
    	checkBasePath();
    	String pathname = vocabularyPath(vocab.getDomain());
    	if(pathname.startsWith("classpath:")) {
    		throw new IOException("Cannot write a vocabulary read from the classpath: " + pathname);
    	}
    	File baseFolder = new File(basePath);
    	Vocabulary toWrite = new Vocabulary();
    	toWrite.setDomain(vocab.getDomain());
    	List<VocabularyEntry> toAdd = new ArrayList<>();
    	for(VocabularyEntry entry : vocab.getEntries()) {
    		// Each entry needs a non-null domain here. An entry added through addEntry is
    		// persisted only if its own domain field equals this domain.
    		if(!entry.isGenerated() && entry.getDomain().equals(vocab.getDomain())) {
    			toAdd.add(entry);
    		}
    	}
    	toWrite.getEntries().addAll(toAdd);
    	File file = new File(pathname);
    	logger.info(file.getAbsolutePath());
    	logger.info(baseFolder.getAbsolutePath());  	
		try {
			om.enable(SerializationFeature.INDENT_OUTPUT);
			om.setSerializationInclusion(JsonInclude.Include.NON_NULL);
			// The second call replaces the first; NON_EMPTY also leaves out nulls, so empty
			// strings and collections are omitted too.
			om.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
      final String jsonTmp = om.writeValueAsString(toWrite);
      // Counts characters, not bytes, with integer division. 1500 characters logs 1, and the
      // warning fires only above 1024, about a million characters.
      final int size = jsonTmp.length() / 1024;
      logger.info("Writing out vocab with size in kb: " + size);
      if (size > 1024) {
        logger.warn("Writing out vocab with size in kb: " + size);
      } 
        	// Written beside the file and then moved over it, so a failed write leaves the file whole.
        	File part = new File(pathname + ".part");
        	FileUtils.writeStringToFile(part, jsonTmp, StandardCharsets.UTF_8);
        	Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    	} catch (IOException e) {
    		logger.error(e.getMessage(), e);
    		throw e;
    	}
    }

    /**
     * Rejects a key that already matches any key or plural, case-insensitively, in the domain or
     * common. Saves to disk through clear(), which throws when the file can't be written.
     */
    public void addEntry(String domain, VocabularyEntry entry) throws IllegalArgumentException, IOException {
    	validateEntry(domain, entry);
    	Vocabulary vocab = getVocabulary(domain);
    	VocabularyArray old = searchArray(domain, entry.getKey());
    	if(old!=null) {
    		throw new IllegalArgumentException("Item already exists as: " + old.getVocabArray().get(0).getKey());
    	}
    	// Changes the cached Vocabulary in place. clear() then evicts it and writes the file.
    	vocab.getEntries().add(entry);
    	clear(domain, vocab);
    }
    
    public void removeEntry(String domain, String key) throws IOException {
    	Vocabulary vocab = getVocabulary(domain);
    	// Matches key or plural, ignoring case, in the domain and then in common. Entries found
    	// only in common are not in this list, so nothing is removed, yet the file is still
    	// rewritten.
    	VocabularyArray old = searchArray(domain, key);
    	if(old==null) {
    		throw new IllegalArgumentException("Cannot remove item that does not exists: " + key);
    	}
    	for(VocabularyEntry entry : old.getVocabArray()) {
    		vocab.getEntries().remove(entry);
    	}
    	clear(domain, vocab);
    }

    private void clear(String domain, Vocabulary vocab) throws IOException {
		synchronized(vocabs) {
    		// Eviction comes before the write, so if update throws, the in-memory change is
    		// dropped and the next getVocabulary rereads the unchanged file.
    		vocabs.remove(domain);
    		abbreviation.remove(domain);
    		update(vocab);
    	}
    }
    
	private void validateEntry(String domain, VocabularyEntry entry) throws IllegalArgumentException {
    	if(domain==null||domain.isEmpty()) {
    		throw new IllegalArgumentException("Domain must be defined");
    	}
    	if(entry==null) {
    		throw new IllegalArgumentException("Entry must be defined");
    	}
    	if(entry.getKey()==null||entry.getKey().isEmpty()) {
    		throw new IllegalArgumentException("Entry key must be defined");
    	}
    	// The plural may be empty only for entry type "verb" or "domain", matched
    	// case-sensitively; it may never be null.
    	if(entry.getPlural()==null||(entry.getPlural().isEmpty() && !verbOrDomainEquals(entry))) {
    		throw new IllegalArgumentException("Entry plural must be defined");
    	}
	}
    
    private static boolean verbOrDomainEquals(VocabularyEntry entry) {
		return "verb".equals(entry.getEntryType()) || "domain".equals(entry.getEntryType());
	}
    
    /**
     * Does not load anything. It returns null for a domain that is not loaded or was evicted by
     * clear() until the next getVocabulary.
     */
    public Map<String, String> getAbbreviations(String domainId) {
        return abbreviation.get(domainId);
        }

    public void setBasePath(String bPath) {
        // Sets the path when unset. It is replaced only when it differs and the current path is
        // non-empty. Changing it clears the caches.
        if(this.basePath==null||(!this.basePath.equals(bPath) && isBasePathSet())) {
            this.basePath = bPath;
            init();
        }
    }

	private boolean isBasePathSet() {
		return basePath != null && !basePath.isEmpty();
	}

    private String vocabularyPath(String domain) {
        String fileName = "vocabulary-" + domain + ".json";
        // Rejects a domain that holds a path separator. For example, "a/b" gives
        // "vocabulary-a/b.json", whose name is "b.json". A null domain becomes
        // "vocabulary-null.json".
        if (!new File(fileName).getName().equals(fileName)) {
            throw new IllegalArgumentException("Invalid domain: " + domain);
        }
        return basePath + "/" + fileName;
    }
    
    /**
     * The bean is consulted only while no path is set. A null or empty result falls back to the
     * classpath root.
     */
    private void checkBasePath() {
        if(this.basePath==null) {
            VocabProcessor vocabProcessor = (VocabProcessor) BeanAccessor.getInstance().getBean("vocabProcessor");
            if(vocabProcessor!=null) {
                basePath = vocabProcessor.getBasePath();
            }
        }
        if(this.basePath==null||this.basePath.isEmpty()) {
            this.basePath = "classpath:/";
        }
    }

    public List<VocabularyEntry> getProperties(String domainId, String type) {
        List<VocabularyEntry> list = new ArrayList<>();
        Vocabulary vocab = getVocabulary(domainId);
        for(VocabularyEntry entry: vocab.getEntries()) {
            // The entry type is compared ignoring case, but the usage value must match exactly.
            // Generated properties are included.
            if( PROPERTY.equalsIgnoreCase(entry.getEntryType()) && entry.getUsage().contains(type) ) {
                list.add(entry);
            }
        }
        return list;
    }

    public List<VocabularyEntry> getWords(String domainId) {
        List<VocabularyEntry> list = new ArrayList<>();
        Vocabulary vocab = getVocabulary(domainId);
        for(VocabularyEntry entry: vocab.getEntries()) {
            if( "word".equalsIgnoreCase(entry.getEntryType())||"resource".equalsIgnoreCase(entry.getEntryType()) ) {
                list.add(entry);
            }
        }
        return list;
    }

    /**
     * The parent's composedOf must contain the subresource key exactly. A parent that is not in
     * the file has no subresources.
     */
    private List<VocabularyEntry> getSubResources(Vocabulary vocab, VocabularyEntry parent) {
        List<VocabularyEntry> list = new ArrayList<>();
        for(VocabularyEntry entry: vocab.getEntries()) {
            if( "subresource".equalsIgnoreCase(entry.getEntryType())&&parent!=null&&parent.getComposedOf().contains(entry.getKey()) ) {
                list.add(entry);
            }
        }
        return list;
    }

    /**
     * Returns the first entry whose key equals the term, ignoring case, or null. A null makes
     * getSubResources return an empty list.
     */
    private VocabularyEntry findEntry(Vocabulary vocab, String term) {
        for(VocabularyEntry entry: vocab.getEntries()) {
            if(entry.getKey().equalsIgnoreCase(term)) {
            	return entry;
            }
        }
        return null;
    }

    public void updateEntry(String domain, VocabularyEntry entry) throws IOException {
    	validateEntry(domain, entry);
    	Vocabulary vocab = getVocabulary(domain);
    	// Every entry whose key or plural matches the new key is removed before the new one is
    	// added. A key that is unknown throws IllegalStateException, unlike addEntry and
    	// removeEntry.
    	VocabularyArray old = searchArray(domain, entry.getKey());
    	if(old==null) {
    		throw new IllegalStateException("Item does not exists: " + entry.getKey());
    	}
    	for(VocabularyEntry oldVal : old.getVocabArray()) {
    		vocab.getEntries().remove(oldVal);
    	}
    	vocab.getEntries().add(entry);
    	logger.info("Updating: " + entry.getKey());
    	clear(domain, vocab);
    }

    /**
     * Returns the shared live map, which holds entries from every domain loaded so far.
     */
    public Map<String, Description> getDescriptions() {
        return descriptions;
    }

}
