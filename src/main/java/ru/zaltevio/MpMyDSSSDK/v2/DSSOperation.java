/*
 * Models an incoming signing request and fills it from server JSON through importFromAPI, which
 * the operation and each nested DSSDocument implement. Required fields are read first, so a
 * failure there marks the whole operation not imported. Each optional section (description,
 * parameters, documents, autoSignState, appSystemInfo, documentSelectionMode) has its own try
 * block, so a bad section leaves only that field unset. Documents are parsed one by one, kept only
 * when their own import succeeds, and sorted by their order value. The deprecated builders set
 * fields directly without JSON, and the getters for parameters and documents turn null into empty
 * values.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POJO-объект, который определяет поступающий в приложение запрос на подпись
 */
public final class DSSOperation
        extends ApiModel
        implements Serializable
{
    /**
     * Filled from the "transactionId" key, read with raw.getString, so a missing or null key
     * throws and the outer catch marks the whole operation not imported.
     */
    protected String operationId;

    protected DSSOperationDescription description;

    protected long createdAt;

    protected long expiresAt;

    /**
     * Read from its own JSON key and never derived from documents, so it can differ from
     * getDocuments().length, for example when some documents fail to import.
     */
    protected int documentCount;

    /**
     * Holds only documents whose import succeeded, sorted by order; stays null when the JSON has
     * no documents or the documents section fails.
     */
    protected DSSDocument[] documents;

    protected boolean isClientSide;

    protected boolean isFullDocRequired;

    protected String certificateId;

    /**
     * Starts as an empty map that importFromAPI adds to, so a second import on the same object
     * keeps keys from the first; Builder.build can replace it with null.
     */
    protected HashMap<String, String> parameters = new HashMap<>();

    /**
     * Null when the key is absent, null, unreadable or not one of the three names.
     */
    protected AutoSignState autoSignState;

    protected AppSystemInfo appSystemInfo;

    protected PackageOperationConfirmationMode documentSelectionMode;

    //region Enums

    /**
     * Тип данных для формирования операции
     */
    public enum DSSOperationDataType
    {
        pdf,
        utf8,
        other
    }

    /**
     * Тип алгоритма подписи, который нужно будет использовать
     */
    public enum SignatureType
    {
        GOST3410,
        CMS,
        CAdES
    }

    /**
     * Тип алгоритма шифрования, который нужно будет использовать
     */
    public enum EncryptionType
    {
        CMS,
        XML
    }

    /**
     * Matched against the JSON text by name without regard to case, so "enabled" and "ENABLED"
     * both give Enabled.
     */
    public enum AutoSignState
    {
        Aware,
        Enabled,
        Disabled,
    }

    /**
     * Filled by Enum.valueOf, so the JSON text must equal a constant name exactly.
     */
    public enum PackageOperationConfirmationMode
    {
        None,
        ForcePartialPackageOperation,
        ForceEntirePacketOperation,
    }
    //endregion

    //region Getter методы

    /**
     * Возвращает идентификатор операции
     */
    @NonNull
    public String getOperationId() {
        // Holds the transactionId value once importFromAPI succeeds, or whatever the builder was
        // given.
        return operationId;
    }

    /**
     * Возвращает description операции
     */
    @Nullable
    public DSSOperationDescription getDescription() {
        return description;
    }

    /**
     * Возвращает время создания операции
     */
    public long getCreatedAt() {
        return createdAt;
    }

    /**
     * Возвращает время истечения операции
     */
    public long getExpiresAt() {
        return expiresAt;
    }

    /**
     * Возвращает количество документов в транзакции
     */
    public int getDocumentCount() {
        return documentCount;
    }

    /**
     * Дополнительные поля транзакции
     */
    @NonNull
    public HashMap<String, String> getParameters() {
        // Builder.parameters(null) can leave the field null, so it is replaced here by an empty
        // map; the field itself is returned, so changes by the caller show up in this operation.
        if(parameters == null){
            parameters = new HashMap<>();
        }
        return parameters;
    }

    /**
     * Возвращает массив документов операции
     */
    @NonNull
    public DSSDocument[] getDocuments() {
        // Null when documents were never set or their section failed to parse; the empty array is
        // stored and the field itself is returned on every call.
        if (documents == null){
            documents = new DSSDocument[0];
        }
        return documents;
    }

    /**
     * Признак операции, выполняемой на стороне клиента
     */
    public boolean isClientSide() {
        return isClientSide;
    }

    /**
     * Признак необходимости полного документа
     */
    public boolean isFullDocRequired() {
        return isFullDocRequired;
    }

    /**
     * Возвращает ID сертификата для данной операции
     */
    @Nullable
    public String getCertificateId() {
        return certificateId;
    }

    /**
     * Состояние авто-подписи
     */
    @Nullable
    public AutoSignState getAutoSignState(){
        return autoSignState;
    }

    /**
     * Информация о клиенте
     */
    @Nullable
    public AppSystemInfo getAppSystemInfo() {
        return appSystemInfo;
    }

    /**
     * Режим подтверждения документов операции
     */
    @Nullable
    public PackageOperationConfirmationMode getDocumentSelectionMode(){
        return documentSelectionMode;
    }
    //endregion

    //region Конструкторы, билдеры

    @Deprecated
    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Copies only the fields it has setters for; autoSignState, appSystemInfo and
     * documentSelectionMode stay null on built operations.
     */
    @Deprecated
    public static final class Builder {

        protected String operationId;
        protected DSSOperationDescription description;
        protected long expiresAt;
        protected long createdAt;
        protected int documentCount;
        protected DSSDocument[] documents;
        protected boolean isClientSide;
        protected boolean isFullDocRequired;
        protected String certificateId;
        protected HashMap<String, String> parameters;

        Builder() {
        }

        @NonNull
        public Builder operationId(@NonNull String operationId) {
            this.operationId = operationId;
            return this;
        }

        @NonNull
        public Builder description(@Nullable DSSOperationDescription description) {
            this.description = description;
            return this;
        }

        @NonNull
        public Builder expiresAt(long expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        @NonNull
        public Builder createdAt(long createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        @NonNull
        public Builder documentCount(int documentCount) {
            this.documentCount = documentCount;
            return this;
        }

        @NonNull
        public Builder documents(@NonNull DSSDocument[] documents) {
            this.documents = documents;
            return this;
        }

        @NonNull
        public Builder isClientSide(boolean isClientSide) {
            this.isClientSide = isClientSide;
            return this;
        }

        @NonNull
        public Builder isFullDocRequired(boolean isFullDocRequired) {
            this.isFullDocRequired = isFullDocRequired;
            return this;
        }

        @NonNull
        public Builder certificateId(@Nullable String certificateId) {
            this.certificateId = certificateId;
            return this;
        }

        @NonNull
        public Builder parameters(@Nullable HashMap<String, String> params) {
            this.parameters = params;
            return this;
        }

        @NonNull
        public DSSOperation build() {
            // References are copied as they are, so the documents array and parameters map stay
            // shared with whoever passed them in, and a null parameters map overwrites the default
            // empty one.
            DSSOperation operation_ = new DSSOperation();
            operation_.operationId = this.operationId;
            operation_.description = this.description;
            operation_.expiresAt = this.expiresAt;
            operation_.createdAt = this.createdAt;
            operation_.documentCount = this.documentCount;
            operation_.documents = this.documents;
            operation_.isClientSide = this.isClientSide;
            operation_.isFullDocRequired = this.isFullDocRequired;
            operation_.certificateId = this.certificateId;
            operation_.parameters = this.parameters;

            return operation_;
        }
    }


    /**
     * Instances come from the builder or from a new object filled by importFromAPI.
     */
    protected DSSOperation(){
        super();
    }
    //endregion

    @NonNull
    @SuppressWarnings("unchecked")
    @Override
    protected DSSOperation importFromAPI(@NonNull String rawJsonData) {
        // The outer try covers the required reads; the outer catch marks the operation not
        // imported and still returns this.
        try
        {
            JSONObject raw = new JSONObject(rawJsonData);
            this.operationId = raw.getString("transactionId");
            this.createdAt = JsonUtils.getLongParam(raw, "createdAt");
            this.expiresAt = JsonUtils.getLongParam(raw, "expiresAt");
            this.documentCount = JsonUtils.getIntParam(raw, "documentCount");
            this.isClientSide = JsonUtils.getBooleanParam(raw, "isClientSide");
            this.isFullDocRequired = JsonUtils.getBooleanParam(raw, "isFullDocRequired");
            this.certificateId = JsonUtils.getStringParam(raw, "certificateId");

            // Each optional section gets its own try so its failure is logged and later sections
            // still run; the operation can then still be imported.
            try {
                if (raw.has("description") && !raw.isNull("description")) {
                    this.description = DSSOperationDescription.parseFromJSON(raw.getJSONObject("description"));
                }
            } catch (Exception e) {
                Logger.info("DSSOperation", "Failed to parse operation description", e);
            }

            try {
                // Values go into the existing map one by one, so if a later key fails the keys
                // already added stay in it.
                if (raw.has("parameters") && !raw.isNull("parameters")) {
                    JSONObject parameters_ = raw.getJSONObject("parameters");
                    Iterator<String> iterator = parameters_.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        this.parameters.put(key, parameters_.getString(key));
                    }
                }
            } catch (Exception e) {
                Logger.info("DSSOperation", "Failed to parse operation parameters", e);
            }

            try {
                // If the section fails midway, for example on an element that is not a JSON
                // object, documents is not assigned and keeps its previous value, null on a new
                // object.
                if (raw.has("documents") && !raw.isNull("documents")) {
                    JSONArray jDocuments = raw.getJSONArray("documents");
                    List<DSSDocument> documents_ = new ArrayList<>();
                    // Each element is serialized back to text and handed to a new DSSDocument;
                    // documents that report not imported are logged and dropped, so three array
                    // entries with one bad one give two documents.
                    for (int i = 0; i < jDocuments.length(); i++) {
                        String raw_ = jDocuments.getJSONObject(i).toString();
                        DSSDocument d = (new DSSDocument()).importFromAPI(raw_);
                        if (d.imported) {
                            documents_.add(d);
                        } else {
                            Logger.warn("DSSOperation", "Failed to import document from "+raw_);
                        }
                    }

                    // List.sort is stable and sorts by ascending order: orders 2, 0, 1 come out as
                    // 0, 1, 2, and documents with equal order keep their JSON sequence.
                    documents_.sort(Comparator.comparingInt(document -> document.order));

                    // The array is sized to the list first so toArray fills this exact array
                    // instead of allocating a new one.
                    this.documents = new DSSDocument[documents_.size()];
                    documents_.toArray(this.documents);
                }
            } catch (Exception e) {
                Logger.info("DSSOperation", "Failed to parse documents", e);
            }

            try {
                // An absent key, a null value or an unknown name all end in a null state; only the
                // unknown name logs a warning.
                if (raw.has("autoSignState") && !raw.isNull("autoSignState")) {
                    String autoSignState_ = raw.getString("autoSignState");
                    if (autoSignState_.equalsIgnoreCase(AutoSignState.Aware.name())) {
                        this.autoSignState = AutoSignState.Aware;
                    } else if (autoSignState_.equalsIgnoreCase(AutoSignState.Enabled.name())) {
                        this.autoSignState = AutoSignState.Enabled;
                    } else if (autoSignState_.equalsIgnoreCase(AutoSignState.Disabled.name())) {
                        this.autoSignState = AutoSignState.Disabled;
                    } else {
                        Logger.warn("DSSOperation", "Unknown autoSignState: " + autoSignState_);
                        this.autoSignState = null;
                    }
                } else {
                    this.autoSignState = null;
                }
            } catch (JSONException e) {
                Logger.info("DSSOperation", "Failed to get autoSignState", e);
                this.autoSignState = null;
            }

            try {
                // parseFromJSON itself returns null when clientId is missing, so this field can be
                // null even when the key is present.
                if(raw.has("appSystemInfo") && !raw.isNull("appSystemInfo")){
                    this.appSystemInfo = AppSystemInfo.parseFromJSON(raw.getJSONObject("appSystemInfo"));
                } else {
                    this.appSystemInfo = null;
                }
            } catch(JSONException e){
                Logger.info("DSSOperation", "Failed to get appSystemInfo", e);
                this.appSystemInfo = null;
            }

            try {
                if(raw.has("documentSelectionMode") && !raw.isNull("documentSelectionMode")){
                    // valueOf is case-sensitive. A name outside the enum throws
                    // IllegalArgumentException, which the catch below takes like a JSONException:
                    // only this field stays unset.
                    this.documentSelectionMode = PackageOperationConfirmationMode.valueOf(raw.getString("documentSelectionMode"));
                } else{
                    this.documentSelectionMode = null;
                }
            } catch(JSONException | IllegalArgumentException e){
                Logger.info("DSSOperation", "Failed to get documentSelectionMode", e);
                this.documentSelectionMode = null;
            }

            // Reached only when the required fields parsed; failures in optional sections do not
            // prevent it.
            this.imported = true;
        } catch (Exception e) {
            Logger.error("DSSOperation", "Failed to import DSSOperation", e);
            this.imported = false;
        }

        // Returned even on failure, so callers must check imported, as the document loop above
        // does.
        return this;
    }

    //region Документы

    public static class DSSDocument
            extends ApiModel
            implements Serializable {

        protected String id;

        protected String documentInfo;

        /**
         * Required: read with raw.getString, so a missing hash makes the document not imported and
         * the operation drops it.
         */
        protected String documentHash;

        protected String snippet;

        /**
         * Required the same way as documentHash.
         */
        protected String snippetHash;

        protected long fileSize;

        protected boolean isPrintableViewAvailable;

        protected boolean isRawViewAvailable;

        protected boolean isSnippetViewAvailable;

        /**
         * The sort key the operation uses to order its documents array.
         */
        protected int order;

        protected String documentPreSignedHash;

        /**
         * Base64-decoded from the JSON text in importFromAPI.
         */
        protected byte[] xmlEncryptedKey;

        protected String documentPreDataId;

        /**
         * Base64-decoded in importFromAPI, as is the public key below; the algorithm id is read as
         * an int.
         */
        protected byte[] agreeKeyUkm;

        protected byte[] agreeKeyPublicKey;

        protected int agreeKeyVkoAlgId;

        /**
         * Not read from JSON; only Builder.data sets it.
         */
        protected byte data[];

        //region Getter методы

        /**
         * Возвращает уникальный id, назначенный документу
         */
        @Nullable
        public String getId() {
            return id;
        }

        /**
         * Возвращает JSON-строку с информацией о документе
         */
        @Nullable
        public String getDocumentInfo() {
            return documentInfo;
        }

        /**
         * Возвращает хэш файла документа
         */
        @NonNull
        public String getDocumentHash() {
            return documentHash;
        }

        /**
         * Возвращает сниппет документа
         */
        @Nullable
        public String getSnippet() {
            return snippet;
        }

        /**
         * Возвращает хэш сниппета
         */
        @NonNull
        public String getSnippetHash() {
            return snippetHash;
        }

        /**
         * Возвращает размер в байтах файла документа
         */
        public long getFileSize() {
            return fileSize;
        }

        public boolean isPrintableViewAvailable() {
            return isPrintableViewAvailable;
        }

        public boolean isRawViewAvailable() {
            return isRawViewAvailable;
        }

        public boolean isSnippetViewAvailable() {
            return isSnippetViewAvailable;
        }

        /**
         * Возвращает предварительно подписанный хэш документа
         */
        @Nullable
        public String getDocumentPreSignedHash() {
            return documentPreSignedHash;
        }

        /**
         * Возвращает массив байт с бинарным содержимым документа
         */
        @Nullable
        public byte[] getData() {
            return data;
        }

        /**
         * Возвращает целочисленный идентификатор порядка подписания для данного документа
         */
        public int getOrder() {
            return order;
        }
        //endregion

        //region Конструкторы

        @Deprecated
        public static final class Builder {

            String id;
            String documentInfo;
            String documentHash;
            String snippet;
            String snippetHash;
            long fileSize;
            boolean printableViewAvailable;
            boolean rawViewAvailable;
            boolean snippetViewAvailable;

            /**
             * These package-private fields have no setter methods here, so build copies whatever
             * same-package code stored in them.
             */
            String documentPreSignedHash;
            byte[] xmlEncryptedKey;

            String documentPreDataId;
            byte[] data;

            public Builder id(String id) {
                this.id = id;
                return this;
            }

            public Builder documentHash(String documentHash) {
                this.documentHash = documentHash;
                return this;
            }

            public Builder documentInfo(String documentInfo) {
                this.documentInfo = documentInfo;
                return this;
            }

            public Builder snippet(String snippet) {
                this.snippet = snippet;
                return this;
            }

            public Builder snippetHash(String snippetHash) {
                this.snippetHash = snippetHash;
                return this;
            }

            public Builder printableViewAvailable(boolean printableViewAvailable) {
                this.printableViewAvailable = printableViewAvailable;
                return this;
            }

            public Builder rawViewAvailable(boolean rawViewAvailable) {
                this.rawViewAvailable = rawViewAvailable;
                return this;
            }

            public Builder snippetViewAvailable(boolean snippetViewAvailable) {
                this.snippetViewAvailable = snippetViewAvailable;
                return this;
            }

            public Builder fileSize(long fileSize) {
                this.fileSize = fileSize;
                return this;
            }

            public Builder data(byte[] data) {
                this.data = data;
                return this;
            }

            /**
             * order and the agree-key fields are not copied, so a built document has order 0 and
             * null key material.
             */
            @NonNull
            public DSSDocument build() {
                DSSDocument document_ = new DSSDocument();

                document_.id = this.id;
                document_.documentInfo = this.documentInfo;
                document_.documentHash = this.documentHash;
                document_.snippet = this.snippet;
                document_.snippetHash = this.snippetHash;
                document_.fileSize = this.fileSize;

                document_.isPrintableViewAvailable = this.printableViewAvailable;
                document_.isRawViewAvailable = this.rawViewAvailable;
                document_.isSnippetViewAvailable = this.snippetViewAvailable;

                document_.documentPreSignedHash = this.documentPreSignedHash;
                document_.xmlEncryptedKey = this.xmlEncryptedKey;

                document_.documentPreDataId = this.documentPreDataId;

                document_.data = this.data;

                return document_;
            }
        }
        //endregion

        protected DSSDocument(){
            super();
        }

        //region Реализация Override методов

        @NonNull
        @Override
        protected DSSDocument importFromAPI(@NonNull String rawJsonData) {
            // documentHash and snippetHash use raw.getString and so must be present; the other
            // fields go through JsonUtils helpers.
            try {
                JSONObject raw = new JSONObject(rawJsonData);
                this.id = JsonUtils.getStringParam(raw, "id");
                this.documentInfo = JsonUtils.getStringParam(raw, "documentInfo");
                this.documentHash = raw.getString("documentHash");
                this.snippet = JsonUtils.getStringParam(raw, "snippet");
                this.snippetHash = raw.getString("snippetHash");
                this.fileSize = JsonUtils.getLongParam(raw, "fileSize");
                this.isPrintableViewAvailable = JsonUtils.getBooleanParam(raw, "isPrintableViewAvailable");
                this.isRawViewAvailable = JsonUtils.getBooleanParam(raw, "isRawViewAvailable");
                this.isSnippetViewAvailable = JsonUtils.getBooleanParam(raw, "isSnippetViewAvailable");
                this.documentPreSignedHash = JsonUtils.getStringParam(raw, "documentPreSignedHash");

                // Each binary field arrives as Base64 text and is decoded by Base64Decoder.
                this.xmlEncryptedKey = Base64Decoder.decode(JsonUtils.getStringParam(raw, "xmlEncryptedKey"));
                this.documentPreDataId = JsonUtils.getStringParam(raw, "documentPreDataId");
                this.agreeKeyUkm = Base64Decoder.decode(JsonUtils.getStringParam(raw, "agreeKeyUkm"));
                this.agreeKeyPublicKey = Base64Decoder.decode(JsonUtils.getStringParam(raw, "agreeKeyPublicKey"));
                this.agreeKeyVkoAlgId = JsonUtils.getIntParam(raw, "agreeKeyVkoAlgId");
                // Read last; a failure on any earlier field skips it and marks the document not
                // imported.
                this.order = JsonUtils.getIntParam(raw, "order");

                this.imported = true;
            } catch (Exception e) {
                Logger.error("DSSOperation", "Failed to import DSSDocument", e);
                this.imported = false;
            }

            return this;
        }

        @NonNull
        @Override
        public String toString() {
            // Lists the text and flag fields plus order; binary data, key material and the
            // pre-signed hash are left out.
            return "DSSDocument{" +
                    "id='" + id + '\'' +
                    ", documentInfo='" + documentInfo + '\'' +
                    ", documentHash='" + documentHash + '\'' +
                    ", snippet='" + snippet + '\'' +
                    ", snippetHash='" + snippetHash + '\'' +
                    ", fileSize=" + fileSize +
                    ", isPrintableViewAvailable=" + isPrintableViewAvailable +
                    ", isRawViewAvailable=" + isRawViewAvailable +
                    ", isSnippetViewAvailable=" + isSnippetViewAvailable +
                    ", order=" + order +
                    '}';
        }

        /**
         * Two documents are equal when id and documentHash match, whatever their other fields; the
         * getClass check makes a subclass instance unequal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DSSDocument that = (DSSDocument) o;
            return Objects.equals(id, that.id) &&
                    Objects.equals(documentHash, that.documentHash);
        }

        /**
         * Uses the same two fields as equals, so equal documents give equal hash codes.
         */
        @Override
        public int hashCode() {
            return Objects.hash(id, documentHash);
        }
        //endregion
    }
    //endregion

    //region Описание

    public static class DSSOperationDescription
            implements Serializable
    {
        private String type;

        private String caption;

        private String description;

        /**
         * Used only by parseFromJSON, which then fills the fields.
         */
        private DSSOperationDescription() {
        }

        @Deprecated
        public DSSOperationDescription(@Nullable String type, @Nullable String caption, @Nullable String description) {
            this.type = type;
            this.caption = caption;
            this.description = description;
        }

        @NonNull
        protected static DSSOperationDescription parseFromJSON(JSONObject raw) {
            DSSOperationDescription description_ = new DSSOperationDescription();
            try {
                description_.caption = JsonUtils.getStringParam(raw, "caption");
                description_.type = JsonUtils.getStringParam(raw, "type");
                description_.description = JsonUtils.getStringParam(raw, "description");
            } catch (Exception e) {
                Logger.error("DSSOperation", "Failed to parse description", e);
            }

            return description_;
        }

        @Nullable
        public String getType() {
            return type;
        }

        @Nullable
        public String getCaption() {
            return caption;
        }

        @Nullable
        public String getDescription() {
            return description;
        }

        /**
         * Разбирает caption на пары заголовок-значение
         */
        @NonNull
        protected List<Caption> parseCaption() {
            // Starts empty so a null caption or a parse failure still gives a list, possibly
            // partial.
            List<Caption> result = new ArrayList<>();

            if (this.caption == null) return result;

            try {
                // The caption text is itself JSON with a "keys" object and a "values" object
                // sharing keys: {"keys":{"a":"Amount"},"values":{"a":"100"}} yields one Caption
                // with title "Amount" and value "100".
                JSONObject caption = new JSONObject(this.caption);
                JSONObject captionKeys = caption.getJSONObject("keys");
                JSONObject captionValues = caption.getJSONObject("values");
                Iterator<String> keys = captionKeys.keys();
                while (keys.hasNext()) {
                    final String key = keys.next();
                    final String pKey = JsonUtils.getStringParam(captionKeys, key);
                    final String pValue = JsonUtils.getStringParam(captionValues, key);

                    // An entry is skipped when either side is missing or empty, for example a key
                    // present in "keys" but absent from "values".
                    if (pKey == null || pValue == null || pKey.isEmpty() || pValue.isEmpty()) {
                        Logger.warn("DSSOperation", "Failed to parse key " + key + " in caption");
                        continue;
                    }

                    result.add(new Caption(pKey, pValue));
                }
            } catch (Exception e) {
                Logger.info("DSSOperation", "Caption was not parsed correctly", e);
            }

            return result;
        }
    }

    /**
     * An immutable pair built by parseCaption from the keys and values objects of a caption.
     */
    protected static class Caption
            implements Serializable
    {
        private final String title;

        private final String value;

        protected Caption(String key_, String value_) {
            this.title = key_;
            this.value = value_;
        }

        @NonNull
        protected String getTitle() {
            return title;
        }

        @NonNull
        protected String getValue() {
            return value;
        }
    }
    //endregion

    //region Доп. классы

    public static class AppSystemInfo
            implements Serializable
    {
        /**
         * clientId is required by parseFromJSON; title and description may be null.
         */
        private String clientId;
        private String title;
        private String description;

        @Nullable
        protected static AppSystemInfo parseFromJSON(@Nullable JSONObject source){
            // A null source returns null instead of an empty object.
            if(source == null) {
                return null;
            }
            AppSystemInfo appSystemInfo_ = new AppSystemInfo();
            try {
                // Read with getString, so a missing clientId throws JSONException and the method
                // returns null, dropping title and description as well.
                appSystemInfo_.clientId = source.getString("clientId");
                appSystemInfo_.title = JsonUtils.getStringParam(source, "title");
                appSystemInfo_.description = JsonUtils.getStringParam(source, "description");

                return appSystemInfo_;
            } catch (JSONException e) {
                Logger.error("DSSOperation", "Failed to parse description", e);
                return null;
            }
        }

        @NonNull
        public String getClientId(){
            return this.clientId;
        }

        @Nullable
        public String getDescription(){
            return this.description;
        }

        @Nullable
        public String getTitle(){
            return this.title;
        }
    }
    //endregion
}
