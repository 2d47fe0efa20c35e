/*
 * Gson model of a release list: a default keyfile name, releases and test releases.
 * @SerializedName maps the snake_case JSON keys, and @Expose matters only when Gson is built with
 * excludeFieldsWithoutExposeAnnotation.
 */
package com.ixmezo.melodysmart;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
class OtauListFile {

    @SerializedName("default_keyfile")
    @Expose
    private String defaultKeyfile;
    @Expose
    private List<OtauRelease> releases = new ArrayList<>();
    @SerializedName("test_releases")
    @Expose
    private List<OtauTestRelease> testReleases = new ArrayList<>();

    /**
     * 
     * @return
     *     The defaultKeyfile
     */
    public String getDefaultKeyfile() {
        return defaultKeyfile;
    }

    /**
     * 
     * @param defaultKeyfile
     *     The default_keyfile
     */
    public void setDefaultKeyfile(String defaultKeyfile) {
        this.defaultKeyfile = defaultKeyfile;
    }

    /**
     * The with* setters return this so several fields can be set in one chained expression.
     */
    public OtauListFile withDefaultKeyfile(String defaultKeyfile) {
        this.defaultKeyfile = defaultKeyfile;
        return this;
    }

    /**
     * 
     * @return
     *     The releases
     */
    public List<OtauRelease> getReleases() {
        // Returns the list held in the field, so a caller's changes to it change this object.
        return releases;
    }

    /**
     * 
     * @param releases
     *     The releases
     */
    public void setReleases(List<OtauRelease> releases) {
        this.releases = releases;
    }

    public OtauListFile withReleases(List<OtauRelease> releases) {
        this.releases = releases;
        return this;
    }

    /**
     * 
     * @return
     *     The testReleases
     */
    public List<OtauTestRelease> getTestReleases() {
        return testReleases;
    }

    /**
     * 
     * @param testReleases
     *     The test_releases
     */
    public void setTestReleases(List<OtauTestRelease> testReleases) {
        this.testReleases = testReleases;
    }

    public OtauListFile withTestReleases(List<OtauTestRelease> testReleases) {
        this.testReleases = testReleases;
        return this;
    }

}
