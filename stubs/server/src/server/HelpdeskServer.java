/*
 * Stand-in for the helpdesk REST server (stubs/server): a small working replacement bound to
 * 127.0.0.1 on a free port, its state in memory, seeded from stubs/server/seed.json. It serves the
 * requests the app sends (../shared/JOBS.md part 2) from that state, the upload form and the
 * downloads of what was uploaded, the SAML sign-in pages, and a crash-report intake.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class HelpdeskServer implements AutoCloseable {

    /** Thrown by a handler to answer with this status and message. */
    static final class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final String[] PRIORITIES = {"-1", "None", "4", "Low", "3", "Medium", "2", "High", "1", "Critical"};

    private static final List<String> LIST_PARAMETERS = java.util.Arrays.asList("per_page", "page", "sort_by", "sort_order", "layout", "query", "filter");

    private final HttpServer mServer;
    private final JsonObject mData;
    private final Map<String, byte[]> mUploads = new HashMap<>();
    private final Map<String, String> mSamlTokens = new HashMap<>();
    private final Map<String, String> mVotes = new HashMap<>();
    private final List<String> mFeedback = new CopyOnWriteArrayList<>();
    private final List<String> mCrashReports = new CopyOnWriteArrayList<>();
    private final List<String> mRequests = new CopyOnWriteArrayList<>();
    private final String mUploadPolicy = UUID.randomUUID().toString();
    private final String mUploadSignature = Integer.toHexString(mUploadPolicy.hashCode());
    private int mNextId = 5000;

    public HelpdeskServer() throws IOException {
        this(Paths.get(System.getProperty("user.dir"), "stubs", "server", "seed.json").toString());
    }

    public HelpdeskServer(String seedFile) throws IOException {
        mData = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement incident : arr("incidents")) {
            normalize(incident.getAsJsonObject());
        }
        JsonArray notifications = new JsonArray();
        for (JsonElement seed : arr("notifications")) {
            JsonObject n = seed.getAsJsonObject();
            notifications.add(notification(n.get("user_id").getAsInt(), n.get("event").getAsString(), incident(n.get("incident_id").getAsString()),
                    userById(n.get("initiator_id").getAsInt()), n.get("message").getAsString(), str(n, "comment"), n.get("created_at").getAsString()));
        }
        mData.add("notifications", notifications);
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** "METHOD path?query body" of every request, in order. */
    public List<String> getRequests() {
        return mRequests;
    }

    public List<String> getFeedback() {
        return mFeedback;
    }

    public List<String> getCrashReports() {
        return mCrashReports;
    }

    public synchronized JsonObject getIncident(String idOrNumber) {
        return incident(idOrNumber);
    }

    public synchronized JsonArray getNotifications(int userId) {
        JsonArray result = new JsonArray();
        for (JsonElement n : arr("notifications")) {
            if (n.getAsJsonObject().get("user_id").getAsInt() == userId) {
                result.add(n);
            }
        }
        return result;
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws Exception {
        HelpdeskServer server = new HelpdeskServer();
        System.out.println("helpdesk stub server at " + server.getUrl());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        mRequests.add(method + " " + path + (ex.getRequestURI().getRawQuery() != null ? "?" + ex.getRequestURI().getRawQuery() : "")
                + " " + new String(body, StandardCharsets.UTF_8));
        try {
            synchronized (this) {
                route(ex, method, path, query, body);
            }
        } catch (HttpError e) {
            send(ex, e.status, "text/plain", ("[\"" + e.getMessage() + "\"]").getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void route(HttpExchange ex, String method, String path, Map<String, String> q, byte[] body) throws IOException {
        // Pages and intakes that carry no API credentials.
        if (path.equals("/accounts/1.json")) {
            text(ex, 200, userByEmail(q.get("email")) != null ? mData.getAsJsonObject("account").get("name").getAsString()
                    : mData.get("saml_email_not_found").getAsString());
            return;
        }
        if (path.startsWith("/saml_login/")) {
            html(ex, 200, "<html><body><form method=\"post\" action=\"/saml/" + path.substring(12) + "\">"
                    + "<input name=\"email\"/><input name=\"password\" type=\"password\"/><button>Sign in</button></form></body></html>");
            return;
        }
        if (path.startsWith("/saml/") && method.equals("POST")) {
            Map<String, String> form = parseQuery(new String(body, StandardCharsets.UTF_8));
            JsonObject user = userByEmail(form.get("email"));
            JsonObject answer = new JsonObject();
            if (user != null && user.get("password").getAsString().equals(form.get("password"))) {
                String token = UUID.randomUUID().toString();
                mSamlTokens.put(token, user.get("email").getAsString());
                answer.addProperty("email", user.get("email").getAsString());
                answer.addProperty("token", token);
            } else {
                answer.addProperty("error", "Wrong e-mail or password");
            }
            html(ex, 200, "<html><body><pre>" + answer + "</pre></body></html>");
            return;
        }
        if (path.equals("/uploads/") && method.equals("POST")) {
            upload(ex, body);
            return;
        }
        if (path.startsWith("/downloads/")) {
            byte[] file = mUploads.get(path.substring("/downloads/".length()));
            if (file == null) {
                throw new HttpError(404, "No such file");
            }
            send(ex, 200, "application/octet-stream", file);
            return;
        }
        if (path.startsWith("/logs/") && method.equals("POST")) {
            mCrashReports.add(path.substring(6) + " " + new String(body, StandardCharsets.UTF_8));
            text(ex, 200, "ok");
            return;
        }

        JsonObject me = authorize(ex.getRequestHeaders().getFirst("Authorization"));
        JsonObject in = body.length > 0 && body[0] == '{' ? JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
        String[] p = path.replaceAll("\\.json$", "").split("/");

        if (path.equals("/info.json")) {
            info(ex, me, q);
        } else if (path.equals("/custom.json")) {
            json(ex, arr("reports"));
        } else if (path.equals("/attachments/direct_upload_parameters")) {
            json(ex, uploadParameters());
        } else if (path.equals("/itsm_states.json")) {
            json(ex, arr("states"));
        } else if (path.equals("/incident_types/category_list.json")) {
            json(ex, arr("categories"));
        } else if (path.equals("/sites.json")) {
            json(ex, arr("sites"));
        } else if (path.equals("/departments.json")) {
            json(ex, arr("departments"));
        } else if (path.equals("/incidents.json") && method.equals("GET")) {
            json(ex, page(listIncidents(q), q));
        } else if (path.equals("/incidents.json") && method.equals("POST")) {
            json(ex, createIncident(me, in.getAsJsonObject("incident"), null));
        } else if (p.length == 3 && p[1].equals("incidents") && method.equals("GET")) {
            json(ex, existing(incident(p[2]), "incident"));
        } else if (p.length == 3 && p[1].equals("incidents") && method.equals("PUT")) {
            json(ex, updateIncident(me, existing(incident(p[2]), "incident"), in.getAsJsonObject("incident")));
        } else if (p.length == 4 && p[1].equals("incidents") && p[3].equals("comments") && method.equals("POST")) {
            json(ex, addComment(me, existing(incident(p[2]), "incident"), in.getAsJsonObject("comment")));
        } else if (path.equals("/attachments.json") && method.equals("POST")) {
            json(ex, registerAttachment(in.getAsJsonObject("file")));
        } else if (p.length == 3 && p[1].equals("attachments") && method.equals("DELETE")) {
            json(ex, deleteAttachment(p[2]));
        } else if (path.equals("/groups/group_list.json")) {
            json(ex, page(groups(me, q), q));
        } else if (p.length == 3 && p[1].equals("groups")) {
            json(ex, existing(byId(arr("groups"), p[2]), "group"));
        } else if (path.equals("/requesters.json")) {
            json(ex, page(named(requesters(), q.get("name")), q));
        } else if (p.length == 3 && p[1].equals("users")) {
            json(ex, existing(publicUser(userById(Integer.parseInt(p[2]))), "user"));
        } else if (path.equals("/catalog_items.json")) {
            json(ex, catalogItems());
        } else if (p.length == 4 && p[1].equals("catalog_items") && p[3].equals("service_requests") && method.equals("POST")) {
            json(ex, createIncident(me, in.getAsJsonObject("incident"), existing(byId(arr("catalog_items"), p[2]), "catalog item")));
        } else if (path.equals("/solutions.json")) {
            json(ex, page(solutions(), q));
        } else if (p.length == 3 && p[1].equals("solutions") && method.equals("PUT")) {
            JsonObject solution = existing(byId(arr("solutions"), p[2]), "solution");
            mVotes.put(me.get("id").getAsInt() + ":" + p[2], "true".equals(q.get("solution[likes]")) ? "1" : "-1");
            json(ex, solution);
        } else if (path.equals("/notifications.json")) {
            JsonArray mine = getNotifications(me.get("id").getAsInt());
            json(ex, page(sortById(mine, true), q));
        } else if (path.equals("/notifications/update_all.json") && method.equals("POST")) {
            for (JsonElement n : getNotifications(me.get("id").getAsInt())) {
                n.getAsJsonObject().addProperty("is_seen", true);
            }
            text(ex, 200, "ok");
        } else if (p.length == 3 && p[1].equals("notifications") && method.equals("PUT")) {
            JsonObject n = existing(byId(arr("notifications"), p[2]), "notification");
            n.addProperty("is_read", in.getAsJsonObject("notification").get("is_read").getAsBoolean());
            json(ex, n);
        } else if (path.equals("/feedback") && method.equals("POST")) {
            mFeedback.add(in.getAsJsonObject("feedback").get("body").getAsString());
            json(ex, new JsonObject());
        } else {
            throw new HttpError(404, "Not found: " + method + " " + path);
        }
    }

    // ---------------------------------------------------------------- sign-in

    private JsonObject authorize(String header) {
        if (header == null || !header.contains(" ")) {
            throw new HttpError(401, "Please sign in");
        }
        String scheme = header.substring(0, header.indexOf(' '));
        String decoded = new String(Base64.getDecoder().decode(header.substring(header.indexOf(' ') + 1)), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        JsonObject user = colon < 0 ? null : userByEmail(decoded.substring(0, colon));
        String secret = colon < 0 ? "" : decoded.substring(colon + 1);
        boolean ok = user != null && !secret.isEmpty() && (scheme.equals("Basic") && user.get("password").getAsString().equals(secret)
                || scheme.equals("saml_token") && user.get("email").getAsString().equals(mSamlTokens.get(secret))
                // The Google identity provider is not rebuilt: a Google token is taken for the e-mail it names.
                || scheme.equals("google_token"));
        if (!ok) {
            throw new HttpError(401, "Invalid email or password");
        }
        return user;
    }

    private void info(HttpExchange ex, JsonObject me, Map<String, String> q) throws IOException {
        JsonObject result = new JsonObject();
        String get = q.containsKey("get") ? q.get("get") : "";
        if (get.contains("current_user_vote")) {
            result.addProperty("current_user_vote", mVotes.getOrDefault(me.get("id").getAsInt() + ":" + q.get("solution_id"), "0"));
        }
        if (get.contains("current_user")) {
            JsonObject user = publicUser(me);
            user.add("requester", requester(str(me, "requester_id")));
            result.add("current_user", user);
        }
        if (get.contains("current_account")) {
            JsonObject account = mData.getAsJsonObject("account").deepCopy();
            account.add("default_incident_assignee", byId(arr("groups"), str(account, "default_incident_assignee_id")));
            account.add("default_category", category(str(account, "default_category_id")));
            result.add("current_account", account);
        }
        if (get.contains("resolve_resolutions")) {
            result.add("resolve_resolutions", arr("resolve_resolutions"));
        }
        json(ex, result);
    }

    // ---------------------------------------------------------------- incidents

    private JsonArray listIncidents(Map<String, String> q) {
        List<JsonObject> result = new ArrayList<>();
        String text = q.getOrDefault("query", "").toLowerCase(Locale.ROOT);
        for (JsonElement e : arr("incidents")) {
            JsonObject incident = e.getAsJsonObject();
            boolean match = text.isEmpty() || (str(incident, "name") + " " + str(incident, "description") + " " + str(incident, "number"))
                    .toLowerCase(Locale.ROOT).contains(text);
            for (Map.Entry<String, String> filter : q.entrySet()) {
                // A saved report filters on any of the incident's own text fields, e.g. state=New.
                if (!LIST_PARAMETERS.contains(filter.getKey()) && incident.has(filter.getKey()) && incident.get(filter.getKey()).isJsonPrimitive()
                        && !filter.getValue().equals(incident.get(filter.getKey()).getAsString())) {
                    match = false;
                }
            }
            if (match) {
                result.add(incident);
            }
        }
        JsonArray list = new JsonArray();
        result.forEach(list::add);
        return sortById(list, "DESC".equalsIgnoreCase(q.get("sort_order")));
    }

    private JsonObject createIncident(JsonObject me, JsonObject in, JsonObject catalogItem) {
        if (in == null || str(in, "name").trim().isEmpty()) {
            throw new HttpError(422, "Title can't be blank");
        }
        JsonObject incident = new JsonObject();
        int id = ++mNextId;
        incident.addProperty("id", String.valueOf(id));
        incident.addProperty("number", String.valueOf(id + 1000));
        incident.addProperty("name", str(in, "name"));
        incident.addProperty("description", str(in, "description"));
        incident.addProperty("state", "New");
        incident.addProperty("priority", in.has("priority") ? str(in, "priority") : "Medium");
        incident.addProperty("created_at", now());
        incident.addProperty("due_at", parseDate(str(in, "due_at")));
        incident.addProperty("is_service_request", catalogItem != null);
        incident.addProperty("no_process", true);
        JsonObject requester = in.has("requester") ? in.getAsJsonObject("requester") : null;
        incident.addProperty("requester_id", requester != null && requester.has("id") ? str(requester, "id") : str(in, "requester_id"));
        incident.addProperty("assignee_id", str(in, "assignee_id"));
        incident.addProperty("category_id", str(in, "incident_type_id"));
        incident.addProperty("subcategory_id", str(in, "incident_sub_type_id"));
        incident.addProperty("site_id", str(in, "site_id"));
        incident.addProperty("department_id", str(in, "department_id"));
        incident.add("cc", in.has("cc") ? in.get("cc") : new JsonArray());
        JsonArray customValues = new JsonArray();
        if (in.has("custom_fields_values_attributes")) {
            for (Map.Entry<String, JsonElement> e : in.getAsJsonObject("custom_fields_values_attributes").entrySet()) {
                JsonObject value = e.getValue().getAsJsonObject();
                JsonObject field = customField(str(value, "custom_field_id"));
                customValues.add(customValue(field, str(value, "value")));
            }
        }
        incident.add("custom_fields_values", customValues);
        JsonArray variables = new JsonArray();
        if (in.has("request_variables_attributes")) {
            for (Map.Entry<String, JsonElement> e : in.getAsJsonObject("request_variables_attributes").entrySet()) {
                JsonObject variable = e.getValue().getAsJsonObject();
                JsonObject shown = new JsonObject();
                shown.addProperty("name", str(variable, "name"));
                shown.addProperty("type", str(variable, "kind"));
                shown.addProperty("value", str(variable, "value"));
                shown.add("attachment", "attachment".equals(str(variable, "kind")) ? attachment(str(variable, "attachment_id")) : JsonNull.INSTANCE);
                variables.add(shown);
            }
        }
        incident.add("request_variables", variables);
        incident.add("attachments", attachments(in.get("attachment_ids")));
        normalize(incident);
        arr("incidents").add(incident);
        notifyOthers(me, "incident_created_event", incident, me.get("name").getAsString() + " created #" + str(incident, "number"), null);
        return incident;
    }

    private JsonObject updateIncident(JsonObject me, JsonObject incident, JsonObject in) {
        for (Map.Entry<String, JsonElement> e : in.entrySet()) {
            String value = e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : null;
            switch (e.getKey()) {
                case "assignee_id":
                    JsonObject assignee = "me".equals(value) ? groupOfUser(me.get("id").getAsInt()) : byId(arr("groups"), value);
                    incident.addProperty("assignee_id", assignee == null ? "" : str(assignee, "id"));
                    notifyOthers(me, "incident_assignee_id_changed_event", incident, "Assigned to " + (assignee == null ? "nobody" : str(assignee, "name")), null);
                    break;
                case "requester_id":
                    incident.addProperty("requester_id", existing(requester(value), "requester").get("id").getAsString());
                    break;
                case "state_id":
                    JsonObject state = existing(byId(arr("states"), value), "state");
                    incident.addProperty("state", str(state, "value"));
                    boolean resolved = "Resolved".equals(str(state, "original_key"));
                    notifyOthers(me, resolved ? "incident_resolved_event" : "incident_state_id_changed_event", incident,
                            "State changed to " + str(state, "value"), null);
                    break;
                case "resolution_type":
                case "resolution":
                    incident.addProperty(e.getKey(), value);
                    break;
                case "priority":
                    incident.addProperty("priority", priorityName(value));
                    notifyOthers(me, "incident_priority_changed_event", incident, "Priority changed to " + priorityName(value), null);
                    break;
                case "incident_type_id":
                    incident.addProperty("category_id", category(value) == null ? "" : value);
                    incident.addProperty("subcategory_id", "");
                    notifyOthers(me, "incident_incident_type_id_changed_event", incident, "Category changed", null);
                    break;
                case "incident_sub_type_id":
                    break;
                case "due_at":
                    incident.addProperty("due_at", parseDate(value));
                    notifyOthers(me, "incident_due_at_changed_event", incident, "Due date changed", null);
                    break;
                case "site_id":
                case "department_id":
                    incident.addProperty(e.getKey(), value);
                    break;
                case "cc":
                    incident.add("cc", e.getValue());
                    break;
                case "cc_p":
                    incident.add("cc", new JsonArray());
                    break;
                case "custom_fields_values":
                    JsonObject sent = e.getValue().getAsJsonObject().getAsJsonObject("custom_fields_value");
                    setCustomValue(incident, str(sent, "name"), str(sent, "value"));
                    break;
                default:
                    throw new HttpError(422, "Unknown field " + e.getKey());
            }
        }
        if (in.has("incident_sub_type_id")) {
            String sub = str(in, "incident_sub_type_id");
            JsonObject category = category(str(incident, "category_id"));
            incident.addProperty("subcategory_id", category != null && byId(category.getAsJsonArray("children"), sub) != null ? sub : "");
        }
        normalize(incident);
        return incident;
    }

    private JsonObject addComment(JsonObject me, JsonObject incident, JsonObject in) {
        if (in == null || str(in, "body").trim().isEmpty()) {
            throw new HttpError(422, "Body can't be blank");
        }
        JsonObject comment = new JsonObject();
        comment.addProperty("id", ++mNextId);
        comment.addProperty("body", str(in, "body"));
        comment.addProperty("created_at", now());
        comment.addProperty("updated_at", now());
        comment.addProperty("is_private", in.has("is_private") && in.get("is_private").getAsBoolean());
        comment.add("user", publicUser(me));
        comment.add("attachments", attachments(in.get("attachment_ids")));
        incident.getAsJsonArray("comments").add(comment);
        incident.addProperty("number_of_comments", incident.getAsJsonArray("comments").size());
        notifyOthers(me, "incident_commented_event", incident, me.get("name").getAsString() + " commented on #" + str(incident, "number"), str(comment, "body"));
        return comment;
    }

    /** Fills an incident's references from its ids, and the lists the app expects to find. */
    private void normalize(JsonObject incident) {
        incident.add("requester", requester(str(incident, "requester_id")));
        incident.add("assignee", byId(arr("groups"), str(incident, "assignee_id")));
        JsonObject category = category(str(incident, "category_id"));
        incident.add("category", category);
        incident.add("subcategory", category == null ? null : byId(category.getAsJsonArray("children"), str(incident, "subcategory_id")));
        incident.add("site", byId(arr("sites"), str(incident, "site_id")));
        incident.add("department", byId(arr("departments"), str(incident, "department_id")));
        for (String list : new String[]{"comments", "attachments", "cc", "cc_groups", "custom_fields_values", "sla_violations", "request_variables",
                "tasks", "changes", "assets", "other_assets", "mobiles"}) {
            if (!incident.has(list)) {
                incident.add(list, new JsonArray());
            }
        }
        for (JsonElement c : incident.getAsJsonArray("comments")) {
            JsonObject comment = c.getAsJsonObject();
            if (comment.has("user_id")) {
                comment.add("user", publicUser(userById(comment.remove("user_id").getAsInt())));
            }
            if (!comment.has("attachments")) {
                comment.add("attachments", new JsonArray());
            }
        }
        for (JsonElement t : incident.getAsJsonArray("tasks")) {
            task(t.getAsJsonObject());
        }
        if (incident.has("related_incident_ids")) {
            JsonArray related = new JsonArray();
            for (JsonElement id : incident.remove("related_incident_ids").getAsJsonArray()) {
                JsonObject other = incident(id.getAsString());
                JsonObject link = new JsonObject();
                link.addProperty("id", str(other, "id"));
                link.addProperty("number", str(other, "number"));
                link.addProperty("name", str(other, "name"));
                related.add(link);
            }
            incident.add("incidents", related);
        }
        if (!incident.has("incidents")) {
            incident.add("incidents", new JsonArray());
        }
        for (String flag : new String[]{"is_service_request", "no_process"}) {
            if (!incident.has(flag)) {
                incident.addProperty(flag, flag.equals("no_process"));
            }
        }
        incident.addProperty("completed", "Resolved".equals(str(incident, "state")) || "Closed".equals(str(incident, "state")) ? "true" : "false");
        incident.addProperty("number_of_comments", incident.getAsJsonArray("comments").size());
        incident.addProperty("updated_at", now());
        incident.addProperty("href", "/incidents/" + str(incident, "number"));
    }

    private void task(JsonObject task) {
        if (task.has("assignee_group_id")) {
            task.add("assignee", byId(arr("groups"), task.remove("assignee_group_id").getAsString()));
        }
        if (task.has("tasks")) {
            for (JsonElement sub : task.getAsJsonArray("tasks")) {
                task(sub.getAsJsonObject());
            }
        }
    }

    private JsonObject customField(String id) {
        for (JsonElement form : mData.getAsJsonObject("account").getAsJsonArray("incident_custom_forms")) {
            for (JsonElement f : form.getAsJsonObject().getAsJsonArray("custom_form_fields")) {
                JsonObject field = f.getAsJsonObject().getAsJsonObject("custom_field");
                if (str(field, "id").equals(id) || str(field, "name").equals(id)) {
                    return field;
                }
            }
        }
        throw new HttpError(422, "Unknown custom field " + id);
    }

    private JsonObject customValue(JsonObject field, String value) {
        JsonObject result = new JsonObject();
        result.addProperty("name", str(field, "name"));
        result.addProperty("value", value);
        result.addProperty("custom_field_id", str(field, "id"));
        result.addProperty("type", field.get("field_type").getAsInt());
        result.add("user", field.get("field_type").getAsInt() == 7 ? byId(arr("groups"), value) : JsonNull.INSTANCE);
        return result;
    }

    private void setCustomValue(JsonObject incident, String name, String value) {
        JsonArray values = incident.getAsJsonArray("custom_fields_values");
        for (int i = 0; i < values.size(); i++) {
            if (name.equals(str(values.get(i).getAsJsonObject(), "name"))) {
                values.remove(i);
                break;
            }
        }
        values.add(customValue(customField(name), value));
    }

    // ---------------------------------------------------------------- attachments

    private JsonObject uploadParameters() {
        String uuid = UUID.randomUUID().toString();
        JsonObject fields = new JsonObject();
        fields.addProperty("key", "uploads/" + uuid + "/${filename}");
        fields.addProperty("acl", "private");
        fields.addProperty("AWSAccessKeyId", "LOCAL");
        fields.addProperty("policy", mUploadPolicy);
        fields.addProperty("signature", mUploadSignature);
        fields.addProperty("success_action_status", "201");
        JsonObject data = new JsonObject();
        data.addProperty("uuid", uuid);
        JsonObject options = new JsonObject();
        options.add("data", data);
        JsonObject result = new JsonObject();
        result.addProperty("url", getUrl() + "/uploads/");
        result.add("fields", fields);
        result.add("form_options", options);
        return result;
    }

    /** The browser-form upload: stores the file under its key, as S3 does. */
    private void upload(HttpExchange ex, byte[] body) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            throw new HttpError(400, "multipart/form-data expected");
        }
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        byte[] file = null;
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, boundary, 0);
        while (pos >= 0) {
            int headerStart = pos + boundary.length + 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            int next = indexOf(body, boundary, headerStart);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = between(headers, "name=\"", "\"");
            if (headers.contains("filename=\"")) {
                fileName = between(headers, "filename=\"", "\"");
                file = content;
            } else {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
        // Amazon S3 checks the signature by recomputing it from the policy with the secret key of
        // the named access key, and it enforces the policy's conditions and expiry; here both
        // fields only have to equal the values this server handed out.
        if (!mUploadPolicy.equals(fields.get("policy")) || !mUploadSignature.equals(fields.get("signature"))) {
            throw new HttpError(403, "Invalid policy");
        }
        if (file == null || fields.get("key") == null) {
            throw new HttpError(400, "No file");
        }
        String key = fields.get("key").replace("${filename}", fileName);
        mUploads.put(key, file);
        // Without success_action_status, S3 answers 204 with an empty body, while the default here
        // is 201 with this XML; S3's response also carries Bucket and ETag elements, which this
        // one lacks.
        send(ex, Integer.parseInt(fields.getOrDefault("success_action_status", "201")), "application/xml",
                ("<PostResponse><Location>" + getUrl() + "/" + key + "</Location><Key>" + key + "</Key></PostResponse>").getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject registerAttachment(JsonObject file) {
        String key = "uploads/" + str(file, "uuid") + "/" + str(file, "attachment_file_name");
        byte[] content = mUploads.get(key);
        if (content == null) {
            throw new HttpError(422, "File was not uploaded");
        }
        JsonObject attachment = new JsonObject();
        String id = String.valueOf(++mNextId);
        attachment.addProperty("id", id);
        attachment.addProperty("content_type", str(file, "attachment_content_type"));
        attachment.addProperty("filename", str(file, "attachment_file_name"));
        attachment.addProperty("size", String.valueOf(content.length));
        attachment.addProperty("url", getUrl() + "/downloads/" + key);
        if (!mData.has("attachments")) {
            mData.add("attachments", new JsonArray());
        }
        arr("attachments").add(attachment);
        if ("Incident".equals(str(file, "attachable_type")) && !str(file, "attachable_id").isEmpty()) {
            existing(incident(str(file, "attachable_id")), "incident").getAsJsonArray("attachments").add(attachment);
        }
        return attachment;
    }

    private JsonObject deleteAttachment(String id) {
        existing(attachment(id), "attachment");
        for (JsonElement incident : arr("incidents")) {
            JsonArray list = incident.getAsJsonObject().getAsJsonArray("attachments");
            for (int i = list.size() - 1; i >= 0; i--) {
                if (id.equals(str(list.get(i).getAsJsonObject(), "id"))) {
                    list.remove(i);
                }
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("id", id);
        return result;
    }

    private JsonObject attachment(String id) {
        return mData.has("attachments") ? byId(arr("attachments"), id) : null;
    }

    private JsonArray attachments(JsonElement ids) {
        JsonArray result = new JsonArray();
        if (ids != null && ids.isJsonArray()) {
            for (JsonElement id : ids.getAsJsonArray()) {
                result.add(existing(attachment(id.getAsString()), "attachment"));
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- people, catalogue, solutions

    private JsonArray groups(JsonObject me, Map<String, String> q) {
        JsonArray result = new JsonArray();
        for (JsonElement e : named(arr("groups"), q.get("name"))) {
            JsonObject group = e.getAsJsonObject().deepCopy();
            if ("true".equals(q.get("staff")) && !"me".equals(str(group, "id")) && !(group.has("staff") && group.get("staff").getAsBoolean())) {
                continue;
            }
            JsonArray memberships = new JsonArray();
            if (group.has("member_ids")) {
                for (JsonElement member : group.remove("member_ids").getAsJsonArray()) {
                    JsonObject membership = new JsonObject();
                    membership.addProperty("id", group.get("id").getAsString() + "-" + member.getAsInt());
                    membership.add("user", publicUser(userById(member.getAsInt())));
                    memberships.add(membership);
                }
            }
            group.add("memberships", memberships);
            if (group.has("user_id")) {
                JsonObject user = userById(Integer.parseInt(str(group, "user_id")));
                group.add("avatar", user.get("avatar"));
                group.add("role", user.get("role"));
                group.addProperty("last_login", str(user, "last_login"));
                group.addProperty("created_at", str(user, "created_at"));
            }
            result.add(group);
        }
        return sortByName(result);
    }

    private JsonArray requesters() {
        JsonArray result = new JsonArray();
        for (JsonElement r : arr("requesters")) {
            result.add(requester(str(r.getAsJsonObject(), "id")));
        }
        return sortByName(result);
    }

    private JsonObject requester(String id) {
        JsonObject requester = byId(arr("requesters"), id);
        if (requester == null) {
            return null;
        }
        requester = requester.deepCopy();
        if (!requester.has("avatar") && requester.get("user_id").isJsonPrimitive()) {
            requester.add("avatar", userById(Integer.parseInt(str(requester, "user_id"))).get("avatar"));
        }
        return requester;
    }

    private JsonArray catalogItems() {
        JsonArray result = new JsonArray();
        for (JsonElement e : arr("catalog_items")) {
            JsonObject item = e.getAsJsonObject().deepCopy();
            JsonObject category = category(str(item, "category_id"));
            item.add("category", category);
            item.add("subcategory", category == null ? null : byId(category.getAsJsonArray("children"), str(item, "subcategory_id")));
            item.add("site", byId(arr("sites"), str(item, "site_id")));
            item.add("department", byId(arr("departments"), str(item, "department_id")));
            result.add(item);
        }
        return result;
    }

    private JsonArray solutions() {
        JsonArray result = new JsonArray();
        for (JsonElement e : arr("solutions")) {
            JsonObject solution = e.getAsJsonObject().deepCopy();
            JsonObject creator = userById(solution.remove("creator_id").getAsInt());
            JsonObject person = new JsonObject();
            person.addProperty("id", creator.get("id").getAsString());
            person.add("name", creator.get("name"));
            person.add("avatar", creator.get("avatar"));
            solution.add("creator", person);
            solution.addProperty("href", "/solutions/" + str(solution, "id"));
            result.add(solution);
        }
        return sortById(result, true);
    }

    // ---------------------------------------------------------------- notifications

    private void notifyOthers(JsonObject initiator, String event, JsonObject incident, String message, String comment) {
        for (JsonElement user : arr("users")) {
            int id = user.getAsJsonObject().get("id").getAsInt();
            if (id != initiator.get("id").getAsInt()) {
                arr("notifications").add(notification(id, event, incident, initiator, message, comment, now()));
            }
        }
    }

    private JsonObject notification(int userId, String eventName, JsonObject incident, JsonObject initiator, String message, String comment, String at) {
        JsonObject event = new JsonObject();
        event.addProperty("event", eventName);
        event.addProperty("subject_type", "Incident");
        event.addProperty("subject_id", str(incident, "id"));
        event.addProperty("subject_number", str(incident, "number"));
        event.addProperty("title", str(incident, "name"));
        event.addProperty("description", str(incident, "description"));
        event.addProperty("comment", comment);
        event.addProperty("state", str(incident, "state"));
        JsonObject who = new JsonObject();
        who.addProperty("id", initiator.get("id").getAsString());
        who.add("name", initiator.get("name"));
        who.add("avatar", initiator.get("avatar"));
        event.add("initiator", who);
        JsonObject n = new JsonObject();
        String id = String.valueOf(++mNextId);
        n.addProperty("id", id);
        n.addProperty("is_read", false);
        n.addProperty("is_seen", false);
        n.addProperty("created_at", at);
        n.addProperty("updated_at", at);
        n.addProperty("event_id", id);
        n.addProperty("user_id", userId);
        n.addProperty("message", message);
        n.add("event", event);
        return n;
    }

    // ---------------------------------------------------------------- lookups and helpers

    private JsonArray arr(String name) {
        return mData.getAsJsonArray(name);
    }

    private JsonObject incident(String idOrNumber) {
        for (JsonElement e : arr("incidents")) {
            JsonObject incident = e.getAsJsonObject();
            if (str(incident, "id").equals(idOrNumber) || str(incident, "number").equals(idOrNumber)) {
                return incident;
            }
        }
        return null;
    }

    private JsonObject category(String id) {
        return byId(arr("categories"), id);
    }

    private JsonObject userById(int id) {
        for (JsonElement user : arr("users")) {
            if (user.getAsJsonObject().get("id").getAsInt() == id) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject userByEmail(String email) {
        for (JsonElement user : arr("users")) {
            if (user.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(email == null ? "" : email.trim())) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject groupOfUser(int userId) {
        for (JsonElement group : arr("groups")) {
            if (String.valueOf(userId).equals(str(group.getAsJsonObject(), "user_id"))) {
                return group.getAsJsonObject();
            }
        }
        return null;
    }

    /** A user as others see it: no password, with the account's site and department objects. */
    private JsonObject publicUser(JsonObject user) {
        if (user == null) {
            return null;
        }
        JsonObject result = user.deepCopy();
        result.remove("password");
        result.add("site", byId(arr("sites"), str(user, "site_id")));
        result.add("department", byId(arr("departments"), str(user, "department_id")));
        return result;
    }

    private static JsonObject byId(JsonArray list, String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        for (JsonElement e : list) {
            if (id.equals(str(e.getAsJsonObject(), "id"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject existing(JsonObject value, String what) {
        if (value == null) {
            throw new HttpError(404, "No such " + what);
        }
        return value;
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }

    private static JsonArray named(JsonArray list, String name) {
        JsonArray result = new JsonArray();
        for (JsonElement e : list) {
            if (name == null || str(e.getAsJsonObject(), "name").toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))) {
                result.add(e);
            }
        }
        return result;
    }

    private static JsonArray page(JsonArray list, Map<String, String> q) {
        if (!q.containsKey("per_page")) {
            return list;
        }
        int perPage = Integer.parseInt(q.get("per_page"));
        int first = (Integer.parseInt(q.getOrDefault("page", "1")) - 1) * perPage;
        JsonArray result = new JsonArray();
        for (int i = first; i < Math.min(list.size(), first + perPage); i++) {
            result.add(list.get(i));
        }
        return result;
    }

    private static JsonArray sortById(JsonArray list, boolean descending) {
        List<JsonElement> items = new ArrayList<>();
        list.forEach(items::add);
        items.sort((a, b) -> Long.compare(Long.parseLong(str(a.getAsJsonObject(), "id")), Long.parseLong(str(b.getAsJsonObject(), "id"))));
        if (descending) {
            Collections.reverse(items);
        }
        JsonArray result = new JsonArray();
        items.forEach(result::add);
        return result;
    }

    private static JsonArray sortByName(JsonArray list) {
        List<JsonElement> items = new ArrayList<>();
        list.forEach(items::add);
        items.sort((a, b) -> str(a.getAsJsonObject(), "name").compareToIgnoreCase(str(b.getAsJsonObject(), "name")));
        JsonArray result = new JsonArray();
        items.forEach(result::add);
        return result;
    }

    private static String priorityName(String value) {
        for (int i = 0; i < PRIORITIES.length; i += 2) {
            if (PRIORITIES[i].equals(value) || PRIORITIES[i + 1].equals(value)) {
                return PRIORITIES[i + 1];
            }
        }
        throw new HttpError(422, "Priority is invalid");
    }

    private static String now() {
        return iso(new Date());
    }

    private static String iso(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** A due date as the app sends it (Date.toString, or the medium form), kept in ISO form. */
    private static String parseDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        for (String pattern : new String[]{"EEE MMM dd HH:mm:ss zzz yyyy", "MMM d, yyyy", "yyyy-MM-dd'T'HH:mm:ss"}) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                Date date = format.parse(text.trim());
                // The day the user chose is kept as that day.
                SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00'Z'", Locale.US);
                local.setTimeZone(format.getTimeZone());
                return local.format(date);
            } catch (ParseException e) {
                // next pattern
            }
        }
        throw new HttpError(422, "Due date is invalid");
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> result = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return result;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            try {
                result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String between(String text, String start, String end) {
        int from = text.indexOf(start) + start.length();
        return text.substring(from, text.indexOf(end, from));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static void json(HttpExchange ex, JsonElement body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void text(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void html(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
