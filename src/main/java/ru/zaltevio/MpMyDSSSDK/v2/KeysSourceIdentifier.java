package ru.zaltevio.MpMyDSSSDK.v2;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * Kind of {@link KeysSource} a key pair was created with. It is kept with the key pair and passed
 * between screens, so it is Parcelable.
 */
public enum KeysSourceIdentifier implements Parcelable {

    /** Local container protected by the PIN the SDK keeps for the user */
    localGeneric,

    /** Local container protected by a PIN given by the user */
    localPin,

    /** Container on a Rutoken card read over NFC */
    rutokenNFC;

    public static final Creator<KeysSourceIdentifier> CREATOR = new Creator<KeysSourceIdentifier>() {
        @Override
        public KeysSourceIdentifier createFromParcel(Parcel source) {
            return valueOf(source.readString());
        }

        @Override
        public KeysSourceIdentifier[] newArray(int size) {
            return new KeysSourceIdentifier[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(name());
    }
}
