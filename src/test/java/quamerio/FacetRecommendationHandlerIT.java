/*
 * Integration test that drives a running Solr over HTTP on port 8983 and checks the recommendation
 * handler's replies. index() fills collection1 with five city/country documents, and
 * createSecondCore() builds a "cased" core from a copy of collection1's config. Each test calls
 * ask() against the root server with a core-prefixed path and compares the returned NamedList, or
 * its toString form, with expected text. unloadSecondCore() removes the extra core once all tests
 * have run.
 */
package quamerio;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.request.CoreAdminRequest;
import org.apache.solr.client.solrj.request.QueryRequest;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.NamedList;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Asks the handler inside the Solr that the build starts (see pom.xml) with the core of solr/.
 */
public class FacetRecommendationHandlerIT {

    private static final SolrServer ROOT = new HttpSolrServer("http://localhost:8983/solr");
    private static final SolrServer SOLR = new HttpSolrServer("http://localhost:8983/solr/collection1");

    @BeforeClass
    public static void index() throws Exception {
        // Clears documents left by earlier runs, so the counts asserted below are exact.
        SOLR.deleteByQuery("*:*");
        String[][] places = {{"New York", "USA"}, {"The New Yorker", "USA"}, {"New Orleans", "USA"},
                {"York", "England"}, {"Auckland", "New Zealand"}};
        for (int i = 0; i < places.length; i++) {
            SolrInputDocument doc = new SolrInputDocument();
            // Ids are the array indexes "0" to "4".
            doc.addField("id", String.valueOf(i));
            doc.addField("city", places[i][0]);
            doc.addField("country", places[i][1]);
            SOLR.add(doc);
        }
        // Without the commit the added documents stay invisible to searches and every count would
        // be 0.
        SOLR.commit();
    }

    /**
     * Adds a second core, loaded after collection1, whose schema keeps the case of the text field and
     * whose handler has no configured field.
     */
    @BeforeClass
    public static void createSecondCore() throws Exception {
        Path conf = Files.createDirectories(Paths.get("target/cased/conf"));
        String config = new String(Files.readAllBytes(Paths.get("solr/collection1/conf/solrconfig.xml")), "UTF-8");
        // Since "." does not match a line break, replaceAll blanks every config line that mentions
        // quamerio.field, leaving that core's handler without a configured field.
        Files.write(conf.resolve("solrconfig.xml"), config.replaceAll(".*quamerio.field.*", "").getBytes("UTF-8"));
        Files.copy(Paths.get("src/test/resources/cased-schema.xml"), conf.resolve("schema.xml"), REPLACE_EXISTING);
        CoreAdminRequest.Create create = new CoreAdminRequest.Create();
        create.setCoreName("cased");
        // The instance directory is target/cased, the parent of conf.
        create.setInstanceDir(conf.getParent().toAbsolutePath().toString());
        create.setDataDir(conf.resolveSibling("data").toAbsolutePath().toString());
        // Core admin requests go to the root server, not to a core.
        create.process(ROOT);
    }

    @AfterClass
    public static void unloadSecondCore() throws Exception {
        // The true argument also deletes the core's index.
        CoreAdminRequest.unloadCore("cased", true, ROOT);
    }

    /**
     * Params are alternating name/value pairs, so ("q", "new") becomes q=new. The path carries the
     * core name because the request is sent to the root server.
     */
    private static NamedList<Object> ask(String path, String... params) throws Exception {
        ModifiableSolrParams p = new ModifiableSolrParams();
        for (int i = 0; i < params.length; i += 2) {
            p.add(params[i], params[i + 1]);
        }
        QueryRequest request = new QueryRequest(p);
        request.setPath(path);
        return ROOT.request(request);
    }

    private static String recommend(String... params) throws Exception {
        // toString of the "recommendation" entry yields the {count=..., facets=...} text the tests
        // compare.
        return ask("/collection1/recommendation", params).get("recommendation").toString();
    }

    @Test
    public void suggestsValuesHoldingTheQueryAtAWordStartRankedByPosition() throws Exception {
        // "new yo" matches New York and The New Yorker, but not New Orleans.
        assertEquals("{count=2, facets={city={New York=1,The New Yorker=1}}}", recommend("q", "new yo"));
    }

    @Test
    public void requestFieldLimitAndFilterReplaceTheConfiguredOnes() throws Exception {
        // With the configured settings, "new" matches four documents (three cities plus Auckland
        // via New Zealand).
        assertEquals("{count=4, facets={country={New Zealand=1}, city={New Orleans=1,New York=1,The New Yorker=1}}}",
                recommend("q", "new"));
        // Restricting the field to city, limiting to 1 and filtering out New Orleans leaves one
        // value and a count of 1.
        assertEquals("{count=1, facets={city={New York=1}}}", recommend("q", "new",
                "quamerio.field", "city", "quamerio.limit", "1", "fq", "-city:\"New Orleans\""));
    }

    @Test
    public void answersAnErrorWithoutQFieldOrDfOrForAnUnknownField() throws Exception {
        // These failures come back as an "error" entry in the response rather than as an
        // exception.
        assertEquals("{msg=Request or Configuration needs to have a 'q' parameter, code=400}",
                ask("/collection1/recommendation").get("error").toString());
        assertEquals("{msg=Request or Configuration needs to have at least one 'quamerio.field' parameter, code=400}",
                ask("/cased/recommendation", "q", "new").get("error").toString());
        // An empty df counts as missing.
        assertEquals("{msg=RecommendationRequest needs to have a 'df' parameter, code=400}",
                ask("/collection1/recommendation", "q", "new", "df", "").get("error").toString());
        // An unknown field instead makes the request throw a SolrException carrying code 400.
        assertEquals(400, assertThrows(SolrException.class, () -> recommend("q", "new", "quamerio.field", "nosuch")).code());
    }

    @Test
    public void answersNothingWhenNoDocumentMatches() throws Exception {
        // No match yields a zero count and an empty facets list.
        assertEquals("{count=0, facets=[]}", recommend("q", "zzzz"));
    }

    @Test
    public void retriesAMisspeltQueryWithTheSpellcheckCollation() throws Exception {
        // "yrok" matches nothing as typed; the retry with the spellcheck collation finds the three
        // York documents.
        assertEquals("{count=3, facets={city={York=1,New York=1,The New Yorker=1}}}", recommend("q", "yrok"));
    }

    @Test
    public void solrListsTheHandlerWithItsDescriptionAndVersion() throws Exception {
        // findRecursive walks solr-mbeans, then QUERYHANDLER, then the handler's path to reach its
        // entry.
        NamedList<?> handler = (NamedList<?>) ask("/collection1/admin/mbeans", "cat", "QUERYHANDLER")
                .findRecursive("solr-mbeans", "QUERYHANDLER", "/recommendation");
        assertEquals("This handler creates recommendations for a faceted search", handler.get("description"));
        assertEquals("0.0.1", handler.get("version"));
    }
}
