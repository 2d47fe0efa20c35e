/*
 * Gson model of one firmware release listed in the release file: version, file name, release date
 * and keyfile name. @SerializedName maps the snake_case keys, and @Expose takes effect when Gson
 * excludes fields without that annotation.
 */
package com.ixmezo.melodysmart;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class OtauRelease {

    @Expose
    private String version;
    @SerializedName("file_name")
    @Expose
    private String fileName;
    @SerializedName("release_date")
    @Expose
    private String releaseDate;
    @Expose
    private String keyfile;

    /**
     * @return The version
     */
    public String getVersion() {
        return version;
    }

    /**
     * Unlike the other with* setters this one is protected, so code outside the package and its
     * subclasses sets the version through setVersion.
     */
    protected OtauRelease withVersion(String version) {
        this.version = version;
        return this;
    }

    /**
     * @return The fileName
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @return The releaseDate
     */
    public String getReleaseDate() {
        return releaseDate;
    }

    /**
     * 
     * @return
     *     The keyfile
     */
    public String getKeyfile() {
        return keyfile;
    }

    /**
     * Joins version and date with " @ ". A version of "1.2" with no release date gives "1.2 @
     * null".
     */
    public String toItemString() {
        return version + " @ " + releaseDate;
    }

    /**
     * @param version The version
     */
    public void setVersion(String version) {
        this.version = version;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Returns this so calls can be chained.
     */
    public OtauRelease withFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public OtauRelease withReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
        return this;
    }

    /**
     * 
     * @param keyfile
     *     The keyfile
     */
    public void setKeyfile(String keyfile) {
        this.keyfile = keyfile;
    }

    public OtauRelease withKeyfile(String keyfile) {
        this.keyfile = keyfile;
        return this;
    }
}
