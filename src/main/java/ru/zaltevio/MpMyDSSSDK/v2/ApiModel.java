package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;

/**
 * Base of the models read from service replies.
 */
abstract class ApiModel {

    /**
     * Set by importFromAPI: true only when the reply was read into this model.
     */
    protected boolean imported;

    /**
     * Fills this model from the JSON text of a reply and returns it, also on failure; imported
     * tells the outcome.
     */
    @NonNull
    protected abstract ApiModel importFromAPI(@NonNull String json);
}
