package quamerio;

import static org.junit.Assert.assertEquals;

import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.request.QueryRequest;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.NamedList;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Asks the handler inside the Solr that the build starts (see pom.xml) with the core of solr/.
 */
public class FacetRecommendationHandlerIT {

    private static final SolrServer SOLR = new HttpSolrServer("http://localhost:8983/solr/collection1");

    @BeforeClass
    public static void index() throws Exception {
        SOLR.deleteByQuery("*:*");
        String[][] places = {{"New York", "USA"}, {"The New Yorker", "USA"}, {"New Orleans", "USA"},
                {"York", "England"}, {"Auckland", "New Zealand"}};
        for (int i = 0; i < places.length; i++) {
            SolrInputDocument doc = new SolrInputDocument();
            doc.addField("id", String.valueOf(i));
            doc.addField("city", places[i][0]);
            doc.addField("country", places[i][1]);
            SOLR.add(doc);
        }
        SOLR.commit();
    }

    private static NamedList<Object> ask(String path, String... params) throws Exception {
        ModifiableSolrParams p = new ModifiableSolrParams();
        for (int i = 0; i < params.length; i += 2) {
            p.add(params[i], params[i + 1]);
        }
        QueryRequest request = new QueryRequest(p);
        request.setPath(path);
        return SOLR.request(request);
    }

    private static String recommend(String... params) throws Exception {
        return ask("/recommendation", params).get("recommendation").toString();
    }

    @Test
    public void suggestsValuesHoldingTheQueryAtAWordStartRankedByPosition() throws Exception {
        assertEquals("{count=2, facets={city={New York=1,The New Yorker=1}}}", recommend("q", "new yo"));
    }

    @Test
    public void requestFieldLimitAndFilterReplaceTheConfiguredOnes() throws Exception {
        assertEquals("{count=4, facets={country={New Zealand=1}, city={New Orleans=1,New York=1,The New Yorker=1}}}",
                recommend("q", "new"));
        assertEquals("{count=1, facets={city={New York=1}}}", recommend("q", "new",
                "quamerio.field", "city", "quamerio.limit", "1", "fq", "-city:\"New Orleans\""));
    }

    @Test
    public void answersAnErrorWithoutQOrWithABlankDf() throws Exception {
        assertEquals("{msg=Request or Configuration needs to have a 'q' parameter, code=400}",
                ask("/recommendation").get("error").toString());
        assertEquals("{msg=RecommendationRequest needs to have a 'df' parameter, code=400}",
                ask("/recommendation", "q", "new", "df", "").get("error").toString());
    }

    @Test
    public void answersNothingWhenNoDocumentMatches() throws Exception {
        assertEquals("{count=0, facets=[]}", recommend("q", "zzzz"));
    }

    @Test
    public void retriesAMisspeltQueryWithTheSpellcheckCollation() throws Exception {
        assertEquals("{count=3, facets={city={York=1,New York=1,The New Yorker=1}}}", recommend("q", "yrok"));
    }

    @Test
    public void solrListsTheHandlerWithItsDescriptionAndVersion() throws Exception {
        NamedList<?> handler = (NamedList<?>) ask("/admin/mbeans", "cat", "QUERYHANDLER")
                .findRecursive("solr-mbeans", "QUERYHANDLER", "/recommendation");
        assertEquals("This handler creates recommendations for a faceted search", handler.get("description"));
        assertEquals("0.0.1", handler.get("version"));
    }
}
