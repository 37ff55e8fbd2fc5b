package com.dorrozo.ci.imageBomTools.depFileResolvers.rpm;

import com.dorrozo.ci.imageBomTools.depFileResolvers.rpm.models.Constants;
import com.dorrozo.ci.imageBomTools.depFileResolvers.rpm.models.EntryIndex;
import com.dorrozo.ci.imageBomTools.depFileResolvers.rpm.models.EntryInfo;
import com.dorrozo.ci.imageBomTools.depFileResolvers.rpm.models.PackageInfo;
import com.dorrozo.ci.imageBomTools.utils.Buffer;
import com.dorrozo.ci.models.DependencyNode;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RPMBDBParser {
  private final Logger logger = LogManager.getLogger(getClass());

  public ArrayList<DependencyNode> getRPMBDBParseResult(Buffer fileContent) {
    // get hash values
    ArrayList<Buffer> BDBValues = bufferToHashDbValues(fileContent);
    if (BDBValues == null) {
      return new ArrayList<>();
    }
    // get rpm package info
    ArrayList<PackageInfo> rpmPackageInfos = new ArrayList<>();
    for (Buffer entry : BDBValues) {
      PackageInfo packageInfo = bufferToPackageInfo(entry);
      if (packageInfo != null) {
        if (isPackageInfo(packageInfo)) {
          rpmPackageInfos.add(packageInfo);
        } else {
          logger.warn(
              "some packages are filtered: name:{}, version:{}, release:{}, size:{}",
              packageInfo.getName(),
              packageInfo.getVersion(),
              packageInfo.getRelease(),
              packageInfo.getSize());
        }
      }
    }
    // get DependencyNode info
    ArrayList<DependencyNode> resultDepNode = new ArrayList<>();
    rpmPackageInfos.stream().forEach(packageInfo -> resultDepNode.add(packageInfo.toDependencyNode()));
    return resultDepNode;
  }

  /**
   * parse the berkeley db file into key-value pairs. return the combined values from the hash
   * database
   */
  public ArrayList<Buffer> bufferToHashDbValues(Buffer fileContent) {
    // check if rpm database file is right
    boolean isValid = validateBDBMetadata(fileContent);
    if (!isValid) {
      logger.info("not a valid rpm bdb file");
      return null;
    }

    // check if page size is right
    long pageSize = fileContent.readUInt32LE(20);
    if (!Constants.VALID_PAGE_SIZE.contains((int) pageSize)) {
      logger.error("page size not valid, pagesize={}", pageSize);
    }

    // read last page number
    long lastPageNumber = fileContent.readUInt32LE(32);

    // loop through each page from 1 up to lastPageNumber
    ArrayList<Buffer> result = new ArrayList<>();
    for (int pageNumber = 1; pageNumber <= lastPageNumber; pageNumber++) {
      // for each page find page type

      // read the range of current page
      long pageStart = pageNumber * pageSize;
      long pageEnd = pageStart + pageSize;

      // read the page type
      int pageType = fileContent.readUInt8(pageStart + 25L);

      // 13 is the hash page type
      if (pageType == 13) {
        Buffer page = fileContent.slice(pageStart, pageEnd);
        // read entries number
        int entries = page.readUInt16LE(20);
        // read hash index table
        ArrayList<Integer> hashIndex = bufferToHashIndexValues(page, entries);
        if (hashIndex == null) {
          logger.error("didn't find hashIndex value");
          return null;
        }
        // read content from hash value
        for (int hashPage : hashIndex) {
          int valuePageType = page.readUInt8(hashPage);
          if (valuePageType != 3) {
            continue;
          }
          Buffer valueContent = bufferToHashValueContent(fileContent, page, hashPage, pageSize);
          if (valueContent == null || valueContent.isEmpty()) {
            logger.error("fail to resolve valueContent");
            return null;
          } else {
            result.add(valueContent);
          }
        }
      }
    }
    return result;
  }

  private boolean validateBDBMetadata(Buffer fileContent) {
    // read it as magic number and it should be equal to 0x00061561
    long magicNumber = fileContent.readUInt32LE(12);
    if (magicNumber != 398689L) {
      return false;
    }
    // read page type, 8 is the hash meta page type
    int pageType = fileContent.readUInt8(25);
    if (pageType != 8) {
      return false;
    }
    // read encrypt algorithm type --0 is not encrypted
    int encryptionAlgorithm = fileContent.readUInt8(24);
    if (encryptionAlgorithm != 0) {
      return false;
    }
    // check if number is valid
    long entriesCount =
        fileContent.readUInt32LE(88); // entriesCount is Unit32
    if ((entriesCount < 0) || (entriesCount > 50000L)) {
      return false;
    }
    return true;
  }

  /**
   * when we get entries, read hashIndex array of page which has entry of 2* bytes such hashIndex
   * array length is 2 * entries bytes get a list of values in the array
   *
   * @return hashIndexValues
   */
  private ArrayList<Integer> bufferToHashIndexValues(Buffer page, int entries) {
    if (entries % 2 != 0) {
      page.readUInt32LE();
      logger.error("entries number should be stored in pairs: entries={}", entries);
      return null;
    }
    int hashIndexSize = entries * 2; // hashIndexSize value is bytes, not same as entries
    Buffer hashIndex =
        page.slice(26, hashIndexSize + 26);
    ArrayList<Integer> hashIndexValues = new ArrayList<>();
    for (int byteOffset = 0; byteOffset < hashIndex.getLength(); byteOffset++) {
      // each index entry is 2 bytes, read one at every even byte offset
      if ((byteOffset - 2) % 2 == 0) {
        int value = hashIndex.readInt16LE(byteOffset);
        hashIndexValues.add(value);
      }
    }
    return hashIndexValues;
  }


  /**
   * knowing hashIndex mean in page, get entry which has rpm info each item in Hash Index points to
   * a Big Item a Big Item could be separated into two or more Overflow Item or could fit in just
   * one Hash Item Combine those Hash Item which belong to same logic Big Item, parse the binary
   * data
   */
  private Buffer bufferToHashValueContent(Buffer fileContent, Buffer page, int pageStartOffset, long pageSizeBytes) {
    // get page type
    int pageType = page.readUInt8(pageStartOffset);
    if (pageType != 3) {
      logger.error(
          "page type not supported, only support 3, current pageType:{}",
          pageType);
      return null;
    }
    // get pageNumber of bigEntry and his length;
    long startPageNumber = page.readUInt32LE(pageStartOffset + 4);
    long dataLengthBytes = page.readUInt32LE(pageStartOffset + 8);

    long fileLength = fileContent.getLength();
    if (dataLengthBytes > fileLength) {
      logger.error("data length exceeds file size, dataLength={}", dataLengthBytes);
      return null;
    }

    byte[] result = new byte[(int) dataLengthBytes];

    long maxPages = pageSizeBytes > 0 ? fileLength / pageSizeBytes : 0;
    long visitedPages = 0;
    int byteOffset = 0;
    long currentPageNum = startPageNumber;
    while (currentPageNum != 0) {
      visitedPages++;
      if (visitedPages > maxPages) {
        logger.error("overflow page chain exceeds number of pages in file");
        return null;
      }
      // read current page
      // read the range of current page
      long pageStart = pageSizeBytes * currentPageNum;
      long pageEnd = pageStart + pageSizeBytes;
      Buffer currentPage = fileContent.slice(pageStart, pageEnd);

      // get nextPage
      long nextPageNum = currentPage.readUInt32LE(16); // 0 if this is the last page
      long freeAreaOffset = currentPage.readUInt16LE(22);

      // get current page data
      Buffer bytesToWrite;
      if (nextPageNum != 0) {
        bytesToWrite =
            currentPage.slice(26, currentPage.getLength());
      } else {
        bytesToWrite =
            currentPage.slice(26, 26 + freeAreaOffset);
      }
      // append data into result
      if (byteOffset + (long) bytesToWrite.getLength() > result.length) {
        logger.error("overflow page data exceeds declared length, dataLength={}", dataLengthBytes);
        return null;
      }
      for (int currentWritingByte = 0; currentWritingByte < bytesToWrite.getLength(); currentWritingByte++) {
        result[byteOffset + currentWritingByte] = bytesToWrite.bb.get(currentWritingByte);
      }
      byteOffset += bytesToWrite.getLength();

      // prepare for next page
      currentPageNum = nextPageNum;
    }
    return new Buffer(result);
  }

  public PackageInfo bufferToPackageInfo(Buffer entry) {
    ArrayList<EntryIndex> entries = headerImport(entry);
    if (entries == null) {
      return null;
    }
    return getPackageInfo(entries);
  }

  /**
   * parse the binary metadata into entries
   *
   * @return list of entries
   */
  public ArrayList<EntryIndex> headerImport(Buffer data) {
    // read indexLength and dataLength
    int indexLength = data.readInt32BE(0);
    int dataLength = data.readInt32BE(4);
    if (indexLength <= 0 || indexLength > 50000) {
      logger.error("invalid indexLength: {}", indexLength);
      return null;
    }
    ArrayList<EntryInfo> entryInfos = new ArrayList<>();
    int dataStart = 8 + indexLength * 16;

    Buffer index = data.slice(8, 8 + indexLength * 16);
    // read EntryIndex: tag, type, offset and count
    for (int i = 0; i < indexLength; i++) {
      // each index entry is 16 bytes
      Buffer entry =
          index.slice(i * 16, Math.min(index.getLength(), (i + 1) * 16));

      if (entry.getLength() >= 16) {
        EntryInfo entryInfo =
            new EntryInfo(
                entry.readInt32BE(0),
                entry.readUInt32BE(4),
                entry.readInt32BE(8),
                entry.readUInt32BE(12));
        // filter out rpm extra info not related to package info
        if (!Constants.PRIVATE_RPM_TAGS.contains(entryInfo.getTag())) {
          entryInfos.add(entryInfo);
        }
      }
    }

    // read entry info
    // entryInfo = tag type offset count
    ArrayList<EntryIndex> indexEntries = new ArrayList<>();
    for (int i = 0; i < entryInfos.size(); i++) {
      EntryInfo entryInfo = entryInfos.get(i);
      int entryLength =
          (i < entryInfos.size() - 1)
              ? (entryInfos.get(i + 1).getOffset() - entryInfo.getOffset())
              : (dataLength - entryInfo.getOffset());
      int entryStart = dataStart + entryInfo.getOffset();
      int entryEnd = entryStart + entryLength;
      indexEntries.add(
          new EntryIndex(entryInfo, data.slice(entryStart, entryEnd), entryLength));
    }
    return indexEntries;
  }

  /**
   * transform entryIndex into package info
   */
  public PackageInfo getPackageInfo(ArrayList<EntryIndex> entryIndexs) {
    PackageInfo packageInfo = new PackageInfo();
    for (EntryIndex entry : entryIndexs) {
      // tag types: 6 is String, 4 is int32
      switch (entry.getInfo().getTag()) {
        case 1000:
          if (entry.getInfo().getType() != 6L) {
            logger.error("name type does not match, should be String.");
            return null;
          }
          packageInfo.setName(entry.getData().toString());
          break;
        case 1001:
          if (entry.getInfo().getType() != 6L) {
            logger.error("version type does not match, should be String.");
            return null;
          }
          packageInfo.setVersion(entry.getData().toString());
          break;
        case 1002:
          if (entry.getInfo().getType() != 6L) {
            logger.error("release type does not match, should be String.");
            return null;
          }
          packageInfo.setRelease(entry.getData().toString());
          break;
        case 1009:
          if (entry.getInfo().getType() != 4L) {
            logger.error("size type does not match, should be int32.");
            return null;
          }
          packageInfo.setSize(entry.getData().readInt32BE());
          break;
        case 1003:
          if (entry.getInfo().getType() != 4L) {
            logger.error("epoch type does not match, should be int32.");
            return null;
          }
          packageInfo.setEpoch(entry.getData().readInt32BE(0));
          break;
        case 1022:
          if (entry.getInfo().getType() != 6L) {
            logger.error("arc type does not match, should be String.");
            return null;
          }
          packageInfo.setArch(entry.getData().toString().replaceAll("\u0000", ""));
          break;
      }
    }

    return packageInfo;
  }

  public boolean isPackageInfo(PackageInfo packageInfo) {
    return packageInfo.getName() != null
        && packageInfo.getVersion() != null
        && packageInfo.getRelease() != null;
  }
}
