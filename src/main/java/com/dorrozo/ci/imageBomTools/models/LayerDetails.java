/*
 * Builds lookup tables for the layers of an unpacked image from the layer JSON files under a
 * working directory. The constructor reads each JSON file into a LayerJson keyed by id and records
 * the expected layer.tar path. It then gives each layer its depth by following parent links, with
 * a root at 0. Last, it sorts the config's history by created time and pairs each non-empty-layer
 * entry, in order, with the layer at the same depth. All the work happens in the constructor, and
 * the getters return the live maps.
 */
package com.dorrozo.ci.imageBomTools.models;

import com.google.gson.Gson;
import com.dorrozo.ci.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LayerDetails {
    private Logger logger = LogManager.getLogger(FileUtil.class);

    Gson g = new Gson();

    private File workingDir;
    // Mapping of index number to layer id
    private Map<Integer, String> indexes = new HashMap<>();
    // Mapping of layer id to layer file content
    private Map<String, LayerJson> indexesContent = new HashMap<>();
    // Mapping of layer id to cmd used to create that layer
    private Map<String, ImageConfigFileHistory> indexesCmd = new HashMap<>();
    // Mapping of layer id to layer file path
    private Map<String, File> indexesLayerFilePath = new HashMap<>();

    public LayerDetails(File workingDirForDocker, ImageConfigFile imageConfigFile) {
        this.workingDir = workingDirForDocker;

        List<File> jsonFiles = FileUtil.findFilesToDepth(workingDirForDocker, "json", 3);

        for (File jsonFile : jsonFiles) {
            try {
                String jsonText = FileUtils.readFileToString(jsonFile, StandardCharsets.UTF_8);

                LayerJson layerJson = this.g.fromJson(jsonText, LayerJson.class);

                // The first file read for an id wins; later files with the same id are ignored.
                this.indexesContent.putIfAbsent(layerJson.getId(), layerJson);

                String layerTarFileName = layerJson.getId() + File.separator + "layer.tar";

                // The path is workingDir/id/layer.tar and is stored even when no such file exists;
                // the debug line shows whether it does.
                File layerTarFile = new File(workingDirForDocker.getAbsolutePath() + File.separator + layerTarFileName);
                logger.debug("layerTarFile: {} is present: {}", layerTarFile.getAbsolutePath(), layerTarFile.isFile());

                this.indexesLayerFilePath.putIfAbsent(layerJson.getId(), layerTarFile);
                // If blank parent, then index is 0
                if (StringUtils.isBlank(layerJson.getParent())){
                    layerJson.setIndex(0);
                    this.indexes.putIfAbsent(0, layerJson.getId());
                }
            } catch (IOException e) {
                // A file that cannot be read is logged and skipped, and the loop goes on with the
                // rest.
                logger.error("error parsing project dependencies: \n{}", ExceptionUtils.getStackTrace(e));
            }
        }

        // Update all mapping indexes
        for (Map.Entry<String, LayerJson> pair : this.indexesContent.entrySet()) {
            logger.debug("checking layer item: {}", pair.getKey());

            String curId = pair.getKey();
            LayerJson curItem = pair.getValue();

            // Only layers still at -1 need a depth, because roots were set above and a recursive
            // call never stores the depths it computes.
            if (curItem.getIndex() == -1) {
                int calculatedIndex = calculateIndex(curItem);

                curItem.setIndex(calculatedIndex);

                // When two layers get the same depth, whichever one the HashMap iteration reaches
                // first keeps the slot.
                this.indexes.putIfAbsent(calculatedIndex, curId);
            }
        }

        // Map to every layer created from a LayerImageHistory index
        List<ImageConfigFileHistory> cmdHistories = imageConfigFile.getHistory();
        // Sorts the config's own list in place by comparing created as text, so every entry needs
        // a non-null created.
        cmdHistories.sort(Comparator.comparing(ImageConfigFileHistory::getCreated));

        int cmdIndex = 0;
        // Example: history ADD, then ENV with empty_layer true, then RUN gives cmdIndex 0 for ADD
        // and 1 for RUN, which maps them to the layers at depth 0 and 1.
        for (int i = 0; i < cmdHistories.size(); i++) {
            ImageConfigFileHistory cmdHistory = cmdHistories.get(i);
            // Don't count if empty layer
            if (!cmdHistory.getEmptyLayer()) {
                indexesCmd.putIfAbsent(indexes.get(cmdIndex), cmdHistory);
                cmdIndex++;
            }
        }
        logger.info("LayerDetails initialised");
    }

    /**
     * Depth is one more than the parent's, and a parent id that is not among the read layers
     * counts as a root, giving 0. For the chain A to B to C with only A indexed, C recurses
     * through B and returns 2 without storing B's depth.
     */
    private int calculateIndex(LayerJson curItem) {
        LayerJson layerJson = indexesContent.get(curItem.getParent());
        // First layer i. e. parent is empty
        if (layerJson == null) {
            return 0;
        } else if (layerJson.getIndex() == -1) {
            // Re-calculate the index of upper recursively
            return calculateIndex(layerJson) + 1;
        }
        return layerJson.getIndex() + 1;
    }

    public Map<Integer, String> getIndexes() {
        return indexes;
    }

    public Map<String, LayerJson> getIndexesContent() {
        return indexesContent;
    }

    public Map<String, ImageConfigFileHistory> getIndexesCmd() {
        return indexesCmd;
    }

    public Map<String, File> getIndexesLayerFilePath() {
        return indexesLayerFilePath;
    }
}
