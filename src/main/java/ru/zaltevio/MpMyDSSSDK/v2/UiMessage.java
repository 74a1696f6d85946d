/*
 * Mutable holder for a UI message: a string-resource title, a description and up to two actions,
 * each set together with its button text. Setters return the same instance so calls can be
 * chained.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

/**
 * A UI message: a title, a description and up to two actions with their texts
 */
final class UiMessage
{
    /**
     * Stays 0 until setTitleId is called.
     */
    private @StringRes
    int titleId = 0;
    private CharSequence description;
    private Runnable primaryAction;
    private Runnable secondaryAction;

    private CharSequence primaryActionText;
    private CharSequence secondaryActionText;

    UiMessage(){}

    UiMessage setTitleId(@StringRes int titleId) {
        this.titleId = titleId;
        return this;
    }

    /**
     * Takes a String but stores it as a CharSequence, matching the getter.
     */
    UiMessage setDescription(String description) {
        this.description = description;
        return this;
    }

    UiMessage setPrimaryAction(String text, Runnable action) {
        this.primaryActionText = text;
        this.primaryAction = action;
        return this;
    }

    UiMessage setSecondaryAction(String text, Runnable action) {
        this.secondaryActionText = text;
        this.secondaryAction = action;
        return this;
    }

    @StringRes int getTitleId() {
        return titleId;
    }

    CharSequence getDescription() {
        return description;
    }

    Runnable getPrimaryAction() {
        return primaryAction;
    }

    Runnable getSecondaryAction() {
        return secondaryAction;
    }

    CharSequence getPrimaryActionText() {
        return primaryActionText;
    }

    CharSequence getSecondaryActionText() {
        return secondaryActionText;
    }

    @NonNull
    @Override
    public String toString() {
        // Only the title id and texts appear; the Runnables are left out.
        return "UiMessage{" +
                "titleId=" + titleId +
                ", description=" + description +
                ", primaryActionText=" + primaryActionText +
                ", secondaryActionText=" + secondaryActionText +
                '}';
    }
}
