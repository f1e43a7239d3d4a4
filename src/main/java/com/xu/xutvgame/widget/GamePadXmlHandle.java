/*
 * A SAX handler that reads a gamepad mapping document into GamePad objects and a version number.
 * The document's content is carried only in attributes: a version element's code attribute gives
 * the version. Each gamepad element becomes one GamePad, filled from its name, descriptor, test
 * and button attributes. After parsing, callers read the results through getGamepad and
 * getVersion.
 */
package com.xu.xutvgame.widget;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GamePadXmlHandle extends DefaultHandler {
    
    private final String TAG = "GamePadXmlHandle";
    
    private final String TAG_VERSION = "version";
    private final String TAG_GAMEPAD = "gamepad";
    
    private final String ATTR_CODE = "code";
    private final String ATTR_NAME = "name";
    private final String ATTR_DESCRIPTOR = "descriptor";
    private final String ATTR_TEST = "test";
    private final String ATTR_X = "x";
    private final String ATTR_Y = "y";
    private final String ATTR_A = "a";
    private final String ATTR_B = "b";
    private final String ATTR_L1 = "l1";
    private final String ATTR_L2 = "l2";
    private final String ATTR_R1 = "r1";
    private final String ATTR_R2 = "r2";
    private final String ATTR_TBL = "tbl";
    private final String ATTR_TBR = "tbr";
    private final String ATTR_START = "start";
    private final String ATTR_SELECT = "select";
    private final String ATTR_MENU = "menu";
    
    /**
     * Stays 0.0 if no version element is seen. If there are several, the last one parsed wins.
     */
    private float mVersion;
    /**
     * Holds one entry per gamepad element, in document order. getGamepad returns this same list,
     * not a copy.
     */
    private ArrayList<GamePad> mArrayList = new ArrayList<GamePad>();

    public GamePadXmlHandle() {
        super();
    }
    
    public ArrayList<GamePad> getGamepad(){
        return mArrayList;
    }
    
    public float getVersion(){
        return mVersion;
    }
    
    @Override  
    public void startDocument() throws SAXException {  
        super.startDocument();  
    }

    @Override  
    public void endDocument() throws SAXException {  
        super.endDocument();  
    }
    
    @Override  
    public void startElement(String uri, String localName, String qName,  
            Attributes attributes) throws SAXException {
        
        String tagName;
        
        // A parser that is not namespace-aware gives an empty local name, so the qualified name is
        // used instead, here and for the attributes.
        if (localName.length() != 0){
            tagName = localName;
        }else {
            tagName = qName;
        }

        // Only the code attribute is read here. Float.parseFloat throws NumberFormatException on
        // text that is not a number, and that exception propagates out of startElement.
        if(tagName.equals(TAG_VERSION)){
            for(int i = 0; i < attributes.getLength(); i++){
                if(attrName(attributes, i).equals(ATTR_CODE)){
                    mVersion = Float.parseFloat(attributes.getValue(i));
                }
            }
        }else if(tagName.equals(TAG_GAMEPAD)){
            // A fresh GamePad is made for every gamepad element. Attributes not given keep the
            // GamePad defaults: -1 for keys and null for name and descriptor. Unknown attribute
            // names are skipped.
            GamePad gamePad = new GamePad();
            for(int i = 0; i < attributes.getLength(); i++){
                if(attrName(attributes, i).equals(ATTR_NAME)){
                    gamePad.setName(attributes.getValue(i));
                }else if(attrName(attributes, i).equals(ATTR_DESCRIPTOR)){
                    gamePad.setDescriptor(attributes.getValue(i));
                }else if(attrName(attributes, i).equals(ATTR_TEST)){
                    // Every key attribute goes through Integer.parseInt, so a value such as "12"
                    // sets key 12. Non-numeric or empty text throws NumberFormatException out of
                    // the handler.
                    gamePad.setTest(Integer.parseInt(attributes.getValue(i)));
                }else if(attrName(attributes, i).equals(ATTR_A)){
                    gamePad.setA(Integer.parseInt(attributes.getValue(i)));
                }else if(attrName(attributes, i).equals(ATTR_B)){
                    gamePad.setB(Integer.parseInt(attributes.getValue(i)));
                }else if(attrName(attributes, i).equals(ATTR_X)){
                    gamePad.setX(Integer.parseInt(attributes.getValue(i)));
                }else if(attrName(attributes, i).equals(ATTR_Y)){
                    gamePad.setY(Integer.parseInt(attributes.getValue(i)));
                }else if(attrName(attributes, i).equals(ATTR_L1)){
                    gamePad.setL1(Integer.parseInt(attributes.getValue(i)));
                }else if(attrName(attributes, i).equals(ATTR_L2)){
                    gamePad.setL2(Integer.parseInt(attributes.getValue(i)));
                }else if(attrName(attributes, i).equals(ATTR_R1)){
                    gamePad.setR1(Integer.parseInt(attributes.getValue(i)));
                }else if(attrName(attributes, i).equals(ATTR_R2)){
                    gamePad.setR2(Integer.parseInt(attributes.getValue(i)));
                }else if(attrName(attributes, i).equals(ATTR_TBL)){
                    gamePad.setThumbL(Integer.parseInt(attributes.getValue(i)));
                }else if(attrName(attributes, i).equals(ATTR_TBR)){
                    gamePad.setThumbR(Integer.parseInt(attributes.getValue(i)));
                }else if(attrName(attributes, i).equals(ATTR_SELECT)){
                    gamePad.setSelect(Integer.parseInt(attributes.getValue(i)));
                }else if(attrName(attributes, i).equals(ATTR_START)){
                    gamePad.setStart(Integer.parseInt(attributes.getValue(i)));
                }else if(attrName(attributes, i).equals(ATTR_MENU)){
                    gamePad.setMenu(Integer.parseInt(attributes.getValue(i)));
                }
            }
            // Added even when name or descriptor is missing. Matching such a GamePad with equals
            // would then call equals on a null field.
            mArrayList.add(gamePad);
        }
    }
    
    /**
     * The attribute's local name, or its qualified name from a parser that is not namespace-aware,
     * which leaves local names empty.
     */
    private String attrName(Attributes attributes, int i) {
        String name = attributes.getLocalName(i);
        return name.length() != 0 ? name : attributes.getQName(i);
    }
    
    @Override  
    public void endElement(String uri, String localName, String qName)  
            throws SAXException {
        super.endElement(uri, localName, qName);  
    }
    
    /**
     * Text content between tags is ignored, so every value must be written as an attribute.
     */
    @Override  
    public void characters(char[] ch, int start, int length)  
            throws SAXException {
        super.characters(ch, start, length);  
    }
    
}
