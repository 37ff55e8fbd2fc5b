package com.dorrozo.ci.models.utils;

import org.tmatesoft.svn.core.wc.ISVNInfoHandler;
import org.tmatesoft.svn.core.wc.SVNInfo;

/**
 * Keeps the info svnkit reports for the working copy, for SVNMetaData to read.
 */
public class SVNInfoHandler implements ISVNInfoHandler {
    private SVNInfo info;

    @Override
    public void handleInfo(SVNInfo info) {
        // Each call replaces the last, so only the latest reported info is kept.
        this.info = info;
    }

    public SVNInfo getInfo() {
        return info;
    }
}
