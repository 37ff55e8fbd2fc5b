/*
 * Declares a result type that carries no fields or methods.
 */
package com.dorrozo.ci.imageBomTools.models.processedResults;

public class DockerfileResult {
}
