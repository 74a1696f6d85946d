package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;

/**
 * Источник ключей: где создаётся и хранится ключевой контейнер
 */
public interface KeysSource {

    /**
     * @return identifier stored with the key pair as {@link KeyInfo#getKeysSourceIdentifier()}
     */
    @NonNull
    KeysSourceIdentifier getIdentifier();
}
