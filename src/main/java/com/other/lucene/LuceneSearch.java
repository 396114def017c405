/*
 * Keeps an in-memory Lucene full-text index of bug records, with one instance per integer context
 * created lazily by getInstance. Each bug becomes a document with a stored id and an unstored,
 * lowercased text field. quickSearch turns a user string into a Lucene query and returns the ids
 * that match. The writer and the reader take turns: a search closes the writer and opens a reader,
 * and an update closes the reader and reopens a writer. When a global property is set, the
 * indexing and searching methods return early.
 */
package com.other.lucene;

import com.other.BugStruct;
import com.other.ContextManager;
import com.other.ExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.SimpleAnalyzer;
import org.apache.lucene.analysis.core.StopAnalyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.util.CharArraySet;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;

public class LuceneSearch {

    // one instance per context
    private static Hashtable<Integer, LuceneSearch> mInstanceTable = new Hashtable<Integer, LuceneSearch>();
    /**
     * The same version constant is passed to every analyzer, config and parser, so indexing and
     * querying use one version's rules.
     */
    private static Version LUCENE_VERSION = Version.LUCENE_CURRENT;

    private IndexWriter mIwriter = null; // closed while searching, reopened on update
    private IndexSearcher mIsearcher = null; // only instantiate when searching
    private Directory mDirectory = null; // RAM based

    /**
     * Opened by quickSearch and then reused for later searches until updateBugStruct or init
     * closes it. It sees the index only as it stood when it was opened.
     */
    private DirectoryReader mIreader = null;
    /**
     * Kept so that updateBugStruct can build a new writer after quickSearch has closed the old
     * one.
     */
    IndexWriterConfig mConfig = null;
    private StandardAnalyzer mAnalyzer = null;
    /**
     * The default field is "text", so query words without a field prefix search the indexed bug
     * text.
     */
    private QueryParser mQueryParser = null;
    private int mContext = 0;

    /**
     * Looked up in the global properties of context 0, whatever context the instance serves.
     */
    public static final String STOP_LUCENE_PROPERTY = "DisableLuceneSearch";
    private boolean mDisabled = false;

    public boolean isEnabled () {
        return !mDisabled;
    }

    public LuceneSearch () {
        // Only presence matters: any value, even "false", disables search.
        mDisabled = ContextManager.getGlobalProperties(0).get(STOP_LUCENE_PROPERTY) != null;

        // A disabled instance never builds its analyzer, directory or writer, so those fields stay
        // null.
        if (!isEnabled()) return;

        init();
    }

    /**
     * Closes any existing reader, writer, directory and analyzer, in that order, then builds fresh
     * ones. Calling it again therefore discards every indexed document. An exception while closing
     * is reported, and the rebuild still goes ahead.
     */
    public void init () {
        try {

            if (mIreader != null) {
                mIreader.close();
                mIreader = null;
            }

            if (mIwriter != null) {
                mIwriter.close();
                mIwriter = null;
            }

            if (mDirectory != null) {
                mDirectory.close();
                mDirectory = null;
            }

            if (mAnalyzer != null) {
                mAnalyzer.close();
                mAnalyzer = null;
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }

        // an empty stop word set keeps Lucene from ignoring words like "and"
        mAnalyzer = new StandardAnalyzer(LUCENE_VERSION, CharArraySet.EMPTY_SET);

        // The index lives only in memory and is lost when the process ends, unless
        // createFSDirectoryIndex copies it out.
        mDirectory = new RAMDirectory();

        // One analyzer tokenizes and lowercases both the indexed text and the parsed query words,
        // so their terms line up.
        mConfig = new IndexWriterConfig(LUCENE_VERSION, mAnalyzer);
        mQueryParser = new QueryParser(LUCENE_VERSION, "text", mAnalyzer);

        try {
           mIwriter = new IndexWriter(mDirectory, mConfig);
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Adds a document without removing an older one with the same id; updateBugStruct does the
     * replacing. It needs an open writer, and after quickSearch has closed the writer only
     * updateBugStruct or init reopens one.
     */
    public void addBugStruct (BugStruct bs) {
        if (mDisabled) return;
        try {
            Document doc = new Document();

            // StringField indexes the id as one untokenized term, which is exactly what the delete
            // in updateBugStruct matches.
            doc.add(new StringField("id", "" + bs.mId, Field.Store.YES)); // only lucene doc contains the id

            String text = bs.getIndexableString();  // possibly not thread safe if bug being modified
            // Wildcard terms skip the analyzer, so the text is lowercased here to match the
            // lowercased wildcard terms that quickSearch produces.
            text = text.toLowerCase();
            // Store.NO makes the text searchable but not retrievable from hits; only the id comes
            // back.
            doc.add(new TextField("text", text, Field.Store.NO));
            mIwriter.addDocument(doc);
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Creates and caches an instance the first time a context number is seen, then returns that
     * same instance on every later call.
     */
    public static LuceneSearch getInstance (int context) {
        LuceneSearch instance = mInstanceTable.get(context);

        if (instance == null) {
            instance = new LuceneSearch();
            instance.mContext = context;
            mInstanceTable.put(context, instance);
        }

        return instance;
    }

    /**
     * A simple little function to check to see if only alphanumeric and
     * spaces and underscore else return with escape characters.
     */
    public static String checkTerm (String term) {
        // Despite its name, this flag turns true on the first character that is not a letter,
        // digit, space or underscore. Example: "a-b" is escaped to "a\-b", while "abc_1" is
        // returned unchanged.
        boolean containsAlphanumeric = false;

        for (int c = 0; c < term.length(); ++c) {
            char ch = term.charAt(c);
            if (!((Character.isLetterOrDigit(ch)) || (ch == ' ') || (ch == '_')))
            {
                containsAlphanumeric = true;
                break;
            }
        }
        if (containsAlphanumeric) {
            term = QueryParser.escape(term);
        }
        return term;
    }

    /**
     * @return Bug id's matching search criteria
     */
    public HashMap<Long, Boolean> quickSearch (String term, boolean orTerms) {
        // Returns a map whose keys are the matching bug ids, each with the value TRUE. It returns
        // null when search is disabled, when term is null, or when any step throws.
        if ((mDisabled) || (term == null)) return null;

        try {

            // Closing the writer commits pending additions, so the reader opened next can see
            // them.
            if (mIwriter != null) {
                mIwriter.close();
                mIwriter = null;
            }

            // A reader that is already open is reused, so it shows the index only up to the moment
            // it was opened.
            if (mIreader == null) {
                mIreader = DirectoryReader.open(mDirectory);
                mIsearcher = new IndexSearcher(mIreader);
            }

            boolean legacy =  true;

            // The 8-character prefix "LUCENE: " passes the rest through as raw query syntax.
            // Example: "LUCENE: text:foo AND bar" parses "text:foo AND bar".
            if (term.startsWith("LUCENE: ")) {
                legacy = false;
                term = term.substring(8);
            } else if (term.indexOf('"') >= 0) {
                // quoted phrases are passed to the parser unchanged
                legacy = false;
            }

            // Legacy mode splits the string on spaces, escapes each word and wraps it in
            // wildcards, joining the words with AND or OR. Example: "disk full" with orTerms false
            // becomes "*disk* AND *full*". That matches a document with one token containing
            // "disk" and one containing "full".
            if (legacy) {

                StringTokenizer st = new StringTokenizer(term, " ");
                StringBuffer newTerm = new StringBuffer();

                while (st.hasMoreElements()) {
                    String t = st.nextToken();

                    if (newTerm.length() > 0) {
                        if (orTerms) {
                            newTerm.append(" OR ");
                        } else {
                            newTerm.append(" AND ");
                        }
                    }
                    // Escaping happens before the wildcards are added, so a '*' typed by the user
                    // stays literal while the added ones act as wildcards.
                    newTerm.append('*' + checkTerm(t) + '*');
                }

                term = newTerm.toString();
            }

            Query query = null;
            ScoreDoc[] h = null;
            TopDocs topDocs = null;

            // The "*word*" terms built above need leading wildcards allowed, or the parser rejects
            // them. Lowercasing expanded terms makes them match the lowercased index.
            mQueryParser.setAllowLeadingWildcard(true);
            mQueryParser.setLowercaseExpandedTerms(true);

            query = mQueryParser.parse(term);

            // At most 10000 hits are collected; any further matches are left out of the result.
            ScoreDoc[] hits = mIsearcher.search(query, 10000).scoreDocs;

            HashMap<Long, Boolean> ret = new HashMap<Long, Boolean>();

            for (int c = 0; c < hits.length; ++c) {
                Document d = mIsearcher.doc(hits[c].doc);
                // The id is read back from the stored id field and parsed as a number.
                ret.put(new Long(d.getField("id").stringValue()), Boolean.TRUE);
            }
            return ret;
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
        return null;
    }

    /**
     * Closes the reader so a writer can be used, reopening the writer if quickSearch closed it. It
     * deletes the old document by its id term, commits, and then adds the new one. The added
     * document stays uncommitted until the next quickSearch closes the writer.
     */
    public void updateBugStruct (BugStruct bs) {
        if (mDisabled) return;

        try {
            if (mIreader != null) {
                mIreader.close();
                mIreader = null;
                mIsearcher = null;
            }

            if (mIwriter == null)
                mIwriter = new IndexWriter(mDirectory, mConfig);

            Term term = new Term("id", "" + bs.mId);
            mIwriter.deleteDocuments(term);
            mIwriter.commit();

            addBugStruct(bs);
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Copies each file listed in the in-memory index into a filesystem directory under the same
     * name. A null dirname falls back to "LuceneFSDIR", relative to the working directory.
     */
    public void createFSDirectoryIndex (String dirname) throws Exception {
        if (dirname == null)
            dirname = "LuceneFSDIR";

        File dir = new File(dirname);
        Directory to = null;

        try {
            to = FSDirectory.open(dir);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String[] files = mDirectory.listAll();

        for (String file : files) {
            mDirectory.copy(to, file, file, IOContext.DEFAULT);
        }
    }

    /**
     * Sample inputs used by main.
     */
    private static final String[] strings = {
        "The quick brown fox jumped over the lazy dogs",
        "XY&Z Corporation - xyz@example.com",
        "FIT Help #GI-2930 Updated By asample (asample,Answered,3,'Multiple browser windows open.').eml Office of the Sample Department.docx" };

    /**
     * Four analyzers to compare. The first splits on whitespace only, the second keeps letters and
     * lowercases, the third does the same with no stop words, and the fourth is the standard
     * analyzer with its default stop words.
     */
    private static final Analyzer[] analyzers = new Analyzer[]{
      new WhitespaceAnalyzer(LUCENE_VERSION),
      new SimpleAnalyzer(LUCENE_VERSION),
      new StopAnalyzer(LUCENE_VERSION, CharArraySet.EMPTY_SET),
      new StandardAnalyzer(LUCENE_VERSION)
    };

    /**
     * A diagnostic entry point that prints how each analyzer tokenizes each sample string.
     */
    public static void main (String[] args) throws IOException {
        for (int i = 0; i < strings.length; i++) {
            analyze(strings[i]);
        }
    }

    private static void analyze (String text) throws IOException {
        System.out.println("Analzying \"" + text + "\"");

        for (int i = 0; i < analyzers.length; i++) {
            Analyzer analyzer = analyzers[i];
            System.out.println("\t" + analyzer.getClass().getName() + ":");
            System.out.print("\t\t");

            // Lucene's TokenStream contract requires reset, then incrementToken until it returns
            // false, then end and close; a stream that is not reset first throws.
            TokenStream stream  = analyzer.tokenStream("contents", new StringReader(text));
            stream.reset();
            while (stream.incrementToken()) {
                System.out.print("[" + stream.getAttribute(CharTermAttribute.class).toString() + "] ");
            }
            stream.end();
            stream.close();
        }
    }
}
