/*
 * Builds dependency graphs for Go modules from go.mod lines, go.sum lines, or the output of "go
 * mod graph". parseGoSumDetails uses parseGoModDetails only to learn the module path, then puts
 * every new go.sum entry directly under a fresh root. parseModGraphOutput turns each "parent
 * child" line into an edge between shared nodes, keyed by the node's toString(). It then treats
 * nodes whose getLevel() is 0 as roots and nests them under the first one. usedDependencies and
 * resolvedDependencies are never cleared, so entries from earlier calls on the same instance carry
 * into later ones.
 */
package com.dorrozo.ci.bomtools.gomod;

import com.dorrozo.ci.models.ChecksumType;
import com.dorrozo.ci.models.DependencyGraph;
import com.dorrozo.ci.models.DependencyNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GoModulesParser {
    private final Logger logger = LogManager.getLogger(getClass());
    
    /**
     * toString() keys of go.sum entries already added; a repeated key is skipped.
     */
    private ArrayList<String> usedDependencies = new ArrayList<>();
    /**
     * One shared node per toString() key, so edges from different lines attach to the same
     * instance.
     */
    private HashMap<String, DependencyNode> resolvedDependencies = new HashMap<>();
   
    public DependencyGraph parseGoSumDetails(List<String> goModDetails, List<String> goSumDetails) {
        DependencyGraph currentGraph = parseGoModDetails(goModDetails);
        
        // The go.mod root's artifactId holds the module path taken from the "module" line.
        String rootModuleName = currentGraph.getRootNodes().get(0).getArtifactId();
        DependencyNode rootNode = new DependencyNode(rootModuleName);
        rootNode.setType("user_module");
        DependencyGraph finalGraph = new DependencyGraph();
        for (String line : goSumDetails) {
            String trimmedLine = line.trim();
            if (StringUtils.isBlank(trimmedLine)) {
				continue;
            }
            // "example.com/m v1.2.0/go.mod h1:abc=" gives path "example.com/m", version "v1.2.0"
            // and checksum "h1:abc=".
            DependencyNode goNode = converGoSumLineToDependencyNode(trimmedLine);
            if (!usedDependencies.contains(goNode.toString())) {
                rootNode.addDependencyNode(goNode);
                usedDependencies.add(goNode.toString());
            }
        }
        finalGraph.addToRootNodes(rootNode);
        
        return finalGraph;
    }

    private DependencyNode converGoSumLineToDependencyNode(String line) {
        // Needs at least three space-separated fields; a shorter line throws
        // ArrayIndexOutOfBoundsException.
        String[] goSumDepDetail = line.split(" ");
        String path = goSumDepDetail[0];
        String ver = StringUtils.removeEnd(goSumDepDetail[1], "/go.mod");
        String goChecksum = goSumDepDetail[2];

        DependencyNode dependencyNode = new DependencyNode(path, "", ver);
        dependencyNode.addChecksum(ChecksumType.GO_SUM, goChecksum);

        return dependencyNode;
    }

    public DependencyGraph parseGoModDetails(List<String> goModDetails) {
        logger.debug("start to process go.mod");
        DependencyGraph currentGraph = new DependencyGraph();
        // The root has no artifactId until a "module" line is seen.
        DependencyNode rootNode = new DependencyNode();
        rootNode.setType("user_module");
        boolean parsingProjectSection = false;
        boolean parsingRequireSection = false;
        for (String line : goModDetails) {
            line = line.trim();
            if (StringUtils.isBlank(line)) {
				continue;
            }
            logger.debug("parseGoModDetails|line: {}", line);
            // parse module info
            if (line.startsWith("module ")) {
                parsingProjectSection = true;
                String path = StringUtils.removeStart(line, "module").trim();
                rootNode.setArtifactId(path);
                continue;
            } else if (!parsingProjectSection) {
                continue;
            }

            if (line.startsWith("go ")) {
                String goVersion = line.replace("go ", "");
                // The go directive's value becomes the version of a child node named "go".
                DependencyNode goNode = new DependencyNode("go", "", goVersion);
                rootNode.addDependencyNode(goNode);
            }


            // A single-line "require x v" entry is read at once; a parenthesised block is read
            // up to its ")".
            if (line.startsWith("require ") && !line.startsWith("require (")) {
                rootNode.addDependencyNode(cleanRequireLine(StringUtils.removeStart(line, "require ").trim()));
                continue;
            }
            if (line.startsWith("require (")) {
                parsingRequireSection = true;
                // Text after "require (" on the same line, such as "require ( a v1", is parsed as
                // an entry.
                line = line.replace("require (", "").trim();
                if (StringUtils.isEmpty(line)) {
					continue;
                }
            }
            

            if (!parsingRequireSection) {
				continue;
            }
            
            // A line containing ")" ends the require block; later require blocks are read too,
            // and other blocks, such as replace blocks, are skipped.
            if (line.contains(")")) {
				parsingRequireSection = false;
				continue;
			}
            // "example.com/x v0.3.0 // indirect" yields path and version; the trailing comment
            // fields are ignored.
            DependencyNode goNode = cleanRequireLine(line);
            rootNode.addDependencyNode(goNode);
            
        }
        currentGraph.addToRootNodes(rootNode);

        return currentGraph;
    }

    private DependencyNode cleanRequireLine(String line) {
        // Lines with fewer than two fields throw ArrayIndexOutOfBoundsException.
        String[] depWithVersion = line.split(" ");
        String path = depWithVersion[0];
        String ver = depWithVersion[1];
        return new DependencyNode(path, "", ver);
    }


    /**
     * As parseModGraphOutput(stdout), but output with no module in it gives a graph holding only
     * the given project root.
     */
    public DependencyGraph parseModGraphOutput(String stdout, DependencyNode projectRootNode) {
        DependencyGraph graph = parseModGraphOutput(stdout);
        // The one-argument overload returns null when it finds no root node.
        if (graph == null) {
            graph = new DependencyGraph();
            projectRootNode.setType("user_module");
            graph.addToRootNodes(projectRootNode);
        }
        return graph;
    }

    public DependencyGraph parseModGraphOutput(String stdout) {
        DependencyGraph currentGraph = new DependencyGraph();
		List<DependencyNode> rootNodes = new ArrayList<DependencyNode>();
        // Lines may end with "\n" or "\r\n" on any platform.
        for (String line : stdout.split("\\r?\\n")) {
            // Lines starting with "go: " are skipped.
            if (line.startsWith("go: ")) {
				continue;
            }
            String[] relatedDeps = line.split(" ");
            // An edge line "a@v1 b@v2" has exactly two fields; any other count, including a blank
            // line, is only logged.
            if (relatedDeps.length == 2) {
                DependencyNode parent = converGoModGraphLineToDependencyNode(relatedDeps[0]);
				resolvedDependencies.putIfAbsent(parent.toString(), parent);
				// putIfAbsent followed by get makes both the parent and the child the single
				// stored instance for their key.
				parent = resolvedDependencies.get(parent.toString());

                DependencyNode child = converGoModGraphLineToDependencyNode(relatedDeps[1]);
				resolvedDependencies.putIfAbsent(child.toString(), child);
				child = resolvedDependencies.get(child.toString());

                parent.addDependencyNode(child);
            } else {
				logger.warn("Unknown go mod graph format: " + line);
                continue;
            }
		}
		
		// find all root nodes
        for (Map.Entry<String,DependencyNode> entry : resolvedDependencies.entrySet())  {
			// Only nodes whose getLevel() is 0 become roots and are marked "user_module".
			if (entry.getValue().getLevel() == 0) {
				DependencyNode dep = entry.getValue();
				dep.setType("user_module");
				rootNodes.add(dep);
			}
		}

		if (rootNodes.isEmpty()) {
			return null;
		}
        
        // The first root follows HashMap iteration order, and every other root is nested under it.
        DependencyNode rootNode = rootNodes.get(0);
        if (rootNodes.size() > 1) {
            for (DependencyNode dependencyNode : rootNodes) {
                if(!rootNode.toString().equals(dependencyNode.toString())) {
                    rootNode.addDependencyNode(dependencyNode);
                }
            }
        }

        currentGraph.addToRootNodes(rootNode);
		return currentGraph;
    }

    private DependencyNode converGoModGraphLineToDependencyNode(String depString) {
        String path = depString.split("@")[0];
        String ver = depString.split("@").length == 2 ? depString.split("@")[1] : "";
        return new DependencyNode(path, "", ver);
    }

    

    
}
