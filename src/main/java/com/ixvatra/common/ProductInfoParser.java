/*
 * Loads the device type and product key once per process from an XML key file and exposes them
 * through a lazily created singleton. The file comes from a fixed system path when it exists,
 * otherwise from an asset chosen by TotalDevType.sTotalDevType, so that field must be set before
 * the first getInstance call. The nested parser reads both values from one forward-only pull
 * parser, and the outer class then strips whitespace from them. If loading fails, the defaults
 * "tv" and the built-in key string are kept.
 */
package com.ixvatra.common;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ProductInfoParser {
    private static final String TAG = "ProductInfoParser";

    /**
     * Absolute system path checked first; when it exists it overrides every asset below, whatever
     * device type is configured.
     */
    private final static String KEY_FILE = "/system/etc/xiaou_key.xml";
    private static final String COMMON_KEY_FILE = "xiaou_key.xml";
    private static final String ALI_KEY_FILE = "xiaou_key_ali.xml";
    private static final String ALI_KEY_FILE_001 = "xu_key_ali_001.xml";
    private static final String ALI_KEY_FILE_002 = "xu_key_ali_002.xml";
    private static final String ALI_KEY_FILE_003 = "xu_key_ali_003.xml";
    private static final String ALI_KEY_FILE_004 = "xu_key_ali_004.xml";
    private static final String ALI_KEY_FILE_005 = "xu_key_ali_005.xml";
    private static final String ALI_KEY_FILE_006 = "xu_key_ali_006.xml";
    private static final String TV360_KEY_FILE = "xu_key_360.xml";
    private static final String SKYWORTH_KEY_FILE = "xu_key_skyworth.xml";
    private static final String LETV_KEY_FILE = "xu_key_letv.xml";
    private static final String LETV_G1_KEY_FILE = "xu_key_letv_g1.xml";
    private static final String ICNTV_KEY_FILE = "xu_key_icntv.xml";
    private static final String MEGO_KEY_FILE = "xu_key_mego.xml";
    private static final String DAVID_KEY_FILE = "xu_key_david.xml";
    private static final String SOFA_KEY_FILE = "xu_key_sofa.xml";
    private static final String IJIA_KEY_FILE = "xu_key_boxmate.xml";
    private static final String TV7PO_KEY_FILE = "xu_key_7po.xml";
    private static final String DANGBEI_KEY_FILE = "xu_key_dangbei.xml";
    private static final String KONKA_KEY_FILE = "xu_key_konka.xml";
    private static final String SHEN_JIANG_KEY_FILE = "xu_key_shenjiang.xml";
    private static final String MITV_KEY_FILE = "xu_key_mitv.xml";
    private static final String TVHOME_KEY_FILE = "xu_key_tvhome.xml";
    private static final String XW_TV_KEY_FILE = "xu_key_xw.xml";
    private static final String XZX_TV_KEY_FILE = "xu_key_xzx.xml";

    /**
     * Created on the first getInstance call and reused afterwards; the context passed to later
     * calls is ignored.
     */
    private static ProductInfoParser sInstance;
    private String mDeviceType = "tv";
    /**
     * Default key kept whenever the key file cannot be opened or parsed.
     */
    private String mProductID = "MDAwMDAwMDA=";

    /**
     * Synchronized so concurrent first callers cannot build two instances and parse the file
     * twice.
     */
    public static synchronized ProductInfoParser getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ProductInfoParser(context);
        }

        return sInstance;
    }

    private ProductInfoParser(Context context) {
        initDeviceTypeAndID(context);
    }

    public String getDeviceType() {
    	return mDeviceType;
    }

    public String getProductID() {
    	return mProductID;
    }

    private void initDeviceTypeAndID(Context context) {
        ParseXiaouKeyFile mXML = null;
        // A missing file or bad XML returns with the defaults in place; an IOException falls
        // through but leaves mXML null, which the check below handles.
        try {
            mXML = new ParseXiaouKeyFile(context);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (mXML == null) {
            return;
        }

        try {
            // Order matters: both getters advance the same parser, so device_type must be read
            // first and the key element must come after it in the file, otherwise getproductID
            // starts past it and returns its default.
            mDeviceType = mXML.getDeviceType();
            mProductID = mXML.getproductID();

            Log.w(TAG, "111 deviceType = " + mDeviceType);
            Log.w(TAG, "111 productID = " + mProductID);

            // Spaces, tabs and line breaks are removed, so a value written as "  tv\n" in the XML
            // becomes "tv".
            mDeviceType = replaceBlank(mDeviceType);
            mProductID = replaceBlank(mProductID);

            Log.w(TAG, "222 deviceType = " + mDeviceType);
            Log.w(TAG, "222 productID = " + mProductID);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps a pull parser positioned at the start of the chosen key file; its two readers consume
     * events from the shared cursor, which is never rewound.
     */
    private static class ParseXiaouKeyFile {
        private XmlPullParser mXmlParser;

        public ParseXiaouKeyFile(Context context)
        		throws XmlPullParserException, IOException {
            XmlPullParserFactory xmlFactory = XmlPullParserFactory.newInstance();
            mXmlParser = xmlFactory.newPullParser();
            InputStream xmlFileStream = null;
            // Example: on a build whose sTotalDevType is XZX, if the system file exists it is
            // still used and the XZX asset is never opened.
            if (new File(KEY_FILE).exists()) {
                xmlFileStream = new FileInputStream(KEY_FILE);
            } else {
            	AssetManager am = context.getAssets();
                Log.d(TAG, "++++++++++++++++ ParseXiaouKeyFile ++++++++++++" );
                // Each device type maps to its own asset name; COMMON and ZHIYING share the common
                // file, and the default branch also falls back to it for any enum value without a
                // case.
                switch(TotalDevType.sTotalDevType) {
                    case COMMON:
                    case ZHIYING:{
                        Log.d(TAG, "++++++++++++++++ COMMON ++++++++++++" );
                        // AssetManager.open throws IOException when the asset is absent, and that
                        // exception reaches initDeviceTypeAndID.
                        xmlFileStream = am.open(COMMON_KEY_FILE);
                    } break;

                    case ALI:{
                        xmlFileStream = am.open(ALI_KEY_FILE);
                    } break;

                    case ALI_001:{
                        Log.d(TAG, "++++++++++++++++ ALI_001 ++++++++++++" );
                        xmlFileStream = am.open(ALI_KEY_FILE_001);
                    } break;

                    case ALI_002: {
                        xmlFileStream = am.open(ALI_KEY_FILE_002);
                    } break;

                    case ALI_003: {
                        xmlFileStream = am.open(ALI_KEY_FILE_003);
                    } break;

                    case ALI_004: {
                        xmlFileStream = am.open(ALI_KEY_FILE_004);
                    } break;

                    case ALI_005: {
                        xmlFileStream = am.open(ALI_KEY_FILE_005);
                    } break;

                    case ALI_006: {
                        xmlFileStream = am.open(ALI_KEY_FILE_006);
                    } break;

                    case TV360:
                        xmlFileStream = am.open(TV360_KEY_FILE);
                        break;

                    case SKYWORTH:
                        xmlFileStream = am.open(SKYWORTH_KEY_FILE);
                        break;

                    case LETV:
                        xmlFileStream = am.open(LETV_KEY_FILE);
                        break;

                    case LETV_G1:
                        xmlFileStream = am.open(LETV_G1_KEY_FILE);
                        break;

                    case ICNTV:
                        xmlFileStream = am.open(ICNTV_KEY_FILE);
                        break;

                    case MEGO:
                        xmlFileStream = am.open(MEGO_KEY_FILE);
                        break;

                    case DAVID:
                        xmlFileStream = am.open(DAVID_KEY_FILE);
                        break;

                    case SOFA:
                        xmlFileStream = am.open(SOFA_KEY_FILE);
                        break;

                    case IJIA:
                        xmlFileStream = am.open(IJIA_KEY_FILE);
                        break;

                    case TV7PO:
                        xmlFileStream = am.open(TV7PO_KEY_FILE);
                        break;
                    case DANGBEI:
                        xmlFileStream = am.open(DANGBEI_KEY_FILE);
                        break;
                    case KONKA:
                        xmlFileStream = am.open(KONKA_KEY_FILE);
                        break;
                    case MI_TV:
                        xmlFileStream = am.open(MITV_KEY_FILE);
                        break;
                    case TV_HOME:
                        xmlFileStream = am.open(TVHOME_KEY_FILE);
                        break;
                    case SHEN_JIANG:
                        xmlFileStream = am.open(SHEN_JIANG_KEY_FILE);
                        break;
                    case XW:
                        xmlFileStream = am.open(XW_TV_KEY_FILE);
                        break;

                    case XZX:
                        xmlFileStream = am.open(XZX_TV_KEY_FILE);
                        break;

                    default:
                        xmlFileStream = am.open(COMMON_KEY_FILE);
                        break;
                }
            }

            mXmlParser.setInput(xmlFileStream, "UTF-8");
        }

        /**
         * Scans start tags from the current position up to the first device_type element and
         * returns its text; if none appears before the end of the document it returns "tv" and
         * leaves the parser at the end.
         */
        public String getDeviceType() throws XmlPullParserException, IOException {
            String deviceType = "tv";
            int eventType = mXmlParser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        String nodeName = mXmlParser.getName();
                        if ("device_type".equals(nodeName)) {
                            deviceType = mXmlParser.nextText();
                            return deviceType;
                        }
                    } break;
                    default: break;
                }
                eventType = mXmlParser.next();
            }
            return deviceType;
        }

        /**
         * Same scan for the first key element, starting wherever getDeviceType stopped; reaching
         * the end of the document yields the built-in default string.
         */
        public String getproductID() throws XmlPullParserException, IOException {
            String key = "MDAwMDAwMDA=";
            int eventType = mXmlParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        String nodeName = mXmlParser.getName();
                        if ("key".equals(nodeName)) {
                            key = mXmlParser.nextText();
                            return key;
                        }
                    } break;
                    default: break;
                }

                eventType = mXmlParser.next();
            }
            return key;
        }
    }

    /**
     * Returns an empty string for null input, so callers never get null back.
     */
    public static String replaceBlank(String str) {
        String dest = "";
        if (str != null) {
            // The alternatives after \s* are already covered by \s, so every whitespace character
            // is removed; for example "a b\tc" becomes "abc".
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(str);
            dest = m.replaceAll("");
        }
        return dest;
    }
}
