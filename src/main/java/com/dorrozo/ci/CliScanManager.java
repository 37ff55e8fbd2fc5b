/*
 * Copies the --cliScan options out of CommandParameters once, in init, and hands them to
 * DorrozoCmd unchanged. The server URL is worked out by the same rule as for --auth. The report
 * format is split into a plain format and a remediation flag.
 */
package com.dorrozo.ci;

import org.apache.commons.lang3.StringUtils;

/**
 * The options of the --cliScan mode: what to scan and under which project, and what to do with
 * the finished scan. A "-remediation" report format asks for the remediation CSV too.
 */
public class CliScanManager {
    private String serverUrl;
    private String file;
    private String projectName;
    /**
     * Kept as text; DorrozoCmd turns a missing or non-numeric value into -1.
     */
    private String projectId;
    private String projectVersion;
    private String scanType;
    private boolean listProjects;
    private boolean bomDetect;
    private boolean monoMode;
    private String dockerImageNameTag;
    private String callbackWebhook;
    private String reportFormat;
    private boolean remediationReport;
    private String reportPath;

    /**
     * Must run before any getter; until then every field is null or false.
     */
    public void init(CommandParameters commandParameters) {
        // Sharing CliAuthenticatManager's rule means a login and a scan given the same options
        // reach the same server.
        serverUrl = CliAuthenticatManager.serverUrl(commandParameters);
        file = commandParameters.file_dir;
        projectName = commandParameters.repo_name;
        projectId = commandParameters.project_id;
        projectVersion = commandParameters.projectVersion;
        scanType = commandParameters.scanType;
        listProjects = commandParameters.list_projects;
        bomDetect = commandParameters.bom_detect;
        monoMode = commandParameters.isMonoMode;
        dockerImageNameTag = commandParameters.dockerImageNameTag;
        callbackWebhook = commandParameters.callbackWebhook;
        // Only the part before the first "-" is kept, so "pdf-remediation" gives "pdf" and a
        // format without "-" is kept whole.
        reportFormat = StringUtils.substringBefore(commandParameters.reportFormat, "-");
        // The flag is set separately from the split, so "csv-remediation" gives the format csv and
        // the flag true.
        remediationReport = commandParameters.reportFormat.endsWith("-remediation");
        reportPath = commandParameters.reportPath;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getFile() {
        return file;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getProjectVersion() {
        return projectVersion;
    }

    public String getScanType() {
        return scanType;
    }

    public boolean isListProjects() {
        return listProjects;
    }

    public boolean isBomDetect() {
        return bomDetect;
    }

    public boolean isMonoMode() {
        return monoMode;
    }

    public String getDockerImageNameTag() {
        return dockerImageNameTag;
    }

    public String getCallbackWebhook() {
        return callbackWebhook;
    }

    public String getReportFormat() {
        return reportFormat;
    }

    public boolean isRemediationReport() {
        return remediationReport;
    }

    public String getReportPath() {
        return reportPath;
    }
}
