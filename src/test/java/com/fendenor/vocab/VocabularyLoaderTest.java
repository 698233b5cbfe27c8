/*
 * Exercises the vocabulary loader against vocabulary JSON files that are copied into a fresh
 * temporary folder before each test, with the loader's base path pointed there. The tests cover
 * case-insensitive searches with abbreviation and plural matching, the fallback to the common
 * vocabulary once it is loaded, and exact-case validation. They also check that adds, updates and
 * removes rewrite the file, that failed or refused writes leave the file and memory unchanged,
 * nested description lookup, and reading from the classpath. Since the loader comes from
 * getInstance, setUp re-points its base path every time so that no test reads another test's
 * folder.
 */
package com.fendenor.vocab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class VocabularyLoaderTest {
    /**
     * Domain name that the loader maps to vocabulary-holdings.json, as the broken domain below
     * maps to vocabulary-broken.json.
     */
    private static final String DOMAIN = "holdings";

    /**
     * JUnit supplies a new folder for each test, so a file rewritten by one test never reaches the
     * next.
     */
    @TempDir
    Path folder;

    private final VocabularyLoader loader = VocabularyLoader.getInstance();

    /** Copies the test vocabularies into a fresh folder and points the loader at it. */
    public static void copyVocabularies(Path folder) throws IOException {
        // The common file is copied as well because several tests expect domain searches to fall
        // back to it.
        for (String name : new String[] {"vocabulary-holdings.json", "vocabulary-common.json"}) {
            try (InputStream in = VocabularyLoaderTest.class.getResourceAsStream("/" + name)) {
                // Files.copy without options refuses an existing target, which is why the folder
                // has to be fresh.
                Files.copy(in, folder.resolve(name));
            }
        }
    }

    @BeforeEach
    void setUp() throws IOException {
        copyVocabularies(folder);
        // This must run after the copy so that the loader reads the copied files rather than stale
        // ones.
        loader.setBasePath(folder.toString());
    }

    /**
     * Builds an entry in the tested domain, and the refusal tests pass a null or empty plural
     * through here.
     */
    private static VocabularyEntry entry(String key, String plural, String entryType) {
        VocabularyEntry entry = new VocabularyEntry();
        entry.setKey(key);
        entry.setPlural(plural);
        entry.setEntryType(entryType);
        entry.setDomain(DOMAIN);
        return entry;
    }

    private static List<String> keys(List<VocabularyEntry> entries) {
        // Returns keys in their original order, so the list assertions also check ordering.
        return entries.stream().map(VocabularyEntry::getKey).collect(Collectors.toList());
    }

    @Test
    void getVocabularyAddsComposedPropertiesAndAbbreviations() {
        Vocabulary vocabulary = loader.getVocabulary(DOMAIN);

        // The composed entry is expected to come last, after every entry read from the file.
        VocabularyEntry generated = vocabulary.getEntries().get(vocabulary.getEntries().size() - 1);
        assertEquals("accountBalance", generated.getKey());
        assertEquals("accountBalances", generated.getPlural());
        assertEquals("property", generated.getEntryType());
        assertTrue(generated.isGenerated());
        assertEquals(Map.of("acct", "account"), loader.getAbbreviations(DOMAIN));
    }

    @Test
    void searchesIgnoreCaseAndFallBackToCommonOnceLoaded() {
        // "ACCT" reaches account through the acct abbreviation despite its case, and "Accounts"
        // matches the plural.
        assertEquals("account", loader.search(DOMAIN, "ACCT").getKey());
        assertEquals("account", loader.search(DOMAIN, "Accounts").getKey());
        assertEquals("customerName", loader.searchBasedOnUsageField(DOMAIN, "CUSTOMER").getKey());
        assertEquals(List.of("status"), keys(loader.searchArray(DOMAIN, "STATUSES").getVocabArray()));
        // currency exists only in the common file and stays unfound until that vocabulary is
        // loaded on the next line, so the order of these steps matters.
        assertNull(loader.search(DOMAIN, "currency"));

        loader.getVocabulary(VocabularyLoader.COMMON);
        assertEquals("currency", loader.search(DOMAIN, "currency").getKey());
        assertEquals("currency", loader.searchArray(DOMAIN, "currencies").getVocabArray().get(0).getKey());
    }

    @Test
    void validateMatchesExactCaseInDomainThenCommon() {
        // Both vocabularies are loaded first so that validate can fall back to common.
        loader.getVocabulary(DOMAIN);
        loader.getVocabulary(VocabularyLoader.COMMON);

        assertEquals("account", loader.validate(DOMAIN, "accounts").getKey());
        assertEquals("currency", loader.validate(DOMAIN, "currency").getKey());
        // Unlike search, validate neither ignores case nor expands abbreviations.
        assertNull(loader.validate(DOMAIN, "Account"));
        assertNull(loader.validate(DOMAIN, "acct"));
    }

    @Test
    void propertiesByUsageAndWords() {
        assertEquals(List.of("accountId", "status"), keys(loader.getProperties(DOMAIN, "account")));
        assertEquals(List.of("account", "portfolio"), keys(loader.getWords(DOMAIN)));
    }

    @Test
    void addUpdateAndRemoveRewriteTheFile() throws IOException {
        // After the add, the file must hold the new plural and must keep existing descriptions,
        // and it must not contain the generated accountBalance.
        loader.addEntry(DOMAIN, entry("position", "positions", "word"));
        String file = Files.readString(folder.resolve("vocabulary-holdings.json"));
        assertTrue(file.contains("\"positions\""));
        assertTrue(file.contains("The amount held"), "descriptions survive the write-back");
        assertTrue(!file.contains("accountBalance"), "generated entries are not written");
        assertEquals("positions", loader.search(DOMAIN, "position").getPlural());

        loader.updateEntry(DOMAIN, entry("position", "positionen", "word"));
        assertEquals("positionen", loader.search(DOMAIN, "position").getPlural());

        loader.removeEntry(DOMAIN, "position");
        assertNull(loader.search(DOMAIN, "position"));
        // Checking for position followed by a quote matches only the key, since the plural
        // positions has an s before its quote.
        assertTrue(!Files.readString(folder.resolve("vocabulary-holdings.json")).contains("position\""));
        // Descriptions of untouched entries must survive the repeated rewrites.
        assertEquals("A customer account", loader.getDescriptions().get("account").findDescription(null, null));
    }

    @Test
    void editsAreRefusedWithTheirMessages() {
        assertEquals("Entry plural must be defined", assertThrows(IllegalArgumentException.class,
                () -> loader.addEntry(DOMAIN, entry("trade", null, "word"))).getMessage());
        assertEquals("Entry plural must be defined", assertThrows(IllegalArgumentException.class,
                () -> loader.addEntry(DOMAIN, entry("trade", "", "word"))).getMessage());
        // The key message is expected even though the plural is empty too.
        assertEquals("Entry key must be defined", assertThrows(IllegalArgumentException.class,
                () -> loader.addEntry(DOMAIN, entry("", "", "verb"))).getMessage());
        // The duplicate is found case-insensitively through the plural, because "Accounts" matches
        // the existing account.
        assertEquals("Item already exists as: account", assertThrows(IllegalArgumentException.class,
                () -> loader.addEntry(DOMAIN, entry("Accounts", "accountz", "word"))).getMessage());
        // An unknown key gives different exception types here: IllegalStateException on update and
        // IllegalArgumentException on remove.
        assertThrows(IllegalStateException.class, () -> loader.updateEntry(DOMAIN, entry("trade", "trades", "word")));
        assertThrows(IllegalArgumentException.class, () -> loader.removeEntry(DOMAIN, "trade"));
    }

    @Test
    void failedWriteIsThrownAndLeavesTheFileWhole() throws IOException {
        Path file = folder.resolve("vocabulary-holdings.json");
        String before = Files.readString(file);
        VocabularyEntry dated = entry("position", "positions", "word");
        // A date-valued description is expected to make the write fail, and the test then checks
        // that neither the file nor the in-memory vocabulary changed.
        dated.setDescriptions(Map.of("opened", LocalDate.of(2026, 1, 1)));
        assertThrows(IOException.class, () -> loader.addEntry(DOMAIN, dated));
        assertEquals(before, Files.readString(file));
        assertNull(loader.search(DOMAIN, "position"));
    }

    @Test
    void brokenFileIsNotWrittenOverAndLinksOutsideTheFileAreSkipped() throws IOException {
        Path file = folder.resolve("vocabulary-broken.json");
        // Truncated JSON makes the add fail while reading, so the file keeps its broken content.
        Files.writeString(file, "{\"entries\": [");
        assertThrows(UncheckedIOException.class, () -> loader.addEntry("broken", entry("position", "positions", "word")));
        assertEquals("{\"entries\": [", Files.readString(file));
        // a link to a term outside the file adds nothing
        Files.writeString(file, "{\"entries\": [{\"key\": \"loan\", \"plural\": \"loans\", \"entryType\": \"resource\","
                + " \"links\": [\"nothing\"]}, {\"key\": \"fee\", \"plural\": \"fees\", \"entryType\": \"subresource\"}]}");
        // Re-reading the repaired file yields exactly its two entries, which shows that the
        // unresolved link generated nothing.
        assertEquals(2, loader.getVocabulary("broken").getEntries().size());
    }

    @Test
    void descriptionsOfEntriesAndNestedKeys() {
        loader.getVocabulary(DOMAIN);
        Description account = loader.getDescriptions().get("account");

        assertEquals("A customer account", account.findDescription(null, null));
        // Each lookup gets a fresh empty stack alongside the path stack.
        assertEquals("Identifies the account", account.findDescription(path("accountId"), new Stack<>()));
        assertEquals("The amount held", account.findDescription(path("balance", "amount"), new Stack<>()));
        // an unknown nested key falls back to the description of its parent key
        assertEquals("Money held", account.findDescription(path("balance", "unknown"), new Stack<>()));
        // an unknown key at the top falls back to the entry's own description
        assertEquals("A customer account", account.findDescription(path("unknown"), new Stack<>()));
        // an unknown level is skipped and the next key is resolved at the same level
        assertEquals("Identifies the account", account.findDescription(path("unknown", "accountId"), new Stack<>()));
        // An entry without a description yields an empty string, not null.
        assertEquals("", loader.getDescriptions().get("status").findDescription(null, null));
    }

    /** A search stack whose top is the first key of the path. */
    private static Stack<String> path(String... keys) {
        Stack<String> stack = new Stack<>();
        // Pushing in reverse leaves the first key on top: for path("balance", "amount"), amount is
        // pushed first and balance is popped first.
        for (int i = keys.length - 1; i >= 0; i--) {
            stack.push(keys[i]);
        }
        return stack;
    }

    @Test
    void domainThatWouldLeaveTheFolderIsRefused() {
        // A domain containing "../" would resolve outside the base folder and is refused.
        assertThrows(IllegalArgumentException.class, () -> loader.getVocabulary("../holdings"));
    }

    @Test
    void readsFromTheClasspathWithoutBasePath() {
        // With an empty base path the loader reads from the classpath, so searches still work, but
        // the add fails with IOException and nothing is kept in memory.
        loader.setBasePath("");
        assertEquals("account", loader.search(DOMAIN, "acct").getKey());
        assertThrows(IOException.class, () -> loader.addEntry(DOMAIN, entry("position", "positions", "word")));
        assertNull(loader.search(DOMAIN, "position"));
    }
}
