/*
 * Holds four strings (error code, attribute key, message and attribute) and moves them between
 * Android components as a Parcelable. CREATOR hands each parcel to the protected Parcel
 * constructor, which reads the strings in the same order writeToParcel writes them. Only errorCode
 * and message have getters; attribute and attributeKey can be set but are read back only through
 * toString.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ApiError implements Parcelable {

    private String errorCode;
    private String attributeKey;
    private String message;
    private String attribute;

    public ApiError() {
    }

    /**
     * Parcel strings carry no names, so this order must match writeToParcel exactly; reordering
     * one side alone would shift every value into the wrong field.
     */
    protected ApiError(Parcel in) {
        errorCode = in.readString();
        attributeKey = in.readString();
        message = in.readString();
        attribute = in.readString();
    }

    public static final Creator<ApiError> CREATOR = new Creator<ApiError>() {
        @Override
        public ApiError createFromParcel(Parcel in) {
            return new ApiError(in);
        }

        @Override
        public ApiError[] newArray(int size) {
            return new ApiError[size];
        }
    };

    public String getErrorCode() {
        return errorCode;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public String getMessage() {
        return message;
    }

    public void setAttributeKey(String attributeKey) {
        this.attributeKey = attributeKey;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Labels use snake_case names such as error_code, not the Java field names.
        return "Error{" +
                "message='" + message + '\'' +
                ", attribute='" + attribute + '\'' +
                ", error_code='" + errorCode + '\'' +
                ", attribute_key='" + attributeKey + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(errorCode);
        dest.writeString(attributeKey);
        dest.writeString(message);
        dest.writeString(attribute);
    }
}
