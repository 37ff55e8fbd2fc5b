/*
 * Reads Subversion working-copy information for one directory through SVNKit. isApplicable reports
 * whether a .svn folder sits directly in the working directory and stores that folder. extract
 * runs an info query on the directory itself and wraps the filled handler in an SVNMetaData.
 */
package com.dorrozo.ci.utils;

import com.dorrozo.ci.models.utils.SVNInfoHandler;
import com.dorrozo.ci.models.utils.SVNMetaData;

import java.io.File;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

public class SVNUtil {

    private final Logger logger = LogManager.getLogger(getClass());
    private static final String SVN_FOLDER_NAME = ".svn";
    private String workingDir;
    private File svnDir;

    public SVNUtil(String workingDir) {
        this.workingDir = workingDir;
    }

    /**
     * Looks only in workingDir itself, not in its parent folders, and sets svnDir as a side
     * effect.
     */
    public boolean isApplicable() {
        svnDir = new File(workingDir, SVN_FOLDER_NAME);
        return svnDir.isDirectory();
    }

    /**
     * One client manager per instance, created when the object is constructed.
     */
    private SVNClientManager ourClientManager = SVNClientManager.newInstance();

    /**
     * Uses depth EMPTY, so info covers only the directory itself. The path revision is WORKING and
     * the revision comes from the caller. Returns null when workingDir is not a directory, and
     * lets SVNException propagate.
     */
    public SVNMetaData extract(SVNRevision revision) throws SVNException {
        // Read SVN info of the project directory working copy
        File svnPorjDir = new File(workingDir);
        if (svnPorjDir.isDirectory()) {
            SVNInfoHandler svnInfoHandler = new SVNInfoHandler();
            ourClientManager.getWCClient().doInfo(svnPorjDir,
                    SVNRevision.WORKING,
                    revision,
                    SVNDepth.EMPTY,
                    new ArrayList(),
                    svnInfoHandler);
            return new SVNMetaData(svnInfoHandler);
        }
        return null;
    }

}
