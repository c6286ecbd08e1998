/*
 * Mutable holder pairing a lang string with a path string; both stay null until their setters run.
 */
package io.github.eldevex.snl.core.config.yml;

public class Translation {

    private String lang;

    private String path;

    public String getLang() {
        return this.lang;
    }

    public String getPath() {
        return this.path;
    }

    public void setLang(final String lang) {
        this.lang = lang;
    }

    public void setPath(final String path) {
        this.path = path;
    }
}
