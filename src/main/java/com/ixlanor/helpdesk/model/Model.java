/*
 * Holds the helpdesk lookup data in memory: incidents keyed by id, the category, state, site,
 * department, report and resolution lists, the upload parameters, and catalog items grouped by
 * category and subcategory. The parse methods read server JSON and store the result here or in the
 * LocalStorage app state, and setters take whole lists. Name lookups scan the stored list and
 * return the first case-insensitive match, except getReport, which needs an exact match. A flag
 * map records which resource types have arrived, and isMissingResources separately checks the app
 * state and three of the fields here. Some members lock on the instance and others do not.
 */
package com.ixlanor.helpdesk.model;

import com.ixlanor.helpdesk.manager.ErrorHandler;
import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class Model {
    private static final String TAG = Model.class.getSimpleName();

    /**
     * Keyed by Incident.getId(), so storing an incident with an existing id replaces the earlier
     * one.
     */
    private Map<String, Incident> mIncidents;
    private List<JsonSerializable> mCategories;
    private List<JsonSerializable> mStates;
    private List<JsonSerializable> mSites;
    private List<JsonSerializable> mDepartments;
    private List<JsonSerializable> mIncidentReport;
    private List<JsonSerializable> mResolveResolutions;
    private UploadParameters mIncidentUploadParameters;
    /**
     * Root catalog wrappers keyed by category name with String.CASE_INSENSITIVE_ORDER, so
     * "Hardware" and "hardware" share one entry, and iteration runs in alphabetical order ignoring
     * case.
     */
    private TreeMap<String, CatalogItemWrapper> mSortedCatalogItems;
    /**
     * One flag per resource type, set by updateResource; isResourceLoaded reads it.
     */
    private Map<Constants.ActionType, Boolean> mResourcesValidation;

    public Model() {
        mIncidents = new HashMap<>();
        mSortedCatalogItems = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        initResourcesValidation();
    }

    /**
     * Makes a new map with all six resource types set to false, so any flags already set are
     * discarded.
     */
    public void initResourcesValidation() {
        mResourcesValidation = new HashMap<>();
        mResourcesValidation.put(Constants.ActionType.IncidentsReport, false);
        mResourcesValidation.put(Constants.ActionType.UploadParameters, false);
        mResourcesValidation.put(Constants.ActionType.States, false);
        mResourcesValidation.put(Constants.ActionType.Categories, false);
        mResourcesValidation.put(Constants.ActionType.Sites, false);
        mResourcesValidation.put(Constants.ActionType.Departments, false);
    }

    /**
     * A type not seeded by initResourcesValidation is still added as true, and from then on it is
     * also checked by isResourceLoaded.
     */
    public void updateResource(Constants.ActionType resource) {
        synchronized (mResourcesValidation) {
            mResourcesValidation.put(resource, true);
        }
    }

    /**
     * True only when every flag in the map is true; after updateResource for five of the six
     * seeded types, it still returns false.
     */
    public boolean isResourceLoaded() {
        synchronized (this) {
            synchronized (mResourcesValidation) {
                for (boolean validation : mResourcesValidation.values()) {
                    if (!validation) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns true at the first missing item. It checks credentials, then the user, a user id of
     * 0, and the account, all from the app state, and then this model's states, upload parameters
     * and resolutions. Categories, sites and departments are not checked.
     */
    public boolean isMissingResources() {

        if (LocalStorage.getInstance().getAppState().getCredentials() == null) {
            return true;
        }

        if (LocalStorage.getInstance().getAppState().getUser() == null) {
            return true;
        }

        if (LocalStorage.getInstance().getAppState().getUser().getId() == 0) {
            return true;
        }

        if (LocalStorage.getInstance().getAppState().getUser().getAccount() == null) {
            return true;
        }

        if (mStates == null) {
            return true;
        }

        if (getIncidentUploadParameters() == null) {
            return true;
        }

        if (mResolveResolutions == null) {
            return true;
        }

        return false;
    }

    /**
     * A null incident is ignored rather than stored.
     */
    public synchronized void updateIncident(Incident incident) {
        if (incident != null) {
            mIncidents.put(incident.getId(), incident);
        }
    }

    public synchronized Incident getIncident(String id) {
        return mIncidents.get(id);
    }

    public synchronized List<JsonSerializable> getCategories() {
        return mCategories;
    }

    /**
     * A negative index gives null. Otherwise the index picks an entry of the top-level category
     * list through Utils.convertJsonListToArray, and that entry is resolved with another
     * getCategory lookup.
     */
    public synchronized Category getCategory(int index) {
        return index >= 0 ? getCategory(Utils.convertJsonListToArray(getCategories(true))[index]) : null;
    }

    /**
     * With true, builds a new list of only the categories whose parent id is below 1. A parent id
     * of 0 is kept and 5 is dropped. With false, it returns the stored list itself. Each entry is
     * cast to Category.
     */
    public List<JsonSerializable> getCategories(boolean showOnlyStartCategories) {
        synchronized (this) {
            if (!showOnlyStartCategories) {
                return getCategories();
            } else {
                List<JsonSerializable> list = new ArrayList<>();
                for (JsonSerializable json : mCategories) {
                    Category category = (Category) json;
                    if (category.getParentId() < 1) {
                        list.add(category);
                    }
                }
                return list;
            }
        }
    }

    public synchronized void setCategories(List<JsonSerializable> categories) {
        this.mCategories = categories;
    }

    public Category getCategory(String categoryName) {
        synchronized (this) {
            if (categoryName == null)
                return null;
            for (JsonSerializable json : mCategories) {
                Category category = (Category) json;
                if (category.getName() != null && category.getName().equalsIgnoreCase(categoryName))
                    return category;
            }
            return null;
        }
    }

    /**
     * Returns null only when both names are null. Otherwise it finds the parent by
     * case-insensitive name and then the first child whose name matches subCategoryName, ignoring
     * case.
     */
    public Category getSubCategory(String categoryName, String subCategoryName) {
        synchronized (this) {
            if (categoryName == null && subCategoryName == null) {
                return null;
            }
            Category category = getCategory(categoryName);
            if (category == null) {
                return null;
            }
            for (Category sub : category.getChildren()) {
                if (sub.getName() != null && sub.getName().equalsIgnoreCase(subCategoryName)) {
                    return sub;
                }
            }
            return null;
        }
    }

    public CatalogItemWrapper getRootServiceCatalog(String rootCategoryName) {
        return mSortedCatalogItems.get(rootCategoryName);
    }

    /**
     * Replaces any wrapper whose category name matches, ignoring case, and returns the entry the
     * map now holds for that name.
     */
    public CatalogItemWrapper addRootServiceCatalog(CatalogItemWrapper catalogItemWrapper) {
        mSortedCatalogItems.put(catalogItemWrapper.getCategoryName(), catalogItemWrapper);
        return getRootServiceCatalog(catalogItemWrapper.getCategoryName());
    }

    /**
     * Lists the root wrappers in the map's case-insensitive alphabetical key order.
     */
    public List<JsonSerializable> getRootServiceCatalog() {
        List<JsonSerializable> list = new ArrayList<>();
        if (mSortedCatalogItems != null) {
            for (String key : mSortedCatalogItems.keySet()) {
                CatalogItemWrapper wrapper = mSortedCatalogItems.get(key);
                list.add(wrapper);
            }
        }
        return list;
    }

    /**
     * Finds the root wrapper by category, ignoring case. It then searches the named subcategory
     * wrapper, or the root's direct items when subCategory is null, for the first item whose id
     * equals requestId exactly. It returns null if no item matches.
     */
    public CatalogItem getCatalogItem(String category, String subCategory, String requestId) {
        CatalogItem requestedItem = null;
        CatalogItemWrapper catalogItemWrapper = mSortedCatalogItems.get(category);
        if (catalogItemWrapper != null) {
            if (subCategory != null) {
                if (catalogItemWrapper.getCatalogItemsWrapper(subCategory) != null)
                for (CatalogItem item : catalogItemWrapper.getCatalogItemsWrapper(subCategory).getCatalogItems()) {
                    if (item.getId().equals(requestId)) {
                        requestedItem = item;
                        break;
                    }
                }
            } else if (catalogItemWrapper.getCatalogItems() != null) {
                for (CatalogItem item : catalogItemWrapper.getCatalogItems()) {
                    if (item.getId().equals(requestId)) {
                        requestedItem = item;
                        break;
                    }
                }
            }
        }
        return requestedItem;
    }

    public List<JsonSerializable> getSites() {
        return mSites;
    }

    public void setSites(List<JsonSerializable> sites) {
        this.mSites = sites;
    }

    /**
     * Returns the first site whose name matches, ignoring case, or null for a null name.
     */
    public Site getSite(String siteName) {
        if (siteName == null)
            return null;
        for (JsonSerializable json : mSites) {
            Site site = (Site) json;
            if (site.getName() != null && site.getName().equalsIgnoreCase(siteName))
                return site;
        }
        return null;
    }

    public List<JsonSerializable> getDepartments() {
        return mDepartments;
    }

    public void setDepartments(List<JsonSerializable> mDepartments) {
        this.mDepartments = mDepartments;
    }

    /**
     * Returns the first department whose name matches, ignoring case, or null for a null name.
     */
    public Department getDepartment(String departmentName) {
        if (departmentName == null)
            return null;
        for (JsonSerializable json : mDepartments) {
            Department department = (Department) json;
            if (department.getName() != null && department.getName().equalsIgnoreCase(departmentName))
                return department;
        }
        return null;
    }

    /**
     * Matches on State.getValue() ignoring case, and returns null if the name or the state list is
     * null.
     */
    public State getState(String stateValue) {
        if (stateValue == null || mStates == null) {
            return null;
        }
        for (JsonSerializable json : mStates) {
            State state = (State) json;
            if (state.getValue() != null && state.getValue().equalsIgnoreCase(stateValue))
                return state;
        }
        return null;
    }

    /**
     * Like getState, but matches on the state's original key instead of its value.
     */
    public State getStateByKey(String stateKey) {
        if (stateKey == null || mStates == null) {
            return null;
        }
        for (JsonSerializable json : getStates()) {
            State state = (State) json;
            if (state.getOriginal_key() != null && state.getOriginal_key().equalsIgnoreCase(stateKey))
                return state;
        }
        return null;
    }

    public List<JsonSerializable> getStates() {
        return mStates;
    }

    public void setStates(List<JsonSerializable> mStates) {
        this.mStates = mStates;
    }

    public synchronized List<JsonSerializable> getIncidentReport() {
        return mIncidentReport;
    }

    /**
     * Stores the list, then saves the name of the first report whose is_default string equals
     * "true" as the app state's default report. The match is exact, so "TRUE" is not taken as a
     * default.
     */
    public void setIncidentReport(List<JsonSerializable> incidentReport) {
        synchronized (this) {
            this.mIncidentReport = incidentReport;

            for (JsonSerializable item: incidentReport) {
                IncidentReport report = (IncidentReport)item;

                if (report.getIs_default() != null && report.getIs_default().equals("true")) {
                    LocalStorage.getInstance().getAppState().setDefaultReport(report.getName());

                    // can be only one default report
                    break;
                }
            }
        }
    }

    public synchronized List<JsonSerializable> getResolveResolutions() {
        return mResolveResolutions;
    }

    public synchronized void setResolveResolutions(List<JsonSerializable> resolveResolutions) {
        this.mResolveResolutions = resolveResolutions;
    }

    public synchronized ResolveResolution getResolveResolution(String resolutionName) {
        if (resolutionName == null || mResolveResolutions == null) {
            return null;
        }
        for (JsonSerializable json : mResolveResolutions) {
            ResolveResolution resolution = (ResolveResolution) json;
            if (resolution.getName() != null && resolution.getName().equalsIgnoreCase(resolutionName))
                return resolution;
        }
        return null;
    }

    /**
     * Unlike the other lookups, the report name must match exactly, including case.
     */
    public IncidentReport getReport(String reportName) {
        if (mIncidentReport == null || reportName == null) {
            return null;
        }
        for (JsonSerializable json : mIncidentReport) {
            IncidentReport report = (IncidentReport) json;
            if (report.getName().equals(reportName))
                return report;
        }
        return null;
    }

    /**
     * Reads the "resolve_resolutions" array and replaces the stored list. If the key is missing or
     * is not an array, the JSONException is logged and the old list stays.
     */
    public void parseResolveResolutions(JSONObject jsonObject) {
        try {
            JSONArray issueArray = jsonObject.getJSONArray("resolve_resolutions");
            ResolveResolution resolveResolutionDeserizable = new ResolveResolution();
            setResolveResolutions(resolveResolutionDeserizable.deserializeJsonArray(issueArray));
        } catch (JSONException e) {
            ErrorHandler.getInstance().log(TAG, e);
        }
    }

    public UploadParameters getIncidentUploadParameters() {
        return mIncidentUploadParameters;
    }

    public void setIncidentUploadParameters(UploadParameters incidentUploadParameters) {
        this.mIncidentUploadParameters = incidentUploadParameters;
    }

    /**
     * Sets the account on the user already stored in the app state, so parseUserInfo must run
     * first. If "current_account" is missing, JSONObject.get throws, the error is logged, and
     * nothing changes.
     */
    public void parseAccountInfo(JSONObject jsonObject) {
        try {
            JSONObject accountDetails = (JSONObject) jsonObject.get(ACCOUNT_TAG);
            if (accountDetails != null) {
                Account accountDeserizable = new Account();
                Account account = (Account) accountDeserizable.deserializeJson(accountDetails.toString());
                LocalStorage.getInstance().getAppState().getUser().setAccount(account);
            }
        } catch (JSONException e) {
            ErrorHandler.getInstance().log(TAG, e);
        }
    }

    /**
     * Rebuilds the catalog tree from scratch. Null items and items without a category are skipped.
     * For example, A (Hardware, no subcategory), B (hardware, Laptop) and C (Hardware, Laptop)
     * give one root "Hardware". A sits directly on the root, and one Laptop wrapper holds B and C.
     */
    public void createCatalogItems(List<JsonSerializable> catalogItemList) {
        mSortedCatalogItems.clear();
        for (JsonSerializable object : catalogItemList) {

            if (object == null) {
                continue;
            }

            CatalogItem catalogItem = (CatalogItem) object;

            Category category = catalogItem.getCategory();
            if (category == null) {
                continue;
            }
            String categoryName = category.getName();

            Category subCategory = catalogItem.getSubCategory();

            CatalogItemWrapper rootCatalogItem = getRootServiceCatalog(categoryName);

            if (rootCatalogItem == null) {
                rootCatalogItem = addRootServiceCatalog(new CatalogItemWrapper(categoryName));
            }

            if (subCategory == null) {
                rootCatalogItem.addCatalogItem(catalogItem);
            } else {
                CatalogItemWrapper subWrapper = rootCatalogItem.getCatalogItemsWrapper(subCategory.getName());

                // A new subcategory's first item is passed to the wrapper's constructor. Later
                // items with the same subcategory go through addCatalogItem.
                if (subWrapper == null) {
                    CatalogItemWrapper newSubWrapper = new CatalogItemWrapper(categoryName, subCategory.getName(),
                            catalogItem);

                    rootCatalogItem.addCatalogItemWrapper(newSubWrapper);
                } else {
                    subWrapper.addCatalogItem(catalogItem);
                }
            }
        }
    }

    /**
     * Replaces the app state user with the one decoded from "current_user". A missing key is
     * logged and leaves the old user in place.
     */
    public void parseUserInfo(JSONObject jsonObject) {
        try {
            JSONObject userDetails = (JSONObject) jsonObject.get(USER_TAG);
            if (userDetails != null) {
                User userDeserizable = new User();
                User user = (User) userDeserizable.deserializeJson(userDetails.toString());
                LocalStorage.getInstance().getAppState().setUser(user);
            }
        } catch (JSONException e) {
            ErrorHandler.getInstance().log(TAG, e);
        }
    }

    /**
     * Builds UploadParameters from "fields", attaches FormData from "form_options"."data", and
     * sets "url". The result is stored only if every step succeeds; any JSONException is logged
     * and the previous parameters stay.
     */
    public void parseUploadParameters(JSONObject jsonObject) {
        try {
            String url = jsonObject.getString(URL_TAG);
            JSONObject formOptions = (JSONObject) jsonObject.get(FORM_OPTIONS_TAG);
            JSONObject fields = (JSONObject) jsonObject.get(FIELDS_TAG);

            JSONObject data = (JSONObject) formOptions.get(DATA_TAG);

            UploadParameters params = (UploadParameters) new UploadParameters().deserializeJson(fields.toString());
            FormData formData = (FormData) new FormData().deserializeJson(data.toString());
            params.setFormData(formData);
            params.setUrl(url);
            setIncidentUploadParameters(params);
        } catch (JSONException e) {
            ErrorHandler.getInstance().log(TAG, e);
        }
    }

    private static final String RESOLVE_RESOLUTIONS_TAG = "resolve_resolutions";
    private static final String ACCOUNT_TAG = "current_account";
    private static final String USER_TAG = "current_user";
    private static final String FIELDS_TAG = "fields";
    private static final String URL_TAG = "url";
    private static final String FORM_OPTIONS_TAG = "form_options";
    private static final String DATA_TAG = "data";

    /**
     * Picks the most specific form. Given forms (none, none), (Hardware, none) and (Hardware,
     * Laptop): Hardware/Laptop returns the third, Hardware/Mouse returns the second, and Network
     * returns the first. When several forms fit the same level, the last one in the array wins.
     * Names are compared exactly.
     */
    public CustomForm getIncidentCustomForm(Category category, Category subCategory) {

        // Default custom form has no category and has no sub-category
        // Full path custom form has category and sub-category
        // Top category custom form has category and has no sub-category

        if (LocalStorage.getInstance().getAppState().getUser() == null || LocalStorage.getInstance().getAppState().getUser().getAccount() == null) {
            return null;
        }

        CustomForm[] customForms = LocalStorage.getInstance().getAppState().getUser().getAccount().getIncidentCustomForms();

        if (customForms == null) {
            return null;
        }

        CustomForm customFormCategory = null;
        CustomForm customFormSubCategory = null;
        CustomForm customFormDefault = null;

        for (CustomForm customForm : customForms) {
            if (customForm.getCategory() == null && customForm.getSubCategory() == null) {
                customFormDefault = customForm;
            } else if (category != null) {
                if (customForm.getCategory() != null && customForm.getCategory().equals(category.getName())) {
                    if (customForm.getSubCategory() == null) {
                        customFormCategory = customForm;
                    } else if (subCategory != null && customForm.getSubCategory().equals(subCategory.getName())) {
                        customFormSubCategory = customForm;
                    }
                }
            }

        }

        if (customFormSubCategory != null) {
            return customFormSubCategory;
        }

        if (customFormCategory != null) {
            return customFormCategory;
        }

        if (customFormDefault != null) {
            return customFormDefault;
        }

        return null;
    }
}
