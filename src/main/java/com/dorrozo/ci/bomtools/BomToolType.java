/*
 * Package managers the factory can build a detector for.
 */
package com.dorrozo.ci.bomtools;

public enum BomToolType {
	COCOAPODS,
	GOMOD,
	NUGET,
	ANT,
	GRADLE,
	MAVEN,
	PIPENV,
	PIP,
	CONDA,
	RUBYGEMS,
	SBT,
	COMPOSER,
	YARN,
	NPM,
	SWIFT,
	CPAN
}
