package com.hihonor.mmitest.model;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.hihonor.mmitest.R;
import com.hihonor.mmitest.utils.MmiCommonUtil;
import com.hihonor.mmitest.utils.MmiLog;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Used to read the design to the xml file configuration item switch, in order to
 * obtain the contents of a single test item configuration file for mmi test.
 *
 */
public class MmiXmlParser {

    /**
     * sTestItemMap specifies that the <Information group> configuration item for which
     * the parameters of <support> field in the <TESTITEMS.xml> configuration file
     * meet the requirements is adopted.<key> the field corresponds to the controllable
     * key in the configuration file. <value> the field indicates whether the
     * corresponding key is set in the configuration file
     */
    private static LinkedHashMap<String, String> sTestItemMap;

    /**
     * sPropertyMap specifies that the <Information group > configuration item for which
     * the parameters of <support> in the <Property.xml> configuration file meet the requirements
     * is adopted.  <key> the field corresponds to the name of the specified test item.
     * <value> Parameter value corresponding to the key
     */
    private static LinkedHashMap<String, String> sPropertyMap;
    /**
     * Keys of items whose column value is "1", each mapped to "true" or "false" from its AUTO_TEST
     * attribute. It is filled while the TESTITEMS files are read.
     */
    private static LinkedHashMap<String, String> sAutoTestItemMap;
    // TESTITEMS configuration file name extension
    private static final String TEST_ITEMS_FILE_EXTENSION = "_TESTITEMS.xml";

    // Configuration file extension for PROPERTY
    private static final String PROPERTY_FILE_EXTENSION = "_PROPERTY.xml";
    // The label file corresponding to TESTITEMS configuration is Named TestItem
    private static final String TEST_ITEM_FILE_TAG_NAME = "TestItem";

    // The label file corresponding to the PROPERTY configuration is Named Property
    private static final String PROPERTY_FILE_TAG_NAME = "Property";

    // The <key> configuration item corresponding to the identifier of a specified test item
    private static final String NAMED_ITEM_KEY = "key";

    // The <value> configuration item corresponds to the parameter value of a specified test item
    private static final String NAMED_ITEM_VALUE = "value";

    // <support> the configuration item corresponds to the parameter value of the specified test item
    private static final String NAMED_ITEM_SUPPORT = "support";
    /**
     * A start mode with this value disables auto start. It is matched case-insensitively and
     * reported as -1 by getAutoTestMode.
     */
    private static final String MMI_AUTO_TEST_UNSUPPORTED = "Unsupported";

    // autoStartMode item name
    private static final String PROP_MMI_START_MODE = "ro.mmi.start_mode";

    // Auto field information
    private static final String NAMED_ITEM_AUTO_TEST = "AUTO_TEST";

    // Construct HashMap Capacity
    private static final int ITEM_COUNT_DEFAULT = 250;

    /**
     * These are initial capacities only; the maps grow past them when the files hold more entries.
     */
    private static final int PROP_COUNT_DEFAULT = 150;

    private static final int AUTO_ITEM_COUNT_DEFAULT = 20;

    // log tag
    private static final String TAG = "MmiXmlParser";

    static {
        // The maps are created once and afterwards only cleared, so the references returned by the
        // getters stay the live maps. LinkedHashMap keeps the order in which keys first appear in
        // the files. A later put of an existing key changes its value but not its position.
        sTestItemMap = new LinkedHashMap<>(ITEM_COUNT_DEFAULT);
        sPropertyMap = new LinkedHashMap<>(PROP_COUNT_DEFAULT);
        sAutoTestItemMap = new LinkedHashMap<>(AUTO_ITEM_COUNT_DEFAULT);
    }

    /**
     * This class holds static state only and has no instances.
     */
    private MmiXmlParser() {
    }

    /**
     * get mmi autoTest item list.
     *
     * @return the auto test item list
     */
    public static LinkedHashMap<String, String> getAutoTestMap() {
        // Returns the shared map itself. Its contents are replaced by the next
        // readTestItemInfoFromFile call.
        return sAutoTestItemMap;
    }


    /**
     * get mmi test item map
     *
     * @return mmi test item map
     */
    public static LinkedHashMap<String, String> getTestItemQueue() {
        return sTestItemMap;
    }

    /**
     * get property map
     *
     * @return property map
     */
    public static LinkedHashMap<String, String> getPropertyMap() {
        return sPropertyMap;
    }

    /**
     * 获取自动测试的模式Id.
     *
     * @param context 系统Context
     * @return startMode
     */
    public static int getAutoTestMode(Context context) {
        // Rereads the property files with isOnlyDefault false, so only entries whose support is
        // ALL are kept. This replaces whatever sPropertyMap held before, including type-specific
        // values from an earlier read.
        readPropertyInfoFromFile(context, false);
        LinkedHashMap<String, String> testItemsFromFile = getPropertyMap();
        if (testItemsFromFile == null
            || !testItemsFromFile.containsKey(PROP_MMI_START_MODE)) {
            MmiLog.info(TAG, "getAutoTestMode, use the default");
            // 0 is the mode used when no start mode is configured.
            return 0;
        }
        String testMode = testItemsFromFile.get(PROP_MMI_START_MODE);
        if (MMI_AUTO_TEST_UNSUPPORTED.equalsIgnoreCase(testMode)) {
            MmiLog.warn(TAG, "getAutoTestMode, unsupported mmi auto start mode");
            return -1;
        }
        // The type names in ALL_TEST_TYPE_MAP are distinct, so HashMap iteration order cannot
        // change the result. For example, a configured "mm2s" matches key 1 and returns 1.
        Set<Integer> typeModes = XmlParserUtil.ALL_TEST_TYPE_MAP.keySet();
        for (Integer mode : typeModes) {
            if (mode == null) {
                continue;
            }
            String mmiType = XmlParserUtil.ALL_TEST_TYPE_MAP.get(mode);
            if (TextUtils.isEmpty(mmiType)) {
                continue;
            }
            // Enter the test mode whose type matches the configured start mode
            if (mmiType.equalsIgnoreCase(testMode)) {
                MmiLog.info(TAG, "getAutoTestMode, autoStartMode: ",
                    mode);
                return mode;
            }
        }
        // A configured name that matches no known type also falls back to 0.
        MmiLog.info(TAG, "getAutoTestMode, use the default");
        return 0;
    }

    /**
     * according to the specification obtain test items from configuration file.
     *
     * @param context the application context
     */
    public static void readTestItemInfoFromFile(Context context) {
        // Both maps are cleared together, so a reread never mixes items from an earlier board or
        // mode.
        sTestItemMap.clear();
        sAutoTestItemMap.clear();
        // TestItem corresponding files are returned according to the priority of manufacturing mode
        List<File> testItemFileList =
            XmlParserUtil.getConfigurationFile(TEST_ITEMS_FILE_EXTENSION);
        // At most two files arrive: the highest-priority configuration file, then the cust_mmi
        // file. Entries of the later file overwrite equal keys of the earlier one.
        for (File file : testItemFileList) {
            // Skip a null entry
            if (file == null) {
                MmiLog.warn(TAG,
                    "readTestItemInfoFromFile ignore, testItem file is null.");
                continue;
            }
            // Skip a file that does not exist
            if (!file.exists()) {
                MmiLog.warn(TAG,
                    "readTestItemInfoFromFile ignore, testItem file is not exist.");
                continue;
            }
            // testItemList retrieval the TestItem tag in the
            // configuration file according to the specified tag
            Optional<NodeList> testItemList =
                getFileNodeList(file, TEST_ITEM_FILE_TAG_NAME);
            // According to the list of configuration information, filter out the
            // information with the field <support> as the specified type,
            // and update it to the map table of sTestItemMap & sAutoTestItemMap
            updateTestItemMap(context, testItemList);
            XmlParserUtil.printModifiedTime(file);
        }
    }

    /**
     * according to the specification obtain property from configuration file.
     *
     * @param context        the application context
     * @param isOnlyDefault is Only default node
     */
    public static void readPropertyInfoFromFile(Context context,
                                                boolean isOnlyDefault) {
        // The map is cleared even if no file is found, which leaves it empty.
        sPropertyMap.clear();
        // Returns the corresponding Property configuration file according to
        // the priority of the manufacturing mode
        List<File> testPropertyFileList =
            XmlParserUtil.getConfigurationFile(PROPERTY_FILE_EXTENSION);
        for (File file : testPropertyFileList) {
            // Skip a null entry
            if (file == null) {

                MmiLog.error(TAG,
                    "readPropertyInfoFromFile ignore, property file is null.");
                continue;
            }
            // Skip a file that does not exist
            if (!file.exists()) {
                MmiLog.error(TAG,
                    "readPropertyInfoFromFile ignore, property file is not exist.");
                continue;
            }
            // propertyList retrieval the Property tag in the configuration
            // file according to the specified tag
            Optional<NodeList> propertyList =
                getFileNodeList(file, PROPERTY_FILE_TAG_NAME);
            // According to the list of configuration information, filter out
            // the information whose field <support> is the specified type,
            // and update it to the map table of sPropertyMap
            updateTestPropertyMap(context, propertyList, isOnlyDefault);
            // debug log
            XmlParserUtil.printModifiedTime(file);
        }
    }

    /**
     * Merges one Property file into sPropertyMap. Entries with support ALL are always taken. When
     * isOnlyDefault is true, entries whose support equals the current test type's column name are
     * taken too. A null node, or an entry missing key, value or support, abandons the whole file:
     * nothing from it is merged, while entries from earlier files stay.
     */
    private static void updateTestPropertyMap(Context context,
                                              Optional<NodeList> propertyList,
                                              boolean isOnlyDefault) {
        if (context == null) {
            MmiLog.error(TAG,
                "updateTestPropertyMap fail, context is null");
            return;
        }
        // An unparsable or unreadable file arrives as an empty Optional and is skipped.
        if (!propertyList.isPresent()) {
            MmiLog.error(TAG,
                "updateTestPropertyMap fail, node list is null");
            return;
        }
        String testType = null;
        if (isOnlyDefault) {
            // This may be null when the current test type has no column name. Then no
            // type-specific entry can match.
            testType = XmlParserUtil.getItemNodeName();
        }
        // Entries are staged locally so that a bad entry partway through adds none of this file's
        // entries to sPropertyMap.
        LinkedHashMap<String, String> propertyMap = new LinkedHashMap<>();
        NodeList propertyNodes = propertyList.get();
        for (int index = 0, length = propertyNodes.getLength(); index < length; index++) {
            Node testItem = propertyNodes.item(index);
            if (testItem == null) {
                // The configuration is incorrect. Modify the specified configuration
                MmiCommonUtil.showToast(context,
                    R.string.configuration_parameter_invaild,
                    Toast.LENGTH_SHORT);

                MmiLog.error(TAG,
                    "updateTestPropertyMap fail, testItem is null");
                return;
            }
            NamedNodeMap attributes = testItem.getAttributes();
            String key = getNodeValue(attributes, NAMED_ITEM_KEY);
            String value = getNodeValue(attributes, NAMED_ITEM_VALUE);
            String support = getNodeValue(attributes, NAMED_ITEM_SUPPORT);
            // getNodeValue returns "" for a missing attribute, so these checks reject absent
            // fields as well as empty ones.
            if ("".equals(key) || "".equals(value) || "".equals(support)) {
                // The configuration is incorrect. Modify the specified configuration
                MmiCommonUtil.showToast(context,
                    R.string.configuration_parameter_invaild,
                    Toast.LENGTH_SHORT);

                MmiLog.error(TAG,
                    "updateTestPropertyMap failed, invalid key or value or support type: ",
                    key, value, support);
                return;
            }
            // Only the first ALL entry for a key counts. A type-specific entry for the same key
            // wins whatever its position: it overwrites an earlier ALL value and blocks later ALL
            // ones through containsKey.
            if (XmlParserUtil.SUPPORT_ALL.equalsIgnoreCase(support)) {
                // support all test type, put in first, ignore the next define!
                if (propertyMap.containsKey(key)) {
                    continue;
                }
                propertyMap.put(key, value);
                MmiLog.info(TAG,
                    "updateTestPropertyMap, all supported type, ", key, ":", value);
            }
            if (isOnlyDefault && support.equalsIgnoreCase(testType)) {
                propertyMap.put(key, value);
                MmiLog.info(TAG, "updateTestPropertyMap, ", key, ":", value);
            }
        }

        // Keys already present from an earlier file are overwritten.
        sPropertyMap.putAll(propertyMap);
    }

    /**
     * Merges one TestItem file. Each item's value in the current test type's column (for example
     * MMI2="1") must be "1" or "0". "1" becomes "true" and also records AUTO_TEST; "0" becomes
     * "false". Items whose support list lacks the device standing are skipped, but only after
     * validation, so a malformed unsupported item still abandons the file.
     */
    private static void updateTestItemMap(Context context, Optional<NodeList> optionalList) {
        if (context != null && optionalList.isPresent()) {
            NodeList list = optionalList.get();
            String nodeName = XmlParserUtil.getItemNodeName();
            // A test type with no column name gives a null nodeName, which fails here before any
            // item is read.
            if (!XmlParserUtil.isInfoValid(
                XmlParserUtil.TEST_TYPE_VALID_LIST, nodeName)) {
                // The configuration is incorrect. Modify the specified configuration
                MmiCommonUtil.showToast(context,
                    R.string.configuration_parameter_invaild,
                    Toast.LENGTH_SHORT);

                MmiLog.error(TAG,
                    "updateTestItemMap failed, invalid node name: ",
                    nodeName);
                return;
            }
            int listLength = list.getLength();
            LinkedHashMap<String, String> testItemMap = new LinkedHashMap<>();
            for (int index = 0; index < listLength; index++) {
                Node testItem = list.item(index);
                if (testItem == null) {
                    MmiLog.error(TAG,
                        "updateTestItemMap ignore, testItem is null");
                    continue;
                }
                NamedNodeMap attributes = testItem.getAttributes();
                String key = getNodeValue(attributes, NAMED_ITEM_KEY);
                boolean isItemSupported =
                    XmlParserUtil.isMmiTypeSupported(getNodeValue(attributes, NAMED_ITEM_SUPPORT));
                String nodeValue = getNodeValue(attributes, nodeName);
                if ("".equals(key)
                    || !XmlParserUtil.isInfoValid(
                    XmlParserUtil.SUPPORTED_VALID_VALUE_LIST, nodeValue)) {
                    // The configuration is incorrect. Modify the specified configuration
                    MmiCommonUtil.showToast(context,
                        R.string.configuration_parameter_invaild,
                        Toast.LENGTH_SHORT);

                    MmiLog.error(TAG,
                        "updateTestItemMap failed, config is invalid");
                    return;
                }
                if (!isItemSupported) {
                    MmiLog.warn(TAG,
                        "updateTestItemMap ignore, not support item: ",
                        key);
                    continue;
                }
                String value;
                if (XmlParserUtil.STRING_VALUE_POSITIVE.equalsIgnoreCase(nodeValue)) {
                    value = "true";
                    // This writes straight into sAutoTestItemMap rather than the staged map, so
                    // these entries remain even if a later item abandons the file.
                    updateAutoTestMap(attributes, key);
                } else {
                    value = "false";
                }
                testItemMap.put(key, value);
                MmiLog.info(TAG,
                    "updateTestItemMap, key: ", key,
                    ", nodeValue: ", value);
            }
            // Only reached when every item passed validation; otherwise this file adds nothing to
            // sTestItemMap.
            sTestItemMap.putAll(testItemMap);
            return;
        }
        MmiLog.error(TAG,
            "updateTestItemMap failed, context or list is null ");
    }

    /**
     * A missing AUTO_TEST attribute, or any value other than "1", gives "false".
     */
    private static void updateAutoTestMap(NamedNodeMap attributes, String key) {
        if (TextUtils.isEmpty(key)) {
            MmiLog.error(TAG,
                "updateAutoTestMap failed, key is invalid");
            return;
        }
        String autoTest = getNodeValue(attributes,
            NAMED_ITEM_AUTO_TEST);
        String value;
        if (XmlParserUtil.STRING_VALUE_POSITIVE.equalsIgnoreCase(autoTest)) {
            value = "true";
        } else {
            value = "false";
        }
        sAutoTestItemMap.put(key, value);
        MmiLog.info(TAG,
            "updateAutoTestMap, ", key, ":", value);
    }



    /**
     * parse the configuration file and obtain the nodes with the given tag name.
     *
     * @return all nodes with the given tag name in the input configuration file
     */
    private static Optional<NodeList> getFileNodeList(File file, String tagName) {
        // Returns empty for a file that is missing or unreadable, and for any parse failure.
        // Callers treat a broken file like an absent one.
        if (file == null || !file.exists() || !file.canRead()) {
            MmiLog.error(TAG, "getFileNodeList fail, invalid file");
            return Optional.empty();
        }
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        // The entity and DOCTYPE features are set on the factory before newDocumentBuilder,
        // because a builder takes the factory's settings when it is created.
        XmlParserUtil.setXmlEntityPolicy(builderFactory);
        try {
            // Use DOM method to parse the configuration file
            DocumentBuilder db = builderFactory.newDocumentBuilder();
            builderFactory.setValidating(true);
            // gets all Doc node interface
            Document document = db.parse(file);
            // returns a collection of nodes with the specified tag name
            NodeList allNodes = document.getElementsByTagName(tagName);
            return Optional.ofNullable(allNodes);
        } catch (SAXException e) {
            // Catch exceptions
            MmiLog.error(TAG, "getInfoList fail, SAX error");
        } catch (IOException e) {
            // Catch exceptions
            MmiLog.error(TAG, "getInfoList fail, file operation error");
        } catch (ParserConfigurationException e) {
            // Catch exceptions
            MmiLog.error(TAG, "getInfoList fail, parse error");
        }
        return Optional.empty();
    }

    /**
     * Never returns null. A missing map, missing attribute or DOM error all give "", which callers
     * treat as an invalid field.
     */
    private static String getNodeValue(NamedNodeMap attributes, String name) {
        if (attributes == null || name == null) {
            MmiLog.error(TAG,
                "getNodeValue failed, attributes or name is illegal");
            return "";
        }
        Node node = attributes.getNamedItem(name);
        if (node == null) {
            MmiLog.error(TAG, "getNodeValue, node is null");
            return "";
        }
        String value = null;
        try {
            value = node.getNodeValue();
        } catch (DOMException exception) {
            MmiLog.error(TAG, "getNodeValue, DOM error");
        }
        return (value != null) ? value : "";
    }
}
