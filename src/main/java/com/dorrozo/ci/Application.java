/*
 * Parses the command line and, unless a help, version or checksum flag was given, runs one mode of
 * the tool. The run method points the log file at the working folder and sets the log level. It
 * then takes the first matching branch: authenticate, logout, CLI scan, refuse a binary scan, or
 * the default pipeline. That pipeline fills the property manager from the parameters and hands it
 * to the project manager to detect and scan the project. Afterwards it can upload the log under
 * the returned scan id, and it deletes the log unless debugging.
 */
package com.dorrozo.ci;

import com.dorrozo.ci.CLI.Authenticate;
import com.dorrozo.ci.CLI.DorrozoCmd;

import java.io.File;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;

public class Application {
  private Logger logger = LogManager.getLogger(getClass());

  private PropertyManager propertyManager = new PropertyManager();
  private ProjectManager projectManager = new ProjectManager();
  private CliAuthenticatManager cliAuthenticatManager = new CliAuthenticatManager();
  private CliScanManager cliScanManager = new CliScanManager();

  public static void main(String[] args) throws InterruptedException {
    CommandParameters commandParameters = new CommandParameters();

    commandParameters.parseCommandLine(args);
    if (!commandParameters.help && !commandParameters.showVersion && !commandParameters.showSha) {
      new Application().run(commandParameters);
    }
  }

  public void run(CommandParameters commandParameters) throws InterruptedException {
    // log4j2.xml writes dorrozo_report.log into this folder, where step 3 reads it.
    System.setProperty("dorrozo.working_dir", commandParameters.working_dir);
    ((LoggerContext) LogManager.getContext(false)).reconfigure();
    // --debug wins over -logLevel; an unrecognised name such as "verbose" falls back to INFO, and
    // an empty level leaves the configured one untouched.
    String logLevel = commandParameters.debugMode ? "DEBUG" : commandParameters.loglevel;
    if (StringUtils.isNotEmpty(logLevel)) {
      Configurator.setRootLevel(Level.toLevel(logLevel, Level.INFO));
    }
    logger.info("You can run with `--debug` and check dorrozo_report.log for more detail.");

    // The branches are checked in this order and each returns, so --auth beats --logout, which
    // beats --cliScan, which beats a binary scan type.
    if (commandParameters.authenticate)  {
      cliAuthenticatManager.init(commandParameters);
      Authenticate.authenticate(cliAuthenticatManager);
      return;
    } 
    if (commandParameters.logout) {
      Authenticate.logout();
      return;
    }

    if (commandParameters.cliScan) {
      cliScanManager.init(commandParameters);
      DorrozoCmd.cliMain(cliScanManager);
      return;
    }

    if (StringUtils.equals("binary", commandParameters.scanType)) {
      logger.error("Binary scan is not supported yet.");
      return;
    }

    if(commandParameters.isDemo){
      logger.info("\n\nNOTE:\n\t this is for demo purpose only, please contact dorrozo for more detail\n\n");
    }

    //1. initialize
    propertyManager.init(commandParameters);

    //2. Detect project
    projectManager.init(propertyManager);
    int scan_id = projectManager.processScan();

    //3. export log
    try {
      String logPath = Paths.get(propertyManager.getPropertyHashMap().get("working_dir"), "dorrozo_report.log").toString();
      File logFile = new File(logPath);

      // A null value here throws, and the catch below then skips both the upload and the log
      // deletion.
      if(propertyManager.getPropertyHashMap().get("triggerScan").equals("true")){
        // send the log for analysis
        projectManager.analysisLog(scan_id, "plain", logFile);
      }

      if (!commandParameters.debugMode && logFile.isFile()){
        logFile.delete();
      }

    } catch (Exception e) {
      // log export failures are ignored
    }
  }
}
