/*
 * Serializable holder for one video ad as built by BBJsonConverter: the movie URL, redirect URL,
 * optional skip rules, frame reports and onload report URL. The has and is helpers let callers
 * test the optional parts before using them. getSkipSeconds must only be called after isSkippable
 * returns true, because it throws otherwise.
 */
package com.sytanor.android.ads;

import java.io.Serializable;
import java.util.List;

public class Commercial implements Serializable {

    private static final long serialVersionUID = 1L;

    private String adMovieUrl;
    private String redirectUrl;
    /**
     * Null when the response had no allowSkip object; the ad then counts as not skippable.
     */
    private AllowSkip allowSkip;
    /**
     * Never filled by BBJsonConverter, so it stays null unless set through the setter.
     */
    private List<Report> frameReports;
    private String onloadReportUrl;

    public boolean hasOnLoadReportUrl() {
        return onloadReportUrl != null;
    }

    public boolean isSkippable() {
        // True only when allowSkip exists and its enabled flag is Boolean.TRUE; a null flag counts
        // as false.
        return allowSkip != null && allowSkip.getEnabled() != null && Boolean.TRUE.equals(allowSkip.getEnabled());
    }

    /**
     * Throws IllegalStateException when the ad is not skippable. After conversion a missing
     * afterSecond comes back as 0 rather than null.
     */
    public Integer getSkipSeconds() {
        if (isSkippable()) {
            return allowSkip.getAfterSecond();
        }
        throw new IllegalStateException("Commecial is not skippable");
    }

    public boolean hasRedirectUrl() {
        return redirectUrl != null;
    }

    public String getAdMovieUrl() {
        return adMovieUrl;
    }

    public void setAdMovieUrl(String adMovieUrl) {
        this.adMovieUrl = adMovieUrl;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public AllowSkip getAllowSkip() {
        return allowSkip;
    }

    public void setAllowSkip(AllowSkip allowSkip) {
        this.allowSkip = allowSkip;
    }

    public List<Report> getFrameReports() {
        return frameReports;
    }

    public void setFrameReports(List<Report> frameReports) {
        this.frameReports = frameReports;
    }

    public String getOnloadReportUrl() {
        return onloadReportUrl;
    }

    public void setOnloadReportUrl(String onloadReportUrl) {
        this.onloadReportUrl = onloadReportUrl;
    }


    /**
     * Skip rules nested under allowSkip. The fields are package-private, so classes in this
     * package can read them without the getters.
     */
    static class AllowSkip implements Serializable {

        private static final long serialVersionUID = 1L;

        Boolean enabled;
        Integer afterSecond;
        String skipSecondReplaceToken;
        String reportUrl;

        public Boolean getEnabled() {
            return enabled;
        }
        public void setEnabled(Boolean enabled) {
            this.enabled = enabled;
        }
        public Integer getAfterSecond() {
            return afterSecond;
        }
        public void setAfterSecond(Integer afterSecond) {
            this.afterSecond = afterSecond;
        }
        public String getSkipSecondReplaceToken() {
            return skipSecondReplaceToken;
        }
        public void setSkipSecondReplaceToken(String skipSecondReplaceToken) {
            this.skipSecondReplaceToken = skipSecondReplaceToken;
        }
        public String getReportUrl() {
            return reportUrl;
        }
        public void setReportUrl(String reportUrl) {
            this.reportUrl = reportUrl;
        }
    }

    /**
     * Pairs a number of seconds with a URL; only its setters and getters fill or read it.
     */
    static class Report implements Serializable {
        private static final long serialVersionUID = 1L;

        Integer afterSeconds;
        String url;
        public Integer getAfterSeconds() {
            return afterSeconds;
        }
        public void setAfterSeconds(Integer afterSeconds) {
            this.afterSeconds = afterSeconds;
        }
        public String getUrl() {
            return url;
        }
        public void setUrl(String url) {
            this.url = url;
        }
    }

}
