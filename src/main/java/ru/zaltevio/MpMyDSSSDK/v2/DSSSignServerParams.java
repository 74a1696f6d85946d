/*
 * Parses the sign server policy JSON into arrays of CA policies and processing templates.
 * importFromAPI reads "caPolicies" and then "processingTemplates", passing each element to the
 * nested importFromJSON factories, which return null on failure so that element is skipped.
 * CaPolicies parses its name policy through SubjectNameComponent and reads its EKU and template
 * sections, each in its own try block, so a bad section is logged and left unset or partly built
 * instead of dropping the whole policy. The getters for array and map fields replace a null field
 * with an empty one on first call and store it, so those getters never return null.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Describes Sign Server parameters.
 */
public final class DSSSignServerParams extends ApiModel implements Serializable {

    /**
     * Stays null until importFromAPI finishes reading "processingTemplates";
     * getProcessingTemplates substitutes an empty array.
     */
    protected ProcessingTemplateInfo[] processingTemplates;
    /**
     * Holds only the policies whose importFromJSON returned non-null, so its length can be smaller
     * than the JSON array's, in JSON order.
     */
    protected CaPolicies[] caPolicies;


    protected DSSSignServerParams() {
    }


    /**
     * Describes a certificate authority policy.
     */
    public static class CaPolicies {
        protected int id;
        protected String name;
        protected boolean active;
        protected boolean snChangesEnable;
        protected boolean allowUserMode;
        /**
         * Null when the "caType" text matches no CAType constant, since the valueOf failure is
         * caught inside importFromJSON.
         */
        protected CAType caType;
        protected SubjectNameComponent[] namePolicy;
        /**
         * Maps each EKU key to its template strings; a failure partway through keeps the keys
         * already put.
         */
        protected HashMap<String, String[]> ekuTemplates;
        /**
         * Null when the JSON has no usable "templates" array; getTemplateInfos then returns an
         * empty array.
         */
        protected TemplateInfo[] templateInfos;

        private CaPolicies() {
        }

        /**
         * Authority types.
         */
        public enum CAType {
            /**
             * importFromJSON matches the "caType" string against these constant names exactly,
             * case included; any other text, including a null string, leaves caType null.
             */
            ZalteVioCA15Enroll,
            ZalteVioCA20Enroll,
            DSSOutOfBandEnroll
        }

        /**
         * Returns null only when a read outside the three inner try blocks throws. A failure
         * inside the namePolicy, ekuTemplates or templates block is logged and the policy is still
         * returned with that field as far as it got.
         */
        @Nullable
        protected static CaPolicies importFromJSON(JSONObject json) {
            try {
                CaPolicies ent = new CaPolicies();
                ent.id = JsonUtils.getIntParam(json, "id");
                ent.name = JsonUtils.getStringParam(json, "name");
                ent.active = JsonUtils.getBooleanParam(json, "active");
                ent.snChangesEnable = JsonUtils.getBooleanParam(json, "snChangesEnable");
                ent.allowUserMode = JsonUtils.getBooleanParam(json, "allowUserMode");
                String caTypeStr = JsonUtils.getStringParam(json, "caType");
                try {
                    ent.caType = CAType.valueOf(caTypeStr);
                } catch (Exception e) {
                    // An unrecognized CA type leaves caType unset without failing the import.
                    Logger.info("DSSSignServerParams", "Failed to recognize CA type", e);
                }
                try {
                    // getJSONArray throws when "namePolicy" is absent or not an array, so
                    // namePolicy stays null and getNamePolicy returns an empty array.
                    JSONArray namePolicyArray = json.getJSONArray("namePolicy");
                    List<SubjectNameComponent> namePolicyList = new ArrayList<>();
                    for (int i = 0; i < namePolicyArray.length(); ++i) {
                        JSONObject inner = namePolicyArray.getJSONObject(i);
                        SubjectNameComponent comp = SubjectNameComponent.importFromJSON(inner);
                        // A component that fails to parse is dropped, so the kept array preserves
                        // JSON order minus the skipped entries; e.g. three entries with the middle
                        // one bad give a two-element array.
                        if (comp == null) {
                            Logger.error("DSSSignServerParams", "Failed to import SubjectNameComponent from " + inner.toString());
                        } else {
                            namePolicyList.add(comp);
                        }
                    }
                    // The array is assigned only after the loop ends, so a throw inside the loop
                    // leaves namePolicy null rather than partly filled.
                    ent.namePolicy = new SubjectNameComponent[namePolicyList.size()];
                    namePolicyList.toArray(ent.namePolicy);
                } catch (Exception e) {
                    // namePolicy, ekuTemplates and templates sections are optional.
                    Logger.info("DSSSignServerParams", "Failed to import subject name components", e);
                }
                try {
                    ent.ekuTemplates = new HashMap<>();
                    // A JSON null value is treated like an absent key, leaving an empty map.
                    if (json.has("ekuTemplates") && !json.isNull("ekuTemplates")) {
                        JSONObject ekuJSON = json.getJSONObject("ekuTemplates");
                        for (Iterator<String> it = ekuJSON.keys(); it.hasNext(); ) {
                            String key = it.next();
                            // Each value must be a JSON array; a value such as a number throws
                            // here, ends the loop and leaves only the keys already added.
                            JSONArray eptJSON = ekuJSON.getJSONArray(key);
                            String[] ept = new String[eptJSON.length()];
                            for (int i = 0; i < eptJSON.length(); ++i) {
                                ept[i] = eptJSON.getString(i);
                            }
                            ent.ekuTemplates.put(key, ept);
                        }
                    }
                } catch (Exception e) {
                    Logger.info("DSSSignServerParams", "Failed to import ekuTemplates", e);
                }

                try {
                    // Both an absent key and a JSON null skip this section, leaving templateInfos
                    // null.
                    if (json.has("templates") && !json.isNull("templates")) {
                        JSONArray tplJSON = json.getJSONArray("templates");
                        List<TemplateInfo> tplList = new ArrayList<>();
                        for (int i = 0; i < tplJSON.length(); i++) {
                            JSONObject entJSON = tplJSON.getJSONObject(i);
                            TemplateInfo itemInfo = new TemplateInfo();
                            if (entJSON.has("name") && !entJSON.isNull("name")) {
                                itemInfo.name = entJSON.getString("name");
                            }
                            if (entJSON.has("descriptionUri") && !entJSON.isNull("descriptionUri")) {
                                itemInfo.descriptionUri = entJSON.getString("descriptionUri");
                            }
                            if (entJSON.has("templates") && !entJSON.isNull("templates")) {
                                List<String> strings = new ArrayList<>();
                                JSONArray tplStrings = entJSON.getJSONArray("templates");
                                for (int j = 0; j < tplStrings.length(); j++) {
                                    strings.add(tplStrings.getString(j));
                                }
                                itemInfo.templates = new String[strings.size()];
                                strings.toArray(itemInfo.templates);
                            }

                            // An entry is kept only when name, descriptionUri and templates are
                            // all present; an entry lacking descriptionUri is dropped. An empty
                            // "templates" array still counts, because it yields a non-null
                            // zero-length array.
                            if (itemInfo.name != null && itemInfo.descriptionUri != null && itemInfo.templates != null)
                                tplList.add(itemInfo);
                        }
                        // Assigned after the loop, so an exception on any entry leaves
                        // templateInfos null instead of holding the entries parsed so far.
                        ent.templateInfos = new TemplateInfo[tplList.size()];
                        tplList.toArray(ent.templateInfos);
                    }
                } catch (Exception e) {
                    Logger.error("DSSSignServerParams", "Failed to import templates", e);
                }

                return ent;
            } catch (Exception e) {
                Logger.error("DSSSignServerParams", "Failed to import CA policy", e);
                return null;
            }
        }

        /**
         * Returns the CA ID.
         */
        public int getId() {
            return this.id;
        }

        /**
         * Returns the CA name.
         */
        @NonNull
        public String getName() {
            return this.name;
        }

        /**
         * Returns true if this CA is active.
         */
        public boolean isActive() {
            return this.active;
        }

        /**
         * Returns true if subject name changes are enabled for this authority.
         */
        public boolean isSnChangesEnable() {
            return this.snChangesEnable;
        }

        /**
         * Returns true if user mode is allowed for this authority.
         */
        public boolean isAllowUserMode() {
            return this.allowUserMode;
        }

        /**
         * Returns type of authority.
         */
        @Nullable
        public CAType getCaType() {
            return this.caType;
        }

        /**
         * Subject name component of this authority if available.
         */
        @NonNull
        public SubjectNameComponent[] getNamePolicy() {
            // The empty array is stored in the field, so later calls return the same instance.
            if (this.namePolicy == null) this.namePolicy = new SubjectNameComponent[0];
            return this.namePolicy;
        }

        /**
         * EKU templates of this authority if available.
         */
        @NonNull
        public HashMap<String, String[]> getEkuTemplates() {
            if (this.ekuTemplates == null) this.ekuTemplates = new HashMap<>();
            return this.ekuTemplates;
        }

        /**
         * Returns template infos of this authority.
         */
        @NonNull
        public TemplateInfo[] getTemplateInfos() {
            if (this.templateInfos == null) this.templateInfos = new TemplateInfo[0];
            return this.templateInfos;
        }
    }

    /**
     * Describes a named set of templates.
     */
    public static class TemplateInfo {

        protected String name;
        protected String descriptionUri;
        protected String[] templates;

        private TemplateInfo() {
        }

        /**
         * For entries built by CaPolicies.importFromJSON this and getDescriptionUri are non-null,
         * because incomplete entries are filtered out before being kept.
         */
        @NonNull
        public String getName() {
            return this.name;
        }

        @NonNull
        public String getDescriptionUri() {
            return this.descriptionUri;
        }

        @NonNull
        public String[] getTemplates() {
            // Entries kept by CaPolicies.importFromJSON already have a non-null array; the guard
            // only covers instances filled some other way.
            if (this.templates == null) this.templates = new String[0];
            return this.templates;
        }
    }

    /**
     * Describes a subject name component.
     */
    public static final class SubjectNameComponent {

        protected boolean required;
        protected int order;
        protected String oid;
        protected String name;
        protected String value;
        protected String stringIdentifier;

        private SubjectNameComponent() {
        }

        @Nullable
        protected static SubjectNameComponent importFromJSON(JSONObject json) {
            try {
                SubjectNameComponent ent = new SubjectNameComponent();
                // The JSON key is "isRequired", not "required".
                ent.required = JsonUtils.getBooleanParam(json, "isRequired");
                ent.order = JsonUtils.getIntParam(json, "order");
                // oid and name use getString directly, which throws when the key is missing, so
                // the method returns null and CaPolicies drops the component; this matches the
                // @NonNull getters for both.
                ent.oid = json.getString("oid");
                ent.name = json.getString("name");
                ent.value = JsonUtils.getStringParam(json, "value");
                ent.stringIdentifier = JsonUtils.getStringParam(json, "stringIdentifier");
                return ent;
            } catch (Exception e) {
                Logger.error("DSSSignServerParams", "Failed to import subject name component", e);
                return null;
            }
        }

        public boolean isRequired() {
            return required;
        }

        public int getOrder() {
            return order;
        }

        @NonNull
        public String getOid() {
            return oid;
        }

        @NonNull
        public String getName() {
            return name;
        }

        @Nullable
        public String getValue() {
            return value;
        }

        @Nullable
        public String getStringIdentifier() {
            return stringIdentifier;
        }
    }

    /**
     * Describes a processing template with its ID and description.
     */
    public static final class ProcessingTemplateInfo {

        protected int id;
        protected String description;

        private ProcessingTemplateInfo() {
        }

        /**
         * Returns null when either read throws; importFromAPI then skips the entry.
         */
        @Nullable
        protected static ProcessingTemplateInfo importFromJSON(JSONObject json) {
            try {
                ProcessingTemplateInfo ent = new ProcessingTemplateInfo();
                ent.id = JsonUtils.getIntParam(json, "id");
                ent.description = JsonUtils.getStringParam(json, "description");
                return ent;
            } catch (Exception e) {
                Logger.error("DSSSignServerParams", "Failed to import processing temple info", e);
                return null;
            }
        }

        public int getId() {
            return id;
        }

        @Nullable
        public String getDescription() {
            return description;
        }
    }

    /**
     * Returns possible processing templates of the Sign Server if available.
     *
     * @return Array of {@link ProcessingTemplateInfo} objects that describe the Sign Server processing template with its ID and description.
     */
    @NonNull
    public ProcessingTemplateInfo[] getProcessingTemplates() {
        if (this.processingTemplates == null) this.processingTemplates = new ProcessingTemplateInfo[0];
        return this.processingTemplates;
    }

    /**
     * Returns CA policies if available.
     *
     * @return Array of {@link CaPolicies}.
     */
    @NonNull
    public CaPolicies[] getCaPolicies() {
        if (this.caPolicies == null) this.caPolicies = new CaPolicies[0];
        return this.caPolicies;
    }

    /**
     * Converts JSON string to DSSSignServerParams instance.
     *
     * @param body A data to convert.
     * @return The same instance that was called.
     */
    @Override
    @NonNull
    protected DSSSignServerParams importFromAPI(String body) {
        try {
            JSONObject json = new JSONObject(body);

            {
                List<CaPolicies> list = new ArrayList<>();
                // caPolicies is required: a missing array fails the whole import with imported
                // false.
                JSONArray jsonAr = json.getJSONArray("caPolicies");
                for (int i = 0; i < jsonAr.length(); ++i) {
                    JSONObject inner = jsonAr.getJSONObject(i);
                    // Null results are skipped, so one malformed policy does not fail the whole
                    // import.
                    CaPolicies res = CaPolicies.importFromJSON(inner);
                    if (res == null) {
                        continue;
                    }
                    list.add(res);
                }
                // Assigned before processingTemplates is read, so a failure there leaves the new
                // CA policies in place while imported is false.
                this.caPolicies = new CaPolicies[list.size()];
                list.toArray(this.caPolicies);
            }

            {
                List<ProcessingTemplateInfo> list = new ArrayList<>();
                // A missing or non-array "processingTemplates" throws to the catch, leaving
                // processingTemplates as it was before this call.
                JSONArray jsonAr = json.getJSONArray("processingTemplates");

                for (int i = 0; i < jsonAr.length(); ++i) {
                    JSONObject inner = jsonAr.getJSONObject(i);
                    ProcessingTemplateInfo res = ProcessingTemplateInfo.importFromJSON(inner);
                    if (res == null) continue;
                    list.add(res);
                }
                this.processingTemplates = new ProcessingTemplateInfo[list.size()];
                list.toArray(this.processingTemplates);
            }
            // Reached only after both arrays have been assigned.
            imported = true;
            return this;
        } catch (Exception e) {
            Logger.error("DSSSignServerParams", "Failed to import Sign Server params", e);
            imported = false;
            // The same object is returned on success and failure, so success shows only in
            // imported.
            return this;
        }
    }
}
