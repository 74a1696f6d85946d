package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Model that represents information about abstract DSS API operation */
public final class DSSOperationInfo
  extends ApiModel
  implements Serializable
{
  /** Describes state of operation */
  public enum State
  {
    /**
     * Enum constant names must match the server's "state" strings exactly, case included, because
     * parsing uses State.valueOf.
     */
    Created          /** Operation is created */,
    Challenged       /** Challenge is sent */,
    Running          /** Operation is in running state */,
    Processing       /** Begin processing state */,
    Declined         /** Operation is declined by user */,
    Cancelled        /** Operation is cancelled */,
    Error            /** Some error happened */,
    Expired          /** Operation expired */,
    Completed        /** Operation completed */,
    Confirmed        /** Operation confirmed */
  }

  /** Part of operation that represents DSS API operation action(s) */
  public static class Action
    implements Serializable
  {
    /** Defines an action status */
    public enum ActionStatus
    {
      /**
       * Constant names must match the server's "status" strings exactly, because parsing uses
       * ActionStatus.valueOf.
       */
      Considering      /** Operation is not completed. DSS is waiting until User makes a decision */,
      Approved         /** Operation is approved by User */,
      Declined         /** Operation is declined by User */,
      Postponed        /** Operation was postponed by User */,
      Error            /** Error occurred, check {@link Action#getError()} */
    }

    /** Defined state of action */
    public enum ActionState
    {
      /**
       * Constant names must match the server's "state" strings exactly, because parsing uses
       * ActionState.valueOf.
       */
      Pending          /** Stage of performing action query */,
      Executing        /** Action is being processed */,
      Executed         /** Action is successfully completed */,
      Error            /** Error occurred, check {@link Action#getError()} */
    }

    /** Action's ID */
    protected String id;
    /** Action's document ID */
    protected String documentId;
    /** Action's original document ID */
    protected String originalDocumentId;
    /** Current action status */
    protected ActionStatus status;
    /** Current action state */
    protected ActionState state;
    /** Result value (may be some useful data from action if operation completed successfully) */
    protected String resultValue;
    /** Error name in case of failure */
    protected String error;
    /** Error description in case of failure */
    protected String errorDescription;

    /**
     * Creates new action from JSON Object
     * <p>Returns null if cannot create action</p>
     */
    @Nullable
    protected static Action importFromJSON(JSONObject jsonObject)
    {
      // Stays null only if parsing fails outside the status and state blocks; importFromAPI drops
      // null actions.
      Action actionToReturn = null;
      try
      {
        // Try to create new action
        actionToReturn = new Action();
        // Parse information from JSON Object
        actionToReturn.id = JsonUtils.getStringParam(jsonObject, "id");
        actionToReturn.documentId = JsonUtils.getStringParam(jsonObject, "documentId");
        actionToReturn.originalDocumentId = JsonUtils.getStringParam(jsonObject, "originalDocumentId");
        String statusName = JsonUtils.getStringParam(jsonObject, "status");
        try
        {
          // valueOf throws on a null or unrecognised name. The action is still kept, with a null
          // status.
          actionToReturn.status = ActionStatus.valueOf(statusName);
        }
        catch (Exception aStatusException)
        {
          Logger.warn("DSSOperationInfo", "Unknown action status", aStatusException);
          actionToReturn.status = null;
        }
        String stateName = JsonUtils.getStringParam(jsonObject, "state");
        try
        {
          // Same rule as status: an unknown or missing state gives null but keeps the action.
          actionToReturn.state = ActionState.valueOf(stateName);
        }
        catch (Exception aStateException)
        {
          Logger.warn("DSSOperationInfo", "Unknown action state", aStateException);
          actionToReturn.state = null;
        }
        actionToReturn.resultValue = JsonUtils.getStringParam(jsonObject, "resultValue");
        actionToReturn.error = JsonUtils.getStringParam(jsonObject, "error");
        actionToReturn.errorDescription = JsonUtils.getStringParam(jsonObject, "errorDescription");
      }
      catch (Exception anException)
      {
        // Any other failure discards the whole action rather than returning a half-filled one.
        Logger.warn("DSSOperationInfo", "Failed to parse action info", anException);
        actionToReturn = null;
      }
      return actionToReturn;
    }

    /** Returns action's ID */
    @Nullable public String getId() { return id; }

    /** Returns action's document ID */
    @Nullable public String getDocumentId() { return documentId; }

    /** Returns action's original document ID */
    @Nullable public String getOriginalDocumentId() { return originalDocumentId; }

    /** Return current action's status (may be null) */
    @Nullable public ActionStatus getStatus() { return status; }

    /** Return current action's state (may be null) */
    @Nullable public ActionState getState() { return state; }

    /** Return result value if exists */
    @Nullable public String getResultValue() { return resultValue; }

    /** Return error name if failed */
    @Nullable public String getError() { return error; }

    /** Return error description if failed */
    @Nullable public String getErrorDescription() { return errorDescription; }

    @NonNull
    @Override
    public String toString()
    {
      StringBuilder toReturn = new StringBuilder();
      // Append all fields to result
      toReturn.append("Action{")
              .append("id='").append(id).append('\'')
              .append(", documentId='").append(documentId).append('\'')
              .append(", originalDocumentId='").append(originalDocumentId).append('\'')
              .append(", status='").append(status).append('\'')
              .append(", state='").append(state).append('\'')
              .append(", resultValue='").append(resultValue).append('\'')
              .append(", error='").append(error).append('\'')
              .append(", errorDescription='").append(errorDescription).append('\'')
              .append('}');
      // Return them
      return toReturn.toString();
    }
  }

  /** Operation's ID */
  protected String id;
  /** Operation's type */
  protected String type;
  /** Operation's description */
  protected Map<String, String> description;
  /** Operation's creation time */
  protected long createdAt;
  /** Operation's completion time */
  protected long completedAt;
  /** Operation confirmation time */
  protected long confirmedAt;
  /** Operation's state */
  protected State state;
  /** (Optional) List of actions that are the part of operation */
  protected Action[] actions;

  // Protected constructor
  protected DSSOperationInfo(){}

  /** Returns operation's ID */
  @NonNull
  public String getId() { return id; }

  /** Returns operation's type */
  @Nullable
  public String getType() { return type; }

  /** Returns operation's description */
  @NonNull
  public Map<String, String> getDescription() { return description; }

  /** Returns operation's creation time */
  public long getCreatedAt() { return createdAt; }

  /** Returns when operation was completed (if it was) */
  public long getCompletedAt() { return completedAt; }

  /** When operation confirmed (if it was) */
  public long getConfirmedAt() { return confirmedAt; }

  /** Returns current operation state (returns null if operation state is undefined) */
  @Nullable
  public State getState() { return state; }

  /** List of all actions that are the part of operation */
  @NonNull
  public Action[] getActions()
  {
    // Check for null
    if (actions == null)
    { // Create empty array
      // The empty array is stored, so later calls return the same instance. Callers receive the
      // live field, not a copy.
      actions = new Action[0];
    }
    // Return them
    return actions;
  }

  @NonNull
  @Override
  public String toString()
  {
    StringBuilder toReturn = new StringBuilder();
    // Append all parameters
    toReturn.append("DSSOperationInfo{")
            .append("id='").append(id).append('\'')
            .append(", type='").append(type).append('\'')
            .append(", description=").append(description)
            .append(", createdAt=").append(createdAt)
            .append(", completedAt=").append(completedAt)
            .append(", confirmedAt=").append(confirmedAt)
            .append(", state=").append(state)
            .append(", actions=").append(Arrays.toString(actions))
            .append('}');
    // Return them
    return toReturn.toString();
  }

  /**
   * Always returns this, even on failure. Callers must check the inherited imported flag before
   * using the result.
   */
  @Override
  @NonNull
  protected DSSOperationInfo importFromAPI(@NonNull String JSON)
  {
    // Try to initialize object
    boolean initializedProperly = false;
    // id uses getString, so a missing id throws before any other field is set, and the import
    // fails.
    try
    {
      // Create JSON Object that represents operation info
      JSONObject operationInfo = new JSONObject(JSON);
      // Get operation's ID
      id = operationInfo.getString("id");
      // Get operation's type if exists
      type = JsonUtils.getStringParam(operationInfo, "type");
      // Get operation's creation time
      createdAt = JsonUtils.getLongParam(operationInfo, "createdAt");
      // Get operation's confirmation time if exists
      confirmedAt = JsonUtils.getLongParam(operationInfo, "confirmedAt");
      // Get operation's completion time if exists
      completedAt = JsonUtils.getLongParam(operationInfo, "completedAt");
      // Get operation's state name
      String stateName = JsonUtils.getStringParam(operationInfo, "state");
      try
      {
        // An unknown or missing state does not fail the import. It is logged and state becomes
        // null.
        state = State.valueOf(stateName);
      }
      catch (Exception stateException)
      {
        Logger.error("DSSOperationInfo", "Operation state is undefined", stateException);
        state = null;
      }
      // Try to parse operation's description
      description = new HashMap<>();
      // description is created before this block, so it is never null afterwards. A failure here
      // keeps the entries added so far. The value is read as a string and parsed again as JSON. It
      // pairs "keys" and "values" by a shared ID: keys {"p1":"Amount"} and values {"p1":"100"}
      // give "Amount" -> "100".
      try
      {
        // Operation parameters
        if (operationInfo.has("description") && !operationInfo.isNull("description"))
        {
          // Get parameters
          JSONObject operationsDescription = new JSONObject(operationInfo.getString("description"));
          // Get "keys" object
          JSONObject parameterKeys = operationsDescription.getJSONObject("keys");
          // Get "values" object
          JSONObject parameterValues = operationsDescription.getJSONObject("values");
          // Get iterator to loop through descriptions
          Iterator<String> iterator = parameterKeys.keys();
          // Get all parameter's keys
          while (iterator.hasNext())
          {
            // Get parameter's key
            String parameterId = iterator.next();
            // Get key's value
            String parameterKey = JsonUtils.getStringParam(parameterKeys, parameterId);
            // Get parameter's value
            String parameterValue = JsonUtils.getStringParam(parameterValues, parameterId);
            // Make sure we did parse key and value properly
            if ((parameterKey != null && parameterValue != null) && !parameterKey.isEmpty() && !parameterValue.isEmpty())
            { // Add new parameter
              // A repeated display key overwrites the earlier entry. JSON key order is not
              // guaranteed, so it is unknown which one remains.
              description.put(parameterKey, parameterValue);
            }
            else
            { // Log failure
              // Entries with a null or empty key or value are skipped. They do not fail the
              // description.
              Logger.debug("DSSOperationInfo", "Failed to parse key " + parameterId);
            }
          }
        }
      }
      catch (Exception descriptionException)
      {
        Logger.warn("DSSOperationInfo", "Failed to parse operation description", descriptionException);
      }
      // Check for actions information presence
      if (operationInfo.has("actions") && !operationInfo.isNull("actions"))
      {
        // Try to import actions information
        try
        {
          // Get actions array
          JSONArray actionArray = operationInfo.getJSONArray("actions");
          // Temporary array list
          ArrayList<Action> actions = new ArrayList<>();
          // Parse actions information
          for (int anActionNumber = 0; anActionNumber < actionArray.length(); ++anActionNumber)
          {
            // Get next action
            JSONObject anActionInfo = actionArray.getJSONObject(anActionNumber);
            // Create new action
            Action anAction = Action.importFromJSON(anActionInfo);
            // Add this action to list (cannot add null actions)
            if (anAction != null)
            {
              // Dropped actions make the array shorter than the JSON array, so indexes may not
              // line up with the server's.
              actions.add(anAction);
            }
          }
          // Create new array
          this.actions = new Action[actions.size()];
          // Fill the array
          actions.toArray(this.actions);
        }
        catch (Exception actionsException)
        {
          // Warn about failure
          Logger.error("DSSOperationInfo", "Cannot parse actions information properly", actionsException);
          // Set actions array to empty array
          this.actions = new Action[0];
        }
      }
      // No proper exceptions during parsing operation's information
      initializedProperly = true;
    }
    catch (Exception anException)
    {
      Logger.error("DSSOperationInfo", "Caught exception while trying to import operation info data");
      initializedProperly = false;
    }
    // Set last, so a failed import leaves false even when some fields were already assigned.
    imported = initializedProperly;
    // Return initialized object
    return this;
  }
}
