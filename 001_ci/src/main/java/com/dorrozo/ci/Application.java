/*
 * Parses command-line options, sets the root Log4j logger's level and report appender, then hands
 * the options to the property and project managers to run a scan. main skips the run when help or
 * version output was requested. run must set up logging first, because the static logger is
 * assigned only inside setLoggerConfiguration. After that the property manager is initialised from
 * the parameters, then the project manager from the property manager, and only then is the scan
 * processed.
 */
package com.dorrozo.ci;

import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

/**
 * Entry point
 */
public class Application 
{
    /**
     * Assigned only in setLoggerConfiguration, so it stays null until run has called that method.
     */
    private static Logger logger;
    private PropertyManager propertyManager = new PropertyManager();
    private ProjectManager projectManager = new ProjectManager();

    public static void main( String[] args )
    {
        CommandParameters commandParameters = new CommandParameters();
        commandParameters.parseCommandLine(args);

        // Help and version text is printed during parsing, so either flag ends the program without
        // any scan.
        if (!commandParameters.help && !commandParameters.showVersion) {
            new Application().run(commandParameters);
        }
    }


    public void run(CommandParameters commandParameters) {
        setLoggerConfiguration(commandParameters.loglevel, commandParameters.debugMode);

        // A binary scan is refused after logging is set up but before either manager is
        // initialised.
        if (StringUtils.equals("binary", commandParameters.scanType)) {
            logger.error("Binary scan is not supported yet.");
            return;
        }


        if (commandParameters.isDemo) {
            logger.info("\n\nNOTE:\n\t this is for demo purpose only, please contact dorrozo for more detail\n\n");
        }


        // Order matters here: ProjectManager.init takes the PropertyManager, so that manager must
        // already be initialised.
        propertyManager.init(commandParameters);
        projectManager.init(propertyManager);
        projectManager.processScan();
    }

    private void setLoggerConfiguration(String level, boolean debugMode) {
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Configuration config = ctx.getConfiguration();
        LoggerConfig loggerConfig = config.getLoggerConfig(LogManager.ROOT_LOGGER_NAME);
        // Level.toLevel falls back to INFO for an empty or unrecognised name: the default "" gives
        // INFO, and "warn" gives WARN. Debug mode then overrides the level to DEBUG.
        loggerConfig.setLevel(Level.toLevel(level, Level.INFO));
        if (debugMode) {
            loggerConfig.setLevel(Level.DEBUG);
        }

        // updateLoggers pushes the changed configuration to the existing loggers; without it the
        // new level would not take effect.
        ctx.updateLoggers();


        logger = LogManager.getLogger(getClass());
        if (!debugMode) {
            // Outside debug mode the REPORT appender is removed from the root logger and the
            // report file is deleted. deleteIfExists returns false, without throwing, when the
            // file is absent.
            loggerConfig.removeAppender("REPORT");
            try {
                Files.deleteIfExists(Paths.get("dorrozo_report.log"));
            } catch (NoSuchFileException e) {
                logger.error("NoSuchFileException: {}", ExceptionUtils.getStackTrace(e));
            } catch (DirectoryNotEmptyException e) {
                logger.error("DirectoryNotEmptyException: {}", ExceptionUtils.getStackTrace(e));
            } catch (IOException e) {
                logger.error("IOException: {}", ExceptionUtils.getStackTrace(e));
            }
        } else {
            logger.info("Running in debug mode, please check dorrozo_report.log for more detail.");
        }
    }
}
