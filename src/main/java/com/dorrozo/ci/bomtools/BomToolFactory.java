/*
 * Turns a BomToolType into a new instance of the matching BomTool subclass, passing the type and
 * the environment into its constructor. Every call builds a fresh object, so tools created from
 * the same environment share only that environment and its property map.
 */
package com.dorrozo.ci.bomtools;

import com.dorrozo.ci.bomtools.ant.AntBomTool;
import com.dorrozo.ci.bomtools.cocoapods.PodBomTool;
import com.dorrozo.ci.bomtools.composer.ComposerBomTool;
import com.dorrozo.ci.bomtools.conda.CondaBomTool;
import com.dorrozo.ci.bomtools.cpan.CpanBomTool;
import com.dorrozo.ci.bomtools.dotnet.NugetBomTool;
import com.dorrozo.ci.bomtools.gomod.GoModulesBomTool;
import com.dorrozo.ci.bomtools.gradle.GradleBomTool;
import com.dorrozo.ci.bomtools.maven.MavenBomTool;
import com.dorrozo.ci.bomtools.npm.NPMBomTool;
import com.dorrozo.ci.bomtools.pip.PipBomTool;
import com.dorrozo.ci.bomtools.pip.PipenvBomTool;
import com.dorrozo.ci.bomtools.rubygem.GemBomTool;
import com.dorrozo.ci.bomtools.sbt.SbtBomTool;
import com.dorrozo.ci.bomtools.swift.SwiftBomTool;
import com.dorrozo.ci.bomtools.yarn.YarnBomTool;

public class BomToolFactory {

	public static BomTool getBomTool(final BomToolType bomToolType, final BomToolEnvironment environment) {
		// A null type makes the enum switch throw NullPointerException before any case is checked.
		switch (bomToolType) {
			case COCOAPODS:
				// Each case passes the requested type on, so getBomToolType on the result matches
				// the argument.
				return new PodBomTool(bomToolType, environment);
		
			case GOMOD:
				return new GoModulesBomTool(bomToolType, environment);
				
			case NUGET:
				return new NugetBomTool(bomToolType, environment);
					
			case ANT:
				return new AntBomTool(bomToolType, environment);

			case GRADLE:
				return new GradleBomTool(bomToolType, environment);

			case MAVEN:
				return new MavenBomTool(bomToolType, environment);

			case PIPENV:
				return new PipenvBomTool(bomToolType, environment);

			case PIP:
				return new PipBomTool(bomToolType, environment);

			case CONDA:
				return new CondaBomTool(bomToolType, environment);

			case RUBYGEMS:
				return new GemBomTool(bomToolType, environment);
				
			case SBT:
				return new SbtBomTool(bomToolType, environment);
				
			case COMPOSER:
				return new ComposerBomTool(bomToolType, environment);
				
			case YARN:
				return new YarnBomTool(bomToolType, environment);
				
			case NPM:
				return new NPMBomTool(bomToolType, environment);
				
			case SWIFT:
				return new SwiftBomTool(bomToolType, environment);
				
			case CPAN:
				return new CpanBomTool(bomToolType, environment);

		}

		// All 16 BomToolType constants have a case, so null comes back only if a constant is added
		// without one; callers should still check for it.
		return null;
	}
}
