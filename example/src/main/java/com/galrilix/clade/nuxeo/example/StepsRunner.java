/*
 * Reads the steps file once and runs its steps in order. Each step is dispatched on the first of
 * the keys user, property, op, event or index that it holds, and prints exactly one numbered line.
 * A step that throws prints the exception, and the loop goes on with the next step. Between steps
 * the only state kept here is the current caller's login; everything else lives in the runtime and
 * the repository. Operation and index steps each open their own session for whoever is logged in
 * at that moment.
 */
package com.galrilix.clade.nuxeo.example;

import java.io.File;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.login.LoginContext;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.ObjectMapper;
import org.nuxeo.ecm.automation.core.util.BlobList;
import org.nuxeo.ecm.automation.jaxrs.io.documents.JsonESDocumentWriter;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.Blobs;
import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.PathRef;
import org.nuxeo.ecm.core.blob.binary.AbstractBinaryManager;
import org.nuxeo.ecm.core.event.EventService;
import org.nuxeo.ecm.core.event.impl.EventContextImpl;
import org.nuxeo.ecm.platform.usermanager.UserManager;
import org.nuxeo.runtime.api.Framework;

import com.galrilix.clade.nuxeo.helper.NuxeoHelper;

/**
 * The host's part of the example: starts the host stand-in with every bundle on the class path,
 * then runs a steps file (a JSON array) against one in-memory repository and prints each result.
 * Steps: {"user": name, "groups": [...], "mentions": "P1:M1"} makes that user the caller of the
 * next steps (the first caller is Administrator); {"property": {name: value}} sets runtime
 * properties; {"op": id, "params": {...}, "blobs": [files]} runs an operation, one blob being its
 * input Blob and several a BlobList; {"event": name} fires an event; {"index": path} prints the
 * document's search index JSON. In a parameter, ${id:/some/path} stands for that document's id.
 */
public final class StepsRunner {

    /**
     * Group 1 is everything between "${id:" and the first "}", so "${id:/ws/a}" yields "/ws/a" and
     * a path containing "}" cannot be expressed.
     */
    private static final Pattern ID_OF = Pattern.compile("\\$\\{id:([^}]*)\\}");

    private StepsRunner() {
    }

    public static void main(String[] args) throws Exception {
        // Without exactly one argument nothing runs and the process exits with code 2.
        if (args.length != 1) {
            System.err.println("Usage: StepsRunner <steps.json>");
            System.exit(2);
        }
        // These are commons-logging settings and must be set before the first logger is created:
        // they pick SimpleLog and hide host messages below warn, so mostly the numbered lines are
        // printed.
        System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
        System.setProperty("org.apache.commons.logging.simplelog.defaultlog", "warn");
        File stepsFile = new File(args[0]).getAbsoluteFile();
        // The file must hold a JSON array of objects; Jackson reads it untyped, so nested objects
        // arrive as maps, arrays as lists and numbers as Integer, Long or Double.
        List<Map<String, Object>> steps = new ObjectMapper().readValue(stepsFile, List.class);
        // Login of the latest user step; it stays null until the first user step, and until then
        // steps run under the principal the runtime already has.
        LoginContext caller = null;
        // Counted before the try block, so an error line carries the number of the step that
        // failed.
        int number = 0;
        for (Map<String, Object> step : steps) {
            number++;
            try {
                // Keys are tested in this order, so a step holding both "user" and "op" is only
                // treated as a user step.
                if (step.containsKey("user")) {
                    String user = (String) step.get("user");
                    // An absent "groups" becomes an empty list; "mentions" is passed as read, null
                    // when absent.
                    List<String> groups = step.containsKey("groups") ? (List<String>) step.get("groups") : new ArrayList<>();
                    Framework.getService(UserManager.class).registerUser(user, groups, (String) step.get("mentions"));
                    // The previous caller's login is ended before the next login starts, so only
                    // one caller login stays open.
                    if (caller != null) {
                        caller.logout();
                    }
                    caller = Framework.loginAsUser(user);
                    print(number, "user " + user + " " + groups + " is the caller");
                } else if (step.containsKey("property")) {
                    // Each value is set as Jackson read it (text, number, boolean, list or map),
                    // not turned into text.
                    for (Map.Entry<String, Object> property : ((Map<String, Object>) step.get("property")).entrySet()) {
                        Framework.getRuntime().setProperty(property.getKey(), property.getValue());
                    }
                    print(number, "properties " + step.get("property"));
                } else if (step.containsKey("op")) {
                    print(number, step.get("op") + " -> " + runOperation(step, stepsFile.getParentFile()));
                } else if (step.containsKey("event")) {
                    // The context is created empty, so no document or principal is given with the
                    // event here.
                    Framework.getService(EventService.class).fireEvent((String) step.get("event"), new EventContextImpl());
                    print(number, "event " + step.get("event") + " fired");
                } else if (step.containsKey("index")) {
                    print(number, "index " + step.get("index") + " -> " + index((String) step.get("index")));
                } else {
                    print(number, "ERROR unknown step " + step);
                }
            } catch (Exception e) {
                // Only Exceptions are caught; an Error thrown by a step ends the whole run.
                print(number, "ERROR " + e);
            }
        }
    }

    private static void print(int number, String text) {
        System.out.println("[" + number + "] " + text);
    }

    /**
     * Builds the operation's parameters and input, runs it through NuxeoHelper, and renders the
     * result as one text: String.valueOf for non-blobs, the content for text or JSON blobs, and a
     * name, length and digest line for other blobs.
     */
    private static String runOperation(Map<String, Object> step, File folder) throws Exception {
        CoreSession session = CoreInstance.openCoreSession(null);
        // Without "params" an empty map is used; the cast holds because resolveIds returns a new
        // LinkedHashMap for any map it is given.
        Map<String, Object> params = (Map<String, Object>) resolveIds(step.containsKey("params") ? step.get("params") : new LinkedHashMap<>(), session);
        Object input = null;
        List<String> files = (List<String>) step.get("blobs");
        // File names are resolved against the steps file's folder; an absent or empty "blobs" list
        // leaves the input null.
        if (files != null && !files.isEmpty()) {
            BlobList blobs = new BlobList();
            for (String file : files) {
                blobs.add(Blobs.createBlob(new File(folder, file)));
            }
            // One file gives the Blob itself and several give the BlobList, e.g. ["a.txt"] gives a
            // Blob and ["a.txt","b.txt"] a two-item BlobList.
            input = blobs.size() == 1 ? blobs.get(0) : blobs;
        }
        Object result = NuxeoHelper.runOperation(session, input, (String) step.get("op"), params);
        // Null and non-blob results, such as a document, are printed with String.valueOf, so null
        // prints as "null".
        if (!(result instanceof Blob)) {
            return String.valueOf(result);
        }
        Blob blob = (Blob) result;
        // A missing mime type counts as "", so the blob falls through to the binary summary.
        String mimeType = blob.getMimeType() == null ? "" : blob.getMimeType();
        // Text types and any type containing "json", e.g. application/json, print as their full
        // content.
        if (mimeType.startsWith("text/") || mimeType.contains("json")) {
            return blob.getString();
        }
        // A digest already set on the blob is used as is; otherwise the MD5 of all its bytes is
        // hex-encoded, which reads the whole content into memory.
        String digest = blob.getDigest() != null ? blob.getDigest()
                : AbstractBinaryManager.toHexString(MessageDigest.getInstance("MD5").digest(blob.getByteArray()));
        return "file " + blob.getFilename() + " (" + blob.getLength() + " bytes, digest " + digest + ")";
    }

    /** Replaces each ${id:/path} in the parameter texts by the id of the document at that path. */
    private static Object resolveIds(Object value, CoreSession session) {
        // Strings, lists and maps are walked recursively into new lists and maps, so the parsed
        // step is not modified; numbers, booleans and null pass through unchanged. A path with no
        // document throws, and the whole step fails.
        if (value instanceof String) {
            Matcher matcher = ID_OF.matcher((String) value);
            StringBuffer text = new StringBuffer();
            while (matcher.find()) {
                // quoteReplacement keeps a "$" or "\" in an id from being read as a group
                // reference; e.g. "${id:/ws/a}-x" becomes "<id of /ws/a>-x".
                matcher.appendReplacement(text, Matcher.quoteReplacement(session.getDocument(new PathRef(matcher.group(1))).getId()));
            }
            return matcher.appendTail(text).toString();
        } else if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<Object>) value) {
                list.add(resolveIds(item, session));
            }
            return list;
        } else if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                map.put(entry.getKey(), resolveIds(entry.getValue(), session));
            }
            return map;
        }
        return value;
    }

    /**
     * Looks the document up by path, throwing if it is absent, and lets the registered
     * JsonESDocumentWriter write it; null schemas makes the base writer emit every schema of the
     * document.
     */
    private static String index(String path) throws Exception {
        CoreSession session = CoreInstance.openCoreSession(null);
        StringWriter json = new StringWriter();
        // The base writer flushes the generator after the closing brace; without that flush the
        // JSON could still sit in the generator's buffer when the StringWriter is read.
        JsonGenerator jg = new JsonFactory().createJsonGenerator(json);
        Framework.getService(JsonESDocumentWriter.class).writeESDocument(jg, session.getDocument(new PathRef(path)), null, null);
        return json.toString();
    }
}
