/*
 * Parcelable value holder for one firmware entry. Five string fields are filled through setters,
 * written to a Parcel by writeToParcel, and read back in the same order by the Parcel constructor
 * through CREATOR.
 */
package com.galbero.lib.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One firmware entry of the update description file (scope.xml), handed to the main app through
 * IGuardListener.onUpdate.
 */
public class Firmware implements Parcelable {
    private String series;
    private String version;
    private String url;
    private String comment_cn;
    private String comment_en;

    public Firmware() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so adding or reordering a
     * field must change both or values land in the wrong field. Null strings round-trip as null.
     */
    protected Firmware(Parcel in) {
        series = in.readString();
        version = in.readString();
        url = in.readString();
        comment_cn = in.readString();
        comment_en = in.readString();
    }

    /**
     * Binder uses this to rebuild instances, and arrays of them, on the receiving side.
     */
    public static final Creator<Firmware> CREATOR = new Creator<Firmware>() {
        @Override
        public Firmware createFromParcel(Parcel in) {
            return new Firmware(in);
        }

        @Override
        public Firmware[] newArray(int size) {
            return new Firmware[size];
        }
    };

    public void setSeries(String series) {
        this.series = series;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setComment_cn(String comment_cn) {
        this.comment_cn = comment_cn;
    }

    public void setComment_en(String comment_en) {
        this.comment_en = comment_en;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(series);
        dest.writeString(version);
        dest.writeString(url);
        dest.writeString(comment_cn);
        dest.writeString(comment_en);
    }
}
