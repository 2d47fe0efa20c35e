/*
 * Holds one test release entry with a version, file name and release date, mapped from JSON by
 * Gson. Gson fills the fields under the keys "version", "file_name" and "release_date". Each field
 * can be set either by a plain setter or by a with-method that returns the same object, so several
 * calls can be chained. toItemString joins two of the fields into a single line of text.
 */
package com.ixmezo.melodysmart;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class OtauTestRelease {

        /**
         * TestRelease is an inner class rather than a static one, so code outside must create it
         * through an OtauTestRelease instance, as in outer.new TestRelease().
         */
        public class TestRelease {

                @Expose
                private String version;
                @SerializedName("file_name")
                @Expose
                private String fileName;
                @SerializedName("release_date")
                @Expose
                private String releaseDate;

                /**
                 * @return The version
                 */
                public String getVersion() {
                        return version;
                }

                /**
                 * @param version The version
                 */
                public void setVersion(String version) {
                        this.version = version;
                }

                /**
                 * @param version The version
                 */
                public TestRelease withVersion(String version) {
                        // Returns this so calls can chain, as in
                        // withVersion(v).withFileName(f).withReleaseDate(d).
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
                 * @param fileName The file_name
                 */
                public void setFileName(String fileName) {
                        this.fileName = fileName;
                }

                /**
                 * @param fileName The file_name
                 */
                public TestRelease withFileName(String fileName) {
                        this.fileName = fileName;
                        return this;
                }

                /**
                 * @return The releaseDate
                 */
                public String getReleaseDate() {
                        return releaseDate;
                }

                /**
                 * @param releaseDate The releaseDate
                 */
                public void setReleaseDate(String releaseDate) {
                        this.releaseDate = releaseDate;
                }

                /**
                 * @param releaseDate The release_date
                 */
                public TestRelease withReleaseDate(String releaseDate) {
                        this.releaseDate = releaseDate;
                        return this;
                }

                public String toItemString() {
                        // With version "1.2", this gives "1.2 @ " followed by the release date; a
                        // null field appears as the text "null".
                        return version + " @ " + releaseDate;
                }

        }

}
