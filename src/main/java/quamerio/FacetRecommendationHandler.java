/*
 * A Solr search handler that suggests facet values matching a partly typed query. At core load,
 * inform reads defaults from the handler's "defaults" init list, takes the schema's query
 * analyzer, and builds an inner service around a plain SearchHandler. Each request takes q,
 * fields, df, limit, fq and the dictionary from its parameters, or from those defaults. The
 * service analyzes the query and runs a faceted prefix search, retrying once with a spellcheck
 * collation when nothing matches. It keeps each facet value that contains a word starting with the
 * analyzed query, orders them by where that word occurs, and adds them under "recommendation".
 */
package quamerio;

import com.google.common.base.Joiner;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.common.util.SimpleOrderedMap;
import org.apache.solr.core.SolrCore;
import org.apache.solr.handler.component.SearchHandler;
import org.apache.solr.request.LocalSolrQueryRequest;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.ResultContext;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.util.plugin.SolrCoreAware;

public class FacetRecommendationHandler extends SearchHandler implements SolrCoreAware {

    /**
     * These hold the configured defaults; FIELDS and DF stay null when not configured, so a
     * request must then supply them itself.
     */
    private String[] FIELDS;
    private String[] FQS;
    private String DF;
    private int LIMIT;
    private boolean SPELLCHECK;
    private String SPELLCHECK_DICTIONARY;
    /**
     * INTERNAL_LIMIT is the facet.limit of the inner search, while LIMIT caps how many filtered
     * suggestions per field are returned, so filtering can only shrink the INTERNAL_LIMIT
     * candidates.
     */
    private int INTERNAL_LIMIT;
    private FacetRecommendationService service;

    private static final Joiner WHITESPACE = Joiner.on(" ");
    private static final Map<String, Object> NO_RESULT = new HashMap<String, Object>() {{
        put("count", 0);
        put("facets", Collections.emptyList());
    }};
    private Analyzer ANALYZER;

    @Override
    public void inform(SolrCore core) {
        super.inform(core);

        // The config must contain a "defaults" list, since every setting below is read from it.
        NamedList args = (NamedList) getInitArgs().get("defaults");

        LIMIT = (args.get("quamerio.limit") != null ? Integer.parseInt((String) args.get("quamerio.limit")) : 20);
        DF = (args.get("df") != null ? (String) args.get("df") : null);
        FIELDS = (!args.getAll("quamerio.field").isEmpty() ? toStringArray(args.getAll("quamerio.field")) : null);
        FQS = (args.getAll("fq") != null ? toStringArray(args.getAll("fq")) : null);
        INTERNAL_LIMIT = (args.get("quamerio.internal.limit") != null ? Integer.parseInt((String) args.get("quamerio.internal.limit")) : 30);
        // Spellcheck is enabled only when first-components is a list naming "spellcheck"; this
        // turns on both the spellcheck parameters of the inner query and the collation retry.
        SPELLCHECK = (getInitArgs().get("first-components") != null ? ((ArrayList) getInitArgs().get("first-components")).contains("spellcheck") : false);
        SPELLCHECK_DICTIONARY = (args.get("spellcheck.dictionary") != null ? (String) args.get("spellcheck.dictionary") : null);

        Method method;
        // Reflection lets the handler use either getLatestSchema or, failing that, getSchema,
        // whichever the running core class offers.
        try {
            method = core.getClass().getMethod("getLatestSchema");
        } catch (NoSuchMethodException e) {
            log.warn("using solr<4.0 so looking for getSchema() instead");
            try {
                method = core.getClass().getMethod("getSchema");
            } catch (NoSuchMethodException ex) {
                String msg = String.format(core.getName(), e.getMessage());
                throw new RuntimeException(msg, e);
            }
        }

        try {
            IndexSchema schema = (IndexSchema) method.invoke(core);
            // The same query analyzer later normalizes both the user query and every facet value,
            // so the prefix match compares text processed alike.
            ANALYZER = schema.getQueryAnalyzer();
        } catch (IllegalAccessException | InvocationTargetException e) {
            String msg = String.format(core.getName(), e.getMessage());
            throw new RuntimeException(msg, e);
        }

        // The service is created after ANALYZER is set, because its processValue depends on it.
        service = new FacetRecommendationService(core);
    }

    @Override
    public void handleRequestBody(SolrQueryRequest req, SolrQueryResponse rsp) throws Exception {
        // Each setting below prefers the request parameter and falls back to the configured
        // default; a missing required one is reported as an "error" entry with code 400 and the
        // method returns without searching.
        SolrParams params = req.getParams();
        String query = params.get("q");
        if (query == null) {
            rsp.add("error", error(SolrException.ErrorCode.BAD_REQUEST.code, "Request or Configuration needs to have a 'q' parameter"));
            return;
        }

        // Request fields replace the configured ones entirely rather than being merged; fq at the
        // line with fqs works the same way.
        String[] fields = (params.getParams("quamerio.field") != null ? params.getParams("quamerio.field") : FIELDS);
        if (fields == null) {
            rsp.add("error", error(SolrException.ErrorCode.BAD_REQUEST.code, "Request or Configuration needs to have at least one 'quamerio.field' parameter"));
            return;
        }

        String df = params.get("df", DF);
        if (StringUtils.isBlank(df)) {
            rsp.add("error", error(SolrException.ErrorCode.BAD_REQUEST.code, "RecommendationRequest needs to have a 'df' parameter"));
            return;
        }

        String dict = params.get("spellcheck.dictionary", SPELLCHECK_DICTIONARY);
        int limit = params.getInt("quamerio.limit", LIMIT);
        String[] fqs = ((params.getParams("fq") != null) ? params.getParams("fq") : FQS);

        service.run(rsp, query, fields, df, limit, fqs, dict);
    }

    /**
     * Error entries are plain maps with "msg" and "code" keys, added to the response rather than
     * thrown.
     */
    private HashMap<String, Object> error(int code, String msg) {
        HashMap<String, Object> error = new HashMap<>();
        error.put("msg", msg);
        error.put("code", code);
        return error;
    }

    @Override
    public String getDescription() {
        return "This handler creates recommendations for a faceted search";
    }

    @Override
    public String getSource() {
        return "no source";
    }

    @Override
    public String getVersion() {
        return "0.0.1";
    }

    private String[] toStringArray(List<Object> list) {
        return list.toArray(new String[list.size()]);
    }

    /**
     * The service runs the inner faceted query and turns its facet counts into ranked suggestions,
     * using the outer handler's ANALYZER, INTERNAL_LIMIT and SPELLCHECK settings.
     */
    class FacetRecommendationService {
        private SolrCore core;
        private SearchHandler handler;

        public FacetRecommendationService(SolrCore core) {
            this.core = core;

            // A separate plain SearchHandler with the same init args runs the inner query, so the
            // request goes through SearchHandler's own handleRequestBody instead of coming back
            // into this handler.
            handler = new SearchHandler();
            handler.init(getInitArgs());
            handler.inform(core);
        }

        /**
         * The query is analyzed first so the prefix built in getFacets and the later match in
         * getRecommendations use the normalized form.
         */
        public void run(SolrQueryResponse rsp, String query, String[] fields, String df, int limit, String[] fqs, String dict) {
            String q = processValue(query, df);
            Object[] facet_response = getFacets(q, df, fields, fqs, false, dict);
            rsp.add("recommendation", getRecommendations(facet_response, df, fields, limit));
        }

        /**
         * Returns null when nothing matches, otherwise a two-element array holding the inner
         * response and the query without its trailing wildcard.
         */
        private Object[] getFacets(String q, String df, String[] fields, String[] fqs, boolean spellchecked, String dict) {
            SolrQueryResponse rsp = new SolrQueryResponse();

            // append a wildcard so the last term is matched as a prefix
            q = (q.endsWith("*") ? q : q.trim() + "*");

            ModifiableSolrParams params = new ModifiableSolrParams();
            params.add("q", q.toLowerCase());
            params.add("df", df);
            // AND makes every query term required, so "new yo*" needs both "new" and a term
            // starting with "yo".
            params.add("q.op", "AND");
            params.add("facet", "true");
            params.add("facet.limit", String.valueOf(INTERNAL_LIMIT));
            // A mincount of 1 leaves out facet values that no matching document has.
            params.add("facet.mincount", "1");
            params.add("facet.field", fields);
            params.add("fq", fqs);

            if (SPELLCHECK) {
                params.add("spellcheck", "true");
                params.add("spellcheck.collate", "true");
                if (dict != null) {
                    params.add("spellcheck.dictionary", dict);
                }
            }

            SolrQueryRequest req = new LocalSolrQueryRequest(core, params);
            try {
                handler.handleRequestBody(req, rsp);

                if (((ResultContext)rsp.getValues().get("response")).docs.size() > 0) {
                    // Dropping the last character removes the "*", so "new yo*" becomes "new yo"
                    // for the word matching.
                    return new Object[]{rsp, q.substring(0, q.length()-1)};
                } else if (SPELLCHECK && !spellchecked && (q = getSpellcheckedQuery(rsp)) != null) {
                    return getFacets(processValue(q, df), df, fields, fqs, true, dict);
                } else {
                    return null;
                }

            } catch (SolrException e) {
                // Solr's own error, such as an unknown field, goes on unchanged with its code.
                throw e;
            } catch (Exception e) {
                // Any other failure becomes a server error that keeps its cause.
                throw new SolrException(SolrException.ErrorCode.SERVER_ERROR, "internal server error", e);
            } finally {
                req.close();
            }
        }

        /**
         * A null response yields the shared NO_RESULT map with count 0 and an empty facets list.
         */
        private Object getRecommendations(Object[] response, String df, String[] fields, int limit) {
            if (response == null) {
                return FacetRecommendationHandler.NO_RESULT;
            } else if (response.length == 2) {

                SolrQueryResponse rsp = (SolrQueryResponse) response[0];
                String q = (String) response[1];

                HashMap<String, List<Facet>> result = new HashMap<>();
                if (rsp == null)
                    return result;
                // The query must appear at the start of the value or right after whitespace; with
                // "new yo", "new york" matches at 0, "the new yorker" matches at 3 (the space),
                // and "renew york" does not match.
                Pattern word = Pattern.compile("^" + Pattern.quote(q.trim()) + "\\S*|\\s" + Pattern.quote(q.trim()) + "\\S*");

                SimpleOrderedMap facets = (SimpleOrderedMap) ((SimpleOrderedMap) rsp.getValues().get("facet_counts")).get("facet_fields");

                int count = 0;
                for (String field : fields) {
                    Iterator<Map.Entry> i = ((NamedList) facets.get(field)).iterator();

                    Map.Entry<String, Object> entry;
                    Matcher matcher;
                    while (i.hasNext()) {
                        entry = i.next();
                        // Facet values are analyzed like the query, but the original key is kept
                        // for output.
                        matcher = word.matcher(processValue(entry.getKey(), df));
                        if (matcher.find()) {
                            if (!result.containsKey(field)) {
                                result.put(field, new ArrayList<Facet>());
                            }
                            result.get(field).add(new Facet(entry.getKey(), (Integer) entry.getValue(), matcher.start()));
                        }
                    }

                    if (result.containsKey(field)) {
                        // Values where the query starts earliest come first; the sort is stable,
                        // so ties keep the order Solr returned.
                        Collections.sort(result.get(field), new Comparator<Facet>() {
                            @Override
                            public int compare(Facet o1, Facet o2) {
                                return Integer.compare(o1.position, o2.position);
                            }
                        });
                        // With 7 matches, a limit of 5 keeps the first 5 and a limit of 10 keeps
                        // all 7.
                        result.put(field, result.get(field).subList(0, (limit > result.get(field).size() ? result.get(field).size() : limit)));
                        // count adds up the suggestions kept across all fields.
                        count += result.get(field).size();
                    }
                }

                Map<String, Object> recommendation = new HashMap<>();
                HashMap<String, Object> recommendation_facets = new HashMap<>();
                // Only fields with at least one match appear in the output.
                for (String field : result.keySet()) {
                    NamedList fs = new NamedList();
                    for (Facet facet : result.get(field)) {
                        fs.add(facet.name, facet.value);
                    }
                    recommendation_facets.put(field, fs);
                }
                recommendation.put("count", count);
                // Unlike NO_RESULT, a search that found documents but no matching values returns
                // only "count", with no "facets" key.
                if (count > 0) recommendation.put("facets", recommendation_facets);
                return recommendation;
            } else {
                log.warn("No suitable response received");
                return Collections.EMPTY_MAP;
            }
        }

        /**
         * The analyzer's tokens are joined with single spaces; if reading the stream fails, the
         * raw value is returned unchanged.
         */
        private String processValue(String value, String field) {
            try (TokenStream ts = ANALYZER.tokenStream(field, new StringReader(value))) {
                List<String> l = new LinkedList<>();
                ts.reset();
                while (ts.incrementToken()) {
                    l.add(ts.getAttribute(CharTermAttribute.class).toString());
                }
                return WHITESPACE.join(l);
            } catch (IOException e) {
                return value;
            }
        }

        private String getSpellcheckedQuery(SolrQueryResponse rsp) {
            // A collation is used only when the suggestions list is non-empty; its last character
            // is cut off before it is reanalyzed, and getFacets then appends the wildcard again.
            if (((NamedList) ((NamedList) rsp.getValues().get("spellcheck")).get("suggestions")).size() > 0) {
                String s = (String) ((NamedList) ((NamedList) rsp.getValues().get("spellcheck")).get("suggestions")).get("collation");
                return s.substring(0, s.length() - 1);
            } else return null;
        }

        /**
         * A Facet pairs a facet value and its count with the match offset used for ordering.
         */
        class Facet {
            private String name;
            private int value;
            private int position;

            Facet(String name, int value, int position) {
                this.name = name;
                this.value = value;
                this.position = position;
            }
        }
    }
}
