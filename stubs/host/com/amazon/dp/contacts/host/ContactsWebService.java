/*
 * Runs a JDK HttpServer whose single context passes every request under the prefix to handle.
 * handle parses the path and query and dispatches to the synchronized page and save methods. It
 * always answers with a gzip-compressed JSON body, mapping JSON, number and gzip errors to 400 and
 * other runtime errors to 500. The contacts map, the change numbers and the registration list are
 * shared between the server's handler thread and the test's own calls, which is why every method
 * that touches them holds the instance lock. New ids come from a counter that skips any id already
 * in the change map, so a deleted id is never handed out again. start must run before getBaseUrl,
 * and close stops the server at once.
 */
package com.amazon.dp.contacts.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the contacts web service the app syncs with: an in-memory HTTP server on
 * 127.0.0.1 (free port) serving the requests of service/operations, relative to getBaseUrl():
 * GET contacts/v1/contacts/?limit=N[&continuationToken=C] (pages of all contacts, in id order),
 * PUT contacts/v1/contacts (save one contact, gzip body), DELETE contacts/v1/contacts/ID and
 * DELETE contacts/v1/contacts (delete one, delete all), GET
 * contacts/v1/updates/?limit=N&updateToken=U[&continuationToken=C] (contacts changed or deleted
 * since U) and PUT contacts/v1/adm/register/ID. Answers are gzip-compressed JSON. Every change is
 * numbered; the update token is the number of the last change.
 */
public class ContactsWebService implements AutoCloseable {
    private static final String PREFIX = "/contacts/v1/";
    private static final String LABEL = "com.dp.contact";
    private static final String DELETED_LABEL = "com.dp.contact.deleted";
    private static final String VERSION = "dp.contact.version";
    private static final String NEW_FACET = "-1";

    private final HttpServer mServer;
    /** Server id to the contact's attributes (response form, version included). */
    private final TreeMap<String, JSONObject> mContacts = new TreeMap<String, JSONObject>();
    /** Server id to the number of its last change; deleted ids stay here. */
    private final Map<String, Long> mChanges = new HashMap<String, Long>();
    private final List<String> mAdmRegistrationIds = new ArrayList<String>();
    private long mChangeCount;
    private long mNextId = 1;

    private ContactsWebService(HttpServer server) {
        mServer = server;
    }

    public static ContactsWebService start() throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final ContactsWebService service = new ContactsWebService(server);
        server.createContext(PREFIX, service::handle);
        server.start();
        return service;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    /**
     * Loads the contacts of a document in the response form, {"contacts":[{"facetId":..,
     * "label":"com.dp.contact","attributes":{..}}]}, keeping their ids and versions (version "1"
     * when the attributes carry none).
     */
    public synchronized void seed(String json) throws JSONException {
        final JSONArray contacts = new JSONObject(json).getJSONArray("contacts");
        for (int i = 0; i < contacts.length(); i++) {
            final JSONObject facet = contacts.getJSONObject(i);
            final JSONObject attributes = facet.getJSONObject("attributes");
            if (!attributes.has(VERSION)) {
                attributes.put(VERSION, "1");
            }
            hold(facet.getString("facetId"), attributes);
        }
    }

    /** Adds a contact as another device would; returns its new server id. */
    public String addContact(JSONObject attributes) throws JSONException {
        return save(NEW_FACET, new JSONObject(attributes.toString())).getString("contactId");
    }

    /** Replaces a held contact's attributes as another device would; returns its new version. */
    public synchronized String updateContact(String id, JSONObject attributes)
            throws JSONException {
        final JSONObject copy = new JSONObject(attributes.toString());
        copy.put(VERSION, mContacts.get(id).getString(VERSION));
        return save(id, copy).getString("contactVersion");
    }

    /** Deletes a contact (an unknown id changes nothing). */
    public synchronized void deleteContact(String id) {
        if (mContacts.remove(id) != null) {
            mChanges.put(id, ++mChangeCount);
        }
    }

    /** The held contacts in the response form, in id order. */
    public synchronized JSONArray contacts() {
        final JSONArray contacts = new JSONArray();
        for (Map.Entry<String, JSONObject> e : mContacts.entrySet()) {
            contacts.put(facet(e.getKey(), LABEL, e.getValue()));
        }
        return contacts;
    }

    /** Every registration id received, in order. */
    public synchronized List<String> admRegistrationIds() {
        return new ArrayList<String>(mAdmRegistrationIds);
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    private void hold(String id, JSONObject attributes) {
        mContacts.put(id, attributes);
        mChanges.put(id, ++mChangeCount);
    }

    /**
     * A new contact (id "-1") gets a fresh id and version 1; a held one is replaced when the sent
     * version is the held one, and its version goes up by one. Returns null for a stale version or
     * an unknown id.
     */
    private synchronized JSONObject save(String id, JSONObject attributes) throws JSONException {
        String version = "1";
        if (NEW_FACET.equals(id)) {
            do {
                id = String.valueOf(mNextId++);
            } while (mChanges.containsKey(id));
        } else {
            final JSONObject held = mContacts.get(id);
            if (held == null || !held.getString(VERSION).equals(attributes.optString(VERSION))) {
                return null;
            }
            version = String.valueOf(Long.parseLong(held.getString(VERSION)) + 1);
        }
        attributes.put(VERSION, version);
        hold(id, attributes);
        return new JSONObject().put("contactId", id).put("contactVersion", version);
    }

    private synchronized void deleteAll() {
        for (String id : new ArrayList<String>(mContacts.keySet())) {
            deleteContact(id);
        }
    }

    /** A page of all contacts after the continuation token (the last id of the previous page). */
    private synchronized String contactsPage(int limit, String after) throws JSONException {
        final NavigableMap<String, JSONObject> rest =
                after == null ? mContacts : mContacts.tailMap(after, false);
        final JSONArray page = new JSONArray();
        String last = null;
        for (Map.Entry<String, JSONObject> e : rest.entrySet()) {
            if (page.length() == limit) {
                break;
            }
            page.put(facet(e.getKey(), LABEL, e.getValue()));
            last = e.getKey();
        }
        final JSONObject answer = new JSONObject().put("contacts", page);
        if (rest.size() > page.length()) {
            answer.put("continuationToken", last);
        } else {
            answer.put("updateToken", String.valueOf(mChangeCount));
        }
        return answer.toString();
    }

    /**
     * A page of the contacts changed after change number since, oldest change first: held ones as
     * contacts, deleted ones as deleted facets. The continuation token is the number of the page's
     * last change.
     */
    private synchronized String updatesPage(int limit, long since) throws JSONException {
        final List<Map.Entry<String, Long>> changed = new ArrayList<Map.Entry<String, Long>>();
        for (Map.Entry<String, Long> e : mChanges.entrySet()) {
            if (e.getValue() > since) {
                changed.add(e);
            }
        }
        changed.sort(Map.Entry.comparingByValue());
        final JSONArray page = new JSONArray();
        for (Map.Entry<String, Long> e : changed.subList(0, Math.min(limit, changed.size()))) {
            final JSONObject held = mContacts.get(e.getKey());
            page.put(held != null ? facet(e.getKey(), LABEL, held)
                    : facet(e.getKey(), DELETED_LABEL, new JSONObject()));
        }
        final JSONObject answer = new JSONObject().put("contacts", page);
        if (changed.size() > limit) {
            answer.put("continuationToken", String.valueOf(changed.get(limit - 1).getValue()));
        } else {
            answer.put("updateToken", String.valueOf(mChangeCount));
        }
        return answer.toString();
    }

    private static JSONObject facet(String id, String label, JSONObject attributes) {
        final Map<String, Object> facet = new LinkedHashMap<String, Object>();
        facet.put("facetId", id);
        facet.put("label", label);
        facet.put("attributes", attributes);
        return new JSONObject(facet);
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String method = exchange.getRequestMethod();
        final String path = exchange.getRequestURI().getPath().substring(PREFIX.length())
                .replaceAll("/+$", "");
        final Map<String, String> params = new HashMap<String, String>();
        final String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                // The client sends "continuationToken=" (empty) on a first page; it means none.
                final int eq = pair.indexOf('=');
                if (eq > 0 && eq < pair.length() - 1) {
                    params.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
                }
            }
        }
        int status = 200;
        String body = "{}";
        try {
            final int limit = Integer.parseInt(params.getOrDefault("limit", "100"));
            if (path.equals("contacts") && method.equals("GET")) {
                body = contactsPage(limit, params.get("continuationToken"));
            } else if (path.equals("contacts") && method.equals("PUT")) {
                final JSONObject facet = new JSONObject(readBody(exchange))
                        .getJSONObject("digitalEntityFacet");
                final JSONObject answer = save(facet.getString("facetId"),
                        facet.getJSONObject("attributes"));
                if (answer == null) {
                    status = 409;
                    body = "{\"message\":\"VersionConflict\"}";
                } else {
                    body = answer.toString();
                }
            } else if (path.equals("contacts") && method.equals("DELETE")) {
                deleteAll();
            } else if (path.startsWith("contacts/") && method.equals("DELETE")) {
                deleteContact(decode(path.substring("contacts/".length())));
            } else if (path.equals("updates") && method.equals("GET")) {
                final String since = params.containsKey("continuationToken")
                        ? params.get("continuationToken") : params.get("updateToken");
                body = updatesPage(limit, Long.parseLong(since));
            } else if (path.startsWith("adm/register/") && method.equals("PUT")) {
                synchronized (this) {
                    mAdmRegistrationIds.add(decode(path.substring("adm/register/".length())));
                }
            } else {
                status = 404;
                body = "{\"message\":\"NotFound\"}";
            }
        } catch (JSONException | NumberFormatException | ZipException e) {
            status = 400;
            body = "{\"message\":\"InputFormatError\"}";
        } catch (RuntimeException e) {
            status = 500;
            body = "{\"message\":\"InternalError\"}";
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(body.getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        exchange.sendResponseHeaders(status, out.size());
        exchange.getResponseBody().write(out.toByteArray());
        exchange.close();
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}
