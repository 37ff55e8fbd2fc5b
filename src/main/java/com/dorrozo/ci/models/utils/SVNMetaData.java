package com.dorrozo.ci.models.utils;

import org.apache.commons.lang3.StringUtils;
import org.tmatesoft.svn.core.wc.SVNInfo;

/**
 * Repository name, branch, revision and URL of an svn working copy. The name is the last part of
 * the repository root URL ("N.A." when svn reported nothing); the branch is the working copy's path
 * below that root, such as "trunk" or "branches/release".
 */
public class SVNMetaData {
    private String repoName = "N.A.";
    private String branch = "";
    private String revision = "";
    private String repoUrl = "";

    public SVNMetaData(SVNInfoHandler handler) {
        SVNInfo info = handler.getInfo();
        if (info == null) {
            return;
        }
        String rootUrl = info.getRepositoryRootURL().toString();
        repoUrl = info.getURL().toString();
        repoName = StringUtils.substringAfterLast(rootUrl, "/");
        branch = StringUtils.removeStart(StringUtils.removeStart(repoUrl, rootUrl), "/");
        revision = String.valueOf(info.getRevision().getNumber());
    }

    public String getRepoName() {
        return repoName;
    }

    public String getBranch() {
        return branch;
    }

    public String getRevision() {
        return revision;
    }

    public String getRepoUrl() {
        return repoUrl;
    }
}
