package com.hihonor.mmitest.model;

import android.os.Environment;
import android.text.TextUtils;
import android.util.SparseArray;

import com.hihonor.mmitest.controller.MmiNativeManager;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiConstants;
import com.hihonor.mmitest.utils.MmiFileUtil;
import com.hihonor.mmitest.utils.MmiLog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * This is the Utils of xmlParser.
 *
 */
public class XmlParserUtil {

    /**
     * String constant whose value is 0.
     */
    public static final String STRING_VALUE_NEGATIVE = "0";

    /**
     * String constant whose value is 1.
     */
    public static final String STRING_VALUE_POSITIVE = "1";

    /**
     * constant, default capacity, a value of 10.
     */
    private static final int DEFAULT_CAPACITY_VALUE = 10;

    /**
     * constant, corresponding to test model 2.0.
     */
    private static final String TEST_TYPE_MMI2 = "MMI2";

    /**
     * constant, corresponding to test model 2.0 AS.
     */
    private static final String TEST_TYPE_MM2AS = "MM2AS";

    /**
     * constant, corresponding to test model 1.0.
     */
    private static final String TEST_TYPE_MMI1 = "MMI1";

    /**
     * constant, corresponding to test model 1.0 AS.
     */
    private static final String TEST_TYPE_MMAS = "MMAS";

    /**
     * constant, corresponding to MMI-Express mode.
     */
    private static final String TEST_TYPE_MMIE = "MMIE";

    /**
     * constant, corresponding to MMI-Serial mode.
     */
    private static final String TEST_TYPE_MMIS = "MMIS";

    /**
     * constant, corresponding to MMI2-Serial mode.
     */
    private static final String TEST_TYPE_MM2S = "MM2S";

    /**
     * constant, corresponding to MMI baseband mode.
     */
    private static final String TEST_TYPE_MMIBB = "MMIBB";

    /**
     * all device supports, in configuration.
     */
    public static final String SUPPORT_ALL = "ALL";

    /**
     * valid values of the test type field of an item.
     */
    public static final List<String> SUPPORTED_VALID_VALUE_LIST;

    /**
     * valid field names of the MMI menu types.
     */
    public static final List<String> TEST_TYPE_VALID_LIST;

    /**
     * all MMI menu types and fields supported.
     */
    public static final Map<Integer, String> ALL_TEST_TYPE_MAP;

    /**
     * the MMI resource path.
     */
    private static final String MMI_FILE_PATH = "mmi/";

    /**
     * manufacture file path.
     */
    private static final String MANUFACTURE_FILE_PATH = "manufacture/";

    /**
     * separator of the board id fields.
     */
    private static final String SEPARATOR = "_";

    /**
     * the configuration file of normal mode.
     */
    private static final String MANUFACTURE_MODE_DIR_NORMAL = "";

    /**
     * the configuration file of model mode.
     */
    private static final String MANUFACTURE_MODE_DIR_MODEL = "model/";

    /**
     * the configuration file of service mode.
     */
    private static final String MANUFACTURE_MODE_DIR_SERVICE = "service/";

    /**
     * the MMI logger TAG.
     */
    private static final String TAG = "ParserUtils";

    /**
     * The dateFormat of operator time display.
     */
    private static final String TIME_FORMAT = "yyyy-MM-dd hh-mm-ss";

    /**
     * the customer resource path.
     */
    private static final String CUST_COMPONENT_PATH =
            Environment.getDataDirectory() + "/cust/etc/" + MANUFACTURE_FILE_PATH + MMI_FILE_PATH;

    /**
     * Path to the resource of the corresponding manufacturing mode.
     */
    private static final SparseArray<String> MAP_MANUFACTURE_MODE_DIR =
            new SparseArray<>(DEFAULT_CAPACITY_VALUE);

    /**
     * the devices standing,like MCKL, MCKG, CHE2, ect.
     */
    private static String sDeviceStandard;

    /**
     * the configuration directory.
     */
    private static String sConfigurationDirectory;

    /**
     * the customer file name, cust_mmi.
     */
    private static final String CUST_FILE_XML = "cust_mmi";

    /**
     * Static helpers only; this class has no instances.
     */
    private XmlParserUtil() {
    }

    static {
        // The keys are manufacture modes from MmiNativeManager. Any other mode falls back to the
        // normal directory in getManufactureModeDir.
        MAP_MANUFACTURE_MODE_DIR.put(0,
                MANUFACTURE_MODE_DIR_NORMAL);
        MAP_MANUFACTURE_MODE_DIR.put(1,
                MANUFACTURE_MODE_DIR_MODEL);
        MAP_MANUFACTURE_MODE_DIR.put(2,
                MANUFACTURE_MODE_DIR_SERVICE);
        SUPPORTED_VALID_VALUE_LIST = getSupportedValidValueList();
        TEST_TYPE_VALID_LIST = getTestTypeValidList();
        // Built once at class load, so the factory-version check is not repeated afterwards.
        ALL_TEST_TYPE_MAP = getAllTestTypeMap();
        sDeviceStandard = null;
        sConfigurationDirectory = null;
    }

    /**
     * The only accepted column values: "1" enables an item and "0" disables it.
     */
    private static List<String> getSupportedValidValueList() {
        List<String> list = new ArrayList<>(DEFAULT_CAPACITY_VALUE);
        list.add(STRING_VALUE_POSITIVE);
        list.add(STRING_VALUE_NEGATIVE);
        return list;
    }

    private static List<String> getTestTypeValidList() {
        List<String> list = new ArrayList<>(DEFAULT_CAPACITY_VALUE);
        list.add(TEST_TYPE_MMI1);
        list.add(TEST_TYPE_MMI2);
        list.add(TEST_TYPE_MMIE);
        list.add(TEST_TYPE_MMAS);
        list.add(TEST_TYPE_MM2AS);
        list.add(TEST_TYPE_MMIS);
        list.add(TEST_TYPE_MM2S);
        list.add(TEST_TYPE_MMIBB);
        return list;
    }

    /**
     * Keys are test type ids. Factory builds map 0 and 3 to MMI1 and MMAS; other builds map them
     * to MMI2 and MM2AS. Keys 1, 2, 4 and 5 are the same for both.
     */
    private static Map<Integer, String> getAllTestTypeMap() {
        Map<Integer, String> map = new HashMap<>(DEFAULT_CAPACITY_VALUE);
        if (MmiNativeManager.isFactoryVersion()) {
            map.put(MmiConstants.MMI_TYPE_MANUAL_NORMAL, TEST_TYPE_MMI1);
            map.put(MmiConstants.MMI_TYPE_AUDIO_SIMPLE, TEST_TYPE_MMAS);
        } else {
            map.put(MmiConstants.MMI_TYPE_MANUAL_NORMAL, TEST_TYPE_MMI2);
            map.put(MmiConstants.MMI_TYPE_AUDIO_SIMPLE, TEST_TYPE_MM2AS);
        }
        map.put(MmiConstants.MMI_TYPE_FACTORY_EXTEND, TEST_TYPE_MMIE);
        map.put(MmiConstants.MMI_TYPE_AUTO_SIMPLE, TEST_TYPE_MMIS);
        map.put(MmiConstants.MMI_TYPE_MANUAL_SIMPLE, TEST_TYPE_MM2S);
        map.put(MmiConstants.MMI_TYPE_FACTORY_BACKUP_BOARD, TEST_TYPE_MMIBB);
        return map;
    }

    /**
     * obtain the configuration node name of the current test type.
     *
     * @return the configuration node name of the current test type
     */
    public static String getItemNodeName() {
        int testType = MmiCommonUtil.getMmiTestType();
        String nodeName;
        // null when the test type id is not a key of the map. Callers reject a null name through
        // isInfoValid.
        nodeName = ALL_TEST_TYPE_MAP.get(testType);
        MmiLog.info(TAG, "getItemNodeName, testType:",
                testType, ", nodeName: ", nodeName);
        return nodeName;
    }

    /**
     * Get Manufacture mode dir info.
     *
     * @return manufacture mode dir info
     */
    private static String getManufactureModeDir() {
        int mode = MmiNativeManager.getManufactureMode();
        // Unknown modes get the normal directory, which is the empty string, so paths fall back to
        // the undivided layout.
        return MAP_MANUFACTURE_MODE_DIR.get(mode, MANUFACTURE_MODE_DIR_NORMAL);
    }

    /**
     * Return the corresponding priority of the file according to the manufacturing mode.
     *
     * @param fileExtension file name extension
     * @return test configuration file list
     */
    public static List<File> getConfigurationFile(String fileExtension) {
        // Candidates come in priority order. The first existing one wins and the loop stops there.
        // The cust_mmi file is only added alongside a found main file, and always after it, so its
        // entries override. If no candidate exists the result is empty and the cust file is
        // ignored as well.
        List<String> allFileList = getAllManufactureDirs(fileExtension);
        List<File> resultList = new ArrayList<>(DEFAULT_CAPACITY_VALUE);
        for (String fileName : allFileList) {
            File file = new File(fileName);
            if (file.exists()) {
                MmiLog.info(TAG, "getConfigurationFile, fileName: ", fileName);
                resultList.add(file);
                File custFile = new File(MmiConstants.CUST_FILE_XML_PATH,
                        CUST_FILE_XML + fileExtension);
                if (custFile.exists()) {
                    MmiLog.info(TAG, "getConfigurationFile, cust file: ",
                            custFile.getName());
                    resultList.add(custFile);
                }
                break;
            }
        }
        return resultList;
    }

    /**
     * Obtain the name of the test items configuration file of the prompt.
     * Return the corresponding priority of the file according to the manufacturing mode.
     *
     * @param fileExtension file name extension
     * @return test configuration file list
     */
    public static List<String> getConfigurationFilePath(String fileExtension) {
        // Uses the same selection as getConfigurationFile but returns paths. A cust path that
        // cannot be made canonical is dropped, while the main path stays.
        List<String> allFileList = getAllManufactureDirs(fileExtension);
        List<String> resultList = new ArrayList<>(DEFAULT_CAPACITY_VALUE);
        for (String fileName : allFileList) {
            File file = new File(fileName);
            if (file.exists()) {
                MmiLog.info(TAG, "getConfigurationFilePath, fileName: ", fileName);
                resultList.add(fileName);
                File custFile = new File(MmiConstants.CUST_FILE_XML_PATH,
                        CUST_FILE_XML + fileExtension);
                if (custFile.exists()) {
                    MmiLog.info(TAG, "getConfigurationFilePath, cust file : ",
                            custFile.getName());
                    try {
                        resultList.add(custFile.getCanonicalPath());
                    } catch (IOException exception) {
                        MmiLog.error(TAG,
                                "getConfigurationFilePath, get cust file path fail");
                    }
                }
                break;
            }
        }
        return resultList;
    }

    /**
     * Check whether the configuration information is valid.
     *
     * @param list the list of configurations
     * @param info the configuration item to be checked
     * @return true indicates that the configuration information is valid,
     * and false indicates that the configuration information is invalid.
     */
    public static boolean isInfoValid(List<String> list, String info) {
        // A null list always fails. A null info fails unless the list itself holds null.
        if (list == null) {
            MmiLog.error(TAG, "isInfoValid, list is null");
            return false;
        }
        return list.contains(info);
    }

    /**
     * Check whether the support field covers the current device standing.
     *
     * @param result comma separated device standings,e.g., MCKL, MCKG, CHE2, etc., or ALL
     * @return true or false
     */
    public static boolean isMmiTypeSupported(String result) {
        if (TextUtils.isEmpty(result)) {
            MmiLog.error(TAG, "isMmiTypeSupported false, result is null");
            return false;
        }
        // Each comma-separated token is compared exactly and case-sensitively, with no trimming.
        // "MCKL,MCKG" matches standing "MCKG"; "MCKL, MCKG" does not. Only ALL is
        // case-insensitive. sDeviceStandard is set by getAllManufactureDirs, so a configuration
        // lookup must run first.
        return (SUPPORT_ALL.equalsIgnoreCase(result))
                || Arrays.asList(result.split(",")).contains(sDeviceStandard);
    }

    /**
     * Print the file operation time.
     *
     * @param file The File Instance
     */
    public static void printModifiedTime(File file) {
        if (file == null) {
            MmiLog.error(TAG, "printModifiedTime, file is null");
            return;
        }
        // hh is the 12-hour clock; this output is only logged.
        SimpleDateFormat formatter = new SimpleDateFormat(TIME_FORMAT, Locale.ENGLISH);
        long time;
        if (!file.exists()) {
            MmiLog.error(TAG, "printModifiedTime, file does not exist");
        } else {
            time = file.lastModified();
            MmiLog.info(TAG, "printModifiedTime, ", file.getName(), ":",
                    formatter.format(time));
        }
        // The directory time is logged even when the file itself is missing.
        File fileDirectory = file.getParentFile();
        if (fileDirectory == null || !fileDirectory.exists()) {
            MmiLog.error(TAG, "printModifiedTime, fileDirectory does not exist");
            return;
        }
        time = fileDirectory.lastModified();
        MmiLog.info(TAG, "printModifiedTime, ", fileDirectory.getName(), ":",
                formatter.format(time));
    }

    /**
     * Set the DocumentBuilderFactory object information.
     *
     * @param builderFactory The DocumentBuilderFactory object
     */
    public static void setXmlEntityPolicy(DocumentBuilderFactory builderFactory) {
        // These settings stop the parser from reading DOCTYPE declarations and external entities.
        // Where they take effect, a file containing a DOCTYPE fails with SAXException and is
        // skipped by getFileNodeList.
        if (builderFactory == null) {
            MmiLog.error(TAG, "setXmlEntityPolicy failed,"
                    + "builderFactory is null.");
            return;
        }

        // 防止将DOCTYPEs与XML实体一起使用来执行攻击
        setXmlSecurityFeature(builderFactory,
                "http://apache.org/xml/features/disallow-doctype-decl", true);
        setXmlSecurityFeature(builderFactory,
                "http://xml.org/sax/features/external-general-entities", false);
        setXmlSecurityFeature(builderFactory,
                "http://xml.org/sax/features/external-parameter-entities", false);
        // A failure on one feature is only logged, so the remaining settings are still applied.
        setXmlSecurityFeature(builderFactory,
                XMLConstants.FEATURE_SECURE_PROCESSING, true);
        // 防止将DoS用于外部文件，该文件将通过限制XML实体，增加解析内存空间和解析时间
        builderFactory.setExpandEntityReferences(false);
    }

    /**
     * Set the DocumentBuilderFactory object information.
     *
     * @param builderFactory the builder factory
     * @param featureName    the feature name
     * @param isModeOn       is mode ON
     */
    private static void setXmlSecurityFeature(DocumentBuilderFactory builderFactory,
                                              String featureName, boolean isModeOn) {
        if (builderFactory == null || featureName == null) {
            MmiLog.error(TAG, "setXmlSecurityFeature failed, builderFactory: ",
                    builderFactory, ", featureName: ", featureName);
            return;
        }
        try {
            // A parser that does not recognise a feature throws ParserConfigurationException. It
            // is caught here so one unsupported feature does not stop the others.
            builderFactory.setFeature(featureName, isModeOn);
        } catch (ParserConfigurationException exception) {
            MmiLog.error(TAG, "setXmlSecurityFeature occur ParserConfigurationException: set ",
                    featureName, " to ", isModeOn, " failed.");
        }
    }

    /**
     * obtain all representative of configuration information.
     *
     * @param fileExtension file name extension
     * @return all representative of configuration information
     */
    private static List<String> getAllManufactureDirs(String fileExtension) {
        String boardId = MmiNativeManager.getManufactureFileName();
        String productName = getProductName(boardId);
        // Refreshed on every lookup, because isMmiTypeSupported reads it.
        sDeviceStandard = getDeviceStandard(boardId);
        String manufactureModeDir = getManufactureModeDir() == null
                ? MANUFACTURE_MODE_DIR_NORMAL : getManufactureModeDir();
        // The base directory is resolved once and cached. The board id and mode directory are read
        // again on each call.
        if (sConfigurationDirectory == null) {
            sConfigurationDirectory = MmiFileUtil.getMmiResourceBasePath(MANUFACTURE_FILE_PATH)
                    + File.separator + MMI_FILE_PATH;
        }
        MmiLog.info(TAG,
                new StringBuffer("getConfigurationFileName, boardId: ").append(boardId)
                        .append(", productName: ").append(productName)
                        .append(", sDeviceStandard: ").append(sDeviceStandard)
                        .append(", fileExtension: ").append(fileExtension)
                        .append(", manufactureModeDir: ").append(manufactureModeDir)
                        .append(", sConfigurationDirectory: ").append(sConfigurationDirectory)
                        .toString());

        // Example: board id "ABC_MCKL", extension "_TESTITEMS.xml", model mode. The first
        // candidate is CUST_COMPONENT_PATH + "model/ABC_MCKL_TESTITEMS.xml" and the second ends in
        // "model/ABC_TESTITEMS.xml". The order is cust before product, board id before product
        // name, and mode directory before none. In normal mode the directory part is empty, so the
        // last four candidates repeat the first four.
        String fileInCustBoardIdInManufactureModeDir = CUST_COMPONENT_PATH
                + manufactureModeDir + boardId + fileExtension;
        String fileInCustProductNameInManufactureModeDir = CUST_COMPONENT_PATH
                + manufactureModeDir + productName + fileExtension;
        String fileInProductBoardIdInManufactureModeDir = sConfigurationDirectory
                + manufactureModeDir + boardId + fileExtension;
        String fileInProductProductNameInManufactureModeDir = sConfigurationDirectory
                + manufactureModeDir + productName + fileExtension;
        String fileInCustBoardId = CUST_COMPONENT_PATH + boardId + fileExtension;
        String fileInCustProductName = CUST_COMPONENT_PATH + productName + fileExtension;
        String fileInProductBoardId = sConfigurationDirectory + boardId + fileExtension;
        String fileInProductProductName = sConfigurationDirectory + productName + fileExtension;
        List<String> resultList = new ArrayList<>(DEFAULT_CAPACITY_VALUE);
        resultList.add(fileInCustBoardIdInManufactureModeDir);
        resultList.add(fileInCustProductNameInManufactureModeDir);
        resultList.add(fileInProductBoardIdInManufactureModeDir);
        resultList.add(fileInProductProductNameInManufactureModeDir);
        resultList.add(fileInCustBoardId);
        resultList.add(fileInCustProductName);
        resultList.add(fileInProductBoardId);
        resultList.add(fileInProductProductName);
        return resultList;
    }

    /**
     * obtain the product name.
     *
     * @param boardId board ID
     * @return product name
     */
    private static String getProductName(String boardId) {
        // Takes the first segment: "ABC_MCKL" gives "ABC". A board id without "_" gives "". So
        // does one made only of separators, since split then returns an empty array.
        String productName = "";
        if (boardId != null && boardId.contains(SEPARATOR)) {
            String[] parameters = boardId.split(SEPARATOR);
            if (parameters.length > 0) {
                return parameters[0];
            }
        } else {
            MmiLog.error(TAG, "getProductName, board id is error");
        }
        return productName;
    }

    /**
     * get the device standing,like MCKL, MCKG, CHE2, ect..
     *
     * @param boardId board ID
     * @return the device standing
     */
    private static String getDeviceStandard(String boardId) {
        // Takes the last segment: "ABC_X_MCKL" gives "MCKL". A board id made only of separators
        // splits to an empty array and falls through to "".
        if (boardId != null && boardId.contains(SEPARATOR)) {
            String[] parameters = boardId.split(SEPARATOR);
            if (parameters.length > 0) {
                return parameters[parameters.length - 1];
            }
        }
        MmiLog.error(TAG, "getDeviceStandard, wrong board id");
        return "";
    }
}
