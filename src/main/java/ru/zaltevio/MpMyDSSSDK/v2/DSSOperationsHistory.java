package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Class that represents DSS API operations history */
public final class DSSOperationsHistory
  extends ApiModel
  implements Serializable
{
  /** Represents operation's audit record */
  public static class AuditRecord
    implements Serializable
  {
    /** Record's ID */
    protected final int id;
    /** Record's operation code */
    protected final int operationCode;
    /** Record's text description */
    protected final String text;
    /** When this audit record was created */
    protected final long date;
    /** Parameters attached to this audit record */
    protected Parameters parameters;

    /** Creates new AuditRecord */
    protected AuditRecord(int id, int operationCode, String text, long date, JSONObject params)
    {
      // Set id
      this.id = id;
      // Operation code
      this.operationCode = operationCode;
      // Text description
      this.text = text;
      // Date stamp
      this.date = date;
      // Make sure that parameters exist
      if (params != null)
      {
        // Try to get ssProcessedDocs
        JSONArray ssProcessedDocs;
        // Only reached when params is non-null. Otherwise parameters stays null, which is always
        // the case for addRecordFromJson. ssProcessedDocs comes as a string that holds a JSON
        // array, so it is parsed a second time here.
        String ssProcessedDocsString = JsonUtils.getStringParam(params, "ssProcessedDocs");
        if(ssProcessedDocsString != null)
        {
          try
          {
            // A malformed string does not fail the record. It is logged and replaced with an empty
            // array.
            ssProcessedDocs = new JSONArray(ssProcessedDocsString);
          }
          catch (JSONException e)
          {
            // Log failure
            Logger.error("DSSOperationsHistory", "Cannot parse ssProcessedDocs", e);
            // Set empty
            ssProcessedDocs = new JSONArray();
          }
        }
        else
        {
          // A missing value also gives an empty array, so Parameters always receives a non-null
          // array from this constructor.
          ssProcessedDocs = new JSONArray();
        }
        // Generate parameters
        this.parameters = new Parameters(
          JsonUtils.getStringParam(params, "idpTransactionId"), // idpTransactionId
          JsonUtils.getStringParam(params, "ssOperationID"),    // operation id
          JsonUtils.getStringParam(params, "certificateID"),    //certificate ID
          ssProcessedDocs
        );
      }
    }

    /** Returns record's ID */
    public int getId() { return id; }

    /** Returns operation code of audit record */
    public int getOperationCode() { return operationCode; }

    /** Returns text description */
    @Nullable
    public String getText()
    {
      return text;
    }

    /** Returns date stamp */
    public long getDate()
    {
      return date;
    }

    /** Returns parameters that are attached to this audit record */
    @Nullable
    public Parameters getParameters()
    {
      return parameters;
    }
  }

  /** Parameters of Audit record that DSS specifies */
  public static class Parameters
    implements Serializable
  {
    /** Transaction ID */
    private final String transactionId;
    /** Operation ID */
    private final String operationId;
    /** Certificate ID */
    private final String certificateId;
    /** List of documents information */
    private final List<DocumentInfo> documents = new ArrayList<>();

    /** Creates new instance of audit record parameters */
    protected Parameters(String transactionId, String operationId, String certificateId,
                         JSONArray processedDocs)
    {
      this.transactionId = transactionId;
      this.operationId = operationId;
      this.certificateId = certificateId;
      // Make sure that documents information are not null
      if (processedDocs != null)
      { // Parse JSON Array processedDocs
        // A bad element is logged and skipped, and later elements are still read.
        for (int index = 0; index < processedDocs.length(); ++index)
        {
          try
          {
            // Get document info as JSON Object
            JSONObject documentInfo = processedDocs.getJSONObject(index);
            // Any of the four fields may be null when the key is missing.
            this.documents.add(new DocumentInfo(
              JsonUtils.getStringParam(documentInfo, "RefId"),
              JsonUtils.getStringParam(documentInfo, "ContentInfo"),
              JsonUtils.getStringParam(documentInfo, "OriginalRefId"),
              JsonUtils.getStringParam(documentInfo, "OriginalContentInfo")
            ));
          }
          catch (JSONException e)
          {
            // Log failure
            Logger.error("DSSOperationsHistory", "Cannot parse documentInfo", e);
          }
        }
      }
    }

    /** Returns list of documents that audit record is linked to */
    @NonNull
    public List<DocumentInfo> getDocumentInfo() { return documents; }
    /** Returns transaction ID */
    public String getTransactionId() { return transactionId;}
    /** Returns operation ID */
    public String getOperationID() { return operationId;}
    /** Returns certificate ID */
    public String getCertificateID() { return certificateId;}
  }
  /** Document information */
  public static class DocumentInfo
    implements Serializable
  {
    /** Document Reference ID */
    private final String refId;
    /** Document Content information */
    private final String contentInfo;
    /** Original Document Reference ID */
    private final String originalRefId;
    /** Original Document Content information */
    private final String originalContentInfo;

    /** Creates new instance of document information */
    public DocumentInfo(String refId,
                        String contentInfo,
                        String originalRefId,
                        String originalContentInfo)
    {
      this.refId = refId;
      this.contentInfo = contentInfo;
      this.originalRefId = originalRefId;
      this.originalContentInfo = originalContentInfo;
    }

    /** Returns document reference ID */
    public String getContentId()
    {
      // Holds the JSON "RefId" value.
      return refId;
    }

    /** Returns document content name */
    public String getContentName()
    {
      // Holds the JSON "ContentInfo" value.
      return contentInfo;
    }

    /** Returns original document reference ID */
    public String getOriginalContentId()
    {
      return originalRefId;
    }

    /** Returns original document content name */
    public String getOriginalContentName()
    {
      return originalContentInfo;
    }
  }

  /** List of operation's audit records */
  protected final List<AuditRecord> records = new ArrayList<>();
  /** Total records count */
  protected int totalCount;
  /** Bookmark */
  protected int bookmark;

  protected DSSOperationsHistory(){}

  /** Returns total audit records count */
  public int getTotalCount()
  {
    return totalCount;
  }

  /** Returns bookmark */
  public int getBookmark()
  {
    return bookmark;
  }
  /** Returns non-null list of changes that are part of operation history */
  @NonNull
  public List<AuditRecord> listRecords()
  {
    // This is the live list. Changing it changes this history.
    return records;
  }

  /** Adds audit record from JSON Object received from DSS API
   * <p>Creates audit record without parameters</p>
   */
  protected void addRecordFromJson(JSONObject record)
  {
    // Missing fields default to 0 and the empty string. The record never gets parameters.
    int id = record.optInt("id", 0);
    int operationCode = record.optInt("operationCode", 0);
    long date = record.optLong("date", 0);
    String text = record.optString("text", "");
    records.add(new AuditRecord(id, operationCode, text, date, null));
  }

  /**
   * Always returns this. Callers must check the inherited imported flag.
   */
  @Override
  @NonNull
  protected DSSOperationsHistory importFromAPI(@NonNull String JSON)
  {
    // Try to initialize object
    boolean initializedProperly = false;
    try
    {
      JSONObject historyJSONObject = new JSONObject(JSON);
      // totalCount is read with getInt, so if it is missing or not a number, the whole import
      // fails.
      totalCount = historyJSONObject.getInt("totalCount");
      bookmark = JsonUtils.getIntParam(historyJSONObject, "bookmark");
      // Check for records presence
      if (historyJSONObject.has("records") && !historyJSONObject.isNull("records"))
      {
        // An error stops the loop but keeps the records already added, and the import still counts
        // as successful.
        try
        {
          JSONArray records = historyJSONObject.getJSONArray("records");
          for (int recordNo = 0; recordNo < records.length(); ++recordNo)
          {
            JSONObject jsonObject = records.getJSONObject(recordNo);
            // Add new operation audit record
            this.records.add(new AuditRecord(
              JsonUtils.getIntParam(jsonObject, "id"),                  // id
              JsonUtils.getIntParam(jsonObject, "operationCode"),       // operationCode
              JsonUtils.getStringParam(jsonObject, "text"),             // text
              JsonUtils.getLongParam(jsonObject, "date"),               // date
              JsonUtils.getJsonObjectParam(jsonObject, "parameters")    // parameters
            ));
          }
        }
        catch (Exception exception)
        {
          Logger.error("DSSOperationsHistory", "Failed to import records", exception);
        }
      }
      // Set flag to true
      initializedProperly = true;
    }
    catch (Exception e)
    {
      Logger.error("DSSOperationsHistory", "Caught exception while importing operations history", e);
      // Set flag to false
      initializedProperly = false;
    }
    // records is appended to and never cleared, so importing twice into one instance accumulates
    // records.
    imported = initializedProperly;
    // Return object
    return this;
  }
}
